/*
 * Prepares chunk geometry ahead of time around a street lamp's light footprint, and tells the
 * renderer when that lamp can be treated as ready. The static observe picks, at most once per 100
 * ms, a lamp whose footprint chunks are not all in the scene, and stores it as the shared pending
 * request. An instance's update then starts a background footprint preparation for that request.
 * On a later call it merges the prepared chunks that native capture has not already supplied and
 * marks the request delivered. The static ready accepts a lamp only if it matches the delivered
 * request and none of its footprint keys are stale. When the moving-lamp scenario is on, these
 * entry points defer to LampPreparedMoving instead.
 */
package com.melroro.pz3d;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;

final class LampPreparedFront {
  static final int RAW_SOURCE_LIMIT = 1 << 16;
  /**
   * Largest number of 8-unit cells the footprint's bounding box may span; a larger box gives an
   * empty footprint.
   */
  static final int LIMIT = 128;

  /**
   * The key set is copied, so later changes to the caller's set do not reach the request; at is
   * the System.nanoTime value used later for waitNs.
   */
  record Request(Lights.Light light, Set<WorldStream.Key> keys, long at) {
    Request(Lights.Light light, Set<WorldStream.Key> keys, long at) {
      var copy = Set.copyOf(keys);
      this.light = light;
      this.keys = copy;
      this.at = at;
    }
  }

  private final LampPreparedMoving moving = new LampPreparedMoving();
  /**
   * Shared across instances: observe makes no new request while this is non-null, and only reset
   * sets it back to null.
   */
  private static volatile Request pendingRequest;
  private static volatile Request deliveredRequest;
  /**
   * Deadline in nanoseconds that throttles observe; reset zeroes it so the next observe runs at
   * once.
   */
  private static long nextObserveAt;
  private Future<PreparedVisualPlan.Result> pendingPlan;
  private Request activeRequest;
  /**
   * Records exactly what this instance inserted into the caller's chunk map, so reset can take
   * back only those entries.
   */
  private final Map<WorldStream.Key, WorldStream.Chunk> addedChunks = new HashMap<>();
  /**
   * Set once a plan has been started; no further pending request is taken until reset.
   */
  private boolean requested;
  private final Set<WorldStream.Key> capturedKeys = new HashSet<>();
  /**
   * With bound 20 each filter holds 2^20 bits in 16384 longs, which is 128 KiB.
   */
  private final NativeHistory capturedHistory = new NativeHistory(20);
  private final NativeHistory changedHistory = new NativeHistory(20);
  /**
   * Keys of the active request that the changed filter reports; ready rejects a lamp whose
   * footprint touches one of them.
   */
  private static volatile Set<WorldStream.Key> staleKeys = Set.of();

  // Fixed-size bit filter over keys, probed at two hash-derived positions.
  static final class NativeHistory {
    private final long[] bits;
    private final int mask;
    /**
     * Bumped when add sets a bit that was clear, and on clear, so an unchanged revision means
     * contains gives the same answers.
     */
    private long revision;

    /**
     * Bound must be 6 to 20, giving 2^bound bits stored as 2^(bound-6) longs of 64 bits each.
     */
    NativeHistory(int bound) {
      if (bound < 6 || bound > 20) throw new IllegalArgumentException("Invalid native history bound");
      bits = new long[1 << (bound - 6)];
      mask = (1 << bound) - 1;
    }

    private static long hash(WorldStream.Key key) {
      // Packs x into the high 32 bits and y into the low 32 bits; the mask stops a negative y from
      // sign-extending over x. The shifts and multiplies that follow mix the bits so both halves
      // are usable as indices.
      var value = (long) key.x() << 32 | key.y() & 0xffff_ffffL;
      value ^= value >>> 33;
      value *= 0xff51_afd7_ed55_8ccdL;
      value ^= value >>> 33;
      value *= 0xc4ce_b9fe_1a85_ec53L;
      return value ^ value >>> 33;
    }

    private int lowIndex(long hash) {
      return (int) hash & mask;
    }

    private int highIndex(long hash) {
      return (int) (hash >>> 32) & mask;
    }

    void add(WorldStream.Key key) {
      var hash = hash(key);
      var a = lowIndex(hash);
      var b = highIndex(hash);
      // A Java long shift uses only the low 6 bits of a, so a>>>6 picks the word and a&63 the bit.
      if ((bits[a >>> 6] & 1L << a) == 0 || (bits[b >>> 6] & 1L << b) == 0) revision++;
      bits[a >>> 6] |= 1L << a;
      bits[b >>> 6] |= 1L << b;
    }

    /**
     * May give a false positive when other keys set both bits, but never a false negative before
     * clear.
     */
    boolean contains(WorldStream.Key key) {
      var hash = hash(key);
      var a = lowIndex(hash);
      var b = highIndex(hash);
      return (bits[a >>> 6] & 1L << a) != 0 && (bits[b >>> 6] & 1L << b) != 0;
    }

