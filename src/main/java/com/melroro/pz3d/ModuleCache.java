/*
 * Caches one built value per key, and rebuilds it only when the supplied input is not equal to the
 * input it was built from.
 */
package com.melroro.pz3d;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/** Keeps one built output per key and reuses it while its input stays equal. */
final class ModuleCache<T> {
    private record Entry<T>(Object input, T output) { }

    private final Map<WorldStream.Key, Entry<T>> entries = new HashMap<>();

    T get(WorldStream.Key key, Object input, Supplier<T> build) {
        Entry<T> cached = entries.get(key);
        // Inputs are compared with equals; a mismatch or a missing key rebuilds the value and
        // replaces the entry.
        if (cached != null && cached.input.equals(input)) return cached.output;
        T output = build.get();
        entries.put(key, new Entry<>(input, output));
        return output;
    }

    /**
     * Drops every entry whose key is not in active.
     */
    void retain(Set<WorldStream.Key> active) { entries.keySet().retainAll(active); }

    void clear() { entries.clear(); }
}
