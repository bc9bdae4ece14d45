/*
 * Stand-in for Minecraft's Boat (stubs/, not part of Sable Waves): a boat; its first passenger steers it.
 */
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    public Boat(Level level, double x, double y, double z) {
        super(level);
        setPos(x, y, z);
    }
}
