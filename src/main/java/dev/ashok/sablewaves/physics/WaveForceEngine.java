package dev.ashok.sablewaves.physics;

import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.compat.PMWeatherBridge;
import dev.ashok.sablewaves.ocean.CurrentField;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

/**
 * Drives one server sub-level on the water:
 * <ul>
 *   <li><b>Buoyancy + damping</b> sampled over a grid of points across the
 *       sub-level footprint, each following the wave surface, scaled by the
 *       probed depth (shoaling).</li>
 *   <li><b>Orbital-velocity drag</b> so ships are dragged <i>along</i> the
 *       wave orbits.</li>
 *   <li><b>Roll stabilizer</b> that damps roll/pitch angular velocity.</li>
 *   <li><b>Current and wind</b> drift, plus sails.</li>
 * </ul>
 *
 * <p>All sampling runs in <i>world</i> space, then transforms into the sub-level's
 * body frame before the impulse is applied.
 */
public final class WaveForceEngine {

    private final WavesConfig config;
    private final SailEngine sails;

    /**
     * These scratch vectors are reused by every call, so one instance must not run apply for two
     * sub-levels at once.
     */
    private final Vector3d comWorld = new Vector3d();
    private final Vector3d velocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private final Vector3d worldPoint = new Vector3d();
    private final Vector3d plotPoint = new Vector3d();
    private final Vector3d force = new Vector3d();
    private final Vector3d localForce = new Vector3d();

    private final double[] orbital = new double[2];
    private final double[] current = new double[2];

    private static final double WATER_WEIGHT = 10.5; // buoyancy weight per submerged block
    private static final double WATER_DRAG = 1.7;    // linear drag coefficient
    private static final double MAX_DRAFT = 4.0;     // deepest modelled draft

    public WaveForceEngine(WavesConfig config) {
        this.config = config;
        this.sails = new SailEngine(config);
    }

    public void apply(ServerLevel level, ServerSubLevel subLevel, RigidBodyHandle handle,
                      OceanConditions conditions, double dt) {
        if (!handle.isValid() || subLevel.isRemoved()) {
            return;
        }
        MassData mass = subLevel.getMassTracker();
        if (mass == null || mass.isInvalid() || mass.getCenterOfMass() == null) {
            return;
        }

        final double m = mass.getMass();
        Pose3dc pose = subLevel.logicalPose();
        // Center of mass in world space; the probe, the lever arms and the current sampling all
        // use it.
        pose.transformPosition(mass.getCenterOfMass(), comWorld);
        BoundingBox3dc bounds = subLevel.boundingBox();
        // Water surface under the center of mass; NaN when there is none.
        WaterProbe.Probe probe = WaterProbe.probe(level, subLevel, comWorld.x, comWorld.z, bounds);
        double waterSurface = probe.found() ? probe.surfaceY() : Double.NaN;

        // Velocities are read once before any impulse. Every force in this step, including the
        // sails, uses these values.
        handle.getLinearVelocity(velocity);
        handle.getAngularVelocity(angularVelocity);

        if (Double.isNaN(waterSurface)) {
            // Not on water: only wind and sails act.
            applyAirborneWind(pose, handle, bounds, m, conditions, dt);
            // The last argument tells the sails whether the hull is floating.
            sails.apply(level, subLevel, handle, conditions, pose, velocity, comWorld, m, dt, false);
            return;
        }

        double depth = probe.depth();
        if (config.wavesEnabled) {
            // Shoaling: with shoalingBreakers the waves grow in shallow water (capped);
            // otherwise the forces fade over the last 5 blocks of depth.
            double shoalMul = config.shoalingBreakers
                    ? Math.min(1.6, OceanConditions.shoalFactor(depth, conditions.totalAmplitude()))
                    : clamp(depth / 5.0, 0.3, 1.0);
            // Without shoalingBreakers, depth 2 gives 0.4, and any depth under 1.5 is floored at
            // 0.3.
            applyWaveForces(pose, handle, bounds, m, conditions, waterSurface, shoalMul, dt);
        }
        // Currents drag the hull even when there are no waves.
        applyCurrent(level, pose, handle, bounds, m, conditions, waterSurface, dt);
        applyFloatingWind(pose, handle, bounds, m, conditions, waterSurface, dt);
        applyRollStabilization(pose, handle, bounds, m, dt);
        sails.apply(level, subLevel, handle, conditions, pose, velocity, comWorld, m, dt, true);
    }

