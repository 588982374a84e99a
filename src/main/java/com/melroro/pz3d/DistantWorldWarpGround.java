/*
 * Builds and draws a flat ground mesh of nine nested square rings around the origin, shaded by the
 * warp ground shaders with an overview texture. mesh() produces 2D triangle vertices. program()
 * links the shaders and uploads the mesh on first use, binding the texture on every call. draw()
 * issues the draw, and reset() frees the GL objects so the next program() call rebuilds them.
 * program() must run before draw(), since it creates the vertex array.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class DistantWorldWarpGround {
  private static int program, vao, vbo, count;

  static float[] mesh() {
    var vertices = new ArrayList<Float>();
    for (int level = 0; level < 9; level++) {
      // Each level is a 64 by 64 grid of squares twice the size of the previous level's, 32 <<
      // level; level 8 squares are 8192 wide, so the mesh reaches 262144 from the origin.
      float step = 32 << level;
      for (int y = -32; y < 32; y++)
        for (int x = -32; x < 32; x++) {
          // Coarser levels leave out their central 32 by 32 squares, exactly the area the next
          // finer level covers.
          if (level > 0 && x >= -16
              && x < 16
              && y >= -16
              && y < 16) continue;
          float left = x * step, top = y * step, right = left + step, bottom = top + step;
          // Tiles bordering the finer ring split the shared edge at its midpoint
          // so it meets the finer ring's vertices.
          boolean splitRight = level > 0 && x == 16
              && y >= -16 && y < 16;
          boolean splitLeft = level > 0 && x == -17
              && y >= -16 && y < 16;
          boolean splitBottom = level > 0 && y == 16
              && x >= -16 && x < 16;
          boolean splitTop = level > 0 && y == -17
              && x >= -16 && x < 16;
          // Border tiles become a fan of four triangles around their center, one per edge, and
          // only the edge facing the hole is halved; e.g. a tile at y == 16 touches the hole along
          // its top edge, which splitBottom splits.
          if (!splitLeft && !splitRight && !splitTop && !splitBottom) {
            appendTriangle(vertices, left, top, right, top, right, bottom);
            appendTriangle(vertices, left, top, right, bottom, left, bottom);
            continue;
          }
          float centerX = (left + right) * 0.5f, centerY = (top + bottom) * 0.5f;
          appendSplitTriangle(vertices, centerX, centerY, left, top, right, top, splitBottom);
          appendSplitTriangle(vertices, centerX, centerY, right, top, right, bottom, splitLeft);
          appendSplitTriangle(vertices, centerX, centerY, right, bottom, left, bottom, splitTop);
          appendSplitTriangle(vertices, centerX, centerY, left, bottom, left, top, splitRight);
        }
    }
    float[] result = new float[vertices.size()];
    for (int index = 0; index < result.length; index++) result[index] = vertices.get(index);
    return result;
  }

  private static void appendSplitTriangle(List<Float> vertices, float centerX, float centerY,
      float x0, float y0, float x1, float y1, boolean split) {
    if (split) {
      float middleX = (x0 + x1) * 0.5f, middleY = (y0 + y1) * 0.5f;
      appendTriangle(vertices, centerX, centerY, x0, y0, middleX, middleY);
      appendTriangle(vertices, centerX, centerY, middleX, middleY, x1, y1);
    } else appendTriangle(vertices, centerX, centerY, x0, y0, x1, y1);
  }

  private static void appendTriangle(List<Float> vertices, float ax, float ay, float bx,
      float by, float cx, float cy) {
    vertices.add(ax);
    vertices.add(ay);
    vertices.add(bx);
    vertices.add(by);
    vertices.add(cx);
    vertices.add(cy);
  }

  static int program(int overviewTexture) throws IOException {
    if (program == 0) {
      program = DistantWorld.link(DistantWorld.shader("distant_warp_ground.vert"),
          DistantWorld.shader("distant_warp_ground.frag"));
      var mesh = mesh();
      // Two floats per vertex match attribute 0 with its 8-byte stride; each level past 0 yields
      // 6528 triangles, 5888 from plain squares and 640 from its 128 border squares.
      count = mesh.length / 2;
      var buffer = BufferUtils.createFloatBuffer(mesh.length).put(mesh).flip();
      vao = GL30.glGenVertexArrays();
      vbo = GL15.glGenBuffers();
      GL30.glBindVertexArray(vao);
      GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
      GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW);
      GL20.glEnableVertexAttribArray(0);
      GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 8, 0L);
    }
    GL20.glUseProgram(program);
    GL13.glActiveTexture(GL13.GL_TEXTURE1);
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, overviewTexture);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "overview"), 1);
    return program;
  }

  static void draw() {
    GL30.glBindVertexArray(vao);
    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, count);
  }

  static void reset() {
    if (program != 0) GL20.glDeleteProgram(program);
    if (vao != 0) GL30.glDeleteVertexArrays(vao);
    if (vbo != 0) GL15.glDeleteBuffers(vbo);
    program = vao = vbo = count = 0;
  }

  private DistantWorldWarpGround() {}
}
