/*
 * Draws chunk diagnostic markers as world-space wire boxes with fixed-pixel-size status panels
 * above them. draw saves the program, VAO and array-buffer bindings plus attribute state. It
 * lazily builds one shader and one interleaved VBO through initialize, and calls rebuildGeometry
 * only when the marker list reference changes or INTERVAL has elapsed. rebuildGeometry culls
 * markers against the frustum and keeps up to MAX_VISIBLE in their given order. It then writes
 * three consecutive vertex ranges (box lines, panel triangles, glyph lines), and draw uses their
 * counts as offsets. release deletes the GL objects and clears the cached list, so the next draw
 * rebuilds everything.
 */
package com.melroro.pz3d;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Отрисовка диагностических маркеров чанков. */
final class ChunkDebugDraw {
    /**
     * GL handles; a zero program marks the uninitialized state that initialize checks.
     */
    private static int program, vao, vbo, vpLocation, originLocation, viewportLocation;
    /**
     * Vertex counts of the three consecutive ranges in the VBO, in upload order; draw derives each
     * range's start from the counts before it.
     */
    private static int wireVertexCount, panelVertexCount, glyphVertexCount;
    private static final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    /**
     * Compared by reference with the incoming list to decide whether the uploaded geometry is
     * outdated.
     */
    private static List<ChunkDebug.Marker> drawnMarkers;
    private static long nextRebuildTime;

