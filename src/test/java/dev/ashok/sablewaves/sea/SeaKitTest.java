/*
 * Tests the sea instruments and the pure rules under them, on one game shared by every test. The
 * first test finds the tide clock, barometer, anchor and almanac in the registries and the tools
 * tab, places them, right-clicks them on the server and compares the chat lines they give. The
 * later tests call the rule classes for the tide clock, barometer, anchor and sea state directly
 * and pin the values at their band edges. The kit test changes the shared world time, weather,
 * ground, config and held items, and puts them all back in its finally block.
 */
package dev.ashok.sablewaves.sea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ashok.sablewaves.GameFixture;
import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.compat.TfcLunar;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.ocean.OceanStateManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.World;

/** The sea kit from the start, then the tide clock, barometer, anchor and sea-state rules. */
class SeaKitTest {
    private static final Game game = GameFixture.game();

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("sablewaves", path);
    }

    /** Right-clicks on the server side and returns the chat lines it gave. */
    private static List<String> click(BlockPos pos) {
        game.serverPlayer.chat().clear();
        assertTrue(game.rightClickBlock(game.server, game.serverPlayer, pos).consumesAction());
        return game.serverPlayer.chat().stream().map(Component::getString).toList();
    }

    @Test
    void seaKitIsRegisteredListedAndReadsOutInChat() {
        // assertInstanceOf returns the registered object cast, so each instrument is checked for
        // its class and kept in one step.
        Block clock = assertInstanceOf(TideClockBlock.class, BuiltInRegistries.BLOCK.get(id("tide_clock")));
        Block glass = assertInstanceOf(BarometerBlock.class, BuiltInRegistries.BLOCK.get(id("barometer")));
        Block anchor = assertInstanceOf(AnchorBlock.class, BuiltInRegistries.BLOCK.get(id("anchor")));
        Item almanac = assertInstanceOf(AlmanacItem.class, BuiltInRegistries.ITEM.get(id("sea_almanac")));
        List<Item> kit = List.of(almanac, BuiltInRegistries.ITEM.get(id("tide_clock")),
                BuiltInRegistries.ITEM.get(id("barometer")), BuiltInRegistries.ITEM.get(id("anchor")));
        // Items 1 to 3 of the kit must be block items for the clock, the glass and the anchor, in
        // that order.
        for (int i = 1; i < 4; i++) assertSame(List.of(clock, glass, anchor).get(i - 1), ((BlockItem) kit.get(i)).getBlock());
        // Filtering the tab keeps its order, so equality means the four kit items are listed once
        // each and in the kit's order.
        assertEquals(kit, game.tabs.get(CreativeModeTabs.TOOLS_AND_UTILITIES).stream().filter(kit::contains).toList());

        World w = game.world;
        long day = w.dayTime;
        try {
            BlockPos clockAt = new BlockPos(-4, 66, 300), glassAt = new BlockPos(-4, 66, 302);
            game.setBlock(clockAt, clock.defaultBlockState());
            game.setBlock(glassAt, glass.defaultBlockState());
            // TFC's calendar, when on the classpath, has a moon of its own.
            boolean vanillaMoon = Double.isNaN(TfcLunar.springStrength());
            w.dayTime = 1000; // a day of two tides: 30 degrees past high water, moon full
            List<String> tide = click(clockAt);
            assertEquals(List.of("Tide  falling", "  low water in 4m 10s"), tide.subList(0, 2));
            assertTrue(!vanillaMoon || tide.get(2).equals("  spring tide"), tide.toString());
            w.dayTime = 2 * 24000 + 7000; // 30 degrees past low water, a quarter moon
            tide = click(clockAt);
            assertEquals(List.of("Tide  rising", "  high water in 4m 10s"), tide.subList(0, 2));
            assertTrue(!vanillaMoon || tide.get(2).equals("  neap tide"), tide.toString());
            // With tides off the clock gives only the switched-off line.
            SableWavesMod.config().tidesEnabled = false;
            assertEquals(List.of("Tides are switched off in the config."), click(clockAt));
            SableWavesMod.config().tidesEnabled = true;

            // The tide-clock item is held in the main hand during the glass clicks; the click must
            // still read the glass.
            game.serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(kit.get(1)));
            w.rainTime = 2000; // dry: rain due in 2000 ticks, thunder in 6000; the sooner counts
            w.thunderTime = 6000;
            // Rain is 2000 ticks away; the rule test below gives 987.6875 mb for that case, shown
            // rounded as 988.
            assertEquals(List.of("Glass  988 mb", "  falling fast", "  weather coming"), click(glassAt));
            w.rainLevel = w.thunderLevel = 1f;
            // In full rain and thunder the glass reads 968 mb, 45 below the 1013 of a calm day.
            assertEquals(List.of("Glass  968 mb", "  steady", "  make for harbour"), click(glassAt));
            game.serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

            BlockPos afloat = new BlockPos(120, 63, 300);
            game.setBlock(afloat, anchor.defaultBlockState());
            // The anchor sits at y 63 over a sand floor, so the first click lowers it and reports
            // 24 blocks of water.
            assertEquals(List.of("Anchor down  holding well", "  24 blocks of water, sand bottom"), click(afloat));
            assertTrue(game.server.getBlockState(afloat).getValue(AnchorBlock.DOWN));
            assertEquals(List.of("Anchor aweigh"), click(afloat));
            assertFalse(game.server.getBlockState(afloat).getValue(AnchorBlock.DOWN));
            String[][] bottoms = {{"clay", "clay"}, {"gravel", "gravel"}, {"stone", "rock — poor holding"}};
            for (int i = 0; i < bottoms.length; i++) {
                BlockPos at = new BlockPos(120, 63, 304 + 2 * i);
                // The bottom block is put 25 below the anchor, under the 24 blocks of water the
                // line reports.
                game.setBlock(at.below(25), BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(bottoms[i][0])).defaultBlockState());
                game.setBlock(at, anchor.defaultBlockState());
                assertEquals("  24 blocks of water, " + bottoms[i][1] + " bottom", click(at).get(1));
            }
            BlockPos ashore = new BlockPos(-4, 66, 304);
            game.setBlock(ashore, anchor.defaultBlockState());
            assertEquals(List.of("Anchor down  not in water"), click(ashore));
            BlockPos deep = new BlockPos(120, 63, 312);
            // Only this one column has its floor at 3, so the anchor there is too deep while its
            // neighbours keep the usual shore.
            w.ground = (x, z) -> x == 120 && z == 312 ? 3 : World.shoreGround(x, z);
            game.setBlock(deep, anchor.defaultBlockState());
            assertEquals(List.of("Anchor down  too deep to anchor"), click(deep));
            w.ground = World::shoreGround;

            // A client click succeeds but the server block state stays aweigh.
            assertEquals(InteractionResult.SUCCESS, game.rightClickBlock(game.client, game.player, afloat));
            assertFalse(game.server.getBlockState(afloat).getValue(AnchorBlock.DOWN));
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(almanac));
            assertEquals(InteractionResult.SUCCESS, game.useItem(game.client, game.player));
            // The almanac used on the client writes nothing to the client player's chat.
            assertEquals(List.of(), game.player.chat());

            game.tick(5);
            OceanConditions sea = OceanStateManager.get(game.server);
            game.serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(almanac));
            game.serverPlayer.chat().clear();
            assertEquals(InteractionResult.SUCCESS, game.useItem(game.server, game.serverPlayer));
            String read = String.join("\n", game.serverPlayer.chat().stream().map(Component::getString).toList());
            // The almanac lines are matched against the words the sea-state rules give for the
            // current sea, so the test follows whatever the ocean is after five ticks.
            assertTrue(read.matches("The sea, here\n  Sea {7}" + SeaState.seaState(sea.totalAmplitude()) + "  \\(.* m swell\\)"
                    + "\n  Wind {6}" + SeaState.windForce(sea.windSpeed()) + " .*\n  Shelter {3}" + SeaState.shelter(sea.fetchFactor())
                    + "\n  Tide {6}(rising, high|falling, low) in .* tide\\)\n  Storm {5}\\d+% built"), read);
        } finally {
            // The world, config and held items are put back even when an assertion fails.
            w.dayTime = day;
            w.rainLevel = w.thunderLevel = 0f;
            w.rainTime = w.thunderTime = -1;
            w.ground = World::shoreGround;
            SableWavesMod.config().tidesEnabled = true;
            game.serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void tideClockTurnsAndTimes() {
        // Each pair is a cycle count and a phase shift in hours; the test samples every 37 ticks
        // over two whole days.
        for (double[] c : new double[][] {{2, 0}, {1.3, 5.5}, {0, 0}}) {
            for (long t = 0; t < 48_000; t += 37) {
                boolean rising = TideClock.rising(t, c[0], c[1]);
                long high = TideClock.ticksToHigh(t, c[0], c[1]), low = TideClock.ticksToLow(t, c[0], c[1]);
                assertEquals(rising, high < low, "rising heads for high water at " + t);
                assertTrue(high > 0 && low > 0);
                double now = Math.cos(TideClock.angle(t, c[0], c[1])), next = Math.cos(TideClock.angle(t + 1, c[0], c[1]));
                // Near a turn, within one tick of high or low water, the direction is not checked.
                if (high > 1 && low > 1) assertEquals(rising, next > now, "the water rises while rising at " + t);
            }
        }
        assertFalse(TideClock.rising(0, 2, 0), "at high water");
        assertTrue(TideClock.rising(6000, 2, 0), "at low water");
        // At high water the next high is a full swing away, 24000 / 2 = 12000 ticks, not 0.
        assertEquals(12_000, TideClock.ticksToHigh(0, 2, 0), 1, "on the turn: a full swing, never 0");
        assertEquals(6000, TideClock.ticksToLow(0, 2, 0), 1);
        // Three hours is 3000 ticks, so low water moves from 6000 to 3000.
        assertEquals(3000, TideClock.ticksToLow(0, 2, 3), 1, "phase shift of 3 h");
        // A cycle count of 0 is raised to 0.1, so one swing lasts 24000 / 0.1 = 240000 ticks.
        assertEquals(240_000, TideClock.ticksToHigh(0, 0, 0), 1, "cycles floored at 0.1");
        // 1199 ticks are 59.95 s, shown as 59s; a negative time shows as 0s.
        assertEquals("59s", TideClock.shortTime(1199));
        assertEquals("0s", TideClock.shortTime(-40));
        String[] kinds = {"spring", "middling", "neap", "middling", "spring", "middling", "neap", "middling"};
        for (int phase = -8; phase < 16; phase++) {
            // floorMod maps negative phases onto the same eight kinds, e.g. phase -8 gives spring.
            assertEquals(kinds[Math.floorMod(phase, 8)] + " tide", TideClock.tideKind(phase), "phase " + phase);
        }
    }

    @Test
    void barometerPressureAndTrend() {
        assertEquals(1013.0, Barometer.pressure(0, -1, true));
        // A storm factor of 3 is clamped, so the pressure bottoms out at 968, the same as a full
        // storm.
        assertEquals(968.0, Barometer.pressure(3, -1, false), "storm factor clamped");
        assertEquals(987.6875, Barometer.pressure(0, 2000, true), 1e-9);
        assertEquals(1013.0, Barometer.pressure(0, 2000, false), "a leaving blow does not pull it down");
        assertEquals(1013.0, Barometer.pressure(0, 8001, true), "beyond the look-ahead");
        // At 0.5 storm the pressure is 990.5, halfway down the 45 mb drop, and weather 7000 ticks
        // off does not pull it lower.
        assertEquals(990.5, Barometer.pressure(0.5, 7000, true), "the look-ahead never raises it");

        String[] words = {"falling fast", "falling", "steady", "steady", "rising", "rising fast"};
        double[] rates = {-3, -0.6, -0.59, 0.59, 0.6, 3};
        // The rates pin the band edges: ±0.6 is the first rise or fall, while ±0.59 still reads
        // steady.
        for (int i = 0; i < rates.length; i++) assertEquals(words[i], Barometer.trendWord(rates[i]));
        // The pairs below pin where the advice starts and where it gives none.
        assertEquals("make for harbour", Barometer.advice(985, 1));
        assertEquals("weather coming", Barometer.advice(1010, -3));
        assertEquals("weather coming", Barometer.advice(1000, -0.7));
        assertNull(Barometer.advice(1000, -0.6));
        assertNull(Barometer.advice(1001, -2));
    }

    @Test
    void anchorHolding() {
        assertTrue(Anchor.canReachBottom(0.5, 0), "reach floored at a block");
        // At depth 12 in 48 of reach with a sand grip the holding power is 2.145; at the full 48
        // it falls to 0.78, and past the reach it is 0.
        assertEquals(2.145, Anchor.holdingPower(12, 48, Anchor.SAND_GRIP), 1e-9);
        assertEquals(2.6 * Anchor.CLAY_GRIP, Anchor.holdingPower(9, 48, Anchor.CLAY_GRIP), 1e-9, "full at scope 5+");
        assertEquals(0.78, Anchor.holdingPower(48, 48, Anchor.SAND_GRIP), 1e-9);
        assertEquals(0.0, Anchor.holdingPower(49, 48, Anchor.SAND_GRIP));
        // A negative grip gives no holding at all.
        assertEquals(0.0, Anchor.holdingPower(12, 48, -1));
        assertFalse(Anchor.holds(0, 0));
        assertEquals("not in water", Anchor.status(0, 48, 0, 0));
        assertEquals("too deep to anchor", Anchor.status(60, 48, 0, 0));
        // The last two arguments decide holding well, holding or dragging, e.g. 2.1 against 2
        // drags.
        assertEquals("holding well", Anchor.status(12, 48, 0.9, 2));
        assertEquals("holding", Anchor.status(12, 48, 1, 2));
        assertEquals("DRAGGING", Anchor.status(12, 48, 2.1, 2));
    }

    @Test
    void seaStateBands() {
        double[] heights = {0.05, 0.1, 1.24, 1.25, 13.99, 14, Double.NaN};
        String[] seas = {"glassy", "rippled", "slight", "moderate", "very high", "phenomenal", "phenomenal"};
        // NaN falls into the top band, phenomenal.
        for (int i = 0; i < heights.length; i++) assertEquals(seas[i], SeaState.seaState(heights[i]));
        double[] winds = {0, 1, 10.99, 23.99, 24};
        String[] forces = {"calm", "light air", "fresh", "gale", "storm"};
        for (int i = 0; i < winds.length; i++) assertEquals(forces[i], SeaState.windForce(winds[i]));
        double[] fetch = {1, 0.9, 0.89, 0.65, 0.4, 0.39};
        String[] shelter = {"open ocean", "open ocean", "exposed", "exposed", "partly sheltered", "sheltered"};
        // A fetch of 0.9 is still open ocean and 0.39 is sheltered; these pin the band edges.
        for (int i = 0; i < fetch.length; i++) assertEquals(shelter[i], SeaState.shelter(fetch[i]));
    }
}
