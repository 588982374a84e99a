/*
 * Prepares lighting chunks ahead of moving lamps so they can show before native data arrives. The
 * static observe method, throttled to once per 100 ms, turns lights and a position into a Demand
 * held in a volatile field. Each update call reads that demand and evicts resident chunks that
 * native data, other writers or distance have made obsolete. It then cancels or harvests the
 * single background batch and submits a new one for missing outputs. After any change,
 * publishReady swaps in an immutable Ready snapshot that the static ready query reads, and clear
 * resets both instance and static state.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

final class LampPreparedMoving {
    /**
     * Caps residentChunks and pendingAge; update skips submission when resident plus missing would
     * exceed it and discards delivered chunks once it is reached.
     */
    static final int RESIDENT_LIMIT = 256;
    /**
     * Together with SOURCE_KEY_LIMIT, bounds the raw source cache: this caps the summed list
     * sizes, the next caps the key count, and trimRawSources enforces both.
     */
    static final int SOURCE_LIMIT = 65536;
    static final int SOURCE_KEY_LIMIT = 256;
    /**
     * Caps the requests in one Demand and is also passed to the footprint overload that yields
     * each request's read keys.
     */
    static final int LIGHT_LIMIT = 8;
    /**
     * retainedRequests is trimmed oldest-first down to this size after each delivered batch.
     */
    static final int RETAINED_LIGHT_LIMIT = 32;

    /**
     * A worker gets the read keys, the exact output keys it must deliver, a copy of the raw source
     * cache and the cache generation; returning null means nothing started, and a later update
     * call retries.
     */
    @FunctionalInterface
    interface Submit {
        Future<WorldFastTrack.FootprintBatch> start(
                Set<WorldStream.Key> keys,
                Set<WorldStream.Key> outputs,
                Map<WorldStream.Key, List<WorldSource>> native3d,
                long generation);
    }

    /**
     * The compact constructor copies every collection, so a demand stays fixed after later edits
     * to the caller's sets.
     */
    record Demand(List<LampPreparedFront.Request> sources, Set<WorldStream.Key> readKeys,
                  Set<WorldStream.Key> outputs, Set<WorldStream.Key> retained,
                  StreamView.View view, long at) {
        Demand {
            sources = List.copyOf(sources);
            readKeys = Set.copyOf(readKeys);
            outputs = Set.copyOf(outputs);
            retained = Set.copyOf(retained);
        }
    }

    /**
     * Written by observe and read by update; being volatile, update always reads the latest whole
     * demand.
     */
    private static volatile Demand pendingDemand;
    private static volatile Ready readyState = new Ready(List.of(), Map.of(), Set.of());
    /**
     * Static and shared by every instance, so one throttle governs all observers.
     */
    private static long nextObserveNs;

    private final Submit submitter;
    /**
     * Chunks this instance put into the displayed map and still owns; keys leave here when that
     * ownership ends.
     */
    private final Map<WorldStream.Key, WorldStream.Chunk> residentChunks = new LinkedHashMap<>();
    /**
     * Insertion order matters: trimRawSources evicts from the front, so the oldest keys go first,
     * while rawSourceCount tracks the summed list sizes.
     */
    private final LinkedHashMap<WorldStream.Key, List<WorldSource>> rawSources = new LinkedHashMap<>();
    private final ArrayList<LampPreparedFront.Request> retainedRequests = new ArrayList<>();
    private final PendingAge<WorldStream.Key> pendingAge = new PendingAge<>(RESIDENT_LIMIT);
    private Future<WorldFastTrack.FootprintBatch> inFlight;
    private Demand inFlightDemand;
    private Set<WorldStream.Key> inFlightOutputs = Set.of();
    /**
     * generation stays -1 until a batch reports one; publishedRevision of -1 makes the first
     * update publish.
     */
    private long generation = -1, nextUpdateNs, retryAfterNs, started, publishedRevision = -1;
    private long completedCount, cancelledCount, discardedCount, readKeyCount, buildKeyCount;
    private int rawSourceCount;
    private String gauges = " preparedFrontEnabled=0";

    LampPreparedMoving() {
        this(WorldFastTrack::prepareFootprint);
    }

    LampPreparedMoving(Submit submitter) {
        this.submitter = submitter;
    }

    /**
     * Builds a demand from the lights that LampFrontier picks, keeping each light's footprint as
     * retained even when no request is made for it.
     */
    static Demand select(List<Lights.Light> lights, StreamView.View view,
                         WorldMirror.Scene scene, long at) {
        var sources = new ArrayList<LampPreparedFront.Request>();
        var keys = new HashSet<WorldStream.Key>();
        var outputs = new HashSet<WorldStream.Key>();
        var retained = new HashSet<WorldStream.Key>();
        for (var light : LampFrontier.select(lights, view)) {
            if (light.control() == null) continue;
            var output = LampPreparedFront.footprint(light);
            retained.addAll(output);
            // Uses continue rather than break at the light limit, so later lights still add their
            // footprints to retained; lights whose every output already has a scene revision are
            // skipped.
            if (sources.size() == LIGHT_LIMIT || output.isEmpty()
                    || scene.revisions().keySet().containsAll(output))
                continue;
            var gate = LampPreparedFront.footprint(light, LIGHT_LIMIT);
            if (gate.isEmpty()) continue;
            int additions = 0;
            for (var key : gate) {
                if (!keys.contains(key)) additions++;
            }
            // Caps the union of read keys at 128: with 120 keys held and a gate adding 5 new ones,
            // 125 passes, but 10 new ones make 130 and skip this light while later lights may
            // still fit.
            if (keys.size() + additions > 128) continue;
            sources.add(new LampPreparedFront.Request(light, gate, at));
            keys.addAll(gate);
            outputs.addAll(output);
        }
        return new Demand(sources, keys, outputs, retained, view, at);
    }

    /**
     * Throttled to once per 100 ms; the demand is stamped with the current time, which update uses
     * to judge its age.
     */
    static void observe(List<Lights.Light> lights, WorldMirror.Scene scene,
                        float x, float y) {
        long now = System.nanoTime();
        if (now < nextObserveNs) return;
        nextObserveNs = now + 100_000_000L;
        pendingDemand = select(lights, StreamView.forPosition(x, y), scene, now);
    }

    /**
     * True only when a published request matches the light, none of its read keys were edited, and
     * at least one footprint key has a published revision equal to the scene's; footprint keys
     * with no published revision are ignored rather than failing.
     */
    static boolean ready(WorldMirror.Scene scene, Lights.Light light) {
        if (!ScenarioRendering.lampPreparedMoving()
                || !LampReadiness.represented(scene, light)) return false;
        var state = readyState;
        LampPreparedFront.Request match = null;
        for (var request : state.sources) {
            if (!LampPreparedFront.matches(request, light)) continue;
            match = request;
            break;
        }
        if (match == null) return false;
        for (var key : match.keys()) {
            if (state.edited.contains(key)) return false;
        }
        boolean any = false;
        for (var key : LampPreparedFront.footprint(light)) {
            var represented = state.revisions.get(key);
            if (represented == null) continue;
            if (!represented.equals(scene.revisions().get(key))) return false;
            any = true;
        }
        return any;
    }

    /**
     * Drops a whole request if any of its read keys was edited, then rebuilds readKeys and outputs
     * from the survivors; retained is kept as is, so chunks of dropped lights remain protected
     * from view eviction.
     */
    private static Demand withoutHistoryKeys(Demand demand,
                                             LampPreparedFront.NativeHistory edits) {
        var sources = new ArrayList<LampPreparedFront.Request>();
        var keys = new HashSet<WorldStream.Key>();
        var outputs = new HashSet<WorldStream.Key>();
        sources:
        for (var source : demand.sources) {
            for (var key : source.keys()) {
                if (edits.contains(key)) continue sources;
            }
            sources.add(source);
            keys.addAll(source.keys());
            outputs.addAll(LampPreparedFront.footprint(source.light()));
        }
        return new Demand(sources, keys, outputs, demand.retained, demand.view, demand.at);
    }

    /**
     * Returns whether the displayed map changed; native3d and the displayed map are written here.
     */
    boolean update(Map<WorldStream.Key, WorldStream.Chunk> displayed,
                   Set<WorldStream.Key> nativeKeys, LampPreparedFront.NativeHistory native3d,
                   LampPreparedFront.NativeHistory alignedEdits) {
        long now = System.nanoTime();
        // Skips work for 50 ms after a run unless the aligned edit revision moved since the last
        // publication.
        if (now < nextUpdateNs && publishedRevision == alignedEdits.revision()) return false;
        nextUpdateNs = now + 50_000_000L;
        var demand = pendingDemand;
        // A demand counts only while under one second old; the now >= at check rejects a timestamp
        // from the future.
        boolean pending = demand != null && now >= demand.at
                && now - demand.at < 1_000_000_000L;
        // Drop requests that read keys edited in the aligned history.
        if (pending) demand = withoutHistoryKeys(demand, alignedEdits);
        boolean changed = false;
        boolean publication = publishedRevision != alignedEdits.revision();
        var iterator = residentChunks.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var key = entry.getKey();
            // Native data takes over the key: it is recorded in native3d and the chunk is removed
            // from displayed only if that map still holds this same chunk.
            if (nativeKeys.contains(key)) {
                native3d.add(key);
                changed |= displayed.remove(key, entry.getValue());
                iterator.remove();
                publication = true;
            } else if (displayed.get(key) != entry.getValue()) {
                iterator.remove();
                publication = true;
            } else if (pending && !demand.retained.contains(key)
                    && demand.view.distance(key) > 48f
                    && !demand.view.corridor(key)
                    && demand.view.weight(key) == 0f) {
                changed |= displayed.remove(key, entry.getValue());
                iterator.remove();
                publication = true;
            }
        }

        // Cancel work that is stale or no longer overlaps the current demand.
        boolean stale = !pending && inFlight != null;
        boolean wrongHeading = pending && inFlight != null
                && Collections.disjoint(inFlightOutputs, demand.outputs);
        if (inFlight != null && (stale || wrongHeading)) {
            // cancel may return false when the batch already finished; only accepted cancels are
            // counted, but its outputs are always counted as discarded.
            var accepted = inFlight.cancel(true);
            if (accepted) cancelledCount++;
            if (ScenarioDiagnostics.active())
                ScenarioDiagnostics.event("lamp-moving-cancelled", "reason="
                        + (stale ? "stale" : "direction")
                        + " outputs=" + inFlightOutputs.size()
                        + " accepted=" + accepted);
            inFlight = null;
            discardedCount += inFlightOutputs.size();
            inFlightOutputs = Set.of();
            inFlightDemand = null;
            publication = true;
        }

        // Reaching here implies a pending demand, because a running batch without one was
        // cancelled as stale above, so demand is non-null.
        if (inFlight != null && inFlight.isDone()) {
            var completed = inFlight;
            inFlight = null;
            try {
                var batch = completed.get();
                var delivered = new HashSet<WorldStream.Key>();
                for (var chunk : batch.visuals().chunks()) delivered.add(chunk.key());
                // The batch must deliver exactly the requested outputs; a mismatch throws into the
                // catch below and triggers the backoff.
                if (!delivered.equals(inFlightOutputs))
                    throw new IllegalStateException("Moving prepared output coverage incomplete");
                // A new generation invalidates all cached raw sources, so the cache and its count
                // restart before merging.
                if (batch.generation() != generation) {
                    rawSources.clear();
                    rawSourceCount = 0;
                    generation = batch.generation();
                }
                for (var entry : batch.sources().entrySet()) {
                    var old = rawSources.remove(entry.getKey());
                    if (old != null) rawSourceCount -= old.size();
                    rawSources.put(entry.getKey(), entry.getValue());
                    rawSourceCount += entry.getValue().size();
                }
                // Keys from this batch are protected from trimming; if the limits cannot be met
                // otherwise, the exception lands in the catch below.
                trimRawSources(batch.sources().keySet());
                int added = 0;
                for (var chunk : batch.visuals().chunks()) {
                    var key = chunk.key();
                    // A chunk is dropped if the current demand no longer wants it, native data
                    // covers it, the displayed map already has the key, or the resident limit is
                    // full.
                    if (!demand.outputs.contains(key) || nativeKeys.contains(key)
                            || native3d.contains(key) || displayed.containsKey(key)
                            || residentChunks.size() >= RESIDENT_LIMIT) {
                        discardedCount++;
                        continue;
                    }
                    displayed.put(key, chunk);
                    residentChunks.put(key, chunk);
                    added++;
                    changed = true;
                    publication = true;
                }
                // A request of the finished batch is retained if any of its footprint keys is now
                // resident; an older request for the same light is replaced and the new one
                // appended as newest.
                for (var request : inFlightDemand.sources) {
                    boolean represented = false;
                    for (var key : LampPreparedFront.footprint(request.light()))
                        if (residentChunks.containsKey(key)) {
                            represented = true;
                            break;
                        }
                    if (!represented) continue;
                    retainedRequests.removeIf(old -> LampPreparedFront.matches(old, request.light()));
                    retainedRequests.add(request);
                }
                while (retainedRequests.size() > RETAINED_LIGHT_LIMIT)
                    retainedRequests.removeFirst();
                completedCount++;
                readKeyCount += batch.newKeys();
                buildKeyCount += delivered.size();
                publication = true;
                if (ScenarioDiagnostics.active())
                    ScenarioDiagnostics.event("lamp-moving-delivered",
                            "lights=" + inFlightDemand.sources.size()
                                    + " outputs=" + delivered.size() + " added=" + added
                                    + " resident=" + residentChunks.size()
                                    + " rawKeys=" + rawSources.size()
                                    + " rawSources=" + rawSourceCount
                                    + " waitNs=" + (now - inFlightDemand.at)
                                    + " workSpanNs=" + (now - started));
            } catch (Exception failure) {
                // Back off before resubmitting after a failed batch.
                retryAfterNs = now + 1_000_000_000L;
                if (ScenarioDiagnostics.active())
                    ScenarioDiagnostics.event("lamp-moving-failed", failure.toString());
            }
            // Runs after success and failure alike, so the next submission starts from empty
            // bookkeeping.
            inFlightOutputs = Set.of();
            inFlightDemand = null;
        }

        // Outputs still needing preparation are those with no native data and nothing displayed.
        var missing = new HashSet<WorldStream.Key>();
        if (pending) for (var key : demand.outputs) {
            if (!native3d.contains(key) && !nativeKeys.contains(key)
                    && !displayed.containsKey(key)) missing.add(key);
        }
        if (inFlight == null && pending && !missing.isEmpty()
                && residentChunks.size() + missing.size() <= RESIDENT_LIMIT && now >= retryAfterNs) {
            var worker = submitter.start(demand.readKeys, Set.copyOf(missing),
                    Map.copyOf(rawSources), generation);
            if (worker != null) {
                inFlight = worker;
                inFlightDemand = demand;
                inFlightOutputs = Set.copyOf(missing);
                started = now;
                if (ScenarioDiagnostics.active())
                    ScenarioDiagnostics.event("lamp-moving-request", "lights="
                            + demand.sources.size()
                            + " keys=" + demand.readKeys.size()
                            + " outputs=" + missing.size()
                            + " retained=" + residentChunks.size());
            }
        }

        // Forget retained requests whose footprint has no resident chunk left.
        if (retainedRequests.removeIf(request -> LampPreparedFront.footprint(request.light())
                .stream().noneMatch(residentChunks::containsKey))) {
            publication = true;
        }
        // Publication follows any eviction, cancel, delivery or edit revision change, keeping
        // readyState in step with residentChunks.
        if (publication) publishReady(alignedEdits);
        // Only keys missing and not part of the running batch are aged, so the oldest-wait gauge
        // reflects queued work.
        pendingAge.begin(now);
        for (var key : missing) if (!inFlightOutputs.contains(key)) pendingAge.observe(key);
        pendingAge.end();
        int waiting = 0;
        for (var key : missing) if (!inFlightOutputs.contains(key)) waiting++;
        gauges = " preparedFrontEnabled=1 preparedFrontPending=" + waiting
                + " preparedFrontActive=" + (inFlight == null ? 0 : 1)
                + " preparedFrontRunningKeys=" + inFlightOutputs.size()
                + " preparedFrontOldestMs=" + pendingAge.millis(now)
                + " preparedFrontRunAgeMs=" + (inFlight == null ? 0L : (now - started) / 1_000_000L)
                + " preparedFrontResident=" + residentChunks.size()
                + " preparedFrontRawKeys=" + rawSources.size()
                + " preparedFrontRawSources=" + rawSourceCount
                + " preparedFrontCompleted=" + completedCount
                + " preparedFrontCancelled=" + cancelledCount
                + " preparedFrontDiscarded=" + discardedCount
                + " preparedFrontReadKeys=" + readKeyCount
                + " preparedFrontBuildKeys=" + buildKeyCount;
        return changed;
    }

    /**
     * Walks from the oldest entry, removing keys outside useful until both limits hold; if only
     * useful keys remain and a limit is still exceeded, it throws.
     */
    private void trimRawSources(Set<WorldStream.Key> useful) {
        var iterator = rawSources.entrySet().iterator();
        while (iterator.hasNext() && (rawSources.size() > SOURCE_KEY_LIMIT
                || rawSourceCount > SOURCE_LIMIT)) {
            var entry = iterator.next();
            if (useful.contains(entry.getKey())) continue;
            rawSourceCount -= entry.getValue().size();
            iterator.remove();
        }
        if (rawSources.size() > SOURCE_KEY_LIMIT || rawSourceCount > SOURCE_LIMIT)
            throw new IllegalStateException("Moving raw source retention exceeded");
    }

    /**
     * Revisions come from the signatures of resident chunks; edited collects retained read keys
     * found in the given history, which makes ready refuse those lights.
     */
    private void publishReady(LampPreparedFront.NativeHistory invalid) {
        var revisions = new HashMap<WorldStream.Key, Long>();
        for (var chunk : residentChunks.values())
            revisions.put(chunk.key(), chunk.signature());
        var edited = new HashSet<WorldStream.Key>();
        for (var request : retainedRequests)
            for (var key : request.keys()) if (invalid.contains(key)) edited.add(key);
        readyState = new Ready(retainedRequests, revisions, edited);
        publishedRevision = invalid.revision();
    }

    /**
     * Removes from displayed only chunks still mapped to this instance's values, and resets the
     * static demand, ready snapshot and observe throttle shared by every instance.
     */
    boolean clear(Map<WorldStream.Key, WorldStream.Chunk> displayed) {
        boolean changed = false;
        if (inFlight != null) inFlight.cancel(true);
        inFlight = null;
        inFlightDemand = null;
        inFlightOutputs = Set.of();
        for (var entry : residentChunks.entrySet())
            changed |= displayed.remove(entry.getKey(), entry.getValue());
        residentChunks.clear();
        rawSources.clear();
        retainedRequests.clear();
        rawSourceCount = 0;
        pendingAge.clear();
        generation = -1;
        started = 0;
        retryAfterNs = 0;
        nextUpdateNs = 0;
        publishedRevision = -1;
        buildKeyCount = readKeyCount = discardedCount = cancelledCount = completedCount = 0;
        pendingDemand = null;
        readyState = new Ready(List.of(), Map.of(), Set.of());
        nextObserveNs = 0;
        gauges = " preparedFrontEnabled=0";
        return changed;
    }

    /**
     * Returns the gauge string built by the last update that got past the throttle, or the
     * disabled string after construction or clear.
     */
    String diagnostics() {
        return gauges;
    }

    /**
     * An immutable snapshot published as a whole, so ready never sees a half-updated mix of
     * requests, revisions and edited keys.
     */
    private record Ready(List<LampPreparedFront.Request> sources,
                         Map<WorldStream.Key, Long> revisions,
                         Set<WorldStream.Key> edited) {
        Ready {
            sources = List.copyOf(sources);
            revisions = Map.copyOf(revisions);
            edited = Set.copyOf(edited);
        }
    }
}
