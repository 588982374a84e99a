/*
 * Builds line-segment vertex arrays (x, y, z per vertex, two vertices per segment) for the current
 * emitter preview and level markers, then draws them with one shader program, vertex array and
 * buffer. `draw` creates the GL objects on first use. It packs emitter guides, the floor
 * footprint, the inner boundary and the markers into one buffer, in that order, and draws each
 * range in its own colour. The static fields share the GL handles, the range sizes and the last
 * preview, ground and marker list, so the buffer is re-uploaded only when one of these inputs
 * changes.
 */
package com.melroro.pz3d;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the emitter preview guides and level emitter markers as overlay lines.
 */
final class EmitterDebugRenderer {
  /**
   * Zero means the program has not been built yet; `draw` creates `program`, `vao` and `vbo`
   * together when it sees zero.
   */
  private static int program;
  private static int vao;
  private static int vbo;
  /**
   * Last inputs the buffer was built from; `draw` compares against them to skip rebuilding.
   */
  private static Lights.Light cachedPreview;
  private static List<EmitterDebug.Marker> cachedMarkers = List.of();
  /**
   * Vertex index where marker vertices start, after the emitter, footprint and boundary ranges.
   */
  private static int markerVertexOffset;
  /**
   * Total vertices in the uploaded buffer, so `count - markerVertexOffset` is the marker range.
   */
  private static int count;
  private static int emitterVertexCount;
  private static int floorVertexCount;
  private static float cachedGround;

  /** Generates wireframe guide vertices for one point or spot emitter. */
  static float[] vertices(Lights.Light light) {
    return vertices(light, 0f);
  }

  /** Generates emitter guides with rays and the floor ring limited to the given ground plane. */
  static float[] vertices(Lights.Light light, float ground) {
    ArrayList<Float> out = new ArrayList<>();
    Vector3f position = new Vector3f(light.x(), light.y(), light.z());
    // Axis cross at the emitter, each arm reaching 0.12 either side of the position.
    for (int axis = 0; axis < 3; axis++) {
      Vector3f a = new Vector3f(position), b = new Vector3f(position);
      a.setComponent(axis, a.get(axis) - 0.12f);
      b.setComponent(axis, b.get(axis) + 0.12f);
      addSegment(out, a, b);
    }
    // Point light: one circle of the light radius around each axis, in 64 steps of PI/32 so the
    // ring closes at 2π.
    if (!light.spot()) {
      for (int axis = 0; axis < 3; axis++)
        for (int segment = 0; segment < 64; segment++) {
          Vector3f a = new Vector3f(position), b = new Vector3f(position);
          // The two axes other than `axis`, e.g. axis 0 gives 1 and 2, so the circle lies in the
          // YZ plane.
          int first = (axis + 1) % 3, second = (axis + 2) % 3;
          a.setComponent(first, a.get(first) + light.radius() * (float) cos(segment * Math.PI / 32));
          a.setComponent(second, a.get(second) + light.radius() * (float) sin(segment * Math.PI / 32));
          b.setComponent(first, b.get(first) + light.radius() * (float) cos((segment + 1) * Math.PI / 32));
          b.setComponent(second, b.get(second) + light.radius() * (float) sin((segment + 1) * Math.PI / 32));
          addSegment(out, a, b);
        }
    } else {
      // Spot light: build an orthonormal basis (axis, u, v) to sweep cone rims around the aim
      // direction.
      Vector3f axis = new Vector3f(light.dx(), light.dy(), light.dz()).normalize();
      // The reference vector is Z unless the axis is within about 25° of Z (|z| ≥ 0.9), where X is
      // used so the cross product does not collapse toward zero length.
      Vector3f u = new Vector3f(abs(axis.z) < 0.9f ? new Vector3f(0, 0, 1) : new Vector3f(1, 0, 0))
          .cross(axis).normalize();
      Vector3f v = new Vector3f(axis).cross(u);
      // inner and outer are full cone angles, halved here; outer 160 gives an 80° half-angle.
      double outerCone = toRadians(light.outer() * 0.5), innerCone = toRadians(light.inner() * 0.5);
      for (double cone : new double[] { outerCone, innerCone }) {
        for (int segment = 0; segment < 64; segment++) {
          Vector3f a = coneRimPoint(position, axis, u, v, light.radius(), cone, segment * Math.PI / 32, ground);
          Vector3f b =
              coneRimPoint(position, axis, u, v, light.radius(), cone, (segment + 1) * Math.PI / 32, ground);
          addSegment(out, a, b);
          // Every 8th of 64 segments also gets a spoke from the emitter, giving 8 spokes per cone.
          if (segment % 8 == 0) addSegment(out, position, a);
        }
      }
      addSegment(out, position, clipToCeiling(position, axis, light.radius(), ground));
      // Height of the emitter above the floor plane drawn 0.02 above ground.
      float planeDistance = position.z - ground - 0.02f;
      // The floor ring exists only when the range sphere reaches the plane from above; radius 5 at
      // height 3 gives a ring radius of √(25−9) = 4.
      if (planeDistance > 0f && planeDistance < light.radius()) {
        float previewRadius =
            (float) sqrt(light.radius() * light.radius() - planeDistance * planeDistance);
        float outerCos = (float) cos(outerCone);
        for (int segment = 0; segment < 64; segment++) {
          Vector3f a = new Vector3f(position.x
              + previewRadius * (float) cos(segment * Math.PI / 32),
              position.y + previewRadius * (float) sin(segment * Math.PI / 32),
              ground + 0.02f);
          Vector3f b = new Vector3f(position.x
              + previewRadius * (float) cos((segment + 1) * Math.PI / 32),
              position.y + previewRadius * (float) sin((segment + 1) * Math.PI / 32),
              ground + 0.02f);
          // A ring segment is kept only if both ends lie inside the outer cone, i.e. their
          // direction from the emitter has dot product ≥ cos(outer half-angle) with the axis.
          if (new Vector3f(a).sub(position).normalize().dot(axis) >= outerCos
              && new Vector3f(b).sub(position).normalize().dot(axis) >= outerCos)
            addSegment(out, a, b);
        }
      }
    }
    float[] result = new float[out.size()];
    for (int i = 0; i < result.length; i++) result[i] = out.get(i);
    return result;
  }

