/*
 * Drives the Weather 2 and TFC calendar classes through their public static fields by reflection,
 * and checks how their wind, storm cells and month reach the ocean, the sails and the tide clock.
 * Test crafts are plank hulls with the top layers cleared, optionally carrying a wool mast, and
 * they are compared by linear velocity. Each test restores the fields it changed in finally,
 * because all tests share one running game.
 */
package dev.ashok.sablewaves.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import dev.ashok.sablewaves.GameFixture;
import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.ocean.OceanStateManager;
import dev.ashok.sablewaves.physics.SailEngine;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import standin.Game;

/** The weather integrations with Weather 2's and TFC's calendar stand-ins on the classpath (their state is set by reflection). */
class Weather2InstalledTest {
    private static final String WIND = "weather2.weathersystem.wind.WindManager";
    private static final String CALENDAR = "net.dries007.tfc.util.calendar.Calendars";

    private static Object get(String cls, String field) throws Exception {
        return Class.forName(cls).getField(field).get(null);
    }

    private static void set(String cls, String field, Object value) throws Exception {
        Class.forName(cls).getField(field).set(null, value);
    }

    /** An 8 x 5 x 4 plank hull whose top three layers are cleared; with a sail, a 2-wide wool mast across Z. */
    private static ServerSubLevel craft(Game game, Vec3 at, boolean sail) {
        ServerSubLevel craft = game.placeCraft(at, 8, 5, 4, Blocks.OAK_PLANKS.defaultBlockState());
        BoundingBox3ic p = craft.getPlot().getBoundingBox();
        for (int x = p.minX(); x <= p.maxX(); x++)
            for (int y = p.maxY() - 2; y <= p.maxY(); y++)
                for (int z = p.minZ(); z <= p.maxZ(); z++) {
                    // The mast fills all three cleared layers at x = minX + 3, on z = minZ + 1 and
                    // minZ + 2.
                    boolean mast = sail && x == p.minX() + 3 && (z == p.minZ() + 1 || z == p.minZ() + 2);
                    game.setBlock(new BlockPos(x, y, z), (mast ? Blocks.WHITE_WOOL : Blocks.AIR).defaultBlockState());
                }
        return craft;
    }

    private static Vector3d velocity(Game game, ServerSubLevel craft) {
        return game.physics.getPhysicsHandle(craft).getLinearVelocity(new Vector3d());
    }

    @Test
    void weather2WindAndStormCellDriveTheOceanAndTheSails() throws Exception {
        Game game = GameFixture.game();
        assertTrue(GameFixture.log().stream().anyMatch(l -> l.contains("Weather, Storms & Tornadoes detected")));
        Object speed = get(WIND, "windSpeed"), angle = get(WIND, "windAngle");
        try {
            set(WIND, "windSpeed", 4f);    // x weather2WindScale 20 = 80, over weather2WindCap 40
            set(WIND, "windAngle", 270f);  // bearing 270: toward +X
            Vec3 at = new Vec3(120.5, 63, 300.5);
            // Two crafts are placed at the same point, one with a mast, so the difference in their
            // velocities isolates the sail's push from forces acting on both hulls.
            ServerSubLevel sailing = craft(game, at, true), bare = craft(game, at, false);
            game.tick(20);
            OceanConditions ocean = OceanStateManager.get(game.server);
            double boost = 1 + 0.5 * ocean.rogueFactor();
            // 80 m/s capped to 40 along +X, times the rogue boost, with no Z component.
            assertEquals(40 * boost, ocean.windX(), 1e-6);
            assertEquals(0, ocean.windZ(), 1e-6);
            double push = velocity(game, sailing).x - velocity(game, bare).x;
            assertTrue(push > 0.4, "sails pushed downwind by " + push);

            set(WIND, "windSpeed", 0.1f);  // 2 m/s: too light to raise a storm itself
            game.tick(2);
            assertEquals(0.4, ocean.stormFactor(), 1e-9);  // the cell at (96, -64), stage 2 of 5
        } finally {
            set(WIND, "windSpeed", speed);
            set(WIND, "windAngle", angle);
        }
    }

