/*
 * Uploads float or int arrays into GL buffers through a ring of 256 KiB staging buffers, then
 * copies them on the GPU with glCopyBufferSubData. There are two lanes of eight slots: lane 0 is
 * mapped per upload, and lane 1 is persistently mapped when supported. acquireSlot picks a slot
 * with room, or recycles a full one whose fence has signalled. copy fills that slot, copies from
 * it and advances its fill mark. When no slot is free, copy returns false and counts a deferral,
 * so the caller must retry later.
 */
package com.melroro.pz3d;

import java.nio.ByteOrder;

import org.lwjgl.opengl.ARBBufferStorage;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;

import java.nio.ByteBuffer;

final class BufferTransfers {
    /**
     * Each of the 16 slots creates its buffer at most once, so allocatedBytes never exceeds 4 MiB.
     */
    static final int BYTES = 256 * 1024, SLOTS = 8;

    private static final class Slot {
        int buffer, used;
        long fence;
        ByteBuffer mapped;
    }

    private static final Slot[][] slotPools = { new Slot[SLOTS], new Slot[SLOTS] };

    private static final int[] slotCursors = new int[2];

    private static volatile int allocatedByteCount;

    private static volatile long deferredCount;

    /**
     * Setting the pz3d.traceUploads system property forces the per-upload lane.
     */
    private static final boolean traceUploadsEnabled = Boolean.getBoolean("pz3d.traceUploads");

    static boolean persistentSupported() { return !traceUploadsEnabled && GraphicsCapabilities.current().persistent(); }

    static int allocatedBytes() { return allocatedByteCount; }

    static long deferred() { return deferredCount; }

    private static Slot acquireSlot(boolean preferPersistent, int bytes) {
        int lane = preferPersistent ? 1 : 0;
        // Scans in ring order from the lane's cursor, so the last used slot is tried first.
        for (int offset = 0; offset < SLOTS; offset++) {
            int i = (slotCursors[lane] + offset) % SLOTS;
            var slot = slotPools[lane][i];
            if (slot == null) slot = slotPools[lane][i] = new Slot();
            if (BYTES - slot.used >= bytes) { slotCursors[lane] = i; return slot; }
            // A full slot gets a fence when first found full, marking the end of the copies
            // already queued from it.
            if (slot.fence == 0 && slot.used > 0)
                slot.fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            // Only a slot with nothing used reaches here without a fence, and it is handed out at
            // once.
            if (slot.fence == 0) { slot.used = 0; slotCursors[lane] = i; return slot; }
            // A zero timeout only polls, so acquiring never blocks the CPU.
            int fenceState = GL32.glClientWaitSync(slot.fence, 0, 0);
            if (fenceState == GL32.GL_WAIT_FAILED) throw new IllegalStateException("Cannot poll geometry upload staging");
            if (fenceState == GL32.GL_ALREADY_SIGNALED || fenceState == GL32.GL_CONDITION_SATISFIED) {
                GL32.glDeleteSync(slot.fence); slot.fence = 0; slot.used = 0; slotCursors[lane] = i; return slot;
            }
        }
        // Flushing submits queued fences so that a later call can find one signalled.
        GL11.glFlush();
        ++deferredCount;
        return null;
    }

    /**
     * Copies count floats or ints from data through a staging slot into buffer dst at byte offset dstOff.
     * Returns false when every staging slot is still in use by the GPU.
     */
    static boolean copy(int dst, long dstOff, Object data, int offset, int count, boolean persistWhenPossible) {
        // count is in four-byte elements, so at most 65536 fit in one slot.
        if (count <= 0 || count > BYTES / 4) throw new IllegalArgumentException("Invalid geometry transfer size");
        boolean persistent = persistWhenPossible && persistentSupported();
        var slot = acquireSlot(persistent, count * 4);
        if (slot == null) return false;
        int srcOff = slot.used;
        // The caller's copy-buffer bindings are saved here and restored in the finally below.
        int prevRead = GL11.glGetInteger(GL31.GL_COPY_READ_BUFFER);
        int prevWrite = GL11.glGetInteger(GL31.GL_COPY_WRITE_BUFFER);
        try {
            if (slot.buffer == 0) {
                slot.buffer = GL15.glGenBuffers();
                GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, slot.buffer);
                if (persistent) {
                    int flags = GL30.GL_MAP_WRITE_BIT | ARBBufferStorage.GL_MAP_PERSISTENT_BIT
                            | ARBBufferStorage.GL_MAP_COHERENT_BIT;
                    ARBBufferStorage.glBufferStorage(GL31.GL_COPY_READ_BUFFER, BYTES, flags);
                    slot.mapped = GL30.glMapBufferRange(GL31.GL_COPY_READ_BUFFER, 0, BYTES, flags);
                    if (slot.mapped == null) throw new IllegalStateException("Cannot map geometry upload staging");
                } else {
                    GL15.glBufferData(GL31.GL_COPY_READ_BUFFER, BYTES, GL15.GL_STREAM_DRAW);
                }
                allocatedByteCount += BYTES;
            } else {
                GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, slot.buffer);
            }
            // The per-upload path maps only the new range and does not wait, because acquireSlot
            // hands out only unused bytes or slots whose fence has signalled.
            var mapped = persistent ? slot.mapped
                    : GL30.glMapBufferRange(GL31.GL_COPY_READ_BUFFER, srcOff, count * 4L,
                    GL30.GL_MAP_INVALIDATE_RANGE_BIT | GL30.GL_MAP_UNSYNCHRONIZED_BIT | GL30.GL_MAP_WRITE_BIT);
            if (mapped == null) throw new IllegalStateException("Cannot map geometry transfer slot");
            try {
                // A persistent mapping covers the whole buffer, so it is sliced at srcOff, while a
                // range mapping already starts there.
                var window = mapped.slice(persistent ? srcOff : 0, count * 4).order(ByteOrder.nativeOrder());
                if (data instanceof float[] floats) window.asFloatBuffer().put(floats, offset, count);
                else window.asIntBuffer().put((int[]) data, offset, count);
            } finally {
                if (!persistent && !GL15.glUnmapBuffer(GL31.GL_COPY_READ_BUFFER))
                    throw new IllegalStateException("Geometry upload staging contents lost");
            }
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, dst);
            GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, srcOff, dstOff, count * 4L);
            slot.used += count * 4;
            // A fence left from an earlier full check does not cover this new copy, so it is
            // dropped; a new one is made when the slot next fills.
            if (slot.fence != 0) {
                GL32.glDeleteSync(slot.fence);
                slot.fence = 0;
            }
        } finally {
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, prevRead);
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, prevWrite);
        }
        return true;
    }
    private BufferTransfers() {
    }
}
