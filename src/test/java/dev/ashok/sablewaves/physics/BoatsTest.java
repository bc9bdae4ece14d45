/*
 * Tests that boats in sea water are moved by the waves each tick, and which boats are left alone.
 * Five boats are spawned in one world, some steered and some given a fixed push, and then forty
 * game ticks are run. An unsteered boat at sea must change its motion almost every tick and settle
 * at the wave height. A server-steered boat, a boat over a land biome and a client boat steered by
 * no one here must keep the push exactly. The world biome and the oceans-only switch are shared
 * with other tests, so both are saved first and put back in the finally block.
 */
package dev.ashok.sablewaves.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ashok.sablewaves.GameFixture;
import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.ocean.OceanStateManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.World;

/** Boats ride the waves, through EntityTickEvent.Post and BoatWaveHooks. */
class BoatsTest {
    @Test
    void unsteeredAndOwnBoatsRideWhileSteeredAndInlandOnesKeepTheirMotion() {
        // Saved so the finally block can restore the shared world and config for later tests.
        Game game = GameFixture.game();
        WavesConfig cfg = SableWavesMod.config();
        World.ColumnBiome biomes = game.world.biome;
        boolean onlyOceans = cfg.wavesOnlyInOceans;
        // Sea water under a land biome from z 1000 on.
        game.world.biome = (x, z) -> z >= 1000 ? Biomes.PLAINS : World.shoreBiome(x, z);
        cfg.wavesOnlyInOceans = true;
        // A push is given to the boats that should be left alone: if a wave step touched them,
        // their motion would no longer equal it exactly.
        Vec3 push = new Vec3(0.1, 0, 0);
        // Spawned at 63.4, above the water, so the check below can see it bob down to the wave
        // height.
        Boat drifting = game.spawnBoat(game.server, 150.5, 63.4, 300.5);
        Boat steered = game.spawnBoat(game.server, 150.5, 62.9, 400.5);
        Boat inland = game.spawnBoat(game.server, 150.5, 62.9, 1000.5);
        Boat empty = game.spawnBoat(game.client, 150.5, 62.9, 500.5);
        Boat own = game.spawnBoat(game.client, 150.5, 62.9, 600.5);
        try {
            // A fresh server player takes the helm, so this boat counts as steered on the server.
            new ServerPlayer(game.server).startRiding(steered);
            game.player.startRiding(own);
            // Drifting and own are not pushed, since their motion is expected to change anyway.
            for (Boat b : List.of(steered, inland, empty)) b.setDeltaMovement(push);

            // The motions are stored as strings, so each set's size counts the distinct motions
            // seen over the 40 ticks.
            Set<String> driftMotions = new HashSet<>();
            Set<String> ownMotions = new HashSet<>();
            for (int i = 0; i < 40; i++) {
                game.tick();
                driftMotions.add(drifting.getDeltaMovement().toString());
                ownMotions.add(own.getDeltaMovement().toString());
            }
            // At least 36 of the 40 ticks must give a new motion; a boat left alone would repeat
            // one value.
            assertTrue(driftMotions.size() > 35, "an unsteered boat's motion changes tick by tick");
            Vec3 d = drifting.getDeltaMovement();
            assertTrue(Math.abs(d.x) + Math.abs(d.z) > 1e-4, "it drifts: " + d);
            OceanConditions ocean = OceanStateManager.get(game.server);
            // The expected height is the same sum the wave code is meant to follow: the wave
            // elevation at the boat, scaled by the shoal factor at depth 6.0 and the total
            // amplitude, plus the tide, added to 62.885.
            double target = 62.885 + ocean.waveElevation(drifting.getX(), drifting.getZ())
                    * OceanConditions.shoalFactor(6.0, ocean.totalAmplitude()) + ocean.tideOffset();
            assertEquals(target, drifting.getY(), 0.25, "it has bobbed from 63.4 to the wave height");

            assertEquals(push, steered.getDeltaMovement(), "a player-steered boat is left alone on the server");
            assertEquals(push, inland.getDeltaMovement(), "outside a sea biome a boat keeps its motion");
            assertEquals(push, empty.getDeltaMovement(), "on the client a boat not steered here is left alone");
            // A lower bar than the drifting boat's 35, though the player's own client boat must
            // still be moved on most ticks.
            assertTrue(ownMotions.size() > 30, "the local player's own boat is moved on the client");
        } finally {
            // The local player is dismounted and moved back to the usual sea spot so later tests
            // start from the same place.
            game.player.stopRiding();
            game.movePlayer(GameFixture.SEA_X, GameFixture.SEA_Y, GameFixture.SEA_Z, 0f);
            List.of(drifting, steered, inland, empty, own).forEach(Boat::discard);
            game.world.biome = biomes;
            cfg.wavesOnlyInOceans = onlyOceans;
        }
    }
}
