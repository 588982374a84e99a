/*
 * Runs submitted work on a few daemon threads shared by every Lane. Each Lane is an
 * ExecutorService that only adds jobs to one global list, and the threads choose from that list
 * under a single lock. Retirement jobs rank first, then lower priority numbers, then older
 * submissions. Per-lane parallelism, a thread held back from nonzero priorities and a heap
 * reservation budget can keep a job waiting. Each job reserves bytes from an estimate learned from
 * the allocation measured after earlier jobs, and static helpers report heap pressure and
 * diagnostics.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/** Shared compute thread pool with prioritized lanes and a heap reservation budget. */
final class WorkPool {
    /**
     * Lane priority values: a lower value ranks earlier in run(), and only non-retirement jobs
     * with priority above 0 are kept off the last free thread.
     */
    static final int ACTION = 0;
    static final int WORLD = 1;
    static final int BACKGROUND = 2;

    /**
     * Half the processors, kept between 1 and 4; e.g. 12 processors give 4 threads and 2
     * processors give 1.
     */
    private static final int computeThreads = Math.max(1, Math.min(4,
            Runtime.getRuntime().availableProcessors() / 2));
    private static final long minEstimate = 1L << 20;
    /**
     * One sixteenth of the max heap, kept within 32–192 MB; e.g. a 2 GB heap gives 128 MB. It also
     * caps any single job's reservation.
     */
    private static final long computeBudget = Math.max(32L << 20,
            Math.min(192L << 20, Runtime.getRuntime().maxMemory() / 16));
    /**
     * Override for regionAllowance(): the default 0 means no override, and values are clamped to
     * 64.
     */
    private static final int regionLimit = Math.clamp(Integer.getInteger(
            "pz3d.chunkBenchmark.regionLimit", 0), 0, 64);
    /**
     * at is the submit time in nanoseconds, sequence breaks ties between equal ranks, estimate is
     * the caller's byte hint, and retirement jobs reserve nothing and rank as priority 0.
     */
    private record Job(Lane lane, Runnable action, long at, long sequence, long estimate,
            boolean retirement) { }
    /**
     * One queue for all lanes, guarded by lock together with every counter below and each Lane's
     * mutable fields.
     */
    private static final ArrayList<Job> jobs = new ArrayList<>();
    private static final Object lock = new Object();
    private static boolean started;
    private static int computeActive;
    private static long reservedBytes, peakReservedBytes;
    private static long finished, totalWaitNanos, maxWaitNanos, sequence;
    /**
     * lastReclaimNanos of 0 means no reclamation has run yet. idleReclaimed is cleared whenever a
     * reserving job is admitted, so at most one reclamation happens per idle stretch.
     */
    private static long pressureAdmissions, lastReclaimNanos, reclamations;
    private static boolean idleReclaimed;

    static Lane lane(String name, int priority, int parallelism, long estimate, int capacity) {
        return new Lane(name, priority, parallelism, estimate, capacity);
    }

    static final class Lane extends AbstractExecutorService {
        final String name;
        final int priority;
        final int parallelism;
        final int capacity;
        /**
         * Learned byte reservation for this lane, never below 1 MB; run() updates it after each
         * non-retirement job.
         */
        long estimate;
        /**
         * queued counts this lane's entries in jobs and is checked against capacity; active counts
         * its running jobs and is checked against parallelism.
         */
        int active, queued;
        boolean shutdown;

        Lane(String name, int priority, int parallelism, long estimate, int capacity) {
            this.name = name;
            this.priority = priority;
            this.parallelism = parallelism;
            this.estimate = Math.max(minEstimate, estimate);
            this.capacity = capacity;
        }
        @Override public void execute(Runnable command) { execute(command, 0L); }

        void execute(Runnable command, long estimate) { enqueue(command, estimate, false); }

