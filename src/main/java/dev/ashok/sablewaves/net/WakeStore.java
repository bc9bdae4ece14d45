package dev.ashok.sablewaves.net;

import java.util.Collections;
import java.util.List;

/**
 * Holds the most recent {@link WakeSnapshot} received from the server, plus when it arrived.
 *
 * <p>The last non-empty snapshot is kept so wakes can be held briefly across empty snapshots
 * instead of flickering out.
 */
public final class WakeStore {
    private WakeStore() {
    }

    private static volatile WakeSnapshot snapshot;
    private static volatile long receivedNanos;
    /** Last snapshot that actually carried sources, and when, for the drop-out hold window. */
    private static volatile WakeSnapshot lastGood;
    private static volatile long lastGoodNanos;
    /** How long to keep showing wakes from the last good snapshot before fading out. */
    private static final long HOLD_NANOS = 1_200_000_000L; // 1.2 s
    private static boolean announced;

    public static void accept(String json) {
        WakeSnapshot parsed = WakeSnapshot.fromJson(json);
        if (parsed == null) return;
        snapshot = parsed;
        receivedNanos = System.nanoTime();
        // Only non-empty snapshots refresh the hold, so a run of empty ones ages from the last
        // good arrival.
        if (!parsed.sources.isEmpty()) {
            lastGood = parsed;
            lastGoodNanos = receivedNanos;
        }
        // announced is only ever set here, so this line prints once for the life of the process.
        if (!announced && !parsed.sources.isEmpty()) {
            announced = true;
            System.out.println("[sablewaves] First wake data received (" + parsed.sources.size()
                    + " source(s)) — wakes are live.");
        }
    }

    /** The sources to emit wakes from, held through brief gaps. Never null. */
    public static List<WakeSnapshot.Source> sources() {
        WakeSnapshot now = snapshot;
        if (now != null && !now.sources.isEmpty()) return now.sources;
        WakeSnapshot hold = lastGood;
        // E.g. a good snapshot arrives, then only empty ones; its sources keep showing until 1.2 s
        // after it arrived.
        if (hold != null && System.nanoTime() - lastGoodNanos < HOLD_NANOS) return hold.sources;
        return Collections.emptyList();
    }

    /** 1 while the latest snapshot has sources; ramps to 0 across the hold window after a total gap. */
    public static double holdFade() {
        WakeSnapshot now = snapshot;
        if (now != null && !now.sources.isEmpty()) return 1.0;
        long gap = System.nanoTime() - lastGoodNanos;
        if (gap >= HOLD_NANOS) return 0.0;
        // Linear fade: 0.3 s into the gap gives 1 - 0.3 / 1.2 = 0.75.
        return 1.0 - (double) gap / HOLD_NANOS;
    }

    /** Seconds since the last snapshot arrived, capped at 0.5. */
    public static double age() {
        // Capped so a long silence reads as at most 0.5 s.
        return Math.min(0.5, (System.nanoTime() - receivedNanos) / 1.0e9);
    }
}
