/*
 * Tests the forces the mod puts on Sable craft at sea and the effects it throws, all on one shared
 * game. Plank hulls are placed with the craft helper, stepped by the physics engine or by whole
 * game ticks, and judged by their linear velocity, the particles and sounds recorded on the
 * server, the log and the chat. Some tests instead build their own config with a WaveForceEngine,
 * SailEngine or OceanEffects and call it directly. Before each test the shared config is copied
 * aside and the recorded effects cleared; after it, every craft is removed and the config,
 * weather, ground, player and maelstrom switch are put back.
 */
package dev.ashok.sablewaves.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dev.ashok.sablewaves.GameFixture;
import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.client.WaveOverlayRenderer;
import dev.ashok.sablewaves.net.WakeSnapshot;
import dev.ashok.sablewaves.net.WakeStore;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.ocean.OceanStateManager;
import dev.ashok.sablewaves.storm.MaelstromHooks;
import dev.ashok.sablewaves.visual.OceanEffects;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.Vec3;
import standin.Game;
import standin.World;

/** Sea forces, sails, crest spray and shore breakers, wakes; the rules under them. */
class ShipsTest {
    /**
     * One physics step in seconds, used both to step the engine and to turn expected impulses into
     * velocity changes.
     */
    private static final double DT = 0.05;
    private static final BlockState PLANKS = Blocks.OAK_PLANKS.defaultBlockState();
    private static final BlockState WOOL = Blocks.WHITE_WOOL.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final Game game = GameFixture.game();
    private final WavesConfig cfg = SableWavesMod.config();
    /**
     * A copy of the shared config taken before each test, so settings a test changes can be put
     * back after it.
     */
    private final WavesConfig saved = new WavesConfig();
    private final List<ServerSubLevel> crafts = new ArrayList<>();
    /**
     * Read when the test instance is made; JUnit makes one instance per test method, so this is
     * the value in force before each test.
     */
    private final boolean maelstroms = MaelstromHooks.config().enabled;

    /**
     * The recorded particles, sounds and chat are cleared, so every assertion sees only what this
     * test caused.
     */
    @BeforeEach
    void clearRecords() {
        GameFixture.copyConfig(cfg, saved);
        game.server.particles().clear();
        game.server.sounds().clear();
        game.serverPlayer.chat().clear();
    }

    @AfterEach
    void restore() {
        // Craft are removed first, so none of them stays in the shared physics world for the next
        // test.
        crafts.forEach(ServerSubLevel::remove);
        GameFixture.copyConfig(saved, cfg);
        game.world.rainLevel = game.world.thunderLevel = 0f;
        game.world.ground = World::shoreGround;
        game.movePlayer(GameFixture.SEA_X, GameFixture.SEA_Y, GameFixture.SEA_Z, 0f);
        MaelstromHooks.config().enabled = maelstroms;
    }

    /** A plank hull whose centre of mass sits at (x, y, z). */
    private ServerSubLevel craft(double x, double y, double z, int lenX, int lenY, int lenZ) {
        ServerSubLevel c = game.placeCraft(new Vec3(x, y, z), lenX, lenY, lenZ, PLANKS);
        crafts.add(c);
        return c;
    }

    private RigidBodyHandle handle(ServerSubLevel c) {
        return game.physics.getPhysicsHandle(c);
    }

    private Vector3d velocity(ServerSubLevel c) {
        // A new vector is filled on each call, so the value a caller holds does not change with
        // later steps.
        return handle(c).getLinearVelocity(new Vector3d());
    }

    /**
     * A block position in plot space, offset from the minimum corner of the craft's plot; setBlock
     * on it changes the craft itself.
     */
    private BlockPos plot(ServerSubLevel c, int dx, int dy, int dz) {
        var b = c.getPlot().getBoundingBox();
        return new BlockPos(b.minX() + dx, b.minY() + dy, b.minZ() + dz);
    }

    private OceanConditions ocean() {
        return OceanStateManager.get(game.server);
    }

    /** Particle counts by type sent within the given distance of (x, z). */
    private Map<String, Integer> particlesNear(double x, double z, double within) {
        // A TreeMap keeps the types sorted, so failure messages read the same on every run and an
        // empty result equals Map.of().
        Map<String, Integer> out = new TreeMap<>();
        for (Level.Effect e : game.server.particles()) {
            // Distance is measured on x and z only, so spray thrown high above the point still
            // counts.
            if (Math.hypot(e.x() - x, e.z() - z) <= within) out.merge(e.what(), e.count(), Integer::sum);
        }
        return out;
    }

