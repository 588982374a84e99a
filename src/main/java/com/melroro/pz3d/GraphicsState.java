/*
 * Saves and restores OpenGL state in stack order, separately for each thread. On a compatibility
 * context, push and pop use the fixed-function attribute stack; on a core context, a Snapshot
 * reads the state chosen by the attribute mask bits and writes it back when popped. A parallel
 * stack of kinds records which path each push took, so pop undoes the matching one. Pixel-store
 * parameters have their own pushPixels/popPixels pair, backed either by the client attribute stack
 * or by an array of twelve queried integers. Each push needs a matching pop on the same thread.
 */
package com.melroro.pz3d;

import java.util.ArrayDeque;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL41;

final class GraphicsState {

    /**
     * Holds Snapshots from both push on a core context and pushNative, newest first; each thread
     * gets its own deque from withInitial.
     */
    private static final ThreadLocal<ArrayDeque<Snapshot>> snapshotStacks =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Used only on core contexts; no kind is recorded here, so a pushPixels/popPixels pair relies
     * on core() giving the same answer at both calls.
     */
    private static final ThreadLocal<ArrayDeque<int[]>> pixelStacks =
            ThreadLocal.withInitial(ArrayDeque::new);
    /** One entry per push: true when that push took a Snapshot rather than glPushAttrib. */
    private static final ThreadLocal<ArrayDeque<Boolean>> snapshotKinds =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * The mask uses the glPushAttrib bit values, so the legacy path and Snapshot accept the same
     * argument.
     */
    static void push(int mask) {
        boolean core = GraphicsCapabilities.current().core();
        if (core) {
            snapshotStacks.get().push(new Snapshot(mask));
        } else {
            GL11.glPushAttrib(mask);
        }
        snapshotKinds.get().push(core);
    }

    /**
     * Always takes a Snapshot, even on a compatibility context, with preserveBindings false: the
     * framebuffer and uniform buffer bindings in place at pop time are left alone, and saved draw
     * and read buffers are applied by binding the saved framebuffer only briefly.
     */
    static void pushNative(int mask) {
        snapshotStacks.get().push(new Snapshot(mask, false));
        snapshotKinds.get().push(true);
    }

    /**
     * The kind is popped first; on an unmatched pop, ArrayDeque.pop throws NoSuchElementException
     * before any GL call is made.
     */
    static void pop() {
        if (snapshotKinds.get().pop()) {
            snapshotStacks.get().pop().restore();
        } else {
            GL11.glPopAttrib();
        }
        // Popping an attribute stack can rebind names behind NativeTextureBindings' back.
        NativeTextureBindings.invalidateNative();
    }

    // Unpack, then pack pixel-store parameters: alignment, row length, skip rows,
    // skip pixels, image height, skip images.
    private static final int[] pixelStoreParams = {
            GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_ROWS,
            GL11.GL_UNPACK_SKIP_PIXELS, GL12.GL_UNPACK_IMAGE_HEIGHT, GL12.GL_UNPACK_SKIP_IMAGES,
            GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH, GL11.GL_PACK_SKIP_ROWS,
            GL11.GL_PACK_SKIP_PIXELS, GL12.GL_PACK_IMAGE_HEIGHT, GL12.GL_PACK_SKIP_IMAGES
    };

    /**
     * The twelve values are read in pixelStoreParams order, so values[i] always belongs to
     * pixelStoreParams[i].
     */
    static void pushPixels() {
        if (!GraphicsCapabilities.current().core()) {
            GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
            return;
        }
        int[] values = new int[pixelStoreParams.length];
        for (int i = 0; i < values.length; i++) values[i] = GL11.glGetInteger(pixelStoreParams[i]);
        pixelStacks.get().push(values);
    }

    /**
     * Writes each value back through the same index pairing used in pushPixels.
     */
    static void popPixels() {
        if (!GraphicsCapabilities.current().core()) {
            GL11.glPopClientAttrib();
            return;
        }
        int[] values = pixelStacks.get().pop();
        for (int i = 0; i < values.length; i++) GL11.glPixelStorei(pixelStoreParams[i], values[i]);
    }

    private static void setCapability(int name, boolean enabled) {
        if (enabled) GL11.glEnable(name); else GL11.glDisable(name);
    }

