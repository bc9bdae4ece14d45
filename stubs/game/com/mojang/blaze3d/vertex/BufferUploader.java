/*
 * Stand-in for Minecraft's BufferUploader (stubs/, not part of Sable Waves): keeps each draw (the
 * mesh with the shader and texture set at that moment) for the host to read.
 */
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class BufferUploader {

    /** One draw: the mesh, the shader and the texture on unit 0. */
    public record Draw(MeshData mesh, ShaderInstance shader, ResourceLocation texture) {
        public int vertexCount() {
            return mesh.vertexCount();
        }

        public MeshData.Bounds bounds() {
            return mesh.bounds();
        }
    }

    private static final List<Draw> DRAWS = new ArrayList<>();

    private BufferUploader() {
    }

    /** Draws the mesh with the current shader, then closes it. */
    public static void drawWithShader(MeshData mesh) {
        if (mesh.isClosed()) {
            throw new IllegalStateException("Mesh already closed");
        }
        DRAWS.add(new Draw(mesh, RenderSystem.getShader(), RenderSystem.shaderTexture(0)));
        mesh.close();
    }

    // Host side.

    public static List<Draw> draws() {
        return Collections.unmodifiableList(DRAWS);
    }

    public static void clearDraws() {
        DRAWS.clear();
    }
}