    /** Buoyancy, orbital drag, and the hull damping that kills vibration. */
    private void applyWaveForces(Pose3dc pose, RigidBodyHandle handle, BoundingBox3dc bounds, double m,
                                 OceanConditions conditions, double waterYRef, double shoalMul, double dt) {
        double lenX = Math.max(1.0, bounds.maxX() - bounds.minX());
        double lenZ = Math.max(1.0, bounds.maxZ() - bounds.minZ());
        // Clamp the modelled draft so a very tall bounding box doesn't count as submerged.
        double draft = Math.min(MAX_DRAFT, Math.max(1.0, bounds.maxY() - bounds.minY()));
        double bottomY = bounds.minY();
        double topY = bounds.maxY();
        int nx = clampSamples(lenX);
        int nz = clampSamples(lenZ);
        // The cells tile the footprint. A 10 × 4 footprint at spacing 2 gives nx 5, nz 2 and
        // cellArea 4. nx and nz are at least 1, so this never divides by zero.
        double cellArea = (lenX * lenZ) / (nx * nz);
        // Fade the upward push as the keel rises above the waterline, over one wave amplitude.
        double amp = Math.max(0.5, conditions.totalAmplitude());
        double keelAboveWater = bottomY - waterYRef;
        // Example: a keel 0.5 above the waterline with amp 2 gives 0.75. At or below the waterline
        // it stays 1.
        double keelReduce = keelAboveWater <= 0 ? 1.0 : clamp(1.0 - keelAboveWater / amp, 0.0, 1.0);
        double heave = Math.max(0.0, config.heaveMultiplier);

        // Momentum guard: the total buoyancy impulse is capped relative to the hull's mass.
        double buoyMag = 0.0;
        // The first pass only totals the buoyancy magnitude, so the scale is known before any
        // impulse is applied. Its dy must stay identical to the second pass.
        for (int ix = 0; ix < nx; ix++) {
            for (int iz = 0; iz < nz; iz++) {
                double wx = bounds.minX() + lenX * (ix + 0.5) / nx;
                double wz = bounds.minZ() + lenZ * (iz + 0.5) / nz;
                double dy = columnDelta(conditions.waveElevation(wx, wz), waterYRef, bottomY, topY) * shoalMul;
                if (dy > 0.0) dy *= keelReduce * heave;
                buoyMag += Math.abs(dy) * WATER_WEIGHT * cellArea;
            }
        }
        // Caps the summed buoyancy magnitude. For example, m = 100 and maxAccelerationG = 0.5 give
        // a cap of 550, so a sum of 1100 yields buoyScale 0.5.
        double cap = m * OceanConditions.GRAVITY * config.maxAccelerationG;
        double buoyScale = buoyMag > cap ? cap / buoyMag : 1.0;

        for (int ix = 0; ix < nx; ix++) {
            for (int iz = 0; iz < nz; iz++) {
                double wx = bounds.minX() + lenX * (ix + 0.5) / nx;
                double wz = bounds.minZ() + lenZ * (iz + 0.5) / nz;
                // waveElevation is the delta from the flat waterline (0 when flat), so
                // the surface point follows the wave without ever raising the waterline.
                double eta = conditions.waveElevation(wx, wz);
                double y = waterYRef + eta;

                double dy = columnDelta(eta, waterYRef, bottomY, topY) * shoalMul;
                if (dy > 0.0) dy *= keelReduce * heave;

                // How much of THIS column is under the wave surface, up to the modelled draft.
                double submerged = clamp(y - bottomY, 0.0, draft);

                // Orbital-velocity drag and vertical damping; only a submerged column acts.
                double ax = 0.0;
                double az = 0.0;
                double dampingY = 0.0;
                if (submerged > 0) {
                    conditions.orbitalVelocity(wx, wz, orbital);
                    // Drag and damping count at most one block of depth per column.
                    double wet = Math.min(submerged, 1.0) * cellArea;
                    double cd = WATER_DRAG * config.waveDragMultiplier * wet;
                    ax = cd * orbital[0];
                    az = cd * orbital[1];
                    // Per-point world vertical velocity → damping impulse.
                    double rx = wx - comWorld.x;
                    double rz = wz - comWorld.z;
                    // This is the vertical part of the angular velocity crossed with the lever
                    // arm; the arm's y offset does not contribute to it.
                    double velAtY = velocity.y + (angularVelocity.z * rx - angularVelocity.x * rz);
                    dampingY = -WATER_DRAG * config.waveDampingMultiplier * wet * velAtY;
                }

                // Only the buoyancy part is scaled by buoyScale; the damping is added
                // uncapped.
                double iy = WATER_WEIGHT * dy * cellArea * buoyScale + dampingY;
                if (ax == 0.0 && iy == 0.0 && az == 0.0) {
                    continue;
                }

                // Apply at mid-immersion above the keel (at least a little above it).
                double applyY = bottomY + 0.5 * Math.max(submerged, 0.25);
                worldPoint.set(wx, applyY, wz);
                // The point goes into the body frame with the full pose; the force goes in with
                // rotation only.
                pose.transformPositionInverse(worldPoint, plotPoint);
                force.set(ax, iy, az).mul(dt);
                pose.transformNormalInverse(force, localForce);
                handle.applyImpulseAtPoint(plotPoint, localForce);
            }
        }
    }