    void clear() {
      Arrays.fill(bits, 0);
      revision++;
    }

    long revision() {
      return revision;
    }

    int bytes() {
      return bits.length * Long.BYTES;
    }
  }

  void nativeCaptured(WorldStream.Key key) {
    capturedHistory.add(key);
  }

  /**
   * A changed key is also recorded as captured, so prepared chunks will not overwrite it.
   */
  void nativeChanged(WorldStream.Key key) {
    capturedHistory.add(key);
    changedHistory.add(key);
  }

  void resetHistory() {
    capturedHistory.clear();
    changedHistory.clear();
    staleKeys = Set.of();
  }

  static Set<WorldStream.Key> footprint(Lights.Light light) {
    return footprint(light, 0);
  }

  static Set<WorldStream.Key> footprint(Lights.Light light, int extraMargin) {
    if (!light.street()
        || !Float.isFinite(light.x())
        || !Float.isFinite(light.y())
        || !Float.isFinite(light.radius())
        || light.radius() < 0) return Set.of();
    // Pads the radius by 3 plus the margin. Example: a light at (10,10) with radius 5 gives radius
    // 8, and cells 0..2 on each axis.
    var radius = light.radius() + 3.0d + extraMargin;
    var left = Math.floor((light.x() - radius) / 8.0);
    var right = Math.floor((light.x() + radius) / 8.0);
    var top = Math.floor((light.y() - radius) / 8.0);
    var bottom = Math.floor((light.y() + radius) / 8.0);
    // Guards the int casts below. Example: radius 40 with margin 8 spans about 14 by 14 cells,
    // more than 128, so the result is empty.
    if (left < Integer.MIN_VALUE
        || top < Integer.MIN_VALUE
        || right >= Integer.MAX_VALUE
        || bottom >= Integer.MAX_VALUE
        || (right - left + 1d) * (bottom - top + 1d) > LIMIT) return Set.of();
    var keys = new HashSet<WorldStream.Key>();
    for (var y = (int) top; y <= (int) bottom; y++)
      for (var x = (int) left; x <= (int) right; x++) {
        // Distance along x from the light to the nearest point of the cell [x*8, x*8+8]. In the
        // example, cell 0 gives 2, cell 1 gives 0 and cell 2 gives 6, so corner (2,2) has 72 > 64
        // and is left out.
        var dx = Math.max(x * 8.0 - light.x(), Math.max(0.0d, light.x() - (x * 8.0) - 8.0));
        var dy = Math.max(y * 8.0 - light.y(), Math.max(0.0d, light.y() - (y * 8.0) - 8.0));
        if (dx * dx + dy * dy <= radius * radius) keys.add(new WorldStream.Key(x, y));
      }
    return Set.copyOf(keys);
  }

  static Request select(
      List<Lights.Light> lights, StreamView.View view, WorldMirror.Scene scene, long at) {
    // Takes the first lamp, in LampFrontier's order, that has a control and a footprint not fully
    // covered by scene revisions. The request uses the footprint widened by 8, and a lamp whose
    // widened box exceeds LIMIT is passed over.
    for (var light : LampFrontier.select(lights, view)) {
      if (light.control() == null) continue;
      var keys = footprint(light);
      if (keys.isEmpty() || scene.revisions().keySet().containsAll(keys)) continue;
      var expanded = footprint(light, 8);
      if (!expanded.isEmpty()) return new Request(light, expanded, at);
    }
    return null;
  }

  static void observe(
      List<Lights.Light> lights, WorldMirror.Scene scene, float cx, float cy) {
    if (ScenarioRendering.lampPreparedMoving()) {
      LampPreparedMoving.observe(lights, scene, cx, cy);
      return;
    }
    if (!ScenarioRendering.lampPreparedFront() || pendingRequest != null) return;
    var now = System.nanoTime();
    if (now < nextObserveAt) return;
    nextObserveAt = now + 100_000_000L;
    var request = select(lights, StreamView.forPosition(cx, cy), scene, now);
    if (request != null) {
      pendingRequest = request;
      if (ScenarioDiagnostics.active())
        ScenarioDiagnostics.event(
            "lamp-prepared-request",
            "x=" + request.light().x()
                + " y="
                + request.light().y()
                + " keys="
                + request.keys().size()
                + " scene="
                + scene.version());
    }
  }

  /**
   * Uses exact float equality, so a lamp that moved or resized no longer matches; a null request
   * never matches.
   */
  static boolean matches(Request request, Lights.Light light) {
    return request != null
        && Objects.equals(request.light().control(), light.control())
        && request.light().x() == light.x()
        && request.light().y() == light.y()
        && request.light().radius() == light.radius();
  }

