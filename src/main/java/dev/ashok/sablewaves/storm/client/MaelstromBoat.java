package dev.ashok.sablewaves.storm.client;

import dev.ashok.sablewaves.storm.Maelstrom;
import dev.ashok.sablewaves.storm.MaelstromConfig;
import dev.ashok.sablewaves.storm.MaelstromHooks;
import dev.ashok.sablewaves.storm.MaelstromPush;
import dev.ashok.sablewaves.storm.MaelstromSync;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Carries boats caught in a {@link Maelstrom} along the current.
 *
 * <p>Runs on the client for the vehicle the local player controls. The flow of every vortex that reaches the vehicle is
 * summed, with the downward part scaled by {@code downdraftScale}, and handed to {@link MaelstromPush#apply}.
 */
@EventBusSubscriber(modid = "sablewaves", value = Dist.CLIENT)
public final class MaelstromBoat {

    /** Summed flow, reused every tick. */
    private static final double[] FLOW = new double[3];

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity vehicle = event.getEntity();
        // Removed vehicles and server-side ticks are skipped, so only client copies are pushed.
        if (vehicle.isRemoved() || !vehicle.level().isClientSide()) {
            return;
        }
        if (MaelstromSync.isEmpty()) {
            return;
        }
        // Only the vehicle the local player controls.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || vehicle.getControllingPassenger() != mc.player) {
            return;
        }
        // Only while the player is actually steering it.
        if (!MaelstromPush.steeredByPlayer(vehicle)) {
            return;
        }
        MaelstromConfig c = MaelstromHooks.config();
        if (!c.enabled || !c.affectBoats) {
            return;
        }

        // Only vehicles in the water are carried.
        if (!vehicle.isInWater() && !vehicle.isUnderWater()) {
            return;
        }

        try {
            // Masking keeps the low 31 bits, so the tick handed to flowAt is never negative, even
            // after the game time passes the int range.
            int tick = (int) (vehicle.level().getGameTime() & 0x7fff_ffffL);
            // FLOW is static and reused, so it must be zeroed first or the previous tick's sum
            // would carry over.
            FLOW[0] = 0;
            FLOW[1] = 0;
            FLOW[2] = 0;
            // Holds one vortex's flow; FLOW keeps only the sum.
            double[] one = new double[3];
            for (Maelstrom m : MaelstromSync.current()) {
                if (!m.reaches(vehicle.getX(), vehicle.getZ())) {
                    continue;
                }
                m.flowAt(vehicle.getX(), vehicle.getZ(), tick, one);
                // Horizontal flow sums as-is; the downdraught of each vortex is scaled by config.
                FLOW[0] += one[0];
                FLOW[1] += one[1] * c.downdraftScale;
                FLOW[2] += one[2];
            }
            // If no vortex reaches the vehicle, a zero flow is still passed on.
            MaelstromPush.apply(vehicle, FLOW, MaelstromPush.gripFor(vehicle));
        } catch (Throwable ignored) {
            // Skip this tick; the next one tries again.
        }
    }

    private MaelstromBoat() {
    }
}
