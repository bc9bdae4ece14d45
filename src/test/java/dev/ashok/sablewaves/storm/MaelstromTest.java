/*
 * Tests the maelstrom feature end to end on a fixture game: forming under storm weather and
 * syncing to the player's client, pushing items, swimmers, boats and a physics craft, the client's
 * spray, roar and HUD warnings, the text wire format and its payload codec, the properties file,
 * the forming rules, and the per-kind push. The helpers forms, ocean, fields and along hold the
 * shared setup and checks. Tests that change the fixture's weather, shared config, terrain or
 * spawned entities put them back in finally blocks, because later tests run on the same game.
 */
package dev.ashok.sablewaves.storm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ashok.sablewaves.GameFixture;
import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;
import standin.World;

/** Maelstroms, and the rules they rest on. */
class MaelstromTest {
    /**
     * The fixture player's sea position, used as the reference for distance checks and as the spot
     * the player is returned to.
     */
    private static final double X = GameFixture.SEA_X, Z = GameFixture.SEA_Z;

    @Test
    void inAStormOneFormsNearThePlayerAtSeaIsSentLivesItsLifetimeAndIsCleared() throws Exception {
        Game game = GameFixture.game();
        MaelstromConfig cfg = MaelstromHooks.config();
        // MaelstromHooks.config() is the live shared config, so its rate is saved here and
        // restored in finally.
        double rate = cfg.rate;
        float rain = game.world.rainLevel, thunder = game.world.thunderLevel;
        // Full rain and thunder make a full storm; the old levels saved on the line above are
        // restored in finally.
        game.world.rainLevel = game.world.thunderLevel = 1f;
        try {
            // A rate of 50 makes forming likely within the 20,000-tick loop below, which stops as
            // soon as the field holds one.
            cfg.rate = 50;
            MaelstromField field = MaelstromHooks.fieldFor(game.server);
            for (int i = 0; i < 20_000 && field.isEmpty(); i++) game.tick();
            // The file must read rate=1.0 although rate is 50 in memory, so what is written is the
            // default, not the live value.
            assertTrue(Files.readString(GameFixture.configDir().resolve("sablewaves-maelstroms.properties"))
                    .contains("\nrate=1.0\n"), "the properties file is written with its defaults");
            assertEquals(1, field.active().size(), "one forms in the storm");
            Maelstrom m = field.active().get(0);
            double d = m.distanceTo(X, Z);
            assertTrue(d >= 90 && d < 220, "90..220 blocks from the player: " + d);
            assertEquals(1, MaelstromSync.current().size(), "it is sent to the player");
            // Compared with a 0.01 tolerance because the wire rounds coordinates to two decimals
            // (10.456 goes out as 10.46 in the wire test).
            assertEquals(m.centreX(), MaelstromSync.current().get(0).centreX(), 0.01);

            game.logout();
            assertTrue(MaelstromSync.isEmpty(), "logging out clears the client's copy");
            // Logged back in at sea so the ticks below run with a player present.
            game.login(X, GameFixture.SEA_Y, Z);

            // With rate 0 nothing new forms, so the only change to the field left is the
            // retirement.
            cfg.rate = 0;
            // Two ticks short of bornAt + lifetime: the first tick below must still find it alive
            // and the second must retire it.
            game.world.gameTime = m.bornAt() + m.lifetime() - 2L;
            game.tick();
            assertEquals(List.of(m), field.active(), "alive to the last tick of its lifetime");
            // Saved so the next check can show that retirement raises the revision by exactly one.
            int revision = field.revision();
            game.tick();
            assertTrue(field.isEmpty(), "retired when its lifetime ends");
            assertEquals(revision + 1, field.revision(), "retiring it is a change of the set");

            // Added by hand to show that unloading clears whatever is active, not only what
            // formed.
            field.active().add(Maelstrom.standard(X + 100, Z, (int) game.world.gameTime, true));
            game.unload();
            assertTrue(field.isEmpty(), "unloading the level clears the server's field");
            // After an unload fieldFor gives a new field object, so a field reference must not be
            // kept across unloads.
            assertNotSame(field, MaelstromHooks.fieldFor(game.server));
        } finally {
            cfg.rate = rate;
            game.world.rainLevel = rain;
            game.world.thunderLevel = thunder;
        }
    }

