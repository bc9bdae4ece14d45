/*
 * Stand-in for Minecraft's Camera (stubs/, not part of Sable Waves): the position and yaw the host
 * sets each frame.
 */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public final class Camera {

    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float yRot;

    /** Host side: places the camera for the frame. */
    public void setup(Vec3 position, float yRot) {
        this.position = position;
        this.yRot = yRot;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getYRot() {
        return yRot;
    }
}
