/*
 * Stand-in for Minecraft's ServerLevel (stubs/, not part of Sable Waves): the server's side of the stand-in world, with its players.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import standin.World;

public class ServerLevel extends Level {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(World world) {
        super(world, false);
    }

    public List<ServerPlayer> players() {
        players.removeIf(Entity::isRemoved);
        return players;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) players.add(player);
        return super.addFreshEntity(entity);
    }

    public long getSeed() {
        return world.seed();
    }

    /** Sends particles to the players in view; here they are recorded with their count. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xSpread, double ySpread, double zSpread, double speed) {
        recordParticles(type, x, y, z, count);
        return count;
    }
}