    @Test
    void inReachItCarriesWhatFloatsAndTheClientSeesHearsAndWarns() {
        Game game = GameFixture.game();
        double cx = 300.5, cz = 3000.5;
        int now = (int) game.world.gameTime;
        MaelstromField field = MaelstromHooks.fieldFor(game.server);
        // Born 1000 ticks back, so now equals bornAt + 1000, the time at which along() samples the
        // flow.
        Maelstrom m = Maelstrom.standard(cx, cz, now - 1000, true);
        field.active().add(m);
        // Sent straight away so the client holds its copy without waiting for a sync.
        MaelstromNetwork.sendTo(game.serverPlayer, MaelstromWire.encode(field.active()));
        // Each object sits about 15 blocks from the centre: 15 on an axis, or hypot(11, 11) ≈ 15.6
        // for the two placed diagonally.
        ItemEntity item = game.spawn(game.server, new ItemEntity(game.server, cx + 15, 62.5, cz, ItemStack.EMPTY));
        LivingEntity swimmer = game.spawn(game.server, new LivingEntity(game.server) {});
        swimmer.setPos(cx - 15, 62, cz);
        Boat loose = game.spawnBoat(game.server, cx, 62.9, cz - 15);
        Boat steered = game.spawnBoat(game.server, cx + 11, 62.9, cz + 11);
        // A ServerPlayer in the seat makes this boat player-steered, which the push must skip.
        new ServerPlayer(game.server).startRiding(steered);
        // Kept as this exact object so the assertSame below proves the motion vector was never
        // replaced.
        Vec3 push = new Vec3(0.1, 0, 0);
        steered.setDeltaMovement(push);
        ServerSubLevel craft = game.placeCraft(new Vec3(cx - 11, 62.5, cz - 11), 4, 2, 4,
                Blocks.OAK_PLANKS.defaultBlockState());
        // Spawned on the client level and ridden by the local player, so the client side must push
        // the player's own boat.
        Boat own = game.spawnBoat(game.client, cx, 62.9, cz + 15);
        game.player.startRiding(own);
        // Cleared so the checks see only the particles and sounds from the ticks below.
        game.client.particles().clear();
        game.client.sounds().clear();
        try {
            game.tick(5);
            for (Entity e : List.of(item, swimmer, loose, own)) {
                assertTrue(along(m, e.getX(), e.getZ(), e.getDeltaMovement().x, e.getDeltaMovement().z),
                        e + " is carried along the flow: " + e.getDeltaMovement());
            }
            assertSame(push, steered.getDeltaMovement(), "a boat a player steers is left alone");
            // The craft is a sub-level moved by physics, so its velocity is read from its physics
            // handle rather than from delta movement.
            Vector3d v = game.physics.getPhysicsHandle(craft).getLinearVelocity(new Vector3d());
            var box = craft.boundingBox();
            assertTrue(along(m, (box.minX() + box.maxX()) / 2, (box.minZ() + box.maxZ()) / 2, v.x, v.z),
                    "the craft is pushed along the flow: " + v);
            assertTrue(game.client.particles().stream().anyMatch(p -> p.what().equals("minecraft:splash")
                    && Math.hypot(p.x() - cx, p.z() - cz) < m.radius()), "spray over the maelstrom");
            game.tick(40); // the roar comes once every 40 ticks
            assertTrue(game.client.sounds().stream().anyMatch(
                    s -> s.what().equals("minecraft:block.bubble_column.whirlpool_inside")), "the roar inside it");

            game.player.stopRiding();
            // Standing 50, 15 and 0 blocks east of the centre must draw these three HUD lines,
            // from the distance warning to the eye.
            String[] lines = {"Maelstrom W  50m", "MAELSTROM  open water E", "The eye \u2014 calm water"};
            double[] east = {50, 15, 0};
            for (int i = 0; i < 3; i++) {
                // Moving the player also puts it where frame() draws the HUD for that spot.
                game.movePlayer(cx + east[i], 63, cz, 0f);
                game.frame();
                String line = lines[i];
                assertTrue(game.gui.drawn().stream().anyMatch(l -> l.text().equals(line)), line);
            }
        } finally {
            game.player.stopRiding();
            game.movePlayer(X, GameFixture.SEA_Y, Z, 0f);
            List.of(item, swimmer, loose, steered, own).forEach(Entity::discard);
            craft.remove();
            field.clear();
            MaelstromSync.clear();
        }
    }

