/*
 * Renders the sky as one three-vertex draw with depth test and depth writes off, then draws the
 * stars over it. preload starts one background decode of the star catalog and the lunar albedo.
 * prepareCommon blocks on that decode and uploads the moon, whereas draw never waits and reports
 * moonReady 0 until the pixels arrive. GL handles are created lazily, with 0 meaning not yet
 * created, and the atmosphere lookup is re-uploaded only when the state hands over a different
 * table object.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR;
import static org.lwjgl.opengl.GL11.GL_REPEAT;
import static org.lwjgl.opengl.GL11.GL_RGB;
import static org.lwjgl.opengl.GL11.GL_RGB8;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.GL_TEXTURE1;
import static org.lwjgl.opengl.GL13.glActiveTexture;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1f;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glUniform2f;
import static org.lwjgl.opengl.GL30.GL_RGB16F;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;
import static org.lwjgl.opengl.GL30.glGenerateMipmap;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class Sky {
  private record MoonPixels(int width, int height, ByteBuffer pixels) {}

  /**
   * The sun and moon are drawn 4 and 6 times wider than 0.533° and 0.518°, giving 2.132° (0.0372
   * rad) and 3.108° (0.0542 rad).
   */
  static final float SUN_SCALE = 4f;
  static final float MOON_SCALE = 6f;
  static final float SUN_DIAMETER = (float) Math.toRadians(.533) * SUN_SCALE;
  static final float MOON_DIAMETER = (float) Math.toRadians(.518) * MOON_SCALE;
  private static int program, vao, atmosphereTexture, moonTexture;
  private static Atmosphere.Table atmosphereTable;
  /**
   * Volatile because the decode thread writes it and the render thread reads it; it is set back to
   * null after the upload, so the buffer is no longer held here.
   */
  private static volatile MoonPixels moonPixels;
  private static FutureTask<Void> moonDecodeTask;

  private Sky() {}

  /**
   * Synchronized, so only one decode thread is ever started and later calls return the same task.
   * A failure is logged and rethrown, so get() on the returned future throws ExecutionException.
   * The thread is a daemon and does not keep the JVM alive.
   */
  static synchronized Future<Void> preload() {
    if (moonDecodeTask == null) {
      moonDecodeTask =
          new FutureTask<>(
              () -> {
                try {
                  StarSky.catalog();
                  moonPixels = loadMoonPixels();
                } catch (Exception e) {
                  System.err.println("[pz3d] Moon texture decode failed: " + e);
                  throw e;
                }
                return null;
              });
      Thread thread = new Thread(moonDecodeTask, "PZ3D-moon-decode");
      thread.setDaemon(true);
      thread.start();
    }
    return moonDecodeTask;
  }

  /**
   * The on-screen diameter is the ratio of the half-angle tangents times the viewport height; e.g.
   * 0.0372 rad under a 60° field at 1080 px gives 0.0186 / 0.5774 × 1080 ≈ 34.8 px.
   */
  static float diameterPixels(
      float angularDiameterRadians, float nearPlaneRadians, int height) {
    float nearHeight =
        (float) (Math.tan(angularDiameterRadians / 2) / Math.tan(nearPlaneRadians / 2));
    return height * nearHeight;
  }

  static void prepareCommon(boolean hdr) throws Exception {
    if (program == 0) {
      program = ShadowMap.program("sky.vert", "sky.frag");
      vao = glGenVertexArrays();
    }
    // Blocks until the decode finishes and throws if it failed, unlike draw, which only polls.
    preload().get();
    if (moonTexture == 0 && moonPixels != null) {
      moonTexture = uploadMoonTexture(moonPixels);
      moonPixels = null;
    }
    CommonDrawPreparation.prepare(hdr, new CommonDrawPreparation.Draw("sky", program));
  }

  static void draw(Lighting.State state, Matrix4f view, Vector3f eye) throws Exception {
    if (program == 0) {
      long started = Telemetry.start();
      try {
        program = ShadowMap.program("sky.vert", "sky.frag");
        vao = glGenVertexArrays();
      } finally { Telemetry.time(Telemetry.Stage.SKY_PROGRAM, started); }
    }
    glBindVertexArray(vao);
    WorldAtmosphere.upload(
        program, state, eye.x, eye.y, eye.z, WorldAtmosphere.enabled());
    ShadowMap.uniform(program, "inverseViewProjection", new Matrix4f(view).invert());
    Lighting.vector(program, "eye", eye);
    Lighting.vector(program, "skyColor", state.sky());
    Lighting.vector(program, "sunDirection", state.sun());
    Lighting.vector(program, "moonDirection", state.moon());
    // The sun's z is clamped to 0, so a sun below the horizon gets the horizon transmission.
    Lighting.vector(program, "sunTransmission", Atmosphere.sun(Math.max(0, state.sun().z)));
    Atmosphere.Table currentAtmosphere = state.atmosphere();
    glUniform1i(
        glGetUniformLocation(program, "atmosphereEnabled"),
        currentAtmosphere == null ? 0 : 1);
    // The lookup table always uses unit 0 and the moon albedo uses unit 1, matching the
    // active-texture switches below.
    glUniform1i(glGetUniformLocation(program, "atmosphereLookup"), 0);
    // Non-blocking path: preload() only makes sure the decode has started; until moonPixels is
    // set, texture 0 stays bound and moonReady is 0.
    if (moonTexture == 0) {
      preload();
      MoonPixels decoded = moonPixels;
      if (decoded != null) {
        long started = Telemetry.start();
        try {
          moonTexture = uploadMoonTexture(decoded);
          moonPixels = null;
        } finally {
          Telemetry.time(Telemetry.Stage.SKY_MOON_UPLOAD, started);
        }
      }
    }
    glActiveTexture(GL_TEXTURE1);
    glBindTexture(GL_TEXTURE_2D, moonTexture);
    glUniform1i(glGetUniformLocation(program, "moonAlbedo"), 1);
    glUniform1i(glGetUniformLocation(program, "moonReady"), moonTexture == 0 ? 0 : 1);
    glActiveTexture(GL_TEXTURE0);
    if (currentAtmosphere != null) {
      if (atmosphereTexture == 0) atmosphereTexture = glGenTextures();
      glBindTexture(GL_TEXTURE_2D, atmosphereTexture);
      // The tables are compared by identity: a new table object triggers a 96×40 RGB16F re-upload,
      // while the same object reuses the texture as it stands.
      if (atmosphereTable != currentAtmosphere) {
        long started = Telemetry.start();
        try {
          glTexImage2D(
              GL_TEXTURE_2D, 0, GL_RGB16F, 96, 40, 0,
              GL_RGB, GL_FLOAT, currentAtmosphere.pixels());
          glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
          glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
          glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
          glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
          atmosphereTable = currentAtmosphere;
        } finally { Telemetry.time(Telemetry.Stage.SKY_ATMOSPHERE_UPLOAD, started); }
      }
    }
    glUniform2f(
        glGetUniformLocation(program, "angularRadius"), state.sunDiameter() / 2,
        state.moonDiameter() / 2);
    // solarRadius is a quarter of the sun's angular radius passed above.
    glUniform1f(glGetUniformLocation(program, "solarRadius"), state.sunDiameter() / 8);
    glUniform1f(glGetUniformLocation(program, "daylight"), state.daylight());
    Lighting.vector(program, "moonToSun", state.moonToSun());
    // Without depth test or depth writes, the sky neither hides nor is hidden, and the stars drawn
    // next layer over it; both settings are restored after the stars.
    glDisable(GL_DEPTH_TEST);
    glDepthMask(false);
    glDisable(GL_BLEND);
    long started = Telemetry.start();
    try { glDrawArrays(GL_TRIANGLES, 0, 3); }
    finally { Telemetry.time(Telemetry.Stage.SKY_DRAW, started); }
    StarSky.draw(state, view, eye);
    glDepthMask(true);
    glEnable(GL_DEPTH_TEST);
  }

  private static MoonPixels loadMoonPixels() throws Exception {
    try (InputStream raw = Sky.class.getResourceAsStream("/shaders/moon-lroc.rgb")) {
      if (raw == null) throw new IOException("Missing moon-lroc.rgb");
      DataInputStream input = new DataInputStream(raw);
      // DataInputStream reads both ints big-endian, and only 1024×512 is accepted.
      int width = input.readInt(), height = input.readInt();
      if (width != 1024 || height != 512) throw new IOException("Invalid lunar albedo dimensions");
      // A direct buffer so it can go to glTexImage2D; it holds 1024×512×3 = 1,572,864 bytes.
      ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 3);
      byte[] buffer = new byte[8192];
      while (pixels.hasRemaining()) {
        // Each read is capped to the space left, so the buffer never overflows, and a stream that
        // ends early raises EOFException.
        int read = input.read(buffer, 0, Math.min(buffer.length, pixels.remaining()));
        if (read < 0) throw new EOFException("Truncated lunar albedo");
        pixels.put(buffer, 0, read);
      }
      if (input.read() != -1) throw new IOException("Unexpected trailing lunar pixels");
      // flip sets the position to 0 and the limit to the bytes written, so GL reads the whole
      // image.
      return new MoonPixels(width, height, pixels.flip());
    }
  }

  /**
   * Leaves unit 1 active with the new texture bound; mipmaps are built because the minification
   * filter samples them.
   */
  private static int uploadMoonTexture(MoonPixels moon) {
    glActiveTexture(GL_TEXTURE1);
    int texture = glGenTextures();
    glBindTexture(GL_TEXTURE_2D, texture);
    glTexImage2D(
        GL_TEXTURE_2D, 0, GL_RGB8, moon.width(), moon.height(), 0, GL_RGB,
        GL_UNSIGNED_BYTE, moon.pixels());
    glGenerateMipmap(GL_TEXTURE_2D);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    return texture;
  }
}
