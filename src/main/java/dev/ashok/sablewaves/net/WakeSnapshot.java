package dev.ashok.sablewaves.net;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of active wake sources, exchanged as plain JSON via Gson. Each source carries
 * {@code [x, y, z, dx, dz, speed, beam, halfLength]}.
 */
public final class WakeSnapshot {
    private static final Gson GSON = new Gson();
    /** Cap on sources per snapshot. */
    public static final int MAX_SOURCES = 24;

    /** One wake source in world coordinates. Public fields for easy (de)serialization. */
    public static final class Source {
        public double x, y, z;
        public double dx, dz;
        public double speed;
        public double beam;
        public double halfLength;
    }

    public List<Source> sources = new ArrayList<>();

    public String toJson() {
        return GSON.toJson(this);
    }

    /** Parses a received snapshot, or returns null on a malformed payload. */
    public static WakeSnapshot fromJson(String json) {
        try {
            // Gson returns null for null input, so s may be null here and is returned as is.
            WakeSnapshot s = GSON.fromJson(json, WakeSnapshot.class);
            // An explicit null for sources in the JSON overrides the initializer. Restoring an
            // empty list lets callers use sources without a null check.
            if (s != null && s.sources == null) s.sources = new ArrayList<>();
            return s;
        } catch (Throwable t) {
            // Any parse failure, including a type mismatch, yields null instead of throwing.
            return null;
        }
    }
}
