/*
 * Memoizes boolean placement results per thread in two access-ordered maps: a group of strings
 * maps to a map from rule to result. Both levels drop their least recently used entry when full.
 * Null or oversized input bypasses the cache entirely. hit only counts hits and misses, while
 * result returns a cached value or stores the caller's fallback.
 */
package com.melroro.pz3d;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Per-thread least-recently-used cache of placement check results,
 * keyed by a group of strings and a rule string.
 */
public final class NativePlacement {

    static final int GROUPS = 64;
    static final int FLOORS = 64;
    static final int RULES = 64;
    static final int TEXT = 256;

    private static final ThreadLocal<Cache> caches = ThreadLocal.withInitial(Cache::new);

    static final class Cache {
        /**
         * Access order means pollFirstEntry removes the group used least recently.
         */
        final LinkedHashMap<List<String>, LinkedHashMap<String, Boolean>> groups = new LinkedHashMap<>(16, 0.75f, true);
        long hits;
        long misses;

        Boolean get(List<String> group, String rule) {
            if (group == null || group.size() > GROUPS || rule == null || rule.length() > TEXT)
                return null;
            var byRule = groups.get(group);
            return byRule == null ? null : byRule.get(rule);
        }

        void put(List<String> group, String rule, boolean value) {
            if (group == null || group.size() > GROUPS || rule == null || rule.length() > TEXT)
                return;
            var byRule = groups.get(group);
            if (byRule == null) {
                // Checked before List.copyOf, which would reject null elements. An invalid group
                // is simply not cached.
                for (var key : group)
                    if (key == null || key.length() > TEXT)
                        return;
                // Evicts before inserting, so the map never holds more than GROUPS groups.
                if (groups.size() == GROUPS) groups.pollFirstEntry();
                byRule = new LinkedHashMap<>(16, 0.75f, true);
                // The key is copied, so later changes to the caller's list cannot change the
                // stored key.
                groups.put(List.copyOf(group), byRule);
            }
            // Replacing an existing rule evicts nothing. Only a new rule in a full group drops the
            // oldest one.
            if (!byRule.containsKey(rule) && byRule.size() == FLOORS)
                byRule.pollFirstEntry();
            byRule.put(rule, value);
        }
    }

    public static boolean hit(List<String> group, String rule) {
        var cache = caches.get();
        boolean hit = cache.get(group, rule) != null;
        if (hit) cache.hits++;
        else cache.misses++;
        return hit;
    }

    public static boolean result(List<String> group, String rule, boolean fallback) {
        var cache = caches.get();
        var cachedValue = cache.get(group, rule);
        if (cachedValue != null) return cachedValue;
        // On a miss the fallback is stored, so later calls with the same group and rule get the
        // first caller's fallback back.
        cache.put(group, rule, fallback);
        return fallback;
    }

    static Cache cache() {
        return caches.get();
    }

    static void clear() {
        // The next access on this thread creates an empty cache with counters at zero.
        caches.remove();
    }

    private NativePlacement() {}
}
