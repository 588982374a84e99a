/*
 * Captures OpenGL bindings when constructed and puts them back in close(), so it is meant to wrap
 * code that rebinds textures and buffers, such as a try-with-resources block. Field initializers
 * run before the constructor body, so the shadow state and the buffer, renderbuffer and uniform
 * bindings are read before the loop walks the texture units.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

// Saves the 2D, 2D-array and buffer texture bindings of all 16 texture units, the texture
// buffer binding, the renderbuffer binding and the uniform buffer bindings (including the
// indexed slot 7), and restores them in close().
final class SurfaceState implements AutoCloseable {
    private final ShadowState shadow = new ShadowState();
    /**
     * One row per texture unit; column 0 holds the 2D binding, column 1 the 2D-array binding and
     * column 2 the buffer-texture binding.
     */
    private final int[][] savedUnits = new int[16][3];
    private final int savedBuffer = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
    private final int savedRenderbuffer = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
    private final int uniformBuffer = GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING);
    private final int indexedUniformBuffer = GL30.glGetIntegeri(GL31.GL_UNIFORM_BUFFER_BINDING, 7);

    SurfaceState() {
        for (int unit = 0; unit < savedUnits.length; unit++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            savedUnits[unit][0] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            savedUnits[unit][1] = GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
            savedUnits[unit][2] = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        }
        // The loop leaves unit 15 active, so the unit held in shadow.active is selected again for
        // the caller.
        GL13.glActiveTexture(shadow.active);
    }

    @Override public void close() {
        for (int unit = 0; unit < savedUnits.length; unit++) {
            // glBindTexture acts on the active unit, so each unit must be selected before its
            // three bindings are restored.
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, savedUnits[unit][0]);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, savedUnits[unit][1]);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, savedUnits[unit][2]);
        }
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, savedBuffer);
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, savedRenderbuffer);
        shadow.close();
        // glBindBufferBase also sets the generic uniform buffer binding, so the generic binding is
        // restored after it; swapping these two calls would leave the slot-7 buffer as the generic
        // binding.
        GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 7, indexedUniformBuffer);
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, uniformBuffer);
    }
}
