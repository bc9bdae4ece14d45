package dev.ashok.sablewaves.storm;

import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.ocean.ShoreSampler;
import dev.ashok.sablewaves.physics.WaterProbe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Every maelstrom in the world.
 *
 * <p>A small, mutable registry: the maelstroms currently spinning, the rule for forming new ones, and
 * the rule for resolving any point in the water to their combined flow.
 */
public final class MaelstromField {

    /** How far out to look for a shore when grading a candidate site. */
    private static final double SHORE_SEARCH = 160.0;

    /**
     * This is the live list that active() returns, not a copy. Changing it from outside skips the
     * revision bump.
     */
    private final List<Maelstrom> active = new ArrayList<>();
    /**
     * Scratch buffers reused on every call so nothing is allocated, which means calls into one
     * field must not overlap.
     */
    private final double[] spot = new double[2];
    private final double[] flow = new double[3];

    /** Tick of the last spawn we made, for the spacing guard. */
    private int lastSpawnTick = -1;

    /** Bumped whenever the set of active maelstroms changes. */
    private int revision;

    public List<Maelstrom> active() {
        return active;
    }

    public int revision() {
        return revision;
    }

    public boolean isEmpty() {
        return active.isEmpty();
    }

    /** Drop every maelstrom. */
    public void clear() {
        if (!active.isEmpty()) {
            active.clear();
            // Bumped only when something was actually removed.
            revision++;
        }
    }

    // ====================================================================== ticking

    /**
     * Retire the dead and maybe form a new one. Call once per server tick.
     *
     * @return {@code true} if the set of maelstroms changed.
     */
    public boolean tick(ServerLevel level, OceanConditions conditions, MaelstromConfig config, int tick) {
        boolean changed = false;

        // Remove the ones whose lifetime is over.
        Iterator<Maelstrom> it = active.iterator();
        while (it.hasNext()) {
            // The dead are retired first, so their slots count as free for maxActive on this same
            // tick.
            if (!it.next().alive(tick)) {
                it.remove();
                changed = true;
                revision++;
            }
        }

        // This only stops forming. Retirement above still runs, so existing maelstroms finish
        // their lifetime.
        if (!config.enabled || config.rate <= 0.0) {
            return changed;
        }
        // A hard ceiling of 16 applies whatever the config allows.
        if (active.size() >= Math.min(config.maxActive, 16)) {
            return changed;
        }

        double chance = MaelstromPlan.chanceThisTick(stormFactor(conditions)) * config.rate;
        if (chance <= 0.0) {
            return changed;
        }
        // At least 2400 ticks (two minutes) between spawns; -1 means none has been made yet.
        if (lastSpawnTick >= 0 && tick - lastSpawnTick < MaelstromPlan.COOLDOWN) {
            return changed;
        }

        long seed = level.getSeed();
        // The roll depends only on seed and tick, with its own salt so it does not move with the
        // player or placement rolls.
        if (MaelstromPlan.unit(seed, tick, 0x5EA5) >= chance) {
            return changed;
        }

        // Form near a player who is out at sea.
        ServerPlayer anchor = someoneAtSea(level, tick, seed);
        if (anchor == null) {
            return changed;
        }
        MaelstromPlan.placeNear(seed, tick, spot);
        double x = anchor.getX() + spot[0];
        double z = anchor.getZ() + spot[1];
        // A rejected site leaves lastSpawnTick alone, so the next tick may try again.
        if (!suitable(level, x, z)) {
            return changed;
        }

        // Clamped again with the reader's bounds because the config fields are public and can be
        // set without read().
        double radius = Maelstrom.RADIUS * clamp(config.sizeScale, 0.2, 5.0);
        double speed = Maelstrom.MAX_SPEED * clamp(config.strengthScale, 0.0, 4.0);
        active.add(new Maelstrom(x, z, radius, speed, tick, Maelstrom.LIFETIME,
                MaelstromPlan.clockwise(seed, tick)));
        lastSpawnTick = tick;
        revision++;
        return true;
    }

    private ServerPlayer someoneAtSea(ServerLevel level, int tick, long seed) {
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            return null;
        }
        // Start at a deterministic offset and walk the list, so repeated calls on the same tick agree.
        int start = (int) (MaelstromPlan.unit(seed, tick, 0x9A71) * players.size());
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer player = players.get((start + i) % players.size());
            if (player.isSpectator()) {
                continue;
            }
            if (WaterProbe.isSeaBiome(level, player.blockPosition())) {
                return player;
            }
        }
        return null;
    }

    /** Open sea, far enough from shore and deep enough, as judged by {@link MaelstromPlan}. */
    private boolean suitable(ServerLevel level, double x, double z) {
        try {
            int seaLevel = level.getSeaLevel();
            if (!WaterProbe.isSeaBiome(level, BlockPos.containing(x, seaLevel, z))) {
                return false;
            }
            ShoreSampler.Shore shore = ShoreSampler.sample(level, x, seaLevel, z, SHORE_SEARCH);
            if (shore == null) {
                return false;
            }
            // No shore within the search: treat it as well clear of land.
            double distance = shore.found ? shore.distance : SHORE_SEARCH * 2.0;
            return MaelstromPlan.suitable(shore.waterDepth, distance);
        } catch (Throwable t) {
            return false;
        }
    }

    private static double stormFactor(OceanConditions conditions) {
        if (conditions == null) {
            return 0.0;
        }
        try {
            return conditions.stormFactor();
        } catch (Throwable t) {
            return 0.0;
        }
    }

    // ====================================================================== resolution

    /**
     * The combined water flow at a point, summed over every maelstrom that reaches it. Writes
     * {@code [vx, vy, vz]} into {@code out}; the vertical term is scaled by {@code downdraftScale}.
     */
    public void flowAt(double x, double z, int tick, double downdraftScale, double[] out) {
        out[0] = 0.0;
        out[1] = 0.0;
        out[2] = 0.0;
        for (int i = 0; i < active.size(); i++) {
            Maelstrom maelstrom = active.get(i);
            if (!maelstrom.reaches(x, z)) {
                continue;
            }
            maelstrom.flowAt(x, z, tick, flow);
            out[0] += flow[0];
            // Only the vertical term is scaled; horizontal flow is summed as is, so overlapping
            // maelstroms add their currents.
            out[1] += flow[1] * downdraftScale;
            out[2] += flow[2];
        }
    }

    /** The nearest maelstrom by centre distance, or {@code null}. */
    public Maelstrom nearest(double x, double z) {
        Maelstrom nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < active.size(); i++) {
            Maelstrom maelstrom = active.get(i);
            double d = maelstrom.distanceTo(x, z);
            // Strict <, so the earlier maelstrom wins a tie. An empty field returns null.
            if (d < best) {
                best = d;
                nearest = maelstrom;
            }
        }
        return nearest;
    }

    /** True if any maelstrom reaches this point at all. */
    public boolean anythingNear(double x, double z) {
        for (int i = 0; i < active.size(); i++) {
            if (active.get(i).reaches(x, z)) {
                return true;
            }
        }
        return false;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
