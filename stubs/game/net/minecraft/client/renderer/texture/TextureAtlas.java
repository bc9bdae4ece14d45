/*
 * Stand-in for Minecraft's TextureAtlas (stubs/, not part of Sable Waves): sprites laid out on a
 * 16 x 16 grid of the atlas; an unknown name gets the missing sprite.
 */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public final class TextureAtlas {

    private static final float CELL = 1.0F / 16.0F;

    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(ResourceLocation location) {
        this.missing = place(ResourceLocation.withDefaultNamespace("missingno"), 0, 0);
        if (location.equals(InventoryMenu.BLOCK_ATLAS)) {
            // u 0.25..0.3125, v 0.5..0.5625
            place(ResourceLocation.withDefaultNamespace("block/water_still"), 4, 8);
        }
    }

    private TextureAtlasSprite place(ResourceLocation name, int column, int row) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(name, column * CELL, (column + 1) * CELL,
                row * CELL, (row + 1) * CELL);
        sprites.put(name, sprite);
        return sprite;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.getOrDefault(name, missing);
    }
}
