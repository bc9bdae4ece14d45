/*
 * Stand-in for Minecraft's Fluid (stubs/, not part of Sable Waves).
 */
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