    @Test
    void wireRoundTripsInAnyLocaleCapsItsEntriesAndSkipsBadOnes() {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma; the expected string shows the encoder
        // still uses points.
        Locale.setDefault(Locale.GERMANY);
        String wire;
        try {
            wire = MaelstromWire.encode(List.of(new Maelstrom(10.456, -20.5, 34, 7, 5, 6000, true),
                    new Maelstrom(1, 2, 10, 0, -3, 100, false)));
        } finally {
            Locale.setDefault(locale);
        }
        // Each entry is centre x, centre z, radius and max speed to two decimals, then bornAt,
        // lifetime and clockwise as 1 or 0, with entries joined by ';'.
        assertEquals("10.46,-20.50,34.00,7.00,5,6000,1;1.00,2.00,10.00,0.00,-3,100,0", wire);
        List<Maelstrom> back = MaelstromWire.decode(wire);
        assertEquals(List.of(10.46, -20.5, 34.0, 7.0, 5, 6000, true), fields(back.get(0)));
        assertEquals(List.of(1.0, 2.0, 10.0, 0.0, -3, 100, false), fields(back.get(1)));

        // Every entry but the last two breaks a rule: empty, unparsable, too few fields, radius 0
        // or 4097, speed -1 or 257, lifetime 0, NaN, a 3e7 centre, Infinity, or a fractional
        // bornAt. The kept ones are the bounds 4096, 256 and lifetime 1, and an entry whose eighth
        // field is ignored.
        List<Maelstrom> kept = MaelstromWire.decode(String.join(";", "", "a,b,c", "1,2,3,4,5,6", "1,2,0,1,0,9,1",
                "1,2,4097,1,0,9,1", "1,2,5,-1,0,9,1", "1,2,5,257,0,9,1", "1,2,5,1,0,0,1", "NaN,2,5,1,0,9,1",
                "3e7,2,5,1,0,9,1", "1,Infinity,5,1,0,9,1", "1,2,5,1,0.5,9,1", "x,2,5,1,0,9,1",
                "1,2,4096,256,0,1,1", "5,6,10,2,7,100,0,extra"));
        assertEquals(List.of(List.of(1.0, 2.0, 4096.0, 256.0, 0, 1, true), List.of(5.0, 6.0, 10.0, 2.0, 7, 100, false)),
                kept.stream().map(MaelstromTest::fields).toList());
        assertTrue(MaelstromWire.decode(null).isEmpty() && MaelstromWire.decode("").isEmpty());

        // Seventy entries encode to 64, and decoding 128 entries also keeps 64, so both directions
        // cap the list at 64.
        String full = MaelstromWire.encode(Collections.nCopies(70, Maelstrom.standard(0, 0, 0, true)));
        assertEquals(64, full.split(";").length);
        assertEquals(64, MaelstromWire.decode(full + ";" + full).size());

        // The payload goes out whole up to its bound, cut at it beyond, and a null as an empty field.
        for (String data : new String[] {full, "x".repeat(9000), null}) {
            FriendlyByteBuf buf = new FriendlyByteBuf();
            MaelstromPayload.CODEC.encode(buf, new MaelstromPayload(data));
            String got = MaelstromPayload.CODEC.decode(buf).data();
            // Up to 8192 characters come back whole, the 9000-character string comes back as its
            // first 8192, and null comes back as "".
            assertEquals(data == null ? "" : data.substring(0, Math.min(data.length(), 8192)), got);
        }
    }

