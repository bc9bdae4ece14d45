/*
 * Stand-in for Sable's SubLevelPhysicsSystem (stubs/, not part of Sable Waves): one level's crafts as
 * rigid bodies; each step posts the pre-physics event, then moves every craft by its velocities.
 * No gravity or buoyancy: a craft lifted clear of the water keeps its last motion and rises.
 */
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SubLevelPhysicsSystem {

    private final ServerLevel level;
    private final Map<ServerSubLevel, RigidBodyHandle> handles = new WeakHashMap<>();

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The craft's rigid body, made on first use; null for a removed craft. */
    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        if (subLevel == null || subLevel.isRemoved()) return null;
        synchronized (handles) {
            return handles.computeIfAbsent(subLevel, RigidBodyHandle::new);
        }
    }

    /**
     * Host side: one physics step of dt seconds. Posts {@link ForgeSablePrePhysicsTickEvent}, then
     * carries each live craft's centre of mass along its linear velocity and turns the craft about
     * it by its angular velocity (world frame).
     */
    public void step(double dt) {
        NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(this, dt));
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        Vector3d velocity = new Vector3d();
        Vector3d spin = new Vector3d();
        Vector3d com = new Vector3d();
        for (SubLevel sub : container.getAllSubLevels()) {
            if (!(sub instanceof ServerSubLevel craft) || craft.isRemoved()) continue;
            RigidBodyHandle handle = getPhysicsHandle(craft);
            MassData mass = craft.getMassTracker();
            if (handle == null || mass == null || mass.isInvalid()) continue;
            handle.getLinearVelocity(velocity);
            handle.getAngularVelocity(spin);
            move(craft.logicalPose(), mass.getCenterOfMass(), velocity, spin, dt, com);
        }
    }

    private static void move(Pose3d pose, Vector3dc plotCom, Vector3dc velocity, Vector3dc spin,
                             double dt, Vector3d com) {
        // New centre of mass in the world, then the new orientation, then the position that puts
        // the centre of mass there under it.
        pose.transformPosition(plotCom, com).fma(dt, velocity);
        double rate = spin.length();
        if (rate * dt > 0.0 && Double.isFinite(rate)) {
            Quaterniond turn = new Quaterniond().rotationAxis(rate * dt,
                    spin.x() / rate, spin.y() / rate, spin.z() / rate);
            pose.orientation().premul(turn).normalize();
        }
        Vector3d arm = new Vector3d(plotCom).sub(pose.rotationPoint());
        pose.orientation().transform(arm);
        pose.position().set(com).sub(arm);
    }
}
