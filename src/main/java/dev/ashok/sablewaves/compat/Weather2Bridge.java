package dev.ashok.sablewaves.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Reads Weather, Storms &amp; Tornadoes ({@code weather2}) through reflection, mapping its wind and the
 * nearest storm cell's intensity into the ocean's {@code (windX, windZ)} and {@code stormIntensity}
 * inputs. Like {@link PMWeatherBridge} there's no compile dependency, so nothing is pulled in if
 * weather2 is absent.
 *
 * <p>The weather manager is resolved against the level being sampled: on a server level it comes from
 * {@code ServerTickHandler.getWeatherManagerFor}; otherwise it's {@code ClientTickHandler#weatherManager}.
 * The storm-cell term is optional; without it only the wind is supplied. If the required API is
 * missing, integration declines without erroring and the ocean falls back down its chain.
 */
public final class Weather2Bridge {

    private static final String WEATHER_MANAGER = "weather2.weathersystem.WeatherManager";
    private static final String WIND_MANAGER = "weather2.weathersystem.wind.WindManager";

    /** Highest storm intensity stage; normalises a cell's stage to 0..1. */
    private static final double STAGE_SCALE = 5.0;
    /** Search radius for the closest storm cell. */
    private static final double STORM_SEARCH = 512.0;

    private static Method serverManager;    // ServerTickHandler.getWeatherManagerFor(Level)
    /**
     * Looked up lazily on first client-side use, so init() needs only the server-side handler
     * class.
     */
    private static Field clientManager;     // ClientTickHandler.weatherManager
    private static Method getWindManager;   // WeatherManager.getWindManager()
    private static Method windSpeed, windAngle;      // WindManager.getWindSpeed(BlockPos) / getWindAngle(Vec3)
    private static Method closestStorm;     // WeatherManager.getClosestStormAny(Vec3, double)
    private static Field stormStage;        // StormObject.levelCurIntensityStage
    private static boolean available;
    private static boolean initialized;

    private Weather2Bridge() {}

    /** Probe for weather2 once. Safe to call repeatedly; it resolves on the first call. */
    public static void init() {
        if (initialized) return;
        initialized = true;
        try {
            Class<?> weatherManagerClass = Class.forName(WEATHER_MANAGER);
            Class<?> windManagerClass = Class.forName(WIND_MANAGER);
            // These lookups and ServerTickHandler are required; any missing one leaves the bridge
            // unavailable.
            getWindManager = weatherManagerClass.getMethod("getWindManager");
            windSpeed = windManagerClass.getMethod("getWindSpeed", BlockPos.class);
            windAngle = windManagerClass.getMethod("getWindAngle", Vec3.class);
            // server-side lookup of the manager for the sampled level.
            serverManager = Class.forName("weather2.ServerTickHandler")
                    .getMethod("getWeatherManagerFor", Level.class);
            // A missing storm API leaves both storm handles null. sample() then reports storm 0
            // while still supplying wind.
            try {   // optional storm-cell term — degrades to wind-only without it
                closestStorm = weatherManagerClass.getMethod("getClosestStormAny", Vec3.class, double.class);
                stormStage = Class.forName("weather2.weathersystem.storm.StormObject")
                        .getField("levelCurIntensityStage");
            } catch (Throwable stormsAbsent) { closestStorm = null; stormStage = null; }
            available = true;
            System.out.println("[sablewaves] Weather, Storms & Tornadoes detected — its wind and storm cells will drive the sea.");
        } catch (Throwable absent) {
            available = false;
            System.out.println("[sablewaves] Weather, Storms & Tornadoes not found.");
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /** The weather2 manager for {@code level}, or null: the server's manager for a server level,
     *  otherwise the client's. */
    private static Object manager(Level level) {
        try {
            // Server levels use the per-level lookup; any other level reads the client's static
            // manager field.
            if (level instanceof ServerLevel) return serverManager.invoke(null, level);
            if (clientManager == null) {
                // Cached after the first success. A failed lookup returns null and is retried on
                // the next call.
                clientManager = Class.forName("weather2.ClientTickHandler").getField("weatherManager");
            }
            // Static field, so the target is null. A null value makes sample() decline.
            return clientManager.get(null);
        } catch (Throwable unavailable) {
            return null;
        }
    }

    /**
     * Sample weather2's wind at {@code (x, y, z)} and the nearest storm-cell intensity, writing
     * {@code [windX, windZ, stormIntensity]} into {@code out}. Wind is weather2's wind speed/angle
     * ×{@code windScale}; {@code stormIntensity} is the closest storm cell's stage normalised to 0..1.
     * Returns {@code false} if weather2 isn't available or the sampling fails — the caller then falls
     * back to the internal wind model.
     */
    public static boolean sample(Level level, double x, double y, double z, double windScale, double[] out) {
        if (!available) return false;
        try {
            Object weather = manager(level);
            // No manager for this level: decline without disabling the bridge.
            if (weather == null) return false;
            Object windMgr = getWindManager.invoke(weather);
            if (windMgr == null) return false;

            BlockPos pos = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
            Vec3 point = new Vec3(x, y, z);

            // Unboxed through Number so any numeric return type works.
            double speed = ((Number) windSpeed.invoke(windMgr, pos)).doubleValue() * windScale;
            double angle = Math.toRadians(((Number) windAngle.invoke(windMgr, point)).doubleValue());
            // Decompose weather2's bearing and speed into horizontal X/Z components.
            double windX = -Math.sin(angle) * speed;
            // The angle is taken in degrees: bearing 0 gives +Z and 90 gives -X, e.g. speed 2 at
            // 90° → (-2, 0).
            double windZ = Math.cos(angle) * speed;
            out[0] = windX;
            out[1] = windZ;

            double storm = 0.0;
            if (closestStorm != null && stormStage != null) {
                // The nearest cell is queried within a 512-block radius.
                Object nearest = closestStorm.invoke(weather, point, STORM_SEARCH);
                // The stage is divided by 5 and clamped, e.g. stage 3 → 0.6; stages above 5 become
                // 1.
                if (nearest != null) {
                    // The closest cell's intensity stage, normalised to 0..1.
                    storm = Math.max(0.0, Math.min(1.0, ((Number) stormStage.get(nearest)).doubleValue() / STAGE_SCALE));
                }
            }

            // Written even when no cell was found, so out[2] never carries a previous sample's
            // value.
            out[2] = storm;
            return true;
        } catch (Throwable error) {
            // One failure disables the bridge for the session; init() won't re-probe because
            // initialized stays true.
            available = false;  // don't spam a broken reflective call
            System.err.println("[sablewaves] weather2 sampling failed; falling back to the internal wind model: " + error);
            return false;
        }
    }
}
