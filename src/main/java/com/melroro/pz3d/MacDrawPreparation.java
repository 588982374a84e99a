/*
 * Issues each given common draw twice into an 8x8 offscreen output, once without blending and once
 * with alpha blending, waits for the GPU after each program, and logs the time each program took.
 * Before drawing it saves the GL state it changes: sampler bindings, texture bindings on units
 * 0–3, the active unit and the pixel unpack buffer, plus pixel state through GraphicsState. It
 * then binds a scratch texture of a different target on each of the four units and a scratch
 * vertex array. For each program it sets sampler, matrix and a few named uniforms, then puts them
 * back. All saved bindings are restored in finally blocks, after try-with-resources has closed
 * SurfaceState and FrameOutput.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL14.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL21.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL31.*;
import static org.lwjgl.opengl.GL33.*;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.lwjgl.BufferUtils;

final class MacDrawPreparation {
    /**
     * Holds the saved value of one uniform. When matrix is set, a length of 16 is restored as a
     * mat4 and any other length (the three floats from setVec3Uniform) as a vec3. When matrix is
     * null, integers holds one int value or sampler unit.
     */
    private record Uniform(int location, int[] integers, float[] matrix) {
        void restore() {
            if (matrix != null) {
                if (matrix.length == 16) {
                    glUniformMatrix4fv(location, false, matrix);
                } else {
                    glUniform3fv(location, matrix);
                }
            } else {
                glUniform1iv(location, integers);
            }
        }
    }

    @SneakyThrows
    static void prepare(boolean hdr, CommonDrawPreparation.Draw... draws) {
        // These are read before anything is changed. pushPixels is paired with popPixels at the
        // end of the outer finally.
        int previousPixelBuffer = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
        int previousActive = glGetInteger(GL_ACTIVE_TEXTURE);
        // The arrays are indexed by texture unit 0–3, with the same mapping as textureTargetFor.
        int[] samplers = new int[4];
        int[] textures = new int[4];
        int[] scratchTextures = new int[4];
        // Scratch names start at 0 so that the finally deletes only objects that were actually
        // created if an exception happens partway through.
        int scratchBuffer = 0;
        int scratchVao = 0;
        int scratchVbo = 0;
        long started = System.nanoTime();
        GraphicsState.pushPixels();
        try (SurfaceState state = new SurfaceState();
                FrameOutput output = new FrameOutput()) {
            for (int unit = 0; unit < 4; unit++) {
                samplers[unit] = queryUnitSampler(unit);
                // The sampler object is unbound so that the NEAREST parameters on the scratch
                // textures take effect. Only the binding of the target that each unit's scratch
                // texture uses is saved, and the finally rebinds exactly that.
                glBindSampler(unit, 0);
                glActiveTexture(GL_TEXTURE0 + unit);
                textures[unit] = glGetInteger(textureBindingFor(unit));
            }
            // With no unpack buffer bound and the unpack state reset, glTexImage reads the white
            // arrays below straight from client memory as tightly packed data.
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
            glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
            glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
            glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
            glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);
            glPixelStorei(GL_UNPACK_IMAGE_HEIGHT, 0);
            glPixelStorei(GL_UNPACK_SKIP_IMAGES, 0);

            // hdr is passed on to the output, which is sized to match the 8x8 viewport set below.
            output.resize(8, 8, hdr);
            output.beginWorld();
            for (int unit = 0; unit < 4; unit++) {
                glActiveTexture(GL_TEXTURE0 + unit);
                scratchTextures[unit] = glGenTextures();
                int target = textureTargetFor(unit);
                glBindTexture(target, scratchTextures[unit]);
                // Unit 3 gets a buffer texture over 16 floats, which is four RGBA32F texels.
                // Buffer textures have no filtering, so no filter parameters are set for it.
                if (unit == 3) {
                    scratchBuffer = glGenBuffers();
                    glBindBuffer(GL_TEXTURE_BUFFER, scratchBuffer);
                    glBufferData(GL_TEXTURE_BUFFER, new float[16], GL_STATIC_DRAW);
                    glTexBuffer(target, GL_RGBA32F, scratchBuffer);
                } else {
                    float[] white = new float[] {1, 1, 1, 1};
                    // Unit 0 gets a 1x1 2D image, and units 1 and 2 get a 1x1x1 image for the
                    // array and 3D targets. Each image is one white texel.
                    if (unit == 0) {
                        glTexImage2D(target, 0, GL_RGBA8, 1, 1, 0, GL_RGBA, GL_FLOAT, white);
                    } else {
                        glTexImage3D(target, 0, GL_RGBA8, 1, 1, 1, 0, GL_RGBA, GL_FLOAT, white);
                    }
                    glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                    glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                }
            }
            scratchVao = glGenVertexArrays();
            scratchVbo = glGenBuffers();
            glBindVertexArray(scratchVao);
            glBindBuffer(GL_ARRAY_BUFFER, scratchVbo);
            // The viewport matches the 8x8 output. Scissor, stencil, culling and alpha testing are
            // off, and depth uses GL_ALWAYS with writes on, so no state here discards fragments.
            glViewport(0, 0, 8, 8);
            glDisable(GL_SCISSOR_TEST);
            GraphicsCapabilities.disableAlpha();
            glDisable(GL_STENCIL_TEST);
            glDisable(GL_CULL_FACE);
            glDisable(GL_POLYGON_OFFSET_FILL);
            glEnable(GL_DEPTH_TEST);
            glDepthFunc(GL_ALWAYS);
            glDepthMask(true);
            glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
            glColorMask(true, true, true, true);
            for (CommonDrawPreparation.Draw draw : draws) {
                if (draw.program() == 0) {
                    throw new IllegalArgumentException("Unlinked common draw: " + draw.name());
                }
                long drawStarted = System.nanoTime();
                glUseProgram(draw.program());
                // glUniform calls act on the program currently in use. The finally therefore
                // restores this program's uniforms before the next iteration switches programs,
                // even when a draw throws.
                List<Uniform> uniforms = new ArrayList<>();
                try {
                    collectUniforms(draw.program(), uniforms);
                    bindAttributes(draw, scratchVao, scratchVbo);
                    // The same draw is issued once opaque and once with separate alpha blending,
                    // so both blend states are used. glFinish waits for the GPU, so elapsed_ms
                    // includes its work.
                    glDisable(GL_BLEND);
                    drawCommon(draw);
                    glEnable(GL_BLEND);
                    glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
                    drawCommon(draw);
                    glFinish();
                } finally {
                    for (Uniform uniform : uniforms) {
                        uniform.restore();
                    }
                }
                System.out.println("[pz3d] Prepared common draw name=" + draw.name()
                        + " elapsed_ms=" + ((System.nanoTime() - drawStarted) / 1_000_000.0));
            }
            System.out.println("[pz3d] Prepared common draws count=" + draws.length
                    + " elapsed_ms=" + ((System.nanoTime() - started) / 1_000_000.0));
        } finally {
            // Scratch objects are deleted first. Then the saved sampler and texture bindings are
            // rebound on each of the four units.
            if (scratchVao != 0) glDeleteVertexArrays(scratchVao);
            if (scratchVbo != 0) glDeleteBuffers(scratchVbo);
            if (scratchBuffer != 0) glDeleteBuffers(scratchBuffer);
            for (int scratch : scratchTextures) if (scratch != 0) glDeleteTextures(scratch);
            // The active unit is read before the first loop changes it and is restored afterwards.
            for (int unit = 0; unit < 4; unit++) {
                glBindSampler(unit, samplers[unit]);
                glActiveTexture(GL_TEXTURE0 + unit);
                glBindTexture(textureTargetFor(unit), textures[unit]);
            }
            glActiveTexture(previousActive);
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, previousPixelBuffer);
            GraphicsState.popPixels();
        }
    }

    /**
     * textureTargetFor, textureBindingFor and samplerUnitFor must agree unit by unit. For example,
     * a sampler2D uniform maps to unit 0, where the 2D scratch texture is bound.
     */
    private static int textureTargetFor(int unit) {
        return switch (unit) {
            case 0 -> GL_TEXTURE_2D;
            case 1 -> GL_TEXTURE_2D_ARRAY;
            case 2 -> GL_TEXTURE_3D;
            default -> GL_TEXTURE_BUFFER;
        };
    }

    private static int textureBindingFor(int unit) {
        return switch (unit) {
            case 0 -> GL_TEXTURE_BINDING_2D;
            case 1 -> GL_TEXTURE_BINDING_2D_ARRAY;
            case 2 -> GL_TEXTURE_BINDING_3D;
            default -> GL_TEXTURE_BINDING_BUFFER;
        };
    }

    /**
     * Maps a GLSL sampler type to the unit whose scratch texture has the matching target. It
     * returns -1 for non-sampler types and for sampler types not listed, such as cube samplers.
     */
    private static int samplerUnitFor(int type) {
        return switch (type) {
            case GL_SAMPLER_2D -> 0;
            case GL_SAMPLER_3D -> 2;
            case GL_SAMPLER_2D_ARRAY -> 1;
            case GL_SAMPLER_BUFFER -> 3;
            default -> -1;
        };
    }

    /**
     * Each value is saved into uniforms before it is overwritten. An int named modelInstances
     * becomes 1, each sampler element gets its scratch unit, and each mat4 element becomes the
     * identity. atlasShape and eye are set only when atlasShape exists, and eye only when its own
     * location is found.
     */
    private static void collectUniforms(int program, List<Uniform> uniforms) {
        IntBuffer size = BufferUtils.createIntBuffer(1);
        IntBuffer type = BufferUtils.createIntBuffer(1);
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        if (glGetUniformLocation(program, "atlasShape") >= 0) {
            setVec3Uniform(program, "atlasShape", new float[] {0.2f, 0, 0}, uniforms);
            setVec3Uniform(program, "eye", new float[] {0, -2, 1}, uniforms);
        }
        for (int index = 0; index < glGetProgrami(program, GL_ACTIVE_UNIFORMS); index++) {
            String name = glGetActiveUniform(program, index, 256, size, type);
            int unit = samplerUnitFor(type.get(0));
            if (name.equals("modelInstances") && type.get(0) == GL_INT) {
                int location = glGetUniformLocation(program, name);
                int[] previous = new int[1];
                glGetUniformiv(program, location, previous);
                uniforms.add(new Uniform(location, previous, null));
                glUniform1i(location, 1);
                continue;
            }
            // Uniforms that are neither samplers, mat4s nor modelInstances keep their current
            // values.
            if (unit < 0 && type.get(0) != GL_FLOAT_MAT4) continue;
            // Arrays are reported as "name[0]" with a size. For example, "bones[0]" with size 3 is
            // looked up as bones[0], bones[1] and bones[2]. An element without a location is
            // skipped.
            String base = name.endsWith("[0]") ? name.substring(0, name.length() - 3) : name;
            for (int element = 0; element < size.get(0); element++) {
                int location = glGetUniformLocation(program,
                        size.get(0) > 1 ? base + "[" + element + "]" : name);
                if (location < 0) continue;
                if (unit >= 0) {
                    int[] previous = new int[1];
                    glGetUniformiv(program, location, previous);
                    uniforms.add(new Uniform(location, previous, null));
                    glUniform1i(location, unit);
                } else {
                    float[] previous = new float[16];
                    glGetUniformfv(program, location, previous);
                    uniforms.add(new Uniform(location, null, previous));
                    glUniformMatrix4fv(location, false, identity);
                }
            }
        }
    }

    private static void setVec3Uniform(int program, String name, float[] value, List<Uniform> uniforms) {
        int location = glGetUniformLocation(program, name);
        if (location < 0) return;
        float[] previous = new float[3];
        glGetUniformfv(program, location, previous);
        uniforms.add(new Uniform(location, null, previous));
        glUniform3fv(location, value);
    }

    /**
     * Builds one interleaved buffer of four vertices that feeds every active attribute. Every
     * attribute array is disabled and every divisor reset first, so state left by an earlier
     * program in the shared vertex array does not stay enabled. A matrix attribute takes one
     * location per column. For example, a mat4 at location 5 fills locations 5 to 8 with width 4
     * each and adds 16 to componentCount.
     */
    private static void bindAttributes(CommonDrawPreparation.Draw draw, int vao, int vbo) {
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        int maxAttributes = glGetInteger(GL_MAX_VERTEX_ATTRIBS);
        for (int attribute = 0; attribute < maxAttributes; attribute++) {
            glDisableVertexAttribArray(attribute);
            glVertexAttribDivisor(attribute, 0);
        }
        IntBuffer size = BufferUtils.createIntBuffer(1);
        IntBuffer type = BufferUtils.createIntBuffer(1);
        LinkedHashMap<Integer, Integer> locations = new LinkedHashMap<>();
        HashMap<Integer, String> names = new HashMap<>();
        HashMap<Integer, Integer> locationDimensions = new HashMap<>();
        int componentCount = 0;
        for (int attribute = 0; attribute < glGetProgrami(draw.program(), GL_ACTIVE_ATTRIBUTES); attribute++) {
            String name = glGetActiveAttrib(draw.program(), attribute, 256, size, type);
            // Built-in gl_ inputs have no location to feed, so they are skipped.
            if (name.startsWith("gl_")) continue;
            int location = glGetAttribLocation(draw.program(), name);
            if (location < 0) continue;
            int width = switch (type.get(0)) {
                case GL_FLOAT -> 1;
                case GL_FLOAT_VEC2 -> 2;
                case GL_FLOAT_VEC3, GL_FLOAT_MAT3 -> 3;
                case GL_FLOAT_VEC4, GL_FLOAT_MAT4 -> 4;
                default -> throw new IllegalArgumentException("Unsupported common attribute: " + name);
            };
            if (size.get(0) != 1) throw new IllegalArgumentException("Array common attribute: " + name);
            boolean matrix = type.get(0) == GL_FLOAT_MAT3 || type.get(0) == GL_FLOAT_MAT4;
            for (int column = 0; column < (matrix ? width : 1); column++) {
                locations.put(location + column, width);
                names.put(location + column, name);
                // The column index is recorded so that column c gets 1 only in component c, which
                // gives the identity matrix.
                if (matrix) locationDimensions.put(location + column, column);
                componentCount += width;
            }
        }
        // Each vertex holds componentCount floats, laid out in attribute enumeration order, which
        // the LinkedHashMap keeps. Math.max(1, ...) keeps the buffer non-empty when there are no
        // attributes.
        float[] vertices = new float[Math.max(1, componentCount * 4)];
        int offset = 0;
        for (var entry : locations.entrySet()) {
            int width = entry.getValue();
            String name = names.get(entry.getKey());
            for (int vertex = 0; vertex < 4; vertex++) {
                for (int component = 0; component < width; component++) {
                    // Attributes named indices default to 0 and all others to 1. The named cases
                    // below override this: weights (1,0,...), instancePosition 0, and transition
                    // (0,1,...).
                    float value = name.equals("indices") ? 0 : 1;
                    // Vertices 0 to 3 become (-0.75,-0.75), (0.75,-0.75), (-0.75,0.75) and
                    // (0.75,0.75), with z 0 and w 1, which is a quad in triangle-strip order.
                    if (name.equals("position")) {
                        value = component == 0 ? (vertex % 2 == 0 ? -0.75f : 0.75f)
                                : component == 1 ? (vertex < 2 ? -0.75f : 0.75f)
                                : component == 3 ? 1.0f : 0.0f;
                    }
                    if (name.equals("weights")) value = component == 0 ? 1 : 0;
                    if (name.equals("instancePosition")) value = 0;
                    if (name.equals("transition")) value = component == 0 ? 0 : 1;
                    if (locationDimensions.containsKey(entry.getKey())) {
                        value = component == locationDimensions.get(entry.getKey()) ? 1 : 0;
                    }
                    vertices[vertex * componentCount + offset + component] = value;
                }
            }
            glEnableVertexAttribArray(entry.getKey());
            glVertexAttribPointer(entry.getKey(), width, GL_FLOAT, false, componentCount * 4, offset * 4L);
            // For instanced draws every attribute gets divisor 1, so all vertices of the single
            // instance read the first vertex's values.
            glVertexAttribDivisor(entry.getKey(), draw.instanced() ? 1 : 0);
            offset += width;
        }
        glBufferData(GL_ARRAY_BUFFER, vertices, GL_STATIC_DRAW);
    }

    private static void drawCommon(CommonDrawPreparation.Draw draw) {
        if (draw.instanced()) glDrawArraysInstanced(draw.mode(), 0, draw.vertices(), 1);
        else glDrawArrays(draw.mode(), 0, draw.vertices());
    }

    /**
     * GL_SAMPLER_BINDING is per active unit, so the unit is switched briefly and the previous
     * active unit is put back even if the query throws.
     */
    private static int queryUnitSampler(int unit) {
        int active = glGetInteger(GL_ACTIVE_TEXTURE);
        glActiveTexture(GL_TEXTURE0 + unit);
        try {
            return glGetInteger(GL_SAMPLER_BINDING);
        } finally {
            glActiveTexture(active);
        }
    }

    private MacDrawPreparation() {
    }
}
