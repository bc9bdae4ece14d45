/*
 * Runs the game as a client of a remote server and checks how the server's sea shape, sent as JSON
 * in WaveSyncPayload, is laid over the local WavesConfig. SeaSync holds the received shape and a
 * revision counter. SeaConfig.resolve builds a merged copy from that shape and the local config,
 * and reuses the copy until the revision moves or the local config is saved; WaveOverlayRenderer's
 * active ocean reads the result. Tests also cover logout and login, JSON round trips and rejects,
 * the length bounds of the payload codecs, and delivery of wake and maelstrom payloads.
 */
package dev.ashok.sablewaves.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;

import dev.ashok.sablewaves.GameFixture;
import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.client.WaveOverlayRenderer;
import dev.ashok.sablewaves.storm.Maelstrom;
import dev.ashok.sablewaves.storm.MaelstromPayload;
import dev.ashok.sablewaves.storm.MaelstromSync;
import dev.ashok.sablewaves.storm.MaelstromWire;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The game runs as the client of a remote server whose sea differs from the local config. */
class SeaSyncRemoteTest {
    private final Game game = GameFixture.start(false);
    private final WavesConfig local = SableWavesMod.config();

    private void serverSends(WavesConfig server) {
        // Each send advances SeaSync.revision by one, as the merge test checks.
        PacketDistributor.sendToPlayer(game.serverPlayer, new WaveSyncPayload(SeaShape.from(server).toJson()));
    }

    private boolean hudShowsCurrent() {
        // The exact text "current" is the HUD label, so a match means the readout was drawn.
        return game.gui.drawn().stream().anyMatch(d -> d.text().equals("current"));
    }