    /**
     * Signed change in a column's submerged height when the surface moves from the
     * waterline ({@code restY}) by {@code eta}, counting only the part between the keel
     * ({@code bottomY}) and the top ({@code topY}). Positive when the surface rises into
     * the hull, negative when it drops out of it.
     */
    private static double columnDelta(double eta, double restY, double bottomY, double topY) {
        // Example with restY 64, keel 63 and top 66: eta +1 gives 1, eta +3 gives 2 (clipped at
        // the top), and eta -1.5 gives -1 (clipped at the keel).
        if (eta >= 0.0) {
            double wet0 = Math.max(restY, bottomY);
            return Math.max(0.0, Math.min(restY + eta, topY) - wet0);
        }
        double wet0 = Math.max(restY + eta, bottomY);
        return -Math.max(0.0, Math.min(restY, topY) - wet0);
    }

    /** Damps roll/pitch angular velocity, scaled by the hull's rough inertia. */
    private void applyRollStabilization(Pose3dc pose, RigidBodyHandle handle, BoundingBox3dc bounds,
                                        double m, double dt) {
        double k = config.rollStabilization;
        if (k <= 0.0) return;
        double wx = angularVelocity.x;
        double wz = angularVelocity.z;
        if (wx * wx + wz * wz < 1e-8) return; // negligible roll/pitch — skip the transform/apply
        double lenX = Math.max(1.0, bounds.maxX() - bounds.minX());
        double lenZ = Math.max(1.0, bounds.maxZ() - bounds.minZ());
        // Uses a flat-plate approximation; a 10 × 4 hull of mass 100 gives about 967.
        double inertia = m * (lenX * lenX + lenZ * lenZ) / 12.0;
        double c = k * inertia / 2.5;
        force.set(-c * wx, 0.0, -c * wz).mul(dt);
        pose.transformNormalInverse(force, localForce);
        // Angular impulse only.
        handle.applyLinearAndAngularImpulse(JOML_ZERO, localForce, false);
    }

    private static final Vector3d JOML_ZERO = new Vector3d();

    /** Drags the hull with the water current. */
    private void applyCurrent(ServerLevel level, Pose3dc pose, RigidBodyHandle handle,
                              BoundingBox3dc bounds, double m, OceanConditions conditions,
                              double waterSurface, double dt) {
        if (!config.currentsEnabled || config.currentDragCoefficient <= 0.0) return;
        double surfaceClip = Math.min(bounds.maxY(), waterSurface);
        double keelY = bounds.minY();
        double wetHeight = surfaceClip - keelY;
        if (wetHeight <= 0) return;
        double sampleY = keelY + wetHeight * 0.5;
        // This is the submerged fraction of the box height. The 0.001 floor avoids dividing by
        // zero on a flat box.
        double draft = clamp(wetHeight / Math.max(0.001, bounds.maxY() - bounds.minY()), 0.0, 1.0);
        CurrentField.sample(level, conditions, config, comWorld.x, sampleY, comWorld.z, waterSurface, current);
        double cx = current[0];
        double cz = current[1];
        if (cx == 0 && cz == 0) return;
        double k = Math.max(0.0, config.currentDragCoefficient) * draft;
        // Pulls toward the current's velocity relative to the hull's own velocity, so a hull
        // already moving with the current gets nothing.
        double ix = k * (cx - velocity.x);
        double iz = k * (cz - velocity.z);
        // Cap the current's pull on the hull.
        double mag = Math.hypot(ix, iz);
        // The cap applies before multiplying by m, so it limits acceleration, not force.
        double cap = OceanConditions.GRAVITY * 0.12;
        if (mag > cap && mag > 1e-9) {
            double s = cap / mag;
            ix *= s;
            iz *= s;
        }
        worldPoint.set(comWorld.x, sampleY, comWorld.z);
        pose.transformPositionInverse(worldPoint, plotPoint);
        force.set(ix * m, 0.0, iz * m).mul(dt);
        pose.transformNormalInverse(force, localForce);
        handle.applyImpulseAtPoint(plotPoint, localForce);
    }

