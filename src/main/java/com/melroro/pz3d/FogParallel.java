/*
 * Runs volumetric fog as three compute stages (density, lighting, composite), each with its own
 * program and RGBA32F image, all held in static fields. lighting() links the three programs as one
 * group, resize() builds images sized to the fog grid, and dispatch() sets the composite grid
 * uniforms and hands everything to FogComputeBindings.parallel. So lighting() and resize() must
 * succeed before dispatch(). retireImages() and reset() release the images and programs and zero
 * the fields, so later calls rebuild them.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;

final class FogParallel {
    private static int densityProgram;
    private static int lightingProgram;
    private static int compositeProgram;
    private static int densityImage;
    private static int lightingImage;
    private static int compositeImage;
    private static int width;
    private static int height;

    /**
     * A nonzero lighting handle marks the group as linked. If any link throws, the programs
     * already built are deleted and no field is written, so the next call retries all three.
     */
    static int lighting() throws Exception {
        if (lightingProgram != 0) return lightingProgram;
        int density = 0;
        int lighting = 0;
        int composite = 0;
        try {
            density = linkProgram("fog_volume_density.comp");
            lighting = linkProgram("fog_volume_lighting.comp");
            composite = linkProgram("fog_volume_composite.comp");
        } catch (Throwable throwable) {
            for (int program : new int[]{density, lighting, composite}) {
                if (program != 0) GL20.glDeleteProgram(program);
            }
            throw throwable;
        }
        densityProgram = density;
        lightingProgram = lighting;
        compositeProgram = composite;
        return lightingProgram;
    }

    /**
     * Stays 0 until lighting() has linked the group.
     */
    static int density() { return densityProgram; }

    /**
     * Compiles one compute shader and links it alone into a program, throwing with the info log if
     * compiling or linking fails.
     */
    private static int linkProgram(String name) throws Exception {
        int program = GL20.glCreateProgram();
        int shader = 0;
        boolean linked = false;
        try {
            shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
            GL20.glShaderSource(shader, GraphicsCapabilities.shader(Renderer.source(name)));
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                throw new IllegalStateException(name + ": " + GL20.glGetShaderInfoLog(shader));
            }
            GL20.glAttachShader(program, shader);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
                throw new IllegalStateException(name + ": " + GL20.glGetProgramInfoLog(program));
            }
            linked = true;
            return program;
        } finally {
            // The shader is deleted on every path, since the linked program no longer needs it.
            // The program is deleted unless linking succeeded.
            if (shader != 0) GL20.glDeleteShader(shader);
            if (!linked) GL20.glDeleteProgram(program);
        }
    }

    /**
     * Width is eight texels per fog grid column, so a grid 40 wide gives 320. Height is the row
     * count. Existing images of the same size return at once.
     */
    static void resize(RenderQuality.Fog fog) {
        int newWidth = fog.width() * 8;
        int newHeight = fog.rows();
        if (densityImage != 0 && width == newWidth && height == newHeight) return;
        // Capture the host binding and construct GPU resources before retiring live images so
        // failure leaves the previous dispatch state intact.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int pixelBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int hostTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int newDensity = 0;
        int newLighting = 0;
        int newComposite = 0;
        // While a pixel unpack buffer is bound, the 0L data argument of glTexImage2D would be read
        // as an offset into it, so it is unbound during allocation.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
            newDensity = createFloatTexture(newWidth, newHeight);
            newLighting = createFloatTexture(newWidth, newHeight);
            newComposite = createFloatTexture(newWidth, newHeight);
        } catch (Throwable throwable) {
            for (int image : new int[]{newDensity, newLighting, newComposite}) {
                if (image != 0) GL11.glDeleteTextures(image);
            }
            throw throwable;
        } finally {
            // Texture creation binds on unit 0, so the caller's unpack buffer, unit 0 binding and
            // active unit are restored whether allocation succeeded or not.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pixelBuffer);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, hostTexture);
            GL13.glActiveTexture(activeTexture);
        }
        retireImages();
        densityImage = newDensity;
        lightingImage = newLighting;
        compositeImage = newComposite;
        width = newWidth;
        height = newHeight;
    }

    /**
     * Allocates storage without uploading data. Nearest min filtering keeps this single-level
     * texture complete, because the default filter would need mipmaps.
     */
    private static int createFloatTexture(int width, int height) {
        int image = GL11.glGenTextures();
        boolean complete = false;
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, image);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            complete = true;
            return image;
        } finally {
            if (!complete) GL11.glDeleteTextures(image);
        }
    }

    static void dispatch(int sceneColor, int sceneDepth, RenderQuality.Fog fog, int airBase) {
        GL20.glUseProgram(compositeProgram);
        GL20.glUniform3i(GL20.glGetUniformLocation(compositeProgram, "airVolumeGrid"),
                fog.width(), fog.height(), fog.slices());
        GL20.glUniform1i(GL20.glGetUniformLocation(compositeProgram, "airAtlasBase"), airBase);
        FogComputeBindings.parallel(sceneColor, sceneDepth, densityImage, lightingImage, compositeImage,
                densityProgram, lightingProgram, compositeProgram, fog);
    }

    /**
     * Three images at 16 bytes per RGBA32F texel. A 320 × 64 size gives 48 × 20480 = 983040 bytes.
     */
    static long bytes() { return 48L * width * height; }

    /**
     * Also zeroes width and height, so the next resize() rebuilds even for the same grid.
     */
    static void retireImages() {
        for (int image : new int[]{densityImage, lightingImage, compositeImage}) {
            if (image != 0) GL11.glDeleteTextures(image);
        }
        densityImage = lightingImage = compositeImage = width = height = 0;
    }

    static void reset() {
        retireImages();
        for (int program : new int[]{densityProgram, lightingProgram, compositeProgram}) {
            if (program != 0) GL20.glDeleteProgram(program);
        }
        densityProgram = lightingProgram = compositeProgram = 0;
    }

    private FogParallel() {
    }
}
