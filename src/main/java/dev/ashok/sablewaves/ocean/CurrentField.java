/*
 * Computes the horizontal current velocity (x, z) at a point by summing up to four layers: wind
 * drift, tidal flow, surf-zone longshore and rip flow, and basin gyres. Each layer is gated by its
 * config switch. The sum is then scaled by currentStrength and clamped in magnitude to
 * currentMaxSpeed. A ShoreSampler probe supplies the shore distance, offshore direction and water
 * depth that fade layers near coasts or near the bottom. sample writes into a caller-supplied
 * array, while sampleSurface reuses a per-thread array.
 */
package dev.ashok.sablewaves.ocean;

import dev.ashok.sablewaves.WavesConfig;

import net.minecraft.world.level.Level;

/**
 * Approximate ocean circulation plus wave/wind transport.
 *
 * This is deliberately not trying to be oceanographically complete. It combines a wind-driven
 * (Ekman) layer, tidal flow, longshore and rip currents in the surf zone, and large basin gyres.
 */
public final class CurrentField {

    /**
     * Each thread gets its own two-element array, so sampleSurface results are overwritten by that
     * thread's next call and must be copied if kept.
     */
    private static final ThreadLocal<double[]> SCRATCH = ThreadLocal.withInitial(() -> new double[2]);
    private static final double TAU = Math.PI * 2.0;

    private CurrentField() {}

