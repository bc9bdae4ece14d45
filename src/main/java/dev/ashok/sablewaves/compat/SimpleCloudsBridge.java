package dev.ashok.sablewaves.compat;

import java.lang.reflect.Method;

import net.minecraft.world.level.Level;

/**
 * Reads Simple Clouds ({@code simpleclouds}) through reflection, mapping its localized wind and rain
 * into the ocean's {@code (windX, windZ)} and storm inputs. Like the other bridges there's no compile
 * dependency, so nothing is pulled in if the mod is absent.
 *
 * <p>The cloud manager is looked up per level via {@code SimpleCloudsAPI.getApi().getCloudManager(level)}.
 * If Simple Clouds is absent, or its cloud manager says to defer to vanilla weather, sampling declines
 * and the caller moves on to its next wind source.
 */
public final class SimpleCloudsBridge {

    /**
     * All resolved together in init(); available is true only when every handle was found.
     */
    private static Method getApi, getCloudManager;       // SimpleCloudsAPI.getApi() / .getCloudManager(Level)
    private static Method getRainLevel, calculateWindDirection, getCloudSpeed, shouldUseVanillaWeather;
    private static Method vecX, vecY;                    // Vector2f.x() / .y() getters
    private static boolean available;
    private static boolean initialized;
    private static boolean warned;

    private SimpleCloudsBridge() {}

    /** Probe for Simple Clouds once. Safe to call repeatedly; it resolves on the first call. */
    public static void init() {
        if (initialized) return;
        initialized = true;
        // Any missing class or method throws here and leaves the whole bridge off.
        try {
            Class<?> apiClass = Class.forName("dev.nonamecrackers2.simpleclouds.api.SimpleCloudsAPI");
            Class<?> cloudManagerClass = Class.forName("dev.nonamecrackers2.simpleclouds.api.common.world.ScAPICloudManager");
            getApi = apiClass.getMethod("getApi");
            getCloudManager = apiClass.getMethod("getCloudManager", Level.class);
            getRainLevel = cloudManagerClass.getMethod("getRainLevel", float.class, float.class, float.class);
            calculateWindDirection = cloudManagerClass.getMethod("calculateWindDirection");
            getCloudSpeed = cloudManagerClass.getMethod("getCloudSpeed");
            shouldUseVanillaWeather = cloudManagerClass.getMethod("shouldUseVanillaWeather");
            // read Vector2f reflectively via its getters, avoiding a JOML classpath dependency.
            Class<?> vector2fClass = Class.forName("org.joml.Vector2f");
            vecX = vector2fClass.getMethod("x");
            vecY = vector2fClass.getMethod("y");
            available = true;
            System.out.println("[sablewaves] Simple Clouds detected — localized weather will drive the sea.");
        } catch (Throwable absent) {
            available = false;
            System.out.println("[sablewaves] Simple Clouds not found — its localized weather won't be used.");
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * Sample Simple Clouds at {@code (x, y, z)}, writing {@code [windX, windZ, rainIntensity]} into
     * {@code out}. Wind is Simple Clouds' wind direction × cloud speed × {@code windScale}, further
     * scaled by the local rain level (strong wind + dense weather → bigger swell). Returns {@code false}
     * and leaves {@code out} untouched if Simple Clouds isn't available or defers to vanilla — the
     * caller then uses the next integration or the internal wind model.
     */
    public static boolean sample(Level level, double x, double y, double z, double windScale, double[] out) {
        if (!available) return false;
        try {
            Object api = getApi.invoke(null);
            if (api == null) return false;
            Object cloudManager = getCloudManager.invoke(api, level);
            if (cloudManager == null) return false;
            // When the cloud manager defers to vanilla weather, decline so the caller tries its
            // next source.
            if (Boolean.TRUE.equals(shouldUseVanillaWeather.invoke(cloudManager))) return false;

            // These casts unbox the reflective results; a null return throws and disables the
            // bridge.
            float rain = (float) getRainLevel.invoke(cloudManager, (float) x, (float) y, (float) z);
            Object dir = calculateWindDirection.invoke(cloudManager);
            float speed = (float) getCloudSpeed.invoke(cloudManager);

            double ux = 0.0, uz = 0.0;
            if (dir != null) {
                ux = ((Float) vecX.invoke(dir)).doubleValue();
                uz = ((Float) vecY.invoke(dir)).doubleValue();
            }
            double len = Math.hypot(ux, uz);
            // Normalise to a unit direction. A missing or near-zero direction falls back to +X.
            if (len > 1.0e-6) { ux /= len; uz /= len; } else { ux = 1.0; uz = 0.0; }

            // Rain scales the speed from 0.6× (dry) to 1.4× (rain 1), e.g. speed 2, windScale 1.5,
            // rain 0.5 → 2 × 1.5 × 1.0 = 3.0. Negative cloud speed counts as 0.
            double s = Math.max(0.0, speed) * windScale * (0.6 + 0.8 * clamp01(rain));
            out[0] = ux * s;
            out[1] = uz * s;
            // Rain is clamped to [0,1] before becoming the storm term.
            out[2] = clamp01(rain);
            return true;
        } catch (Throwable error) {
            // Disabled after the first failure; warned keeps the message to a single print.
            available = false;  // don't spam a broken reflective call
            if (!warned) {
                warned = true;
                System.err.println("[sablewaves] Simple Clouds sampling failed; ignoring it from now on: " + error);
            }
            return false;
        }
    }

    private static double clamp01(double v) {
        return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
    }
}
