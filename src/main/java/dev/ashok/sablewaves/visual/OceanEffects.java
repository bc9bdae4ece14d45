package dev.ashok.sablewaves.visual;

import dev.ashok.sablewaves.SeaTags;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.net.WakeSnapshot;
import dev.ashok.sablewaves.net.WakeStore;
import dev.ashok.sablewaves.net.WaveNetwork;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.physics.WaterProbe;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.material.FluidState;

import org.joml.Vector3d;

/**
 * Shore breakers in shallow sea water, ambient wave sound, and the spray
 * ships leave behind when they move through the water.
 *
 * Particles only appear near players, and ship wakes read the craft's
 * physics velocity.
 */
public final class OceanEffects {

    private static final double FLUID_SURFACE = 0.9;

    private final WavesConfig config;
    private final Vector3d velocity = new Vector3d();
    // wake sources collected this tick, sent to clients in one go
    private final WakeSnapshot pendingWakes = new WakeSnapshot();
    /**
     * Every spend() call between two beginWakeCollection calls shares this budget. It is only
     * refilled there, so craft ticked without a new round get whatever is left.
     */
    private int particleBudget;

    /** Takes up to the wanted particle count from this tick's budget. Sound is budget-free. */
    private int spend(int wanted) {
        // Zero or negative requests cost nothing and do not count as skipped.
        if (wanted <= 0) return 0;
        int given = Math.min(wanted, particleBudget);
        particleBudget -= given;
        // A partial grant still counts as one skip, the same as a full refusal.
        if (given < wanted) spraySkipped++;
        return given;
    }

    /** Requests cut short by the budget since the last collection began. */
    private int spraySkipped;

    public OceanEffects(WavesConfig config) {
        this.config = config;
    }

    /** Water surface height next to a hull box, or NaN if no water is nearby. */
    public static double seaSurfaceBeside(ServerLevel level,
                                          BoundingBox3dc box) {
        // Probes at mid-hull height, 1.5 blocks past the -X, +X, -Z and +Z faces in that order.
        // The first side with sea water decides the result.
        double y = (box.minY() + box.maxY()) * 0.5;
        double[] probeX = {box.minX() - 1.5, box.maxX() + 1.5,
                (box.minX() + box.maxX()) * 0.5, (box.minX() + box.maxX()) * 0.5};
        double[] probeZ = {(box.minZ() + box.maxZ()) * 0.5, (box.minZ() + box.maxZ()) * 0.5,
                box.minZ() - 1.5, box.maxZ() + 1.5};
        for (int i = 0; i < probeX.length; i++) {
            double surface = findWaterSurface(level, probeX[i], y, probeZ[i]);
            if (!Double.isNaN(surface)) return surface;
        }
        return Double.NaN;
    }

    private static final int SCAN_UP = 6, SCAN_DOWN = 18;
    /**
     * This is static, so the "Wake tracking active" line prints once for all instances together.
     */
    private static boolean announcedWake;

    /** Why the last craft threw no wake (null if it did), and its speed. */
    private String lastReject = "no craft seen";
    private double lastSpeed;

    /** Start a new round of wake collection and reset the particle budget. */
    public void beginWakeCollection() {
        // Must run before the round's tickWake calls. It empties the source list and refills the
        // budget, and a negative config value counts as zero.
        pendingWakes.sources.clear();
        particleBudget = Math.max(0, config.maxWakeParticlesPerTick);
        spraySkipped = 0;
    }

    public int wakeCount() {
        return pendingWakes.sources.size();
    }

    /** One-line wake diagnosis. */
    public String wakeStatus(int shipsSeen, int shipsOverWater) {
        // Checks run from the config down to the collected list, so each message names the first
        // stage that rules wakes out.
        if (!config.wakesEnabled) return "wakes are switched OFF in the config";
        if (shipsSeen == 0) return "no Sable craft found at all";
        if (shipsOverWater == 0) {
            return shipsSeen + " craft, but none sitting over water";
        }
        if (pendingWakes.sources.isEmpty()) {
            return String.format("%d craft over water, none wake-worthy — last: %s (speed %.2f m/s)",
                    shipsOverWater, lastReject == null ? "?" : lastReject, lastSpeed);
        }
        double fastest = 0;
        for (WakeSnapshot.Source s : pendingWakes.sources) fastest = Math.max(fastest, s.speed);
        return String.format("%d wake source(s), fastest %.2f m/s — drawing",
                pendingWakes.sources.size(), fastest);
    }

