/*
 * Stand-in for Minecraft's MeshData (stubs/, not part of Sable Waves): the vertices a BufferBuilder
 * collected, with their bounds.
 */
package com.mojang.blaze3d.vertex;

import java.util.Objects;

public final class MeshData implements AutoCloseable {

    /** The box around every vertex position. */
    public record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}

    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int count;
    private final float[] xyz;
    private final int[] argb;
    private final float[] uv;
    private final Bounds bounds;
    private boolean closed;

    MeshData(VertexFormat.Mode mode, VertexFormat format, int count, float[] xyz, int[] argb, float[] uv) {
        this.mode = mode;
        this.format = format;
        this.count = count;
        this.xyz = xyz;
        this.argb = argb;
        this.uv = uv;
        float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (int i = 0; i < count * 3; i++) {
            min[i % 3] = Math.min(min[i % 3], xyz[i]);
            max[i % 3] = Math.max(max[i % 3], xyz[i]);
        }
        this.bounds = new Bounds(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public VertexFormat format() {
        return format;
    }

    public int vertexCount() {
        return count;
    }

    public Bounds bounds() {
        return bounds;
    }

    public float x(int i) {
        return xyz[Objects.checkIndex(i, count) * 3];
    }

    public float y(int i) {
        return xyz[Objects.checkIndex(i, count) * 3 + 1];
    }

    public float z(int i) {
        return xyz[Objects.checkIndex(i, count) * 3 + 2];
    }

    /** Packed 0xAARRGGBB. */
    public int colour(int i) {
        return argb[Objects.checkIndex(i, count)];
    }

    public int alpha(int i) {
        return colour(i) >>> 24;
    }

    public float u(int i) {
        return uv[Objects.checkIndex(i, count) * 2];
    }

    public float v(int i) {
        return uv[Objects.checkIndex(i, count) * 2 + 1];
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Closing only sets a flag here and the arrays stay readable, whereas Minecraft's MeshData
        // frees its buffers on close.
        closed = true;
    }
}
