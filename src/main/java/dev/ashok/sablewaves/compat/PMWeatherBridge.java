package dev.ashok.sablewaves.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Reads ProtoManly's Weather ({@code pmweather}) through reflection, so sab_waves keeps no compile
 * dependency on a mod that may not be installed. Detection runs once in {@link #init()}; if the mod is
 * absent the internal wind model is used instead.
 *
 * <p>A handful of likely candidate classes are probed in order. The first with a usable wind method
 * wins; if none do, integration stays off without erroring. Several parameter shapes are accepted via
 * {@link Shape}.
 */
public final class PMWeatherBridge {

    /** Parameter orderings we know how to marshal for a (position, level) query. */
    private enum Shape { POS_LEVEL, LEVEL_POS, VEC_LEVEL, LEVEL_VEC, XYZ_LEVEL, LEVEL_XYZ }

    /** Candidate classes whose static entry point samples the wind field at a point. */
    private static final String[] CANDIDATE_CLASSES = {
            "dev.protomanly.pmweather.weather.WindEngine",
            "dev.protomanly.pmweather.api.PMWeatherAPI",
            "dev.protomanly.pmweather.weather.WeatherHandler",
    };

    /**
     * Written together by bind(); shape tells sampleWind how to order the arguments for wind.
     */
    private static Method wind;
    private static Shape shape;
    private static boolean available;
    private static boolean initialized;

    private PMWeatherBridge() {}

    /** Probe for pmweather once. Safe to call repeatedly; it only resolves on the first call. */
    public static void init() {
        if (initialized) return;
        // Set before probing, so a probe that finds nothing is never repeated.
        initialized = true;
        for (String name : CANDIDATE_CLASSES) {
            Class<?> cls;
            try {
                // A class that is missing or fails to load just moves the search to the next
                // candidate.
                cls = Class.forName(name);
            } catch (Throwable notPresent) {
                continue;
            }
            // bind() writes wind and shape only on success, so both stay null until some candidate
            // binds.
            if (bind(cls)) {
                available = true;
                System.out.println("[sablewaves] ProtoManly's Weather detected — wind bound to "
                        + cls.getSimpleName() + "." + wind.getName() + " (" + shape + ").");
                return;
            }
            System.out.println("[sablewaves] Found " + name + " but no usable wind method on it; still looking.");
        }
        available = false;
        System.out.println("[sablewaves] ProtoManly's Weather not found — using internal wind model.");
    }

    /** Pick a public static wind-named sampler of (position, level) on {@code cls}; prefer {@code getWind}. */
    private static boolean bind(Class<?> cls) {
        Method best = null;
        Shape bestShape = null;
        // getMethods() lists only public methods, inherited ones included, in no fixed order.
        // Among several matches the pick is arbitrary unless one is named getWind.
        for (Method m : cls.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) || m.getReturnType() != Vec3.class) continue;
            // The ROOT locale keeps the case-insensitive match independent of the default locale.
            if (!m.getName().toLowerCase(Locale.ROOT).contains("wind")) continue;
            Shape s = shapeOf(m.getParameterTypes());
            if (s == null) continue;
            // Any match fills an empty slot, and a getWind overload replaces it; the last getWind
            // seen wins.
            if (best == null || m.getName().equals("getWind")) {
                best = m;
                bestShape = s;
            }
        }
        if (best == null) return false;
        wind = best;
        shape = bestShape;
        return true;
    }

    /**
     * Level slots accept Level or a subclass; position slots must be exactly BlockPos, Vec3 or
     * primitive double. Any other arity or type returns null.
     */
    private static Shape shapeOf(Class<?>[] p) {
        if (p.length == 2) {
            if (p[0] == BlockPos.class && Level.class.isAssignableFrom(p[1])) return Shape.POS_LEVEL;
            if (Level.class.isAssignableFrom(p[0]) && p[1] == BlockPos.class) return Shape.LEVEL_POS;
            if (p[0] == Vec3.class && Level.class.isAssignableFrom(p[1])) return Shape.VEC_LEVEL;
            if (Level.class.isAssignableFrom(p[0]) && p[1] == Vec3.class) return Shape.LEVEL_VEC;
        }
        if (p.length == 4) {
            if (p[0] == double.class && p[1] == double.class && p[2] == double.class && Level.class.isAssignableFrom(p[3])) return Shape.XYZ_LEVEL;
            if (Level.class.isAssignableFrom(p[0]) && p[1] == double.class && p[2] == double.class && p[3] == double.class) return Shape.LEVEL_XYZ;
        }
        return null;
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * Sample pmweather's wind at {@code (x, y, z)}, writing the horizontal {@code (vx, vz)}, scaled by
     * {@code scale}, into {@code out}. Returns {@code false} and leaves {@code out} untouched if pmweather
     * didn't supply a wind (no vector returned, call failed, or it isn't bound) — the caller then falls
     * back to the internal wind model.
     */
    public static boolean sampleWind(Level level, double x, double y, double z, double scale, double[] out) {
        if (!available) return false;
        try {
            // Floor before the cast so negative coordinates round down, e.g. -0.5 → -1 rather than
            // 0.
            BlockPos pos = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
            // shape is non-null whenever available is true, since a successful bind sets both.
            Object result = switch (shape) {
                case POS_LEVEL -> wind.invoke(null, pos, level);
                case LEVEL_POS -> wind.invoke(null, level, pos);
                case VEC_LEVEL -> wind.invoke(null, new Vec3(x, y, z), level);
                case LEVEL_VEC -> wind.invoke(null, level, new Vec3(x, y, z));
                case XYZ_LEVEL -> wind.invoke(null, x, y, z, level);
                case LEVEL_XYZ -> wind.invoke(null, level, x, y, z);
            };
            // A null result fails this test too.
            if (!(result instanceof Vec3 v)) return false;  // no wind vector returned
            // Only X and Z are used; the vertical component is dropped.
            out[0] = v.x * scale;
            out[1] = v.z * scale;
            return true;
        } catch (Throwable error) {
            // One failure disables the bridge for the rest of the session, and init() won't rebind
            // because initialized stays true.
            available = false;  // don't spam a broken call; fall back to internal wind from now on
            System.err.println("[sablewaves] PMWeather wind sampling failed; falling back to internal wind: " + error);
            return false;
        }
    }
}