  /** Builds the ring where a sphere of the given radius meets the floor, limited to the cone for spot lights. */
  static float[] floorBoundary(Lights.Light light, float ground, float isoRadius) {
    ArrayList<Float> out = new ArrayList<>();
    float plane = ground + 0.02f;
    float verticalDistance = light.z() - plane;
    // Returns nothing when the radius is not positive or the sphere does not reach the plane; abs
    // makes this hold for emitters below the plane too.
    if (isoRadius <= 0f || abs(verticalDistance) >= isoRadius) return new float[0];
    Vector3f position = new Vector3f(light.x(), light.y(), light.z());
    Vector3f axis = new Vector3f(light.dx(), light.dy(), light.dz()).normalize();
    // Ring radius on the plane by Pythagoras; with edge 0.2 and radius 10, the `draw` boundary
    // call passes 8.
    float horizontal = (float) sqrt(isoRadius * isoRadius - verticalDistance * verticalDistance);
    float outerCos = (float) cos(toRadians(light.outer() * 0.5));
    for (int segment = 0; segment < 128; segment++) {
      Vector3f a = new Vector3f(light.x() + horizontal * (float) cos(segment * Math.PI / 64),
          light.y() + horizontal * (float) sin(segment * Math.PI / 64), plane);
      Vector3f b =
          new Vector3f(light.x() + horizontal * (float) cos((segment + 1) * Math.PI / 64),
              light.y() + horizontal * (float) sin((segment + 1) * Math.PI / 64), plane);
      // Point lights keep the whole ring; spot lights keep only segments inside the outer cone.
      if (!light.spot() || (new Vector3f(a).sub(position).normalize().dot(axis) >= outerCos
          && new Vector3f(b).sub(position).normalize().dot(axis) >= outerCos))
        addSegment(out, a, b);
    }
    // Spot lights also trace the part of the outer rim that `clipToCeiling` cut onto the plane:
    // segments with both ends within 1e-4 of it.
    if (light.spot()) {
      Vector3f u = new Vector3f(abs(axis.z) < 0.9f ? new Vector3f(0, 0, 1) : new Vector3f(1, 0, 0))
          .cross(axis).normalize();
      Vector3f v = new Vector3f(axis).cross(u);
      double outerCone = toRadians(light.outer() * 0.5);
      for (int segment = 0; segment < 128; segment++) {
        Vector3f a =
            coneRimPoint(position, axis, u, v, isoRadius, outerCone, segment * Math.PI / 64, ground);
        Vector3f b = coneRimPoint(
            position, axis, u, v, isoRadius, outerCone, (segment + 1) * Math.PI / 64, ground);
        if (abs(a.z - plane) < 1e-4f && abs(b.z - plane) < 1e-4f) addSegment(out, a, b);
      }
    }
    float[] result = new float[out.size()];
    for (int i = 0; i < result.length; i++) result[i] = out.get(i);
    return result;
  }