    /**
     * Acts on one draw buffer (blend) or one viewport (scissor) instead of all of them at once.
     */
    private static void setIndexedCapability(int name, int index, boolean enabled) {
        if (enabled) GL30.glEnablei(name, index); else GL30.glDisablei(name, index);
    }

    /**
     * count must equal the number of values the query returns, four for the colour queries used
     * here.
     */
    private static float[] readFloats(int name, int count) {
        var values = new float[count];
        GL11.glGetFloatv(name, values);
        return values;
    }

    /**
     * Captures state in its constructor and reapplies it in restore; the mask bits decide which
     * arrays are filled and which groups restore writes back.
     */
    private static final class Snapshot {

        /**
         * Order matters: restore reads entries by position, with 1 depth test, 2 stencil test, 4
         * cull face, 5 to 7 polygon offset fill, line and point, 8 line smooth and 9 logic op.
         */
        static final int[] enables = {GL11.GL_BLEND, GL11.GL_DEPTH_TEST, GL11.GL_STENCIL_TEST,
                GL11.GL_SCISSOR_TEST, GL11.GL_CULL_FACE, GL11.GL_POLYGON_OFFSET_FILL,
                GL11.GL_POLYGON_OFFSET_LINE, GL11.GL_POLYGON_OFFSET_POINT, GL11.GL_LINE_SMOOTH,
                GL11.GL_COLOR_LOGIC_OP, GL13.GL_MULTISAMPLE, GL13.GL_SAMPLE_ALPHA_TO_COVERAGE,
                GL13.GL_SAMPLE_ALPHA_TO_ONE, GL13.GL_SAMPLE_COVERAGE, GL30.GL_FRAMEBUFFER_SRGB,
                GL30.GL_RASTERIZER_DISCARD, GL32.GL_DEPTH_CLAMP, GL32.GL_PROGRAM_POINT_SIZE,
                GL31.GL_PRIMITIVE_RESTART};
        /**
         * Parallel to bindings: targets[i] is rebound to the name queried through bindings[i].
         */
        static final int[] targets = {GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_3D,
                GL30.GL_TEXTURE_2D_ARRAY, GL31.GL_TEXTURE_BUFFER};
        static final int[] bindings = {GL11.GL_TEXTURE_BINDING_2D, GL12.GL_TEXTURE_BINDING_3D,
                GL30.GL_TEXTURE_BINDING_2D_ARRAY, GL31.GL_TEXTURE_BINDING_BUFFER};

        /**
         * These four, like the enables and scalar depth, stencil, line and clear values below, are
         * read for every mask; only the per-buffer, per-viewport and texture arrays depend on the
         * bits.
         */
        final int mask, active, draw, read, readBuffer;
        final int uniformBuffer, streamUniformBuffer;
        /**
         * When false, restore rebinds neither framebuffers nor uniform buffers and only borrows
         * the saved framebuffers while setting draw and read buffers.
         */
        final boolean preserveBindings;
        final boolean[] enabled = new boolean[enables.length];
        final int depthFunc, cull, front, logic, stencilClear;
        final boolean depthWrite;
        final double depthClear;
        final float lineWidth, pointSize, offsetFactor, offsetUnits;
        final float[] clear, blend;
        final int[] polygon = new int[2];
        final int[][] stencil = new int[2][7], textures;
        final int[][] blendState;
        final boolean[][] colorMask;
        final boolean[] blendEnabled;
        final float[][] viewport;
        final double[][] ranges;
        final int[][] scissors;
        final boolean[] scissorEnabled;
        final int[] drawBuffers;

        boolean has(int bit) { return (mask & bit) != 0; }

        Snapshot(int mask) { this(mask, true); }

