/*
 * Stand-in for Minecraft's ClientLevel (stubs/, not part of Sable Waves): the client's side of the stand-in world.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

import standin.World;

public class ClientLevel extends Level {
    public ClientLevel(World world) {
        super(world, true);
    }
}