    // ------------------------------------------------------------ sea forces

    @Test
    void craftAtSeaRidesTheWavesAndOneOnLandFeelsNone() {
        ServerSubLevel sea = craft(120, 63.5, 300, 3, 3, 3); // keel at 62, below the 62.9 surface
        ServerSubLevel land = craft(-50, 67.5, 300, 3, 3, 3);
        // One step of DT is enough: any force acting shows up as a nonzero velocity.
        game.physics.step(DT);

        Vector3d v = velocity(sea);
        // A 3 x 3 hull is sampled in one column, at its centre: buoyancy follows the wave there.
        double eta = ocean().waveElevation(120, 300);
        // The wave elevation is nonzero and the vertical velocity has the same sign, e.g. a crest
        // above the rest level pushes the hull up.
        assertTrue(eta != 0 && Math.signum(v.y) == Math.signum(eta), "vy " + v.y + " wave " + eta);
        assertTrue(Math.hypot(v.x, v.z) > 1e-4, "current, wind and orbital drag: " + v);
        // With the config as saved, a craft in the air over land gets no force at all, not even a
        // tiny one.
        assertEquals(new Vector3d(), velocity(land));
    }

    @Test
    void airborneWindAndCurrentWithoutWavesActAlone() {
        // With this set, wind acts on the craft over land; it is the only force there, so vy stays
        // exactly 0 and vx and vz follow the sign of the wind.
        cfg.windAffectsAirborne = true;
        ServerSubLevel land = craft(-50, 67.5, 600, 3, 3, 3);
        game.physics.step(DT);
        Vector3d v = velocity(land);
        assertEquals(0.0, v.y);
        assertEquals(Math.signum(ocean().windX()), Math.signum(v.x), "" + v);
        assertEquals(Math.signum(ocean().windZ()), Math.signum(v.z), "" + v);

        // With waves off and the wind force at zero, only the current can move the hull at sea.
        cfg.wavesEnabled = false;
        cfg.windForceCoefficient = 0;
        ServerSubLevel sea = craft(120, 63.5, 600, 3, 3, 3);
        game.physics.step(DT);
        Vector3d s = velocity(sea);
        assertEquals(0.0, s.y, "no buoyancy without waves");
        assertTrue(Math.hypot(s.x, s.z) > 1e-5, "the current still drags: " + s);
    }

    @Test
    void buoyancyImpulseIsCappedByMaxAccelerationG() {
        // A private config and ocean, so only buoyancy acts and the same sea state is used for
        // both applies.
        WavesConfig c = new WavesConfig();
        c.currentsEnabled = false;
        c.windForceCoefficient = 0;
        c.sailsEnabled = false;
        c.waveIntensity = 3;
        c.maxAccelerationG = 100;
        OceanConditions sea = new OceanConditions(c);
        sea.updateAt(game.server, 1234.5);
        WaveForceEngine engine = new WaveForceEngine(c);
        ServerSubLevel hull = craft(120, 63.5, 900, 3, 3, 3); // one sample column
        RigidBodyHandle h = handle(hull);

        // First apply with a cap of 100 g, high enough that buoyancy at intensity 3 goes past the
        // later limit.
        engine.apply(game.server, hull, h, sea, DT);
        double free = velocity(hull).y;
        c.maxAccelerationG = 0.01;
        // Both velocities are zeroed before the second apply, so capped is the change from this
        // step alone.
        h.setLinearVelocity(new Vector3d());
        h.setAngularVelocity(new Vector3d());
        engine.apply(game.server, hull, h, sea, DT);
        double capped = velocity(hull).y;

        // With a cap of 0.01 g over one 0.05 s step the limit is 11 × 0.01 × 0.05 = 0.0055.
        double limit = 11.0 * 0.01 * DT; // cap m * 11 * g, as a velocity change over one step
        assertTrue(Math.abs(free) > limit, "uncapped " + free);
        assertEquals(Math.signum(free) * limit, capped, 1e-12);
    }

