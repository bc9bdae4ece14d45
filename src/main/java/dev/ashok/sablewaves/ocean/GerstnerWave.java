package dev.ashok.sablewaves.ocean;

/**
 * One directional wave component (deep-water linear dispersion: ω = sqrt(g·k)).
 *
 * <p>{@code amplitude} is a mutable field: the caller writes the current amplitude into it before
 * sampling, so both the surface height and the orbital surface velocity use the same value.
 */
public final class GerstnerWave {

    public final double dirX;
    public final double dirZ;
    public final double k;
    public final double omega;
    public final double seed;
    /** Relative amplitude of this component. */
    public final double relAmplitude;
    /** Absolute amplitude for the current sample; set by the caller. */
    public double amplitude;

    public GerstnerWave(
            final double direction,
            final double wavelength,
            final double relAmplitude,
            final double seed,
            final double gravity
    ) {
        this.dirX = Math.cos(direction);
        this.dirZ = Math.sin(direction);
        // wavelength must be non-zero. Zero gives an infinite k and infinite omega.
        this.k = (2.0 * Math.PI) / wavelength;
        // Example: gravity 9.81 and wavelength 2π give k = 1 and omega ≈ 3.13.
        this.omega = Math.sqrt(gravity * this.k);
        this.relAmplitude = relAmplitude;
        this.seed = seed;
    }

    public double elevationAt(final double x, final double z, final double time) {
        // Vertical displacement only, with the same phase as addOrbitalVelocity.
        return this.amplitude * Math.cos(this.k * (x * this.dirX + z * this.dirZ) - this.omega * time + this.seed);
    }

    /** Adds this component's horizontal orbital velocity at the surface. */
    public void addOrbitalVelocity(final double x, final double z, final double time, final double[] out) {
        // Speed amplitude is amplitude × omega, in phase with elevation. Water moves along (dirX,
        // dirZ) at crests and against it in troughs. The method adds to out, so the caller must
        // zero it first.
        final double speed = this.amplitude * this.omega
                * Math.cos(this.k * (x * this.dirX + z * this.dirZ) - this.omega * time + this.seed);
        out[0] += speed * this.dirX;
        out[1] += speed * this.dirZ;
    }
}
