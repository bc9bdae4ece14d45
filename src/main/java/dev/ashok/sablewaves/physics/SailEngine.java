package dev.ashok.sablewaves.physics;

import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.compat.PMWeatherBridge;
import dev.ashok.sablewaves.compat.Weather2Bridge;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Vector3d;

/**
 * Wind drive for crafts. The craft's plot is scanned for sail-material blocks (wool,
 * Create windmill sails, and anything named like a sail); each block is sorted into one
 * of three groups — sails facing along X, sails facing along Z, and loose canvas — and
 * weighted by its air-exposed faces. Every group is pushed at its own centroid by a
 * force derived from the relative wind, and a keel term damps sideways drift.
 */
public final class SailEngine {

    /**
     * Game ticks a scan result is reused, so newly placed or removed canvas can take up to 100
     * ticks to change the thrust.
     */
    private static final long RESCAN_INTERVAL = 100L;
    /**
     * Plots larger than this (a 100 × 30 × 100 plot is exactly 300,000 and is still scanned) get
     * empty sail data instead of a full block-by-block scan.
     */
    private static final int MAX_SCAN_VOLUME = 300_000;

    // fraction of the lateral velocity removed per second per unit of hull resistance
    private static final double KEEL_RATE = 2.2;

    /** create:windmill_sails — Create's sail blocks count as canvas too. */
    private static final TagKey<Block> WINDMILL_SAILS = windmillSailsTag();

    /**
     * Returns null if the tag cannot be built; isCanvas checks for null before using it.
     */
    private static TagKey<Block> windmillSailsTag() {
        try {
            return TagKey.create(Registries.BLOCK,
                    ResourceLocation.fromNamespaceAndPath("create", "windmill_sails"));
        } catch (Throwable t) {
            return null;
        }
    }

    /** Scan result for one craft:
     *  areaX / xCenter* = sails facing along the craft's X axis,
     *  areaZ / zCenter* = sails facing along Z,
     *  areaLoose / looseCenter* = canvas with no plane to judge a facing from.
     *  Centres are area-weighted block centres in plot coordinates; hullForward is the
     *  craft's forward axis in body space. */
    private record SailData(long scannedAt,
                            double areaX, double xCenterX, double xCenterY, double xCenterZ,
                            double areaZ, double zCenterX, double zCenterY, double zCenterZ,
                            double areaLoose, double looseCenterX, double looseCenterY, double looseCenterZ,
                            double hullForwardX, double hullForwardZ) {
        double totalArea() { return areaX + areaZ + areaLoose; }
        static SailData empty(long now) {
            // hull axis defaults to +X so the keel still has an axis without sails
            return new SailData(now, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0);
        }
    }

    /**
     * Weak keys let an entry go once its sub-level is no longer referenced elsewhere.
     */
    private final Map<ServerSubLevel, SailData> cache = new WeakHashMap<>();
    private final WavesConfig config;

    // reusable working vectors, so the per-tick path allocates nothing
    private final Vector3d reference = new Vector3d();
    private final Vector3d referenceWorld = new Vector3d();
    private final Vector3d probe = new Vector3d();
    private final Vector3d axisXWorld = new Vector3d();
    private final Vector3d axisZWorld = new Vector3d();
    private final Vector3d plotPoint = new Vector3d();
    private final Vector3d force = new Vector3d();
    private final Vector3d localForce = new Vector3d();
    // wind sample filled by the weather bridges
    private final double[] windSample = new double[3];
    // per-group horizontal force, reused across calls.
    // Indices: 0 = X-plane sails, 1 = Z-plane sails, 2 = loose canvas.
    private final double[] groupFx = new double[3];
    private final double[] groupFz = new double[3];
    private static final Vector3d JOML_ZERO = new Vector3d();

    public SailEngine(WavesConfig config) {
        this.config = config;
    }

