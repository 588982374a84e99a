/*
 * Chooses which road instances to draw each frame and submits them to OpenGL in one of two ways.
 * draw asks RoadVisibility for a BitSet of visible instances and compares it with the last
 * uploaded selection. It rebuilds GPU data only when that selection changed or a buffer is new.
 * With multi-draw support, each run of consecutive selected instances becomes one indirect command
 * over the caller's full instance buffer. Otherwise the selected records are packed into a private
 * buffer and drawn with one instanced call, and close releases the buffers and forgets the cached
 * selection.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STREAM_DRAW;
import static org.lwjgl.opengl.GL40.GL_DRAW_INDIRECT_BUFFER;
import static org.lwjgl.opengl.GL40.GL_DRAW_INDIRECT_BUFFER_BINDING;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.BitSet;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL43;

/** Road draw selection and backend-specific GPU representation. */
final class RoadDraws implements AutoCloseable {
    /**
     * Shared instance data with eight floats per instance, so instance i occupies floats 8*i to
     * 8*i+7.
     */
    private final float[] instances;
    private final RoadVisibility visibility;
    /**
     * Copy of the selection last uploaded to the GPU. Together with selectionCached it decides
     * whether draw can reuse the current indirect or packed buffer.
     */
    private final BitSet lastSelected = new BitSet();
    /**
     * CPU staging buffers. They grow to a power of two, at least 64 elements, and are reused while
     * large enough.
     */
    private IntBuffer indirectBuffer;
    private FloatBuffer instanceBuffer;
    private int indirectBufferId;
    private int instanceBufferId;
    private int selectedCount;
    private int rangeCount;
    private boolean selectionCached;
    /**
     * Byte size of the most recent upload. It keeps its value through frames that upload nothing.
     */
    private long gpuBytes;
    /**
     * Running totals of instances submitted, uploads made and bytes uploaded. close does not reset
     * them.
     */
    long submitted;
    long uploads;
    long uploadBytes;

    RoadDraws(float[] instances) {
        this.instances = instances;
        this.visibility = new RoadVisibility(instances);
    }

    /**
     * Points attributes 1 and 2 at stream as two vec4 values inside each 32-byte record, at
     * offsets 0 and 16. Only the pointers change; enables and divisors stay as the bound vertex
     * array has them, and stream remains bound to GL_ARRAY_BUFFER.
     */
    static void attributes(int stream) {
        GL15.glBindBuffer(GL_ARRAY_BUFFER, stream);
        for (int i = 1; i <= 2; i++) {
            GL20.glVertexAttribPointer(i, 4, GL_FLOAT, false, 32, (long) (i - 1) * 16);
        }
    }

