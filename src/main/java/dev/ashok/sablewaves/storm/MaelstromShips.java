package dev.ashok.sablewaves.storm;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Steering whole crafts: the flow is sampled at four points across the hull,
 * and each point gets its own impulse, so an uneven flow turns the craft as
 * well as carrying it.
 */
@EventBusSubscriber(modid = "sablewaves")
public final class MaelstromShips {

    /**
     * How much of the gap between a craft's velocity and the flow is closed
     * per second of physics step, capped at the whole gap.
     */
    public static final double GRIP = 1.1;

    /** Scratch values reused for every probe. */
    private static final double[] FLOW = new double[3];
    /**
     * Shared static scratch vectors: pushAt is not reentrant, and probes run one at a time.
     */
    private static final Vector3d LOCAL_POINT = new Vector3d();
    private static final Vector3d FORCE = new Vector3d();
    private static final Vector3d LOCAL_FORCE = new Vector3d();

    @SubscribeEvent
    public static void onPrePhysicsTick(ForgeSablePrePhysicsTickEvent event) {
        MaelstromConfig cfg = MaelstromHooks.config();
        if (!cfg.enabled || !cfg.affectShips) return;

        SubLevelPhysicsSystem physics = event.getPhysicsSystem();
        if (physics == null) return;
        ServerLevel level = physics.getLevel();
        if (level == null) return;
        // fieldFor, unlike the entity tick, creates the level's field if it is missing.
        MaelstromField field = MaelstromHooks.fieldFor(level);
        if (field.isEmpty()) return;

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        int now = (int) (level.getGameTime() & 0x7fffffffL);
        // Falls back to one 20-per-second tick when the event's step is not positive.
        double dt = event.getTimeStep() > 0.0 ? event.getTimeStep() : 0.05;

        for (SubLevel sub : container.getAllSubLevels()) {
            if (!(sub instanceof ServerSubLevel ship) || ship.isRemoved()) continue;
            RigidBodyHandle handle = physics.getPhysicsHandle(ship);
            if (handle == null || !handle.isValid()) continue;
            // Each craft is isolated, so one throwing leaves the rest still pushed.
            try {
                push(ship, handle, field, cfg, now, dt);
            } catch (Throwable t) {
                // A maelstrom failing on one craft must not stop it for the rest.
                System.err.println("[sablewaves] Maelstrom failed on a craft: " + t);
            }
        }
    }

    /**
     * Push one craft: four probes at the quarter points of its footprint, at
     * mid height, each carrying a quarter of its mass.
     */
    private static void push(ServerSubLevel ship, RigidBodyHandle handle,
            MaelstromField field, MaelstromConfig cfg, int now, double dt) {

        BoundingBox3dc box = ship.boundingBox();
        if (box == null) return;
        // A single proximity test at the centre of the footprint decides for all four probes.
        if (!field.anythingNear((box.minX() + box.maxX()) * 0.5,
                (box.minZ() + box.maxZ()) * 0.5)) return;

        MassData mass = ship.getMassTracker();
        if (mass == null || mass.isInvalid()) return;
        double m = mass.getMass();
        // A zero, negative or non-finite mass would make every impulse meaningless, so the craft
        // is skipped.
        if (m <= 0.0 || !Double.isFinite(m)) return;

        Pose3d pose = ship.logicalPose();
        // Read once: all four probes measure their gap against the velocity from before any of
        // them applied.
        Vector3dc vel = handle.getLinearVelocity();

        double nearX = lerp(box.minX(), box.maxX(), 0.25);
        double farX = lerp(box.minX(), box.maxX(), 0.75);
        double nearZ = lerp(box.minZ(), box.maxZ(), 0.25);
        double farZ = lerp(box.minZ(), box.maxZ(), 0.75);
        double midY = (box.minY() + box.maxY()) * 0.5;
        // Four probes at a quarter each add up to the whole mass.
        double share = m * 0.25;
        // Example: with dt 0.05, rate is 0.055. A 1000-mass craft 2 units/s behind the flow in x
        // gets 27.5 per probe, 110 in all, which closes 0.11 of the gap.
        double rate = Math.min(1.0, GRIP * dt);

        pushAt(handle, pose, field, cfg, now, nearX, midY, nearZ, vel, share, rate);
        pushAt(handle, pose, field, cfg, now, farX, midY, nearZ, vel, share, rate);
        pushAt(handle, pose, field, cfg, now, nearX, midY, farZ, vel, share, rate);
        pushAt(handle, pose, field, cfg, now, farX, midY, farZ, vel, share, rate);
    }

    /**
     * One probe: an impulse closing part of the gap between the craft's
     * horizontal velocity and the flow, plus the vertical flow, applied at the
     * probe point in the craft's own frame.
     */
    private static void pushAt(RigidBodyHandle handle, Pose3dc pose, MaelstromField field,
            MaelstromConfig cfg, int now, double x, double y, double z, Vector3dc vel,
            double share, double rate) {
        field.flowAt(x, z, now, cfg.downdraftScale, FLOW);
        if (FLOW[0] == 0.0 && FLOW[1] == 0.0 && FLOW[2] == 0.0) return;
        double dx = (FLOW[0] - vel.x()) * rate;
        // Vertical flow is not measured against the craft's vertical velocity, so like the entity
        // push it is added outright.
        double dy = FLOW[1] * rate;
        double dz = (FLOW[2] - vel.z()) * rate;
        FORCE.set(dx * share, dy * share, dz * share);
        // Both the force and the point go into the craft's own frame, which is the frame the
        // impulse is applied in.
        pose.transformNormalInverse(FORCE, LOCAL_FORCE);
        LOCAL_POINT.set(x, y, z);
        // Transformed in place; LOCAL_POINT is overwritten with its local coordinates.
        pose.transformPositionInverse(LOCAL_POINT, LOCAL_POINT);
        handle.applyImpulseAtPoint(LOCAL_POINT, LOCAL_FORCE);
    }

    private static double lerp(double from, double to, double t) {
        return from + (to - from) * t;
    }

    private MaelstromShips() {}
}
