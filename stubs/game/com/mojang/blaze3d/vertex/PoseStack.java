/*
 * Stand-in for Minecraft's PoseStack (stubs/, not part of Sable Waves): holds one pose matrix,
 * identity when new.
 */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public final class PoseStack {

    public static final class Pose {
        private final Matrix4f pose = new Matrix4f();

        public Matrix4f pose() {
            return pose;
        }
    }

    private final Pose last = new Pose();

    public Pose last() {
        return last;
    }
}
