/*
 * Splits a flat list of model instance groups into sections, each a start index, a count and the
 * union bounds of its groups. prepare() lays non-empty group lists end to end and caches each
 * list's bounds, keyed by list identity, for the next call. The static helpers derive new sections
 * from a model's existing ones when its group list is replaced or posed. They reuse a section's
 * bounds where its groups are the same objects and recompute them otherwise.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;

/** Contiguous runs of model instance groups together with their combined bounds. */
final class ModelSections {
    /**
     * bounds is null when no group contributed or a group's extent was unusable.
     */
    record Section(int first, int count, MeshBounds bounds) { }

    /**
     * members is a copy, so a keyed list changed in place no longer matches its entry.
     */
    private record Cached(List<ModelInstances.Group> members, MeshBounds bounds) {
        boolean matches(List<ModelInstances.Group> next) {
            if (members.size() != next.size()) {
                return false;
            }
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i) != next.get(i)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Replaced on every prepare(), so lists not passed in that call are dropped.
     */
    private IdentityHashMap<List<ModelInstances.Group>, Cached> cache = new IdentityHashMap<>();

    /** Builds sections from the non-empty group lists, reusing cached bounds for unchanged lists. */
    List<Section> prepare(List<List<ModelInstances.Group>> sections) {
        var replacement = new IdentityHashMap<List<ModelInstances.Group>, Cached>();
        var result = new ArrayList<Section>();
        int first = 0;
        for (List<ModelInstances.Group> section : sections) {
            if (section.isEmpty()) {
                continue;
            }
            // A hit needs the same list object holding the same group objects in the same order.
            Cached cached = cache.get(section);
            if (cached == null || !cached.matches(section)) {
                cached = new Cached(List.copyOf(section), computeBounds(section));
            }
            replacement.put(section, cached);
            result.add(new Section(first, section.size(), cached.bounds));
            // Throws on int overflow instead of wrapping the start index.
            first = Math.addExact(first, section.size());
        }
        cache = replacement;
        return List.copyOf(result);
    }

    void clear() {
        cache.clear();
    }

    /**
     * Finds each group's source section, then cuts the new list into maximal runs with the same
     * source. Known runs reuse that section's bounds, even if they cover only part of it; runs of
     * unknown groups are measured. Example: [a, b, x] with a and b from section S gives (0, 2, S
     * bounds) and (2, 1, bounds of x).
     */
    static List<Section> replacements(ModelInstances instances, List<ModelInstances.Group> groups) {
        if (instances.sections().isEmpty() || groups.isEmpty()) {
            return List.of();
        }
        var sources = new IdentityHashMap<ModelInstances.Group, Section>();
        for (Section section : instances.sections()) {
            for (int index = section.first(); index < section.first() + section.count(); index++) {
                sources.put(instances.groups().get(index), section);
            }
        }
        var result = new ArrayList<Section>();
        for (int start = 0; start < groups.size();) {
            Section source = sources.get(groups.get(start));
            int end = start + 1;
            while (end < groups.size() && sources.get(groups.get(end)) == source) {
                end++;
            }
            result.add(new Section(start, end - start,
                    source == null ? computeBounds(groups.subList(start, end)) : source.bounds()));
            start = end;
        }
        return List.copyOf(result);
    }

    /** Rebuilds sections for a posed group list, keeping a section's bounds when none of its groups changed. */
    static List<Section> pose(ModelInstances instances, List<ModelInstances.Group> groups) {
        if (instances.sections().isEmpty()) {
            return List.of();
        }
        if (groups.size() != instances.groups().size()) {
            throw new IllegalArgumentException("Pose changed model section addressing");
        }
        var result = new ArrayList<Section>(instances.sections().size());
        int first = 0;
        for (Section source : instances.sections()) {
            int count = 0;
            boolean identical = true;
            for (int index = source.first();
                    index < source.first() + source.count(); index++) {
                ModelInstances.Group vertex = groups.get(index);
                if (vertex != null) {
                    count++;
                }
                identical &= vertex == instances.groups().get(index);
            }
            if (count == 0) {
                continue;
            }
            // The source object is returned unchanged only if its groups and start are both the
            // same.
            result.add(identical && first == source.first() ? source
                    : new Section(first, count, identical ? source.bounds()
                    : computeBounds(groups.subList(
                    source.first(), source.first() + source.count()))));
            first += count;
        }
        return List.copyOf(result);
    }

    /** Recomputes bounds only for the sections that contain a changed group index. */
    static List<Section> poseChanged(
            ModelInstances instances, List<ModelInstances.Group> groups, BitSet changed) {
        if (groups.size() != instances.groups().size()) {
            throw new IllegalArgumentException("Pose delta changed section addresses");
        }
        if (instances.sections().isEmpty()) {
            return List.of();
        }
        var result = new ArrayList<Section>(instances.sections().size());
        for (Section source : instances.sections()) {
            int hit = changed.nextSetBit(source.first());
            result.add(hit < 0 || hit >= source.first() + source.count() ? source
                    : new Section(source.first(), source.count(),
                    computeBounds(groups.subList(
                            source.first(), source.first() + source.count()))));
        }
        return List.copyOf(result);
    }

    /**
     * Union of the groups' extents, skipping null or empty groups. Returns null if any extent is
     * missing, not finite or inverted, or if no group contributed.
     */
    private static MeshBounds computeBounds(List<ModelInstances.Group> groups) {
        float x0 = Float.POSITIVE_INFINITY;
        float y0 = Float.POSITIVE_INFINITY;
        float z0 = Float.POSITIVE_INFINITY;
        float x1 = Float.NEGATIVE_INFINITY;
        float y1 = Float.NEGATIVE_INFINITY;
        float z1 = Float.NEGATIVE_INFINITY;
        for (ModelInstances.Group group : groups) {
            if (group == null || group.size() == 0) {
                continue;
            }
            MeshBounds bounds = group.extent();
            if (bounds == null || !Float.isFinite(bounds.x0()) || !Float.isFinite(bounds.y0())
                    || !Float.isFinite(bounds.z0()) || !Float.isFinite(bounds.x1())
                    || !Float.isFinite(bounds.y1()) || !Float.isFinite(bounds.z1())
                    || bounds.x0() > bounds.x1() || bounds.y0() > bounds.y1()
                    || bounds.z0() > bounds.z1()) {
                return null;
            }
            x0 = Math.min(x0, bounds.x0());
            y0 = Math.min(y0, bounds.y0());
            z0 = Math.min(z0, bounds.z0());
            x1 = Math.max(x1, bounds.x1());
            y1 = Math.max(y1, bounds.y1());
            z1 = Math.max(z1, bounds.z1());
        }
        return x0 == Float.POSITIVE_INFINITY ? null : new MeshBounds(x0, y0, z0, x1, y1, z1);
    }
}