    /** Hand the collected wake sources to the wake store and broadcast them to clients. */
    public void flushWakes(ServerLevel level) {
        if (config.sailDebugLogging && !pendingWakes.sources.isEmpty()) {
            WakeSnapshot.Source first = pendingWakes.sources.get(0);
            System.out.println(String.format("[sablewaves] Sending %d wake source(s); first at %.1f,%.1f speed %.2f m/s beam %.1f",
                    pendingWakes.sources.size(), first.x, first.z, first.speed, first.beam));
        }
        if (!pendingWakes.sources.isEmpty() && !announcedWake) {
            announcedWake = true;
            System.out.println("[sablewaves] Wake tracking active: "
                    + pendingWakes.sources.size() + " moving craft.");
        }
        // The payload is stored and broadcast even when nothing was collected, so an empty list
        // also goes out on each flush.
        String payload = pendingWakes.toJson();
        WakeStore.accept(payload);
        WaveNetwork.broadcastWakes(level, payload);
    }

    /**
     * Shore breakers: splash, foam and sound where shallow sea water lies
     * around each player, plus an occasional ambient sea sound.
     */
    public void tickShore(ServerLevel level, OceanConditions conditions, long gameTime) {
        if (!config.shoreBreakersEnabled) return;

        // Shore checks run every 4th tick. The ambient check below uses 88, a multiple of 4, so it
        // can still fire on these ticks.
        if (gameTime % 4 != 0) return;
        double amp = conditions.totalAmplitude();
        if (amp < 0.2) return;

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // The range is at least 12 blocks, and sample distance runs from 4 to 4 + range, so these
        // samples reach farther out than crest samples.
        double range = Math.max(12.0, config.particleRange * 1.3);
        // Clamped to 0..2, so volume can never go negative or above double.
        float volMul = (float) Math.max(0.0, Math.min(2.0, config.soundVolume));

        // sample points around each player
        for (ServerPlayer player : level.players()) {
        // Gives 6 points in calm weather, rising to 14 at stormFactor 1.
        int points = 6 + (int) (8.0 * conditions.stormFactor());
        for (int i = 0; i < points; i++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            double dist = 4 + rng.nextDouble() * range;
            double x = player.getX() + Math.cos(angle) * dist;
            double z = player.getZ() + Math.sin(angle) * dist;

            double surface = findWaterSurface(level, x, player.getY(), z);
            if (Double.isNaN(surface)) continue;
            if (config.wavesOnlyInOceans
                    && !WaterProbe.isSeaBiome(
                    level, new BlockPos((int) Math.floor(x), (int) Math.floor(surface), (int) Math.floor(z)))) continue;

            // shallow water nearby = close to the coast = break here
            int depth = waterDepth(level, x, surface, z);
            // The first block counted is the surface block itself, so depth is at least 1. Only
            // columns of one or two water blocks break.
            if (depth > 2) continue;

            double height = conditions.waveElevation(x, z);
            if (height < amp * 0.25) continue; // only higher waves break on the shore
            // At height equal to amp, frac is 0.5 when calm and 1.0 in a full storm. The calm case
            // gives 9 splash and 2 cloud particles.
            double frac = height / amp * (0.5 + 0.5 * conditions.stormFactor());
            double crestY = surface + 0.3;

            // splash plus foam on the waterline, thicker in storms
            level.sendParticles(ParticleTypes.SPLASH, x, crestY, z,
                    4 + (int) (10 * frac), 1.4, 0.3, 1.4, 0.0);
            level.sendParticles(ParticleTypes.CLOUD, x, crestY - 0.15, z,
                    1 + (int) (2 * frac), 1.8, 0.05, 1.8, 0.01);
            if (rng.nextInt(3) == 0) {
                level.sendParticles(ParticleTypes.BUBBLE, x, surface - 0.2, z,
                        3, 1.0, 0.2, 1.0, 0.0);
            }
            if (config.oceanSoundsEnabled && rng.nextInt(4) == 0) {
                level.playSound(null, x, surface, z, SoundEvents.GENERIC_SPLASH,
                        SoundSource.AMBIENT, (float) (0.5 + 0.8 * frac) * volMul,
                        0.55f + rng.nextFloat() * 0.2f);
            }
        }

        // ambient wind and wash for players above sea water, louder with
        // bigger waves and storms
        double surface;
        // Runs once per player, after that player's shore samples. It needs sea water in the
        // column at the player and, when configured, a sea biome there.
        if (config.oceanSoundsEnabled && gameTime % 88 == 0
                && !Double.isNaN(surface = findWaterSurface(level, player.getX(), player.getY(), player.getZ()))
                && (!config.wavesOnlyInOceans
                || WaterProbe.isSeaBiome(level, new BlockPos(
                (int) Math.floor(player.getX()), (int) Math.floor(surface), (int) Math.floor(player.getZ()))))) {
            // Example: amp of 2.5 or more with stormFactor 1 gives 0.07 + 0.20 + 0.22 = 0.49
            // before volMul.
            float v = (float) ((0.07 + 0.20 * Math.min(1.0, amp / 2.5)
                    + 0.22 * conditions.stormFactor()) * volMul);
            level.playSound(null, player.getX(), player.getY() + 2,
                    player.getZ(), SoundEvents.ELYTRA_FLYING,
                    SoundSource.WEATHER, v,
                    0.5f + (float) (0.15 * conditions.stormFactor()));
            // a quieter splash off to one side
            level.playSound(null, player.getX() + 6, player.getY(), player.getZ(),
                    SoundEvents.GENERIC_SPLASH, SoundSource.AMBIENT,
                    v * 0.5f, 0.4f);
        }
        }
    }

