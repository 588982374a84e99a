/*
 * Warms up shader programs by drawing each one into an 8x8 offscreen frame, using a dummy texture
 * on each of four units, a scratch vertex array and buffer, and fixed render state. When
 * ShaderVariants.mac410() is true, prepare hands everything to MacDrawPreparation. Otherwise it
 * saves the unpack buffer, the active unit and each unit's sampler and texture, then handles each
 * Draw in turn: collectUniforms overrides its uniforms, setupVertexAttributes fills the vertex
 * buffer, and drawPrimitives runs twice. Overridden uniforms are restored after each program, and
 * the saved bindings after all of them, even when a draw throws.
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
import java.util.Map;

import lombok.SneakyThrows;

import org.lwjgl.BufferUtils;

final class CommonDrawPreparation {
    /**
     * Holds one uniform location's value from before it was overridden; exactly one of integers or
     * matrix is set, and restore writes back whichever one it is.
     */
    private record Uniform(int location, int[] integers, float[] matrix) {
        void restore() {
            if (matrix != null) {
                glUniformMatrix4fv(location, false, matrix);
            } else {
                glUniform1iv(location, integers);
            }
        }
    }

    /**
     * Mode and vertices go straight to glDrawArrays; instanced draws a single instance instead.
     */
    record Draw(String name, int program, int mode, int vertices, boolean instanced) {
        /**
         * The short form draws one triangle of three vertices, using only the first three of the
         * four vertices that setupVertexAttributes writes.
         */
        Draw(String name, int program) {
            this(name, program, GL_TRIANGLES, 3, false);
        }
    }

    // Draws every program once without and once with blending into a small offscreen target,
    // then restores the uniforms, texture units and buffer bindings it touched.
    @SneakyThrows
    static void prepare(boolean hdr, Draw... draws) {
        // The Mac path returns before any state is captured, so none of the restoring below
        // applies to it.
        if (ShaderVariants.mac410()) {
            MacDrawPreparation.prepare(hdr, draws);
            return;
        }
        int previousUnpackBuffer = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
        int previousActiveTexture = glGetInteger(GL_ACTIVE_TEXTURE);
        // Indexed by texture unit 0 to 3; textures entries stay 0 for units never reached, so the
        // cleanup loop skips them.
        int[] previousSamplers = new int[4];
        int[] previousTextures = new int[4];
        int[] textures = new int[4];
        // These start at 0 so the finally block deletes only objects actually generated before any
        // failure.
        int texBuffer = 0;
        int vao = 0;
        int vbo = 0;
        long started = System.nanoTime();
        // Paired with GraphicsState.popPixels as the last step of the outer finally, which runs
        // even if a draw fails.
        GraphicsState.pushPixels();
        try (SurfaceState surface = new SurfaceState();
             FrameOutput frame = new FrameOutput()) {
            for (int unit = 0; unit < 4; unit++) {
                glActiveTexture(GL_TEXTURE0 + unit);
                // The sampler binding query reads the active unit, hence glActiveTexture first;
                // binding sampler 0 makes the dummy textures' own nearest filtering apply.
                previousSamplers[unit] = glGetInteger(GL_SAMPLER_BINDING);
                glBindSampler(unit, 0);
                previousTextures[unit] = glGetInteger(textureBindingFor(unit));
            }
            // With no unpack buffer bound and the unpack parameters reset, glTexImage reads the
            // pixel arrays below as tightly packed client memory.
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
            glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
            glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
            glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
            glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);
            glPixelStorei(GL_UNPACK_IMAGE_HEIGHT, 0);
            glPixelStorei(GL_UNPACK_SKIP_IMAGES, 0);
            // Matches the 8x8 viewport set further down.
            frame.resize(8, 8, hdr);
            frame.beginWorld();
            for (int unit = 0; unit < 4; unit++) {
                glActiveTexture(GL_TEXTURE0 + unit);
                textures[unit] = glGenTextures();
                int target = textureTargetFor(unit);
                glBindTexture(target, textures[unit]);
                // Unit 3 is a buffer texture, which takes no image or filter parameters; it is
                // backed by 16 zero floats, which make four RGBA32F texels.
                if (unit == 3) {
                    texBuffer = glGenBuffers();
                    glBindBuffer(GL_TEXTURE_BUFFER, texBuffer);
                    glBufferData(GL_TEXTURE_BUFFER, new float[16], GL_STATIC_DRAW);
                    glTexBuffer(target, GL_RGBA32F, texBuffer);
                } else {
                    // One white texel, given as floats and stored as RGBA8; the array and 3D units
                    // get a 1x1x1 image.
                    float[] pixel = {1, 1, 1, 1};
                    if (unit == 0) {
                        glTexImage2D(target, 0, GL_RGBA8, 1, 1, 0, GL_RGBA, GL_FLOAT, pixel);
                    } else {
                        glTexImage3D(target, 0, GL_RGBA8, 1, 1, 1, 0, GL_RGBA, GL_FLOAT, pixel);
                    }
                    glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                    glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                }
            }
            vao = glGenVertexArrays();
            vbo = glGenBuffers();
            glBindVertexArray(vao);
            glBindBuffer(GL_ARRAY_BUFFER, vbo);
            glViewport(0, 0, 8, 8);
            glDisable(GL_SCISSOR_TEST);
            GraphicsCapabilities.disableAlpha();
            glDisable(GL_STENCIL_TEST);
            glDisable(GL_CULL_FACE);
            glDisable(GL_POLYGON_OFFSET_FILL);
            // Depth testing stays on, but GL_ALWAYS with writes enabled lets every fragment pass
            // whatever the depth buffer holds.
            glEnable(GL_DEPTH_TEST);
            glDepthFunc(GL_ALWAYS);
            glDepthMask(true);
            glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
            glColorMask(true, true, true, true);
            for (Draw draw : draws) {
                // Checked before glUseProgram; the exception leaves earlier draws done and still
                // runs the outer cleanup.
                if (draw.program == 0) {
                    throw new IllegalArgumentException("Unlinked common draw: " + draw.name);
                }
                long drawStarted = System.nanoTime();
                glUseProgram(draw.program);
                // Filled as collectUniforms overrides values, so the finally restores even a
                // partial list; restoring runs while this program is still current, which
                // glUniform calls require.
                List<Uniform> uniforms = new ArrayList<>();
                try {
                    collectUniforms(draw.program, uniforms);
                    setupVertexAttributes(draw, vao, vbo);
                    // The same primitives are drawn once with blending off and once with it on, so
                    // the program runs in both blend states.
                    glDisable(GL_BLEND);
                    drawPrimitives(draw);
                    glEnable(GL_BLEND);
                    glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
                    drawPrimitives(draw);
                    // glFinish blocks until both draws have completed on the GPU, so the logged
                    // elapsed time includes that work.
                    glFinish();
                } finally {
                    for (Uniform uniform : uniforms) {
                        uniform.restore();
                    }
                }
                System.out.println("[pz3d] Prepared common draw name=" + draw.name
                        + " elapsed_ms=" + ((System.nanoTime() - drawStarted) / 1_000_000d));
            }
            System.out.println("[pz3d] Prepared common draws count=" + draws.length
                    + " elapsed_ms=" + ((System.nanoTime() - started) / 1_000_000d));
        } finally {
            if (vao != 0) {
                glDeleteVertexArrays(vao);
            }
            if (vbo != 0) {
                glDeleteBuffers(vbo);
            }
            if (texBuffer != 0) {
                glDeleteBuffers(texBuffer);
            }
            for (int texture : textures) {
                if (texture != 0) {
                    glDeleteTextures(texture);
                }
            }
            // glBindSampler takes the unit index directly, but glBindTexture acts on the active
            // unit, so each unit is activated before its texture is rebound.
            for (int unit = 0; unit < 4; unit++) {
                glBindSampler(unit, previousSamplers[unit]);
                glActiveTexture(GL_TEXTURE0 + unit);
                glBindTexture(textureTargetFor(unit), previousTextures[unit]);
            }
            glActiveTexture(previousActiveTexture);
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, previousUnpackBuffer);
            GraphicsState.popPixels();
        }
    }

    /**
     * Any unit other than 0 to 2, such as 3, maps to the buffer target.
     */
    private static int textureTargetFor(int unit) {
        return switch (unit) {
            case 0 -> GL_TEXTURE_2D;
            case 1 -> GL_TEXTURE_2D_ARRAY;
            case 2 -> GL_TEXTURE_3D;
            default -> GL_TEXTURE_BUFFER;
        };
    }

    /**
     * Must use the same unit order as textureTargetFor, since the binding read here is later
     * rebound with that target.
     */
    private static int textureBindingFor(int unit) {
        return switch (unit) {
            case 0 -> GL_TEXTURE_BINDING_2D;
            case 1 -> GL_TEXTURE_BINDING_2D_ARRAY;
            case 2 -> GL_TEXTURE_BINDING_3D;
            default -> GL_TEXTURE_BINDING_BUFFER;
        };
    }

    /**
     * Gives the unit holding a dummy texture of matching type, for example GL_SAMPLER_3D gives 2;
     * any other sampler type gives -1 and is left untouched.
     */
    private static int samplerTextureUnit(int type) {
        return switch (type) {
            case GL_SAMPLER_2D -> 0;
            case GL_SAMPLER_2D_ARRAY -> 1;
            case GL_SAMPLER_3D -> 2;
            case GL_SAMPLER_BUFFER -> 3;
            default -> -1;
        };
    }

    // Points samplers at the dummy texture units, sets matrices to identity and forces
    // modelInstances to 1, remembering the previous values for restoring afterwards.
    private static void collectUniforms(int program, List<Uniform> uniforms) {
        IntBuffer size = BufferUtils.createIntBuffer(1);
        IntBuffer type = BufferUtils.createIntBuffer(1);
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        for (int index = 0; index < glGetProgrami(program, GL_ACTIVE_UNIFORMS); index++) {
            // size receives the array length; array uniforms are reported with a "[0]" suffix.
            String name = glGetActiveUniform(program, index, 256, size, type);
            int texture = samplerTextureUnit(type.get(0));
            // Only an int modelInstances is forced to 1; other types with that name fall through
            // to the checks below.
            if (name.equals("modelInstances") && type.get(0) == GL_INT) {
                int location = glGetUniformLocation(program, name);
                int[] values = new int[1];
                glGetUniformiv(program, location, values);
                uniforms.add(new Uniform(location, values, null));
                glUniform1i(location, 1);
            } else if (texture >= 0 || type.get(0) == GL_FLOAT_MAT4) {
                // For a sampler array reported as "tex[0]" with size 3, the base "tex" yields
                // lookups "tex[0]", "tex[1]" and "tex[2]"; a location of -1 is skipped.
                String base = name.endsWith("[0]") ? name.substring(0, name.length() - 3) : name;
                for (int item = 0; item < size.get(0); item++) {
                    int location = glGetUniformLocation(program, size.get(0) > 1 ? base + "[" + item + "]" : name);
                    if (location >= 0) {
                        if (texture >= 0) {
                            int[] values = new int[1];
                            glGetUniformiv(program, location, values);
                            uniforms.add(new Uniform(location, values, null));
                            // Every element of a sampler array is pointed at the same unit.
                            glUniform1i(location, texture);
                        } else {
                            float[] values = new float[16];
                            glGetUniformfv(program, location, values);
                            uniforms.add(new Uniform(location, null, values));
                            glUniformMatrix4fv(location, false, identity);
                        }
                    }
                }
            }
        }
    }

    // Builds an interleaved float buffer of four vertices covering every active attribute;
    // matrix attributes take one location per column.
    private static void setupVertexAttributes(Draw draw, int vao, int vbo) {
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Every location is disabled and its divisor reset, so layout left by the previous Draw
        // cannot carry over.
        int maxAttributes = glGetInteger(GL_MAX_VERTEX_ATTRIBS);
        for (int index = 0; index < maxAttributes; index++) {
            glDisableVertexAttribArray(index);
            glVertexAttribDivisor(index, 0);
        }
        IntBuffer size = BufferUtils.createIntBuffer(1);
        IntBuffer type = BufferUtils.createIntBuffer(1);
        // LinkedHashMap keeps locations in discovery order, which fixes the interleaved offsets
        // assigned below.
        Map<Integer, Integer> sizes = new LinkedHashMap<>();
        Map<Integer, String> names = new HashMap<>();
        Map<Integer, Integer> columns = new HashMap<>();
        int floatsPerVertex = 0;
        for (int index = 0; index < glGetProgrami(draw.program, GL_ACTIVE_ATTRIBUTES); index++) {
            String name = glGetActiveAttrib(draw.program, index, 256, size, type);
            int location = glGetAttribLocation(draw.program, name);
            if (location < 0) {
                continue;
            }
            // A matrix fills vectorSize consecutive locations, one per column; for example, a mat4
            // at location 5 takes locations 5 to 8 at four floats each, adding 16 to
            // floatsPerVertex.
            int vectorSize = switch (type.get(0)) {
                case GL_FLOAT -> 1;
                case GL_FLOAT_VEC2 -> 2;
                case GL_FLOAT_VEC3, GL_FLOAT_MAT3 -> 3;
                case GL_FLOAT_VEC4, GL_FLOAT_MAT4 -> 4;
                default -> throw new IllegalArgumentException("Unsupported common attribute: " + name);
            };
            if (size.get(0) != 1) {
                throw new IllegalArgumentException("Array common attribute: " + name);
            }
            boolean matrix = type.get(0) == GL_FLOAT_MAT3 || type.get(0) == GL_FLOAT_MAT4;
            for (int column = 0; column < (matrix ? vectorSize : 1); column++) {
                sizes.put(location + column, vectorSize);
                names.put(location + column, name);
                if (matrix) {
                    columns.put(location + column, column);
                }
                floatsPerVertex += vectorSize;
            }
        }
        // Four vertices of floatsPerVertex floats each; a vec4 position plus a vec2 gives 6 per
        // vertex and 24 in all, and the floor of 1 keeps the array non-empty when there are no
        // attributes.
        float[] vertices = new float[Math.max(1, floatsPerVertex * 4)];
        int offset = 0;
        for (Map.Entry<Integer, Integer> entry : sizes.entrySet()) {
            int vectorSize = entry.getValue();
            String name = names.get(entry.getKey());
            for (int vertex = 0; vertex < 4; vertex++) {
                for (int component = 0; component < vectorSize; component++) {
                    // Defaults are 0 for indices and 1 otherwise; position places the vertices at
                    // (-0.75,-0.75), (0.75,-0.75), (-0.75,0.75) and (0.75,0.75) with z 0 and w 1,
                    // and weights becomes (1,0,0,0).
                    float value = name.equals("indices") ? 0 : 1;
                    if (name.equals("position")) {
                        value = component == 0
                                ? (vertex % 2 == 0 ? -0.75f : 0.75f)
                                : component == 1
                                ? (vertex < 2 ? -0.75f : 0.75f)
                                : component == 3 ? 1 : 0;
                    }
                    if (name.equals("weights")) {
                        value = component == 0 ? 1 : 0;
                    }
                    // Checked last, so each matrix column becomes the matching identity column
                    // whatever the attribute is named.
                    if (columns.containsKey(entry.getKey())) {
                        value = component == columns.get(entry.getKey()) ? 1 : 0;
                    }
                    vertices[vertex * floatsPerVertex + offset + component] = value;
                }
            }
            glEnableVertexAttribArray(entry.getKey());
            // Stride and offset are in bytes, at 4 per float; with divisor 1 and a single
            // instance, every vertex reads the first vertex's values.
            glVertexAttribPointer(entry.getKey(), vectorSize, GL_FLOAT, false, floatsPerVertex * 4, offset * 4L);
            glVertexAttribDivisor(entry.getKey(), draw.instanced ? 1 : 0);
            offset += vectorSize;
        }
        // Uploading after the pointers are set works because the pointers refer to the bound
        // buffer object, not its contents.
        glBufferData(GL_ARRAY_BUFFER, vertices, GL_STATIC_DRAW);
    }

    private static void drawPrimitives(Draw draw) {
        if (draw.instanced) {
            glDrawArraysInstanced(draw.mode, 0, draw.vertices, 1);
        } else {
            glDrawArrays(draw.mode, 0, draw.vertices);
        }
    }

    /**
     * Private, as the class has only static members.
     */
    private CommonDrawPreparation() {
    }
}
