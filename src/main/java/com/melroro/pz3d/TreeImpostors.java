/*
 * Bakes far-tree impostors into per-atlas pairs of 2D texture arrays, one for color and one for
 * normals, and binds them for drawing. Each bake call renders a single layer through an
 * orthographic camera aimed at the tree, so filling an atlas takes LAYERS calls. Atlas.next tracks
 * that progress, and layers run face by face, with 32 views per face. The offscreen framebuffer,
 * its depth renderbuffer and the bake program are created on first use and shared by every atlas.
 * initialize must produce the draw program before bind uses it, and bind points the shader at one
 * face's block of layers.
 */
package com.melroro.pz3d;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/// Far-tree impostor atlas captured from eight azimuths at four fixed elevation tiers.
final class TreeImpostors {
  /**
   * Shared by every atlas: created on the first bake, with the target layers re-attached on each
   * call.
   */
  private static int framebuffer;
  /**
   * Sized SIZE×SIZE to match every atlas layer, so one depth buffer serves all bakes.
   */
  private static int depth;
  private static int bakeProgram;
  private static int program;

  /// Color and normal texture arrays plus per-face bake metadata.
  static final class Atlas {
    int color;
    int normal;
    /**
     * Index of the next layer to bake, from 0 up to LAYERS; layer n belongs to face n / VIEWS and
     * view n % VIEWS.
     */
    int next;
    /**
     * System.nanoTime of the bake call that finished the last layer; zero until then.
     */
    long readyAt;
    /**
     * Per-face orthographic half-size and look-at height, recorded during the bake and passed to
     * the draw shader by bind.
     */
    final float[] radius = new float[8];
    final float[] center = new float[8];

    /// True once every layer has been baked.
    boolean ready() {
      // 256 equals LAYERS: 8 azimuths × 4 tiers × 8 faces.
      return next == 256;
    }

    /// Fade-in progress over half a second after the atlas became ready.
    float arrival(long now) {
      // At 250 ms after readyAt this gives 0.5; it clamps to 1 after 500 ms.
      return ready() ? Math.clamp((now - readyAt) / 500_000_000f, 0f, 1f) : 0f;
    }

    /// Deletes the atlas textures and resets bake progress.
    void delete() {
      if (color != 0) GL11.glDeleteTextures(color);
      if (normal != 0) GL11.glDeleteTextures(normal);
      // Zeroed names make the next bake allocate fresh textures and restart at layer 0.
      color = normal = next = 0;
      readyAt = 0L;
    }
  }

  private TreeImpostors() {
  }

  static final int SIZE = 96;
  static final int AZIMUTHS = 8;
  static final int ELEVATIONS = 4;
  static final int VIEWS = AZIMUTHS * ELEVATIONS;
  static final int LAYERS = VIEWS * 8;
  /**
   * Two RGBA8 arrays at four bytes per texel each: 96 × 96 × 256 × 8 = 18,874,368 bytes per atlas.
   */
  static final long BYTES = (long) SIZE * SIZE * LAYERS * 8L;

  /// Links the impostor shader once and lets LightingExperiment adapt it.
  static int initialize() throws Exception {
    if (program == 0) program = ShadowMap.program("tree_impostor.vert", "tree_impostor.frag");
    // This runs on every call and its result replaces the stored program, so callers should use
    // the returned value or program().
    program = LightingExperiment.material(program, "tree_impostor.vert", "tree_impostor.frag");
    return program;
  }

  /// Converts an elevation tier to radians.
  static float elevation(int index) {
    // Tiers 0 to 3 give -30, 10, 50 and 90 degrees; tier 3 looks straight down.
    return (float) Math.toRadians(-30 + index * 40);
  }

  /// Half-size of the square that encloses the tree from every viewing azimuth.
  static float extent(float width, float height) {
    // Covers the width and half the height measured from the mid-height center, padded by 2%;
    // width 2 and height 6 give hypot(2, 3) × 1.02 ≈ 3.68.
    return (float) Math.hypot(width, height * 0.5f) * 1.02f;
  }

