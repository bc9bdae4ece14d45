package dev.ashok.sablewaves.net;

/**
 * Holds the sea shape the server imposed, for the client to overlay on its local config. A
 * {@code revision} counter lets readers cheaply notice a change.
 */
public final class SeaSync {
    private SeaSync() {}

    private static volatile SeaShape shape; // null until a sync has arrived
    private static volatile int revision;

    /** Parses and stores a received shape. A malformed packet leaves the previous shape in effect. */
    public static void accept(String json) {
        SeaShape parsed = SeaShape.fromJson(json);
        if (parsed == null) return;
        // Stored only after a full parse, so readers never see a half-built shape.
        shape = parsed;
        revision++;
        System.out.println("[sablewaves] Sea shape synced from server.");
    }

    /** Drops the shape. */
    public static void clear() {
        shape = null;
        // Bumped on clear too, so a reader holding the old shape notices it is gone.
        revision++;
    }

    /** The current server-imposed shape, or null if none is held. */
    public static SeaShape shape() {
        return shape;
    }

    public static int revision() {
        return revision;
    }
}