    /** Рёбра бокса парами углов; биты угла: 1 — X, 2 — Y, 4 — верх. */
    private static final int[][] boxEdgeIndices = {
            {0, 1}, {1, 3}, {3, 2}, {2, 0},
            {4, 5}, {5, 7}, {7, 6}, {6, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };
    /**
     * Each row holds x,y point pairs in pixels for one glyph; consecutive points form GL_LINES
     * segments, and rebuildGeometry places glyph n in panel slot n.
     */
    private static final float[][] glyphStrokes = {
            {0, 8, 0, 0, 0, 0, 4, 8, 4, 8, 4, 0},
            {0, 0, 0, 8, 0, 0, 2, 0, 2, 0, 4, 2, 4, 2, 4, 6, 4, 6, 2, 8, 2, 8, 0, 8},
            {0, 8, 0, 0, 0, 0, 2, 4, 2, 4, 4, 0, 4, 0, 4, 8},
            {4, 0, 0, 0, 0, 0, 0, 8, 0, 8, 4, 8, 4, 8, 4, 4, 4, 4, 2, 4},
            {0, 0, 0, 8, 0, 8, 4, 8}
    };

    /** Растущий буфер вершин: позиция, экранное смещение, цвет. */
    private static final class Vertices {
        /**
         * Nine floats per vertex (position xyz, pixel offset uv, colour rgba), matching the
         * 36-byte stride set in initialize.
         */
        float[] data = new float[32768];
        int size;

        /** Добавляет вершину из девяти float, при нехватке места удваивая буфер. */
        void add(float x, float y, float z, float u, float v,
                 float r, float g, float b, float a) {
            // One doubling always gives enough room, since the buffer starts at 32768 floats and a
            // vertex needs only 9.
            if (size + 9 > data.length) data = Arrays.copyOf(data, data.length * 2);
            data[size++] = x; data[size++] = y; data[size++] = z;
            data[size++] = u; data[size++] = v;
            data[size++] = r; data[size++] = g; data[size++] = b; data[size++] = a;
        }

        /** Добавляет экранный прямоугольник из двух треугольников. */
        void rect(float x, float y, float z, float u, float v, float width, float height,
                  float r, float g, float b, float a) {
            // Corner 0 is (u,v), 1 is (u+width,v), 2 is (u+width,v+height) and 3 is (u,v+height);
            // triangles 0-1-2 and 0-2-3 cover the rectangle with six vertices.
            for (int corner : new int[] {0, 1, 2, 0, 2, 3})
                add(x, y, z, u + (corner == 1 || corner == 2 ? width : 0),
                        v + (corner >= 2 ? height : 0), r, g, b, a);
        }
    }

    /** Рисует маркеры, сохраняя и восстанавливая GL-состояние. */
    static void draw(List<ChunkDebug.Marker> markers, Matrix4f viewProjection,
                     float originX, float originY, float originZ, int width, int height) {
        // An empty list returns before any GL call, so nothing is initialized and the previous
        // geometry stays cached.
        if (markers.isEmpty()) return;
        // These three bindings are restored by hand in finally, separately from
        // GraphicsState.push.
        int savedProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int savedVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int savedVbo = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
        try {
            initialize();
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            // Геометрия пересобирается при новом списке маркеров или по интервалу.
            long now = System.nanoTime();
            // The reference check works because ChunkDebug swaps its list only on rebuild; the
            // timer re-culls with a viewProjection at most INTERVAL old as the view changes.
            if (drawnMarkers != markers || now >= nextRebuildTime) {
                nextRebuildTime = now + ChunkDebug.INTERVAL;
                drawnMarkers = markers;
                rebuildGeometry(markers, viewProjection, originX, originY, originZ);
            }
            // With no marker inside the frustum nothing is drawn; finally still restores all
            // state.
            if (wireVertexCount == 0) return;
            matrixBuffer.clear();
            viewProjection.get(matrixBuffer);
            GL20.glUniformMatrix4fv(vpLocation, false, matrixBuffer);
            GL20.glUniform3f(originLocation, originX, originY, originZ);
            // The shader scales pixel offsets by this size, so it must equal the viewport set next
            // for panels to keep their pixel size.
            GL20.glUniform2f(viewportLocation, width, height);
            GL11.glViewport(0, 0, width, height);
            GraphicsCapabilities.disableAlpha();
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            // Depth writes are off, so markers never hide later drawing or each other.
            GL11.glDepthMask(false);
            GL11.glLineWidth(1.0f);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            GL11.glEnable(GL11.GL_BLEND);
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            // Colour is alpha-blended, while destination alpha uses ONE and ONE_MINUS_SRC_ALPHA.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Boxes are depth-tested with LEQUAL so terrain can hide them; panels and glyphs
            // follow with depth testing off, so they always show.
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDrawArrays(GL11.GL_LINES, 0, wireVertexCount);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            // Panels are drawn before glyphs so the glyph lines blend over the panel fill.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, wireVertexCount, panelVertexCount);
            GL11.glDrawArrays(GL11.GL_LINES, wireVertexCount + panelVertexCount,
                    glyphVertexCount);
        } finally {
            GraphicsState.pop();
            GL20.glUseProgram(savedProgram);
            GL30.glBindVertexArray(savedVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, savedVbo);
        }
    }

    /** Отбирает видимые маркеры и загружает в буфер рамки, панели и глифы. */
    private static void rebuildGeometry(List<ChunkDebug.Marker> markers,
                                        Matrix4f viewProjection,
                                        float originX, float originY, float originZ) {
        // Не более MAX_VISIBLE клеток, попавших во фрустум.
        var visibleMarkers = new ArrayList<ChunkDebug.Marker>(ChunkDebug.MAX_VISIBLE);
        // Boxes are tested in origin-relative coordinates, matching the shader, which applies
        // viewProjection to p minus origin.
        var frustum = new FrustumIntersection(viewProjection);
        for (var marker : markers) {
            // Порядок сортировки сохраняется, клетки вне фрустума пропускаются.
            float minX = marker.key().x() * 8;
            float minY = marker.key().y() * 8;
            if (!frustum.testAab(minX - originX, minY - originY, marker.low() - originZ,
                    minX + 8.0f - originX, minY + 8.0f - originY,
                    marker.high() - originZ)) continue;
            visibleMarkers.add(marker);
            // The loop stops at MAX_VISIBLE, so with markers sorted nearest first, only the
            // closest cells inside the frustum are drawn.
            if (visibleMarkers.size() == ChunkDebug.MAX_VISIBLE) break;
        }
        var vertices = new Vertices();
        // Each of the 12 edges emits its two corners as one line segment: corner bit 1 adds 8 on
        // X, bit 2 adds 8 on Y, bit 4 picks high over low. That gives 24 vertices per box, all
        // with zero pixel offset.
        for (var marker : visibleMarkers) for (var edge : boxEdgeIndices)
            for (var corner : edge) vertices.add(
                    marker.key().x() * 8
                            + ((corner & 1) == 0 ? 0 : 8),
                    marker.key().y() * 8
                            + ((corner & 2) == 0 ? 0 : 8),
                    (corner & 4) == 0 ? marker.low() : marker.high(),
                    0, 0, 0.9f, 0.65f, 0.22f, 0.38f);
        // After each phase, size/9 is the running vertex total, and earlier counts are subtracted
        // from it.
        wireVertexCount = vertices.size / 9;
        for (var marker : visibleMarkers) {
            float centerX = marker.key().x() * 8 + 4;
            float centerY = marker.key().y() * 8 + 4;
            // The panel sits 0.15 above the box top, and the glyphs below use the same height.
            float layerZ = marker.high() + 0.15f;
            // Смещения панели задаются в пикселях и переводятся шейдером,
            // поэтому её размер не зависит от расстояния.
            vertices.rect(centerX, centerY, layerZ, -41, -2, 82, 16, 0.025f, 0.04f, 0.05f, 0.85f);
            // The first cleared bit is highlighted as the stage the cell is waiting on, and later
            // cleared bits stay dim. Example: mask 0b00011 shows slots 0 and 1 in the passed
            // colour, slot 2 highlighted, and slots 3 and 4 dim.
            boolean foundLocationSignal = false;
            for (int bit = 0; bit < 5; bit++) {
                boolean enabled = (marker.mask() & (1 << bit)) != 0;
                float red;
                float green;
                float blue;
                if (enabled) { red = 0.16f; green = 0.40f; blue = 0.43f; }
                else if (!foundLocationSignal) {
                    foundLocationSignal = true;
                    red = 0.95f; green = 0.59f; blue = 0.16f;
                } else { red = 0.13f; green = 0.16f; blue = 0.18f; }
                // The slot for bit n starts at -39+16n and is 14 wide, so slot 4 ends at 39,
                // inside the panel.
                vertices.rect(centerX, centerY, layerZ, -39 + bit * 16, 0, 14, 12,
                        red, green, blue, 0.95f);
            }
        }
        panelVertexCount = vertices.size / 9 - wireVertexCount;
        // Glyph n is shifted to -34+16n and its y to 2+y, so its 0..4 by 0..8 strokes land inside
        // slot n.
        for (var marker : visibleMarkers) for (int glyph = 0; glyph < glyphStrokes.length; glyph++) {
            float[] stroke = glyphStrokes[glyph];
            for (int point = 0; point < stroke.length; point += 2) vertices.add(
                    marker.key().x() * 8 + 4,
                    marker.key().y() * 8 + 4,
                    marker.high() + 0.15f, -34 + glyph * 16 + stroke[point], 2 + stroke[point + 1],
                    0.9f, 0.94f, 0.96f, 1.0f);
        }
        glyphVertexCount = vertices.size / 9 - wireVertexCount - panelVertexCount;
        // Only the filled part of the array is uploaded, replacing the whole buffer store on each
        // rebuild.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, Arrays.copyOf(vertices.data, vertices.size),
                GL15.GL_STREAM_DRAW);
    }

