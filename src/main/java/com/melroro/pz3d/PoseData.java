/*
 * Pools renderer pose data with reference counts. acquire returns an instance with count 1 and
 * cleared flags, and retain adds a reference. When release drops the count to zero, model links
 * are cleared and the object goes back to a shared pool capped at 4096 entries and 16 MiB of
 * palette bytes. captureNative snapshots model, transform, parent link and palette into a separate
 * copy, which nativeData returns instead of this once captured. The static counters and pool are
 * guarded by the class lock.
 */
package com.melroro.pz3d;

import java.util.ArrayDeque;

import org.lwjgl.BufferUtils;

import zombie.core.skinnedmodel.advancedanimation.AnimatedModel;

/** Pooled renderer data retaining at most one replicated matrix palette. */
final class PoseData extends AnimatedModel.AnimatedModelInstanceRenderData {
    private static final ArrayDeque<PoseData> pool = new ArrayDeque<>();
    private static final long MAX_POOLED_BYTES = 16L * 1024 * 1024;
    private static long bytes;
    private static long created;
    private static long reusedCount;
    private int references;
    private AnimatedModel.AnimatedModelInstanceRenderData nativeCopy;
    private boolean nativeCaptured;
    boolean firstPersonHead;
    boolean vehicleUpperCorrected;

    void captureNative(AnimatedModel.AnimatedModelInstanceRenderData source) {
        if (nativeCopy == null) nativeCopy = new AnimatedModel.AnimatedModelInstanceRenderData();
        nativeCopy.model = model;
        nativeCopy.modelInstance = modelInstance;
        nativeCopy.xfrm.set(xfrm);
        // The parent link is made only from a PoseData whose own copy was captured.
        if (source instanceof PoseData native3D && native3D.nativeCaptured) nativeCopy.transformToParent(native3D.nativeCopy);
        if (matrixPalette != null) {
            // The buffer is reallocated only when too small, so pooled objects reuse it.
            // duplicate() leaves the source palette's position untouched.
            if (nativeCopy.matrixPalette == null || nativeCopy.matrixPalette.capacity() < matrixPalette.limit())
                nativeCopy.matrixPalette = BufferUtils.createFloatBuffer(matrixPalette.limit());
            nativeCopy.matrixPalette.clear();
            nativeCopy.matrixPalette.put(matrixPalette.duplicate()).flip();
        }
        nativeCaptured = true;
    }

    AnimatedModel.AnimatedModelInstanceRenderData nativeData() {
        return nativeCaptured ? nativeCopy : this;
    }

    static synchronized PoseData acquire() {
        PoseData pose = pool.pollFirst();
        if (pose == null) {
            pose = new PoseData();
            created++;
        } else {
            // bytes counted this object's palettes while it was pooled, so they are subtracted
            // when it leaves.
            bytes -= pose.bytes();
            reusedCount++;
        }
        pose.references = 1;
        // The old nativeCopy stays allocated for reuse, but clearing the flag hides it from
        // nativeData.
        pose.nativeCaptured = false;
        pose.firstPersonHead = false;
        pose.vehicleUpperCorrected = false;
        return pose;
    }

    synchronized PoseData retain() {
        if (references <= 0) throw new IllegalStateException("Released pose");
        references++;
        return this;
    }

    void release() {
        synchronized (this) {
            // Only the release that reaches zero goes on to clear and pool. A further release
            // drives the count to -1 and throws.
            if (--references > 0) return;
            if (references < 0) throw new IllegalStateException("Pose released twice");
        }
        modelInstance = null;
        model = null;
        tex = null;
        parent = null;
        if (nativeCopy != null) nativeCopy.modelInstance = null;
        if (nativeCopy != null) nativeCopy.model = null;
        if (nativeCopy != null) nativeCopy.parent = null;
        synchronized (PoseData.class) {
            long size = bytes();
            // Objects past either limit are simply not pooled and are left to garbage collection.
            if (pool.size() < 4096 && bytes + size <= MAX_POOLED_BYTES) {
                bytes += size;
                pool.addFirst(this);
            }
        }
    }

    private long bytes() {
        return (matrixPalette == null ? 0 : matrixPalette.capacity() * 4L)
                + (nativeCopy == null || nativeCopy.matrixPalette == null
                        ? 0 : nativeCopy.matrixPalette.capacity() * 4L);
    }

    static synchronized String diagnostics() {
        return "poseCreated=" + created + " poseReused=" + reusedCount
                + " poseIdle=" + pool.size() + " posePoolKB=" + bytes / 1024;
    }
}
