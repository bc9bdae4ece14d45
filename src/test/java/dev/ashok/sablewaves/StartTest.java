/*
 * Boots the shared single-player game, runs 40 ticks, and then checks three things: the console
 * shows the mod's expected start-up lines, it shows no failure or error text, and both config
 * files were written to the fixture's config folder.
 */
package dev.ashok.sablewaves;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The launcher loads the mod as a single-player client and the game ticks with it. */
class StartTest {
    @Test
    void modLoadsAndTheGameTicks() {
        Game game = GameFixture.game();
        assertDoesNotThrow(() -> game.tick(40));

        List<String> log = GameFixture.log();
        String all = String.join("\n", log);
        // Each expected line is searched for, with the "[sablewaves] " tag, in the whole log
        // joined by newlines, so it may appear anywhere after start.
        for (String line : List.of("Sable Waves 2.14.5 loading", "Network channel ready (sea sync + wakes)",
                "Current Locator registered", "In-game config screen registered",
                "ProtoManly's Weather not found", "Weather, Storms & Tornadoes not found", "Simple Clouds not found")) {
            assertTrue(all.contains("[sablewaves] " + line), "missing: " + line + "\n" + all);
        }
        for (String line : log) {
            String l = line.toLowerCase();
            // The first check applies to every console line, including other mods' lines; the
            // second flags "failed" or "error" only on lines that carry the mod's tag.
            assertTrue(!line.contains("Could not") && !l.contains("unavailable"), line);
            assertTrue(!l.contains("[sablewaves]") || !(l.contains("failed") || l.contains("error")), line);
        }
        assertTrue(Files.isRegularFile(GameFixture.configDir().resolve("sablewaves.json")));
        assertTrue(Files.isRegularFile(GameFixture.configDir().resolve("sablewaves-maelstroms.properties")));
    }
}