        /**
         * Matches actions by identity and removes every queued copy; a job that is already running
         * is not affected.
         */
        boolean remove(Runnable action) {
            synchronized (lock) {
                boolean removed = false;
                for (Iterator<Job> it = jobs.iterator(); it.hasNext();) {
                    Job job = it.next();
                    if (job.lane != this || job.action != action) continue;
                    it.remove();
                    queued--;
                    removed = true;
                }
                // Wakes awaitTermination waiters, since queued may now be zero.
                if (removed) lock.notifyAll();
                return removed;
            }
        }

        /** Queues a job that reserves no memory and is ranked ahead of lane priority. */
        void executeRetirement(Runnable command) { enqueue(command, 0L, true); }

        private void enqueue(Runnable command, long estimate, boolean retirement) {
            Objects.requireNonNull(command);
            synchronized (lock) {
                // Once the lane is shut down, retirement submissions are refused as well.
                if (shutdown || queued >= capacity) throw new RejectedExecutionException(name);
                // sequence is incremented under the lock, so jobs of equal rank keep their
                // submission order.
                jobs.add(new Job(this, command, System.nanoTime(), ++sequence,
                        Math.max(0L, estimate), retirement));
                queued++;
                // The threads are created on the first submission to any lane.
                start();
                lock.notifyAll();
            }
        }

        /** Stops new submissions and turns this lane's queued jobs into retirement jobs. */
        void shutdownRetiring() {
            synchronized (lock) {
                shutdown = true;
                // Rewriting entries in place keeps each job's submit time and sequence, so only
                // its rank and reservation change; queued is unchanged because no entry is
                // removed.
                for (int index = 0; index < jobs.size(); ++index) {
                    Job job = jobs.get(index);
                    if (job.lane == this) jobs.set(index, new Job(this, job.action, job.at,
                            job.sequence, 0L, true));
                }
                lock.notifyAll();
            }
        }