  /**
   * The direction is cos(cone)·axis + sin(cone)·(cos(angle)·u + sin(angle)·v), unit length because
   * the basis is orthonormal, then cut at the floor.
   */
  private static Vector3f coneRimPoint(Vector3f origin, Vector3f axis, Vector3f u, Vector3f v,
      float radius, double cone, double angle, float ground) {
    Vector3f direction = new Vector3f(axis).mul((float) cos(cone))
        .fma((float) (sin(cone) * cos(angle)), u)
        .fma((float) (sin(cone) * sin(angle)), v);
    return clipToCeiling(origin, direction, radius, ground);
  }

  // A downward ray from above the plane just over the ground ends at that plane.
  private static Vector3f clipToCeiling(Vector3f origin, Vector3f direction, float radius,
      float ground) {
    float distance = radius, ceiling = ground + 0.02f;
    // Clips only rays that start above the plane and point down; the −1e-5 limit avoids dividing
    // by a near-zero z. From z = 3 with direction z = −1, the plane is 2.98 away, so radius 5 ends
    // on the plane and radius 2 stops at 2.
    if (origin.z > ceiling && direction.z < -1e-5f)
      distance = Math.min(distance, (ceiling - origin.z) / direction.z);
    return new Vector3f(origin).fma(distance, direction);
  }

  /**
   * Appends both endpoints as six floats, matching the GL_LINES pairing used in `draw`.
   */
  private static void addSegment(List<Float> out, Vector3f a, Vector3f b) {
    for (Vector3f point : new Vector3f[] { a, b }) {
      out.add(point.x);
      out.add(point.y);
      out.add(point.z);
    }
  }

  /** Builds small axis crosses and rings for each marker. */
  static float[] markerVertices(List<EmitterDebug.Marker> markers) {
    ArrayList<Float> out = new ArrayList<>();
    for (EmitterDebug.Marker marker : markers) {
      Lights.Light light = marker.light();
      Vector3f position = new Vector3f(light.x(), light.y(), light.z());
      // For each axis: a 0.36-long line plus a 4-segment diamond in the plane of the other two
      // axes, so 15 segments and 30 vertices per marker.
      float size = 0.18f;
      for (int axis = 0; axis < 3; axis++) {
        addSegment(out, new Vector3f(position).setComponent(axis, position.get(axis) - size),
            new Vector3f(position).setComponent(axis, position.get(axis) + size));
        int first = (axis + 1) % 3, second = (axis + 2) % 3;
        for (int segment = 0; segment < 4; segment++) {
          double a = segment * Math.PI / 2, b = (segment + 1) * Math.PI / 2;
          addSegment(out,
              new Vector3f(position).setComponent(first, position.get(first) + size * (float) cos(a))
                  .setComponent(second, position.get(second) + size * (float) sin(a)),
              new Vector3f(position).setComponent(first, position.get(first) + size * (float) cos(b))
                  .setComponent(second, position.get(second) + size * (float) sin(b)));
        }
      }
    }
    float[] result = new float[out.size()];
    for (int i = 0; i < result.length; i++) result[i] = out.get(i);
    return result;
  }

