/*
 * Renders far-world passes against the depth of the near world already drawn into the output's
 * world framebuffer. The masked pass blits that depth into a private depth-stencil renderbuffer
 * and marks pixels in the stencil with a full-screen triangle. It then clears the depth and lets
 * the supplier draw only where the stencil stayed zero. The depth pass instead copies the depth
 * into a texture and rewrites it through a shader before the supplier draws, and
 * retainBackgroundDepth writes the copied depth back into the world framebuffer. Targets are built
 * lazily and rebuilt when the size or the output's colour texture changes, and each public entry
 * saves and restores the GL bindings it touches.
 */
package com.melroro.pz3d;

import java.util.function.BooleanSupplier;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * Owns the far-visibility depth/stencil target, a depth source texture and their shaders, and restores the caller's
 * render state on exit.
 */
final class FarVisibility implements AutoCloseable {
    /**
     * Programs and uniform locations are created on first use and zeroed by close; vao is an empty
     * vertex array, since each draw here is a three-vertex full-screen triangle with no configured
     * buffers.
     */
    private int program, depthProgram, nearDepthLocation, farDepthLocation, backgroundProgram, vao;
    /**
     * maskFramebuffer pairs colorTexture, which belongs to the output and is never deleted here,
     * with the depth renderbuffer; depthSourceFramebuffer holds only depthTexture. width, height
     * and colorTexture record what the targets were built for.
     */
    private int maskFramebuffer, depth, depthSourceFramebuffer, depthTexture, width, height, colorTexture;
    /**
     * Static, so it is shared by all instances.
     */
    private static boolean drawingActive;

    /** Whether the supplier of a masked {@link #render} pass is running. */
    static boolean drawing() { return drawingActive; }
    /** Estimated memory of the depth renderbuffer and depth texture that currently exist. */
    long bytes() { return (long) width * height * ((depth == 0 ? 0 : 4) + (depthTexture == 0 ? 0 : 4)); }

    /** Builds a stencil mask from the copied world depth, then runs the supplier limited to the unmarked pixels. */
    boolean render(FrameOutput output, int width, int height, BooleanSupplier drawFarWorld) throws Exception {
        return renderInternal(output, width, height, drawFarWorld, false);
    }
    /** Copies the world depth into the target through a full-screen pass, then runs the supplier without a mask. */
    boolean renderDepth(FrameOutput output, int width, int height, BooleanSupplier drawFarWorld) throws Exception {
        return renderInternal(output, width, height, drawFarWorld, true);
    }

    /** Rewrites the world depth through the far background depth shader. */
    void retainBackgroundDepth(FrameOutput output, int width, int height) throws Exception {
        // Bindings outside the attribute stack are saved here and put back in the finally block
        // after GraphicsState.pop, also when a call throws.
        int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int shader = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int renderbuffer = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
        try {
            // resize may retire the targets when the size or colour texture changed, so the depth
            // source is created afterwards at the new size.
            resize(output, width, height);
            createDepthSource(width, height);
            if (backgroundProgram == 0) {
                backgroundProgram = ShaderPrograms.program("far_mask.vert", "far_background_depth.frag", "");
                farDepthLocation = GL20.glGetUniformLocation(backgroundProgram, "farDepth");
            }
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            GraphicsCapabilities.disableAlpha();
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
            // The read binding is set after createDepthSource, which can bind both read and draw
            // to its own framebuffer.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, output.world());
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, depthSourceFramebuffer);
            // Source and destination rectangles match, so nothing is scaled; only depth reaches
            // depthTexture.
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            // Drawing now targets the world framebuffer itself: with depth test ALWAYS, depth
            // writes on and colour writes off, the background shader replaces each world depth
            // value with the depth it outputs and leaves colour untouched.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, output.world());
            GL11.glViewport(0, 0, width, height);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthRange(0, 1);
            GL11.glDepthFunc(GL11.GL_ALWAYS);
            GL11.glDepthMask(true);
            GL11.glColorMask(false, false, false, false);
            GL20.glUseProgram(backgroundProgram);
            // The sampler reads unit 0, which has been the active unit since the start of this
            // method.
            GL20.glUniform1i(farDepthLocation, 0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
            GL30.glBindVertexArray(vao);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        } finally {
            GraphicsState.pop();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL13.glActiveTexture(activeTexture);
            GL20.glUseProgram(shader);
            GL30.glBindVertexArray(vertexArray);
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, renderbuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        }
    }

