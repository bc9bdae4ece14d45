package dev.ashok.sablewaves.storm;

import java.util.Collections;
import java.util.List;

/**
 * The client's copy of the maelstrom field.
 *
 * Deliberately dumb: it holds whatever the server last sent and answers
 * questions about it. There is no extrapolation between packets.
 */
public final class MaelstromSync {

    /**
     * Volatile and always replaced whole, never changed in place.
     */
    private static volatile List<Maelstrom> current = List.of();

    /** Called on the main thread when a payload arrives. */
    public static void accept(String data) {
        try {
            // Assigned only after the whole decode succeeds, so readers see either the old list or
            // the new one, unmodifiable, never a mix.
            current = List.copyOf(MaelstromWire.decode(data));
        } catch (Throwable t) {
            // A bad packet is ignored, not fatal: the last field is kept.
            System.err.println("[sablewaves] Unreadable maelstrom message, keeping the last one: " + t);
        }
    }

    public static List<Maelstrom> current() {
        List<Maelstrom> c = current;
        // A guard only, since every assignment above is non-null.
        return c == null ? Collections.emptyList() : c;
    }

    public static boolean isEmpty() {
        return current().isEmpty();
    }

    /** Forgets the field. */
    public static void clear() {
        current = List.of();
    }

    /** The nearest maelstrom to a point, or null. */
    public static Maelstrom nearest(double x, double z) {
        Maelstrom best = null;
        // On a tie the first in list order wins. An empty field returns null.
        double bestD = Double.MAX_VALUE;
        for (Maelstrom m : current()) {
            double d = m.distanceTo(x, z);
            if (d < bestD) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    private MaelstromSync() {}
}
