/*
 * Prepares each frame's lamp list and, when it is large, admits only the nearest lamps.
 * uniqueSources merges room lights that share a source identity, and nearest keeps the LIMIT
 * closest to a point. Both return cached results when called again with equal input. prepare runs
 * both, notifies LampFrontier and fills the counters that diagnostics reports. illumination in
 * mode 1 returns the admitted list from the last nearest call, so prepare must run first.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

final class LampAdmission {
    static final int LIMIT = 100;
    /**
     * lastInput, lastX, lastY, lastZ and admitted memoize nearest. The NaN start never compares
     * equal, so the first call always computes.
     */
    private static List<Lights.Light> lastInput = List.of(), admitted = List.of();
    private static float lastX = Float.NaN, lastY, lastZ;
    private static int knownCount, preparedCount, descriptorCount, coalescedCount, knownStreetCount, knownRoomCount,
            activeStreetCount, activeRoomCount;
    /**
     * Cache for uniqueSources, keyed by list equality rather than identity.
     */
    private static List<Lights.Light> lastUniqueInput = List.of(), uniqueCache = List.of();

    static List<Lights.Light> uniqueSources(List<Lights.Light> raw) {
        if (raw.equals(lastUniqueInput)) return uniqueCache;
        lastUniqueInput = List.copyOf(raw);
        var seen = new HashSet<Lights.Light>();
        var result = new ArrayList<Lights.Light>(raw.size());
        for (Lights.Light light : raw) {
            // Non-room lights, and room lights without an identity, pass through unchanged,
            // duplicates included.
            if (light.kind() != Lights.Kind.ROOM || light.sourceIdentity() == null) { result.add(light); continue; }
            // Room lights sharing an identity map to the same canonical light, and the HashSet
            // keeps only the first.
            Lights.Light canonical = light.controlled(light.sourceIdentity());
            if (seen.add(canonical)) result.add(canonical);
        }
        uniqueCache = List.copyOf(result);
        return uniqueCache;
    }

    private record Ranked(Lights.Light light, double distance, int order) {}
    /**
     * Ties on distance go to the lower input index, so equal-distance lamps are admitted in input
     * order.
     */
    private static final Comparator<Ranked> byDistance = Comparator.comparingDouble(Ranked::distance).thenComparingInt(Ranked::order);
    static List<Lights.Light> nearest(List<Lights.Light> lights, float x, float y, float z) {
        // Returning admitted here hands back the same list object that illumination reads.
        if (x == lastX && y == lastY && z == lastZ && lights.equals(lastInput)) return admitted;
        lastInput = List.copyOf(lights); lastX = x; lastY = y; lastZ = z;
        // With 100 or fewer lights everything is admitted in input order, with no sorting.
        if (lights.size() <= LIMIT) return admitted = lastInput;
        // The reversed comparator makes peek the farthest kept light. With 150 lights, each one
        // closer than that evicts it, leaving the 100 nearest.
        var queue = new PriorityQueue<Ranked>(LIMIT, byDistance.reversed());
        for (int index = 0; index < lights.size(); ++index) {
            Lights.Light light = lights.get(index); double dx = (double) light.x() - x, dy = (double) light.y() - y, dz = (double) light.z() - z;
            double distance = dx * dx + dy * dy + dz * dz; Ranked worst = queue.peek();
            if (queue.size() < LIMIT || distance < worst.distance || distance == worst.distance && index < worst.order) {
                if (queue.size() == LIMIT) queue.poll();
                queue.add(new Ranked(light, distance, index));
            }
        }
        // The heap's iteration order is arbitrary, so the result is sorted nearest first.
        var result = new ArrayList<>(queue); result.sort(byDistance);
        return admitted = result.stream().map(Ranked::light).toList();
    }
    /**
     * Mode 2 returns only the nearest lights. Other modes return all prepared lights, though
     * nearest still runs to keep admitted and the active counts current.
     */
    static List<Lights.Light> prepare(List<Lights.Light> raw, float x, float y, float z) {
        descriptorCount = raw.size();
        var prepared = ScenarioRendering.rawRoomDescriptors() ? raw : uniqueSources(raw);
        LampFrontier.update(prepared, x, y);
        knownCount = prepared.size(); coalescedCount = descriptorCount - knownCount;
        var nearestLights = nearest(prepared, x, y, z); activeStreetCount = activeRoomCount =
                knownStreetCount = knownRoomCount = 0;
        for (var light : prepared) if (light.kind() == Lights.Kind.STREET) ++knownStreetCount;
        else if (light.kind() == Lights.Kind.ROOM) ++knownRoomCount;
        for (var light : nearestLights) if (light.kind() == Lights.Kind.STREET) ++activeStreetCount;
        else if (light.kind() == Lights.Kind.ROOM) ++activeRoomCount;
        var result = ScenarioRendering.lampAdmissionMode() == 2 ? nearestLights : prepared; preparedCount = result.size(); return result;
    }
    static List<Lights.Light> illumination(List<Lights.Light> prepared) {
        return ScenarioRendering.lampAdmissionMode() == 1 ? admitted : prepared;
    }
    static boolean restricted() {
        return ScenarioRendering.lampAdmissionMode() != 0;
    }
    /**
     * When unrestricted, active counts equal known counts and deferred is 0, because no lamp is
     * held back.
     */
    static String diagnostics() {
        return " lampAdmissionMode=" + ScenarioRendering.lampAdmissionMode()
                + " lampDescriptors=" + descriptorCount
                + " lampRoomCoalesced=" + coalescedCount + " lampKnown=" + knownCount
                + " lampPrepared=" + preparedCount
                + " lampActive=" + (restricted() ? admitted.size() : knownCount)
                + " lampDeferred=" + (restricted() ? knownCount - admitted.size() : 0)
                + " lampKnownStreet=" + knownStreetCount + " lampKnownRoom=" + knownRoomCount
                + " lampActiveStreet=" + (restricted() ? activeStreetCount : knownStreetCount)
                + " lampActiveRoom=" + (restricted() ? activeRoomCount : knownRoomCount) + Lights.diagnostics();
    }
    private LampAdmission() {}
}
