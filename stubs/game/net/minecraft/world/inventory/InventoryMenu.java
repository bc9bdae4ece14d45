/*
 * Stand-in for Minecraft's InventoryMenu (stubs/, not part of Sable Waves): the block atlas id.
 */
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

public final class InventoryMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private InventoryMenu() {}
}
