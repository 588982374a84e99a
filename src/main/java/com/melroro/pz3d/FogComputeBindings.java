/*
 * Runs fog compute shaders against image units while preserving whatever images the caller had
 * bound there. dispatch runs the currently bound program once over a width-by-height grid.
 * parallel runs three programs on five bound images: density, then integration over the profile's
 * slices, then temporal. Both snapshot each unit's binding with Image.save first and restore it in
 * a finally block, so an exception during dispatch still leaves the units as they were.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

final class FogComputeBindings {
    /**
     * Snapshot of one image unit's binding, read with indexed GL queries so restore rebinds the
     * same texture, level, layer, access and format.
     */
    private record Image(int unit, int texture, int level, boolean layered, int layer,
                         int access, int format) {
        static Image save(int unit) {
            return new Image(unit,
                    GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_NAME, unit),
                    GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LEVEL, unit),
                    GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LAYERED, unit) != 0,
                    GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LAYER, unit),
                    GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_ACCESS, unit),
                    GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_FORMAT, unit));
        }

        void restore() {
            GL42.glBindImageTexture(unit, texture, level, layered, layer, access, format);
        }
    }

    static void dispatch(int source, int destination, int width, int height) {
        Image input = Image.save(0);
        Image output = Image.save(1);
        try {
            // Makes image writes from earlier shader work visible before these images are
            // accessed.
            GL42.glMemoryBarrier(GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);
            GL42.glBindImageTexture(0, source, 0, false, 0, GL15.GL_WRITE_ONLY, GL30.GL_RGBA32F);
            GL42.glBindImageTexture(1, destination, 0, false, 0, GL15.GL_WRITE_ONLY, GL30.GL_R32F);
            // Work groups are 8 by 4, so counts round up: width 1920 gives 240, and height 1081
            // gives (1081+3)/4 = 271, covering the last partial row.
            GL43.glDispatchCompute((width + 7) / 8, (height + 3) / 4, 1);
            // Lets later framebuffer, texture-fetch and texture-update reads see what the compute
            // pass wrote.
            GL42.glMemoryBarrier(GL42.GL_FRAMEBUFFER_BARRIER_BIT
                    | GL42.GL_TEXTURE_FETCH_BARRIER_BIT
                    | GL42.GL_TEXTURE_UPDATE_BARRIER_BIT);
        } finally {
            output.restore();
            input.restore();
        }
    }

    static void parallel(int source, int destination, int origin, int transmittance,
                         int scattering, int density, int integration, int temporal,
                         RenderQuality.Fog profile) {
        Image[] images = new Image[5];
        for (int i = 0; i < images.length; i++) images[i] = Image.save(i);
        try {
            GL42.glMemoryBarrier(GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);
            GL42.glBindImageTexture(0, source, 0, false, 0, GL15.GL_READ_WRITE, GL30.GL_RGBA32F);
            GL42.glBindImageTexture(1, destination, 0, false, 0, GL15.GL_WRITE_ONLY, GL30.GL_R32F);
            GL42.glBindImageTexture(2, origin, 0, false, 0, GL15.GL_READ_WRITE, GL30.GL_RGBA32F);
            GL42.glBindImageTexture(3, transmittance, 0, false, 0, GL15.GL_READ_WRITE,
                    GL30.GL_RGBA32F);
            GL42.glBindImageTexture(4, scattering, 0, false, 0, GL15.GL_READ_WRITE, GL30.GL_RGBA32F);

            int xGroups = (profile.width() + 7) / 8;
            int yGroups = (profile.height() + 3) / 4;
            GL20.glUseProgram(density);
            GL43.glDispatchCompute(xGroups, yGroups, 1);
            // Each pass reads what the previous one wrote, so the barrier between passes is
            // required.
            GL42.glMemoryBarrier(GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);

            GL20.glUseProgram(integration);
            GL43.glDispatchCompute(xGroups, yGroups, profile.slices());
            GL42.glMemoryBarrier(GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);

            GL20.glUseProgram(temporal);
            GL43.glDispatchCompute(xGroups, yGroups, 1);
            GL42.glMemoryBarrier(GL42.GL_FRAMEBUFFER_BARRIER_BIT
                    | GL42.GL_TEXTURE_FETCH_BARRIER_BIT
                    | GL42.GL_TEXTURE_UPDATE_BARRIER_BIT);
        } finally {
            // Restores in reverse order of saving; the program is not saved, so temporal is left
            // in use afterward.
            for (int i = images.length - 1; i >= 0; i--) images[i].restore();
        }
    }

    private FogComputeBindings() {}
}
