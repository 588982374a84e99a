/*
 * Keeps a per-player vehicle-passenger animation variable in step with seating, times native
 * animation cache loads, and prewarms player and animal animation sets under memory and time
 * budgets. preload loads the player sets, then calls preloadAnimals, which loads each animal set
 * in turn until budgetReason reports an exceeded budget or a load fails, and stores a summary
 * string. diagnostics joins the player preload time with that summary. loadBegin and loadEnd must
 * be paired on the same thread, because the start time is kept per thread.
 */
package com.melroro.pz3d;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.Collection;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.action.ActionGroup;
import zombie.core.skinnedmodel.advancedanimation.AnimState;
import zombie.core.skinnedmodel.advancedanimation.AnimationSet;
import zombie.network.GameServer;
import zombie.vehicles.BaseVehicle;

public final class NativeAnimation {
    /**
     * Stays 0 until preload gets past its guard.
     */
    private static double preloadMs;

    static void passengerPose(IsoGameCharacter character) {
        if (!(character instanceof IsoPlayer)) {
            return;
        }
        BaseVehicle vehicle = character.getVehicle();
        // True only while the mod is active, the player sits in a seat of a vehicle, and is not
        // its driver.
        boolean passenger = Main.active() && vehicle != null && vehicle.getSeat(character) >= 0 && !vehicle.isDriver(character);
        // The variable is written only when its value changes.
        if (character.getVariableBoolean("pz3dVehiclePassenger") != passenger) {
            character.setVariable("pz3dVehiclePassenger", passenger);
        }
    }

    /**
     * Kept per thread so that concurrent loads cannot overwrite each other's start time.
     */
    private static final ThreadLocal<Long> loadStartNanos = new ThreadLocal<>();

    public static void loadBegin() {
        if (Telemetry.enabled) {
            loadStartNanos.set(System.nanoTime());
        }
    }

    public static void loadEnd(String name) {
        Long start = loadStartNanos.get();
        // Cleared before the null check so a stale start time never carries into a later load on
        // this thread.
        loadStartNanos.remove();
        // Null when telemetry was off at loadBegin, or when loadBegin was not called on this
        // thread; nothing is printed then.
        if (start == null) {
            return;
        }
        System.out.println("[pz3d] Native animation cache load name=" + name + " ms=" + Diagnostics.fmt((System.nanoTime() - start) / 1000000.0) + " thread=" + Thread.currentThread().getName());
    }

    /**
     * Volatile so that a summary written on one thread is seen by a reader on another.
     */
    private static volatile String animalPrewarmSummary = " animalPrewarm=not-run";

    static final String[] ANIMALS = new String[]{"rat", "mouse", "raccoon"};

    // Returns the first exceeded prewarm budget, or "ready" when none is exceeded.
    static String budgetReason(long timeNanos, long allocatedBytes, long heapGrowthBytes, long headroomBytes) {
        // The order of checks decides which reason is reported when several budgets are exceeded;
        // for example, 200 MB headroom after 3 s gives "headroom", not "time".
        if (headroomBytes < 256L * 1024 * 1024) {
            return "headroom";
        }
        if (heapGrowthBytes > 32L * 1024 * 1024) {
            return "heap-growth";
        }
        if (allocatedBytes > 128L * 1024 * 1024) {
            return "allocation";
        }
        if (timeNanos > 2_000_000_000L) {
            return "time";
        }
        return "ready";
    }

    private static long heapUsedBytes() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    private static long threadAllocatedBytes() {
        java.lang.management.ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        // Returns -1 when the platform bean is not the com.sun extension or allocation tracking is
        // unsupported or disabled; callers treat a negative value as unknown.
        if (mxBean instanceof ThreadMXBean bean && bean.isThreadAllocatedMemorySupported() && bean.isThreadAllocatedMemoryEnabled()) {
            return bean.getThreadAllocatedBytes(Thread.currentThread().threadId());
        }
        return -1;
    }

