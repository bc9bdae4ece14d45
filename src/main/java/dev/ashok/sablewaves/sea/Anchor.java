package dev.ashok.sablewaves.sea;

/**
 * What a ship on a rope and a hook will hold — and whether it is merely
 * holding, or dragging.
 *
 * <p>Plain arithmetic for anchor load, holding power and drag speed.
 */
public final class Anchor {

	/** Rode paid out, in blocks. */
	public static final double RODE_LENGTH = 48.0;

	/** Base holding power before bottom grip and scope. */
	public static final double HOLDING_POWER = 2.6;
	public static final double SAND_GRIP = 1.0;
	public static final double GRAVEL_GRIP = 1.15;
	public static final double CLAY_GRIP = 1.3;
	public static final double ROCK_GRIP = 0.55;

	/**
	 * The most way a dragging anchor lets a vessel make, m/s.
	 */
	public static final double MAX_DRAG_SPEED = 0.9;

	/**
	 * Swing radius, in blocks.
	 */
	public static final double SWING_RADIUS = 6.0;

	/**
	 * The strain a vessel puts on her anchor rode, as a single number:
	 * wind pressure in full, plus weighted shares of current and wave speed.
	 */
	public static double load(double windPressure, double currentSpeed, double waveSpeed) {
		// Signs are dropped, so only magnitudes count. Wind 2, current 1 and wave 1 give 2 + 0.18
		// + 0.55 = 2.73.
		return Math.abs(windPressure)
				+ 0.18 * Math.abs(currentSpeed)
				+ 0.55 * Math.abs(waveSpeed);
	}

	/**
	 * Whether the hook reaches bottom at all.
	 *
	 * @param depth   water below the anchor, blocks
	 * @param reachable the deepest a tackle is prepared to worry about
	 */
	public static boolean canReachBottom(double depth, double reachable) {
		// Reach is floored at one block. Zero or negative depth means there is no water, so the
		// anchor never reaches bottom.
		return depth > 0.0 && depth <= Math.max(1.0, reachable);
	}

	/**
	 * Holding power expressed as the load a vessel can put on the anchor,
	 * scope included.
	 *
	 * <p>Scope is rode over depth; more scope holds better, from 30% of
	 * full holding at a scope of one up to full holding at a scope of five.
	 *
	 * @param depth water below, blocks
	 * @param rode  rode payed out, blocks
	 * @param grip  bottom holding factor
	 */
	public static double holdingPower(double depth, double rode, double grip) {
		// The rode doubles as the reach. Water deeper than the rode paid out holds nothing.
		if (!canReachBottom(depth, rode)) {
			return 0.0;
		}
		double scope = Math.max(1.0, rode) / Math.max(1.0, depth);
		// Rode 48 in 12 blocks of water gives scope 4 and factor 0.3 + 0.7 * 3 / 4 = 0.825. On
		// sand that holds 2.6 * 0.825 = 2.145. Scope 5 or more holds in full.
		double scopeFactor = clamp(0.3 + 0.7 * (scope - 1.0) / 4.0, 0.3, 1.0);
		return HOLDING_POWER * Math.max(0, grip) * scopeFactor;
	}

	/**
	 * @param load    strain on the rode
	 * @param holding holding power from {@link #holdingPower}
	 */
	public static boolean holds(double load, double holding) {
		// Zero holding never holds, not even at zero load.
		return holding > 0.0 && load <= holding;
	}

	/**
	 * The speed at which a failing anchor lets the vessel go.
	 *
	 * <p>Drag grows with the overload past holding power and is capped at
	 * {@link #MAX_DRAG_SPEED}; with no holding at all the vessel drags at
	 * that cap.
	 */
	public static double dragSpeed(double load, double holding) {
		if (holding <= 0.0) {
			return MAX_DRAG_SPEED;
		}
		if (load <= holding) {
			return 0.0;
		}
		// The divisor is floored at 0.5 so weak holding does not blow up the ratio. Load 3 on
		// holding 2 gives overload 0.5 and 0.225 m/s. The cap is reached at overload 2.
		double overload = (load - holding) / Math.max(0.5, holding);
		return Math.min(MAX_DRAG_SPEED, 0.45 * overload);
	}

	/** A plain-language account of an anchor's state, for the read-out. */
	public static String status(double depth, double rode, double load, double holding) {
		if (!canReachBottom(depth, rode)) {
			return depth <= 0.0 ? "not in water" : "too deep to anchor";
		}
		if (holds(load, holding)) {
			// "Holding well" means less than half the holding is in use. The 1e-6 floor keeps the
			// division finite.
			return 1.0 - load / Math.max(1e-6, holding) > 0.5
					? "holding well" : "holding";
		}
		return "DRAGGING";
	}

	private static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	private Anchor() {}
}
