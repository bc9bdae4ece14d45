package dev.ashok.sablewaves.sea;

/**
 * Plain-language words for sea-state readings.
 */
public final class SeaState {

	/** Wave height bands, metres. */
	private static final double[] SEA_STATE_HEIGHT = {
			0.1, 0.3, 0.6, 1.25, 2.5, 4.0, 6.0, 9.0, 14.0
	};

	/**
	 * There is one more name than there are heights. The extra name covers readings of 14 m and
	 * up.
	 */
	private static final String[] SEA_STATE_NAME = {
			"glassy", "rippled", "smooth", "slight", "moderate",
			"rough", "very rough", "high", "very high", "phenomenal"
	};

	/** Beaufort-shaped bands for wind speed, m/s. */
	private static final double[] WIND_SPEED = {
			1.0, 3.0, 5.5, 8.0, 11.0, 14.0, 18.0, 24.0
	};

	private static final String[] WIND_NAME = {
			"calm", "light air", "light breeze", "moderate", "fresh",
			"strong", "near gale", "gale", "storm"
	};

	/**
	 * The first step the value is below picks the name, so 1.25 m reads "moderate". Values at or
	 * past the last step, and NaN, get the last name.
	 */
	private static String band(double value, double[] steps, String[] names) {
		for (int i = 0; i < steps.length; i++) {
			if (value < steps[i]) {
				return names[i];
			}
		}
		return names[names.length - 1];
	}

	/** Sea state for a wave height in metres. */
	public static String seaState(double heightMetres) {
		return band(heightMetres, SEA_STATE_HEIGHT, SEA_STATE_NAME);
	}

	/** Wind force for a speed in m/s. */
	public static String windForce(double speed) {
		return band(speed, WIND_SPEED, WIND_NAME);
	}

	private static final String[] POINT = {
			"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
			"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
	};

	/**
	 * Points of the compass for a horizontal direction (x east, z south).
	 * Zero is still water and neither blows nor sets anywhere.
	 */
	public static String compass(double dx, double dz) {
		if (Math.abs(dx) < 1e-6 && Math.abs(dz) < 1e-6) {
			return "--";
		}
		// North is -z in Minecraft, so bearing counts from it.
		double bearing = Math.toDegrees(Math.atan2(dx, -dz));
		// This brings negative remainders into 0 to 360.
		bearing = ((bearing % 360) + 360) % 360;
		// Each point spans 22.5°, and % 16 folds a rounded 16 back to N. A bearing of 350 rounds
		// to 16, which reads N.
		int point = (int) Math.round(bearing / 22.5) % 16;
		return POINT[point];
	}

	/** Current: speed and the way it sets. */
	public static String flow(double dx, double dz, double calmBelow) {
		double speed = Math.sqrt(dx * dx + dz * dz);
		// Speeds under calmBelow read "slack"; the almanac passes 0.3.
		if (speed < calmBelow) {
			return "slack";
		}
		return String.format("%.1f m/s %s", speed, compass(dx, dz));
	}

	/** How exposed a place is to open water, from its fetch factor. */
	public static String shelter(double fetchFactor) {
		if (fetchFactor >= 0.9) {
			return "open ocean";
		}
		if (fetchFactor >= 0.65) {
			return "exposed";
		}
		if (fetchFactor >= 0.4) {
			return "partly sheltered";
		}
		return "sheltered";
	}

	/** A padded label-and-reading row for a read-out, like a log entry. */
	public static String line(String label, String reading) {
		// Labels are left-aligned in nine characters. A longer label pushes its reading to the
		// right.
		return String.format("%-9s %s", label, reading);
	}

	private SeaState() {}
}
