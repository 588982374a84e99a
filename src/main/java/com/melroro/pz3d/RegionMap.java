/*
 * Stores values by WorldStream.Key across 64 hash buckets, each an immutable map, so a new version
 * shares every untouched bucket with the one it came from. edit opens a Builder that copies a
 * bucket into a HashMap only on its first write and tracks the size; finish freezes the copied
 * buckets into a new RegionMap while the source is never changed. changesFrom compares versions
 * bucket by bucket and skips any bucket shared by reference, so diffing cost follows the number of
 * edited buckets. put rejects null values, which lets containsKey test get for null.
 */
package com.melroro.pz3d;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable map split into 64 buckets, with a copy-on-write builder.
 */
final class RegionMap<V> extends AbstractMap<WorldStream.Key, V> {
    private static final int BUCKET_COUNT = 64;
    private final Map<WorldStream.Key, V>[] buckets;
    private final int size;

    RegionMap() {
        buckets = newBuckets();
        // Every bucket starts as a non-null empty map, so lookups never need to check the bucket
        // itself.
        Arrays.fill(buckets, Map.of());
        size = 0;
    }

    private RegionMap(Map<WorldStream.Key, V>[] buckets, int size) {
        this.buckets = buckets;
        this.size = size;
    }

    private static <V> Map<WorldStream.Key, V>[] newBuckets() {
        @SuppressWarnings("unchecked")
        Map<WorldStream.Key, V>[] buckets = new Map[BUCKET_COUNT];
        return buckets;
    }

    private static int bucketIndex(Object key) {
        int hash = key.hashCode();
        // Folds the high half of the hash into the low six bits: hash 0x10000 lands in bucket 1,
        // where masking alone would give 0.
        return (hash ^ (hash >>> 16)) & (BUCKET_COUNT - 1);
    }

    @Override
    public V get(Object key) {
        return key == null ? null : buckets[bucketIndex(key)].get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * The view reads the buckets directly, and since they are immutable, iteration is stable
     * without copying.
     */
    private final Set<Entry<WorldStream.Key, V>> entries = new AbstractSet<>() {
        @Override public int size() {
            return size;
        }

        @Override public Iterator<Entry<WorldStream.Key, V>> iterator() {
            return new Iterator<>() {
                int bucket;
                Iterator<Entry<WorldStream.Key, V>> part = Collections.emptyIterator();

                @Override public boolean hasNext() {
                    // Skips empty buckets; once part has an element, repeated hasNext calls change
                    // nothing.
                    while (!part.hasNext() && bucket < BUCKET_COUNT) {
                        part = buckets[bucket++].entrySet().iterator();
                    }
                    return part.hasNext();
                }

                @Override public Entry<WorldStream.Key, V> next() {
                    if (!hasNext()) throw new NoSuchElementException();
                    return part.next();
                }
            };
        }
    };

    @Override
    public Set<Entry<WorldStream.Key, V>> entrySet() {
        return entries;
    }

    Builder edit() {
        return new Builder();
    }

    final class Builder {
        private Map<WorldStream.Key, V>[] values;
        private final BitSet ownedBuckets = new BitSet(BUCKET_COUNT);
        private int size;
        private boolean finished;

        Builder() {
            size = RegionMap.this.size;
        }

        private void requireActive() {
            if (finished) throw new IllegalStateException("Region edit already published");
        }

        void put(WorldStream.Key key, V value) {
            requireActive();
            Objects.requireNonNull(value);
            int bucket = bucketIndex(key);
            // Reads through the edit's own copy when one exists, so earlier puts and removes in
            // this edit are seen.
            V previous = (values == null ? buckets : values)[bucket].get(key);
            // Identity comparison: an equal but distinct value is still written and later reported
            // by changesFrom.
            if (previous == value) return;
            writableBucket(bucket).put(key, value);
            if (previous == null) size++;
        }

        void remove(WorldStream.Key key) {
            requireActive();
            int bucket = bucketIndex(key);
            // Removing an absent key neither copies the bucket nor alters the size.
            if (!(values == null ? buckets : values)[bucket].containsKey(key)) return;
            writableBucket(bucket).remove(key);
            size--;
        }

        private Map<WorldStream.Key, V> writableBucket(int bucket) {
            // The array is cloned once per edit and still shares every bucket until that bucket is
            // written.
            if (values == null) values = buckets.clone();
            if (!ownedBuckets.get(bucket)) {
                values[bucket] = new HashMap<>(buckets[bucket]);
                ownedBuckets.set(bucket);
            }
            return values[bucket];
        }

        RegionMap<V> finish() {
            requireActive();
            finished = true;
            // An edit with no writes returns this same instance, so changesFrom against it gives
            // an empty list.
            if (values == null) return RegionMap.this;
            for (int bucket = ownedBuckets.nextSetBit(0); bucket >= 0;
                 bucket = ownedBuckets.nextSetBit(bucket + 1)) {
                // Each copied bucket is frozen and the builder drops its references, so the
                // published map cannot be changed through it.
                values[bucket] = Map.copyOf(values[bucket]);
            }
            RegionMap<V> result = new RegionMap<>(values, size);
            values = null;
            ownedBuckets.clear();
            return result;
        }
    }

    List<WorldStream.Key> changesFrom(RegionMap<V> baseline) {
        if (this == baseline) return List.of();
        ArrayList<WorldStream.Key> changes = new ArrayList<>();
        for (int bucket = 0; bucket < BUCKET_COUNT; bucket++) {
            // A null baseline counts as empty, so every key is reported.
            Map<WorldStream.Key, V> previous = baseline == null ? Map.of() : baseline.buckets[bucket];
            Map<WorldStream.Key, V> current = buckets[bucket];
            if (previous == current) continue;
            for (Entry<WorldStream.Key, V> entry : current.entrySet()) {
                // Values are compared by identity, and a key missing from the old bucket gives
                // null there, so it is reported as a change.
                if (previous.get(entry.getKey()) != entry.getValue()) changes.add(entry.getKey());
            }
            for (WorldStream.Key old : previous.keySet()) {
                if (!current.containsKey(old)) changes.add(old);
            }
        }
        return List.copyOf(changes);
    }
}
