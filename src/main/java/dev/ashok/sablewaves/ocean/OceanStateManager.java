/*
 * Lazily creates one OceanConditions per server level from the mod config; weak keys let the state
 * of an unloaded level be collected.
 */
package dev.ashok.sablewaves.ocean;

import dev.ashok.sablewaves.SableWavesMod;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/** One shared, weakly-held ocean state per server level. */
public final class OceanStateManager {
    private static final Map<ServerLevel, OceanConditions> STATES = new WeakHashMap<>();
    private OceanStateManager() {}

    public static OceanConditions get(ServerLevel level) {
        // WeakHashMap is unsynchronized, so every access locks it.
        synchronized (STATES) {
            return STATES.computeIfAbsent(level, ignored -> new OceanConditions(SableWavesMod.config()));
        }
    }
}