    /** Sea water blocks counted downward from yHint at (x, z), at most 4. */
    private static int waterDepth(ServerLevel level, double x, double yHint, double z) {
        // Checks at most four blocks, by down to by - 3, and stops at the first block that is not
        // sea water.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int by = (int) Math.floor(yHint);
        int depth = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = by; y > by - 4; y--) {
            if (SeaTags.isSeaWater(level.getFluidState(cursor.set(bx, y, bz)))) depth++;
            else break;
        }
        return depth;
    }

    /**
     * Wake spray, sound and wake source for one craft.
     */
    public void tickWake(ServerLevel level, ServerSubLevel subLevel, RigidBodyHandle handle,
                         OceanConditions conditions, double seaHeight, long gameTime) {
        if (!config.wakesEnabled) return;

        // velocity is a reused field that is overwritten on every call.
        handle.getLinearVelocity(velocity);
        double speed = Math.hypot(velocity.x, velocity.z);
        lastSpeed = speed;
        // This threshold also keeps speed away from zero for the division into dx and dz below.
        if (speed < 0.35) { lastReject = "too slow"; return; }

        BoundingBox3dc box = subLevel.boundingBox();
        // hulls below the configured footprint area throw no wake
        double extentX = Math.max(0, box.maxX() - box.minX());
        double extentZ = Math.max(0, box.maxZ() - box.minZ());
        // The footprint is the X extent times the Z extent, so a 3 by 4 hull has an area of 12.
        if (extentX * extentZ < Math.max(0, config.minWakeHullArea)) {
            lastReject = String.format("too small to throw spray (%.1f sq blocks)",
                    extentX * extentZ);
            return;
        }
        // Only ships actually sitting in the sea throw a wake. Grounded or
        // airborne craft should not spew sea spray.
        if (box.minY() > seaHeight + 2.0 || box.maxY() < seaHeight - 0.5) {
            lastReject = String.format("not in water (hull %.1f-%.1f, sea %.1f)",
                    box.minY(), box.maxY(), seaHeight);
            return;
        }
        // null marks a craft that passed every check.
        lastReject = null;

        double dx = velocity.x / speed;
        double dz = velocity.z / speed;
        // Bow and stern: where the direction of travel leaves the hull's bounding box.
        double centreX = (box.minX() + box.maxX()) * 0.5;
        double centreZ = (box.minZ() + box.maxZ()) * 0.5;
        double halfExtentX = (box.maxX() - box.minX()) * 0.5;
        double halfExtentZ = (box.maxZ() - box.minZ()) * 0.5;
        // This is the distance from the centre to the box edge along the travel direction. A box
        // 10 along X and 4 along Z moving along +X gives 5. Moving diagonally gives 0.707·5 +
        // 0.707·2 ≈ 4.95.
        double forwardReach = Math.abs(dx) * halfExtentX + Math.abs(dz) * halfExtentZ;

        double bowX = centreX + dx * forwardReach;
        double bowZ = centreZ + dz * forwardReach;
        double sternX = centreX - dx * forwardReach;
        double sternZ = centreZ - dz * forwardReach;
        // Spray width is half the smaller hull extent, clamped to 1..4 blocks.
        double halfBeam = Math.max(1.0, Math.min(4.0, Math.min(halfExtentZ, halfExtentX)));
        double wakeReach = Math.min(10.0, forwardReach);
        double surfaceY = seaHeight + 0.1;

        // particle density rises with speed, saturating at 7 m/s
        double intensity = Math.min(1.0, speed / 7.0);
        // Density runs from 1 to 15, growing with the square of intensity. At 3.5 m/s, intensity
        // is 0.5 and density is 1 + (int) 3.5 = 4.
        int density = 1 + (int) (14 * intensity * intensity);
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // at most 24 wake sources per snapshot
        if (pendingWakes.sources.size() < 24) {
            WakeSnapshot.Source w = new WakeSnapshot.Source();
            w.x = centreX; w.y = seaHeight; w.z = centreZ;
            w.dx = dx; w.dz = dz; w.speed = speed;
            w.beam = halfBeam; w.halfLength = wakeReach;
            pendingWakes.sources.add(w);
        }
        // bow spray always; stern spray only at speed; bubbles behind the stern
        int q;
        // Spray is still drawn once 24 sources are held. Each burst takes what budget is left, bow
        // first, so when the budget runs low the stern spray and bubbles are cut first.
        if ((q = spend(4 + density * 2)) > 0) {
            level.sendParticles(ParticleTypes.SPLASH, bowX, surfaceY + 0.3, bowZ,
                    q, halfBeam * 0.6, 0.35 + 0.3 * intensity, halfBeam * 0.6, 0.0);
        }
        if (intensity > 0.6 && (q = spend(density)) > 0) {
            level.sendParticles(ParticleTypes.SPLASH, sternX - dx * 0.8, surfaceY + 0.5,
                    sternZ - dz * 0.8, q, halfBeam * 0.3, 0.6, halfBeam * 0.3, 0.0);
        }
        if ((q = spend(2 + (int) (density * 0.6))) > 0) {
            level.sendParticles(ParticleTypes.BUBBLE, sternX - dx * 1.5, surfaceY - 0.35,
                    sternZ - dz * 1.5, q, halfBeam * 0.6, 0.2, halfBeam * 0.6, 0.0);
        }
        // water sound at the bow
        if (config.oceanSoundsEnabled && gameTime % 14 == 0) {
            // The bow sound plays only on ticks divisible by 14, so every moving craft sounds on
            // the same ticks.
            float volMul = (float) Math.max(0.0, Math.min(2.0, config.soundVolume));
            level.playSound(null, bowX, surfaceY, bowZ, SoundEvents.BOAT_PADDLE_WATER,
                    SoundSource.AMBIENT, (float) Math.min(1.2, 0.25 + speed * 0.08) * volMul,
                    0.8f + rng.nextFloat() * 0.2f);
        }
    }

    /**
     * Scans one column from 6 blocks above to 18 below the hint, top down, and returns the first
     * sea-water block plus 0.9, or NaN if none is found.
     */
    private static double findWaterSurface(ServerLevel level, double x, double yHint, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int top = (int) Math.floor(yHint) + SCAN_UP;
        int bottom = (int) Math.floor(yHint) - SCAN_DOWN;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = top; y >= bottom; y--) {
            FluidState fluid = level.getFluidState(cursor.set(bx, y, bz));
            if (SeaTags.isSeaWater(fluid)) return y + FLUID_SURFACE;
        }
        return Double.NaN;
    }
}