    public static void sample(
            final Level level,
            final OceanConditions conditions,
            final WavesConfig config,
            final double x,
            final double sampleY,
            final double z,
            final double surfaceY,
            final double[] velocity
    ) {
        // Zeroed first so every early return yields a still current.
        velocity[0] = 0.0;
        velocity[1] = 0.0;

        if (config == null || !config.currentsEnabled || conditions == null) {
            return;
        }

        final double depth = Math.max(0.0, surfaceY - sampleY);
        // Search radius is at least 24 blocks, else three surf-zone widths; for example,
        // surfZoneWidth 12 gives 36.
        final ShoreSampler.Shore shore = ShoreSampler.sample(level, x, surfaceY, z, Math.max(24.0, config.surfZoneWidth * 3.0));
        // When no shore is found, the point is treated as 240 blocks out to sea.
        final double shoreDistance = shore.found ? shore.distance : 240.0;
        // 0 within 6 blocks of shore, ramping linearly to 1 at 46; for example, 26 blocks gives
        // 0.5.
        final double oceanFactor = clamp((shoreDistance - 6.0) / 40.0, 0.0, 1.0);
        // Reaches 1 once at least 3 blocks of water lie below the sample point, and 0 at the
        // bottom.
        final double shallowWaterFactor = clamp((shore.waterDepth - depth) / 3.0, 0.0, 1.0);

        double ux = 0.0;
        double uz = 0.0;

        if (config.ekmanCurrentEnabled) {
            final double surfaceDrift = Math.max(0.0, conditions.windSpeed()) * Math.max(0.0, config.ekmanSurfaceFraction);
            if (surfaceDrift > 0.0001) {
                final double scale = Math.max(2.0, config.ekmanDepth);
                final double depthRatio = Math.min(2.0, depth / scale);
                // Decays by e^-π (about 0.043) at one Ekman depth; near shore only 25% of the
                // drift survives.
                final double w = surfaceDrift * Math.exp(-Math.PI * depthRatio) * (0.25 + 0.75 * oceanFactor);
                final double phase = Math.min(Math.PI * depthRatio, Math.toRadians(60.0));
                // With reverseWithDepth set, the flow keeps turning by π per Ekman depth (180° at
                // depthRatio 1); otherwise the turn is capped at 60°.
                final double veer = config.currentsReverseWithDepth ? Math.PI * depthRatio : phase;
                final double baseAngle = Math.atan2(conditions.windZ(), conditions.windX());
                final double angle = baseAngle + Math.toRadians(config.ekmanDeflectionDegrees) + veer;
                ux += Math.cos(angle) * w;
                uz += Math.sin(angle) * w;
            }
        }

        if (config.tidalCurrentEnabled && config.tidesEnabled && shore.waterDepth > 3.0) {
            final long dayTime = level != null ? level.getDayTime() : 0L;
            double ebb = -Math.sin(OceanConditions.tideAngle(dayTime, config));
            if (!config.currentsReverse) {
                // Without reversal, ebb is folded into 0.4..1, so the tide only modulates speed
                // along the flood direction and never flips it.
                ebb = 0.4 + 0.6 * Math.abs(ebb);
            }
            final double spring = OceanConditions.springNeapFactor(dayTime);
            // Interpolates from neapFraction up to 1; for example, neapFraction 0.5 and spring 0.5
            // give 0.75.
            final double springFactor = config.neapFraction + (1.0 - config.neapFraction) * spring;
            // The boost is full at the shoreline and fades to 1 at 60 blocks; for example, boost 3
            // at 30 blocks gives 1 + 2 × 0.5 = 2.
            final double constriction = 1.0 + (Math.max(1.0, config.tidalChannelBoost) - 1.0) * (1.0 - clamp(shoreDistance / 60.0, 0.0, 1.0));
            // Tidal flow is zero at the shoreline and full from 10 blocks out.
            final double nearshore = clamp(shoreDistance / 10.0, 0.0, 1.0);
            final double speed = config.tidalCurrentSpeed * ebb * springFactor * constriction * nearshore * shallowWaterFactor;
            final double floodAngle = Math.toRadians(config.tidalFloodDegrees);
            ux += Math.cos(floodAngle) * speed;
            uz += Math.sin(floodAngle) * speed;
        }

        if (config.longshoreCurrentEnabled && shore.found && shoreDistance < Math.max(4.0, config.surfZoneWidth)) {
            final double surfZone = 1.0 - shoreDistance / Math.max(4.0, config.surfZoneWidth);
            // Smoothstep of the surf fraction; at half the surf width, surfZone is 0.5 and t is
            // 0.5.
            final double t = surfZone * surfZone * (3.0 - 2.0 * surfZone);
            final double shallow = Math.exp(-depth / 4.0);
            final double strength = t * shallow;
            // (ox, oz) points toward shore, and (lx, lz) is that vector turned 90° to run along
            // the shore.
            final double ox = -shore.offshoreX;
            final double oz = -shore.offshoreZ;
            final double lx = -oz;
            final double lz = ox;
            final double windX = conditions.windX();
            final double windZ = conditions.windZ();
            // Dot product of the wind with the shoreward vector, so only wind blowing toward shore
            // drives this block.
            final double offshoreWind = windX * ox + windZ * oz;
            final double along = windX * lx + windZ * lz;
            if (offshoreWind > 0.0) {
                // 2·along·offshoreWind equals |wind|²·sin 2θ, so the drive peaks when wind meets
                // the shore normal at 45°.
                final double longshoreSpeed = config.longshoreSpeed * (2.0 * along * offshoreWind) * strength;
                // Starts from the accumulated ux, uz, so the earlier layers are kept.
                double localX = ux + lx * longshoreSpeed;
                double localZ = uz + lz * longshoreSpeed;

                final double ripAlong = x * lx + z * lz;
                // Rip cells occur where the sine of the alongshore position exceeds about 0.55,
                // repeating every ripSpacing blocks (minimum 16).
                final double cell = smoothstep(0.55, 0.98, Math.sin(ripAlong / Math.max(16.0, config.ripSpacing) * TAU));
                final double ripSpeed = config.ripCurrentSpeed * cell * strength;
                localX += shore.offshoreX * ripSpeed;
                localZ += shore.offshoreZ * ripSpeed;

                // Between rips, a weak shoreward feeder flows at 12% of rip speed.
                final double inflow = config.ripCurrentSpeed * 0.12 * (1.0 - cell) * strength;
                localX += ox * inflow;
                localZ += oz * inflow;
                ux = localX;
                uz = localZ;
            }
        }

        if (config.gyreCurrentEnabled && oceanFactor > 0.0) {
            final double scale = Math.max(200.0, config.gyreScale);
            final double depthScale = Math.max(8.0, config.gyreDepth);
            // In reverse mode the factor is 1 at the surface and tends to -0.35 at depth, crossing
            // zero near 1.35 × depthScale.
            final double verticalDecay = config.currentsReverseWithDepth
                    ? 1.35 * Math.exp(-depth / depthScale) - 0.35
                    : Math.exp(-depth / depthScale);
            double bu = 0.0;
            double bv = 0.0;
            // Three cells are superposed at roughly 1, 0.6 and 0.3 of gyreScale, with amplitudes
            // 1, 0.45 and 0.22.
            bu += gyreU(x, z, TAU / scale, TAU / (scale * 1.21), 0.0, 1.9, 1.0);
            bv += gyreV(x, z, TAU / scale, TAU / (scale * 1.21), 0.0, 1.9, 1.0);
            bu += gyreU(x, z, TAU / (scale * 0.56), TAU / (scale * 0.63), 2.31, 0.44, 0.45);
            bv += gyreV(x, z, TAU / (scale * 0.56), TAU / (scale * 0.63), 2.31, 0.44, 0.45);
            bu += gyreU(x, z, TAU / (scale * 0.30), TAU / (scale * 0.27), 5.02, 3.77, 0.22);
            bv += gyreV(x, z, TAU / (scale * 0.30), TAU / (scale * 0.27), 5.02, 3.77, 0.22);

            // Dividing by 1.67, the sum of the three amplitudes, keeps the combined peak near
            // gyreSpeed.
            final double gyre = config.gyreSpeed * verticalDecay * oceanFactor * shallowWaterFactor / 1.67;
            ux += bu * gyre;
            uz += bv * gyre;
        }

        double scale = Math.max(0.0, config.currentStrength);
        ux *= scale;
        uz *= scale;

        final double maxSpeed = Math.max(0.0, config.currentMaxSpeed);
        final double mag = Math.hypot(ux, uz);
        // Rescales while keeping direction; a maxSpeed of 0 disables the cap.
        if (maxSpeed > 0.0 && mag > maxSpeed) {
            ux *= maxSpeed / mag;
            uz *= maxSpeed / mag;
        }

        velocity[0] = ux;
        velocity[1] = uz;
    }