    /**
     * Apply the sail and keel response for one craft this tick. Each sail group gets its
     * force from the relative wind (wind minus craft velocity), throttled as the craft
     * approaches the maximum sail speed and capped by the maximum sail acceleration, and
     * is pushed at its own centroid.
     */
    public void apply(ServerLevel level, ServerSubLevel sublevel, RigidBodyHandle handle,
                      OceanConditions conditions, Pose3dc pose,
                      Vector3d velocity, Vector3d comWorld,
                      double mass, double dt, boolean keelEnabled) {
        if (!config.sailsEnabled) return;
        SailData data = getSails(level, sublevel);
        // Empty sail data returns here before applyKeel, so a craft with no usable canvas gets no
        // keel damping from this class either.
        if (data == null || data.totalArea() <= 0.0) return;

        // area-weighted centroid of all canvas
        double centerX = weightedCenter(data, 0);
        double centerY = weightedCenter(data, 1);
        double centerZ = weightedCenter(data, 2);

        reference.set(centerX, centerY, centerZ);
        pose.transformPosition(reference, referenceWorld);

        // one-unit probes along local X and Z give the body axes in world space
        probe.set(centerX + 1.0, centerY, centerZ);
        pose.transformPosition(probe, axisXWorld);
        // applyKeel reads axisXWorld and axisZWorld, so both must be set before any applyKeel call
        // below.
        axisXWorld.set(axisXWorld.x - referenceWorld.x, axisXWorld.y - referenceWorld.y,
                axisXWorld.z - referenceWorld.z);
        probe.set(centerX, centerY, centerZ + 1.0);
        pose.transformPosition(probe, axisZWorld);
        axisZWorld.set(axisZWorld.x - referenceWorld.x, axisZWorld.y - referenceWorld.y,
                axisZWorld.z - referenceWorld.z);

        // wind: pmweather first, then weather2, otherwise the ocean conditions' own wind
        double windCap = 0.0;
        boolean externalWind = false;
        // Only the first bridge that returns a sample is used; the second is not queried once the
        // first succeeds.
        if (config.pmweatherIntegration && PMWeatherBridge.isAvailable()
                && PMWeatherBridge.sampleWind(level,
                referenceWorld.x, referenceWorld.y, referenceWorld.z,
                config.pmweatherWindScale, windSample)) {
            windCap = config.pmweatherWindCap;
            externalWind = true;
        } else if (config.weather2Integration && Weather2Bridge.isAvailable()
                && Weather2Bridge.sample(level,
                referenceWorld.x, referenceWorld.y, referenceWorld.z,
                config.weather2WindScale, windSample)) {
            windCap = config.weather2WindCap;
            externalWind = true;
        }
        double windX;
        double windZ;
        if (externalWind) {
            // The first two entries of the sample are taken as horizontal X and Z.
            windX = windSample[0];
            windZ = windSample[1];
            double windSpeed = Math.hypot(windX, windZ);
            // The cap is never below 1; for example wind (6, 8), speed 10, with a cap of 5 scales
            // to (3, 4).
            double limit = Math.max(1.0, windCap);
            if (windSpeed > limit) {
                windX *= limit / windSpeed;
                windZ *= limit / windSpeed;
            }
        } else {
            // Wind from the ocean conditions is used as given, with no cap.
            windX = conditions.windX();
            windZ = conditions.windZ();
        }

        // relative wind: ambient wind minus the craft's own horizontal velocity
        double wx = windX - velocity.x;
        double wz = windZ - velocity.z;
        // No usable relative wind means no sail force, but the keel still runs.
        if (Math.hypot(wx, wz) < 1.0e-4) {
            applyKeel(pose, handle, data, velocity, mass, dt, keelEnabled);
            return;
        }

        // thrust fades linearly to zero as the craft approaches the maximum sail speed
        double throttle = Math.max(0.0,
                1.0 - Math.hypot(velocity.x, velocity.z) / Math.max(1.0, config.maxSailSpeed));
        if (throttle <= 0.0) {
            applyKeel(pose, handle, data, velocity, mass, dt, keelEnabled);
            return;
        }
        double coeff = config.sailForceCoefficient * throttle;
        Arrays.fill(groupFx, 0.0);
        Arrays.fill(groupFz, 0.0);
        if (config.sailDirectional) {
            // Slot 0 pushes along the body X axis and slot 1 along Z, matching the facing groups
            // the scan sorts blocks into.
            planeThrust(0, data.areaX(), axisXWorld, wx, wz, coeff);
            planeThrust(1, data.areaZ(), axisZWorld, wx, wz, coeff);
        } else {
            // Non-directional mode pushes both plane groups along the full relative wind, like
            // loose canvas.
            groupFx[0] = coeff * data.areaX() * wx;
            groupFz[0] = coeff * data.areaX() * wz;
            groupFx[1] = coeff * data.areaZ() * wx;
            groupFz[1] = coeff * data.areaZ() * wz;
        }
        // Loose canvas always follows the relative wind, in either mode; its efficiency is clamped
        // to 0–1.
        double looseForce = data.areaLoose() * coeff
                * Math.max(0.0, Math.min(1.0, config.sailLooseCanvasEfficiency));
        groupFx[2] = looseForce * wx;
        groupFz[2] = looseForce * wz;

        // cap the summed group force so the sails never exceed maxSailAccelerationG
        double maxForce = mass * OceanConditions.GRAVITY * Math.max(0.05, config.maxSailAccelerationG);
        // Sums group magnitudes rather than taking the magnitude of their sum, so opposing groups
        // are capped as if they added up.
        double forceSum = 0.0;
        for (int gi = 0; gi < 3; gi++) {
            forceSum += Math.hypot(groupFx[gi], groupFz[gi]);
        }
        if (forceSum > maxForce && forceSum > 1.0e-9) {
            // One uniform factor keeps each group's direction and their ratio to each other.
            double scale = maxForce / forceSum;
            for (int gi = 0; gi < 3; gi++) {
                groupFx[gi] *= scale;
                groupFz[gi] *= scale;
            }
        }
        // Each group is pushed at its own centroid, so unequal groups also produce a turning
        // moment.
        pushGroup(pose, handle, groupFx[0], groupFz[0], data.xCenterX(), data.xCenterY(), data.xCenterZ(), dt);
        pushGroup(pose, handle, groupFx[1], groupFz[1], data.zCenterX(), data.zCenterY(), data.zCenterZ(), dt);
        pushGroup(pose, handle, groupFx[2], groupFz[2], data.looseCenterX(), data.looseCenterY(),
                data.looseCenterZ(), dt);
        // Keel uses the velocity passed in, not the velocity after the sail impulses above.
        applyKeel(pose, handle, data, velocity, mass, dt, keelEnabled);
    }

