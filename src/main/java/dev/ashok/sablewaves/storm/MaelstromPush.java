package dev.ashok.sablewaves.storm;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

/**
 * The part of a maelstrom that touches a lone thing in the open water: a dropped
 * item, a swimming mob, a boat. A {@link Maelstrom} only describes the water's
 * motion, so getting that onto an entity is this class's whole job.
 */
public final class MaelstromPush {

    /**
     * How much of an entity's horizontal velocity is replaced by the flow per
     * call, {@code 0..1}.
     */
    public static double gripFor(Entity entity) {
        // Items follow the water most closely; players keep the most of their own motion.
        if (entity instanceof ItemEntity) return 0.55;
        if (entity instanceof Boat) return 0.22;
        if (entity instanceof Player) return 0.12;
        return 0.18;
    }

    /** Whether this is a boat with a player at the controls. */
    public static boolean steeredByPlayer(Entity entity) {
        return entity instanceof Boat && entity.getControllingPassenger() instanceof Player;
    }

    /**
     * Whether a maelstrom should carry this entity at all, per the config.
     */
    public static boolean wanted(Entity entity, MaelstromConfig cfg) {
        // Players count as LivingEntity and so fall under affectSwimmers. Anything that is none of
        // these three kinds is never pushed.
        if (entity instanceof Boat) return cfg.affectBoats;
        if (entity instanceof ItemEntity) return cfg.affectItems;
        if (entity instanceof LivingEntity) return cfg.affectSwimmers;
        return false;
    }

    /**
     * Push {@code entity} toward the flow, in place.
     *
     * <p>The horizontal velocity moves toward the flow by {@code grip}; the
     * vertical flow is added on top.
     *
     * @param flow   {@code [x, y, z]} maelstrom flow, in blocks/sec
     * @param grip   how much of the entity's velocity to replace per call, 0..1
     * @return whether velocity was changed
     */
    public static boolean apply(Entity entity, double[] flow, double grip) {
        // Zero flow reports no change, so the caller skips marking the entity.
        if (flow[0] == 0.0 && flow[1] == 0.0 && flow[2] == 0.0) return false;
        if (!Double.isFinite(flow[0]) || !Double.isFinite(flow[1]) || !Double.isFinite(flow[2])) {
            return false;
        }
        Vec3 motion = entity.getDeltaMovement();
        // Blocks/sec to blocks/tick.
        double x = flow[0] * 0.05;
        double z = flow[2] * 0.05;
        // Horizontal motion is blended toward the flow, but vertical flow is added on top each
        // tick, so it builds up while it lasts.
        entity.setDeltaMovement(motion.x + (x - motion.x) * grip,
                motion.y + flow[1] * 0.05,
                motion.z + (z - motion.z) * grip);
        return true;
    }

    private MaelstromPush() {}
}