    /**
     * Clears the player's chat, right-clicks the clock as the server player, and returns the last
     * chat line, trimmed.
     */
    private static String tideKind(Game game, BlockPos clock) {
        game.serverPlayer.chat().clear();
        game.rightClickBlock(game.server, game.serverPlayer, clock);
        List<?> chat = game.serverPlayer.chat();
        return ((net.minecraft.network.chat.Component) chat.get(chat.size() - 1)).getString().trim();
    }

    @Test
    void tfcMonthSetsSpringNeapAndTheTideClocksMoon() throws Exception {
        Game game = GameFixture.game();
        Object ticks = get(CALENDAR, "calendarTicks"), days = get(CALENDAR, "daysInMonth");
        long dayTime = game.world.dayTime;
        try {
            set(CALENDAR, "daysInMonth", 8);
            game.world.dayTime = 0;  // vanilla moon: full, a spring tide
            WavesConfig cfg = SableWavesMod.config();
            OceanConditions sea = new OceanConditions(cfg);
            set(CALENDAR, "calendarTicks", 0L);
            // With 8-day months, calendar tick 0 is taken as full moon, so the offset read here
            // must equal the full spring amplitude.
            sea.updateAt(game.server, 0);
            double spring = sea.tideOffset();
            set(CALENDAR, "calendarTicks", 2 * 24000L);  // a quarter of the month: neap
            sea.updateAt(game.server, 0);
            assertEquals(cfg.springTideAmplitude, spring, 1e-9);
            // Two days of eight is a quarter of the month, so the offset must be the spring value
            // scaled by neapFraction.
            assertEquals(cfg.neapFraction * spring, sea.tideOffset(), 1e-9);

            BlockPos clock = new BlockPos(-4, 67, 600);
            game.setBlock(clock, BuiltInRegistries.BLOCK.get(
                    ResourceLocation.fromNamespaceAndPath("sablewaves", "tide_clock")).defaultBlockState());
            // The clock follows the TFC month, day 2 of 8, rather than the vanilla full moon at
            // dayTime 0.
            assertEquals("neap tide", tideKind(game, clock));
            set(CALENDAR, "calendarTicks", 4 * 24000L);  // TFC: full moon again
            game.world.dayTime = 2 * 24000L;              // vanilla: a quarter moon
            assertEquals("spring tide", tideKind(game, clock));
            set(CALENDAR, "daysInMonth", 0);              // a month of no days: the vanilla moon
            // With no days in the month the clock falls back to the vanilla quarter moon and reads
            // neap.
            assertEquals("neap tide", tideKind(game, clock));
        } finally {
            set(CALENDAR, "calendarTicks", ticks);
            set(CALENDAR, "daysInMonth", days);
            game.world.dayTime = dayTime;
        }
    }

