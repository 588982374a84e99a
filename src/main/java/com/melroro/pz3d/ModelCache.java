/*
 * Keeps decoded 3D model data in memory under a byte budget, loading it on a background thread and
 * evicting the least recently used entries first. request or requestBound returns an installed
 * asset, or queues a decode on the single decode thread. That thread waits for a permit and for
 * in-flight memory, reads the model on a WorkPool lane and hands the result back through a Future.
 * poll then installs finished results, defers those that do not fit, drops forgotten refs and
 * re-arms waiting ones. Owners protect entries with pins and requests, and leases from
 * installPrepared raise the effective budget.
 */
package com.melroro.pz3d;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class ModelCache {
  /**
   * Handle for one model file; every set and map here compares Refs by identity, so two Refs for
   * one path are cached separately. requestBound starts a decode only while error is empty.
   */
  static final class Ref {
    final String id;
    final Path file, root;
    ModelAsset asset;

    Future<ModelAsset.Data> loading;
    String error = "";

    /**
     * Stamp from the shared clock at the last request or install; the lowest stamps are evicted
     * first.
     */
    long used;
    /**
     * Decoded size of a result dropped for lack of budget, kept so poll can tell when it would
     * fit.
     */
    long waitingBytes;
    long loads;
    /**
     * Set by forget; a retired ref starts no decode, its finished results are discarded and
     * installPrepared refuses it.
     */
    boolean retired;

    Ref(String id, Path f) {
      this(id, f, f.getParent());
    }

    Ref(String id, Path f, Path root) {
      this.id = id;
      file = f;
      this.root = root;
    }
  }

  /**
   * One daemon decode thread with room for 32 queued tasks; once the queue is full, AbortPolicy
   * makes submit throw RejectedExecutionException, which requestBound counts as a rejection.
   */
  private static final ThreadPoolExecutor decodeExecutor =
      new ThreadPoolExecutor(
          1,
          1,
          0,
          TimeUnit.MILLISECONDS,
          new ArrayBlockingQueue<>(32),
          runnable -> {
            Thread thread = new Thread(runnable, "PZ3D-model-decode");
            thread.setDaemon(true);
            return thread;
          },
          new ThreadPoolExecutor.AbortPolicy());
  /**
   * The decode thread hands each read to this lane and blocks on its result, so this cache decodes
   * one model at a time.
   */
  private static final WorkPool.Lane decodeLane =
      WorkPool.lane("model-import", 1, 1, 8 << 20, 1);
  private static final int MAX_LOADS = 8;
  // Decode tasks block while this many decoded bytes are still waiting to be installed.
  private static final long MAX_INFLIGHT_BYTES = 16 << 20;
  private static final Semaphore loadPermits = new Semaphore(MAX_LOADS);
  /**
   * Guards inflightBytes, which the decode thread and poll both change; decode tasks wait on it
   * and poll notifies after subtracting.
   */
  private static final Object memoryLock = new Object();
  private static long inflightBytes;
  private static final AtomicLong decodeNanos = new AtomicLong();
  private static final AtomicLong handoffNanos = new AtomicLong();
  private static final AtomicLong admissionNanos = new AtomicLong();
  private static final AtomicLong decodeCpuNanos = new AtomicLong();
  private static final AtomicLong decodeAllocBytes = new AtomicLong();
  /**
   * resident holds refs from their first submission or install until eviction or forgetting, so it
   * includes refs still loading or waiting; pending holds refs with a submitted decode; forgotten
   * holds retired refs not yet dropped.
   */
  private static final Set<Ref> resident =
      Collections.newSetFromMap(new IdentityHashMap<>()), pending = Collections.newSetFromMap(new IdentityHashMap<>()), forgotten = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Per owner, the assets and refs it protects; pins and requestCounts count holders, so an entry
   * becomes evictable only when every holder lets go.
   */
  private static final Map<Object, Set<ModelAsset>> retainedByOwner = new IdentityHashMap<>();
  private static final IdentityHashMap<ModelAsset, Integer> pins = new IdentityHashMap<>();
  private static final Map<Object, Set<Ref>> requestsByOwner = new IdentityHashMap<>();
  private static final IdentityHashMap<Ref, Integer> requestCounts = new IdentityHashMap<>();
  /**
   * Refs leased by installPrepared per owner; leaseBytes is the installed size of all leased refs,
   * added to the base budget.
   */
  private static final Map<Object, Set<Ref>> ownerLeases = new IdentityHashMap<>();
  private static final IdentityHashMap<Ref, Integer> leaseCounts = new IdentityHashMap<>();
  private static long leaseBytes;
  static final long DEFAULT_BYTES = 384 << 20;
  private static long budgetBytes = DEFAULT_BYTES;
  private static long bytes;
  private static long clock;
  /**
   * Bumped whenever installed assets change, so callers can compare values to notice changes.
   */
  private static long revision = 1;
  private static long requestCount;
  private static long hits;
  private static long loads;
  private static long reloads;
  private static long evictions;
  private static long deferredLoads;
  private static long failures;
  private static long rejections;
  private static long budgetPasses;
  private static long budgetVisits;
  private static long leaseUpdates;
  private static long leaseInputs;

  /**
   * Sizes are shifted right by 20 into whole MiB and nanosecond timers divided into whole
   * milliseconds, both truncating; for example 16,000,000 bytes report as 15 MiB.
   */
  static String diagnostics() {
    int pendingCount = 0, resident = 0, waiting = 0;
    for (Ref ref : ModelCache.resident) {
      if (ref.loading != null) pendingCount++;
      if (ref.asset != null) resident++;
      if (ref.waitingBytes > 0) waiting++;
    }
    // Wanted refs are those requested by at least one owner; their known size is the installed
    // size, else the deferred size, else zero.
    int wantedResident = 0;
    long wantedKnown = 0;
    for (Ref ref : requestCounts.keySet()) {
      if (ref.asset != null) {
        wantedResident++;
        wantedKnown += ref.asset.data.bytes();
      } else {
        wantedKnown += ref.waitingBytes;
      }
    }
    long inflight;
    // The decode thread writes inflightBytes, so it is read under the same lock.
    synchronized (memoryLock) {
      inflight = ModelCache.inflightBytes;
    }
    return " modelLeaseUpdates="
        + leaseUpdates
        + " modelLeaseInputs="
        + leaseInputs
        + " modelRequests="
        + requestCount
        + " modelHits="
        + hits
        + " modelLoads="
        + loads
        + " modelReloads="
        + reloads
        + " modelEvictions="
        + evictions
        + " modelDeferred="
        + deferredLoads
        + " modelFailures="
        + failures
        + " modelRejected="
        + rejections
        + " modelResident="
        + resident
        + " modelPending="
        + pendingCount
        + " modelWaiting="
        + waiting
        + " modelBudgetMiB="
        + (budgetBytes >> 20)
        + " modelBudgetPasses="
        + budgetPasses
        + " modelBudgetVisits="
        + budgetVisits
        + " modelWanted="
        + requestCounts.size()
        + " modelWantedResident="
        + wantedResident
        + " modelWantedKnownMiB="
        + (wantedKnown >> 20)
        + " modelDecodeMs="
        + (decodeNanos.get() / 1_000_000)
        + " modelHandoffWaitMs="
        + (handoffNanos.get() / 1_000_000)
        + " modelAdmissionWaitMs="
        + (admissionNanos.get() / 1_000_000)
        + " modelDecodeCpuMs="
        + (decodeCpuNanos.get() / 1_000_000)
        + " modelDecodeAllocMiB="
        + (decodeAllocBytes.get() >> 20)
        + " modelDecodedMiB="
        + (inflight >> 20)
        + ModelImportCache.diagnostics();
  }

  static long bytes() {
    return bytes;
  }

  static long revision() {
    return revision;
  }

  static Ref ref(String id, Path f) {
    return new Ref(id, f);
  }

  static Ref ref(String id, Path f, Path root) {
    return new Ref(id, f, root);
  }

  /**
   * Records the request with ModelDependencies first; requestBound is the same lookup without that
   * step.
   */
  static ModelAsset request(Ref ref) {
    ModelDependencies.requested(ref);
    return requestBound(ref);
  }

  /**
   * Returns the installed asset, or null while a load is pending, waiting, failed, retired or
   * rejected, so callers poll and ask again. The LRU stamp is refreshed even on a miss.
   */
  static ModelAsset requestBound(Ref ref) {
    requestCount++;
    ref.used = ++clock;
    if (ref.asset != null) {
      hits++;
      return ref.asset;
    }
    // A full queue counts as a rejection without calling submit; a ref already loading skips this
    // because it queues nothing.
    if (ref.loading == null && decodeExecutor.getQueue().remainingCapacity() == 0) {
      rejections++;
      return null;
    }
    // A non-empty error blocks resubmission: failures stay failed, and waiting refs resume only
    // after poll clears the marker.
    if (!ref.retired && ref.loading == null && ref.error.isEmpty()) {
      try {
        ref.loading = decodeExecutor.submit(
        () -> {
          long enqueued = System.nanoTime();
          // A permit is held from here until poll consumes the finished result. Up to eight
          // decoded results awaiting poll can therefore stall this single decode thread.
          loadPermits.acquireUninterruptibly();
          // Admission compares the amount already in flight, not the incoming size, so one result
          // can overshoot: with 10 MiB in flight a 100 MiB result is still admitted, reaching 110
          // MiB and blocking later tasks until poll drains it.
          synchronized (memoryLock) {
            while (inflightBytes >= MAX_INFLIGHT_BYTES) memoryLock.wait();
          }
          handoffNanos.addAndGet(System.nanoTime() - enqueued);
          long admissionStart = System.nanoTime();
          ModelAsset.Data data;
          try {
            data =
                decodeLane
                    .submit(() -> decodeAsset(ref, admissionStart))
                    .get();
          } catch (ExecutionException e) {
            // The lane's ExecutionException is unwrapped so the ref's Future carries the decoder's
            // own exception or error.
            if (e.getCause() instanceof Exception exception) throw exception;
            if (e.getCause() instanceof Error error) throw error;
            throw e;
          }
          synchronized (memoryLock) {
            // Counted here and subtracted in poll only when the result is consumed. Deferred
            // results are released there too and decoded again later.
            inflightBytes += data.bytes();
          }
          return data;
        });
        resident.add(ref);
        pending.add(ref);
        loads++;
        // Post-increment: the first submission for a ref leaves reloads unchanged.
        if (ref.loads++ > 0) reloads++;
      } catch (RejectedExecutionException e) {
        rejections++;
      }
    }
    return null;
  }

  /**
   * Records how long the task waited for the lane, reads the model and rejects results above 128
   * MiB (134,217,728 bytes). The finally block adds wall time even when reading throws, plus CPU
   * time and allocation when Telemetry gave a non-negative baseline, clamping differences at zero.
   */
  private static ModelAsset.Data decodeAsset(Ref ref, long admissionStart)
      throws Exception {
    long start = System.nanoTime();
    long cpu = Telemetry.cpuNanos(), alloc = Telemetry.allocatedBytes();
    admissionNanos.addAndGet(start - admissionStart);
    try {
      ModelAsset.Data data = ModelImportCache.read(ref.file, ref.root);
      if (data.bytes() > 128 << 20) {
        throw new IllegalArgumentException("Model exceeds 128 MiB decoded");
      }
      return data;
    } finally {
      decodeNanos.addAndGet(System.nanoTime() - start);
      if (cpu >= 0)
        decodeCpuNanos.addAndGet(Math.max(0, Telemetry.cpuNanos() - cpu));
      if (alloc >= 0)
        decodeAllocBytes.addAndGet(
            Math.max(0, Telemetry.allocatedBytes() - alloc));
    }
  }

  /**
   * Replaces the owner's pinned set: dropped assets lose this owner's pin and new ones gain one,
   * so an owner adds at most one pin per asset. Example: previous {A,B}, next {B,C} releases A,
   * pins C, leaves B.
   */
  static void retain(Object owner, Collection<ModelAsset> assets) {
    leaseUpdates++;
    leaseInputs += assets.size();
    Set<ModelAsset> next = Collections.newSetFromMap(new IdentityHashMap<>());
    next.addAll(assets);
    Set<ModelAsset> previous = retainedByOwner.put(owner, next);
    if (previous != null)
      for (ModelAsset asset : previous) if (!next.contains(asset)) release(asset);
    for (ModelAsset asset : next)
      if (previous == null || !previous.contains(asset)) pins.merge(asset, 1, Integer::sum);
  }

  /**
   * Same replacement for requested refs; a requested ref is protected from eviction even before it
   * has an asset.
   */
  static void retainRequests(Object owner, Collection<Ref> refs) {
    leaseUpdates++;
    leaseInputs += refs.size();
    Set<Ref> next = Collections.newSetFromMap(new IdentityHashMap<>());
    next.addAll(refs);
    Set<Ref> previous = requestsByOwner.put(owner, next);
    if (previous != null)
      for (Ref ref : previous) if (!next.contains(ref)) releaseRequest(ref);
    for (Ref ref : next)
      if (previous == null || !previous.contains(ref))
        requestCounts.merge(ref, 1, Integer::sum);
  }

  /**
   * Called only for refs the owner counted earlier; at zero the key is removed, which is what
   * isProtected checks.
   */
  private static void releaseRequest(Ref ref) {
    int remaining = requestCounts.get(ref) - 1;
    if (remaining == 0) requestCounts.remove(ref);
    else requestCounts.put(ref, remaining);
  }

  private static void release(ModelAsset asset) {
    int remaining = pins.get(asset) - 1;
    if (remaining == 0) pins.remove(asset);
    else pins.put(asset, remaining);
  }

  static void release(Object owner) {
    Set<ModelAsset> assets = retainedByOwner.remove(owner);
    if (assets != null) for (ModelAsset asset : assets) release(asset);
    Set<Ref> refs = requestsByOwner.remove(owner);
    if (refs != null) for (Ref ref : refs) releaseRequest(ref);
    // The empty set drops the owner's leases and recomputes leaseBytes.
    updateLeases(owner, Set.of());
  }

  private static long effectiveBudget() {
    // addExact throws ArithmeticException instead of wrapping on overflow.
    return Math.addExact(budgetBytes, leaseBytes);
  }

  private static void updateLeases(Object owner, Set<Ref> next) {
    Set<Ref> previous = ownerLeases.remove(owner);
    if (previous == null && next.isEmpty()) return;
    if (previous != null)
      for (Ref ref : previous) {
        int remaining = leaseCounts.get(ref) - 1;
        if (remaining == 0) leaseCounts.remove(ref);
        else leaseCounts.put(ref, remaining);
      }
    if (!next.isEmpty()) {
      ownerLeases.put(owner, next);
      for (Ref ref : next) leaseCounts.merge(ref, 1, Integer::sum);
    }
    // Recomputed over all leased refs, counting each once however many owners lease it. Example: a
    // 384 MiB budget with 100 MiB leased gives 484 MiB effective.
    leaseBytes = 0;
    for (Ref ref : leaseCounts.keySet())
      if (ref.asset != null) leaseBytes += ref.asset.data.bytes();
  }

  /**
   * Installs ready assets with no budget check, then pins them and leases their refs for the
   * owner, replacing its earlier pins and leases. Every entry is validated first, so a retired ref
   * or null asset returns false before anything changes.
   */
  static boolean installPrepared(Object owner, Map<Ref, ModelAsset> prepared) {
    Objects.requireNonNull(owner);
    for (Map.Entry<Ref, ModelAsset> entry : prepared.entrySet())
      if (entry.getKey().retired || entry.getValue() == null) return false;
    for (Map.Entry<Ref, ModelAsset> entry : prepared.entrySet()) {
      Ref ref = entry.getKey();
      // The old size is subtracted first so bytes stays the sum of installed sizes.
      if (ref.asset != null) bytes -= ref.asset.data.bytes();
      ref.asset = entry.getValue();
      bytes += ref.asset.data.bytes();
      ref.error = "";
      ref.waitingBytes = 0;
      ref.used = ++clock;
      resident.add(ref);
    }
    retain(owner, prepared.values());
    Set<Ref> leaseSet = Collections.newSetFromMap(new IdentityHashMap<>());
    leaseSet.addAll(prepared.keySet());
    updateLeases(owner, leaseSet);
    revision++;
    return true;
  }

  static boolean pinned(ModelAsset asset) {
    return pins.containsKey(asset);
  }

  private static boolean isProtected(Ref ref) {
    return requestCounts.containsKey(ref) || pinned(ref.asset);
  }

  /**
   * Consumes finished decodes, drops forgotten refs and re-arms waiting refs. Each finished decode
   * releases its permit and in-flight bytes whatever the outcome, letting a blocked decode thread
   * continue.
   */
  static void poll() {
    if (WorkPool.pressure()) ensureRoomFor(0, null);
    if (pending.isEmpty() && forgotten.isEmpty()
        && resident.stream().noneMatch(ref -> ref.error.equals("Waiting for model memory budget"))) return;
    // Long.MIN_VALUE marks reclaimable room as not yet computed, so the resident scan runs once
    // per loop and only when a result is ready.
    long available = Long.MIN_VALUE;
    for (Iterator<Ref> it = pending.iterator(); it.hasNext(); ) {
      Ref ref = it.next();
      if (ref.loading == null) {
        it.remove();
        continue;
      }
      if (!ref.loading.isDone()) continue;
      ModelAsset.Data data = null;
      try {
        data = ref.loading.get();
        if (available == Long.MIN_VALUE) available = availableBytes(effectiveBudget(), null);
        // Results for retired refs or refs already holding an asset are discarded, only releasing
        // resources in finally.
        if (!ref.retired && ref.asset == null) {
          // available tracks room taken by earlier results in this pass, while ensureRoomWithin
          // performs the actual evictions.
          if (data.bytes() <= available
              && ensureRoomWithin(data.bytes(), ref, effectiveBudget())) {
            ref.asset = new ModelAsset(data);
            bytes += data.bytes();
            available -= data.bytes();
            ref.error = "";
            ref.waitingBytes = 0;
            revision++;
          } else {
            // The decoded result is dropped, releasing its permit and in-flight bytes. The marker
            // is cleared once room exists, so a later request decodes it again.
            ref.error = "Waiting for model memory budget";
            // Counted only while waitingBytes is zero, which an install resets, so repeated
            // deferrals of one ref count once.
            if (ref.waitingBytes == 0) deferredLoads++;
            ref.waitingBytes = data.bytes();
          }
        }
      } catch (Exception e) {
        if (ref.asset == null && !ref.retired) {
          failures++;
          // Future.get wraps the task's exception in ExecutionException, so the message is taken
          // from its cause.
          ref.error =
              "Model load failed: "
                  + (e.getCause() == null ? e : e.getCause()).getMessage();
        }
      } finally {
        it.remove();
        ref.loading = null;
        synchronized (memoryLock) {
          // When get threw, the task never added to inflightBytes, so nothing is subtracted.
          if (data != null) inflightBytes -= data.bytes();
          memoryLock.notifyAll();
        }
        loadPermits.release();
      }
    }
    for (Iterator<Ref> it = forgotten.iterator(); it.hasNext(); ) {
      Ref ref = it.next();
      // A forgotten ref whose asset is still protected stays queued for the next poll.
      if (ref.loading == null && ref.asset != null && isProtected(ref)) continue;
      // A ref still loading stays queued too; being retired, its result is discarded by the
      // pending loop.
      if (ref.loading == null) {
        if (ref.asset != null) bytes -= ref.asset.data.bytes();
        ref.asset = null;
        resident.remove(ref);
        it.remove();
      }
    }
    long target = WorkPool.cacheAllowance(effectiveBudget(), bytes);
    available = Long.MIN_VALUE;
    for (Ref ref : resident) {
      if (ref.loading != null
          || !ref.error.equals("Waiting for model memory budget")) continue;
      if (available == Long.MIN_VALUE)
        available = availableBytes(target, null);
      // Clearing the marker lets the next request decode again; reducing available stops two
      // waiters sharing room. Example: 20 MiB available and two 12 MiB waiters re-arm only the
      // first.
      if (ref.waitingBytes <= target && ref.waitingBytes <= available) {
        ref.error = "";
        available -= ref.waitingBytes;
      }
    }
  }

  /**
   * Room under budget if every unprotected installed asset except the given one were evicted.
   * Example: budget 384 MiB, 400 MiB installed, 50 MiB evictable gives 34 MiB; the result can be
   * negative.
   */
  private static long availableBytes(long budget, Ref except) {
    budgetPasses++;
    long total = budget - bytes;
    for (Ref ref : resident) {
      budgetVisits++;
      if (ref != except && ref.asset != null && !isProtected(ref)) total += ref.asset.data.bytes();
    }
    return total;
  }

  private static boolean canAdmit(long requestedBytes, Ref except, long budget) {
    if (requestedBytes > budget) return false;
    return bytes + requestedBytes <= budget
        || requestedBytes <= availableBytes(budget, except);
  }

  private static boolean ensureRoomFor(long requestedBytes, Ref except) {
    return ensureRoomWithin(requestedBytes, except, WorkPool.cacheAllowance(effectiveBudget(), bytes));
  }

  /**
   * Evicts least recently used unprotected assets until the request fits, refusing up front when
   * eviction could not make enough room. Zero skips that check and only trims.
   */
  private static boolean ensureRoomWithin(long requestedBytes, Ref except, long budget) {
    if (requestedBytes > 0 && !canAdmit(requestedBytes, except, budget)) return false;
    if (bytes + requestedBytes <= budget) return true;
    // Candidates are copied to a list first, so removing from resident inside the loop is allowed.
    for (Ref ref :
        resident.stream()
            .filter(value -> value != except && value.asset != null && !isProtected(value))
            .sorted(Comparator.comparingLong(value -> value.used))
            .toList()) {
      if (bytes + requestedBytes <= budget) break;
      bytes -= ref.asset.data.bytes();
      // An evicted ref keeps an empty error, so the next request decodes it again and counts a
      // reload.
      ref.asset = null;
      resident.remove(ref);
      evictions++;
      revision++;
    }
    return bytes + requestedBytes <= budget;
  }

  /**
   * Retired refs are removed by the next poll once unprotected and idle.
   */
  static void forget(Collection<Ref> refs) {
    for (Ref ref : refs) {
      ref.retired = true;
      forgotten.add(ref);
    }
  }

  /**
   * Installs several decoded results together after evicting enough for their summed size, or
   * nothing if that fails. No pins or leases are added, so they are evictable once no owner
   * requests them.
   */
  static boolean install(Map<Ref, ModelAsset.Data> data) {
    long requestedBytes =
        data.values().stream().mapToLong(ModelAsset.Data::bytes).sum();
    if (!ensureRoomFor(requestedBytes, null)) return false;
    for (var entry : data.entrySet()) {
      if (entry.getKey().asset != null) bytes -= entry.getKey().asset.data.bytes();
      entry.getKey().asset = new ModelAsset(entry.getValue());
      resident.add(entry.getKey());
      bytes += entry.getValue().bytes();
    }
    revision++;
    return true;
  }

  /**
   * The new budget applies at once by trimming to the allowance; values below one are rejected.
   */
  static void budget(long next) {
    if (next < 1) throw new IllegalArgumentException();
    budgetBytes = next;
    ensureRoomFor(0, null);
  }

  private ModelCache() {}
}
