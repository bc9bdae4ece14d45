package dev.ashok.sablewaves.physics;

import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.compat.ExternalWeather;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.ocean.OceanStateManager;
import dev.ashok.sablewaves.visual.CrestParticles;
import dev.ashok.sablewaves.visual.OceanEffects;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Wires the per-tick ocean update into Sable's pre-physics step and applies
 * wave forces and sails to every server sub-level. Also advances the crest
 * particles and ocean effects once per game tick.
 */
public final class WavePhysicsHooks {

    private final WavesConfig config;
    private final WaveForceEngine engine;
    private final CrestParticles particles;
    private final OceanEffects effects;

    /**
     * Weak keys let an unloaded level drop out of the map.
     */
    private final java.util.Map<ServerLevel, Long> lastParticleTick = new java.util.WeakHashMap<>();
    // Reused scratch buffer for external wind sampling.
    private final double[] windSample = new double[3];

    public WavePhysicsHooks(WavesConfig config) {
        this.config = config;
        this.engine = new WaveForceEngine(config);
        this.particles = new CrestParticles(config);
        this.effects = new OceanEffects(config);
    }

    /**
     * Feeds external weather, sampled above the first player, into the ocean
     * conditions. Clears the external wind and storm when no player is online.
     */
    private void updateExternalWind(ServerLevel level, OceanConditions conditions) {
        java.util.List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            conditions.clearExternalWind();
            conditions.clearExternalStorm();
            return;
        }
        // Only the first player is sampled, 12 blocks above them; every sub-level in the level
        // uses that weather.
        ServerPlayer sample = players.get(0);
        ExternalWeather.apply(level, config, conditions,
                sample.getX(), sample.getY() + 12.0, sample.getZ(), windSample);
    }

    @SubscribeEvent
    public void onPrePhysicsTick(ForgeSablePrePhysicsTickEvent event) {
        SubLevelPhysicsSystem physicsSystem = event.getPhysicsSystem();
        double dt = event.getTimeStep();
        ServerLevel level = physicsSystem.getLevel();
        if (level == null) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        OceanConditions conditions = OceanStateManager.get(level);
        // The ocean state advances every physics step, before any forces read it.
        conditions.update(level, dt);

        // Visual effects run once per game tick and are fully guarded — an effects
        // failure must never break buoyancy/physics.
        long gameTime = level.getGameTime();
        // True on the first physics step of each game tick for this level, so effects run once per
        // tick even when several physics steps fall within one tick.
        boolean particleTick = lastParticleTick.get(level) == null || lastParticleTick.get(level) != gameTime;
        if (particleTick) {
            // Recorded before the try, so a failing effects tick is not retried within the same
            // game tick.
            lastParticleTick.put(level, gameTime);
            try {
                updateExternalWind(level, conditions);
                particles.tick(level, conditions, gameTime);
                effects.tickShore(level, conditions, gameTime);
                effects.beginWakeCollection();
            } catch (Exception e) {
                // Catches Exception only; an Error still propagates out of the physics step.
                System.err.println("[sablewaves] Ocean effects tick failed: " + e);
            }
        }

        int seen = 0;
        int wakes = 0;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
                continue;
            }
            // Also counts sub-levels that have no physics handle.
            seen++;
            RigidBodyHandle handle = physicsSystem.getPhysicsHandle(serverSubLevel);
            if (handle == null) {
                continue;
            }
            // Guarded per sub-level, so one failure does not stop the rest.
            try {
                engine.apply(level, serverSubLevel, handle, conditions, dt);
                if (particleTick) {
                    BoundingBox3dc sb = serverSubLevel.boundingBox();
                    double cx = (sb.minX() + sb.maxX()) * 0.5;
                    double cz = (sb.minZ() + sb.maxZ()) * 0.5;
                    // Wake follows the still water under the hull, or else the sea surface beside it.
                    double waterY = WaterProbe.findStillWaterSurface(level, serverSubLevel, cx, cz, sb);
                    if (Double.isNaN(waterY)) waterY = OceanEffects.seaSurfaceBeside(level, sb);
                    if (!Double.isNaN(waterY)) {
                        wakes++;
                        effects.tickWake(level, serverSubLevel, handle, conditions, waterY, gameTime);
                    }
                }
            } catch (Exception e) {
                System.err.println("[sablewaves] Wave force application failed for a sub-level: " + e);
            }
        }
        // Wakes are flushed on even game ticks only.
        if (particleTick && (gameTime & 1L) == 0) {
            effects.flushWakes(level); // batched wake bursts
        }
        // Diagnostic: every 40 ticks, report the wake status to players in chat when it
        // changes. Fully guarded: a diagnostic must never touch physics.
        if (particleTick && config.sailDebugLogging && gameTime % 40L == 0) {
            try {
                String line = effects.wakeStatus(seen, wakes);
                if (!line.equals(lastStatus.put(level, line))) {
                    net.minecraft.network.chat.Component msg =
                            net.minecraft.network.chat.Component.literal("[SableWaves] " + line);
                    for (ServerPlayer sp : level.players()) {
                        sp.sendSystemMessage(msg);
                    }
                }
            } catch (Throwable ignored) { }
        }
    }

    /**
     * The last status reported in each level, so a change in a level is reported to that level's
     * players. Weak keys let an unloaded level drop out of the map.
     */
    private final java.util.Map<ServerLevel, String> lastStatus = new java.util.WeakHashMap<>();
}
