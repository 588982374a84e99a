/*
 * Replays legacy immediate-mode drawing on a core-profile context. Per-thread `State` keeps the
 * current colour, UV, normal, matrix stacks and the vertices collected since a begin. `vertex`
 * appends interleaved records. `end` turns quads and polygons into core primitives, uploads
 * everything to a stream buffer and draws it with either the program already bound or a small
 * built-in shader. The previous program, VAO and array-buffer bindings are restored after each
 * draw.
 */
package com.melroro.pz3d;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Emulates a subset of legacy immediate-mode GL with a core-profile shader. */
final class NativeFixedFunction {
    /**
     * Each thread gets its own `State`, so matrices, pending vertices and GL object names are
     * never shared between threads; `mode` is -1 outside a begin/end pair.
     */
    static final class State {
        final float[] color = {1, 1, 1, 1}, uv = {0, 0}, normal = {0, 0, 1};
        final Map<Integer, ArrayDeque<Matrix4f>> matrices = new HashMap<>();
        final ArrayList<float[]> vertices = new ArrayList<>();
        final Map<Integer, int[]> matrixUniforms = new HashMap<>();
        int matrixMode = GL11.GL_MODELVIEW, mode = -1, vao, vbo, program;
        boolean texture;

        /**
         * The first access for a mode creates a stack holding an identity matrix, so the top is
         * never missing; callers receive the live top matrix, not a copy.
         */
        Matrix4f matrix(int mode) {
            return matrices.computeIfAbsent(mode, ignored -> {
                ArrayDeque<Matrix4f> stack = new ArrayDeque<>();
                stack.push(new Matrix4f());
                return stack;
            }).peek();
        }

        Matrix4f matrix() {
            return matrix(matrixMode);
        }
    }

    static final ThreadLocal<State> local = ThreadLocal.withInitial(State::new);

    /**
     * Uniform locations are looked up once per program and cached; a location of -1 means the
     * program lacks that uniform, and that upload is skipped.
     */
    static void matrices(int program) {
        if (program == 0) return;
        State state = local.get();
        int[] uniforms = state.matrixUniforms.computeIfAbsent(program, id -> new int[]{
                GL20.glGetUniformLocation(id, "pz3dModelViewMatrix"),
                GL20.glGetUniformLocation(id, "pz3dProjectionMatrix"),
                GL20.glGetUniformLocation(id, "pz3dModelViewProjectionMatrix")});
        while (uniforms[0] >= 0) {
            uploadMatrix(uniforms[0], state.matrix(GL11.GL_MODELVIEW));
            break;
        }
        while (uniforms[1] >= 0) {
            uploadMatrix(uniforms[1], state.matrix(GL11.GL_PROJECTION));
            break;
        }
        while (uniforms[2] >= 0) {
            // The combined matrix is projection times modelview, computed on a copy so the
            // projection stack top is left unchanged.
            uploadMatrix(uniforms[2], new Matrix4f(state.matrix(GL11.GL_PROJECTION))
                    .mul(state.matrix(GL11.GL_MODELVIEW)));
            break;
        }
    }

    private static void uploadMatrix(int location, Matrix4f matrix) {
        FloatBuffer values = BufferUtils.createFloatBuffer(16);
        matrix.get(values);
        GL20.glUniformMatrix4fv(location, false, values);
    }

    /**
     * Each vertex is stored as 12 floats: position 3, UV 2, colour RGBA 4, normal 3, matching the
     * attribute offsets used in `end`.
     */
    static void vertex(float x, float y, float z) {
        State state = local.get();
        if (state.mode < 0) throw new IllegalStateException("Vertex outside native begin/end");
        state.vertices.add(new float[]{x, y, z, state.uv[0], state.uv[1],
                state.color[0], state.color[1], state.color[2], state.color[3],
                state.normal[0], state.normal[1], state.normal[2]});
    }

