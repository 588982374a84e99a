/*
 * Draws distant lamps as instanced quads, reading each lamp from a 20-float (80-byte) record split
 * across five vec4 instance attributes. drawState takes its lamps from a WorldLampIndex: when the
 * index object changes, it rebuilds every record and reallocates the buffer. When only the
 * override map changes, it repacks the lamps of the affected controls and uploads just the span
 * they cover. drawLights uploads a plain list instead and clears the remembered index, so the next
 * drawState rebuilds. receivers copies the current depth buffer and arms the shadow pass for
 * exactly one following drawPasses call.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL14.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL31.*;
import static org.lwjgl.opengl.GL33.*;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

/**
 * All state is static and shared by drawState and drawLights, so switching between the two paths
 * forces a full re-upload.
 */
final class DistantIndexedLamps {
    /**
     * count is the number of instances each draw call issues, whichever path last uploaded data.
     */
    private static int program, vao, buffer, count;
    private static List<Lights.Light> lastLights = List.of();
    /**
     * Compared by reference, so a new index object triggers a full rebuild even when its contents
     * are the same.
     */
    private static WorldLampIndex index;
    /**
     * Holds one 20-float record per indexed lamp, laid out as packLight writes it; float 19 is
     * never written and stays zero.
     */
    private static float[] lampData = new float[0];
    /**
     * Maps each control key to the record offsets of its lamps, so overrides can repack just those
     * lamps.
     */
    private static Map<MaterialEmission.Key, List<Integer>> lampsByControl = Map.of();
    /**
     * The override map last applied, compared by reference against the state's map.
     */
    private static Map<MaterialEmission.Key, List<Lights.Light>> overrides = Map.of();
    private static volatile int submitted;
    private static int shadowTexture, shadowWidth, shadowHeight;
    private static boolean shadowReady;

