/*
 * Routes a deferred fog pass through an extra float render target. begin attaches a width×height
 * RGBA32F texture as colour attachment 1 of the frame's world framebuffer, clears it to zero, and
 * sets the fogDeferred uniform to 1 in up to four scene programs. finish or cancel detaches the
 * texture and sets fogDeferred back to 0; finish then draws one full-screen triangle that reads
 * the texture as opaquePositions and blends over attachment 0. The active flag links the two
 * halves, so finish and cancel do nothing unless begin got as far as attaching. Uniform locations
 * are cached per program id and forgotten when ShaderPrograms.generation changes.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_COLOR;
import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_FILL;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_FRONT_AND_BACK;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_ONE;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_POLYGON_OFFSET_FILL;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_TEST;
import static org.lwjgl.opengl.GL11.GL_STENCIL_TEST;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_ZERO;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glColorMask;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glPolygonMode;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.glActiveTexture;
import static org.lwjgl.opengl.GL14.GL_FUNC_ADD;
import static org.lwjgl.opengl.GL14.glBlendFuncSeparate;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM;
import static org.lwjgl.opengl.GL20.glBlendEquationSeparate;
import static org.lwjgl.opengl.GL20.glDeleteProgram;
import static org.lwjgl.opengl.GL20.glDrawBuffers;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glUseProgram;
import static org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER;
import static org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT1;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE;
import static org.lwjgl.opengl.GL30.GL_RGBA32F;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glCheckFramebufferStatus;
import static org.lwjgl.opengl.GL30.glClearBufferfv;
import static org.lwjgl.opengl.GL30.glDeleteVertexArrays;
import static org.lwjgl.opengl.GL30.glFramebufferTexture2D;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;

/**
 * Creates and deletes its own texture, program and vertex array; the framebuffer comes from the
 * frame and is only borrowed, never deleted here.
 */
final class OpaqueFog implements AutoCloseable {
  private int width;
  private int height;
  /**
   * 0 means no texture is allocated; releaseTexture resets it together with width and height.
   */
  private int texture;
  /**
   * The frame's world framebuffer from the last begin, kept so cancel can rebind it before
   * detaching.
   */
  private int framebuffer;
  private int program;
  private int vao;
  /**
   * Starts at -1 so the first setFogDeferred normally sees a different generation and resets every
   * cached lookup.
   */
  private long generation = -1L;
  /**
   * Each program id paired with a location field records which program that location was looked up
   * in; setting the id to 0 forces a new glGetUniformLocation on next use.
   */
  private int baseProgram;
  private int baseFogDeferred;
  private int extraProgram;
  private int extraFogDeferred;
  /**
   * Set by groundCompanion; groundLookupProgram separately tracks which program groundFogDeferred
   * belongs to.
   */
  private int groundProgram;
  // Program whose uniform location is currently held in groundFogDeferred.
  private int groundLookupProgram;
  private int groundFogDeferred;
  /**
   * Set by prepassedCompanion; prepassLookupProgram tracks which program prepassFogDeferred
   * belongs to.
   */
  private int prepassProgram;
  // Program whose uniform location is currently held in prepassFogDeferred.
  private int prepassLookupProgram;
  private int prepassFogDeferred;
  /**
   * Draw buffer 0 keeps the scene colour and draw buffer 1 is the fog texture, which is why the
   * clear below targets index 1.
   */
  private static final int[] drawBuffers = {GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT1};
  /**
   * All zeros, so each begin clears every channel of the fog target to 0.
   */
  private static final float[] clearColor = new float[4];
  /**
   * True from the attach in begin until cancel or close.
   */
  private boolean active;

  /**
   * Four 32-bit floats per texel give 16 bytes; 1920×1080 gives 33,177,600. The long cast keeps
   * the product from overflowing int, and the result is 0 after releaseTexture.
   */
  long bytes() {
    return (long) width * height * 16;
  }

  String diagnostics() {
    return " opaqueFogBytes=" + bytes();
  }

  int program() {
    return program;
  }

