/*
 * Runs with the classes of both ProtoManly's Weather and Weather 2 present, and checks which mod's
 * wind reaches the ocean and whether the hull receives that wind. Wind values are written into
 * WindEngine's public static fields by reflection and put back in finally, because the running
 * game is shared with later tests.
 */
package dev.ashok.sablewaves.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import dev.ashok.sablewaves.GameFixture;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.ocean.OceanStateManager;
import dev.ashok.sablewaves.physics.WaveForceEngine;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import standin.Game;

/** The weather integrations with ProtoManly's Weather's and Weather 2's stand-ins both on the classpath. */
class PmWeatherInstalledTest {
    private static final String WIND = "dev.protomanly.pmweather.weather.WindEngine";

    @Test
    void pmWeatherWinsOverWeather2AndIsCapped() throws Exception {
        Game game = GameFixture.game();
        assertTrue(GameFixture.log().stream().anyMatch(l -> l.contains("ProtoManly's Weather detected")));
        assertTrue(GameFixture.log().stream().anyMatch(l -> l.contains("Weather, Storms & Tornadoes detected")));
        Class<?> wind = Class.forName(WIND);
        // The original values are kept so they can be restored afterwards.
        Object x = wind.getField("windX").get(null), z = wind.getField("windZ").get(null);
        try {
            wind.getField("windX").set(null, 300.0);  // x pmweatherWindScale 0.45 = (135, 180), 225 m/s
            wind.getField("windZ").set(null, 400.0);
            game.tick(3);
            OceanConditions ocean = OceanStateManager.get(game.server);
            // The ocean wind carries a rogue-sea boost of 1 + 0.5 × rogueFactor, so both expected
            // components are scaled by it. The scaled wind (135, 180) has a length of 225, so
            // capping it at 40 gives 40 × 0.6 and 40 × 0.8.
            double boost = 1 + 0.5 * ocean.rogueFactor();
            // pmweatherWindCap 40 keeps the bearing: (24, 32); Weather 2 would blow toward -X.
            assertEquals(24 * boost, ocean.windX(), 1e-6);
            assertEquals(32 * boost, ocean.windZ(), 1e-6);
        } finally {
            wind.getField("windX").set(null, x);
            wind.getField("windZ").set(null, z);
        }
    }

    @Test
    void hullWindIsLeftToPmWeatherWhenSoSet() {
        Game game = GameFixture.game();
        // A fresh config with waves and currents off, with a hand-supplied external wind of 10
        // along +X, so that wind is the force under test.
        WavesConfig cfg = new WavesConfig();
        cfg.wavesEnabled = false;
        cfg.currentsEnabled = false;
        OceanConditions sea = new OceanConditions(cfg);
        sea.supplyExternalWind(10, 0);
        sea.updateAt(game.server, 10);
        ServerSubLevel craft = game.placeCraft(new Vec3(120.5, 63, 400.5), 8, 3, 4, Blocks.OAK_PLANKS.defaultBlockState());
        RigidBodyHandle handle = game.physics.getPhysicsHandle(craft);
        WaveForceEngine engine = new WaveForceEngine(cfg);

        engine.apply(game.server, craft, handle, sea, 0.05);
        // With the config's default pmweatherHandlesHullWind the engine adds no velocity; clearing
        // that setting lets the same wind push the hull toward +X.
        assertEquals(new Vector3d(), handle.getLinearVelocity(new Vector3d()));
        cfg.pmweatherHandlesHullWind = false;
        engine.apply(game.server, craft, handle, sea, 0.05);
        assertTrue(handle.getLinearVelocity(new Vector3d()).x > 0);
    }
}