    /**
     * Copies the depth of the bound draw framebuffer over the current viewport into shadowTexture
     * on unit 8 and uploads its sampler, rectangle and inverse view. It restores the active unit,
     * the unit-8 binding and the read framebuffer even on failure.
     */
    static void receivers(int shader, Matrix4f view) {
        // Cleared first, so an exception part-way leaves the shadow pass off.
        shadowReady = false;
        IntBuffer viewport = BufferUtils.createIntBuffer(4);
        glGetIntegerv(GL_VIEWPORT, viewport);
        int width = viewport.get(2), height = viewport.get(3);
        int unit = glGetInteger(GL_ACTIVE_TEXTURE);
        glActiveTexture(GL_TEXTURE8);
        int texture = glGetInteger(GL_TEXTURE_BINDING_2D);
        int framebuffer = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        try {
            if (shadowTexture == 0) shadowTexture = glGenTextures();
            glBindTexture(GL_TEXTURE_2D, shadowTexture);
            // The copy reads from the read framebuffer, so it is pointed at whatever is currently
            // being drawn to.
            glBindFramebuffer(GL_READ_FRAMEBUFFER, glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING));
            // Storage is reallocated only when the viewport size changes; otherwise the existing
            // texture is overwritten in place.
            if (shadowWidth != width || shadowHeight != height) {
                glCopyTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT24, viewport.get(0), viewport.get(1),
                        width, height, 0);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                shadowWidth = width;
                shadowHeight = height;
            } else {
                glCopyTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, viewport.get(0), viewport.get(1), width, height);
            }
            glUniform1i(glGetUniformLocation(shader, "lampDepth"), 8);
            glUniform4f(glGetUniformLocation(shader, "lampViewport"), viewport.get(0), viewport.get(1), width, height);
            glUniformMatrix4fv(glGetUniformLocation(shader, "lampInverseView"), false,
                    new Matrix4f(view).invert().get(new float[16]));
            shadowReady = true;
        } finally {
            glBindFramebuffer(GL_READ_FRAMEBUFFER, framebuffer);
            glBindTexture(GL_TEXTURE_2D, texture);
            glActiveTexture(unit);
        }
    }
    static int submitted() { return submitted; }

    static boolean enabled() {
        return ScenarioRendering.indexedLamps() && LampIndexedLighting.installed();
    }

    static int program() throws IOException {
        if (program == 0) program = DistantWorld.link(DistantWorld.shader("indexed_lamps.vert"),
                DistantWorld.shader("indexed_lamps.frag"));
        return program;
    }

    /**
     * Takes power and night from the distant state rather than from its arguments.
     */
    static void draw(int shader, float power, float night) {
        drawState(shader, LampIndexedLighting.distantState());
    }

    static void drawState(int shader, LampIndexedLighting.DistantState state) {
        // With no index nothing is drawn, and submitted keeps its previous value.
        if (state.index() == null) return;
        if (index != state.index()) {
            index = state.index();
            // Emptying the applied overrides makes the block below apply every override in the
            // state against the fresh base records.
            overrides = Map.of();
            count = index.size();
            lampData = new float[count * 20];
            Map<MaterialEmission.Key, List<Integer>> groups = new HashMap<>();
            for (int i = 0; i < count; i++) {
                Lights.Light light = index.sources().get(i).light();
                packLight(lampData, i, light, false);
                groups.computeIfAbsent(light.control(), ignored -> new ArrayList<>()).add(i);
            }
            lampsByControl = groups;
            // A null lastLights makes drawLights' equals check fail, so a later drawLights call
            // uploads its list again.
            lastLights = null;
            // This binds the buffer, so the allocation below lands in it.
            bindInstanceAttributes();
            FloatBuffer data = BufferUtils.createFloatBuffer(lampData.length);
            glBufferData(GL_ARRAY_BUFFER, data.put(lampData).flip(), GL_DYNAMIC_DRAW);
        }
        if (overrides != state.overrides()) {
            // These start inverted so that, when nothing changes, maximum stays below minimum and
            // nothing is uploaded.
            int minimum = count;
            int maximum = -1;
            for (Map.Entry<MaterialEmission.Key, List<Lights.Light>> override : state.overrides().entrySet()) {
                // Controls whose state list equals the applied one are skipped.
                if (override.getValue().equals(overrides.get(override.getKey()))) continue;
                for (int offset : lampsByControl.getOrDefault(override.getKey(), List.of())) {
                    Lights.Light ordinary = index.sources().get(offset).light();
                    List<Lights.Light> states = override.getValue();
                    // Picks the override state nearest the lamp's own position. For a lamp at
                    // (0,0,0) with states at (3,4,0) and (1,0,0), squared distances are 25 and 1,
                    // so (1,0,0) wins. An empty list keeps the base light.
                    Lights.Light active = states.isEmpty() ? ordinary : states.stream()
                            .min(Comparator.comparingDouble(candidate ->
                                    lightDistanceSquared(candidate, ordinary)))
                            .orElseThrow();
                    packLight(lampData, offset, active, true);
                    // Float 7 is intensity, so an empty state list leaves the lamp in place but
                    // dark.
                    if (states.isEmpty()) lampData[offset * 20 + 7] = 0;
                    minimum = Math.min(minimum, offset);
                    maximum = Math.max(maximum, offset);
                }
            }
            // Controls dropped from the new state are restored to their base light, with the
            // active flag set to 0.
            for (Map.Entry<MaterialEmission.Key, List<Lights.Light>> previous : overrides.entrySet()) {
                if (state.overrides().containsKey(previous.getKey())) continue;
                for (int offset : lampsByControl.getOrDefault(previous.getKey(), List.of())) {
                    packLight(lampData, offset, index.sources().get(offset).light(), false);
                    minimum = Math.min(minimum, offset);
                    maximum = Math.max(maximum, offset);
                }
            }
            if (maximum >= minimum) {
                // Uploads only the changed span. If offsets 3 and 7 changed, 5 records (100
                // floats) go up, starting at byte 3 × 80 = 240.
                FloatBuffer data = BufferUtils.createFloatBuffer((maximum - minimum + 1) * 20);
                data.put(lampData, minimum * 20, data.capacity()).flip();
                // Bound explicitly, because glBufferSubData writes to whatever array buffer is
                // currently bound.
                glBindBuffer(GL_ARRAY_BUFFER, buffer);
                glBufferSubData(GL_ARRAY_BUFFER, minimum * 80L, data);
            }
            overrides = state.overrides();
        }
        glUniform1i(glGetUniformLocation(shader, "indexedGridPower"), state.power() ? 1 : 0);
        glUniform1i(glGetUniformLocation(shader, "indexedNight"), state.night() ? 1 : 0);
        // Reports the full lamp count at night and zero otherwise.
        submitted = state.night() ? count : 0;
        if (!state.night()) {
            // Without a night draw, drawPasses does not run to clear the flag, so it is cleared
            // here to keep this depth copy from reaching a later draw.
            shadowReady = false;
            return;
        }
        drawPasses(shader);
    }

    /**
     * Squared distance, used only to order the candidates, so no square root is needed.
     */
    private static double lightDistanceSquared(Lights.Light left, Lights.Light right) {
        float dx = left.x() - right.x(), dy = left.y() - right.y(), dz = left.z() - right.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Writes floats 0–18 of record offset: position and radius, linearised colour and intensity,
     * direction and inner angle, then outer, edge, control floor, street flag, control x and y,
     * and the active flag.
     */
    private static void packLight(float[] target, int offset, Lights.Light light, boolean activeState) {
        int base = offset * 20;
        target[base] = light.x();
        target[base + 1] = light.y();
        target[base + 2] = light.z();
        target[base + 3] = light.radius();
        target[base + 4] = WorldAtmosphere.linear(light.r());
        target[base + 5] = WorldAtmosphere.linear(light.g());
        target[base + 6] = WorldAtmosphere.linear(light.b());
        target[base + 7] = light.intensity();
        target[base + 8] = light.dx();
        target[base + 9] = light.dy();
        target[base + 10] = light.dz();
        target[base + 11] = light.inner();
        target[base + 12] = light.outer();
        target[base + 13] = light.edge();
        target[base + 14] = light.control().floor();
        target[base + 15] = light.street() ? 1 : 0;
        target[base + 16] = light.control().x();
        target[base + 17] = light.control().y();
        target[base + 18] = activeState ? 1 : 0;
    }

    /**
     * Creates the vertex array and buffer once. Each of the five slots reads a vec4 at byte offset
     * slot × 16 with an 80-byte stride, and divisor 1 advances it once per instance.
     */
    private static void bindInstanceAttributes() {
        if (vao == 0) {
            vao = glGenVertexArrays();
            buffer = glGenBuffers();
        }
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, buffer);
        for (int slot = 0; slot < 5; slot++) {
            glEnableVertexAttribArray(slot);
            glVertexAttribPointer(slot, 4, GL_FLOAT, false, 80, slot * 16L);
            glVertexAttribDivisor(slot, 1);
        }
    }

    /**
     * Draws the given lights, uploading them again only when the list differs from the last one drawn.
     */
    static void drawLights(int shader, List<Lights.Light> lights) {
        // Lists are compared with equals, so an equal list rebuilt each frame is not uploaded
        // again. Records use the same layout with the active flag 0.
        if (!lights.equals(lastLights)) {
            bindInstanceAttributes();
            FloatBuffer data = BufferUtils.createFloatBuffer(lights.size() * 20);
            for (Lights.Light light : lights) data.put(new float[]{light.x(), light.y(), light.z(), light.radius(),
                    WorldAtmosphere.linear(light.r()), WorldAtmosphere.linear(light.g()),
                    WorldAtmosphere.linear(light.b()), light.intensity(), light.dx(), light.dy(), light.dz(),
                    light.inner(), light.outer(), light.edge(), light.control().floor(), light.street() ? 1 : 0,
                    light.control().x(), light.control().y(), 0, 0});
            glBindBuffer(GL_ARRAY_BUFFER, buffer);
            glBufferData(GL_ARRAY_BUFFER, data.flip(), GL_DYNAMIC_DRAW);
            lastLights = lights;
            count = lights.size();
            // Nulling the index makes the next drawState rebuild its records over this buffer.
            index = null;
        }
        glUniform1i(glGetUniformLocation(shader, "indexedGridPower"), 1);
        glUniform1i(glGetUniformLocation(shader, "indexedNight"), 1);
        drawPasses(shader);
    }

    /**
     * Draws every lamp twice as a 4-vertex strip: once with lampPass 0, then with lampPass 2
     * (depth test GREATER and the depth copy on unit 8) if shadowReady, else lampPass 1. It
     * restores the depth test, depth function and texture state it touched.
     */
    private static void drawPasses(int shader) {
        // Returns before clearing shadowReady, so an armed depth copy survives an empty draw.
        if (count == 0) return;
        glBindVertexArray(vao);
        glUniform1i(glGetUniformLocation(shader, "lampPass"), 0);
        glDrawArraysInstanced(GL_TRIANGLE_STRIP, 0, 4, count);
        glUniform1i(glGetUniformLocation(shader, "lampPass"), shadowReady ? 2 : 1);
        if (shadowReady) {
            int unit = glGetInteger(GL_ACTIVE_TEXTURE);
            glActiveTexture(GL_TEXTURE8);
            int texture = glGetInteger(GL_TEXTURE_BINDING_2D);
            boolean depthTest = glIsEnabled(GL_DEPTH_TEST);
            int depthFunction = glGetInteger(GL_DEPTH_FUNC);
            glEnable(GL_DEPTH_TEST);
            glDepthFunc(GL_GREATER);
            glBindTexture(GL_TEXTURE_2D, shadowTexture);
            try { glDrawArraysInstanced(GL_TRIANGLE_STRIP, 0, 4, count); }
            finally {
                glDepthFunc(depthFunction);
                if (!depthTest) glDisable(GL_DEPTH_TEST);
                glBindTexture(GL_TEXTURE_2D, texture);
                glActiveTexture(unit);
            }
        } else {
            glDrawArraysInstanced(GL_TRIANGLE_STRIP, 0, 4, count);
        }
        // Disarms the shadow pass, so each receivers call serves exactly one draw.
        shadowReady = false;
    }

    /**
     * Deletes every GL object and returns all fields to their initial values, so the next draw
     * recreates everything.
     */
    static void reset() {
        if (vao != 0) glDeleteVertexArrays(vao);
        if (buffer != 0) glDeleteBuffers(buffer);
        if (program != 0) glDeleteProgram(program);
        vao = buffer = program = count = 0;
        lastLights = List.of();
        index = null;
        lampData = new float[0];
        lampsByControl = Map.of();
        overrides = Map.of();
        submitted = 0;
        if (shadowTexture != 0) glDeleteTextures(shadowTexture);
        shadowTexture = shadowWidth = shadowHeight = 0;
        shadowReady = false;
    }

    private DistantIndexedLamps() {}
}