  private static int texture() {
    int name = GL11.glGenTextures();
    GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, name);
    // Allocates storage only, with no pixel data; the texture stays bound on the active unit, and
    // bake restores that unit's binding afterwards.
    GL12.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL11.GL_RGBA8, SIZE, SIZE, LAYERS, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
    GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
    GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
    GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
    GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    return name;
  }

  /// Rasterizes the next pending layer into the atlas and restores the previous GL state.
  static void bake(Atlas atlas, int vao, int indexCount, int indexType,
                   int tileArray, float width, float height) throws Exception {
    // Each call bakes at most one layer, so a finished atlas makes this a no-op.
    if (atlas.ready()) return;
    if (bakeProgram == 0) bakeProgram = ShadowMap.program("tree_bake.vert", "tree_bake.frag");

    int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    int previousRenderbuffer = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
    int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    // Unit 0 is selected first so the saved 2D and array bindings are the ones this bake
    // overwrites; the caller's unit is restored last in the finally block.
    GL13.glActiveTexture(GL13.GL_TEXTURE0);
    int previousTexture2d = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    int previousTextureArray = GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
    // Paired with pop in the finally block, which also runs when the framebuffer check throws.
    GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
    try {
      if (framebuffer == 0) {
        framebuffer = GL30.glGenFramebuffers();
        depth = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24, SIZE, SIZE);
      }
      if (atlas.color == 0) {
        atlas.color = texture();
        atlas.normal = texture();
      }

      // With next = 75, this gives face 2 and view 11, which is azimuth 3 (135 degrees) at tier 1
      // (10 degrees).
      int face = atlas.next / VIEWS;
      int view = atlas.next % VIEWS;
      float azimuth = (float) ((view % AZIMUTHS) * Math.PI * 2.0 / AZIMUTHS);
      float pitch = elevation(view / AZIMUTHS);
      float side = extent(width, height);
      float center = height * 0.5f;
      // Every view of a face rewrites these values, so they stay consistent only if each call for
      // that face passes the same width and height.
      atlas.radius[face] = side;
      atlas.center[face] = center;

      // Unit vector from the tree toward the camera, with Z up.
      Vector3f direction = new Vector3f((float) (Math.sin(azimuth) * Math.cos(pitch)),
        (float) (Math.cos(azimuth) * Math.cos(pitch)), (float) Math.sin(pitch));
      // Horizontal and perpendicular to direction, so the cross product gives a valid up vector
      // even at the 90-degree tier.
      Vector3f right = new Vector3f((float) Math.cos(azimuth), -(float) Math.sin(azimuth), 0f);
      Vector3f up = new Vector3f(right).cross(direction);
      // The eye sits 2 × side from the center, so the enclosing sphere spans depths side to 3 ×
      // side, inside the near/far range of 0.01 to 4 × side + 0.01.
      Matrix4f viewProjection = new Matrix4f()
        .ortho(-side, side, -side, side, 0.01f, side * 4f + 0.01f)
        .lookAt(new Vector3f(direction).mul(side * 2f).add(0f, 0f, center),
          new Vector3f(0f, 0f, center), up);

      GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
      // Color and normal both target layer next, which keeps each view's two images aligned.
      GL30.glFramebufferTextureLayer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, atlas.color, 0, atlas.next);
      GL30.glFramebufferTextureLayer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1, atlas.normal, 0, atlas.next);
      GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, depth);
      GL20.glDrawBuffers(new int[]{GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1});
      // When this throws, next is not advanced, so a later call retries the same layer.
      if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
        throw new IllegalStateException("Tree atlas framebuffer incomplete");

      GL11.glViewport(0, 0, SIZE, SIZE);
      GL11.glDisable(GL11.GL_SCISSOR_TEST);
      GL11.glDisable(GL11.GL_BLEND);
      GraphicsCapabilities.disableAlpha();
      // With culling off, triangles of either winding are rasterized.
      GL11.glDisable(GL11.GL_CULL_FACE);
      GL11.glDisable(GL11.GL_STENCIL_TEST);
      GL11.glEnable(GL11.GL_DEPTH_TEST);
      GL11.glDepthFunc(GL11.GL_LEQUAL);
      GL11.glDepthMask(true);
      GL11.glColorMask(true, true, true, true);
      // A transparent clear leaves zero alpha wherever the tree does not cover the layer.
      GL11.glClearColor(0f, 0f, 0f, 0f);
      GL11.glClearDepth(1.0);
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

      GL20.glUseProgram(bakeProgram);
      ShadowMap.uniform(bakeProgram, "viewProjection", viewProjection);
      GL20.glUniform3f(GL20.glGetUniformLocation(bakeProgram, "positionScale"), width, width, height);
      GL20.glUniform4f(GL20.glGetUniformLocation(bakeProgram, "bakeView"),
        direction.x, direction.y, direction.z, side);
      GL20.glUniform1f(GL20.glGetUniformLocation(bakeProgram, "centerHeight"), center);
      GL20.glUniform1i(GL20.glGetUniformLocation(bakeProgram, "tex"), 0);
      // The tile texture goes on unit 0, which matches the tex sampler set above.
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, tileArray);
      GL30.glBindVertexArray(vao);
      GL11.glDrawElements(GL11.GL_TRIANGLES, indexCount, indexType, 0L);
      atlas.next++;
      // The completion time is recorded once, which starts the arrival fade.
      if (atlas.ready()) atlas.readyAt = System.nanoTime();
    } finally {
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
      GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, previousRenderbuffer);
      GL30.glBindVertexArray(previousVao);
      GL20.glUseProgram(previousProgram);
      // Popped before the texture bindings are restored, so those saved bindings are applied last.
      GraphicsState.pop();
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture2d);
      GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, previousTextureArray);
      GL13.glActiveTexture(previousUnit);
    }
  }

  /// Returns the impostor shader program.
  static int program() {
    return program;
  }

  /// Installs the impostor shader, its uniforms and the atlas textures.
  static void bind(Atlas atlas, int face, WorldMirror.Scene scene, Matrix4f viewProjection,
                   Vector3f viewDirection, Vector3f eye, boolean orthographic, TreeEnvironment.State state) {
    // Needs a program from initialize; otherwise this binds program 0.
    GL20.glUseProgram(program);
    ShadowMap.uniform(program, "viewProjection", viewProjection);
    GL20.glUniform3f(GL20.glGetUniformLocation(program, "meshOrigin"), scene.ox(), scene.oy(), scene.oz());
    GL20.glUniform3f(GL20.glGetUniformLocation(program, "eye"), eye.x, eye.y, eye.z);
    GL20.glUniform3f(GL20.glGetUniformLocation(program, "viewDirection"), viewDirection.x, viewDirection.y, viewDirection.z);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "orthographic"), orthographic ? 1 : 0);
    // The third component is the first layer of this face's block (face × 32); radius and center
    // come from that face's bake.
    GL20.glUniform3f(GL20.glGetUniformLocation(program, "atlasShape"),
      atlas.radius[face], atlas.center[face], face * VIEWS);
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "treeMonth"), state.month());
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "treeSnow"), state.snow());
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "treeMaterial"), 1);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "atlasColor"), 0);
    // Normals are bound on unit 8 and color on unit 0, and unit 0 is left active on return.
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "atlasNormal"), 8);
    GL13.glActiveTexture(GL13.GL_TEXTURE8);
    GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, atlas.normal);
    GL13.glActiveTexture(GL13.GL_TEXTURE0);
    GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, atlas.color);
  }
}
