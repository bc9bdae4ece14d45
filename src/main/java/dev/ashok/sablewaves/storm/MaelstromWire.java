package dev.ashok.sablewaves.storm;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattening a maelstrom field to a string and back.
 *
 * The format is text, deliberately: it fits in the length-bounded string
 * payload the network stack already carries, and there is no binary layout
 * to get wrong across versions.
 *
 * Entries are {@code ;}-separated, fields {@code ,}-separated. A malformed
 * entry is skipped rather than failing the whole message.
 */
public final class MaelstromWire {

    private static final char BETWEEN = ';';
    private static final char WITHIN = ',';

    /** A hard ceiling on entries, whatever the server thinks it is holding. */
    public static final int MAX_ENTRIES = 64;

    /** Encode a field, at most {@link #MAX_ENTRIES} entries of it. */
    public static String encode(List<Maelstrom> maelstroms) {
        StringBuilder sb = new StringBuilder();
        // Entries past MAX_ENTRIES are dropped silently, not reported.
        int n = Math.min(maelstroms.size(), MAX_ENTRIES);
        for (int i = 0; i < n; i++) {
            Maelstrom m = maelstroms.get(i);
            if (i > 0) sb.append(BETWEEN);
            sb.append(round(m.centreX())).append(WITHIN)
                    .append(round(m.centreZ())).append(WITHIN)
                    .append(round(m.radius())).append(WITHIN)
                    .append(round(m.maxSpeed())).append(WITHIN)
                    .append(m.bornAt()).append(WITHIN)
                    .append(m.lifetime()).append(WITHIN)
                    .append(m.clockwise() ? 1 : 0);
        }
        return sb.toString();
    }

    /** Decode a field, skipping anything that does not parse into something sane. */
    public static List<Maelstrom> decode(String data) {
        List<Maelstrom> out = new ArrayList<>();
        if (data == null || data.isEmpty()) return out;
        // Empty pieces, as in ";;", reach decodeOne and are dropped there.
        for (String entry : data.split(String.valueOf(BETWEEN))) {
            // The same cap as encode applies to what is kept, whatever the sender put in.
            if (out.size() >= MAX_ENTRIES) break;
            Maelstrom m = decodeOne(entry);
            if (m != null) out.add(m);
        }
        return out;
    }

    private static Maelstrom decodeOne(String entry) {
        if (entry == null || entry.isEmpty()) return null;
        String[] f = entry.split(String.valueOf(WITHIN));
        // Fewer than seven fields is rejected; extra trailing fields are ignored.
        if (f.length < 7) return null;
        try {
            double cx = Double.parseDouble(f[0].trim());
            double cz = Double.parseDouble(f[1].trim());
            double r = Double.parseDouble(f[2].trim());
            double s = Double.parseDouble(f[3].trim());
            int born = Integer.parseInt(f[4].trim());
            int life = Integer.parseInt(f[5].trim());
            boolean cw = !"0".equals(f[6].trim());
            if (!finite(cx) || !finite(cz) || !finite(r) || !finite(s)) return null;
            // Bounds are exclusive of a zero radius but allow a zero speed; bornAt is not
            // range-checked.
            if (r <= 0.0 || r > 4096.0 || s < 0.0 || s > 256.0) return null;
            if (life <= 0) return null;
            return new Maelstrom(cx, cz, r, s, born, life, cw);
        } catch (RuntimeException e) {
            // Every parse failure is a NumberFormatException; one bad record
            // costs that entry, not the message.
            return null;
        }
    }

    private static boolean finite(double v) {
        // Rejects NaN, infinities and any magnitude of 3.0e7 or more.
        return !Double.isNaN(v) && !Double.isInfinite(v) && Math.abs(v) < 3.0e7;
    }

    /** Two decimals is far below anything a block-scale field can resolve. */
    private static String round(double v) {
        // Locale.ROOT keeps the decimal point a '.', because a locale that writes ',' would split
        // one number into two fields. Example: 3.14159 gives "3.14".
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    private MaelstromWire() {}
}
