/*
 * Stand-in for Minecraft's RenderSystem (stubs/, not part of Sable Waves): accepts the GL state calls
 * and keeps the state, the shader and the textures set, so a draw can record them.
 */
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {

    private static boolean blend;
    private static boolean depthTest;
    private static boolean depthWrite = true;
    private static boolean cull = true;
    private static ShaderInstance shader;
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[12];

    private RenderSystem() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /** Accepted: the stand-in has one blend function. */
    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void depthMask(boolean write) {
        depthWrite = write;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        TEXTURES[unit] = texture;
    }

    // Host side: what is set now.

    public static ShaderInstance getShader() {
        return shader;
    }

    public static ResourceLocation shaderTexture(int unit) {
        return TEXTURES[unit];
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    public static boolean isDepthTestEnabled() {
        return depthTest;
    }

    public static boolean isDepthWriteEnabled() {
        return depthWrite;
    }

    public static boolean isCullEnabled() {
        return cull;
    }
}
