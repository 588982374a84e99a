package com.melroro.pz3d;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GLCapabilities;

/**
 * What the current GL context offers, read once per context. version is major * 100 + minor * 10
 * (460 for GL 4.6).
 */
record GraphicsCapabilities(int version, boolean core, boolean images, boolean spotFrames,
        boolean persistent, boolean baseInstance, boolean multiDraw, boolean copyImage,
        boolean fogCompute, boolean statistics) {

    private record Read(GLCapabilities context, GraphicsCapabilities capabilities) {}

    private static volatile Read last;

    static GraphicsCapabilities current() {
        GLCapabilities gl = GL.getCapabilities();
        Read read = last;
        if (read == null || read.context != gl) last = read = new Read(gl, read(gl));
        return read.capabilities;
    }

    private static GraphicsCapabilities read(GLCapabilities gl) {
        int version = GL11.glGetInteger(GL30.GL_MAJOR_VERSION) * 100 + GL11.glGetInteger(GL30.GL_MINOR_VERSION) * 10;
        boolean core = gl.OpenGL32
                && (GL11.glGetInteger(GL32.GL_CONTEXT_PROFILE_MASK) & GL32.GL_CONTEXT_CORE_PROFILE_BIT) != 0;
        // Compute shaders with storage buffers and images (GL 4.3) run the spot frames and the fog volume.
        return new GraphicsCapabilities(version, core,
                gl.OpenGL42 || gl.GL_ARB_shader_image_load_store,
                gl.OpenGL43,
                gl.OpenGL44 || gl.GL_ARB_buffer_storage,
                gl.OpenGL42 || gl.GL_ARB_base_instance,
                gl.OpenGL43 || gl.GL_ARB_multi_draw_indirect,
                gl.OpenGL43 || gl.GL_ARB_copy_image,
                gl.OpenGL43,
                gl.OpenGL46 || gl.GL_ARB_pipeline_statistics_query);
    }

    /** The fixed-function alpha test exists only outside Core profiles. */
    static void disableAlpha() {
        if (!current().core()) GL11.glDisable(GL11.GL_ALPHA_TEST);
    }

    /**
     * Sources are written as "#version 460 core"; a context below 4.6 gets its own version line
     * (the 410 variant at least). Below 4.2 sampler bindings are dropped: the callers set every
     * sampler's unit by name.
     */
    static String shader(String source) {
        int version = current().version();
        if (version >= 460) return source;
        String text = source.replaceFirst("#version 460 core", "#version " + Math.max(410, version) + " core");
        return version < 420 ? text.replaceAll("layout\\(binding = \\d+\\) uniform", "uniform") : text;
    }
}
