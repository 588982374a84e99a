/*
 * Draws an outline, and optionally a fill, around whatever the scene callback renders. The scene
 * is first drawn into an offscreen single-channel float texture with its own depth buffer, which
 * acts as a mask. A three-vertex pass with the outline program then reads that mask and blends the
 * colour onto the default framebuffer. The program and vertex arrays are created once, and the
 * framebuffer is rebuilt whenever the size changes. All calls share these static objects, and the
 * blend, depth, sRGB, program and vertex-array state they change is restored afterward.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class TargetOutline {
    /**
     * Zero handles mean the objects are not created yet; w and h hold the size the current
     * attachments were allocated with.
     */
    private static int fbo, tex, depth, w, h, program, vao, sceneVao;

    static void draw(int defaultFbo, int width, int height,
                              float r, float g, float b, Runnable scene) throws Exception {
        // The shorter overloads default fillAlpha to 0 and edgeAlpha to 1.
        draw(defaultFbo, width, height, r, g, b, 0f, scene);
    }
    static void draw(int defaultFbo, int width, int height,
                              float r, float g, float b,
                              float fillAlpha, Runnable scene) throws Exception {
        draw(defaultFbo, width, height, r, g, b, fillAlpha, 1f, scene);
    }
    static void draw(int defaultFbo, int width, int height,
                              float r, float g, float b,
                              float fillAlpha, float edgeAlpha, Runnable scene) throws Exception {
        // Both vertex arrays are created in the same step as the program, so a non-zero program
        // means all three exist.
        if (program == 0) {
            program = Renderer.program("target_outline.vert", "target_outline.frag");
            vao = GL30.glGenVertexArrays();
            sceneVao = GL30.glGenVertexArrays();
        }
        // Rebuilt on a size change or on first use; the old framebuffer, texture and renderbuffer
        // are deleted first, so resizing does not keep them alive.
        if (width != w || height != h || fbo == 0) {
            if (fbo != 0) {
                GL30.glDeleteFramebuffers(fbo);
                GL11.glDeleteTextures(tex);
                GL30.glDeleteRenderbuffers(depth);
            }
            w = width; h = height;
            fbo = GL30.glGenFramebuffers();
            tex = GL11.glGenTextures();
            depth = GL30.glGenRenderbuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
            // Storage is allocated with no initial data; R32F keeps one float channel per texel.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, width, height, 0,
                GL30.GL_RG, GL11.GL_FLOAT, 0L);
            // Nearest filtering means the outline program reads mask texels unblended.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, tex, 0);
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
            GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24,
                width, height);
            GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL30.GL_RENDERBUFFER, depth);
            if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Target outline framebuffer");
            }
        }

        // State is captured before anything changes, and the finally block sets it back.
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevDepth = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        boolean prevMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean prevBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean prevFbSrgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        int prevRgbSrc = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int prevRgbDst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int prevAlphaSrc = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int prevAlphaDst = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int prevRgbEq = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int prevAlphaEq = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        try {
            GL11.glDisable(GL11.GL_BLEND);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            // R32F stores only the red component of the clear colour, so every mask texel starts
            // at 0.
            GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[] {0f, 1f, 0f, 0f});
            // The depth mask must be on for the depth clear to write 1 into every texel.
            GL11.glDepthMask(true);
            GL30.glClearBufferfv(GL11.GL_DEPTH, 0, new float[] {1f});
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // The scene runs with sceneVao bound and the mask framebuffer as target, so what it
            // draws lands in the mask with depth testing against its own depth buffer.
            GL30.glBindVertexArray(sceneVao);
            scene.run();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, defaultFbo);
            // sRGB conversion is turned off so the outline colour is written without encoding.
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
            GL20.glUseProgram(program);
            // vao was never given attributes, so the three vertices of the draw below must get
            // their positions from the vertex shader.
            GL30.glBindVertexArray(vao);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "mask"), 0);
            GL20.glUniform3f(GL20.glGetUniformLocation(program, "outlineColor"), r, g, b);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "fillAlpha"), fillAlpha);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "outlineAlpha"), edgeAlpha);
            GL11.glEnable(GL11.GL_BLEND);
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            // RGB is blended by source alpha over the scene; for alpha, ZERO and ONE give 0*src +
            // 1*dst, so destination alpha stays unchanged.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ZERO, GL11.GL_ONE);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        } finally {
            if (prevFbSrgb) GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
            else GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            GL14.glBlendFuncSeparate(prevRgbSrc, prevRgbDst, prevAlphaSrc, prevAlphaDst);
            GL20.glBlendEquationSeparate(prevRgbEq, prevAlphaEq);
            if (prevBlend) GL11.glEnable(GL11.GL_BLEND);
            else GL11.glDisable(GL11.GL_BLEND);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, defaultFbo);
            GL11.glDepthFunc(prevDepth);
            GL11.glDepthMask(prevMask);
            GL20.glUseProgram(prevProgram);
            GL30.glBindVertexArray(prevVao);
        }
    }

    private TargetOutline() {}
}
