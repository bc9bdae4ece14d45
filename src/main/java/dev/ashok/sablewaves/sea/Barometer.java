package dev.ashok.sablewaves.sea;

/**
 * The glass in a brass case.
 *
 * <p>Pressure follows the current rain or thunder level, and falls ahead
 * of a blow that the level's weather timer says is coming.
 */
public final class Barometer {

	/** Still air, millibars. */
	public static final double CALM_MB = 1013.0;
	/** A blow, millibars. */
	public static final double STORM_MB = 968.0;

	/** How far ahead the level's own storm timer may be believed, in ticks. */
	public static final long LOOKAHEAD = 8000;

	/** Millibars an hour beyond which the glass is falling or rising fast. */
	public static final double FALLING_FAST_MB = 3.0;

	/**
	 * The pressure the glass shows.
	 *
	 * @param stormFactor level of the current blow, 0..1
	 * @param untilChange ticks until weather as we know it ends, or a
	 *                    negative number if it never does
	 * @param comingAlong whether a blow is arriving rather than leaving
	 */
	public static double pressure(double stormFactor, long untilChange, boolean comingAlong) {
		// Storm pressure is a straight line between calm and storm. A factor of 0.5 gives 1013 -
		// 22.5 = 990.5 mb.
		double base = CALM_MB + (STORM_MB - CALM_MB) * clamp01(stormFactor);
		// Only a blow that is still coming and due within LOOKAHEAD ticks pulls the glass down
		// early. A negative timer means no change is known.
		if (!comingAlong || untilChange < 0 || untilChange > LOOKAHEAD) {
			return base;
		}
		// The glass answers before the sky does.
		double nearness = 1.0 - (double) untilChange / LOOKAHEAD;
		// The look-ahead can only lower the reading, never raise it.
		return Math.min(base, CALM_MB + (STORM_MB - CALM_MB) * nearness * nearness);
	}

	/** Millibars an hour, from two readings an hour apart. */
	public static double trendPerHour(double now, double thenAnHourAgo) {
		return now - thenAnHourAgo;
	}

	/** In words, the way it is read off. */
	public static String trendWord(double perHour) {
		if (perHour <= -FALLING_FAST_MB) {
			return "falling fast";
		}
		if (perHour <= -0.6) {
			return "falling";
		}
		if (perHour >= FALLING_FAST_MB) {
			return "rising fast";
		}
		if (perHour >= 0.6) {
			return "rising";
		}
		return "steady";
	}

	/**
	 * What the glass is telling a seafarer to do, or {@code null} when it
	 * has no advice.
	 */
	public static String advice(double pressure, double perHour) {
		// At 985 mb or lower, or below 1000 mb and falling, the glass gives advice.
		if (pressure <= CALM_MB - 28) {
			return "make for harbour";
		}
		if (perHour <= -FALLING_FAST_MB) {
			return "weather coming";
		}
		if (pressure <= CALM_MB - 13 && perHour < -0.6) {
			return "weather coming";
		}
		return null;
	}

	/**
	 * How long until weather as we know it, given the same reading.
	 *
	 * <p>The inverse of the look-ahead part of {@link #pressure}.
	 *
	 * @return ticks, or -1 when the glass is at or near calm
	 */
	public static long ticksUntilWeather(double pressure) {
		// Within 1 mb of calm there is no weather to count down to.
		if (pressure >= CALM_MB - 1) {
			return -1;
		}
		// This undoes only the squared look-ahead curve. 1001.75 mb gives nearness 0.5 and 4000 ticks.
		// At or below STORM_MB the result is 0 ticks.
		double nearness = Math.sqrt(clamp01((CALM_MB - pressure) / (CALM_MB - STORM_MB)));
		return (long) ((1.0 - nearness) * LOOKAHEAD);
	}

	private static double clamp01(double v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}

	private Barometer() {}
}