    /** Компилирует программу и создаёт VAO/VBO при первом вызове. */
    private static void initialize() {
        // Runs once per program lifetime; after release zeroes program, the next draw compiles and
        // allocates again.
        if (program != 0) return;
        // The vertex shader adds the pixel offset after projection, scaled by 2/viewport and
        // multiplied by w so it survives the perspective divide; y is negated.
        int vertex = compileShader(GL20.GL_VERTEX_SHADER, "#version 460 core\n"
                + "layout(location=0)in vec3 p;layout(location=1)in vec2 offset;"
                + "layout(location=2)in vec4 tint;uniform mat4 vp;uniform vec3 origin;"
                + "uniform vec2 viewport;out vec4 color;"
                + "void main(){gl_Position=vp*vec4(p-origin,1);"
                + "gl_Position.xy+=vec2(offset.x,-offset.y)*2/viewport*gl_Position.w;"
                + "color=tint;}");
        // Starts at zero so finally can run even if fragment compilation throws; GL silently
        // ignores deleting shader 0.
        int fragment = 0;
        try {
            fragment = compileShader(GL20.GL_FRAGMENT_SHADER, "#version 460 core\n"
                    + "in vec4 color;out vec4 result;void main(){result=color;}");
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vertex);
            GL20.glAttachShader(program, fragment);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0)
                throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
        } finally {
            // The shaders are flagged for deletion once linking has been attempted; a linked
            // program keeps working without them.
            GL20.glDeleteShader(vertex);
            GL20.glDeleteShader(fragment);
        }
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL20.glEnableVertexAttribArray(0);
        // The layout matches Vertices: location 0 at byte 0, location 1 at byte 12, location 2 at
        // byte 20, stride 36.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 36, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 36, 12L);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(2, 4, GL11.GL_FLOAT, false, 36, 20L);
        vpLocation = GL20.glGetUniformLocation(program, "vp");
        originLocation = GL20.glGetUniformLocation(program, "origin");
        viewportLocation = GL20.glGetUniformLocation(program, "viewport");
    }

    /** Удаляет шейдер, если компиляция не удалась. */
    private static int compileShader(int type, String source) {
        // The source passes through GraphicsCapabilities.shader before it is compiled.
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, GraphicsCapabilities.shader(source));
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            var log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(log);
        }
        return shader;
    }

    /** Освобождает GL-ресурсы и сбрасывает собранную геометрию. */
    static void release() {
        // Handles are zeroed after deletion, so repeated calls while disabled delete nothing.
        if (program != 0) GL20.glDeleteProgram(program);
        if (vbo != 0) GL15.glDeleteBuffers(vbo);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        vbo = 0;
        vao = 0;
        program = 0;
        // Clearing drawnMarkers forces a geometry rebuild on the first draw after the next
        // initialize.
        drawnMarkers = null;
        glyphVertexCount = panelVertexCount = wireVertexCount = 0;
    }

    private ChunkDebugDraw() {}
}