  /** Draws the preview guides and markers as lines and restores the previous GL state. */
  static void draw(Matrix4f viewProjection, WorldMirror.Scene scene) throws Exception {
    Lights.Light preview = EmitterDebug.preview;
    List<EmitterDebug.Marker> markers = EmitterDebug.markers;
    // Nothing is drawn and no GL object is created until there is something to show.
    if (preview == null && markers.isEmpty()) return;
    if (program == 0) {
      program = Renderer.program("emitter_debug.vert", "emitter_debug.frag");
      vao = glGenVertexArrays();
      vbo = glGenBuffers();
    }
    // Saved so the finally block can put back whatever program, vertex array and buffer the caller
    // had bound.
    int previousProgram = glGetInteger(GL_CURRENT_PROGRAM), previousVao =
        glGetInteger(GL_VERTEX_ARRAY_BINDING), previousBuffer =
            glGetInteger(GL_ARRAY_BUFFER_BINDING);
    boolean wasDepth = glIsEnabled(GL_DEPTH_TEST), wasBlend = glIsEnabled(GL_BLEND),
        wasMask = glGetBoolean(GL_DEPTH_WRITEMASK);
    try {
      glUseProgram(program);
      WorldWarp.upload(program);
      glBindVertexArray(vao);
      glBindBuffer(GL_ARRAY_BUFFER, vbo);
      float ground = EmitterDebug.previewGround;
      // The preview is compared with equals, but the marker list by reference, so a new list
      // triggers a rebuild while in-place changes to the same list do not.
      if (!Objects.equals(preview, cachedPreview) || ground != cachedGround
          || markers != cachedMarkers) {
        float[] emitterVertices = preview == null ? new float[0] : vertices(preview, ground);
        float[] trueFootprint =
            preview == null ? new float[0] : floorBoundary(preview, ground, preview.radius());
        float[] boundary = preview == null ? new float[0]
            : floorBoundary(preview, ground, preview.radius() * (1f - preview.edge()));
        float[] markerVertices = markerVertices(markers);
        emitterVertexCount = emitterVertices.length / 3;
        floorVertexCount = trueFootprint.length / 3;
        // Buffer layout: [emitter | footprint | boundary | markers], each counted in vertices.
        markerVertexOffset = (emitterVertices.length + trueFootprint.length + boundary.length) / 3;
        float[] combined =
            new float[emitterVertices.length + trueFootprint.length + boundary.length
                + markerVertices.length];
        System.arraycopy(emitterVertices, 0, combined, 0, emitterVertices.length);
        System.arraycopy(trueFootprint, 0, combined, emitterVertices.length, trueFootprint.length);
        System.arraycopy(boundary, 0, combined, emitterVertices.length + trueFootprint.length,
            boundary.length);
        System.arraycopy(markerVertices, 0, combined, markerVertexOffset * 3, markerVertices.length);
        // Uploads to the vbo bound just above; GL_STREAM_DRAW since it is replaced whenever the
        // inputs change.
        glBufferData(GL_ARRAY_BUFFER, combined, GL_STREAM_DRAW);
        count = combined.length / 3;
        cachedPreview = preview;
        cachedGround = ground;
        cachedMarkers = markers;
      }
      glEnableVertexAttribArray(0);
      // Attribute 0 reads three floats per vertex with a 12-byte stride from the bound buffer.
      glVertexAttribPointer(0, 3, GL_FLOAT, false, 12, 0L);
      glUniformMatrix4fv(glGetUniformLocation(program, "viewProjection"), false,
          viewProjection.get(new float[16]));
      glUniform3f(
          glGetUniformLocation(program, "origin"), scene.ox(), scene.oy(), scene.oz());
      // Guides draw without a depth test so they stay visible through geometry; depth writes are
      // off for every range.
      glDisable(GL_DEPTH_TEST);
      glDisable(GL_BLEND);
      glDepthMask(false);
      int colorUniform = glGetUniformLocation(program, "guideColor");
      glUniform3f(colorUniform, 0.35f, 0.38f, 0.40f);
      glDrawArrays(GL_LINES, 0, emitterVertexCount);
      glUniform3f(colorUniform, 1.00f, 0.75f, 0.08f);
      glDrawArrays(GL_LINES, emitterVertexCount, floorVertexCount);
      glUniform3f(colorUniform, 0.10f, 0.85f, 1.00f);
      // The boundary range is whatever lies between the footprint and the markers.
      glDrawArrays(GL_LINES, emitterVertexCount + floorVertexCount,
          markerVertexOffset - emitterVertexCount - floorVertexCount);
      // Markers are depth-tested so geometry in front hides them.
      glEnable(GL_DEPTH_TEST);
      glUniform3f(colorUniform, 1.00f, 0.80f, 0.15f);
      glDrawArrays(GL_LINES, markerVertexOffset, count - markerVertexOffset);
    } finally {
      // Runs even if a GL call or shader load throws, so the caller's depth, blend, mask and
      // bindings are always restored.
      if (wasDepth)
        glEnable(GL_DEPTH_TEST);
      else
        glDisable(GL_DEPTH_TEST);
      if (wasBlend)
        glEnable(GL_BLEND);
      else
        glDisable(GL_BLEND);
      glDepthMask(wasMask);
      glUseProgram(previousProgram);
      glBindVertexArray(previousVao);
      glBindBuffer(GL_ARRAY_BUFFER, previousBuffer);
    }
  }

  /**
   * Static-only holder; never instantiated.
   */
  private EmitterDebugRenderer() {}
}
