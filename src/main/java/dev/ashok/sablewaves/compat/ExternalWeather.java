package dev.ashok.sablewaves.compat;

import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.ocean.FetchSampler;
import dev.ashok.sablewaves.ocean.OceanConditions;

import net.minecraft.world.level.Level;

/**
 * Routes the active weather integration into the ocean's wind and storm intensity, and supplies the
 * fetch. The first enabled and available source wins — ProtoManly's Weather, then Weather 2, then
 * Simple Clouds; with none, the external wind and storm are cleared.
 */
public final class ExternalWeather {

    private ExternalWeather() {}

    /** Detect the installed weather mods once — ProtoManly's Weather, Weather 2, then Simple Clouds. */
    public static void init() {
        PMWeatherBridge.init();
        Weather2Bridge.init();
        SimpleCloudsBridge.init();
    }

    /**
     * Sample the active weather source at {@code (x, y, z)} and supply the ocean its wind, the storm
     * intensity, and the fetch at the sea's surface below it.
     *
     * @param out a reusable [windX, windZ, storm] buffer
     */
    public static void apply(Level level, WavesConfig config, OceanConditions ocean,
                             double x, double y, double z, double[] out) {
        // Weather goes first, so the fetch below reads the ocean's wind after this sample's update
        // or clear.
        sampleWeather(level, config, ocean, x, y, z, out);
        // Fetch is sampled at the top water block, just under the sea level, whatever the given y;
        // any failure falls back to a fetch of 1.
        try {
            ocean.supplyFetch(FetchSampler.sample(level, x, level.getSeaLevel() - 1, z, ocean.windX(), ocean.windZ(), config));
        } catch (Throwable t) { ocean.supplyFetch(1.0); }
    }

    /**
     * Sample the active weather provider and hand its wind to the ocean. Weather 2 and Simple Clouds
     * also supply a storm intensity scaled by their configured influence; ProtoManly's Weather clears it.
     */
    private static void sampleWeather(Level level, WavesConfig config, OceanConditions ocean,
                             double x, double y, double z, double[] out) {
        // The order sets precedence: only the first source that is enabled, available and samples
        // successfully is used. A failed sample falls through to the next.
        if (config.pmweatherIntegration && PMWeatherBridge.isAvailable()
                && PMWeatherBridge.sampleWind(level, x, y, z, config.pmweatherWindScale, out)) {
            supplyWind(ocean, out[0], out[1], config.pmweatherWindCap);
            // ProtoManly's sampler writes only out[0] and out[1], so out[2] may hold a previous
            // call's value. The storm is cleared instead of read.
            ocean.clearExternalStorm();
            return;
        }
        if (config.weather2Integration && Weather2Bridge.isAvailable()
                && Weather2Bridge.sample(level, x, y, z, config.weather2WindScale, out)) {
            supplyWind(ocean, out[0], out[1], config.weather2WindCap);
            // Influence is clamped to [0,2] and the product to [0,1], e.g. storm 0.8 × influence
            // 1.5 = 1.2 → 1.0.
            double influence = Math.max(0.0, Math.min(2.0, config.weather2StormInfluence));
            ocean.supplyExternalStorm(Math.max(0.0, Math.min(1.0, out[2] * influence)));
            return;
        }
        if (config.simpleCloudsIntegration && SimpleCloudsBridge.isAvailable()
                && SimpleCloudsBridge.sample(level, x, y, z, config.simpleCloudsWindScale, out)) {
            supplyWind(ocean, out[0], out[1], config.simpleCloudsWindCap);
            // Simple Clouds' local rain level drives the storm term.
            double influence = Math.max(0.0, Math.min(2.0, config.simpleCloudsStormInfluence));
            ocean.supplyExternalStorm(Math.max(0.0, Math.min(1.0, out[2] * influence)));
            return;
        }
        // With no source, both are cleared so an earlier external wind or storm doesn't persist.
        ocean.clearExternalWind();
        ocean.clearExternalStorm();
    }

    /** Cap a sampled wind vector to {@code cap} blocks/sec, then hand it to the ocean. */
    private static void supplyWind(OceanConditions ocean, double vx, double vz, double cap) {
        double maxWind = Math.max(1.0, cap);            // 1 block/sec floor — no instant-zero from a bad value
        double magnitude = Math.hypot(vx, vz);
        // Direction is kept and only the length is limited, e.g. (30, 40) with cap 25: magnitude
        // 50, scale 0.5 → (15, 20).
        double scale = magnitude > maxWind ? maxWind / magnitude : 1.0;
        ocean.supplyExternalWind(vx * scale, vz * scale);
    }
}
