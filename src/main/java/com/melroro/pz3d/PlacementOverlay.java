/*
 * Builds and draws translucent box overlays for placement marks. mesh turns one mark's position,
 * size and style into flat xyz vertex arrays: edge pairs for lines and triangle triples for faces.
 * draw creates one shader program, vertex array and buffer on its first call and reuses them
 * afterwards. For every mark it re-uploads that shared buffer, drawing the faces first and then
 * the edges. It saves the GL state it changes beforehand and restores it in a finally block.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Builds and draws the placement cell or area overlay. */
final class PlacementOverlay {
  /**
   * Both arrays hold consecutive xyz triples; lines holds two vertices per edge for GL_LINES, and
   * faces holds three per triangle for GL_TRIANGLES.
   */
  record Mesh(float[] lines, float[] faces) {}

  static Mesh mesh(TopDownCursor.Mark mark) {
    // Returning two empty arrays makes drawVertices skip both draws for this mark.
    if (mark.style().cells() == PlacementTool.Cells.NONE) return new Mesh(new float[0], new float[0]);
    var x = mark.x();
    var y = mark.y();
    // The whole box is shifted 0.025 above the mark's z.
    var z = mark.z() + 0.025f;
    var width = mark.width();
    var depth = mark.depth();
    var height = mark.height();
    // Corners 0 to 3 go around the base rectangle in order, and corners 4 to 7 repeat them at z
    // plus height, so index i + 4 sits directly above index i.
    var c =
        new float[][] {
          {x, y, z},
          {x + width, y, z},
          {x + width, y + depth, z},
          {x, y + depth, z},
          {x, y, z + height},
          {x + width, y, z + height},
          {x + width, y + depth, z + height},
          {x, y + depth, z + height}
        };
    int[][] bottom = {{0, 1}, {1, 2}, {2, 3}, {3, 0}};
    int[][] vertical = {{4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
    var lines = new ArrayList<Float>();
    var faces = new ArrayList<Float>();
    // The base outline is always emitted: 4 edges × 2 vertices × 3 floats = 24 floats.
    for (var edge : bottom) for (var vertex : edge) for (var coordinate : c[vertex]) lines.add(coordinate);
    // VOLUME adds the top loop and the four uprights: 8 edges, 48 more floats, 72 in total.
    if (mark.style().cells() == PlacementTool.Cells.VOLUME) {
      for (var edge : vertical)
        for (var vertex : edge) for (var coordinate : c[vertex]) lines.add(coordinate);
    }
    if (mark.style().fillAlpha() > 0) {
      // BASE fills only the bottom quad; any other style that reaches here fills all six box
      // faces.
      int[][] quads =
          mark.style().cells() == PlacementTool.Cells.BASE
              ? new int[][] {{0, 1, 2, 3}}
              : new int[][] {{0, 1, 2, 3}, {4, 5, 6, 7}, {0, 1, 5, 4}, {1, 2, 6, 5}, {2, 3, 7, 6}, {3, 0, 4, 7}};
      for (var quad : quads) {
        // Each quad is split into triangles (0,1,2) and (0,2,3), giving 18 floats per quad, so a
        // full box gives 108.
        for (var vertex : new int[] {0, 1, 2, 0, 2, 3}) for (var coordinate : c[quad[vertex]]) faces.add(coordinate);
      }
    }
    return new Mesh(toFloatArray(lines), toFloatArray(faces));
  }

  private static float[] toFloatArray(List<Float> values) {
    var result = new float[values.size()];
    for (var index = 0; index < result.length; index++) result[index] = values.get(index);
    return result;
  }

  static void draw(List<TopDownCursor.Mark> marks, Matrix4f viewProjection, WorldMirror.Scene scene)
      throws Exception {
    if (marks.isEmpty()) return;
    // A program value of 0 means the GL objects have not been created yet, so they are built once
    // and then reused.
    if (program == 0) {
      program = Renderer.program("placement_cells.vert", "placement_cells.frag");
      vao = GL30.glGenVertexArrays();
      vbo = GL15.glGenBuffers();
    }
    // These saved values are written back in the finally block, so the caller's GL state is
    // returned even if drawing throws.
    var previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    var previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    var previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    var depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    var culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    var blending = GL11.glIsEnabled(GL11.GL_BLEND);
    var sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    var destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    var sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    var destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    try {
      GL20.glUseProgram(program);
      GL30.glBindVertexArray(vao);
      GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
      GL20.glUniformMatrix4fv(
          GL20.glGetUniformLocation(program, "viewProjection"), false, viewProjection.get(new float[16]));
      GL20.glUniform3f(
          GL20.glGetUniformLocation(program, "origin"), scene.ox(), scene.oy(), scene.oz());
      GL20.glEnableVertexAttribArray(0);
      // Attribute 0 reads tightly packed xyz floats, which matches the Mesh layout.
      GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 3 * Float.BYTES, 0L);
      // Depth writes and face culling are turned off and alpha blending is turned on while
      // overlays are drawn.
      GL11.glDepthMask(false);
      GL11.glDisable(GL11.GL_CULL_FACE);
      GL11.glEnable(GL11.GL_BLEND);
      GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
      // Meshes are rebuilt for each mark on every call; the faces use fillAlpha and the edges use
      // cellAlpha.
      for (var mark : marks) {
        var mesh = mesh(mark);
        var color = mark.color();
        GL20.glUniform4f(GL20.glGetUniformLocation(program, "tint"), color.r(), color.g(), color.b(), mark.style().fillAlpha());
        drawVertices(mesh.faces(), GL11.GL_TRIANGLES);
        GL20.glUniform4f(GL20.glGetUniformLocation(program, "tint"), color.r(), color.g(), color.b(), mark.style().cellAlpha());
        drawVertices(mesh.lines(), GL11.GL_LINES);
      }
    } finally {
      GL11.glDepthMask(depthMask);
      if (culling) GL11.glEnable(GL11.GL_CULL_FACE);
      else GL11.glDisable(GL11.GL_CULL_FACE);
      if (blending) GL11.glEnable(GL11.GL_BLEND);
      else GL11.glDisable(GL11.GL_BLEND);
      GL14.glBlendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
      GL20.glUseProgram(previousProgram);
      GL30.glBindVertexArray(previousVao);
      GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
    }
  }

  /**
   * Empty arrays are skipped; otherwise the shared buffer's contents are replaced, and the vertex
   * count is the number of floats divided by 3.
   */
  private static void drawVertices(float[] vertices, int mode) {
    if (vertices.length <= 0) return;
    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STREAM_DRAW);
    GL11.glDrawArrays(mode, 0, vertices.length / 3);
  }

  private static int program;
  private static int vao;
  private static int vbo;

  private PlacementOverlay() {}
}