    public static void preload() {
        // Skipped on a dedicated server, when native world rendering is off, or when iso
        // preparation is not skipped.
        if (!NativeWorldRender.enabled || !ClientSettings.skipIsoPreparation() || GameServer.server) {
            return;
        }
        long start = System.nanoTime();
        try {
            AnimationSet.GetAnimationSet("player", false);
            AnimationSet.GetAnimationSet("player-vehicle", false);
            ActionGroup.getActionGroup("player");
            ActionGroup.getActionGroup("player-vehicle");
        } catch (Exception e) {
            System.err.println("[pz3d] Native animation prewarm deferred: " + e);
        } finally {
            preloadMs = (System.nanoTime() - start) / 1000000.0;
        }
        preloadAnimals();
    }

    static void preloadAnimals() {
        long start = System.nanoTime();
        long heap = heapUsedBytes();
        long allocated = threadAllocatedBytes();
        int loaded = 0;
        int states = 0;
        int nodes = 0;
        String status = "complete";
        for (String name : ANIMALS) {
            // Budgets are cumulative from the start of the whole animal prewarm and are checked
            // before each animal, so an exceeded budget stops the remaining loads.
            long elapsed = System.nanoTime() - start;
            long currentAllocated = threadAllocatedBytes();
            // Allocation is passed as 0 when tracking is unavailable, so that budget cannot trip;
            // heap growth may be negative after a garbage collection.
            String reason = budgetReason(
                elapsed,
                allocated < 0 || currentAllocated < 0 ? 0 : currentAllocated - allocated,
                heapUsedBytes() - heap,
                Runtime.getRuntime().maxMemory() - heapUsedBytes()
            );
            if (!reason.equals("ready")) {
                status = reason;
                break;
            }
            long require = System.nanoTime();
            long beforeHeap = heapUsedBytes();
            long beforeAllocated = currentAllocated;
            try {
                AnimationSet set = AnimationSet.GetAnimationSet(name, false);
                ActionGroup.getActionGroup(name);
                // An empty set is counted as a failure and ends the loop with status "error".
                if (set.states.isEmpty()) {
                    throw new IllegalStateException("Empty animation set: " + name);
                }
                loaded++;
                states += set.states.size();
                // The raw cast lets the map values be iterated as AnimState.
                for (AnimState state : (Collection<AnimState>) (Collection) set.states.values()) {
                    nodes += state.nodes.size() + state.abstractNodes.size();
                }
            } catch (Exception e) {
                status = "error";
                System.err.println("[pz3d] Animal prewarm deferred " + name + ": " + e);
                break;
            } finally {
                // Runs even when the load threw, so each attempted animal's cost is logged before
                // the break takes effect.
                long afterAllocated = threadAllocatedBytes();
                System.out.println(
                    "[pz3d] Animal prewarm " + name
                        + " ms=" + Diagnostics.fmt((System.nanoTime() - require) / 1000000.0)
                        + " allocMB=" + (beforeAllocated < 0 || afterAllocated < 0 ? "N/A" : Diagnostics.fmt((afterAllocated - beforeAllocated) / 1048576.0))
                        + " heapDeltaMB=" + Diagnostics.fmt((heapUsedBytes() - beforeHeap) / 1048576.0));
            }
        }
        long currentAllocated = threadAllocatedBytes();
        // Status stays "complete" only when the loop ran through every animal without a budget
        // stop or an error.
        animalPrewarmSummary = " animalPrewarm=" + status
            + " animalPrewarmCount=" + loaded
            + " animalPrewarmStates=" + states
            + " animalPrewarmNodes=" + nodes
            + " animalPrewarmMs=" + Diagnostics.fmt((System.nanoTime() - start) / 1000000.0)
            + " animalPrewarmAllocMB=" + (allocated < 0 || currentAllocated < 0 ? "N/A" : Diagnostics.fmt((currentAllocated - allocated) / 1048576.0))
            + " animalPrewarmHeapDeltaMB=" + Diagnostics.fmt((heapUsedBytes() - heap) / 1048576.0);
    }

    static String diagnostics() {
        // The summary starts with a space, so the two parts concatenate directly.
        return " nativeAnimationPreloadMs=" + Diagnostics.fmt(preloadMs) + animalPrewarmSummary;
    }

    private NativeAnimation() {
    }
}
