package dev.ashok.sablewaves.sea;

/**
 * A whirlpool, as a velocity field around its drain.
 *
 * <p>The water swirls round the drain with a smaller share pulled
 * inward, stronger the nearer the drain, and the whole field spins up
 * and dies back over the maelstrom's lifetime.
 *
 * <p>Velocity, not acceleration: a vessel passing through the same cell
 * sees the same current.
 */
public final class Maelstrom {

	/** Outer edge of the pull, in blocks. */
	public static final double DEFAULT_RADIUS = 34.0;

	/** The margin kept clear round the drain. */
	public static final double EYE_RADIUS = 3.5;

	/** Peak surface speed, m/s. */
	public static final double MAX_SPEED = 7.0;

	/** How much of the pull is inward, as well as around. */
	public static final double INWARD_SHARE = 0.34;

	/** How long a maelstrom lasts, ticks. */
	public static final long LIFETIME = 6000;

	/** Spin-up and die-back, ticks. */
	public static final long FADE = 400;

	/** Shallowest pocket that can spin up one at all. */
	public static final double MIN_DEPTH = 12;

	/**
	 * How strongly the pull is felt {@code d} blocks from the drain.
	 *
	 * <p>Nothing at all at or beyond {@code radius}. Inside it, the
	 * strength rises with the square of how far in you are, and further
	 * still inside the eye, capped at 1.
	 */
	public static double intensity(double distance, double radius) {
		// The radius is floored at one block so the division below stays finite.
		double r = Math.max(1.0, radius);
		double d = Math.abs(distance);
		if (d >= r) {
			return 0;
		}
		// close is 1 inside the eye and EYE_RADIUS / d beyond it. At d = 10 and r = 34 the result
		// is 0.35 * 0.706² ≈ 0.17.
		double close = EYE_RADIUS / Math.max(EYE_RADIUS, d);
		double far = 1.0 - d / r;
		return clamp01(close * far * far);
	}

	/**
	 * The drift a maelstrom imparts to the water at a point, m/s.
	 *
	 * <p>Mostly round the drain with a smaller pull towards it. Speed is
	 * {@link #MAX_SPEED} scaled by intensity and lifecycle, and never
	 * exceeds {@link #MAX_SPEED}.
	 *
	 * @param dx       east of the drain
	 * @param dz       south of the drain
	 * @param out      receives {dx-velocity, dz-velocity}
	 */
	public static void velocityAt(double dx, double dz, double radius, long ageTicks, double[] out) {
		// out must hold at least two slots. It is cleared first so still water reads zero.
		out[0] = 0;
		out[1] = 0;

		double d = Math.sqrt(dx * dx + dz * dz);
		double strength = intensity(d, radius) * lifecycle(ageTicks);
		if (strength <= 0) {
			return;
		}

		double nx, nz;
		// At the drain itself the intensity is non-zero but there is no direction, so +x stands
		// in.
		if (d < 1.0e-4) {
			// No outward direction at the centre; pick a fixed one.
			nx = 1;
			nz = 0;
		} else {
			nx = dx / d;
			nz = dz / d;
		}

		// Swirl and drain are at right angles, so the resulting speed is about 0.742 of this
		// value. Only NaN can trip the cap below.
		double speed = MAX_SPEED * strength;
		double swirl = speed * (1.0 - INWARD_SHARE);
		double drain = speed * INWARD_SHARE;

		// Tangent of (nx, nz) is (-nz, nx); the drain term points inward.
		out[0] = -nz * swirl - nx * drain;
		out[1] = nx * swirl - nz * drain;

		// Cap the speed at MAX_SPEED, and zero it if the arithmetic
		// produced NaN.
		double mag = Math.sqrt(out[0] * out[0] + out[1] * out[1]);
		if (mag > MAX_SPEED || Double.isNaN(mag)) {
			double scale = mag > 1.0e-9 && !Double.isNaN(mag) ? MAX_SPEED / mag : 0;
			out[0] *= scale;
			out[1] *= scale;
		}
	}

	/** Spinning up, at full strength, or dying back — and how far along. */
	public static double lifecycle(long ageTicks) {
		// Age 0 or less, or LIFETIME or more, gives zero. Age 200 gives 0.5, and so does age 5800.
		if (ageTicks <= 0 || ageTicks >= LIFETIME) {
			return 0;
		}
		if (ageTicks < FADE) {
			return ageTicks / (double) FADE;
		}
		if (ageTicks > LIFETIME - FADE) {
			return (LIFETIME - ageTicks) / (double) FADE;
		}
		return 1;
	}

	/** Whether water this deep can carry one at all. */
	public static boolean canForm(double depth, boolean enclosed) {
		// Both conditions are needed: an enclosed pocket at least MIN_DEPTH deep.
		return enclosed && depth >= MIN_DEPTH;
	}

	/** How visible the swirl is at a point, 0..1. */
	public static double visibility(double distance, double radius, long ageTicks) {
		// Wider than the pull: the spin is visible from further off than
		// it grips.
		double r = Math.max(1.0, radius) * 1.6;
		// With the default radius of 34, the swirl shows out to 54.4 blocks.
		if (distance >= r) {
			return 0;
		}
		return clamp01(1.0 - distance / r) * lifecycle(ageTicks);
	}

	private static double clamp01(double v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}

	private Maelstrom() {}
}
