package dev.ashok.sablewaves.storm.client;

import dev.ashok.sablewaves.storm.Maelstrom;
import dev.ashok.sablewaves.storm.MaelstromConfig;
import dev.ashok.sablewaves.storm.MaelstromHooks;
import dev.ashok.sablewaves.storm.MaelstromSync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Everything a maelstrom does that you can see and hear.
 *
 * <p>Spray particles are spawned across every vortex within its radius plus 64 blocks of the player, sharing one
 * budget per tick. The roar reuses vanilla's bubble-column whirlpool sounds, {@link
 * SoundEvents#BUBBLE_COLUMN_WHIRLPOOL_AMBIENT} outside a vortex and {@link SoundEvents#BUBBLE_COLUMN_WHIRLPOOL_INSIDE}
 * inside it.
 */
@EventBusSubscriber(modid = "sablewaves", value = Dist.CLIENT)
public final class MaelstromEffects {

    /** Spray particles per client tick, summed over all vortices within range. */
    private static final int BUDGET = 70;

    /** Ticks between roar passes. */
    private static final int ROAR_EVERY = 40;
    /**
     * Filled by flowAt for each spray sample.
     */
    private static final double[] FLOW = new double[3];

    /**
     * Starts at 0 and is reset to 0 on logout, so the first roar plays on the first pass.
     */
    private static int roarTimer;

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ClientLevel level)) {
            return;
        }
        if (MaelstromSync.isEmpty()) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // Disabled means no particles and no sound; the synced list is left alone.
        MaelstromConfig c = MaelstromHooks.config();
        if (!c.enabled) {
            return;
        }

        try {
            int tick = (int) (level.getGameTime() & 0x7fff_ffffL);

            if (c.particles) {
                spray(level, player, tick);
            }
            if (c.sound) {
                roar(level, player, tick);
            }
        } catch (Throwable t) {
            // Skip this tick; the next one tries again.
        }
    }

    // ---------------------------------------------------------------- surface: water by the player

    /**
     * Surface spray across every vortex in range, and a ring of cloud at the rim once the player is close.
     */
    private static void spray(ClientLevel level, Player player, int tick) {
        double px = player.getX();
        double pz = player.getZ();
        int budget = BUDGET;

        for (Maelstrom m : MaelstromSync.current()) {
            if (budget <= 0) {
                break;
            }
            double strength = m.strength(tick);
            if (strength <= 0.01) {
                continue;
            }
            double dist = m.distanceTo(px, pz);
            // Vortices more than 64 blocks past their rim get no spray and take none of the
            // budget.
            if (dist > m.radius() + 64.0) {
                continue;
            }

            // 1 at the centre, falling to 0 at 64 blocks past the rim.
            double proximity = 1 - Math.min(1, dist / (m.radius() + 64.0));
            // A vortex in range always gets at least 2 particles, capped by what is left of the
            // budget. At the eye with strength 1 it takes 35, so two such vortices use up all 70.
            int here = Math.min((int) Math.max(2, 35.0 * proximity * strength), budget);
            budget -= here;

            // Spray starts 0.1 below sea level and rises up to 0.6 from there.
            double surface = level.getSeaLevel() - 0.1;
            for (int n = 0; n < here; n++) {
                // Squared random radius packs spray towards the eye.
                double r = level.random.nextDouble();
                // The ring runs from 3.5 blocks out to the rim. With radius 40 and r = 0.5 it is
                // 3.5 + 36.5 * 0.25, about 12.6 blocks.
                double ring = Maelstrom.EYE_RADIUS + (m.radius() - Maelstrom.EYE_RADIUS) * r * r;
                double angle = level.random.nextDouble() * Math.PI * 2;
                double x = m.centreX() + Math.cos(angle) * ring;
                double z = m.centreZ() + Math.sin(angle) * ring;
                m.flowAt(x, z, tick, FLOW);
                double speed = Math.hypot(FLOW[0], FLOW[2]);
                // Slow samples spawn nothing, but their share was already taken from the budget.
                if (speed < 0.2) {
                    continue;
                }
                SimpleParticleType type;
                // Within 7.2 blocks of the centre the particle always flows down, whatever the
                // speed.
                if (ring < 7.2) {
                    type = ParticleTypes.CURRENT_DOWN;
                } else if (speed > m.maxSpeed() * 0.45) {
                    type = ParticleTypes.SPLASH;
                } else {
                    type = ParticleTypes.BUBBLE;
                }
                // A particle moves at a fifth of the local flow.
                level.addParticle(type, x, surface + level.random.nextDouble() * 0.6, z,
                        FLOW[0] * 0.2, FLOW[1] * 0.2, FLOW[2] * 0.2);
            }

            // Proximity above 0.25 means within three quarters of radius + 64; for radius 40 that
            // is 78 blocks. These clouds do not count against the budget.
            if (proximity > 0.25) {
                for (int n = 0; n < 3; n++) {
                    double angle = level.random.nextDouble() * Math.PI * 2;
                    double x = m.centreX() + Math.cos(angle) * m.radius() * 0.85;
                    double z = m.centreZ() + Math.sin(angle) * m.radius() * 0.85;
                    level.addParticle(ParticleTypes.CLOUD, x, level.getSeaLevel() + 0.4 + level.random.nextDouble(),
                            z, 0.0, 0.02, 0.0);
                }
            }
        }
    }

    // ---------------------------------------------------------------- sound

    /**
     * The roar, played at the centre of the loudest vortex once every {@link #ROAR_EVERY} ticks.
     */
    private static void roar(ClientLevel level, Player player, int tick) {
        // The pre-decrement means a roar pass runs once in every ROAR_EVERY ticks.
        if (--roarTimer > 0) {
            return;
        }
        roarTimer = ROAR_EVERY;

        // Ends up holding the loudest vortex, which need not be the closest.
        Maelstrom loudest = null;
        double loudness = 0;
        for (Maelstrom m : MaelstromSync.current()) {
            double l = m.loudnessAt(player.getX(), player.getZ(), tick);
            if (l > loudness) {
                loudness = l;
                loudest = m;
            }
        }
        if (loudest == null || loudness <= 0.02) {
            return;
        }

        boolean inside = loudest.distanceTo(player.getX(), player.getZ()) < loudest.radius();
        // Loudness 0.02 gives about 0.56 and loudness 1 gives 1.0.
        float volume = (float) (0.55 + 0.45 * loudness);
        level.playLocalSound(loudest.centreX(), level.getSeaLevel(),
                loudest.centreZ(),
                inside
                        ? SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE
                        : SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT,
                SoundSource.AMBIENT, volume, 0.6f, false);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing the synced list stops vortices from the last world from showing after the next
        // login.
        MaelstromSync.clear();
        roarTimer = 0;
    }

    private MaelstromEffects() {
    }
}
