/*
 * Drives a single-player game through the Current Locator block: its registration, the live
 * registry entry a placed locator keeps, the HUD readout of the current and where it is drawn, the
 * conditions that blank it, the heading-relative arrow, and the arrow mesh drawn in the world.
 * Most tests place a locator with locatorAt, run ticks or frames, and inspect what the GUI or
 * BufferUploader recorded. Each then restores the mod's own config and removes the block in a
 * finally block, so no change carries into later tests. Two tests call LocatorRegistry and
 * DepthScan directly, with their own world or config.
 */
package dev.ashok.sablewaves.locator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ashok.sablewaves.GameFixture;
import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.net.SeaShape;
import dev.ashok.sablewaves.net.WaveSyncPayload;
import dev.ashok.sablewaves.ocean.OceanConditions;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.World;

/** The Current Locator, its HUD readout and its arrows, in a single-player game. */
class LocatorTest {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sablewaves", "current_locator");
    /**
     * Arrow glyphs run clockwise from "^" (straight ahead) and line up index for index with
     * POINTS, so index k is k octants clockwise. A POINTS index times 45 gives a compass bearing,
     * for example "E" gives 90.
     */
    private static final String[] ARROWS = {"^", "\u2197", ">", "\u2198", "v", "\u2199", "<", "\u2196"};
    private static final List<String> POINTS = List.of("N", "NE", "E", "SE", "S", "SW", "W", "NW");

    private final Game game = GameFixture.game();
    private final WavesConfig cfg = SableWavesMod.config();

    /** A locator two blocks off a player standing on the open sea at z; returns the locator's place. */
    private BlockPos locatorAt(double x, double y, int z) {
        // Example: x 120.5, y 63, z 1000 gives (118, 63, 1003), the place the registration test
        // expects in the log. The player then stands at (120.5, 63, 1000.5) with yaw 0.
        BlockPos pos = new BlockPos((int) Math.floor(x) - 2, (int) y, z + 3);
        game.setBlock(pos, BuiltInRegistries.BLOCK.get(ID).defaultBlockState());
        game.movePlayer(x, y, z + 0.5, 0f);
        return pos;
    }

    private void remove(BlockPos pos) {
        game.setBlock(pos, Blocks.AIR.defaultBlockState());
    }

    private List<String> hud() {
        // These are the texts of everything the GUI drew in the last frame, in draw order. Tests
        // index into this list, so the order matters.
        return game.gui.drawn().stream().map(GuiGraphics.Drawn::text).toList();
    }

    private GuiGraphics.Drawn hudLine(String start) {
        // Returns null when no drawn text has the prefix, which tests use to check that a line is
        // absent.
        return game.gui.drawn().stream().filter(d -> d.text().startsWith(start)).findFirst().orElse(null);
    }

    /** The arrows' one draw of the last frame (the overlay is switched off around it). */
    private MeshData arrowsOnce() {
        // Clearing first makes the single recorded draw belong to this frame. The assertion fails
        // if the overlay or anything else drew as well.
        BufferUploader.clearDraws();
        game.frame();
        assertEquals(1, BufferUploader.draws().size());
        return BufferUploader.draws().get(0).mesh();
    }

