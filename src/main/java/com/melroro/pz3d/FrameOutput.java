/*
 * Manages the offscreen targets for drawing the world. A depth-stencil renderbuffer is shared by
 * an sRGB 8-bit colour framebuffer (display) and, with HDR on, a half-float radiance framebuffer.
 * resize builds every new object before deleting the old ones, so a failed build leaves the
 * previous targets in use. beginWorld binds the world target. resolve then tone-maps radiance into
 * display with one triangle, or with HDR off only binds display. prepare compiles the resolve
 * shader on first use, and close frees all GL objects and zeroes every handle.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * Owns the scene colour, depth and HDR radiance targets.
 */
final class FrameOutput implements AutoCloseable {
    /**
     * World-pass target; with HDR off it holds the same handle as display, and deleteTargets
     * relies on that equality to delete it only once.
     */
    private int framebuffer;
    private int display;
    /**
     * Half-float colour texture behind the world target; 0 while HDR is off.
     */
    private int radiance;
    private int color;
    private int depth;
    private int width;
    private int height;
    private int program;
    private int vao;
    private boolean hdr;

    int world() {
        return framebuffer;
    }

    int display() {
        return display;
    }

    int radiance() {
        return radiance;
    }

    int color() {
        return color;
    }

    int depth() {
        return depth;
    }

    boolean hdr() {
        return hdr;
    }

    /**
     * Estimate of 8 bytes per pixel (RGBA8 colour plus 24/8 depth-stencil), or 16 with the RGBA16F
     * radiance texture. Example: 1920x1080 gives 16,588,800 bytes, or 33,177,600 with HDR.
     */
    long bytes() {
        return (long) width * height * (hdr ? 16L : 8L);
    }