  static boolean ready(WorldMirror.Scene scene, Lights.Light light) {
    if (ScenarioRendering.lampPreparedMoving()) return LampPreparedMoving.ready(scene, light);
    // Reads the volatile field once, so every check below sees the same request.
    var delivered = deliveredRequest;
    if (!ScenarioRendering.lampPreparedFront()
        || !matches(delivered, light)
        || !LampReadiness.represented(scene, light)) return false;
    var stale = staleKeys;
    if (stale.isEmpty()) return true;
    for (var key : footprint(light))
      if (stale.contains(key)) return false;
    return true;
  }

  static void delivered(Request request) {
    deliveredRequest = request;
  }

  /**
   * The order matters: stale keys are refreshed first, then a finished plan is harvested, then a
   * new plan may start. Returns whether the caller's map was changed.
   */
  boolean update(
      Map<WorldStream.Key, WorldStream.Chunk> chunks, Set<WorldStream.Key> nativeKeys) {
    if (ScenarioRendering.lampPreparedMoving()) {
      var changed = reset(chunks);
      if (moving.update(chunks, nativeKeys, capturedHistory, changedHistory)) changed = true;
      return changed;
    }
    if (!ScenarioRendering.lampPreparedFront()) return clear(chunks);
    var changed = moving.clear(chunks);
    if (activeRequest != null) {
      var stale = new HashSet<WorldStream.Key>();
      for (var key : activeRequest.keys()) {
        if (nativeKeys.contains(key)) {
          capturedKeys.add(key);
          nativeCaptured(key);
        }
        if (changedHistory.contains(key)) stale.add(key);
      }
      staleKeys = Set.copyOf(stale);
    }
    // isDone comes first, so future.get never blocks the caller.
    if (pendingPlan != null && pendingPlan.isDone()) {
      var future = pendingPlan;
      pendingPlan = null;
      try {
        var result = future.get();
        var covered = new HashSet<WorldStream.Key>();
        for (var chunk : result.chunks()) covered.add(chunk.key());
        // A failed coverage check happens before any chunk is inserted and is only logged. Since
        // requested stays true, that request is not retried until reset.
        if (!covered.containsAll(activeRequest.keys()))
          throw new IllegalStateException("Prepared footprint coverage incomplete");
        // Skips keys already captured natively, in this session or per the filter, and keys
        // already present in the map.
        for (var chunk : result.chunks())
          if (!capturedKeys.contains(chunk.key())
              && !capturedHistory.contains(chunk.key())
              && !chunks.containsKey(chunk.key())) {
            chunks.put(chunk.key(), chunk);
            addedChunks.put(chunk.key(), chunk);
            changed = true;
          }
        delivered(activeRequest);
        if (ScenarioDiagnostics.active())
          ScenarioDiagnostics.event(
              "lamp-prepared-delivered",
              "x=" + activeRequest.light().x()
                  + " y="
                  + activeRequest.light().y()
                  + " keys="
                  + covered.size()
                  + " added="
                  + addedChunks.size()
                  + " placements="
                  + result.placements()
                  + " sources="
                  + result.sources()
                  + " waitNs="
                  + (System.nanoTime() - activeRequest.at()));
      } catch (Exception error) {
        if (ScenarioDiagnostics.active())
          ScenarioDiagnostics.event("lamp-prepared-failed", error.toString());
      }
    }
    if (!requested && pendingRequest != null) {
      activeRequest = pendingRequest;
      pendingPlan = WorldFastTrack.prepareFootprint(activeRequest.keys());
      // If prepareFootprint returns null, requested stays false and the next update tries the same
      // pending request again.
      if (pendingPlan != null) requested = true;
    }
    return changed;
  }

  boolean clear(Map<WorldStream.Key, WorldStream.Chunk> chunks) {
    var changed = reset(chunks);
    if (moving.clear(chunks)) changed = true;
    return changed;
  }

  String diagnostics() {
    return moving.diagnostics();
  }

  private boolean reset(Map<WorldStream.Key, WorldStream.Chunk> chunks) {
    var changed = false;
    // Cancels the plan with interruption. The two-argument remove leaves entries that something
    // else has since replaced. This also wipes the shared static state, but not the history
    // filters; resetHistory clears those.
    if (pendingPlan != null) pendingPlan.cancel(true);
    pendingPlan = null;
    for (var entry : addedChunks.entrySet())
      changed |= chunks.remove(entry.getKey(), entry.getValue());
    addedChunks.clear();
    capturedKeys.clear();
    requested = false;
    activeRequest = null;
    deliveredRequest = null;
    pendingRequest = null;
    nextObserveAt = 0L;
    staleKeys = Set.of();
    return changed;
  }

  private LampPreparedFront() {}

  /**
   * Only way to build an instance; the constructor is private.
   */
  static LampPreparedFront create() {
    return new LampPreparedFront();
  }
}
