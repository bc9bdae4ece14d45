/*
 * Stand-in for Minecraft's ShaderInstance (stubs/, not part of Sable Waves): a named shader.
 */
package net.minecraft.client.renderer;

public final class ShaderInstance {

    private final String name;

    ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