  /**
   * When the ground program changes, clears the ground, base and extra lookup ids so the next
   * setFogDeferred fetches fogDeferred again for all three.
   */
  void groundCompanion(int ground) {
    if (groundProgram != ground) {
      groundProgram = ground;
      groundLookupProgram = extraProgram = baseProgram = 0;
    }
  }

  /**
   * Only the prepass lookup is invalidated here, unlike groundCompanion.
   */
  void prepassedCompanion(int prepasses) {
    if (prepassProgram != prepasses) {
      prepassProgram = prepasses;
      prepassLookupProgram = 0;
    }
  }

  /**
   * When fog is unavailable or the frame is not HDR, ends any active pass, frees the texture and
   * returns false. Otherwise it returns true with the fog target attached, and the pass must be
   * ended by finish or cancel.
   */
  boolean begin(
      FrameOutput frame, int width, int height, boolean available, int base, int extra)
      throws Exception {
    if (!available || !frame.hdr()) {
      cancel(base, extra);
      releaseTexture();
      return false;
    }
    // Program and vertex array are built once, on first use, and kept until close; shader loading
    // exceptions propagate to the caller.
    if (program == 0) {
      program = ShaderPrograms.program("image_output.vert", "opaque_fog.frag", "");
      vao = glGenVertexArrays();
    }
    // Texture work is done on unit 0. The previous active unit and its 2D binding are saved and
    // put back below, so the caller's texture state is unchanged.
    int oldActiveTexture = glGetInteger(GL_ACTIVE_TEXTURE);
    glActiveTexture(GL_TEXTURE0);
    int oldTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
    // Storage is reallocated only when there is none or the size differs from the last allocation.
    if (texture == 0 || this.width != width || this.height != height) {
      releaseTexture();
      texture = glGenTextures();
      this.width = width;
      this.height = height;
      glBindTexture(GL_TEXTURE_2D, texture);
      int oldBuffer = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
      // While a pixel-unpack buffer is bound, the 0L data argument is read as an offset into it.
      // Unbinding makes glTexImage2D only allocate storage, and the finally restores the caller's
      // buffer even if the call throws.
      glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
      try {
        glTexImage2D(
            GL_TEXTURE_2D, 0, GL_RGBA32F, width, height, 0, GL_RGBA, GL_FLOAT, 0L);
      } finally {
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, oldBuffer);
      }
      // Nearest filtering makes each fragment of the full-screen pass read a single texel as
      // written, with no mixing of neighbours.
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
    }
    glBindTexture(GL_TEXTURE_2D, oldTexture);
    glActiveTexture(oldActiveTexture);
    framebuffer = frame.world();
    glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
    glFramebufferTexture2D(
        GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT1, GL_TEXTURE_2D, texture, 0);
    // Set before the completeness check, so if it throws, a later cancel or finish still detaches
    // the texture and returns to a single draw buffer.
    active = true;
    glDrawBuffers(drawBuffers);
    if (glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
      throw new IllegalStateException("Incomplete opaque fog target");
    }
    glClearBufferfv(GL_COLOR, 1, clearColor);
    // The last program given fogDeferred stays current after begin returns.
    setFogDeferred(base, extra, true);
    return true;
  }

  /**
   * Writes value as 1 or 0 to fogDeferred in base, ground, prepass and extra, in that order,
   * skipping any id that is 0. Each write makes that program current.
   */
  private void setFogDeferred(int base, int extra, boolean value) {
    long context = ShaderPrograms.generation();
    // A new generation means any cached location may belong to a program that no longer exists, so
    // all four lookup ids are cleared.
    if (generation != context) {
      generation = context;
      prepassLookupProgram = groundLookupProgram = extraProgram = baseProgram = 0;
    }
    if (base != 0) {
      if (baseProgram != base) {
        baseProgram = base;
        baseFogDeferred = glGetUniformLocation(base, "fogDeferred");
      }
      glUseProgram(base);
      glUniform1i(baseFogDeferred, value ? 1 : 0);
    }
    if (groundProgram != 0) {
      if (groundLookupProgram != groundProgram) {
        groundLookupProgram = groundProgram;
        groundFogDeferred = glGetUniformLocation(groundProgram, "fogDeferred");
      }
      glUseProgram(groundProgram);
      glUniform1i(groundFogDeferred, value ? 1 : 0);
    }
    if (prepassProgram != 0) {
      if (prepassLookupProgram != prepassProgram) {
        prepassLookupProgram = prepassProgram;
        prepassFogDeferred = glGetUniformLocation(prepassProgram, "fogDeferred");
      }
      glUseProgram(prepassProgram);
      glUniform1i(prepassFogDeferred, value ? 1 : 0);
    }
    if (extra != 0) {
      if (extraProgram != extra) {
        extraProgram = extra;
        extraFogDeferred = glGetUniformLocation(extra, "fogDeferred");
      }
      glUseProgram(extra);
      glUniform1i(extraFogDeferred, value ? 1 : 0);
    }
  }

  /**
   * cancel runs after the current program, vertex array and active unit are captured, so the
   * glUseProgram calls it makes are undone in the finally. cancel leaves the world framebuffer
   * bound with only attachment 0 drawing, so the triangle lands in the scene colour.
   */
  void finish(int base, int extra) throws Exception {
    if (!active) return;
    int oldProgram = glGetInteger(GL_CURRENT_PROGRAM);
    int oldVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
    int oldActiveTexture = glGetInteger(GL_ACTIVE_TEXTURE);
    cancel(base, extra);
    glActiveTexture(GL_TEXTURE0);
    int oldTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
    // Depth, culling, stencil, scissor and alpha testing are turned off inside the pushed state,
    // so the triangle reaches every pixel; the pop restores them.
    GraphicsState.push(org.lwjgl.opengl.GL11.GL_ALL_ATTRIB_BITS);
    try {
      glDisable(GL_DEPTH_TEST);
      glDepthMask(false);
      glDisable(GL_CULL_FACE);
      GraphicsCapabilities.disableAlpha();
      glDisable(GL_POLYGON_OFFSET_FILL);
      glDisable(GL_STENCIL_TEST);
      glDisable(GL_SCISSOR_TEST);
      glEnable(GL_BLEND);
      // Colour becomes src + dst·(1 − srcAlpha), so the shader output acts as premultiplied. Alpha
      // uses ZERO, ONE, which leaves the target's alpha as it was.
      glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ZERO, GL_ONE);
      glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
      glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
      glColorMask(true, true, true, true);
      glUseProgram(program);
      glBindVertexArray(vao);
      glBindTexture(GL_TEXTURE_2D, texture);
      glUniform1i(glGetUniformLocation(program, "opaquePositions"), 0);
      // No attributes are set on vao here, so the three vertices take their positions from
      // image_output.vert alone.
      glDrawArrays(GL_TRIANGLES, 0, 3);
    } finally {
      GraphicsState.pop();
      glBindTexture(GL_TEXTURE_2D, oldTexture);
      glActiveTexture(oldActiveTexture);
      glBindVertexArray(oldVao);
      glUseProgram(oldProgram);
    }
  }

  /**
   * Undoes begin without compositing: detaches the fog texture, returns to one draw buffer and
   * clears fogDeferred, leaving the world framebuffer bound. When not active it does nothing, so
   * repeated calls are harmless.
   */
  void cancel(int base, int extra) {
    if (active) {
      glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
      glDrawBuffers(GL_COLOR_ATTACHMENT0);
      glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT1, GL_TEXTURE_2D, 0, 0);
      setFogDeferred(base, extra, false);
      active = false;
    }
  }

  private void releaseTexture() {
    if (texture != 0) {
      glDeleteTextures(texture);
    }
    texture = width = height = 0;
  }

  /**
   * Deletes the texture, program and vertex array and marks the pass inactive without detaching
   * the texture or resetting fogDeferred.
   */
  @Override
  public void close() {
    releaseTexture();
    if (program != 0) glDeleteProgram(program);
    if (vao != 0) glDeleteVertexArrays(vao);
    program = vao = 0;
    active = false;
  }
}