    public static double[] sampleSurface(
            final Level level,
            final OceanConditions conditions,
            final WavesConfig config,
            final double x,
            final double z,
            final double surfaceY
    ) {
        final double[] out = SCRATCH.get();
        sample(level, conditions, config, x, surfaceY, z, surfaceY, out);
        return out;
    }

    private static double gyreU(final double x, final double z, final double kx, final double kz,
                                final double px, final double pz, final double amp) {
        // u and v are the derivatives of the stream function amp/k·sin(kx·x+px)·sin(kz·z+pz), so
        // the field has no divergence; dividing by the larger wavenumber keeps each component's
        // peak at or below amp.
        final double k = Math.max(kx, kz);
        return amp / k * kz * Math.sin(kx * x + px) * Math.cos(kz * z + pz);
    }

    private static double gyreV(final double x, final double z, final double kx, final double kz,
                                final double px, final double pz, final double amp) {
        final double k = Math.max(kx, kz);
        return -(amp / k) * kx * Math.cos(kx * x + px) * Math.sin(kz * z + pz);
    }

    private static double smoothstep(final double a, final double b, final double x) {
        // The 1e-6 floor avoids division by zero when b is not above a.
        final double t = clamp((x - a) / Math.max(1e-6, b - a), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp(final double v, final double lo, final double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