    /**
     * Directional thrust for one sail plane: only the relative-wind component along the
     * plane's horizontal axis pushes, and it pushes along that axis.
     */
    private void planeThrust(int slot, double area, Vector3d planeAxisWorld,
                             double wx, double wz, double scale) {
        if (area <= 0.0) return;
        double axisLen = Math.hypot(planeAxisWorld.x, planeAxisWorld.z);
        // A plane axis with almost no horizontal length gives no thrust for that group.
        if (axisLen < 1.0e-6) return;
        double ax = planeAxisWorld.x / axisLen;
        double az = planeAxisWorld.z / axisLen;
        // Only the wind component along the axis pushes; wind square to the axis gives zero, and
        // wind against it pushes backwards.
        double along = scale * area * (wx * ax + wz * az);
        groupFx[slot] = along * ax;
        groupFz[slot] = along * az;
    }

    /** Applies one group's horizontal world force as an impulse at its plot-space centroid. */
    private void pushGroup(Pose3dc pose, RigidBodyHandle handle, double fx, double fz,
                           double centerX, double centerY, double centerZ, double dt) {
        // Groups with a negligible force are skipped.
        if (Math.abs(fx) < 1.0e-6 && Math.abs(fz) < 1.0e-6) return;
        plotPoint.set(centerX, centerY, centerZ);
        // Force times dt gives the impulse; it is rotated into the body frame, while the point
        // stays in plot coordinates.
        force.set(fx, 0.0, fz).mul(dt);
        pose.transformNormalInverse(force, localForce);
        handle.applyImpulseAtPoint(plotPoint, localForce);
    }

    private void applyKeel(Pose3dc pose, RigidBodyHandle handle, SailData data,
                           Vector3d velocity, double mass, double dt, boolean keelEnabled) {
        double keel = Math.max(0.0, Math.min(1.0, config.hullLateralResistance));
        if (!keelEnabled || keel <= 0.0) return;
        double keelX = data.hullForwardX();
        double keelZ = data.hullForwardZ();
        // rotate the body-space hull forward axis into world space via the probed axes
        double forwardX = axisXWorld.x * keelX + axisZWorld.x * keelZ;
        double forwardZ = axisXWorld.z * keelX + axisZWorld.z * keelZ;
        double forwardLen = Math.hypot(forwardX, forwardZ);
        if (forwardLen < 1.0e-6) return;
        forwardX /= forwardLen;
        forwardZ /= forwardLen;

        // Splits horizontal velocity into a part along the hull and a lateral remainder; only the
        // remainder is damped.
        double along = velocity.x * forwardX + velocity.z * forwardZ;
        double lateralX = velocity.x - along * forwardX;
        double lateralZ = velocity.z - along * forwardZ;
        if (Math.abs(lateralX) < 1.0e-5 && Math.abs(lateralZ) < 1.0e-5) return;

        // With full resistance and dt 0.05 this removes 0.11 of the lateral velocity; the cap at 1
        // stops the impulse from reversing the drift.
        double impulseScale = Math.min(1.0, keel * KEEL_RATE * dt);
        force.set(-lateralX * impulseScale * mass, 0.0, -lateralZ * impulseScale * mass);
        pose.transformNormalInverse(force, localForce);
        // Zero angular impulse, so the keel only damps drift and never turns the craft.
        handle.applyLinearAndAngularImpulse(localForce, JOML_ZERO, false);
    }

