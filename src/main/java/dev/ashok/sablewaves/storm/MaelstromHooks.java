package dev.ashok.sablewaves.storm;

import dev.ashok.sablewaves.ocean.OceanStateManager;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The server's side of the maelstrom system.
 *
 * Each level tick advances that level's field and, when it changed or a
 * re-send is due, sends it to the players near it. Each entity tick pushes
 * wanted entities in the water along the field's flow.
 */
@EventBusSubscriber(modid = "sablewaves")
public final class MaelstromHooks {

    /** Re-send the field after this many ticks even when unchanged. */
    private static final int RESEND = 200;
    /** How far from its nearest maelstrom a player still gets the field. */
    private static final double SYNC_RANGE = 512.0;

    /**
     * Keyed weakly so an unloaded level that was never unloaded through the event can still be
     * collected along with its field.
     */
    private static final Map<ServerLevel, MaelstromField> FIELDS = new WeakHashMap<>();
    private static final Map<ServerLevel, Integer> LAST_SENT = new WeakHashMap<>();

    /**
     * One vector reused for every entity rather than allocated per entity.
     * This runs once per affected entity on the server.
     */
    private static final double[] FLOW = new double[3];

    /**
     * Loaded from the config directory on first use, under the class lock; the second null check
     * keeps two first callers from both loading it.
     */
    private static MaelstromConfig config;

    public static MaelstromConfig config() {
        MaelstromConfig c = config;
        if (c == null) {
            synchronized (MaelstromHooks.class) {
                c = config;
                if (c == null) {
                    c = MaelstromConfig.loadOrCreate(FMLPaths.CONFIGDIR.get());
                    config = c;
                }
            }
        }
        return c;
    }

    public static MaelstromField fieldFor(ServerLevel level) {
        // Creates an empty field for a level on first request, so ticking or ship physics is what
        // brings a level's field into being.
        return FIELDS.computeIfAbsent(level, l -> new MaelstromField());
    }

    // -- Ticking and broadcasting --------------------------------------

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        MaelstromConfig cfg = config();
        if (!cfg.enabled) return;
        try {
            // Masks the game time to a non-negative int: a game time of 2^31 + 5 gives 5.
            int now = (int) (level.getGameTime() & 0x7fffffffL);
            MaelstromField field = fieldFor(level);
            // The field advances every tick, whether or not anything is sent afterwards.
            boolean changed = field.tick(level, OceanStateManager.get(level), cfg, now);

            Integer last = LAST_SENT.get(level);
            // Overdue when this level has never sent, or when RESEND ticks (ten seconds at 20 per
            // second) have passed since it last did.
            boolean overdue = last == null || now - last >= RESEND;
            if (!changed && !overdue) return;
            // Recorded before the player loop, so a tick counts as sent even if no player was in
            // range.
            LAST_SENT.put(level, now);

            // Encoded once and shared by every player in the level.
            String wire = MaelstromWire.encode(field.active());
            for (ServerPlayer player : level.players()) {
                // Nothing to say and nothing to retract: no point sending.
                if (field.isEmpty() && !changed) continue;
                // An empty field skips the range test, so when it has just emptied, every player
                // gets the empty message and drops the old one.
                if (!field.isEmpty() && !withinSyncRange(field, player)) continue;
                MaelstromNetwork.sendTo(player, wire);
            }
        } catch (Throwable t) {
            // Caught so one bad tick never reaches the level tick that called it; the next tick
            // tries again.
            System.err.println("[sablewaves] Maelstrom tick failed: " + t);
        }
    }

    /**
     * Whether the nearest maelstrom in a field is within {@link #SYNC_RANGE}
     * of a player.
     */
    private static boolean withinSyncRange(MaelstromField field, ServerPlayer player) {
        // Null when the field has no maelstroms, which counts as out of range.
        Maelstrom nearest = field.nearest(player.getX(), player.getZ());
        return nearest != null
                && nearest.distanceTo(player.getX(), player.getZ()) <= SYNC_RANGE;
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        // Removed here rather than left for the weak maps, and cleared so nothing the field holds
        // stays behind.
        MaelstromField field = FIELDS.remove(level);
        if (field != null) field.clear();
        LAST_SENT.remove(level);
    }

    // -- Everything in the water ---------------------------------------

    /**
     * Push wanted entities in the water along the flow. A boat steered by a
     * player is left alone.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post e) {
        Entity entity = e.getEntity();
        if (entity.isRemoved() || !(entity.level() instanceof ServerLevel level)) return;

        MaelstromConfig cfg = config();
        if (!cfg.enabled) return;
        // A plain get, not fieldFor: an entity tick never creates a field for its level.
        MaelstromField field = FIELDS.get(level);
        if (field == null || field.isEmpty()) return;

        // Cheapest checks first; these run for every entity on every server tick.
        if (!MaelstromPush.wanted(entity, cfg)) return;
        if (MaelstromPush.steeredByPlayer(entity)) return;
        if (!entity.isInWater() && !entity.isUnderWater()) return;
        // A coarse proximity test before the flow is sampled at all.
        if (!field.anythingNear(entity.getX(), entity.getZ())) return;

        try {
            int now = (int) (level.getGameTime() & 0x7fffffffL);
            // FLOW is shared scratch, written here and read on the next line before any other
            // entity can use it.
            field.flowAt(entity.getX(), entity.getZ(), now, cfg.downdraftScale, FLOW);
            if (MaelstromPush.apply(entity, FLOW, MaelstromPush.gripFor(entity))) {
                // Marks the entity so the velocity it was just given is sent out to clients.
                entity.hurtMarked = true;
            }
        } catch (Throwable ignored) {
            // A failing push must never throw into vanilla's entity tick.
        }
    }

    private MaelstromHooks() {}
}