    private boolean renderInternal(FrameOutput output, int width, int height,
            BooleanSupplier drawFarWorld, boolean depthOnly) throws Exception {
        int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int shader = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int renderbuffer = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
        try {
            prepareTargets(output, width, height);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            GraphicsCapabilities.disableAlpha();
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
            GL11.glViewport(0, 0, width, height);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            // The masked path blits with these bindings; the depth path rebinds them after
            // createDepthSource changes them.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, output.world());
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, maskFramebuffer);
            if (depthOnly) {
                // Copy the world depth into a texture, then write it into the target depth with a full-screen pass.
                createDepthSource(width, height);
                if (depthProgram == 0) {
                    depthProgram = ShaderPrograms.program("far_mask.vert", "far_depth_context.frag", "");
                    nearDepthLocation = GL20.glGetUniformLocation(depthProgram, "nearDepth");
                }
                long copyStart = Telemetry.start();
                int copyScope = Telemetry.Gpu.scope(Telemetry.Stage.FAR_MASK_COPY);
                try {
                    // Binding GL_FRAMEBUFFER in createDepthSource replaces the read binding too,
                    // so the world is selected as the read source again.
                    GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, output.world());
                    GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, depthSourceFramebuffer);
                    GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                            GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                    GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, maskFramebuffer);
                    GL11.glDisable(GL11.GL_STENCIL_TEST);
                    GL11.glEnable(GL11.GL_DEPTH_TEST);
                    GL11.glDepthRange(0, 1);
                    GL11.glDepthFunc(GL11.GL_ALWAYS);
                    GL11.glDepthMask(true);
                    GL11.glColorMask(false, false, false, false);
                    GL20.glUseProgram(depthProgram);
                    GL20.glUniform1i(nearDepthLocation, 0);
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
                    GL30.glBindVertexArray(vao);
                    // The shader samples the copied depth and writes it into the mask
                    // renderbuffer; colour writes are off, so the output texture keeps its pixels.
                    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                    // Colour writes and LEQUAL are restored for the supplier, which then draws
                    // into the output texture against the rewritten depth with no stencil test.
                    GL11.glColorMask(true, true, true, true);
                    GL11.glDepthFunc(GL11.GL_LEQUAL);
                } finally {
                    Telemetry.Gpu.scopeEnd(copyScope);
                    // Timing is recorded in finally, so the stage is timed even when a GL call
                    // throws.
                    Telemetry.time(Telemetry.Stage.FAR_MASK_COPY, copyStart);
                }
                // drawingActive is left alone on this path, so drawing() reports only masked
                // passes.
                return drawFarWorld.getAsBoolean();
            }

            long copyStart = Telemetry.start();
            int copyScope = Telemetry.Gpu.scope(Telemetry.Stage.FAR_MASK_COPY);
            try {
                // Read is the world and draw the mask framebuffer here, so the world depth lands
                // in the mask renderbuffer for the depth test below.
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                        GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            } finally {
                Telemetry.Gpu.scopeEnd(copyScope);
                Telemetry.time(Telemetry.Stage.FAR_MASK_COPY, copyStart);
            }

            long maskStart = Telemetry.start();
            int maskScope = Telemetry.Gpu.scope(Telemetry.Stage.FAR_MASK_DRAW);
            try {
                GL11.glStencilMask(0xFF);
                GL11.glClearStencil(0);
                GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                GL11.glDepthRange(0, 1);
                // With GREATER and depth writes off, only triangle fragments whose depth exceeds
                // the copied world depth pass, and REPLACE on a depth pass writes 1 into the
                // stencil that was just cleared to 0.
                GL11.glDepthFunc(GL11.GL_GREATER);
                GL11.glDepthMask(false);
                GL11.glColorMask(false, false, false, false);
                GL11.glEnable(GL11.GL_STENCIL_TEST);
                GL11.glStencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
                GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
                GL20.glUseProgram(program);
                GL30.glBindVertexArray(vao);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                GL11.glDepthMask(true);
                // Drop the copied depth but keep the stencil mask for the supplier's draw.
                GL11.glClearDepth(1);
                GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
                GL11.glColorMask(true, true, true, true);
                GL11.glDepthFunc(GL11.GL_LEQUAL);
                // Stencil writes are then frozen and the test passes only where the stencil is
                // still 0, so the supplier draws only on pixels the triangle did not mark.
                GL11.glStencilMask(0);
                GL11.glStencilFunc(GL11.GL_EQUAL, 0, 0xFF);
                GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            } finally {
                Telemetry.Gpu.scopeEnd(maskScope);
                Telemetry.time(Telemetry.Stage.FAR_MASK_DRAW, maskStart);
            }

            // The previous value is restored rather than cleared, so a masked pass nested inside
            // another leaves drawing() true for the outer one.
            boolean wasDrawing = drawingActive;
            drawingActive = true;
            try { return drawFarWorld.getAsBoolean(); }
            finally { drawingActive = wasDrawing; }
        } finally {
            GraphicsState.pop();
            // Unit 0 is reselected so the saved unit-0 binding goes back to unit 0 before the
            // caller's active unit is restored.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL13.glActiveTexture(activeTexture);
            GL20.glUseProgram(shader);
            GL30.glBindVertexArray(vertexArray);
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, renderbuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        }
    }

    /**
     * The program is created even when targets exist, and the framebuffer is rebuilt only after
     * resize or retire zeroed it. Example: a first call at 1920x1080 builds a 1920x1080
     * depth-stencil renderbuffer, and a later call with the same size and texture returns right
     * after the program check.
     */
    private void prepareTargets(FrameOutput output, int width, int height) throws Exception {
        resize(output, width, height);
        if (program == 0) {
            program = ShaderPrograms.program("far_mask.vert", "far_mask.frag", "");
        }
        if (maskFramebuffer != 0) return;

        maskFramebuffer = GL30.glGenFramebuffers();
        depth = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH24_STENCIL8, width, height);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, maskFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, colorTexture, 0);
        GL30.glFramebufferRenderbuffer(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                GL30.GL_RENDERBUFFER, depth);
        // On an incomplete framebuffer the partly built objects are deleted before throwing, so
        // the next call starts over.
        if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            retire();
            throw new IllegalStateException("Incomplete far visibility target");
        }
    }

    private void resize(FrameOutput output, int width, int height) {
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
        }
        // HDR outputs use the radiance texture and others the colour texture. Example: at an
        // unchanged 1280x720, turning HDR on yields a different texture, so retire deletes both
        // framebuffers and the next prepareTargets attaches the radiance texture.
        int texture = output.hdr() ? output.radiance() : output.color();
        if (width == this.width && height == this.height && colorTexture == texture) return;
        retire();
        this.width = width;
        this.height = height;
        colorTexture = texture;
    }

    private void createDepthSource(int width, int height) {
        // Created once per target size, since retire zeroes depthTexture whenever resize sees a
        // change.
        if (depthTexture != 0) return;
        depthTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
        int pixelBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // Unbind any pixel unpack buffer so the null data pointer only allocates storage.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try { GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH24_STENCIL8, width, height, 0,
                GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8, 0L); }
        finally { GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pixelBuffer); }
        // Explicit filters are needed because the default minification filter uses mipmaps, which
        // this texture lacks, and would leave it incomplete for sampling; NEAREST also keeps depth
        // values unblended.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        depthSourceFramebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, depthSourceFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                GL11.GL_TEXTURE_2D, depthTexture, 0);
        // The framebuffer has no colour attachment, so its draw and read buffers are set to NONE;
        // otherwise the completeness check can fail on the missing colour buffer.
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("Incomplete far depth source");
        // Only the draw binding goes back to the mask framebuffer; the read binding stays on the
        // depth source, so callers must rebind the read framebuffer.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, maskFramebuffer);
    }

    private void retire() {
        // Deletes the size-dependent objects and zeroes width, height and colorTexture too, so
        // bytes() then reports 0 and the next resize with real sizes rebuilds; programs and vao
        // survive.
        if (depthSourceFramebuffer != 0) GL30.glDeleteFramebuffers(depthSourceFramebuffer);
        if (depthTexture != 0) GL11.glDeleteTextures(depthTexture);
        depthTexture = depthSourceFramebuffer = 0;
        if (maskFramebuffer != 0) GL30.glDeleteFramebuffers(maskFramebuffer);
        if (depth != 0) GL30.glDeleteRenderbuffers(depth);
        width = height = depth = maskFramebuffer = colorTexture = 0;
    }

    @Override
    public void close() {
        // Programs, uniform locations and vao are zeroed after deletion, so a later pass would
        // create them again instead of using deleted handles.
        retire();
        if (program != 0) GL20.glDeleteProgram(program);
        if (depthProgram != 0) GL20.glDeleteProgram(depthProgram);
        if (backgroundProgram != 0) GL20.glDeleteProgram(backgroundProgram);
        nearDepthLocation = depthProgram = farDepthLocation = backgroundProgram = 0;
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        vao = program = 0;
    }
}
