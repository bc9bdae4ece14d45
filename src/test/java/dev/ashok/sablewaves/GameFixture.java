package dev.ashok.sablewaves;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.Game;

/**
 * Starts the stand-in game once for the test JVM (each test class gets its own JVM), in a fresh config
 * folder, with a player logged in out at sea, and keeps every console line printed from then on.
 */
public final class GameFixture {
    /** Where the player logs in: open sea, 24 blocks deep, 120 blocks from the shore. */
    public static final double SEA_X = 120.5, SEA_Y = 63.0, SEA_Z = 0.5;

    private static final List<String> LOG = new ArrayList<>();
    private static Game game;
    private static Path configDir;

    private GameFixture() {}

    /** The single-player game. */
    public static Game game() {
        return start(true);
    }

    public static synchronized Game start(boolean singleplayer) {
        if (game != null) return game;
        try {
            System.setOut(tee(System.out));
            System.setErr(tee(System.err));
            configDir = Files.createTempDirectory("sablewaves-config");
            game = Game.start(configDir, singleplayer);
            game.login(SEA_X, SEA_Y, SEA_Z);
            return game;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Path configDir() {
        return configDir;
    }

    /** Copies every setting of one config into another, to save and restore the live config around a test. */
    public static WavesConfig copyConfig(WavesConfig from, WavesConfig to) {
        for (Field f : WavesConfig.class.getDeclaredFields()) {
            try {
                if (!Modifier.isStatic(f.getModifiers())) f.set(to, f.get(from));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return to;
    }

    /** Every console line since the game started, standard error included. */
    public static synchronized List<String> log() {
        return List.copyOf(LOG);
    }

    private static PrintStream tee(PrintStream out) {
        return new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                out.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                synchronized (GameFixture.class) {
                    LOG.add(line.toString(StandardCharsets.UTF_8));
                }
                line.reset();
            }
        }, true, StandardCharsets.UTF_8);
    }
}