    @Test
    void propertiesAreWrittenWithDefaultsAndReadBackClampedOrLeftAtDefaults(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("sablewaves-maelstroms.properties");
        // A first load in an empty directory creates the file.
        MaelstromConfig.loadOrCreate(dir);
        Map<String, String> written = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            if (line.contains("=") && !line.startsWith("#")) written.put(line.split("=")[0], line.split("=")[1]);
        }
        MaelstromConfig defaults = new MaelstromConfig();
        Map<String, String> expected = new HashMap<>();
        // Every public field of MaelstromConfig is read by reflection, so each public field must
        // appear in the file under its own name with its default.
        for (Field f : MaelstromConfig.class.getFields()) expected.put(f.getName(), String.valueOf(f.get(defaults)));
        assertEquals(expected, written, "every setting is written under its own name with its default");

        // Cases: the "#" line is skipped, " rate = 100 " is trimmed and clamped to 50, maxActive
        // 2.9 truncates to 2, sizeScale 0 clamps to 0.2, "abc" and "NaN" leave 1.0, "maybe" leaves
        // enabled true, "FALSE" reads as false, and the key-only and empty-key lines leave
        // warnings true. The CRLF endings must parse too.
        String text = "# rate=9\r\n rate = 100 \r\nmaxActive=2.9\nsizeScale=0\nstrengthScale=abc\ndowndraftScale=NaN\n"
                + "enabled=maybe\naffectShips=0\naffectItems=FALSE\nparticles=1\nwarnings\n=false\nsound=false\n";
        Files.writeString(file, text);
        MaelstromConfig c = MaelstromConfig.loadOrCreate(dir);
        assertEquals(List.of(50.0, 2, 0.2, 1.0, 1.0), List.of(c.rate, c.maxActive, c.sizeScale, c.strengthScale,
                c.downdraftScale), "clamped, truncated, or left at the default when unreadable");
        assertEquals(List.of(true, false, true, false, true, false, true, true), List.of(c.enabled, c.affectShips,
                c.affectBoats, c.affectItems, c.particles, c.sound, c.warnings, c.affectSwimmers));
        assertEquals(text, Files.readString(file), "an existing file is only read");