    @Test
    void remoteServerSeaIsLaidOverTheLocalConfig() {
        // The channel is ready and a shape has already arrived at login, before this test sends
        // anything.
        assertTrue(GameFixture.log().stream().anyMatch(l -> l.contains("Network channel ready")));
        assertNotNull(SeaSync.shape(), "no sea shape received at login");

        BlockPos locator = new BlockPos(118, 63, 3);
        game.setBlock(locator, BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("sablewaves", "current_locator")).defaultBlockState());
        WavesConfig server = new WavesConfig();
        int detail = local.waveOverlayDetail;
        try {
            game.tick(30);
            // Clearing after 30 ticks and then ticking once counts the draws of a single tick,
            // where the overlay and the arrows draw once each.
            BufferUploader.clearDraws();
            game.tick(1);
            assertTrue(hudShowsCurrent());
            assertEquals(2, BufferUploader.draws().size(), "overlay and arrows");

            // The server has no currents and no waves: the HUD, the arrows and the overlay go quiet.
            server.currentsEnabled = false;
            server.wavesEnabled = false;
            serverSends(server);
            game.tick(40);
            BufferUploader.clearDraws();
            game.tick(1);
            assertFalse(hudShowsCurrent());
            assertEquals(0, BufferUploader.draws().size());
            // The server shape never writes into the local config, which keeps currents and waves
            // on.
            assertTrue(local.currentsEnabled && local.wavesEnabled);

            // A new shape is merged again; so is a local change once saved.
            server.wavesEnabled = true;
            server.waveIntensity = 0.25;
            serverSends(server);
            game.tick(1);
            // activeOcean().config() is the merged copy, so it carries the server's intensity of
            // 0.25 while the local config keeps 1.0.
            WavesConfig seen = WaveOverlayRenderer.activeOcean().config();
            assertEquals(0.25, seen.waveIntensity);
            assertEquals(1.0, local.waveIntensity);
            // A detail different from the current one makes the change visible. Saving is what
            // makes the merge rebuild, giving a new object that carries both the local detail and
            // the server intensity.
            local.waveOverlayDetail = detail == 2 ? 3 : 2;
            local.save();
            game.tick(1);
            WavesConfig merged = WaveOverlayRenderer.activeOcean().config();
            assertNotSame(seen, merged);
            assertEquals(local.waveOverlayDetail, merged.waveOverlayDetail);
            assertEquals(0.25, merged.waveIntensity);

            // While a server shape is held, the config screen shows the server's notice.
            assertTrue(configScreenShowsNotice());

            // The other two payloads reach their handlers too.
            WakeSnapshot wakes = new WakeSnapshot();
            wakes.sources.add(new WakeSnapshot.Source());
            PacketDistributor.sendToPlayer(game.serverPlayer, new WakePayload(wakes.toJson()));
            // The wake handler stores the one source that was sent.
            assertEquals(1, WakeStore.sources().size());
            PacketDistributor.sendToPlayer(game.serverPlayer,
                    new MaelstromPayload(MaelstromWire.encode(List.of(Maelstrom.standard(900, 900, 0, true)))));
            // The maelstrom handler decodes the list, keeping its centre x of 900.
            assertEquals(900.0, MaelstromSync.current().get(0).centreX());
        } finally {
            MaelstromSync.clear();
            game.setBlock(locator, Blocks.AIR.defaultBlockState());
            local.waveOverlayDetail = detail;
            local.save();
            serverSends(local);
        }
    }

    /** The config screen, opened from the mods menu, and whether it shows the server's notice. */
    private boolean configScreenShowsNotice() {
        // Rendering into a fresh 427 by 240 GuiGraphics records the drawn text. The screen is
        // closed in finally even if render throws.
        GuiGraphics screen = new GuiGraphics(427, 240);
        try {
            game.openConfigScreen().render(screen, 0, 0, 0);
        } finally {
            game.minecraft.setScreen(null);
        }
        return screen.drawn().stream().anyMatch(d -> d.text().startsWith("This server sets the wave shape"));
    }

    @Test
    void loggingOutDropsTheServersShapeAndJoiningAgainBringsItBack() {
        assertNotNull(SeaSync.shape());
        assertTrue(configScreenShowsNotice());
        game.logout();
        // Logging out drops the shape and the notice, and logging back in brings both back.
        assertNull(SeaSync.shape());
        assertFalse(configScreenShowsNotice());
        game.login(GameFixture.SEA_X, GameFixture.SEA_Y, GameFixture.SEA_Z);
        assertNotNull(SeaSync.shape());
        assertTrue(configScreenShowsNotice());
    }

    @Test
    void shapeRoundTripsAndMalformedPacketsAreIgnored() throws Exception {
        WavesConfig sent = new WavesConfig();
        // For each public field of SeaShape, the matching WavesConfig field is changed: booleans
        // are flipped and the others gain 0.5. A field lost in the round trip would then differ
        // from its value in sent.
        for (Field f : SeaShape.class.getFields()) {
            Field c = WavesConfig.class.getField(f.getName());
            if (c.getType() == boolean.class) c.setBoolean(sent, !c.getBoolean(sent));
            else c.setDouble(sent, c.getDouble(sent) + 0.5);
        }
        // locatorRange is changed but is not carried by the shape, so got keeps the default.
        sent.locatorRange = 7;
        WavesConfig got = new WavesConfig();
        SeaShape.fromJson(SeaShape.from(sent).toJson()).applyTo(got);
        for (Field f : SeaShape.class.getFields()) {
            Field c = WavesConfig.class.getField(f.getName());
            assertEquals(c.get(sent), c.get(got), f.getName());
        }
        assertEquals(new WavesConfig().locatorRange, got.locatorRange);

        // Truncated JSON and a JSON array both parse to null.
        assertNull(SeaShape.fromJson("{\"waveIntensity\": "));
        assertNull(SeaShape.fromJson("[1, 2]"));
        SeaShape held = SeaSync.shape();
        int revision = SeaSync.revision();
        // accept ignores truncated JSON, a bare JSON string and null, so the held shape and the
        // revision stay the same.
        SeaSync.accept("{\"wavesEnabled\": ");
        SeaSync.accept("\"not a shape\"");
        SeaSync.accept(null);
        assertSame(held, SeaSync.shape());
        assertEquals(revision, SeaSync.revision());
    }

    @Test
    void payloadsKeepTheirLengthBounds() {
        // 30000 characters pass both codecs. One more character fails on encode, and a string
        // written with a 40000 cap fails on decode, so both sides enforce the bound.
        String limit = "x".repeat(30000), over = limit + "x";
        List<StreamCodec<FriendlyByteBuf, ? extends Record>> codecs = List.of(WaveSyncPayload.CODEC, WakePayload.CODEC);
        assertEquals(limit, roundTrip(WaveSyncPayload.CODEC, new WaveSyncPayload(limit)).json());
        assertEquals(limit, roundTrip(WakePayload.CODEC, new WakePayload(limit)).json());
        assertThrows(RuntimeException.class, () -> WaveSyncPayload.CODEC.encode(new FriendlyByteBuf(), new WaveSyncPayload(over)));
        assertThrows(RuntimeException.class, () -> WakePayload.CODEC.encode(new FriendlyByteBuf(), new WakePayload(over)));
        for (StreamCodec<FriendlyByteBuf, ? extends Record> codec : codecs) {
            FriendlyByteBuf buf = new FriendlyByteBuf().writeUtf(over, 40000);
            assertThrows(RuntimeException.class, () -> codec.decode(buf));
        }

        // The maelstrom codec cuts the data on encode to MAX_BYTES instead of failing, since each
        // "m" is one byte, and it writes null as an empty string. It still rejects an oversized
        // string on decode.
        String cut = roundTrip(MaelstromPayload.CODEC, new MaelstromPayload("m".repeat(9000))).data();
        assertEquals("m".repeat(MaelstromPayload.MAX_BYTES), cut);
        assertEquals("", roundTrip(MaelstromPayload.CODEC, new MaelstromPayload(null)).data());
        FriendlyByteBuf buf = new FriendlyByteBuf().writeUtf("m".repeat(9000), 9000);
        assertThrows(RuntimeException.class, () -> MaelstromPayload.CODEC.decode(buf));
    }

    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        T back = codec.decode(buf);
        // Nothing may be left unread: decode must consume exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
        return back;
    }

    @Test
    void mergedCopyIsKeptUntilARevisionMovesAndDroppedWithTheShape() throws Exception {
        // resolve is a private static method, so it is reached by reflection and invoked with a
        // null receiver.
        Method resolve = Class.forName("dev.ashok.sablewaves.client.SeaConfig").getDeclaredMethod("resolve", WavesConfig.class);
        resolve.setAccessible(true);
        WavesConfig server = new WavesConfig();
        server.gyreSpeed = 3.0;
        try {
            serverSends(server);
            WavesConfig first = (WavesConfig) resolve.invoke(null, local);
            assertNotSame(local, first);
            assertEquals(3.0, first.gyreSpeed);
            // A second call returns the same object, because the merged copy is cached.
            assertSame(first, resolve.invoke(null, local));

            int revision = SeaSync.revision();
            // Resending even the same shape advances the revision by one and forces a new copy.
            serverSends(server);
            assertEquals(revision + 1, SeaSync.revision());
            WavesConfig second = (WavesConfig) resolve.invoke(null, local);
            assertNotSame(first, second);

            // An unsaved local change keeps the cached copy. After save, resolve rebuilds, taking
            // 33 from the local config and 3.0 from the server, while the local gyreSpeed stays at
            // its default.
            local.locatorRange = 33;
            assertSame(second, resolve.invoke(null, local));
            local.save();
            WavesConfig third = (WavesConfig) resolve.invoke(null, local);
            assertEquals(33.0, third.locatorRange);
            assertEquals(3.0, third.gyreSpeed);
            assertEquals(new WavesConfig().gyreSpeed, local.gyreSpeed);

            // clear drops the shape and advances the revision again. resolve then returns the
            // local config itself, and after a tick the active ocean uses it too.
            SeaSync.clear();
            assertEquals(revision + 2, SeaSync.revision());
            assertSame(local, resolve.invoke(null, local));
            game.tick(1);
            assertSame(local, WaveOverlayRenderer.activeOcean().config());
        } finally {
            // Restoring the default range, saving and resending the local shape leave later tests
            // with the usual config.
            local.locatorRange = new WavesConfig().locatorRange;
            local.save();
            serverSends(local);
        }
    }
}