    /**
     * instanceStream must hold every instance in its original order, because the indirect path
     * addresses instances by base instance index.
     */
    void draw(Matrix4f projection, float ox, float oy, float oz, int instanceStream) {
        visibility.select(projection, ox, oy, oz);
        BitSet selected = visibility.selected;
        selectedCount = selected.cardinality();
        GraphicsCapabilities capabilities = GraphicsCapabilities.current();
        // Upload on the first call or whenever visibility changed; identical consecutive
        // selections reuse the previous upload.
        boolean uploadSelection = !selectionCached || !lastSelected.equals(selected);
        // With nothing visible, no draw call is made and submitted does not grow. The empty
        // selection is still cached, so a later non-empty selection compares as different.
        if (selectedCount == 0) {
            if (uploadSelection) {
                lastSelected.clear();
                selectionCached = true;
                rangeCount = 0;
            }
            return;
        }
        if (capabilities.multiDraw()) {
            // A newly created buffer has no contents, so an upload is forced even when the
            // selection is unchanged.
            if (indirectBufferId == 0) {
                indirectBufferId = GL15.glGenBuffers();
                uploadSelection = true;
            }
            // The caller's indirect binding is restored in the finally block, even if the draw
            // throws.
            int previousIndirect = GL11.glGetInteger(GL_DRAW_INDIRECT_BUFFER_BINDING);
            GL15.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, indirectBufferId);
            try {
                if (uploadSelection) {
                    rangeCount = 0;
                    int end;
                    // The first pass only counts runs of consecutive set bits, so the staging
                    // buffer can be sized before it is filled.
                    for (int first = selected.nextSetBit(0); first >= 0; first = selected.nextSetBit(end)) {
                        end = selected.nextClearBit(first);
                        rangeCount++;
                    }
                    int required = rangeCount * 4;
                    if (indirectBuffer == null || indirectBuffer.capacity() < required) {
                        // Gives the smallest power of two not below max(64, required). For
                        // example, required 100 gives highestOneBit(99) = 64, shifted to 128, and
                        // required 64 gives 32, shifted to 64.
                        indirectBuffer = BufferUtils.createIntBuffer(Integer.highestOneBit(Math.max(64, required) - 1) << 1);
                    }
                    indirectBuffer.clear();
                    int rangeEnd;
                    for (int first = selected.nextSetBit(0); first >= 0; first = selected.nextSetBit(rangeEnd)) {
                        rangeEnd = selected.nextClearBit(first);
                        // Each run becomes a DrawArraysIndirectCommand: 6 vertices, instanceCount
                        // equal to the run length, first vertex 0, and baseInstance equal to the
                        // first index. Bits {3,4,5,9} give (6,3,0,3) and (6,1,0,9), so rangeCount
                        // is 2.
                        indirectBuffer.put(6).put(rangeEnd - first).put(0).put(first);
                    }
                    indirectBuffer.flip();
                    GL15.glBufferData(GL_DRAW_INDIRECT_BUFFER, indirectBuffer, GL_STREAM_DRAW);
                    uploads++;
                    gpuBytes = (long) indirectBuffer.remaining() * Integer.BYTES;
                    uploadBytes += gpuBytes;
                }
                attributes(instanceStream);
                // Reads rangeCount commands starting at offset 0 of the bound indirect buffer, 16
                // bytes (four ints) apart.
                GL43.glMultiDrawArraysIndirect(GL_TRIANGLES, 0L, rangeCount, 16);
            } finally {
                GL15.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, previousIndirect);
            }
        } else {
            // Without multi-draw, selected records are copied in index order into a compact
            // buffer, so instances 0 to selectedCount-1 can be drawn in one call.
            if (instanceBufferId == 0) {
                instanceBufferId = GL15.glGenBuffers();
                uploadSelection = true;
            }
            if (uploadSelection) {
                int required = selectedCount * 8;
                if (instanceBuffer == null || instanceBuffer.capacity() < required) {
                    instanceBuffer = BufferUtils.createFloatBuffer(Integer.highestOneBit(Math.max(64, required) - 1) << 1);
                }
                instanceBuffer.clear();
                for (int index = selected.nextSetBit(0); index >= 0; index = selected.nextSetBit(index + 1)) {
                    instanceBuffer.put(instances, index * 8, 8);
                }
                instanceBuffer.flip();
                GL15.glBindBuffer(GL_ARRAY_BUFFER, instanceBufferId);
                GL15.glBufferData(GL_ARRAY_BUFFER, instanceBuffer, GL_STREAM_DRAW);
                uploads++;
                // Floats and ints are both four bytes, so Integer.BYTES also gives the float byte
                // size.
                gpuBytes = (long) instanceBuffer.remaining() * Integer.BYTES;
                uploadBytes += gpuBytes;
                // The packed buffer counts as a single range in diagnostics.
                rangeCount = 1;
            }
            // Attributes 1 and 2 of the bound vertex array now read the packed buffer until
            // attributes is called again with another stream.
            attributes(instanceBufferId);
            GL31.glDrawArraysInstanced(GL_TRIANGLES, 0, 6, selectedCount);
        }
        // Remember exactly what was uploaded, for comparison on the next call.
        if (uploadSelection) {
            lastSelected.clear();
            lastSelected.or(selected);
            selectionCached = true;
        }
        submitted += selectedCount;
    }

    /**
     * Scratch bytes report staging capacities, not used sizes. Order bytes count four bytes per
     * instance.
     */
    String diagnostics() {
        return " roadSelectionIndexNodes=" + visibility.nodes
                + " roadSelectionOrderBytes=" + (instances.length / 8) * 4L
                + " roadSelectionGpuBytes=" + gpuBytes
                + " roadSelectionScratchBytes=" + ((indirectBuffer == null ? 0L : indirectBuffer.capacity() * 4L) + (instanceBuffer == null ? 0L : instanceBuffer.capacity() * 4L))
                + " roadSelectedInstances=" + selectedCount
                + " roadSelectedRanges=" + rangeCount
                + " roadSubmittedInstances=" + submitted
                + " roadSelectionBuilds=" + visibility.queries
                + " roadSelectionReuses=" + visibility.reuses
                + " roadSelectionNodes=" + visibility.nodeTests
                + " roadSelectionUploads=" + uploads
                + " roadSelectionUploadBytes=" + uploadBytes;
    }

    @Override
    public void close() {
        if (indirectBufferId != 0) GL15.glDeleteBuffers(indirectBufferId);
        if (instanceBufferId != 0) GL15.glDeleteBuffers(instanceBufferId);
        indirectBufferId = 0;
        instanceBufferId = 0;
        indirectBuffer = null;
        instanceBuffer = null;
        lastSelected.clear();
        selectionCached = false;
    }
}