    /** Fetch is probed at the sea's surface: a swimmer, a crew on deck and the overlay share it; land upwind shortens it. */
    @Test
    void fetchIsTheOpenWaterUpwindWhateverTheHeight() {
        double[] fetch = new double[3];
        for (int i = 0; i < 3; i++) {
            // The first pass puts the player in the water at 62.5; the next two put them on a deck
            // at 65.
            game.movePlayer(400.5, i == 0 ? 62.5 : 65, 2100.5, 0f); // swimming, then on a deck
            game.tick();
            // The third pass reads the overlay renderer's ocean instead of the server's, to check
            // that it agrees.
            fetch[i] = i < 2 ? ocean().fetchFactor() : WaveOverlayRenderer.activeOcean().fetchFactor();
        }
        // All three must read 1.0, the full factor for open water with no land upwind.
        assertEquals(List.of(1.0, 1.0, 1.0), List.of(fetch[0], fetch[1], fetch[2]), "swimmer, deck, overlay");

        // An island 30 blocks upwind.
        double wx = ocean().windX(), wz = ocean().windZ(), len = Math.hypot(wx, wz);
        double ix = 400.5 - 30 * wx / len, iz = 2100.5 - 30 * wz / len;
        // A round island of radius 10 rising to 66; the 0.5 measures from each block column's
        // centre.
        game.world.ground = (x, z) -> Math.hypot(x + 0.5 - ix, z + 0.5 - iz) < 10 ? 66 : World.shoreGround(x, z);
        game.tick();
        // One tick re-probes the fetch; the island must cut it below 0.6.
        assertTrue(ocean().fetchFactor() < 0.6, "sheltered: " + ocean().fetchFactor());
    }

    // ----------------------------------------------------------------- sails

    @Test
    void woolOnThePlotPushesTheCraftWithTheWind() {
        // Debug logging is turned on so the sail scan line can be checked in the log.
        cfg.sailDebugLogging = true;
        // Aloft over the sea, so nothing but the sails acts. Top layer cleared, then a wool sail
        // in a row along z: a plane whose faces look along x.
        ServerSubLevel ship = craft(120, 90, 1200, 6, 3, 3);
        for (int x = 0; x < 6; x++) for (int z = 0; z < 3; z++) game.setBlock(plot(ship, x, 2, z), AIR);
        // Three wool blocks at x 2 in the emptied top layer form one plane along z.
        for (int z = 0; z < 3; z++) game.setBlock(plot(ship, 2, 2, z), WOOL);
        game.physics.step(DT);

        Vector3d v = velocity(ship);
        double mass = ship.getMassTracker().getMass();
        // Three canvas blocks give an impulse of 0.5 × 3.0 × windX over one step; dividing by the
        // mass gives the velocity change along x.
        assertEquals(0.5 * 3.0 * ocean().windX() * DT / mass, v.x, 1e-12);
        assertEquals(0.0, v.z, 1e-15);
        // The plot count is the whole 6 × 3 × 3 hull, 54 blocks, air included.
        assertTrue(GameFixture.log().contains("[sablewaves] Sail scan: 3.0 canvas (east/west-facing 3.0,"
                + " north/south-facing 0.0, loose 0.0), 0 buried, plot 54 blocks."), "scan line");

        cfg.sailsEnabled = false;
        // The velocity is cleared, so after the next step it must be exactly zero with sails off,
        // since nothing else acts aloft.
        handle(ship).setLinearVelocity(new Vector3d());
        game.physics.step(DT);
        assertEquals(new Vector3d(), velocity(ship));
    }

    /** A sail block of another mod: named like a sail, with a "facing". */
    static final class FacingSail extends Block {
        static final DirectionProperty FACING = DirectionProperty.create("facing");

        FacingSail() {
            super(BlockBehaviour.Properties.of());
        }

