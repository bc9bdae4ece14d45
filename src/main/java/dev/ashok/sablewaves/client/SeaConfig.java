package dev.ashok.sablewaves.client;

import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.net.SeaShape;
import dev.ashok.sablewaves.net.SeaSync;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;

/**
 * The sea config as seen by a client connected to a remote server.
 *
 * <p>{@link SeaShape} (synced by the server) carries the server's sea values. This rebuilds a copy of
 * the client config with those values applied on top, so wave code that takes the config explicitly
 * sees the server's shape. Single-player is left untouched. The merged copy is cached and rebuilt only
 * when the synced shape or the local config changes revision.
 */
final class SeaConfig {

    private SeaConfig() {}

    private static WavesConfig merged;
    /**
     * Starts at -1 so no revision read from SeaSync or WavesConfig is assumed to match before the
     * first merge.
     */
    private static int seaRevision = -1;
    private static int localRevision = -1;

    /** Returns {@code config} with the server's sea shape merged over it (remote server only). */
    static WavesConfig resolve(WavesConfig config) {
        SeaShape sea = SeaSync.shape();
        if (sea == null) return config;
        boolean single;
        // If the client instance can't be queried, this is treated as single-player and the local
        // config is returned unmerged.
        try { single = Minecraft.getInstance().hasSingleplayerServer(); } catch (Throwable t) { single = true; }
        if (single) return config;

        // Rebuild when either revision moves, so a local-only change still gets the server's shape
        // reapplied on top.
        if (merged == null || seaRevision != SeaSync.revision() || localRevision != WavesConfig.revision()) {
            WavesConfig m = new WavesConfig();
            // If the copy fails partway, fields not yet copied keep their constructor defaults;
            // the sea shape is still applied.
            try {
                // Copy every instance field of the local config into the fresh one.
                for (Field f : WavesConfig.class.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    f.set(m, f.get(config));
                }
            } catch (Throwable ignored) {}
            // Applied after the copy so the server's values override the local ones.
            sea.applyTo(m);
            merged = m;
            seaRevision = SeaSync.revision();
            localRevision = WavesConfig.revision();
        }
        return merged;
    }
}
