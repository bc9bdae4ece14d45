/*
 * Stand-in for Minecraft's Fluids (stubs/, not part of Sable Waves): no fluid, and water.
 */
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");

    private static Fluid register(String path) {
        return BuiltInRegistries.FLUID.register(ResourceLocation.withDefaultNamespace(path), new Fluid());
    }

    private Fluids() {}
}