    /**
     * Built lazily once per thread; the shaders are deleted after linking, while the program keeps
     * them attached.
     */
    private static int ensureProgram(State state) {
        if (state.program != 0) return state.program;
        int vertex = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        int fragment = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER);
        NativeCore.glShaderSource(vertex, "#version 330 core\n"
                + "layout(location=0) in vec3 vertex;layout(location=1) in vec2 uv;layout(location=2) in vec4 color;"
                + "uniform mat4 pz3dModelViewProjectionMatrix;"
                + "out vec2 texcoord;out vec4 tint;"
                + "void main(){gl_Position=pz3dModelViewProjectionMatrix*vec4(vertex,1);texcoord=uv;tint=color;}");
        NativeCore.glShaderSource(fragment, "#version 330 core\n"
                + "in vec2 texcoord;in vec4 tint;"
                + "uniform sampler2D image;uniform bool textured;uniform bool replaceTexture;"
                + "out vec4 pz3dNativeColor;"
                + "void main(){pz3dNativeColor=textured?(replaceTexture?texture(image,texcoord):tint*texture(image,texcoord)):tint;}");
        NativeCore.glCompileShader(vertex);
        NativeCore.glCompileShader(fragment);
        state.program = GL20.glCreateProgram();
        GL20.glAttachShader(state.program, vertex);
        GL20.glAttachShader(state.program, fragment);
        NativeCore.glLinkProgram(state.program);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(state.program, GL20.GL_LINK_STATUS) == 0)
            throw new IllegalStateException("Native immediate program failed");
        return state.program;
    }

    static void end() {
        State state = local.get();
        if (state.mode < 0) throw new IllegalStateException("Native end without begin");
        int mode = state.mode;
        state.mode = -1;
        ArrayList<float[]> expanded = new ArrayList<>();
        // Every four vertices become two triangles (0,1,2) and (0,2,3); 8 vertices yield 12, and a
        // trailing group of fewer than four is dropped.
        if (mode == GL11.GL_QUADS) {
            for (int base = 0; base + 3 < state.vertices.size(); base += 4)
                for (int offset : new int[]{0, 1, 2, 0, 2, 3})
                    expanded.add(state.vertices.get(base + offset));
            mode = GL11.GL_TRIANGLES;
        } else if (mode == GL11.GL_QUAD_STRIP) {
            // Strips advance by two vertices; 6 vertices give bases 0 and 2, each emitting (0,1,3)
            // and (0,3,2), for 12 vertices in total.
            for (int base = 0; base + 3 < state.vertices.size(); base += 2)
                for (int offset : new int[]{0, 1, 3, 0, 3, 2})
                    expanded.add(state.vertices.get(base + offset));
            mode = GL11.GL_TRIANGLES;
        } else {
            expanded.addAll(state.vertices);
            if (mode == GL11.GL_POLYGON) mode = GL11.GL_TRIANGLE_FAN;
        }
        // Pending vertices are cleared before the empty check, so a pair with no complete
        // primitive draws nothing and leaves no leftovers.
        state.vertices.clear();
        if (expanded.isEmpty()) return;
        // The current bindings are captured so the finally block can restore them even if a GL
        // call throws.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        try {
            if (state.vao == 0) {
                state.vao = GL30.glGenVertexArrays();
                state.vbo = GL15.glGenBuffers();
            }
            GL30.glBindVertexArray(state.vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, state.vbo);
            FloatBuffer data = BufferUtils.createFloatBuffer(expanded.size() * 12);
            for (float[] value : expanded) data.put(value);
            data.flip();
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STREAM_DRAW);
            int[] sizes = {3, 2, 4, 3};
            int[] offsets = {0, 3, 5, 9};
            for (int i = 0; i < sizes.length; i++) {
                GL20.glEnableVertexAttribArray(i);
                // The stride of 48 bytes is 12 floats of 4 bytes each; offsets are counted in
                // floats and scaled to bytes.
                GL20.glVertexAttribPointer(i, sizes[i], GL11.GL_FLOAT, false, 48, offsets[i] * 4L);
            }
            // A program bound by the caller is reused and fed only the matrix uniforms; the
            // built-in shader is used only when no program is bound.
            int program = previousProgram == 0 ? ensureProgram(state) : previousProgram;
            NativeCore.glUseProgram(program);
            matrices(program);
            // The texture-mode uniforms exist only in the built-in shader, so they are set only
            // when that shader is in use.
            if (previousProgram == 0) {
                GL20.glUniform1i(GL20.glGetUniformLocation(program, "replaceTexture"),
                        NativeCore.textureEnvironment() == GL11.GL_REPLACE ? 1 : 0);
                GL20.glUniform1i(GL20.glGetUniformLocation(program, "textured"), state.texture ? 1 : 0);
                GL20.glUniform1i(GL20.glGetUniformLocation(program, "image"), 0);
            }
            GL11.glDrawArrays(mode, 0, expanded.size());
        } finally {
            GL30.glBindVertexArray(previousVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
            GL20.glUseProgram(previousProgram);
        }
    }

    private NativeFixedFunction() {
    }
}
