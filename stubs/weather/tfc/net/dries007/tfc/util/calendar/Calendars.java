/*
 * Stand-in for TerraFirmaCraft's Calendars (stubs/, not part of Sable Waves): the one calendar, over
 * plain static state that a run sets with -Dtfc.calendarTicks / -Dtfc.daysInMonth.
 */
package net.dries007.tfc.util.calendar;

public final class Calendars implements ICalendar {

    /** The calendar state; a test may set these by reflection. */
    public static long calendarTicks = Long.parseLong(System.getProperty("tfc.calendarTicks", "0"));
    public static int daysInMonth = Integer.parseInt(System.getProperty("tfc.daysInMonth", "8"));

    private static final Calendars CALENDAR = new Calendars();

    private Calendars() {}

    public static ICalendar get() {
        return CALENDAR;
    }

    @Override
    public long getCalendarTicks() {
        return calendarTicks;
    }

    @Override
    public int getCalendarDaysInMonth() {
        return daysInMonth;
    }
}
