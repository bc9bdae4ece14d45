/*
 * Holds the maelstrom settings as public fields with built-in defaults, which other code reads
 * directly. loadOrCreate reads a properties file from the config directory, or writes one with the
 * defaults if it is absent. Any failure is reported on standard error, and whatever the fields
 * hold at that point is returned. read keeps a field's current value for any key that is missing
 * or malformed, and clamps numbers into fixed ranges.
 */
package dev.ashok.sablewaves.storm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Whether maelstroms happen at all, and how hard.
 *
 * <p><b>Off is a real answer.</b>
 */
public final class MaelstromConfig {

    /**
     * When false, MaelstromField.tick still retires maelstroms that have run out, but it forms no
     * new ones.
     */
    public boolean enabled = true;

    /**
     * How often they appear, against the tuned rate (see {@link MaelstromPlan}). 0 stops new ones
     * forming but lets any already in the water finish.
     */
    public double rate = 1.0;

    /** The most that will be alive at once. */
    public int maxActive = 2;

    /** Size; 1 is the tuned reach. */
    public double sizeScale = 1.0;

    /**
     * Multiplies the peak swirl speed of new maelstroms; read clamps it to [0, 4]. At 0,
     * maelstroms still form but carry no flow.
     */
    public double strengthScale = 1.0;

    /**
     * The downward pull near the middle. Set to 0 if you would rather be swept around than dragged
     * under.
     */
    public double downdraftScale = 1.0;

    /** What kinds of body a maelstrom will catch. */
    public boolean affectShips = true;
    public boolean affectBoats = true;
    public boolean affectItems = true;
    public boolean affectSwimmers = true;

    /**
     * Spray, debris and the roar. Set to false on a server that wants the physics without the
     * spectacle.
     */
    public boolean particles = true;
    public boolean sound = true;

    /** The bearing and distance prompt when one is close. */
    public boolean warnings = true;

    public static MaelstromConfig loadOrCreate(Path configDir) {
        MaelstromConfig cfg = new MaelstromConfig();
        Path file = configDir.resolve("sablewaves-maelstroms.properties");
        try {
            if (Files.exists(file)) {
                cfg.read(Files.readString(file));
            } else {
                // The directory is created first because writeString fails when the parent is
                // missing. If writing fails, the defaults are still returned.
                Files.createDirectories(configDir);
                Files.writeString(file, cfg.write());
            }
        } catch (Throwable t) {
            System.err.println("[sablewaves] Could not read the maelstrom settings, using defaults: " + t);
        }
        return cfg;
    }

    private void read(String text) {
        Map<String, String> kv = new HashMap<>();
        // Windows line endings still parse, because trim strips the trailing carriage return.
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int eq = trimmed.indexOf('=');
            // A line with no '=' or with an empty key is ignored. When a key repeats, the later
            // line wins because put overwrites.
            if (eq > 0) {
                kv.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
            }
        }
        this.enabled = flag(kv, "enabled", enabled);
        this.rate = number(kv, "rate", rate, 0.0, 50.0);
        // The cast truncates: "2.9" becomes 2. The file allows up to 32, but MaelstromField.tick
        // caps the active count at 16.
        this.maxActive = (int) number(kv, "maxActive", maxActive, 0.0, 32.0);
        this.sizeScale = number(kv, "sizeScale", sizeScale, 0.2, 5.0);
        this.strengthScale = number(kv, "strengthScale", strengthScale, 0.0, 4.0);
        this.downdraftScale = number(kv, "downdraftScale", downdraftScale, 0.0, 4.0);
        this.affectShips = flag(kv, "affectShips", affectShips);
        this.affectBoats = flag(kv, "affectBoats", affectBoats);
        this.affectItems = flag(kv, "affectItems", affectItems);
        this.affectSwimmers = flag(kv, "affectSwimmers", affectSwimmers);
        this.particles = flag(kv, "particles", particles);
        this.sound = flag(kv, "sound", sound);
        this.warnings = flag(kv, "warnings", warnings);
    }

    private static boolean flag(Map<String, String> kv, String key, boolean fallback) {
        String value = kv.get(key);
        if (value == null) {
            return fallback;
        }
        // Only true/false (any case) and 1/0 are understood; anything else, such as "yes", keeps
        // the fallback.
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("false") || value.equals("0")) {
            return false;
        }
        return fallback;
    }

    private static double number(Map<String, String> kv, String key, double fallback,
                                 double lo, double hi) {
        String value = kv.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            double parsed = Double.parseDouble(value);
            // parseDouble accepts "NaN" and "Infinity". NaN would slip past both range comparisons
            // below, so non-finite values fall back instead.
            if (!Double.isFinite(parsed)) {
                return fallback;
            }
            // Clamps to [lo, hi]: with rate's range, "80" becomes 50 and "-1" becomes 0.
            return parsed < lo ? lo : (parsed > hi ? hi : parsed);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The values written here match the field defaults. Each key must be spelled as read expects,
     * or that setting is silently ignored on the next load.
     */
    private String write() {
        return "# Sable Waves - maelstroms\n"
             + "#\n"
             + "# Whirlpools that form in deep water during storms, turn hard, and fade away\n"
             + "# after about five minutes. The middle is calm; the water just outside it is the\n"
             + "# fastest in the system. A boat under power can work its way out along the\n"
             + "# spiral. A boat that stops cannot.\n"
             + "#\n"
             + "# Not interested? enabled=false and nothing below matters.\n"
             + "\n"
             + "enabled=true\n"
             + "\n"
             + "# How often they form. 1 is the tuned rate: in a world with ordinary weather,\n"
             + "# expect to meet one every few in-game weeks, and only ever during a real storm.\n"
             + "# 0 stops them forming at all but leaves any already in the water alone.\n"
             + "rate=1.0\n"
             + "maxActive=2\n"
             + "\n"
             + "# Shape and bite.\n"
             + "sizeScale=1.0\n"
             + "strengthScale=1.0\n"
             + "\n"
             + "# The downward pull near the middle. Turn this to 0 if you would rather be\n"
             + "# swept around than dragged under.\n"
             + "downdraftScale=1.0\n"
             + "\n"
             + "# What gets caught.\n"
             + "affectShips=true\n"
             + "affectBoats=true\n"
             + "affectItems=true\n"
             + "affectSwimmers=true\n"
             + "\n"
             + "# Spray, debris and the roar.\n"
             + "particles=true\n"
             + "sound=true\n"
             + "\n"
             + "# The bearing and distance readout when one is close.\n"
             + "warnings=true\n";
    }
}
