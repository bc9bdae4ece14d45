/*
 * Stand-in for Minecraft's ItemLike (stubs/, not part of Sable Waves).
 */
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
