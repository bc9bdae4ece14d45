/*
 * Stand-in for TerraFirmaCraft's ICalendar (stubs/, not part of Sable Waves): the calendar's ticks,
 * its month length, and the place in the month of a tick count.
 */
package net.dries007.tfc.util.calendar;

public interface ICalendar {

    /** The fraction of the month reached at {@code ticks}, in [0, 1); NaN for a month of no days. */
    static float getFractionOfMonth(long ticks, long daysInMonth) {
        if (daysInMonth <= 0) return Float.NaN;
        long month = 24000L * daysInMonth;   // a day is 24000 ticks
        return (float) Math.floorMod(ticks, month) / month;
    }

    long getCalendarTicks();

    int getCalendarDaysInMonth();
}