    @Test
    void windIsCappedKeepingItsBearingForTheSeaAndTheSails() throws Exception {
        Game game = GameFixture.game();
        Object speed = get(WIND, "windSpeed"), angle = get(WIND, "windAngle");
        WavesConfig cfg = new WavesConfig();
        // Rogue seas are off, so wind values carry no boost and can be compared exactly.
        cfg.rogueSeasEnabled = false;
        OceanConditions sea = new OceanConditions(cfg);
        double[] out = new double[3];
        try {
            set(WIND, "windSpeed", 2.5f);  // x 20 = 50 m/s
            set(WIND, "windAngle", 0f);    // toward +Z
            cfg.weather2WindCap = 25;
            // Each check calls ExternalWeather.apply for a sample point, then updateAt, before
            // reading the sea's wind and storm.
            ExternalWeather.apply(game.server, cfg, sea, 120.5, 75, 0.5, out);
            sea.updateAt(game.server, 10);
            assertEquals(0, sea.windX(), 1e-9);
            // 50 m/s along +Z with a cap of 25 keeps the bearing, giving (0, 25).
            assertEquals(25, sea.windZ(), 1e-9);
            cfg.weather2WindCap = 0;               // never below 1 m/s
            cfg.weather2StormInfluence = 5;        // influence held to 2: stage 2 of 5 gives 0.8
            ExternalWeather.apply(game.server, cfg, sea, 120.5, 75, 0.5, out);
            sea.updateAt(game.server, 10);
            assertEquals(1, sea.windZ(), 1e-9);
            assertEquals(0.8, sea.stormFactor(), 1e-9);

            set(WIND, "windAngle", 270f);  // toward +X, across the mast
            ServerSubLevel craft = craft(game, new Vec3(120.5, 63, 900.5), true);
            RigidBodyHandle handle = game.physics.getPhysicsHandle(craft);
            SailEngine sails = new SailEngine(cfg);
            double[] dv = new double[2];
            double[] caps = {100, 10};
            // Each pass sets a cap, zeroes the velocity and runs one 0.05 s sail step on the same
            // craft. The test expects the push to scale with the capped wind: 50 against 10 gives
            // a factor of 5.
            for (int i = 0; i < 2; i++) {
                cfg.weather2WindCap = caps[i];
                handle.setLinearVelocity(new Vector3d());
                sails.apply(game.server, craft, handle, sea, craft.logicalPose(), new Vector3d(), new Vector3d(),
                        craft.getMassTracker().getMass(), 0.05, false);
                dv[i] = velocity(game, craft).x;
            }
            assertTrue(dv[1] > 0);
            assertEquals(5 * dv[1], dv[0], 1e-9);  // 50 m/s passes a cap of 100; a cap of 10 holds it to 10
        } finally {
            set(WIND, "windSpeed", speed);
            set(WIND, "windAngle", angle);
        }
    }

    @Test
    void aFailingCallSwitchesWeather2OffAndTheSeaKeepsItsOwnWind() throws Exception {
        Game game = GameFixture.game();
        // Fetches the server-side weather manager and its storms list by reflection, so a cell can
        // be inserted directly.
        Object manager = Class.forName("weather2.ServerTickHandler").getMethod("getWeatherManagerFor",
                net.minecraft.world.level.Level.class).invoke(null, game.server);
        @SuppressWarnings("unchecked")
        List<Object> storms = (List<Object>) manager.getClass().getField("storms").get(manager);
        // A cell with no position: the stand-in's storm search throws on it.
        Object broken = Class.forName("weather2.weathersystem.storm.StormObject")
                .getConstructor(Vec3.class, int.class).newInstance(null, 3);
        // The private static available flag is opened so that finally can switch the bridge back
        // on for later tests.
        Field available = Weather2Bridge.class.getDeclaredField("available");
        available.setAccessible(true);
        storms.add(broken);
        try {
            // A few ticks let the bridge's sampling reach the bad cell; it must turn itself off
            // and log the failure.
            game.tick(3);
            assertFalse(Weather2Bridge.isAvailable());
            assertTrue(GameFixture.log().stream().anyMatch(l -> l.contains("weather2 sampling failed")));
            OceanConditions ocean = OceanStateManager.get(game.server);
            // The ocean's wind must equal what its own model gives at the same time, with no
            // Weather 2 input.
            OceanConditions own = new OceanConditions(SableWavesMod.config());
            own.updateAt(game.server, ocean.time());
            assertEquals(own.windX(), ocean.windX(), 1e-9);
            assertEquals(own.windZ(), ocean.windZ(), 1e-9);
            // Removing the cell does not bring the bridge back; the reflective reset in finally is
            // what turns it back on.
            storms.remove(broken);
            game.tick(2);
            assertFalse(Weather2Bridge.isAvailable());  // off for the rest of the session
        } finally {
            // The cell is removed again here in case an assertion failed before the earlier
            // removal.
            storms.remove(broken);
            available.set(null, true);
        }
    }
}