    /** One coordinate (0 = X, 1 = Y, 2 = Z) of the area-weighted centroid of all canvas. */
    private static double weightedCenter(SailData data, int axis) {
        double total = data.totalArea();
        // Zero total area yields the origin rather than dividing by zero.
        if (total <= 0.0) return 0.0;
        double x = axis == 0 ? data.xCenterX() : axis == 1 ? data.xCenterY() : data.xCenterZ();
        double z = axis == 0 ? data.zCenterX() : axis == 1 ? data.zCenterY() : data.zCenterZ();
        double loose = axis == 0 ? data.looseCenterX() : axis == 1 ? data.looseCenterY() : data.looseCenterZ();
        return (x * data.areaX() + z * data.areaZ() + loose * data.areaLoose()) / total;
    }

    private SailData getSails(ServerLevel level, ServerSubLevel sublevel) {
        long now = level.getGameTime();
        SailData cached = cache.get(sublevel);
        // Each sub-level is rescanned once 100 ticks have passed since its last scan.
        if (cached != null && now - cached.scannedAt() < RESCAN_INTERVAL) {
            return cached;
        }
        SailData scanned = scan(level, sublevel, now);
        cache.put(sublevel, scanned);
        return scanned;
    }

    // --- scanning ------------------------------------------------------------

    private static boolean isCanvas(BlockState s) {
        // Tag lookups are guarded; if they throw, the name check below still decides.
        try {
            if (s.is(BlockTags.WOOL)) return true;
            // Create windmill sails, when Create is loaded
            if (WINDMILL_SAILS != null && s.is(WINDMILL_SAILS)) return true;
        } catch (Throwable ignored) {}
        // Matches on the block's description id, so any block whose id contains "sail" counts
        // unless it contains "sail_frame".
        String path = s.getBlock().getDescriptionId();
        // anything named like a sail counts, except sail frames
        return path.contains("sail") && !path.contains("sail_frame");
    }