        Path broken = dir.resolve("broken");
        // A directory where the file should be makes the read fail, which must give the defaults.
        Files.createDirectories(broken.resolve("sablewaves-maelstroms.properties"));
        assertEquals(1.0, MaelstromConfig.loadOrCreate(broken).rate, "an unreadable file gives the defaults");
    }

    @Test
    void formingNeedsAStormAPlayerAtSeaDeepWaterFarFromShoreAFreeSlotAndTheCooldown() {
        Game game = GameFixture.game();
        ServerLevel level = game.server;
        World world = game.world;
        IntBinaryOperator ground = world.ground;
        World.ColumnBiome biomes = world.biome;
        MaelstromConfig cfg = new MaelstromConfig();
        cfg.rate = 50;
        OceanConditions storm = ocean(game, 1f, 1f), half = ocean(game, 1f, 0.675f), weak = ocean(game, 0.6f, 0f);
        try {
            // The planned chance, 1/36000 a tick at full storm times rate, a quarter of it at severity 0.675, none
            // at or below 0.35; every site is good in a deep sea without land.
            world.ground = (x, z) -> 39;
            world.biome = (x, z) -> Biomes.DEEP_OCEAN;
            int[] formed = new int[3];
            OceanConditions[] oceans = {storm, half, weak};
            for (int t = 0; t < 100_000; t++) {
                // A fresh field each tick, so neither the cooldown nor the active count limits
                // these counts.
                for (int k = 0; k < 3; k++) if (new MaelstromField().tick(level, oceans[k], cfg, t)) formed[k]++;
            }
            // 100,000 × 50 / 36,000 ≈ 138.9 expected at full storm, allowing 25% either way; about
            // 34.7 at 0.675, allowing 40%.
            double expected = 100_000 * cfg.rate / 36_000.0;
            assertEquals(expected, formed[0], expected * 0.25, "full storm");
            assertEquals(expected / 4, formed[1], expected / 4 * 0.4, "storm severity 0.675");
            assertEquals(0, formed[2], "below the storm floor");
            // Terrain goes back to the default coast before the checks that vary one condition at
            // a time.
            world.ground = ground;
            world.biome = biomes;

            int t = 0;
            while (!new MaelstromField().tick(level, storm, cfg, t)) assertTrue(++t < 200_000);
            int at = t;
            double[] spot = new double[2];
            // The placement offset depends only on the seed and the tick, so it can be recomputed
            // to find the site.
            MaelstromPlan.placeNear(level.getSeed(), at, spot);
            double siteX = game.serverPlayer.getX() + spot[0];
            assertTrue(forms(level, storm, cfg, at, 0, () -> {}), "the site on the default coast");
            assertFalse(forms(level, storm, cfg, at, 0, () -> cfg.rate = 0));
            cfg.rate = 50;
            assertFalse(forms(level, storm, cfg, at, 0, () -> cfg.maxActive = 0));
            cfg.maxActive = 32;
            // With maxActive at 32, 15 alive still forms and 16 does not, so the cap of 16 holds
            // whatever the config allows.
            assertTrue(forms(level, storm, cfg, at, 15, () -> {}));
            assertFalse(forms(level, storm, cfg, at, 16, () -> {}), "never more than 16 at once");
            assertFalse(forms(level, storm, cfg, at, 0, () -> game.serverPlayer.setSpectator(true)), "no one at sea");
            game.serverPlayer.setSpectator(false);
            // Ground at 52 fails and at 51 passes, a depth of 11 against 12 by the messages'
            // count.
            assertFalse(forms(level, storm, cfg, at, 0, () -> world.ground = (x, z) -> 52), "11 deep");
            assertTrue(forms(level, storm, cfg, at, 0, () -> world.ground = (x, z) -> 51), "12 deep");
            // Land starting 79 blocks east of the site blocks forming and land starting 81 blocks
            // east does not; for siteX 1234.7, near is 1313 and far is 1315.
            int near = (int) Math.floor(siteX) + 79, far = near + 2;
            assertFalse(forms(level, storm, cfg, at, 0, () -> world.ground = (x, z) -> x >= near ? 66 : 39),
                    "land under 80 blocks off");
            assertTrue(forms(level, storm, cfg, at, 0, () -> world.ground = (x, z) -> x >= far ? 66 : 39));
            world.ground = ground;

            MaelstromField field = new MaelstromField();
            assertTrue(field.tick(level, storm, cfg, at));
            // The same field cannot form again at the same tick because of its cooldown.
            assertFalse(field.tick(level, storm, cfg, at), "not again within the cooldown");
            // Searches from 2400 ticks on for a tick where chance allows forming, showing the
            // cooldown is over by then.
            int later = at + 2400;
            while (!new MaelstromField().tick(level, storm, cfg, later)) later++;
            assertTrue(field.tick(level, storm, cfg, later), "again once the cooldown is over");

            // Placement for each of 2000 ticks must fall 90 to 220 blocks from the player.
            for (int tick = 0; tick < 2000; tick++) {
                MaelstromPlan.placeNear(level.getSeed(), tick, spot);
                double d = Math.hypot(spot[0], spot[1]);
                assertTrue(d >= 90 && d < 220, "placed " + d + " off");
            }
        } finally {
            world.ground = ground;
            world.biome = biomes;
            game.serverPlayer.setSpectator(false);
        }
    }

    @Test
    void pushBlendsEachKindByItsGripAndCatchesOnlyWhatTheConfigWants() {
        Game game = GameFixture.game();
        ServerLevel level = game.server;
        Entity item = new ItemEntity(level, 0, 62, 0, ItemStack.EMPTY), boat = new Boat(level, 0, 62, 0);
        Entity player = new ServerPlayer(level), mob = new LivingEntity(level) {}, other = new Entity(level) {};
        List<Entity> kinds = List.of(item, boat, player, mob);
        // Grip per kind, in the order item, boat, player, mob.
        double[] grips = {0.55, 0.22, 0.12, 0.18};
        for (int i = 0; i < 4; i++) {
            Entity e = kinds.get(i);
            e.setDeltaMovement(0.5, 0.2, 0.1);
            // The asserted numbers fit a horizontal blend toward the flow divided by 20 (1.0 on x,
            // 0 on z) plus the vertical flow added as -2/20: for the item, x = 0.5 + 0.55 × (1.0 −
            // 0.5) = 0.775 and y = 0.2 − 0.1 = 0.1.
            assertTrue(MaelstromPush.apply(e, new double[] {20, -2, 0}, MaelstromPush.gripFor(e)));
            Vec3 v = e.getDeltaMovement();
            assertEquals(0.5 + 0.5 * grips[i], v.x, 1e-9, e.toString());
            assertEquals(0.1, v.y, 1e-9);
            assertEquals(0.1 - 0.1 * grips[i], v.z, 1e-9);
        }
        Vec3 before = boat.getDeltaMovement();
        // Zero or NaN flow must return false and leave the motion vector object as it was.
        assertFalse(MaelstromPush.apply(boat, new double[3], 0.5));
        assertFalse(MaelstromPush.apply(boat, new double[] {Double.NaN, 0, 1}, 0.5));
        assertSame(before, boat.getDeltaMovement(), "no flow, no change");

        mob.startRiding(boat);
        Boat steered = new Boat(level, 0, 62, 0);
        player.startRiding(steered);
        // A mob at the helm does not count as player-steered, and a player itself is no steered
        // vessel.
        assertFalse(MaelstromPush.steeredByPlayer(boat), "a mob at the helm is no player");
        assertTrue(MaelstromPush.steeredByPlayer(steered));
        assertFalse(MaelstromPush.steeredByPlayer(player));

        MaelstromConfig cfg = new MaelstromConfig();
        // The default config catches all four kinds but never a plain Entity.
        assertEquals(List.of(true, true, true, true, false), kinds(cfg, item, boat, player, mob, other));
        cfg.affectItems = cfg.affectBoats = cfg.affectSwimmers = false;
        // Turning off items, boats and swimmers also drops the player and the mob, so both are
        // caught only as swimmers.
        assertEquals(List.of(false, false, false, false, false), kinds(cfg, item, boat, player, mob, other));
    }

    private static List<Boolean> kinds(MaelstromConfig cfg, Entity... entities) {
        return Arrays.stream(entities).map(e -> MaelstromPush.wanted(e, cfg)).toList();
    }

    /** Whether a fresh field holding {@code alive} live maelstroms forms one more at {@code tick} after {@code set}. */
    private static boolean forms(ServerLevel level, OceanConditions ocean, MaelstromConfig cfg, int tick, int alive,
                                 Runnable set) {
        MaelstromField field = new MaelstromField();
        // Placeholders born at this tick, so they are alive when the field ticks; set runs after
        // they are added.
        for (int i = 0; i < alive; i++) field.active().add(Maelstrom.standard(0, 0, tick, true));
        set.run();
        return field.tick(level, ocean, cfg, tick);
    }

    /** An ocean updated under the given weather. */
    private static OceanConditions ocean(Game game, float rain, float thunder) {
        // The weather is set only while the ocean updates at tick 0, so the ocean keeps the
        // conditions it computed then and the fixture's weather is left unchanged.
        float r = game.world.rainLevel, th = game.world.thunderLevel;
        game.world.rainLevel = rain;
        game.world.thunderLevel = thunder;
        OceanConditions ocean = new OceanConditions(SableWavesMod.config());
        ocean.updateAt(game.server, 0);
        game.world.rainLevel = r;
        game.world.thunderLevel = th;
        return ocean;
    }

    private static List<Object> fields(Maelstrom m) {
        // Same order as the wire fields, so the lists compare directly with the decoded values.
        return List.of(m.centreX(), m.centreZ(), m.radius(), m.maxSpeed(), m.bornAt(), m.lifetime(), m.clockwise());
    }

    /** Whether a horizontal motion at (x, z) runs with the maelstrom's flow there. */
    private static boolean along(Maelstrom m, double x, double z, double vx, double vz) {
        double[] flow = new double[3];
        m.flowAt(x, z, m.bornAt() + 1000, flow);
        // True when the motion is within 60 degrees of the flow (the dot product is over half the
        // product of the lengths); zero motion gives false. flow[1] is vertical and ignored.
        return vx * flow[0] + vz * flow[2] > 0.5 * Math.hypot(vx, vz) * Math.hypot(flow[0], flow[2]);
    }
}
