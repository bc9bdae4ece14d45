package dev.ashok.sablewaves.storm;

/**
 * A whirlpool. Strong currents with an open middle.
 *
 * <p>Fastest just outside the calm eye, fading to nothing at the rim, and spinning the same way for
 * its whole lifetime. It spins up, holds, and spins down again over {@link #LIFETIME} ticks.
 */
public final class Maelstrom {

    /** Outer reach, in blocks. */
    public static final double RADIUS = 34.0;

    /** Radius of the calm eye. Inside this the water barely moves. */
    public static final double EYE_RADIUS = 3.5;

    /** Radius of the fastest ring. */
    public static final double CORE_RADIUS = 9.0;

    /** Peak tangential speed at the core's edge. */
    public static final double MAX_SPEED = 7.0;

    /** How much of the swirl speed also pulls inward. */
    public static final double INWARD_SHARE = 0.34;

    /** Lifetime in ticks - five minutes. */
    public static final int LIFETIME = 6000;

    /** Ticks to spin up and spin down. */
    public static final int FADE = 400;

    /** Downward pull at full swirl speed. */
    public static final double DOWNDRAFT = 0.35;

    private final double centreX;
    private final double centreZ;
    private final double radius;
    private final double maxSpeed;
    private final int bornAt;
    private final int lifetime;
    private final boolean clockwise;

    public Maelstrom(double centreX, double centreZ, double radius, double maxSpeed,
                     int bornAt, int lifetime, boolean clockwise) {
        this.centreX = centreX;
        this.centreZ = centreZ;
        // Radius is at least 7, so the core (half the radius at most) is never smaller than
        // EYE_RADIUS and never zero in swirlSpeedAt's division.
        this.radius = Math.max(7.0, radius);
        this.maxSpeed = Math.max(0.0, maxSpeed);
        this.bornAt = bornAt;
        // Lifetime is at least 1 so alive() and strength() always have a window.
        this.lifetime = Math.max(1, lifetime);
        this.clockwise = clockwise;
    }

    public static Maelstrom standard(double centreX, double centreZ, int bornAt, boolean clockwise) {
        return new Maelstrom(centreX, centreZ, RADIUS, MAX_SPEED, bornAt, LIFETIME, clockwise);
    }

    public double centreX() { return centreX; }
    public double centreZ() { return centreZ; }
    public double radius() { return radius; }
    public double maxSpeed() { return maxSpeed; }
    public int bornAt() { return bornAt; }
    public int lifetime() { return lifetime; }
    public boolean clockwise() { return clockwise; }

    /** Age in ticks at {@code tick}; negative before it was born. */
    public int age(int tick) { return tick - bornAt; }

    public boolean alive(int tick) {
        int age = age(tick);
        return age >= 0 && age < lifetime;
    }

    /** Strength from 0 to 1: fading in over the first {@link #FADE} ticks and out over the last. */
    public double strength(int tick) {
        int age = age(tick);
        if (age < 0 || age >= lifetime) {
            return 0.0;
        }
        double in = smoothstep(0.0, FADE, age);
        // With LIFETIME 6000 and FADE 400 it ramps in over ticks 0..400 and out over 5600..6000.
        // If the lifetime is shorter than 800 the ramps overlap and min keeps the lower.
        double out = 1.0 - smoothstep(lifetime - FADE, lifetime, age);
        return Math.max(0.0, Math.min(in, out));
    }

    public double distanceTo(double x, double z) {
        return Math.hypot(x - centreX, z - centreZ);
    }

    public boolean reaches(double x, double z) {
        // Strict <, matching flowAt's own distance >= radius cut-off.
        return distanceTo(x, z) < radius;
    }

    // ====================================================================== field

    /**
     * Tangential speed at {@code distance} from the centre: zero in the eye, rising to the peak at the
     * core's edge, then falling back to zero at the rim. Solid-body rotation inside the core and
     * 1/r flow outside it.
     */
    public double swirlSpeedAt(double distance) {
        if (distance >= radius || distance < 0.0) {
            return 0.0;
        }
        // The core is capped at half the radius: 9 at radius 34, 5 at radius 10.
        double coreRadius = Math.min(CORE_RADIUS, radius * 0.5);
        // Climbs linearly to 1 at the core edge, then falls as core / distance. With core 9, a
        // point at 18 gets 0.5.
        double rise = distance <= coreRadius ? distance / coreRadius : coreRadius / distance;
        // Ramp up across the eye so the very middle stays calm, and fade out towards the rim.
        double eyeRamp = smoothstep(0.0, EYE_RADIUS, distance);
        // The fade starts at three quarters of the radius: from 25.5 to 34 at the standard reach.
        double rimFade = 1.0 - smoothstep(radius * 0.75, radius, distance);
        return maxSpeed * rise * eyeRamp * rimFade;
    }