        Snapshot(int mask, boolean preserveBindings) {
            this.preserveBindings = preserveBindings;
            this.mask = mask;
            active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            readBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
            // Both uniform buffer fields stay 0 unless preserveBindings is set and mac410 holds,
            // matching the condition restore checks before rebinding them.
            uniformBuffer = preserveBindings
                    && ShaderVariants.mac410() ? GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING) : 0;
            streamUniformBuffer = preserveBindings && ShaderVariants.mac410() ? GL30.glGetIntegeri(
                    GL31.GL_UNIFORM_BUFFER_BINDING, 7) : 0;
            // Read for every mask because the depth, polygon, line, colour and stencil branches of
            // restore reuse single entries of this array.
            for (int i = 0; i < enables.length; i++) enabled[i] = GL11.glIsEnabled(enables[i]);
            depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
            depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            depthClear = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
            cull = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
            front = GL11.glGetInteger(GL11.GL_FRONT_FACE);
            logic = GL11.glGetInteger(GL11.GL_LOGIC_OP_MODE);
            stencilClear = GL11.glGetInteger(GL11.GL_STENCIL_CLEAR_VALUE);
            lineWidth = GL11.glGetFloat(GL11.GL_LINE_WIDTH);
            pointSize = GL11.glGetFloat(GL11.GL_POINT_SIZE);
            offsetFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
            offsetUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
            clear = GraphicsState.readFloats(GL11.GL_COLOR_CLEAR_VALUE, 4);
            blend = GraphicsState.readFloats(GL14.GL_BLEND_COLOR, 4);
            GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, polygon);
            // Front, then back face: func, ref, value mask, write mask, fail, depth fail, depth pass.
            int[][] stencilNames = {
                    {GL11.GL_STENCIL_FUNC, GL11.GL_STENCIL_REF, GL11.GL_STENCIL_VALUE_MASK,
                     GL11.GL_STENCIL_WRITEMASK, GL11.GL_STENCIL_FAIL,
                     GL11.GL_STENCIL_PASS_DEPTH_FAIL, GL11.GL_STENCIL_PASS_DEPTH_PASS},
                    {GL20.GL_STENCIL_BACK_FUNC, GL20.GL_STENCIL_BACK_REF,
                     GL20.GL_STENCIL_BACK_VALUE_MASK, GL20.GL_STENCIL_BACK_WRITEMASK,
                     GL20.GL_STENCIL_BACK_FAIL, GL20.GL_STENCIL_BACK_PASS_DEPTH_FAIL,
                     GL20.GL_STENCIL_BACK_PASS_DEPTH_PASS}};
            for (int face = 0; face < 2; face++) {
                for (int i = 0; i < 7; i++) stencil[face][i] = GL11.glGetInteger(stencilNames[face][i]);
            }
            // For example, a mask of only GL_DEPTH_BUFFER_BIT gives 0, so the four per-buffer
            // arrays are empty and their loops do nothing; with GL_COLOR_BUFFER_BIT and eight draw
            // buffers, blendState gets 8 rows of 6.
            int draw_buffers = has(GL11.GL_COLOR_BUFFER_BIT) || has(GL11.GL_ENABLE_BIT)
                    ? GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS) : 0;
            blendState = new int[draw_buffers][6];
            colorMask = new boolean[draw_buffers][4];
            blendEnabled = new boolean[draw_buffers];
            drawBuffers = new int[draw_buffers];
            // One four-byte buffer is reused for each draw buffer; every byte is turned into a
            // boolean before the next query overwrites it.
            var writeMask = BufferUtils.createByteBuffer(4);
            // Source RGB, destination RGB, source alpha, destination alpha, equation RGB, equation alpha.
            int[] blendParams = {GL14.GL_BLEND_SRC_RGB, GL14.GL_BLEND_DST_RGB,
                    GL14.GL_BLEND_SRC_ALPHA, GL14.GL_BLEND_DST_ALPHA, GL20.GL_BLEND_EQUATION_RGB,
                    GL20.GL_BLEND_EQUATION_ALPHA};
            for (int i = 0; i < draw_buffers; i++) {
                for (int j = 0; j < 6; j++) blendState[i][j] = GL30.glGetIntegeri(blendParams[j], i);
                blendEnabled[i] = GL30.glIsEnabledi(GL11.GL_BLEND, i);
                GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, i, writeMask);
                for (int j = 0; j < 4; j++) colorMask[i][j] = writeMask.get(j) != 0;
                drawBuffers[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
            }
            // Scissor enables are per viewport, so GL_ENABLE_BIT alone is enough to read all
            // viewports here.
            int viewport_count = has(GL11.GL_VIEWPORT_BIT) || has(GL11.GL_SCISSOR_BIT)
                    || has(GL11.GL_ENABLE_BIT) ? GL11.glGetInteger(GL41.GL_MAX_VIEWPORTS) : 0;
            viewport = new float[viewport_count][4];
            ranges = new double[viewport_count][2];
            scissors = new int[viewport_count][4];
            scissorEnabled = new boolean[viewport_count];
            for (int i = 0; i < viewport_count; i++) {
                GL41.glGetFloati_v(GL11.GL_VIEWPORT, i, viewport[i]);
                GL41.glGetDoublei_v(GL11.GL_DEPTH_RANGE, i, ranges[i]);
                GL30.glGetIntegeri_v(GL11.GL_SCISSOR_BOX, i, scissors[i]);
                scissorEnabled[i] = GL30.glIsEnabledi(GL11.GL_SCISSOR_TEST, i);
            }
            // A fixed sixteen units are saved; this loop changes the active unit, which is why the
            // saved unit is set again afterwards.
            int texture_units = has(GL11.GL_TEXTURE_BIT) ? 16 : 0;
            textures = new int[texture_units][targets.length];
            for (int unit = 0; unit < texture_units; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                for (int i = 0; i < targets.length; i++) {
                    textures[unit][i] = GL11.glGetInteger(bindings[i]);
                }
            }
            GL13.glActiveTexture(active);
        }

        /**
         * Groups are applied in a set order: bindings, then unindexed enables, then per-group
         * state, then indexed state, so that indexed values overwrite what the unindexed glEnable
         * calls set for every index.
         */
        void restore() {
            // Framebuffers are rebound first so that the glDrawBuffers call in the colour branch
            // acts on the saved draw framebuffer.
            if (preserveBindings) {
                if (ShaderVariants.mac410()) {
                    // glBindBufferBase also changes the generic uniform buffer binding, so the
                    // generic binding is set again after it.
                    GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 7, streamUniformBuffer);
                    GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, uniformBuffer);
                }
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            }
            // An unindexed glEnable or glDisable of GL_BLEND or GL_SCISSOR_TEST sets every draw
            // buffer or viewport to the same value; the indexed calls further down restore the
            // differences.
            if (has(GL11.GL_ENABLE_BIT)) {
                for (int i = 0; i < enables.length; i++) {
                    GraphicsState.setCapability(enables[i], enabled[i]);
                }
            }
            // Per-buffer blend enables are restored here only without GL_COLOR_BUFFER_BIT, because
            // the colour branch restores them itself.
            if (has(GL11.GL_ENABLE_BIT) && !has(GL11.GL_COLOR_BUFFER_BIT)) {
                for (int i = 0; i < blendEnabled.length; i++) {
                    GraphicsState.setIndexedCapability(GL11.GL_BLEND, i, blendEnabled[i]);
                }
            }
            if (has(GL11.GL_DEPTH_BUFFER_BIT)) {
                // Depth test is part of the depth attribute group, so it is restored from the
                // always-read enables even when GL_ENABLE_BIT is absent.
                GraphicsState.setCapability(GL11.GL_DEPTH_TEST, enabled[1]);
                GL11.glDepthFunc(depthFunc);
                GL11.glDepthMask(depthWrite);
                GL11.glClearDepth(depthClear);
            }
            if (has(GL11.GL_POLYGON_BIT)) {
                GraphicsState.setCapability(GL11.GL_CULL_FACE, enabled[4]);
                GL11.glCullFace(cull);
                GL11.glFrontFace(front);
                GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, polygon[0]);
                GL11.glPolygonOffset(offsetFactor, offsetUnits);
                // Entries 5 to 7 are the three polygon offset enables, in fill, line, point order.
                for (int i = 5; i <= 7; i++) GraphicsState.setCapability(enables[i], enabled[i]);
            }
            if (has(GL11.GL_LINE_BIT)) {
                GL11.glLineWidth(lineWidth);
                GraphicsState.setCapability(GL11.GL_LINE_SMOOTH, enabled[8]);
            }
            if (has(GL11.GL_POINT_BIT)) GL11.glPointSize(pointSize);
            if (has(GL11.GL_COLOR_BUFFER_BIT)) {
                GL11.glClearColor(clear[0], clear[1], clear[2], clear[3]);
                GL14.glBlendColor(blend[0], blend[1], blend[2], blend[3]);
                GL11.glLogicOp(logic);
                GraphicsState.setCapability(GL11.GL_COLOR_LOGIC_OP, enabled[9]);
                // Each row holds source RGB, destination RGB, source alpha, destination alpha,
                // then the two equations, matching the order the constructor read them in.
                for (int i = 0; i < blendState.length; i++) {
                    int[] blend_state = blendState[i];
                    GL40.glBlendFuncSeparatei(i, blend_state[0], blend_state[1], blend_state[2],
                            blend_state[3]);
                    GL40.glBlendEquationSeparatei(i, blend_state[4], blend_state[5]);
                    GraphicsState.setIndexedCapability(GL11.GL_BLEND, i, blendEnabled[i]);
                    var masks = colorMask[i];
                    GL30.glColorMaski(i, masks[0], masks[1], masks[2], masks[3]);
                }
                if (preserveBindings) {
                    // Framebuffer 0 is the default framebuffer, which takes a single buffer
                    // through glDrawBuffer, so only the first saved entry is applied there.
                    if (draw == 0) GL11.glDrawBuffer(drawBuffers[0]);
                    else GL20.glDrawBuffers(drawBuffers);
                } else {
                    // Draw buffers are framebuffer state: bind the saved framebuffer only
                    // around this call.
                    restoreDrawBuffers();
                }
            }
            if (has(GL11.GL_STENCIL_BUFFER_BIT)) {
                GraphicsState.setCapability(GL11.GL_STENCIL_TEST, enabled[2]);
                GL11.glClearStencil(stencilClear);
                for (int face = 0; face < 2; face++) {
                    int face_mask = face == 0 ? GL11.GL_FRONT : GL11.GL_BACK;
                    int[] stencil_params = stencil[face];
                    // Each face row is func, ref, value mask, write mask, fail, depth fail, depth
                    // pass; indices 0 to 2 go to the func call, 3 to the mask call and 4 to 6 to
                    // the op call.
                    GL20.glStencilFuncSeparate(face_mask, stencil_params[0],
                            stencil_params[1], stencil_params[2]);
                    GL20.glStencilMaskSeparate(face_mask, stencil_params[3]);
                    GL20.glStencilOpSeparate(face_mask, stencil_params[4], stencil_params[5],
                            stencil_params[6]);
                }
            }
            // The array is non-empty only when one of the viewport, scissor or enable bits was
            // set; each bit then restores only its own part for each viewport.
            for (int i = 0; i < viewport.length; i++) {
                if (has(GL11.GL_VIEWPORT_BIT)) {
                    var view = viewport[i];
                    GL41.glViewportIndexedf(i, view[0], view[1], view[2], view[3]);
                    GL41.glDepthRangeIndexed(i, ranges[i][0], ranges[i][1]);
                }
                if (has(GL11.GL_SCISSOR_BIT)) {
                    var scissor = scissors[i];
                    GL41.glScissorIndexed(i, scissor[0], scissor[1], scissor[2], scissor[3]);
                    GraphicsState.setIndexedCapability(GL11.GL_SCISSOR_TEST, i, scissorEnabled[i]);
                } else if (has(GL11.GL_ENABLE_BIT)) {
                    GraphicsState.setIndexedCapability(GL11.GL_SCISSOR_TEST, i, scissorEnabled[i]);
                }
            }
            // Empty unless GL_TEXTURE_BIT was set; binding on each unit changes the active unit.
            for (int unit = 0; unit < textures.length; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                for (int i = 0; i < targets.length; i++) {
                    GL11.glBindTexture(targets[i], textures[unit][i]);
                }
            }
            // Restored for every mask, which also undoes the unit switches made by the texture
            // loop just above.
            GL13.glActiveTexture(active);
            if (has(GL11.GL_PIXEL_MODE_BIT)) {
                if (preserveBindings) {
                    GL11.glReadBuffer(readBuffer);
                } else {
                    // The read buffer belongs to the read framebuffer, so the saved one is bound
                    // just for the glReadBuffer call and the framebuffer found here is put back
                    // afterwards.
                    int current = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
                    if (current != read) {
                        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
                    }
                    GL11.glReadBuffer(readBuffer);
                    if (current != read) {
                        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, current);
                    }
                }
            }
        }

        /**
         * Same pattern as the read-buffer case: bind the saved draw framebuffer only when it
         * differs from the current one, set its draw buffers, then put the current one back so the
         * caller's binding is unchanged.
         */
        private void restoreDrawBuffers() {
            int current = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            if (current != draw) GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            if (draw == 0) GL11.glDrawBuffer(drawBuffers[0]);
            else GL20.glDrawBuffers(drawBuffers);
            if (current != draw) GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, current);
        }
    }

    /**
     * Not instantiable; all behaviour goes through the static methods and their thread-local
     * stacks.
     */
    private GraphicsState() {}
}
