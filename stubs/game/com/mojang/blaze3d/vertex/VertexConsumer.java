/*
 * Stand-in for Minecraft's VertexConsumer (stubs/, not part of Sable Waves): starts a vertex and
 * sets its colour and texture coordinate.
 */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {

    /** Starts a vertex at (x, y, z) transformed by {@code pose}. */
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);
}
