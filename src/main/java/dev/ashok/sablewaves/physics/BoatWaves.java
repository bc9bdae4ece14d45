package dev.ashok.sablewaves.physics;

import dev.ashok.sablewaves.WavesConfig;

/**
 * A boat floats on the waves instead of sitting at the water block top:
 * a spring-damper pulls it toward the wave height, and the water's
 * horizontal velocity drags it along.
 */
public final class BoatWaves {
	private static final double OMEGA = 6.0;
	private static final double DAMPING = 1.6;

	private static final double MAX_RISE = 6.0;

	private static final double MAX_STEP = 0.42;

	/**
	 * One tick of the bob spring. {@code dt} in seconds; heights in blocks.
	 * {@code target} is {@code surfaceY + wave + tide}. Pure and allocation
	 * free.
	 */
	public static double bobVelocity(
			double y, double velocity, double target, double dt, double response) {
		// Response 1 gives w = 6 rad/s; 0 removes the spring entirely, and 2 gives about 8.5.
		double w = OMEGA * Math.sqrt(Math.max(0.0, Math.min(2.0, response)));
		double accel = w * w * (target - y) - DAMPING * w * velocity;
		double v = velocity + accel * dt;
		if (v > MAX_RISE) v = MAX_RISE;
		else if (v < -MAX_RISE) v = -MAX_RISE;
		double step = v * dt;
		// At dt 0.05 the rise clamp already limits a step to 0.3 blocks, so this cap binds only
		// when dt exceeds 0.07.
		if (step > MAX_STEP) v = MAX_STEP / dt;
		else if (step < -MAX_STEP) v = -MAX_STEP / dt;
		return v;
	}

	/**
	 * Carry a boat toward the local water velocity (orbital + current),
	 * closing a {@code drag}-scaled fraction of the gap. Fills {@code out[0..1]}.
	 */
	public static void surge(
			double waterVx, double waterVz,
			double boatVx, double boatVz,
			double dt, double drag,
			double[] out) {
		// At dt 0.05 this is drag × 0.2: drag 2 closes 40% of the gap per tick, and drag 5 or more
		// closes all of it.
		double lerp = Math.max(0.0, Math.min(1.0, drag * dt * 4.0));
		out[0] = (waterVx - boatVx) * lerp;
		out[1] = (waterVz - boatVz) * lerp;
	}

	/**
	 * Whether a boat should ride the waves: riding enabled, steered, and in a
	 * sea biome unless waves aren't limited to oceans.
	 */
	public static boolean shouldRide(
			WavesConfig config,
			double y, boolean steered, boolean seaBiome) {
		if (!config.boatsRideWaves) return false;
		if (!steered) return false;
		return !config.wavesOnlyInOceans || seaBiome;
	}

	private BoatWaves() {}
}