    void resize(int size_width, int size_height, boolean hdr_enabled) {
        // No GL work when size and HDR mode match targets that already exist.
        if (size_width == width && size_height == height && framebuffer != 0 && hdr == hdr_enabled) return;
        // The size is checked only after the no-change test, so a bad size throws before any GL
        // object is created.
        if (size_width < 1 || size_height < 1) throw new IllegalArgumentException("Empty viewport");

        int nextFramebuffer = 0;
        int nextDisplay = 0;
        int nextRadiance = 0;
        int nextColor = 0;
        int nextDepth = 0;
        // New objects go only into locals; on any failure the partial set is deleted and the error
        // rethrown, leaving the current fields untouched.
        try {
        nextDepth = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, nextDepth);
        // One depth-stencil buffer is attached to both framebuffers, so depth written in the world
        // pass is still present after switching to display.
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH24_STENCIL8, size_width, size_height);
        nextColor = createTexture(size_width, size_height, GL21.GL_SRGB8_ALPHA8, GL11.GL_UNSIGNED_BYTE);
        nextDisplay = createFramebuffer(nextColor, nextDepth);
        if (hdr_enabled) {
            nextRadiance = createTexture(size_width, size_height, GL30.GL_RGBA16F, GL11.GL_FLOAT);
            nextFramebuffer = createFramebuffer(nextRadiance, nextDepth);
        } else {
            // Without HDR the world pass draws straight into the sRGB display target.
            nextFramebuffer = nextDisplay;
        }
        } catch (Throwable failure) {
            deleteTargets(nextFramebuffer, nextDisplay, nextRadiance, nextColor, nextDepth);
            throw failure;
        }

        // The old targets are released only after the whole new set is complete.
        deleteTargets(framebuffer, display, radiance, color, depth);
        framebuffer = nextFramebuffer;
        display = nextDisplay;
        radiance = nextRadiance;
        color = nextColor;
        depth = nextDepth;
        width = size_width;
        height = size_height;
        hdr = hdr_enabled;
        // Leaves the new world framebuffer bound for the caller.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
    }

    /**
     * Allocates storage only. With a pixel unpack buffer bound, the 0L pointer would be read as an
     * offset into that buffer, so binding 0 is unbound for the upload and restored in finally.
     * Nearest filtering and edge clamping read texels one to one.
     */
    private static int createTexture(int size_width, int size_height, int format, int type) {
        int output = GL11.glGenTextures();
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, output);
        int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, size_width, size_height, 0, GL11.GL_RGBA, type, 0L);
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
        }
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        return output;
    }

    /**
     * Leaves the new framebuffer bound. If it is incomplete, only the framebuffer is deleted here;
     * the caller's catch frees the texture and renderbuffer.
     */
    private static int createFramebuffer(int texture, int depthBuffer) {
        int output = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, output);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, texture, 0);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                GL30.GL_RENDERBUFFER, depthBuffer);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            GL30.glDeleteFramebuffers(output);
            throw new IllegalStateException("Incomplete pz3d image target");
        }
        return output;
    }

    /**
     * Linear radiance must reach the float texture unencoded, so sRGB writes are off with HDR.
     * Without HDR they are on, so writes into the SRGB8 texture are encoded.
     */
    void beginWorld() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        if (hdr) GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
        else GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
    }

    void resolve(Settings settings) throws Exception {
        resolve(settings, false);
    }

    /**
     * The program != 0 check makes the shader and vertex array objects get created once and reused
     * until close. Nothing is uploaded to the vertex array here.
     */
    void prepare() throws Exception {
        if (program == 0) {
            program = ShaderPrograms.program(
                    "image_output.vert",
                    "image_output.frag",
                    "");
            vao = GL30.glGenVertexArrays();
        }
    }

    /**
     * Saves the program, vertex array, active unit, unit-0 texture and sRGB flag, and pushes
     * attribute state. It then forces the fixed state needed to cover the viewport with one
     * triangle, and restores everything in finally, even if the draw throws.
     */
    void resolve(Settings settings, boolean preserveAlpha) throws Exception {
        if (!hdr) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, display);
            return;
        }
        prepare();

        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Read after switching to unit 0, so this is the binding that the radiance bind below
        // replaces.
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        boolean srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
        try {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, display);
            GL11.glViewport(0, 0, width, height);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GraphicsCapabilities.disableAlpha();
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            GL11.glColorMask(true, true, true, true);
            // Encodes the tone-mapped output into the SRGB8 display texture.
            GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);

            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, radiance);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "radiance"), 0);
            // With HDR disabled in settings the exposure is 1, whatever exposureEv holds.
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "exposure"),
                    settings.hdr() ? settings.exposure() : 1F);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "straightAlpha"), preserveAlpha ? 1 : 0);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "filmic"),
                    settings.hdr() && settings.filmic() ? 1 : 0);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        } finally {
            GraphicsState.pop();
            GL20.glUseProgram(previousProgram);
            GL30.glBindVertexArray(previousVao);
            if (srgb) GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
            else GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            GL13.glActiveTexture(previousActiveTexture);
            // Display stays bound afterwards whatever was bound before, matching the non-HDR path.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, display);
        }
    }

    /**
     * Zero handles are skipped. The framebuffer is skipped when it equals display, which the
     * non-HDR setup produces.
     */
    private static void deleteTargets(int framebuffer_id, int display, int radiance, int color, int depth) {
        if (framebuffer_id != 0 && framebuffer_id != display) {
            GL30.glDeleteFramebuffers(framebuffer_id);
        }
        if (display != 0) GL30.glDeleteFramebuffers(display);
        if (radiance != 0) GL11.glDeleteTextures(radiance);
        if (color != 0) GL11.glDeleteTextures(color);
        if (depth != 0) GL30.glDeleteRenderbuffers(depth);
    }

    @Override
    public void close() {
        deleteTargets(framebuffer, display, radiance, color, depth);
        // Zeroed sizes and handles make the next resize rebuild everything.
        framebuffer = display = radiance = color = depth = width = height = 0;
        if (program != 0) GL20.glDeleteProgram(program);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        program = vao = 0;
    }

    /** Display settings for the HDR resolve; exposure is clamped to +/-3 EV. */
    record Settings(boolean hdr, boolean filmic, float exposureEv) {
        /**
         * A non-finite value (NaN or infinity) becomes 0 EV. Finite values are clamped, so 5
         * becomes 3.
         */
        Settings(boolean hdr, boolean filmic, float exposureEv) {
            float clampedEv = Float.isFinite(exposureEv) ? Math.clamp(exposureEv, -3F, 3F) : 0F;
            this.hdr = hdr;
            this.filmic = filmic;
            this.exposureEv = clampedEv;
        }

        float exposure() {
            // Converts stops to a linear factor: -3 gives 0.125, 0 gives 1, 3 gives 8.
            return (float) Math.pow(2, exposureEv);
        }
    }
}
