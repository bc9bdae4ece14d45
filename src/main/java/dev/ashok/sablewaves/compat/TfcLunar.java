package dev.ashok.sablewaves.compat;

import java.lang.reflect.Method;

import net.minecraft.world.level.Level;

/**
 * Optional, reflective read of the TerraFirmaCraft calendar ({@code Calendars.get()} /
 * {@code ICalendar#getFractionOfMonth}) with no compile dependency. Callers fall back to their own
 * schedules whenever {@link #available()} is false (no TFC, or an API we can't resolve).
 */
public final class TfcLunar {

    private static boolean resolved;
    private static boolean present;
    private static Method calendarsGet;     // net.dries007.tfc.util.calendar.Calendars.get()
    private static Method getTicks;         // ICalendar.getCalendarTicks()
    private static Method getDaysInMonth;   // ICalendar.getCalendarDaysInMonth()
    private static Method getFraction;      // ICalendar.getFractionOfMonth(long, long)

    private TfcLunar() {}

    /**
     * Synchronized so concurrent first calls resolve only once; later calls return early on
     * resolved.
     */
    private static synchronized void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            Class<?> calendars = Class.forName("net.dries007.tfc.util.calendar.Calendars");
            Class<?> iCalendar = Class.forName("net.dries007.tfc.util.calendar.ICalendar");
            calendarsGet = calendars.getMethod("get");
            getTicks = iCalendar.getMethod("getCalendarTicks");
            getDaysInMonth = iCalendar.getMethod("getCalendarDaysInMonth");
            getFraction = iCalendar.getMethod("getFractionOfMonth", long.class, long.class);
            present = true;
        } catch (Throwable absent) {
            present = false;
        }
    }

    /** True when TFC's calendar API could be resolved. */
    public static boolean available() {
        resolve();
        return present;
    }

    /** The current fraction of the TFC month, wrapped into [0,1). NaN if TFC isn't present or any
     *  reflective read fails. */
    public static double fractionOfMonth() {
        resolve();
        if (!present) return Double.NaN;
        try {
            Object calendar = calendarsGet.invoke(null);
            if (calendar == null) return Double.NaN;
            long totalTicks = (long) getTicks.invoke(calendar);
            int daysPerMonth = (int) getDaysInMonth.invoke(calendar);
            // Invoked with a null target, so getFractionOfMonth must be static; an instance method
            // would throw and disable the read.
            float fraction = (float) getFraction.invoke(null, totalTicks, (long) daysPerMonth);
            // Keeps only the fractional part, e.g. 1.3 → 0.3 and -0.25 → 0.75. NaN or infinity
            // becomes NaN.
            return Float.isFinite(fraction) ? fraction - Math.floor(fraction) : Double.NaN;   // → [0,1)
        } catch (Throwable error) {
            // Clearing present makes every later call return NaN without invoking. resolved stays
            // true, so there is no re-probe.
            present = false;   // don't retry a broken reflective call every frame
            return Double.NaN;
        }
    }

    /**
     * The continuous spring-tide factor in [0,1], {@code 0.5·(1 + cos(4π·fraction))}: 1.0 at fractions
     * 0 and 0.5, 0.0 at 0.25 and 0.75. NaN if TFC isn't present (caller falls back to its own schedule).
     */
    public static double springStrength() {
        double fraction = fractionOfMonth();
        if (Double.isNaN(fraction)) return Double.NaN;
        // Two cycles per month, e.g. fraction 0.125 gives cos(π/2) = 0 → 0.5.
        return 0.5 * (1.0 + Math.cos(fraction * Math.PI * 4.0));
    }

    /** The month fraction as an 8-step moon phase index in [0,7], or {@code fallback} when TFC isn't
     *  present. */
    public static int moonPhase(Level level, int fallback) {
        double fraction = fractionOfMonth();
        if (Double.isNaN(fraction)) return fallback;
        // For example, fraction 0.3 → floor(2.4) = 2. The double modulo keeps the index in [0,7]
        // even for a product that is negative or reaches 8.
        return (((int) Math.floor(fraction * 8.0)) % 8 + 8) % 8;
    }
}