    /** Floating hulls: wind acts over (roughly) the portion above the waterline. */
    private void applyFloatingWind(Pose3dc pose, RigidBodyHandle handle, BoundingBox3dc bounds,
                                   double m, OceanConditions conditions, double waterSurface, double dt) {
        if (config.windForceCoefficient <= 0.0) return;
        if (defersHullWind()) return; // hull wind is left to PMWeather
        // Clamp the exposed height so a very tall bounding box can't produce a giant wind force.
        double aboveHeight = clamp(bounds.maxY() - Math.max(waterSurface, bounds.minY()), 0.0, 40.0);
        if (aboveHeight <= 0) return;
        // Exposed height times the mean horizontal extent: 3 blocks above water on a 10 by 4 hull
        // gives 21.
        double frontalArea = aboveHeight * Math.max(1.0,
                0.5 * ((bounds.maxX() - bounds.minX()) + (bounds.maxZ() - bounds.minZ())));
        // Applied 60% of the way up the exposed part.
        windForceAt(pose, handle, m, conditions, frontalArea, config.windForceCoefficient,
                        comWorld.x, Math.max(waterSurface, bounds.minY()) + 0.6 * aboveHeight, comWorld.z, dt);
    }

    /** Hulls aloft: wind catches the whole hull, at a scaled coefficient. */
    private void applyAirborneWind(Pose3dc pose, RigidBodyHandle handle, BoundingBox3dc bounds,
                                   double m, OceanConditions conditions, double dt) {
        if (!config.windAffectsAirborne || config.windForceCoefficient <= 0.0) return;
        if (defersHullWind()) return;
        double height = Math.max(1.0, bounds.maxY() - bounds.minY());
        double frontal = Math.min(height * Math.max(1.0, 0.5 * ((bounds.maxX() - bounds.minX())
                + (bounds.maxZ() - bounds.minZ()))), 600.0);
        windForceAt(pose, handle, m, conditions, frontal,
                        config.windForceCoefficient * config.airborneWindMultiplier,
                        comWorld.x, comWorld.y + 0.15 * height, comWorld.z, dt);
    }

    /** Whether this pass should leave wind on hulls to PMWeather. */
    private boolean defersHullWind() {
        // Only when PMWeather is actually present, not just because the config flag is set.
        return config.pmweatherHandlesHullWind && PMWeatherBridge.isAvailable();
    }

    /** Applies a capped wind impulse at a world point. */
    private void windForceAt(Pose3dc pose, RigidBodyHandle handle, double m, OceanConditions conditions,
                             double area, double coefficient, double wx, double wy, double wz, double dt) {
        double ix = coefficient * area * (conditions.windX() - velocity.x);
        double iz = coefficient * area * (conditions.windZ() - velocity.z);
        double mag = Math.hypot(ix, iz);
        // Cap relative to the hull's mass so a near-weightless sub-level can't be flung by a storm.
        double cap = m * OceanConditions.GRAVITY * 0.15;
        if (mag > cap && mag > 1e-9) {
            double s = cap / mag;
            ix *= s;
            iz *= s;
        }
        // Nothing to apply when the wind matches the hull's velocity.
        if (ix == 0.0 && iz == 0.0) return;
        worldPoint.set(wx, wy, wz);
        pose.transformPositionInverse(worldPoint, plotPoint);
        force.set(ix, 0.0, iz).mul(dt);
        pose.transformNormalInverse(force, localForce);
        handle.applyImpulseAtPoint(plotPoint, localForce);
    }

    private int clampSamples(double length) {
        // Length 10 at spacing 2 gives 5. A spacing below 1 counts as 1, and a non-positive
        // maxSamplesPerAxis counts as 1, so the result is always at least 1.
        int n = (int) Math.ceil(length / Math.max(1.0, config.sampleSpacing));
        return Math.max(1, Math.min(n, Math.max(1, config.maxSamplesPerAxis)));
    }

    private static double clamp(double v, double lo, double hi) {
        // A NaN v passes through unchanged.
        return v < lo ? lo : Math.min(v, hi);
    }
}
