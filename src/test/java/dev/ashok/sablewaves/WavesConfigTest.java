/*
 * Exercises WavesConfig.loadOrCreate against a JUnit temp folder in four cases: a fresh folder, a
 * version-1 file that must be migrated, a truncated JSON file, and a save. Each load sends
 * standard output and error into one buffer so a test can read what the loader printed. The
 * written file is parsed again with Gson to check what actually reached disk.
 */
package dev.ashok.sablewaves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config/sablewaves.json. */
class WavesConfigTest {
    @TempDir
    Path dir;

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /**
     * Redirects both console streams into the buffer for one load only and restores them in
     * finally, so a load that throws cannot leave System.out redirected. The buffer is reset first
     * so each load's text stands on its own.
     */
    private WavesConfig load() {
        PrintStream out = System.out;
        PrintStream err = System.err;
        console.reset();
        System.setOut(new PrintStream(console, true));
        System.setErr(new PrintStream(console, true));
        try {
            return WavesConfig.loadOrCreate(dir);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    private JsonObject file() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("sablewaves.json"))).getAsJsonObject();
    }

    @Test
    void freshFolderGetsEveryField() throws Exception {
        WavesConfig cfg = load();
        // Every instance field of WavesConfig must appear as a key in the written file, and the
        // file must hold no other keys; static fields are excluded.
        Set<String> fields = Arrays.stream(WavesConfig.class.getDeclaredFields())
                .filter(f -> !Modifier.isStatic(f.getModifiers())).map(Field::getName).collect(Collectors.toSet());
        assertEquals(fields, file().keySet());
        assertEquals(4, cfg.settingsVersion);
        assertEquals(4, file().get("settingsVersion").getAsInt());
    }

    @Test
    void olderFileIsMigratedOnceAndKeepsItsOtherValues() throws Exception {
        // The version-1 file sets a 20 ms budget, 2000 columns, beach foam on and streaks on. The
        // migration must replace those four with 5.0, 256, off and off. waveIntensity 2.5 has no
        // migration step and must survive unchanged.
        Files.writeString(dir.resolve("sablewaves.json"), "{\"settingsVersion\": 1, \"waveOverlayFrameBudgetMs\": 20,"
                + " \"waveOverlayColumnBudget\": 2000, \"waveOverlayBeachFoam\": true, \"currentStreaks\": true,"
                + " \"waveIntensity\": 2.5}");
        WavesConfig cfg = load();
        assertEquals(5.0, cfg.waveOverlayFrameBudgetMs);
        assertEquals(256, cfg.waveOverlayColumnBudget);
        assertFalse(cfg.waveOverlayBeachFoam);
        assertFalse(cfg.currentStreaks);
        assertEquals(2.5, cfg.waveIntensity);
        String log = console.toString();
        assertTrue(log.contains("Updated performance settings to the new defaults"), log);
        assertTrue(log.contains("Beach Flooding & Swash is now off by default"), log);
        assertTrue(log.contains("Current Streaks are now off by default"), log);
        assertEquals(4, file().get("settingsVersion").getAsInt());

        // Switched back on by hand after the migration, it stays on.
        JsonObject json = file();
        // The file already reads version 4 at this point, so the next load must run no migration:
        // streaks stay on and nothing tagged [sablewaves] is printed.
        json.addProperty("currentStreaks", true);
        Files.writeString(dir.resolve("sablewaves.json"), json.toString());
        assertTrue(load().currentStreaks);
        assertFalse(console.toString().contains("[sablewaves]"), console.toString());
    }

    @Test
    void malformedFileGivesDefaultsAndIsKeptForTheUser() throws Exception {
        String text = "{ \"waveIntensity\": 3.0, ";
        Files.writeString(dir.resolve("sablewaves.json"), text);
        WavesConfig cfg = load();
        assertTrue(console.toString().contains("Failed to read config, using defaults"), console.toString());
        assertEquals(new WavesConfig().waveIntensity, cfg.waveIntensity);
        // The unreadable file must be left exactly as it was, not overwritten with defaults.
        assertEquals(text, Files.readString(dir.resolve("sablewaves.json")));
    }

    @Test
    void saveBumpsTheRevisionAndRewritesTheFile() throws Exception {
        WavesConfig cfg = load();
        // revision() is static, so the count is measured relative to whatever earlier loads and
        // saves left; one save must add exactly one.
        int before = WavesConfig.revision();
        cfg.maxSailSpeed = 11.0;
        cfg.save();
        assertEquals(before + 1, WavesConfig.revision());
        assertEquals(11.0, file().get("maxSailSpeed").getAsDouble());
    }
}