    /**
     * Slot 0 if the block has a {@code facing} property pointing along X, 1 if along Z,
     * -1 if it has none or it points up or down.
     */
    private static int facingSlot(BlockState s) {
        try {
            // Matched by property name, so any block's "facing" property counts, whatever class
            // declares it.
            for (Map.Entry<Property<?>, Comparable<?>> e : s.getValues().entrySet()) {
                Property<?> key = e.getKey();
                if (key == null || !"facing".equals(key.getName())) continue;
                if (!(e.getValue() instanceof Direction d)) continue;
                // Up or down facing returns -1, leaving the neighbour heuristic to decide.
                if (d.getStepY() != 0) return -1;
                if (d.getStepX() != 0) return 0;
                if (d.getStepZ() != 0) return 1;
            }
            return -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private SailData scan(ServerLevel level, ServerSubLevel sublevel, long now) {
        BoundingBox3ic plot = sublevel.getPlot().getBoundingBox();
        if (plot == null) return SailData.empty(now);

        // Long arithmetic keeps the product from overflowing on very large plots.
        long volume = (long) (plot.maxX() - plot.minX() + 1)
                * (plot.maxY() - plot.minY() + 1) * (plot.maxZ() - plot.minZ() + 1);
        if (volume <= 0 || volume > MAX_SCAN_VOLUME) {
            if (config.sailDebugLogging)
                System.out.println("[sablewaves] Sail scan skipped: this craft's plot is "
                        + volume + " blocks, over the " + MAX_SCAN_VOLUME + " limit.");
            return SailData.empty(now);
        }

        // Only built when logging; a linked set keeps names in the order they were found.
        Set<String> ignoredSailish = config.sailDebugLogging ? new LinkedHashSet<>() : null;

        // slot 0 = X-facing, 1 = Z-facing, 2 = loose canvas
        double[] slotArea = new double[3];
        double[] slotX = new double[3];
        double[] slotY = new double[3];
        double[] slotZ = new double[3];
        // canvas blocks with no air-exposed face in their plane contribute nothing
        int enclosedSkipped = 0;

        for (int px = plot.minX(); px <= plot.maxX(); px++) {
            for (int py = plot.minY(); py <= plot.maxY(); py++) {
                for (int pz = plot.minZ(); pz <= plot.maxZ(); pz++) {
                    BlockState here = level.getBlockState(new BlockPos(px, py, pz));
                    if (!isCanvas(here)) {
                        if (ignoredSailish != null && !here.isAir()) {
                            String name = here.getBlock().getDescriptionId();
                            if (name.contains("sail") || name.contains("wool") || name.contains("canvas"))
                                ignoredSailish.add(name);
                        }
                        continue;
                    }

                    // horizontal neighbours: canvas on either side reveals which plane
                    // the sail lies in
                    BlockState sxP = level.getBlockState(new BlockPos(px + 1, py, pz));
                    BlockState sxN = level.getBlockState(new BlockPos(px - 1, py, pz));
                    BlockState szP = level.getBlockState(new BlockPos(px, py, pz + 1));
                    BlockState szN = level.getBlockState(new BlockPos(px, py, pz - 1));
                    boolean nearX = isCanvas(sxP) || isCanvas(sxN);
                    boolean nearZ = isCanvas(szP) || isCanvas(szN);

                    // --- pick slot + weight ------------------------------------------
                    // a plane sail weighs 0.5 per air face across its plane; loose canvas
                    // weighs a quarter per air face on its four horizontal sides
                    double area;
                    int slot;
                    int explicitSlot = facingSlot(here);
                    // An explicit facing wins over the neighbour heuristic; X-facing canvas is
                    // exposed on its ±X sides.
                    if (explicitSlot == 0) {
                        slot = 0;
                        area = (sxP.isAir() ? 0.5 : 0.0) + (sxN.isAir() ? 0.5 : 0.0);
                    } else if (explicitSlot == 1) {
                        slot = 1;
                        area = (szP.isAir() ? 0.5 : 0.0) + (szN.isAir() ? 0.5 : 0.0);
                    } else if (nearX && !nearZ) {
                        slot = 1;
                        area = (szP.isAir() ? 0.5 : 0.0) + (szN.isAir() ? 0.5 : 0.0);
                    } else if (nearZ && !nearX) {
                        slot = 0;
                        area = (sxP.isAir() ? 0.5 : 0.0) + (sxN.isAir() ? 0.5 : 0.0);
                    } else {
                        slot = 2;
                        int airFaces = 0;
                        if (sxP.isAir()) airFaces++;
                        if (sxN.isAir()) airFaces++;
                        if (szP.isAir()) airFaces++;
                        if (szN.isAir()) airFaces++;
                        area = airFaces / 4.0;
                    }

                    // Canvas without any counted air face is left out of every group.
                    if (area <= 0.0) { enclosedSkipped++; continue; }

                    // --- weighted centroid -------------------------------------------
                    slotArea[slot] += area;
                    // Adds 0.5 so each block is weighted at its centre.
                    slotX[slot] += (px + 0.5) * area;
                    slotY[slot] += (py + 0.5) * area;
                    slotZ[slot] += (pz + 0.5) * area;
                }
            }
        }

        if (config.sailDebugLogging) {
            System.out.println(String.format("[sablewaves] Sail scan: %.1f canvas (east/west-facing %.1f, north/south-facing %.1f, loose %.1f), %d buried, plot %d blocks.",
                    slotArea[0] + slotArea[1] + slotArea[2], slotArea[0], slotArea[1],
                    slotArea[2], enclosedSkipped, volume));
            if (ignoredSailish != null && !ignoredSailish.isEmpty())
                System.out.println("[sablewaves] Sail-ish blocks the scan did NOT count: " + ignoredSailish);
            if ((slotArea[0] + slotArea[1] + slotArea[2]) <= 0.0)
                System.out.println("[sablewaves] No usable canvas found. If your sails are assembled onto a Create windmill/mechanical bearing they have left the block world entirely and nothing can see them — leave them as plain placed blocks on the ship instead.");
        }

        if ((slotArea[0] + slotArea[1] + slotArea[2]) <= 0.0) return SailData.empty(now);

        // hull forward axis in body coords: the longer horizontal extent of the plot
        int spanX = plot.maxX() - plot.minX();
        int spanZ = plot.maxZ() - plot.minZ();
        double hfx = spanX >= spanZ ? 1.0 : 0.0;
        double hfz = spanX >= spanZ ? 0.0 : 1.0;

        return new SailData(now,
                slotArea[0], center(slotX[0], slotArea[0]), center(slotY[0], slotArea[0]), center(slotZ[0], slotArea[0]),
                slotArea[1], center(slotX[1], slotArea[1]), center(slotY[1], slotArea[1]), center(slotZ[1], slotArea[1]),
                slotArea[2], center(slotX[2], slotArea[2]), center(slotY[2], slotArea[2]), center(slotZ[2], slotArea[2]),
                hfx, hfz);
    }

    private static double center(double sumCoord, double area) {
        return area > 0.0 ? sumCoord / area : 0.0;
    }
}
