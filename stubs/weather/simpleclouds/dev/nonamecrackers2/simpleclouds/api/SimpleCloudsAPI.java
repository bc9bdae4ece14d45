/*
 * Stand-in for Simple Clouds' SimpleCloudsAPI (stubs/, not part of Sable Waves): the API instance
 * that hands out one cloud manager per level.
 */
package dev.nonamecrackers2.simpleclouds.api;

import java.util.HashMap;
import java.util.Map;

import dev.nonamecrackers2.simpleclouds.api.common.world.ScAPICloudManager;
import net.minecraft.world.level.Level;

public final class SimpleCloudsAPI {

    private static final SimpleCloudsAPI API = new SimpleCloudsAPI();

    private final Map<Level, ScAPICloudManager> managers = new HashMap<>();

    private SimpleCloudsAPI() {}

    public static SimpleCloudsAPI getApi() {
        return API;
    }

    /** The cloud manager of {@code level}, made on first use. */
    public synchronized ScAPICloudManager getCloudManager(Level level) {
        return managers.computeIfAbsent(level, l -> new ScAPICloudManager());
    }
}
