/*
 * Answers one diagnostic probe at a time: start arms a request, and calls to observe or receivers
 * count matching lights and set the status string. A request is ready when it expects lights on
 * and sees at least one with nothing pending, or expects them off and sees none. Counting runs
 * without a lock. The result is written under the class lock only if the same request object is
 * still armed, so a replaced request never receives a stale answer.
 */
package com.melroro.pz3d;

import java.util.List;

/** Matches one diagnostic request against rendered light snapshots. */
final class LightProbe {
    private record Request(String kind, String type,
                           int x, int y, boolean on) { }
    private static volatile Request pendingRequest;
    private static volatile String result = "waiting";

    /** Arms a replacement request; observe publishes its result. */
    static synchronized void start(String kind, String type, int x, int y, boolean on) {
        result = "waiting";
        pendingRequest = new Request(kind, type, x, y, on);
    }

    /** Returns the current probe status. */
    static String status() {
        return result;
    }

    /** Clears the request and resets the status. */
    static void clear() {
        pendingRequest = null;
        result = "waiting";
    }

    /** Counts matching lights for the active non-receiver request. */
    static void observe(List<Lights.Light> sources, Torch.State snapshot,
                        List<RadialLights.Source> omniSources) {
        Request request = pendingRequest;
        // Receiver requests are answered by receivers instead.
        if (request == null || request.kind.equals("receiver")) return;
        int count = 0, pending = 0;
        switch (request.kind) {
            case "cone" -> {
                // Beams are matched by source number alone: 0 or 3 here, 1 for vehicle.
                for (Torch.Beam beam : snapshot.beams())
                    if (beam.source() == 0
                            || beam.source() == 3) count++;
            }
            case "vehicle" -> {
                for (Torch.Beam beam : snapshot.beams())
                    if (beam.source() == 1) count++;
            }
            case "world" -> {
                // Match lights standing on the requested tile.
                List<Lights.Light> matches = sources.stream()
                        .filter(light -> (int) Math.floor(light.x()) == request.x
                                && (int) Math.floor(light.y()) == request.y).toList();
                count = matches.size();
                pending = PointShadows.probePending(matches);
            }
            case "radial" -> {
                // An empty type matches every radial source.
                for (RadialLights.Source source : omniSources)
                    if (request.type.isEmpty()
                            || source.type().equals(request.type)) count++;
            }
            default -> throw new IllegalArgumentException("Unknown light probe "
                    + request.kind);
        }
        synchronized (LightProbe.class) {
            if (pendingRequest != request) return;
            // Example: on with count=2 and pending=1 stays waiting; off with count=0 is ready.
            boolean ready = request.on ? count > 0 && pending == 0 : count == 0;
            result = (ready ? "ready" : "waiting") + " kind=" + request.kind
                    + " count=" + count + " pending=" + pending;
        }
    }

    /** Counts populated receiver records matching the active receiver request. */
    static void receivers(List<Lights.Light> worldLights,
                          List<Lights.Light> latency, float[] stored) {
        Request request = pendingRequest;
        if (request == null || !request.kind.equals("receiver")) return;
        int count = 0, pending = 0, inspected = 0;
        // Slots number world lights first, then latency lights, and each slot owns 16 floats in
        // stored; slot 2 uses indexes 32 to 47 and needs at least index 39.
        for (int slot = 0; slot < worldLights.size() + latency.size(); slot++) {
            Lights.Light light = slot < worldLights.size() ? worldLights.get(slot)
                    : latency.get(slot - worldLights.size());
            if ((int) Math.floor(light.x()) != request.x
                    || (int) Math.floor(light.y()) != request.y) continue;
            inspected++;
            int base = slot * 16;
            if (base + 7 >= stored.length)
                throw new IllegalStateException("Light receiver record mirror is incomplete");
            // Records with zero in floats 4 to 6 (the color in the layout LightRecords.put writes)
            // count as inspected but not matched; a negative float 7 other than -2 counts as
            // pending.
            if (stored[base + 4] == 0f && stored[base + 5] == 0f
                    && stored[base + 6] == 0f) continue;
            count++;
            if (stored[base + 7] < 0f && stored[base + 7] != -2f) pending++;
        }
        synchronized (LightProbe.class) {
            if (pendingRequest != request) return;
            boolean ready = request.on ? count > 0 && pending == 0 : count == 0;
            result = (ready ? "ready" : "waiting") + " kind=receiver count=" + count
                    + " pending=" + pending + " stored=" + inspected;
        }
    }

    private LightProbe() { }
}
