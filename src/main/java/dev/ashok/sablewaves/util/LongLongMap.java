package dev.ashok.sablewaves.util;

import java.util.Arrays;

/**
 * Unsynchronised open-addressing {@code long -> long} map, linear probing, load 0.7.
 *
 * <p>The empty sentinel is {@link Long#MIN_VALUE}; that key cannot be stored. Deletion shifts the rest of the cluster
 * back, so no tombstones accumulate.
 */
public final class LongLongMap {

    private static final long EMPTY = Long.MIN_VALUE;

    private long[] keys;
    private long[] values;
    private int mask;
    private int size;
    private int resizeAt;

    public LongLongMap() {
        this(1 << 10);
    }

    public LongLongMap(int expected) {
        // Smallest power of two, at least 16, that holds twice the expected count.
        int capacity = 16;
        while (capacity < expected * 2) capacity <<= 1;
        allocate(capacity);
    }

    private void allocate(int capacity) {
        keys = new long[capacity];
        values = new long[capacity];
        mask = capacity - 1;
        resizeAt = capacity * 7 / 10;
        size = 0;
        Arrays.fill(keys, EMPTY);
    }

    /** Multiplicative hash; the high bits of the product pick the home slot. */
    private int slot(long key) {
        // The unsigned shift keeps the top 24 bits of the product, and the mask takes the slot
        // from them.
        return (int) (key * 0x9E3779B97F4A7C15L >>> 40) & mask;
    }

    /** Value stored for {@code key}, or {@code defaultValue} if absent. Never allocates. */
    public long get(long key, long defaultValue) {
        if (key == EMPTY) return defaultValue;
        int slot = slot(key);
        while (true) {
            long k = keys[slot];
            if (k == key) return values[slot];
            // Load stays below 0.7, so an empty slot always ends the probe.
            if (k == EMPTY) return defaultValue;
            slot = slot + 1 & mask;
        }
    }

    public void put(long key, long value) {
        if (key == EMPTY) return;
        int slot = slot(key);
        while (true) {
            long k = keys[slot];
            if (k == key) {
                values[slot] = value;
                return;
            }
            if (k == EMPTY) {
                keys[slot] = key;
                values[slot] = value;
                // The table grows right after the insert that brings the count to resizeAt.
                if (++size >= resizeAt) grow();
                return;
            }
            slot = slot + 1 & mask;
        }
    }

    /** Remove {@code key} if present. Backward-shift deletion, so no tombstones ever accumulate. */
    public void remove(long key) {
        if (key == EMPTY) return;
        int slot = slot(key);
        while (true) {
            long k = keys[slot];
            if (k == EMPTY) return;
            if (k == key) break;
            slot = slot + 1 & mask;
        }
        keys[slot] = EMPTY;
        size--;
        // Pull back the rest of the cluster into the hole so no probe chain is ever broken.
        int hole = slot;
        int next = hole + 1 & mask;
        while (true) {
            long k = keys[next];
            if (k == EMPTY) return;
            int home = slot(k);
            // An entry stays where it is if its home lies cyclically in (hole, next].
            boolean keepsInvariant = next < hole ? home > hole || home <= next : home > hole && home <= next;
            if (!keepsInvariant) {
                keys[hole] = k;
                values[hole] = values[next];
                keys[next] = EMPTY;
                hole = next;
            }
            next = next + 1 & mask;
        }
    }

    private void grow() {
        long[] oldKeys = keys;
        long[] oldValues = values;
        // allocate resets size to 0, and the loop counts it back up.
        allocate(oldKeys.length << 1);
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldKeys[i] == EMPTY) continue;
            int slot = slot(oldKeys[i]);
            while (keys[slot] != EMPTY) slot = slot + 1 & mask;
            keys[slot] = oldKeys[i];
            values[slot] = oldValues[i];
            size++;
        }
    }

    public int size() {
        return size;
    }

    /** Remove every entry. */
    public void clear() {
        // Values are left as they are; they cannot be reached once their keys are EMPTY.
        Arrays.fill(keys, EMPTY);
        size = 0;
    }
}