    @Test
    void locatorIsRegisteredAndStaysLiveWhilePlaced() {
        // The block, its item and its block entity type are all looked up by the same id, and the
        // item must sit in the tools and utilities tab.
        Block block = BuiltInRegistries.BLOCK.get(ID);
        Item item = BuiltInRegistries.ITEM.get(ID);
        assertInstanceOf(CurrentLocatorBlock.class, block);
        assertSame(block, assertInstanceOf(BlockItem.class, item).getBlock());
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ID).isValid(block.defaultBlockState()));
        assertTrue(game.tabs.get(CreativeModeTabs.TOOLS_AND_UTILITIES).contains(item));

        BlockPos pos = locatorAt(120.5, 63, 1000);
        try {
            // 100 ticks gives the client time to create the block entity and register the locator
            // before the checks run.
            game.tick(100);
            assertInstanceOf(CurrentLocatorBlockEntity.class, game.client.getBlockEntity(pos));
            assertTrue(LocatorRegistry.query(game.client, 120.5, 63, 1000.5, 8).active);
            // The count must be exactly one, so the activation message is logged once and not on
            // every tick.
            assertEquals(1, GameFixture.log().stream()
                    .filter(l -> l.contains("Current Locator active at 118, 63, 1003")).count());
        } finally {
            remove(pos);
        }
        // With no ticks after removal, both the block entity and the registry entry must already
        // be gone.
        assertNull(game.client.getBlockEntity(pos));
        assertFalse(LocatorRegistry.query(game.client, 120.5, 63, 1000.5, 8).active);
    }

    @Test
    void hudReadsTheCurrentNearALocator() {
        BlockPos pos = locatorAt(120.5, 63, 1300);
        try {
            game.tick(30);
            // The first drawn line is the arrow, the compass point and the speed, separated by two
            // spaces, for example ">  E  1.3 m/s".
            GuiGraphics.Drawn line = game.gui.drawn().get(0);
            assertTrue(line.text().matches("(\\^|\u2197|>|\u2198|v|\u2199|<|\u2196)  (N|NE|E|SE|S|SW|W|NW)  \\d+\\.\\d m/s"),
                    line.text());
            // In the default corner the line sits at (62, 6) and the "current" label 11 lower, at
            // (62, 17).
            assertEquals(List.of(62, 6), List.of(line.x(), line.y()));
            assertEquals(new GuiGraphics.Drawn("current", 62, 17, 0xff6b93b8), game.gui.drawn().get(1));
            assertTrue(hudLine("best y=").text().matches("best y=\\d+  [+-]\\d+\\.\\d m/s ahead"), hud().toString());

            // With corner 3, the negative offsets are measured from the right and bottom edges.
            // The label x is w - 66 - 5, and its y is h - 44 - 7 plus the same 11 that the label
            // sits below the first line.
            cfg.currentHudCorner = 3;
            cfg.currentHudX = -5;
            cfg.currentHudY = -7;
            cfg.locatorBestDepth = false;
            // One frame is enough here, because the config changes show up on the next draw
            // without any ticks.
            game.frame();
            int w = game.minecraft.getWindow().getGuiScaledWidth(), h = game.minecraft.getWindow().getGuiScaledHeight();
            GuiGraphics.Drawn label = hudLine("current");
            assertEquals(List.of(w - 66 - 5, h - 44 - 7 + 11), List.of(label.x(), label.y()));
            assertNull(hudLine("best y="));
        } finally {
            cfg.currentHudCorner = 0;
            cfg.currentHudX = 0;
            cfg.currentHudY = 0;
            cfg.locatorBestDepth = true;
            remove(pos);
        }
    }

    @Test
    void hudStaysBlankWhenItsConditionsFail() {
        BlockPos pos = locatorAt(120.5, 63, 1600);
        BlockPos ashore = null;
        try {
            game.tick(30);
            assertTrue(hud().contains("current"));
            // Lifted off the water in a storm's wind drift, the readout fades out rather than
            // settling on part of the flow.
            game.world.rainLevel = game.world.thunderLevel = 1f;
            game.movePlayer(120.5, 72, 1600.5, 0f);
            // The 60 ticks give the fade time to finish before the HUD is checked.
            game.tick(60);
            assertTrue(hud().isEmpty(), hud().toString());
            game.world.rainLevel = game.world.thunderLevel = 0f;
            game.movePlayer(120.5, 63, 1600.5, 0f);
            // Each switch below blanks the HUD on its own. Each one is turned back on before the
            // next, so only one condition fails at a time.
            cfg.currentHud = false;
            game.frame();
            assertTrue(hud().isEmpty(), hud().toString());
            cfg.currentHud = true;
            cfg.currentsEnabled = false;
            game.frame();
            assertTrue(hud().isEmpty(), hud().toString());
            cfg.currentsEnabled = true;

            // Removing the locator blanks the HUD. With currentHudNeedsLocator off, the readout
            // comes back even with no locator placed.
            remove(pos);
            game.tick(5);
            assertTrue(hud().isEmpty(), hud().toString());
            cfg.currentHudNeedsLocator = false;
            game.tick(30);
            assertTrue(hud().contains("current"), hud().toString());
            cfg.currentHudNeedsLocator = true;

            // A locator placed at x -20.5, y 66 still leaves the HUD blank.
            ashore = locatorAt(-20.5, 66, 1600);
            game.tick(40);
            assertTrue(hud().isEmpty(), hud().toString());
        } finally {
            game.world.rainLevel = game.world.thunderLevel = 0f;
            cfg.currentHud = true;
            cfg.currentsEnabled = true;
            cfg.currentHudNeedsLocator = true;
            remove(pos);
            // ashore is still null if the test failed before placing it, so only a block that was
            // actually placed is removed.
            if (ashore != null) remove(ashore);
        }
    }

    @Test
    void hudArrowIsTheCurrentRelativeToTheHeading() {
        BlockPos pos = locatorAt(120.5, 63, 2200);
        try {
            game.tick(30);
            // The compass point is the second field of the HUD line. Its POINTS index times 45
            // gives the flow's bearing.
            String point = hud().get(0).split("  ")[1];
            double bearing = POINTS.indexOf(point) * 45.0;
            // The yaw is bearing + k*45 - 180 because yaw 0 faces south while bearing 0 is north,
            // so k 0 faces along the flow and expects "^". Example: flow "E" (90) with k 2 gives
            // yaw 0, facing south, which puts east on the left, so the test expects "<",
            // ARROWS[6].
            for (int k = 0; k < 8; k++) {
                // Facing k octants clockwise of the flow, the flow points k octants anticlockwise.
                game.movePlayer(120.5, 63, 2200.5, (float) (bearing + k * 45.0 - 180.0));
                game.frame();
                String[] line = hud().get(0).split("  ");
                // (8 - k) & 7 maps k 0 to 0 and k 1 through 7 to 7 through 1, stepping
                // anticlockwise through ARROWS.
                assertEquals(ARROWS[(8 - k) & 7], line[0], "facing " + k + " octants off " + point);
                // Turning changes only the arrow, and the compass point stays the same.
                assertEquals(point, line[1]);
            }
        } finally {
            remove(pos);
        }
    }

    @Test
    void singlePlayerKeepsTheLocalSeaWhileAShapeIsHeld() {
        BlockPos pos = locatorAt(120.5, 63, 2500);
        WavesConfig server = new WavesConfig();
        server.currentsEnabled = false;
        try {
            // A server shape with currents switched off is sent, yet in single player the HUD
            // still shows the current.
            PacketDistributor.sendToPlayer(game.serverPlayer, new WaveSyncPayload(SeaShape.from(server).toJson()));
            game.tick(30);
            assertTrue(hud().contains("current"), hud().toString());
        } finally {
            // Sending the local config back restores the shape that later tests expect.
            PacketDistributor.sendToPlayer(game.serverPlayer, new WaveSyncPayload(SeaShape.from(cfg).toJson()));
            remove(pos);
        }
    }

    @Test
    void arrowsAreDrawnAsConfiguredNearALocator() {
        // The overlay is off so arrowsOnce sees only the arrows' draw, and motion is off so the
        // arrows stay on the grid.
        cfg.waveOverlayEnabled = false;
        cfg.locatorArrowMotion = false;
        BlockPos pos = locatorAt(120.5, 63, 1900);
        try {
            game.tick(20);
            MeshData plain = arrowsOnce();
            assertEquals(VertexFormat.Mode.QUADS, plain.mode());
            assertSame(DefaultVertexFormat.POSITION_COLOR, plain.format());
            // Vertices come in whole groups of eight, and the width loop below steps through them
            // eight at a time.
            assertTrue(plain.vertexCount() > 0 && plain.vertexCount() % 8 == 0, "" + plain.vertexCount());
            // Without motion, every quad sits on a survey cell centre to within 1e-3 blocks.
            assertEquals(0.0, offGrid(plain), 1e-3);

            cfg.locatorArrowColour = 2;
            cfg.locatorArrowOpacity = 0.5;
            cfg.locatorArrowScale = 2.0;
            MeshData styled = arrowsOnce();
            assertEquals(plain.vertexCount(), styled.vertexCount());
            for (int i = 0; i < styled.vertexCount(); i++) {
                assertEquals(0x9FD8E8, styled.colour(i) & 0xffffff);
                // Half opacity halves each vertex alpha, and the tolerance of 1.0 allows one unit
                // of rounding.
                assertEquals(plain.alpha(i) / 2.0, styled.alpha(i), 1.0);
            }
            for (int i = 0; i < styled.vertexCount(); i += 8) {
                // Scale 2 doubles the edge from vertex i to vertex i+1 in each group of eight.
                assertEquals(2 * width(plain, i), width(styled, i), 1e-3);
            }

            cfg.locatorArrowMotion = true;
            // With motion on, the quads drift more than 0.01 blocks off the cell centres.
            assertTrue(offGrid(arrowsOnce()) > 0.01);

            remove(pos);
            BufferUploader.clearDraws();
            game.tick(3);
            // Within 3 ticks of the locator being removed, nothing is drawn at all.
            assertTrue(BufferUploader.draws().isEmpty());
        } finally {
            cfg.waveOverlayEnabled = true;
            cfg.locatorArrowMotion = true;
            cfg.locatorArrowColour = 0;
            cfg.locatorArrowOpacity = 1.0;
            cfg.locatorArrowScale = 1.0;
            remove(pos);
        }
    }

    @Test
    void locatorDebugLogsSurveyLines() {
        cfg.locatorDebug = true;
        BlockPos pos = locatorAt(120.5, 63, 2800);
        try {
            game.tick(20);
            // With locatorDebug on, survey lines reach the log within 20 ticks.
            assertTrue(GameFixture.log().stream().anyMatch(l -> l.contains("Locator survey: ")));
        } finally {
            cfg.locatorDebug = false;
            remove(pos);
        }
    }

    /** The largest distance of a quad's centre (world x or z) from the 6-block survey grid's cell centres. */
    private double offGrid(MeshData mesh) {
        double worst = 0;
        // The player's x and z are added to each vertex position to give world coordinates.
        double[] cam = {game.player.getX(), game.player.getZ()};
        // A quad is four consecutive vertices. Each axis of each quad is checked on its own, and
        // the worst result is kept.
        for (int q = 0; q < mesh.vertexCount(); q += 4) {
            for (int axis = 0; axis < 2; axis++) {
                double sum = 0;
                for (int i = q; i < q + 4; i++) sum += axis == 0 ? mesh.x(i) : mesh.z(i);
                // Subtracting 3 moves the cell centres (3 mod 6) onto 0. Rounding to units of 1e-4
                // blocks absorbs float noise, and floorMod by 60000 (6 blocks) gives r in [0, 6).
                // min(r, 6 - r) is then the distance to the nearest centre. Example: world x 124.5
                // gives r 1.5 and distance 1.5, while world x 129 gives r 0.
                double r = Math.floorMod(Math.round((sum / 4 + cam[axis] - 3) * 1e4), 60_000L) / 1e4;
                worst = Math.max(worst, Math.min(r, 6 - r));
            }
        }
        return worst;
    }

    private static double width(MeshData mesh, int i) {
        // This is the horizontal distance from vertex i to vertex i+1, used as the arrow's width.
        // The y values are ignored.
        return Math.hypot(mesh.x(i) - mesh.x(i + 1), mesh.z(i) - mesh.z(i + 1));
    }

    @Test
    void registryDropsStaleLocatorsAndCountsOtherLevelsAsOnBoard() {
        World world = new World();
        ClientLevel here = new ClientLevel(world);
        ServerLevel craft = new ServerLevel(world);
        // Plain objects serve as registry keys, so each entry is known only by its key object.
        Object near = new Object(), far = new Object(), aboard = new Object();
        try {
            world.gameTime = 100;
            // The locator centre (10.5, 64.5, -2.5) is 10 from the query point at z 7.5, inside
            // range 16. The one at z 40 is 33 away, yet total still counts 2.
            LocatorRegistry.seen(near, here, new BlockPos(10, 64, -3));
            LocatorRegistry.seen(far, here, new BlockPos(10, 64, 40));
            LocatorRegistry.Nearby n = LocatorRegistry.query(here, 10.5, 64.5, 7.5, 16);
            assertTrue(n.active);
            assertFalse(n.onboard);
            assertEquals(10.0, n.distance, 1e-9);
            assertEquals(2, n.total);

            // 60 ticks after being seen, both entries still count.
            world.gameTime = 160;
            assertEquals(2, LocatorRegistry.query(here, 10.5, 64.5, 7.5, 16).total);
            LocatorRegistry.seen(near, here, new BlockPos(10, 64, -3));
            // A locator seen in another level (craft) makes the query onboard with distance 0,
            // even though the query point at z 100.5 is far from every locator.
            LocatorRegistry.seen(aboard, craft, new BlockPos(0, 200, 0));
            world.gameTime = 161;
            n = LocatorRegistry.query(here, 10.5, 64.5, 100.5, 16);
            assertEquals(2, n.total);
            assertTrue(n.active);
            assertTrue(n.onboard);
            assertEquals(0.0, n.distance);
            // One in another level that is no longer seen ages out like the rest.
            world.gameTime = 10_000;
            n = LocatorRegistry.query(here, 10.5, 64.5, 7.5, 16);
            assertEquals(0, n.total);
            assertFalse(n.active || n.onboard);
        } finally {
            // gone removes each key from the static registry, so no entry is left behind for other
            // tests.
            LocatorRegistry.gone(near);
            LocatorRegistry.gone(far);
            LocatorRegistry.gone(aboard);
        }
    }

    @Test
    void depthScanFindsTheStrongestFlowAlongADirectionDownTheWaterColumn() {
        // Gyre only, reversing below about 11 blocks: southward-ish at the top, northward deep down.
        WavesConfig sea = new WavesConfig();
        sea.ekmanCurrentEnabled = false;
        sea.tidalCurrentEnabled = false;
        sea.longshoreCurrentEnabled = false;
        sea.currentsReverseWithDepth = true;
        sea.gyreDepth = 8;
        sea.gyreSpeed = 2.0;
        OceanConditions ocean = new OceanConditions(sea);
        // The ocean is updated for the client level before any scan reads it.
        ocean.updateAt(game.client, 0);

        // The two scans differ only in the sign of the last argument. From y 62.9, one finds its
        // best at 60.9, two blocks down. The other finds its best between y 38 and 50, with a
        // positive along-flow speed and a total speed at least as large.
        DepthScan.Best up = DepthScan.scan(game.client, ocean, sea, 120.5, 3000.5, 62.9, 0, -1);
        assertTrue(up.found);
        assertEquals(60.9, up.y, 1e-9);
        DepthScan.Best down = DepthScan.scan(game.client, ocean, sea, 120.5, 3000.5, 62.9, 0, 1);
        assertTrue(down.found && down.y > 38 && down.y < 50, "" + down.y);
        assertTrue(down.along > 0 && down.speed >= down.along);
        assertNotEquals(up.y, down.y);

        // The column ends at the sea bed (sand at y 50 here), and on land there is no column.
        assertTrue(DepthScan.scan(game.client, ocean, sea, 20.5, 3000.5, 62.9, 0, 1).y > 51);
        // On land there is no water column, so the scan finds nothing.
        assertFalse(DepthScan.scan(game.client, ocean, sea, -20.5, 3000.5, 67, 0, 1).found);
    }
}
