/*
 * Copies a rectangle over a range of depth layers into a 2D array texture, using
 * glCopyImageSubData when both the caller and the current capabilities allow it and framebuffer
 * blits otherwise. The two copy overloads start at source offset (0, 0) and delegate to region,
 * and the shorter one queries the capabilities itself. copyMode records which path last ran for
 * mode() to report, and the two blit framebuffers are created on the first blit and reused
 * afterwards. Every call needs a current GL context on the calling thread.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL43;

/**
 * Copies depth texture regions into a 2D array texture on the GPU. The preferred path is
 * glCopyImageSubData; otherwise a framebuffer blit is used.
 *
 * <p>The blit path restores the read and draw framebuffer bindings and the scissor test it changes,
 * and detaches its depth attachments afterwards.</p>
 */
final class DepthCopy {
    /**
     * Reused across blits; both are generated together the first time readFramebuffer is still 0.
     */
    private static int readFramebuffer;
    private static int drawFramebuffer;
    /**
     * Volatile so mode() may read it from another thread; holds "pending" until the first copy.
     */
    private static volatile String copyMode = "pending";

    static String mode() {
        return copyMode;
    }

    static boolean supported() {
        return GraphicsCapabilities.current().copyImage();
    }

    static void copy(int sourceTexture, int sourceTarget, int sourceFirst, int destinationTexture, int destinationX, int destinationY, int destinationFirst, int width, int height, int slices) {
        copy(sourceTexture, sourceTarget, sourceFirst, destinationTexture, destinationX, destinationY, destinationFirst, width, height, slices, supported());
    }

    static void copy(int sourceTexture, int sourceTarget, int sourceFirst, int destinationTexture, int destinationX, int destinationY, int destinationFirst, int width, int height, int slices, boolean copyImageSupported) {
        region(sourceTexture, sourceTarget, 0, 0, sourceFirst, destinationTexture, destinationX, destinationY, destinationFirst, width, height, slices, copyImageSupported);
    }

    /**
     * Copies a rectangle over a range of layers from a 2D or layered depth texture
     * into a 2D array texture.
     */
    static void region(int sourceTexture, int sourceTarget, int sourceX, int sourceY, int sourceFirst,
                       int destinationTexture, int destinationX, int destinationY, int destinationFirst,
                       int width, int height, int slices, boolean copyImageSupported) {
        // Both checks must pass, so a caller can force the blit path by passing false.
        if (copyImageSupported && supported()) {
            // Copies all layers in one call at mip level 0; sourceTarget tells GL how to interpret
            // sourceTexture.
            GL43.glCopyImageSubData(sourceTexture, sourceTarget, 0, sourceX, sourceY, sourceFirst,
                    destinationTexture, GL30.GL_TEXTURE_2D_ARRAY, 0, destinationX, destinationY, destinationFirst, width, height, slices);
            copyMode = "image";
            return;
        }
        copyMode = "blit";
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // Saved so the finally block can restore the caller's bindings and scissor state even if
        // the loop throws.
        boolean previousScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);

        if (readFramebuffer == 0) {
            readFramebuffer = GL30.glGenFramebuffers();
            drawFramebuffer = GL30.glGenFramebuffers();
        }

        try {
            // The scissor test also clips glBlitFramebuffer, so it is disabled for index 0 during
            // the copy.
            GL30.glDisablei(GL11.GL_SCISSOR_TEST, 0);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            // Depth-only framebuffers need no color read or draw buffer; these settings belong to
            // the private framebuffers and are not restored.
            GL11.glReadBuffer(GL11.GL_NONE);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GL11.glDrawBuffer(GL11.GL_NONE);

            for (int slice = 0; slice < slices; slice++) {
                // A plain 2D source has one layer, so every slice reattaches it and sourceFirst is
                // ignored; layered sources advance from sourceFirst.
                if (sourceTarget == GL11.GL_TEXTURE_2D) {
                    GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, sourceTarget, sourceTexture, 0);
                } else {
                    GL30.glFramebufferTextureLayer(GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, sourceTexture, 0, sourceFirst + slice);
                }
                GL30.glFramebufferTextureLayer(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, destinationTexture, 0, destinationFirst + slice);
                // Depth blits require GL_NEAREST filtering; source and destination rectangles have
                // equal size, so nothing is scaled.
                GL30.glBlitFramebuffer(sourceX, sourceY, sourceX + width, sourceY + height,
                        destinationX, destinationY, destinationX + width, destinationY + height,
                        GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            }
        } finally {
            // Detaching leaves the private framebuffers holding no textures between calls.
            GL32.glFramebufferTexture(GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, 0, 0);
            GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, 0, 0);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            if (previousScissor) GL30.glEnablei(GL11.GL_SCISSOR_TEST, 0);
        }
    }

    private DepthCopy() {
    }
}