        /**
         * Queued jobs are not cancelled; they still run, and isTerminated waits for them.
         */
        @Override public void shutdown() {
            synchronized (lock) { shutdown = true; lock.notifyAll(); }
        }
        @Override public List<Runnable> shutdownNow() {
            synchronized (lock) {
                shutdown = true;
                ArrayList<Runnable> cancelled = new ArrayList<>();
                jobs.removeIf(job -> {
                    if (job.lane != this) return false;
                    queued--;
                    cancelled.add(job.action);
                    // Jobs from submit() are FutureTasks, so cancelling them releases callers
                    // blocked in get() instead of leaving them waiting.
                    if (job.action instanceof Future<?> future) future.cancel(false);
                    return true;
                });
                lock.notifyAll();
                return cancelled;
            }
        }
        @Override public boolean isShutdown() {
            synchronized (lock) { return shutdown; }
        }
        @Override public boolean isTerminated() {
            synchronized (lock) { return shutdown && queued == 0 && active == 0; }
        }
        @Override public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            // Comparing by difference keeps the deadline check correct across nanoTime wraparound.
            // timedWait releases the lock and wakes on any notifyAll from removal, shutdown or job
            // completion.
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            synchronized (lock) {
                while (!isTerminated()) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0L) return false;
                    TimeUnit.NANOSECONDS.timedWait(lock, remaining);
                }
                return true;
            }
        }
    }

    /**
     * Only called from enqueue while holding lock, so the started flag needs no further guarding.
     */
    private static void start() {
        if (started) return;
        started = true;
        for (int index = 0; index < computeThreads; ++index) {
            Thread thread = new Thread(WorkPool::run, "PZ3D-compute-" + (index + 1));
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Free heap (max minus used) less a 128 MB margin, capped at computeBudget and never negative.
     * For example, a 1 GB heap has a 64 MB budget, so with 700 MB used this gives min(64, 324 -
     * 128) = 64 MB.
     */
    private static long heapAllowance() {
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return Math.max(0L, Math.min(computeBudget, available - (128L << 20)));
    }

    private static void run() {
        while (true) {
            Job job = null;
            long reservation = 0L;
            synchronized (lock) {
                while (true) {
                    long now = System.nanoTime();
                    // Recomputed on every scan because heap use changes while the thread waits.
                    long allowance = heapAllowance();
                    Job selected = null;
                    long selectedRank = Long.MAX_VALUE;
                    long blockedSince = Long.MAX_VALUE;
                    for (Job candidate : jobs) {
                        Lane lane = candidate.lane;
                        if (lane.active >= lane.parallelism) continue;
                        // The larger of the lane's learned estimate and the job's hint, capped at
                        // the budget; e.g. a lane at 8 MB and a 20 MB hint reserve 20 MB.
                        long candidateReservation = candidate.retirement ? 0L : Math.min(computeBudget,
                                Math.max(lane.estimate, candidate.estimate));
                        // With nothing running, memory holds a job back only until an idle
                        // reclamation has run or while one is not yet due again.
                        if (!candidate.retirement
                                && reservedBytes + candidateReservation > allowance
                                && !(computeActive == 0 && (idleReclaimed
                                || lastReclaimNanos != 0L
                                && now - lastReclaimNanos < 30_000_000_000L))) {
                            // The oldest blocked submit time drives the 250 ms reclamation trigger
                            // below.
                            blockedSince = Math.min(blockedSince, candidate.at);
                            continue;
                        }
                        // A bounded compute slot always remains available to ACTION.
                        if (!candidate.retirement && lane.priority > 0
                                && computeActive >= Math.max(1, computeThreads - 1)) continue;
                        // Each priority step adds 2 s to the rank. A priority-1 job therefore
                        // outranks a priority-0 job only if it was submitted more than 2 s
                        // earlier.
                        long rank = (candidate.retirement ? 0L : lane.priority) * 2_000_000_000L
                                + candidate.at;
                        if (selected == null || rank < selectedRank
                                || rank == selectedRank && candidate.sequence < selected.sequence) {
                            selected = candidate;
                            selectedRank = rank;
                        }
                    }
                    if (selected != null) {
                        job = selected;
                        jobs.remove(job);
                        job.lane.queued--;
                        job.lane.active++;
                        computeActive++;
                        // Recomputed with the same formula so the finally block releases exactly
                        // what was added here.
                        reservation = job.retirement ? 0L : Math.min(computeBudget,
                                Math.max(job.lane.estimate, job.estimate));
                        reservedBytes += reservation;
                        peakReservedBytes = Math.max(peakReservedBytes, reservedBytes);
                        if (!job.retirement) {
                            idleReclaimed = false;
                            // Counts admissions that exceed the allowance, which the idle
                            // exemption above permits.
                            if (reservedBytes > allowance) pressureAdmissions++;
                        }
                        long wait = now - job.at;
                        totalWaitNanos += wait;
                        maxWaitNanos = Math.max(maxWaitNanos, wait);
                        break;
                    }
                    // When memory has blocked queued work for a while and nothing runs,
                    // reclaim heap once, at most every 30 seconds.
                    if (computeActive == 0 && blockedSince != Long.MAX_VALUE
                            && now - blockedSince >= 250_000_000L && !idleReclaimed
                            && (lastReclaimNanos == 0L
                            || now - lastReclaimNanos >= 30_000_000_000L)) {
                        idleReclaimed = true;
                        lastReclaimNanos = now;
                        reclamations++;
                        break;
                    }
                    try {
                        // The timed wait rechecks heap allowance and reclamation timers even
                        // without notifications; an interrupt only restarts the scan.
                        lock.wait(25L);
                    } catch (InterruptedException ignored) { }
                }
            }
            if (job == null) {
                // GC runs outside the lock so other threads can keep queuing; this thread then
                // scans again.
                System.gc();
                System.out.println("[pz3d] Compute idle heap reclamation" + diagnostics());
                continue;
            }

            String previousName = Thread.currentThread().getName();
            // The thread name carries the lane name while the job runs and is restored in the
            // finally block.
            Thread.currentThread().setName(previousName + ":" + job.lane.name);
            long start = System.nanoTime();
            // A negative starting reading means allocation cannot be measured, and the lane
            // estimate is then left alone.
            long allocationStart = Telemetry.currentAllocatedBytes();
            try {
                job.action.run();
            } catch (Throwable throwable) {
                System.err.println("[pz3d] Compute task " + job.lane.name + ": " + throwable);
            } finally {
                Thread.currentThread().setName(previousName);
                long allocated = allocationStart < 0L ? 0L
                        : Math.max(0L, Telemetry.currentAllocatedBytes() - allocationStart);
                synchronized (lock) {
                    reservedBytes -= reservation;
                    computeActive--;
                    job.lane.active--;
                    finished++;
                    // The estimate rises straight to the measured allocation or decays by one
                    // eighth per job. For example, a 16 MB estimate with 4 MB allocated becomes 14
                    // MB, while 40 MB allocated sets it to 40 MB, capped at the budget.
                    if (allocated > 0L && !job.retirement) {
                        job.lane.estimate = Math.max(minEstimate, Math.min(computeBudget,
                                Math.max(allocated, job.lane.estimate * 7 / 8)));
                    }
                    lock.notifyAll();
                }
                Telemetry.time(Telemetry.Stage.COMPUTE_TASK, start);
            }
        }
    }

    /**
     * Leaves one thread for priority-0 work and is capped at 2; e.g. 4 threads give 2, and 1
     * thread gives 1.
     */
    static int worldParallelism() { return Math.min(2, Math.max(1, computeThreads - 1)); }
    /**
     * Without an override, under 32 MB of allowance gives 4 regions and otherwise 16; an override
     * below 4 is raised to 4.
     */
    static int regionAllowance() {
        synchronized (lock) {
            if (regionLimit > 0) return Math.max(4, regionLimit);
            return heapAllowance() < (32L << 20) ? 4 : 16;
        }
    }
    static boolean pressure() {
        // True when less than 32 MB of allowance remains after current reservations.
        synchronized (lock) { return heapAllowance() - reservedBytes < (32L << 20); }
    }
    /** Caps a cache size by free heap, less the safety margin and active reservations. */
    static long cacheAllowance(long normal, long pressure) {
        synchronized (lock) {
            Runtime runtime = Runtime.getRuntime();
            long heapAvailable = runtime.maxMemory()
                    - (runtime.totalMemory() - runtime.freeMemory());
            // pressure adds headroom before capping at normal. For example, normal 256 MB,
            // pressure 64 MB, 300 MB free and 40 MB reserved give min(256, 64 + 300 - 128 - 40) =
            // 196 MB.
            return Math.max(0L, Math.min(normal,
                    pressure + heapAvailable - (128L << 20) - reservedBytes));
        }
    }
    static String diagnostics() {
        synchronized (lock) {
            Runtime runtime = Runtime.getRuntime();
            long used = runtime.totalMemory() - runtime.freeMemory();
            LinkedHashSet<String> pendingLanes = new LinkedHashSet<>();
            // Lists each lane with pending work once, in queue order.
            for (Job job : jobs) pendingLanes.add(job.lane.name);
            // The average wait is taken over finished jobs, and it shows 0 before any job finishes
            // so that nothing is divided by zero.
            return " computeActive=" + computeActive
                    + " computeLimit=" + computeThreads
                    + " computeQueued=" + jobs.size()
                    + " computePendingLanes=" + String.join(",", pendingLanes)
                    + " computeReservedMB=" + (reservedBytes >> 20)
                    + " computePeakReservedMB=" + (peakReservedBytes >> 20)
                    + " computeBudgetMB=" + (computeBudget >> 20)
                    + " computeHeapUsedMB=" + (used >> 20)
                    + " computeHeapMaxMB=" + (runtime.maxMemory() >> 20)
                    + " computeAllowanceMB=" + (heapAllowance() >> 20)
                    + " computeWaitAvgMs="
                    + (finished == 0L ? 0L : totalWaitNanos / finished / 1_000_000L)
                    + " computeWaitMaxMs=" + (maxWaitNanos / 1_000_000L)
                    + " computePressureAdmissions=" + pressureAdmissions
                    + " computeReclamations=" + reclamations;
        }
    }

    private WorkPool() { }
}
