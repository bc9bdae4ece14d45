/*
 * Stand-in for Sable's RigidBodyHandle (stubs/, not part of Sable Waves): one craft's rigid body,
 * holding its world-frame linear and angular velocity; impulses change them.
 */
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {

    private final ServerSubLevel subLevel;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    public RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** Valid while its craft is not removed. */
    public boolean isValid() {
        return !subLevel.isRemoved();
    }

    /** World-frame linear velocity, copied into dest. */
    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(linearVelocity);
    }

    /** World-frame linear velocity as a snapshot: later impulses do not change it. */
    public Vector3dc getLinearVelocity() {
        return new Vector3d(linearVelocity);
    }

    /** World-frame angular velocity (radians per second), copied into dest. */
    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(angularVelocity);
    }

    /** Host side. */
    public void setLinearVelocity(Vector3dc velocity) {
        linearVelocity.set(velocity);
    }

    /** Host side. */
    public void setAngularVelocity(Vector3dc velocity) {
        angularVelocity.set(velocity);
    }

    /**
     * An impulse given in the craft's own frame at a plot-space point: v += R J / m, and the
     * torque (point - centre of mass) x J turns the craft through the box inertia of its plot.
     */
    public void applyImpulseAtPoint(Vector3dc plotPoint, Vector3dc localImpulse) {
        MassData mass = subLevel.getMassTracker();
        if (!isValid() || mass == null || mass.isInvalid()) return;
        double m = mass.getMass();
        Quaterniondc rotation = subLevel.logicalPose().orientation();

        Vector3d worldImpulse = rotation.transform(localImpulse, new Vector3d());
        linearVelocity.fma(1.0 / m, worldImpulse);

        Vector3dc com = mass.getCenterOfMass();
        Vector3d arm = new Vector3d(plotPoint).sub(com);
        Vector3d torque = arm.cross(localImpulse, new Vector3d());
        addLocalAngularImpulse(torque, m, rotation);
    }

    /**
     * A linear and an angular impulse, both in the craft's own frame. There is no sleeping here,
     * so wakeUp changes nothing.
     */
    public void applyLinearAndAngularImpulse(Vector3dc linearLocal, Vector3dc angularLocal, boolean wakeUp) {
        MassData mass = subLevel.getMassTracker();
        if (!isValid() || mass == null || mass.isInvalid()) return;
        double m = mass.getMass();
        Quaterniondc rotation = subLevel.logicalPose().orientation();

        linearVelocity.fma(1.0 / m, rotation.transform(linearLocal, new Vector3d()));
        addLocalAngularImpulse(new Vector3d(angularLocal), m, rotation);
    }

    /**
     * Body-frame angular impulse L: the body-frame change I⁻¹ L, with I the inertia of a solid
     * box the size of the plot, rotated into the world frame.
     */
    private void addLocalAngularImpulse(Vector3d angularImpulse, double m, Quaterniondc rotation) {
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        double lx = box.maxX() - box.minX() + 1.0;
        double ly = box.maxY() - box.minY() + 1.0;
        double lz = box.maxZ() - box.minZ() + 1.0;
        double ix = m * (ly * ly + lz * lz) / 12.0;
        double iy = m * (lx * lx + lz * lz) / 12.0;
        double iz = m * (lx * lx + ly * ly) / 12.0;
        angularImpulse.set(angularImpulse.x / ix, angularImpulse.y / iy, angularImpulse.z / iz);
        angularVelocity.add(rotation.transform(angularImpulse));
    }
}