        /**
         * Adding FACING here lets the test set a direction on the block's state.
         */
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }
    }

    @Test
    void sailScanGroupsCanvasByFacingAndExposure() {
        // Registered under a namespace of its own, with a path holding the word sail.
        Block sail = BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("testmod", "canvas_sail"),
                new FacingSail());
        WavesConfig c = new WavesConfig();
        c.sailDebugLogging = true;
        // A flat 12 × 1 × 5 plot, so the scan line reports 60 blocks.
        ServerSubLevel ship = craft(120, 90, 1500, 12, 1, 5);
        for (int x = 0; x < 12; x++) for (int z = 0; z < 5; z++) game.setBlock(plot(ship, x, 0, z), AIR);
        // Explicit facing beats the neighbours: two east-facing sails in a row along x.
        BlockState east = sail.defaultBlockState().setValue(FacingSail.FACING, Direction.EAST);
        game.setBlock(plot(ship, 0, 0, 0), east);
        // The expected line counts these two sails as 1.0 east/west-facing between them.
        game.setBlock(plot(ship, 1, 0, 0), east);
        // Neighbour plane: three wool in a row along x face north/south, both sides open.
        for (int x = 4; x < 7; x++) game.setBlock(plot(ship, x, 0, 0), WOOL);
        // Loose canvas: lone wool, four open sides.
        game.setBlock(plot(ship, 9, 0, 0), WOOL);
        // Enclosed: wool walled in by planks on every side.
        game.setBlock(plot(ship, 9, 0, 3), WOOL);
        // Planks on all four sides of the enclosed wool; the expected line counts it as one buried
        // block and leaves it out of the 5.0 canvas.
        for (int[] d : new int[][] {{8, 3}, {10, 3}, {9, 2}, {9, 4}}) game.setBlock(plot(ship, d[0], 0, d[1]), PLANKS);

        // The engine is called directly with the test's own config, so the scan runs once on this
        // plot alone.
        new SailEngine(c).apply(game.server, ship, handle(ship), ocean(), ship.logicalPose(), new Vector3d(),
                new Vector3d(), 60, DT, false);
        assertTrue(GameFixture.log().contains("[sablewaves] Sail scan: 5.0 canvas (east/west-facing 1.0,"
                + " north/south-facing 3.0, loose 1.0), 1 buried, plot 60 blocks."), "scan line");
    }

    // ------------------------------------------ crest spray and shore breakers

    /** Ticks a storm around the player out at sea, over the open sea or over a shelf two blocks deep. */
    private Map<String, Integer> sprayAround(boolean shallow, int ticks) {
        // Maelstroms are switched off so only the storm weather and the sea decide what is thrown.
        MaelstromHooks.config().enabled = false;
        cfg.seaMemoryEnabled = false; // the sea is as rough as the storm at once
        game.world.rainLevel = game.world.thunderLevel = 1f;
        // Shallow puts the sea floor two blocks below sea level everywhere, so breakers can form
        // around the player.
        game.world.ground = shallow ? (x, z) -> World.SEA_LEVEL - 2 : World::shoreGround;
        game.movePlayer(120.5, 63, 1800.5, 0f);
        // Cleared after the move, so only what the ticks throw is counted.
        game.server.particles().clear();
        game.server.sounds().clear();
        game.tick(ticks);
        return particlesNear(120.5, 1800.5, 48);
    }

    private List<String> sounds() {
        // Distinct sound names, kept in the order they were first played.
        return game.server.sounds().stream().map(Level.Effect::what).distinct().toList();
    }

    @Test
    void stormThrowsSprayOnCrestsAndBreakersOnTheShore() {
        // Over the shallows in a full storm the test needs spray, cloud and bubble particles, and
        // both a splash and a wind sound.
        Map<String, Integer> p = sprayAround(true, 100);
        for (String type : List.of("minecraft:splash", "minecraft:cloud", "minecraft:bubble")) {
            assertTrue(p.getOrDefault(type, 0) > 0, type + " in " + p);
        }
        assertTrue(sounds().contains("minecraft:entity.generic.splash"), "" + sounds());
        assertTrue(sounds().contains("minecraft:item.elytra.flying"), "" + sounds());
    }

    @Test
    void flatSeaOrSwitchedOffSprayThrowsNothing() {
        // With no waves nothing is thrown, even over the shallows and in a full storm.
        cfg.waveIntensity = 0;
        assertEquals(Map.of(), sprayAround(true, 100));
        assertEquals(List.of(), sounds());
        // Intensity goes back to 1 for the cases below, which switch the effects off one at a
        // time.
        cfg.waveIntensity = 1;

        // Settings carry over between calls to sprayAround and are only put back after the test.
        cfg.crestParticles = false;
        assertEquals(Map.of(), sprayAround(false, 40), "no crests, and no shallows to break on");
        assertFalse(sprayAround(true, 40).isEmpty(), "the shallows still break");
        // With crests and breakers both off, no particle or sound is left.
        cfg.shoreBreakersEnabled = false;
        assertEquals(Map.of(), sprayAround(true, 100));
        assertEquals(List.of(), sounds());
    }

    // ----------------------------------------------------------------- wakes

    @Test
    void movingCraftLeavesAWakeAndReportsIt() {
        cfg.sailDebugLogging = true;
        // Budget of 30 particles per tick; the loop checks that no tick goes past it near the
        // craft.
        cfg.maxWakeParticlesPerTick = 30;
        ServerSubLevel ship = craft(120, 63.5, 2400, 6, 3, 4);
        boolean bow = false, stern = false;
        do {
            // The velocity is set to 6 m/s along +x on every tick so that the physics step cannot
            // slow the craft below wake speed.
            handle(ship).setLinearVelocity(new Vector3d(6, 0, 0));
            // Cleared each tick, so spent counts a single tick's particles.
            game.server.particles().clear();
            game.tick();
            double cx = ship.logicalPose().position().x;
            int spent = 0;
            for (Level.Effect e : game.server.particles()) {
                // Only particles within 12 blocks horizontally of the craft's centre are counted;
                // its z stays near 2400.
                if (Math.hypot(e.x() - cx, e.z() - 2400) > 12) continue;
                spent += e.count();
                // Splash ahead of the centre along +x counts as bow spray, behind it as stern
                // spray.
                bow |= e.what().equals("minecraft:splash") && e.x() > cx;
                stern |= e.what().equals("minecraft:splash") && e.x() < cx;
            }
            assertTrue(spent <= 30, "spray " + spent + " over budget");
        } while (game.world.gameTime % 40 != 0);

        assertTrue(bow && stern, "bow " + bow + ", stern " + stern);
        WakeSnapshot.Source w = WakeStore.sources().get(0);
        // The first source must sit on the craft's line, be at least 0.35 fast and head almost
        // fully along +x.
        assertTrue(Math.abs(w.z - 2400) < 1 && w.speed >= 0.35 && w.dx > 0.99, "source " + w.x + " " + w.speed);
        assertTrue(game.serverPlayer.chat().stream().anyMatch(m -> m.getString()
                .matches("\\[SableWaves] 1 wake source\\(s\\), fastest \\d\\.\\d\\d m/s — drawing")),
                "chat " + game.serverPlayer.chat().stream().map(m -> m.getString()).toList());
    }

    @Test
    void wakeStatusNamesWhyNoWakeWasThrown() {
        WavesConfig c = new WavesConfig();
        // A private config and effects object, so the calls below alone decide the wake count and
        // status.
        OceanEffects fx = new OceanEffects(c);
        ServerSubLevel ship = craft(120, 63.5, 2700, 6, 3, 4); // hull 62.0 - 65.0
        ServerSubLevel skiff = craft(120, 63.5, 2710, 1, 3, 1);

        // Each case is a craft, its speed along x, the sea height passed in, and the reason the
        // status must give.
        Object[][] cases = {
            {ship, 0.2, 62.9, "too slow (speed 0.20 m/s)"},
            {skiff, 3.0, 62.9, "too small to throw spray (1.0 sq blocks) (speed 3.00 m/s)"},
            {ship, 3.0, 59.0, "not in water (hull 62.0-65.0, sea 59.0) (speed 3.00 m/s)"},
        };
        for (Object[] k : cases) {
            ServerSubLevel s = (ServerSubLevel) k[0];
            handle(s).setLinearVelocity(new Vector3d((double) k[1], 0, 0));
            // Collection is restarted for each case, so a wake from an earlier case cannot be
            // counted.
            fx.beginWakeCollection();
            fx.tickWake(game.server, s, handle(s), ocean(), (double) k[2], 1);
            assertEquals(0, fx.wakeCount());
            assertEquals("1 craft over water, none wake-worthy — last: " + k[3], fx.wakeStatus(1, 1));
        }
        // None of the rejected cases may throw any particle.
        assertEquals(List.of(), game.server.particles());

        // The ship still has 3.0 m/s from the last case; at sea height 62.9 it now throws a wake.
        fx.tickWake(game.server, ship, handle(ship), ocean(), 62.9, 1);
        assertEquals("1 wake source(s), fastest 3.00 m/s — drawing", fx.wakeStatus(1, 1));
        assertEquals("no Sable craft found at all", fx.wakeStatus(0, 0));
        assertEquals("2 craft, but none sitting over water", fx.wakeStatus(2, 0));
        // The switched-off message wins even though a wake source was collected.
        c.wakesEnabled = false;
        assertEquals("wakes are switched OFF in the config", fx.wakeStatus(1, 1));
    }
}
