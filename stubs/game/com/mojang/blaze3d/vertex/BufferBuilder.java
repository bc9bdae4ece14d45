/*
 * Stand-in for Minecraft's BufferBuilder (stubs/, not part of Sable Waves): collects vertices
 * (position, colour, uv) until build().
 */
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Stores vertices in growing arrays without checking any of them against the format: Minecraft's
 * builder throws when a vertex lacks an element its format needs, while here an uncoloured vertex
 * stays opaque white and a uv is kept whatever the format.
 */
public final class BufferBuilder implements VertexConsumer {

    private final Tesselator tesselator;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private float[] xyz = new float[3 * 64];
    private int[] argb = new int[64];
    private float[] uv = new float[2 * 64];
    private int count;
    private boolean built;

    BufferBuilder(Tesselator tesselator, VertexFormat.Mode mode, VertexFormat format) {
        this.tesselator = tesselator;
        this.mode = mode;
        this.format = format;
    }

    @Override
    public BufferBuilder addVertex(Matrix4f pose, float x, float y, float z) {
        if (built) {
            throw new IllegalStateException("Not building");
        }
        if (count == argb.length) {
            xyz = Arrays.copyOf(xyz, xyz.length * 2);
            argb = Arrays.copyOf(argb, argb.length * 2);
            uv = Arrays.copyOf(uv, uv.length * 2);
        }
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        xyz[count * 3] = p.x;
        xyz[count * 3 + 1] = p.y;
        xyz[count * 3 + 2] = p.z;
        // Opaque white until setColor says otherwise.
        argb[count] = 0xFFFFFFFF;
        count++;
        return this;
    }

    @Override
    public BufferBuilder setColor(int red, int green, int blue, int alpha) {
        int i = current();
        argb[i] = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    @Override
    public BufferBuilder setUv(float u, float v) {
        int i = current();
        uv[i * 2] = u;
        uv[i * 2 + 1] = v;
        return this;
    }

    private int current() {
        if (built || count == 0) {
            throw new IllegalStateException("Not building a vertex");
        }
        return count - 1;
    }

    /**
     * Finishes the buffer and frees the Tesselator; returns what was added, or null when nothing
     * was.
     */
    public MeshData build() {
        if (built) {
            throw new IllegalStateException("Not building");
        }
        built = true;
        tesselator.release(this);
        if (count == 0) {
            return null;
        }
        return new MeshData(mode, format, count, Arrays.copyOf(xyz, count * 3), Arrays.copyOf(argb, count),
                Arrays.copyOf(uv, count * 2));
    }
}
