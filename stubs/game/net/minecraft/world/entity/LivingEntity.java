/*
 * Stand-in for Minecraft's LivingEntity (stubs/, not part of Sable Waves).
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level) {
        super(level);
    }
}
