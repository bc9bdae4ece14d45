package dev.ashok.sablewaves.util;

import java.util.Arrays;

/**
 * Unsynchronised open-addressing {@code long -> V} map, linear probing, load 0.7.
 *
 * <p>Same shape as {@link LongLongMap}: {@link Long#MIN_VALUE} marks an empty slot and cannot be stored, and deletion
 * shifts the cluster back with no tombstones. A key mapped to {@code null} counts as absent.
 */
public final class LongMap<V> {

    private static final long EMPTY = Long.MIN_VALUE;

    private long[] keys;
    /**
     * Object[] is used because a generic V[] cannot be created.
     */
    private Object[] values;
    private int mask;
    private int size;
    private int resizeAt;

    public LongMap() {
        this(1 << 10);
    }

    /**
     * Sized the same way as LongLongMap: the smallest power of two, at least 16, that holds twice
     * the expected count.
     */
    public LongMap(int expected) {
        int capacity = 16;
        while (capacity < expected * 2) capacity <<= 1;
        allocate(capacity);
    }

    private void allocate(int capacity) {
        keys = new long[capacity];
        values = new Object[capacity];
        mask = capacity - 1;
        resizeAt = capacity * 7 / 10;
        size = 0;
        Arrays.fill(keys, EMPTY);
    }

    private int slot(long key) {
        return (int) (key * 0x9E3779B97F4A7C15L >>> 40) & mask;
    }

    /**
     * The cast holds because put only ever stores V.
     */
    @SuppressWarnings("unchecked")
    public V get(long key) {
        if (key == EMPTY) return null;
        int slot = slot(key);
        while (true) {
            long k = keys[slot];
            if (k == key) return (V) values[slot];
            if (k == EMPTY) return null;
            slot = slot + 1 & mask;
        }
    }

    public boolean containsKey(long key) {
        // A key put with null still holds a slot and counts in size, yet reads as absent here.
        return get(key) != null;
    }

    public void put(long key, V value) {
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
                if (++size >= resizeAt) grow();
                return;
            }
            slot = slot + 1 & mask;
        }
    }

    /** Remove {@code key} if present (backward-shift, no tombstones). */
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
        // Nulling the value drops the map's reference to the removed object.
        values[slot] = null;
        size--;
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
                // The vacated slot drops its reference too, so the moved value is held only once.
                values[next] = null;
                hole = next;
            }
            next = next + 1 & mask;
        }
    }

    private void grow() {
        long[] oldKeys = keys;
        Object[] oldValues = values;
        // allocate resets size to 0, and putFresh counts it back up.
        allocate(oldKeys.length << 1);
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldKeys[i] != EMPTY) putFresh(oldKeys[i], oldValues[i]);
        }
    }

    private void putFresh(long key, Object value) {
        int slot = slot(key);
        while (keys[slot] != EMPTY) slot = slot + 1 & mask;
        keys[slot] = key;
        values[slot] = value;
        size++;
    }

    public int size() {
        return size;
    }

    /** Remove every entry. */
    public void clear() {
        Arrays.fill(keys, EMPTY);
        // Unlike LongLongMap, values are nulled so cleared objects are not kept alive.
        Arrays.fill(values, null);
        size = 0;
    }

    /** {@code (int,int) -> long} key helper: {@code high << 32 ^ low}, caller must avoid {@link #EMPTY}. */
    public static long key(int high, int low) {
        // Masking low stops sign extension: key(0, -1) is 0x00000000FFFFFFFF. Only
        // key(Integer.MIN_VALUE, 0) equals EMPTY.
        return ((long) high << 32) ^ (low & 0xFFFFFFFFL);
    }
}