    /**
     * The water flow at a point, written into {@code out} as {@code [vx, vy, vz]}. {@code out} is
     * supplied by the caller so no array is allocated per call.
     */
    public void flowAt(double x, double z, int tick, double[] out) {
        out[0] = 0.0;
        out[1] = 0.0;
        out[2] = 0.0;
        double dx = x - centreX;
        double dz = z - centreZ;
        double distance = Math.hypot(dx, dz);
        if (distance >= radius) {
            return;
        }
        double scale = strength(tick);
        if (scale <= 0.0) {
            return;
        }
        double swirl = swirlSpeedAt(distance) * scale;
        // Off-centre points with no swirl get zero flow. The exact centre falls through to get its
        // downdraft.
        if (swirl <= 0.0 && distance > 1e-6) {
            return;
        }
        // Below this distance the unit vector would divide by almost zero.
        if (distance < 1e-6) {
            // The exact centre: no swirl, only the downdraft.
            out[1] = -DOWNDRAFT * scale;
            return;
        }
        double ux = dx / distance;          // outward
        double uz = dz / distance;
        // Tangent: rotate the outward unit by 90 degrees, the sense depending on the spin.
        double sense = clockwise ? 1.0 : -1.0;
        // Rotating (ux, uz) to (-uz, ux): a point east of centre moves toward +Z (south), turning
        // clockwise seen from above.
        double tx = -uz * sense;
        double tz = ux * sense;
        // The inward part is swirl * INWARD_SHARE against the outward unit, so total horizontal
        // speed is about 1.056 * swirl.
        out[0] = tx * swirl - ux * swirl * INWARD_SHARE;
        out[2] = tz * swirl - uz * swirl * INWARD_SHARE;
        // The downdraft follows swirl as a share of peak speed; swirl already carries the strength.
        // The maxSpeed guard avoids dividing by zero when strength is scaled to 0.
        out[1] = -DOWNDRAFT * (maxSpeed <= 0.0 ? 0.0 : swirl / maxSpeed);
    }

    // ====================================================================== warning

    /**
     * How loud it is at a point: full within half the radius, falling to 0 at two and a half times the
     * radius, and scaled by the current strength.
     */
    public double loudnessAt(double x, double z, int tick) {
        double distance = distanceTo(x, z);
        double reach = radius * 2.5;
        if (distance >= reach) {
            return 0.0;
        }
        // At radius 34 it is full within 17 blocks and silent from 85.
        double proximity = 1.0 - smoothstep(radius * 0.5, reach, distance);
        return proximity * strength(tick);
    }

    /**
     * Compass bearing from {@code x,z} to the centre, in degrees clockwise from north. Minecraft's
     * frame: north is -Z, east is +X.
     */
    public double bearingFrom(double x, double z) {
        // atan2(east offset, north offset): a centre due north gives 0, and due east gives 90.
        double deg = Math.toDegrees(Math.atan2(centreX - x, -(centreZ - z)));
        // Maps atan2's -180..180 into [0, 360).
        return ((deg % 360.0) + 360.0) % 360.0;
    }

    // ====================================================================== helpers

    static double smoothstep(double edge0, double edge1, double value) {
        double width = edge1 - edge0;
        // A zero-width step becomes a hard threshold at edge1 instead of dividing by zero.
        if (Math.abs(width) < 1e-9) {
            return value >= edge1 ? 1.0 : 0.0;
        }
        double t = (value - edge0) / width;
        t = t < 0.0 ? 0.0 : (t > 1.0 ? 1.0 : t);
        return t * t * (3.0 - 2.0 * t);
    }

    @Override
    public String toString() {
        return String.format("maelstrom at %.0f,%.0f r%.0f %s",
                centreX, centreZ, radius, clockwise ? "clockwise" : "anticlockwise");
    }
}
