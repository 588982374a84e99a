/*
 * Holds one preview's decoded model and its renderer, queues drawing onto the game's sprite
 * renderer, and keeps the PreviewMemory counters in step. decoded builds the renderer once. render
 * queues at most one draw at a time and skips when the view and settings are unchanged. The queued
 * drawer renders the model, copies the framebuffer into a SIZE×SIZE texture and records the view
 * it drew. close retires the scene and frees everything on the render context. Flags and results
 * shared with the render thread are volatile.
 */
package com.melroro.pz3d;

import java.nio.ByteBuffer;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

import zombie.core.SpriteRenderer;
import zombie.core.opengl.RenderThread;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureDraw;
import zombie.core.textures.TextureID;

/** Renders one decoded model asset into a square preview texture. */
final class AssetPreviewScene {
  /**
   * The texture is RGBA, so it counts 512 * 512 * 4 = 1,048,576 bytes of GPU memory.
   */
  static final int SIZE = 512;
  volatile ModelAsset.Data data;
  volatile Texture texture;
  /**
   * retired is set by close; queued is true from queueing a draw until the drawer finishes.
   */
  volatile boolean retired, queued, missing;
  /**
   * A non-empty error stops all further renders.
   */
  volatile String error = "";
  // Renders into its own framebuffer; the result is copied into texture on the render thread.
  private volatile ModelSceneRenderer scene;
  /**
   * gpuBytes is the amount last reported to PreviewMemory.gpu; updates send only the difference.
   */
  private long gpuBytes, cpuBytes;
  // NaN forces the first draw; afterwards only a changed view or settings redraws.
  private float lastYaw = Float.NaN, lastPitch, lastZoom;
  private FrameOutput.Settings lastSettings;
  private static final Lighting.State lighting = new Lighting.State(
      new Vector3f(0.35f, 0.25f, 0.90f).normalize(), new Vector3f(0.75f),
      new Vector3f(0.18f), new Vector3f(0.30f, 0.45f, 0.70f), 1f, 12f);
  private static final WorldAtmosphere.Snapshot atmosphere =
      new WorldAtmosphere.Snapshot(new WorldAtmosphere.Weather(0.000125f, 0f, 0f, null,
          FogBanks.snapshot(0f)), 0f);
  /**
   * Balanced by the decrement in close's render-thread task.
   */
  AssetPreviewScene() { PreviewMemory.scenes.incrementAndGet(); }

  synchronized void decoded(ModelAsset.Data decoded) {
    // After close, decoded data is dropped without being counted.
    if (retired) return;
    // Rejecting this way leaves cpuBytes and PreviewMemory.decoded balanced.
    if (scene != null) throw new IllegalStateException("Preview already decoded");
    var built = new ModelSceneRenderer(decoded);
    cpuBytes = built.cpuBytes;
    PreviewMemory.decoded.addAndGet(cpuBytes);
    // Publish only a fully accounted renderer.
    data = decoded;
    scene = built;
  }

  private void updateGpuBytes(long bytes) {
    PreviewMemory.gpu.addAndGet(bytes - gpuBytes);
    gpuBytes = bytes;
  }

  void render(float yaw, float pitch, float zoom) {
    var settings = ImageSettings.current;
    if (retired || queued || scene == null || !error.isEmpty()
        || texture != null && yaw == lastYaw && pitch == lastPitch && zoom == lastZoom
            && settings.equals(lastSettings))
      return;
    // Set before queueing, so calls made before the drawer runs return early instead of stacking
    // draws.
    queued = true;
    SpriteRenderer.instance.drawGeneric(new TextureDraw.GenericDrawer() {
      @Override public void render() {
        try {
          if (retired) {
            return;
          }
          try (var surface = new SurfaceState()) {
            var renderer = scene;
            // When the renderer is missing or stage returns false, nothing is drawn and the last
            // view is not recorded, so the next render call queues again.
            if (renderer == null || !renderer.stage(new UploadBudget(2_000_000, 2 << 20)))
              return;
            var eye = eye(renderer.cx, renderer.cy, renderer.cz, renderer.radius, yaw, pitch, zoom);
            // The camera orbits the model's bounding center.
            renderer.render(new ModelSceneRenderer.View(camera(renderer.cx, renderer.cy,
                renderer.cz, renderer.radius, yaw, pitch, zoom), eye,
                lighting, List.of(), atmosphere, settings, true, new Vector3f(), true), SIZE, SIZE);
            // The texture is created lazily on the first draw that gets this far.
            if (texture == null)
              texture = new Texture(new TextureID(SIZE, SIZE,
                  ByteBuffer.allocate(SIZE * SIZE * 4)), "pz3d-asset-scene");
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, renderer.framebuffer());
            // Copy the renderer's first color attachment into the preview texture.
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getID());
            // Copies the full SIZE×SIZE area from the framebuffer origin into the texture's
            // origin.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, SIZE, SIZE);
            lastYaw = yaw; lastPitch = pitch; lastZoom = zoom; lastSettings = settings;
          }
        } catch (Exception e) {
          // Any failure is kept as text, which then blocks further renders.
          error = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
          var rendered = scene;
          // The GPU total is the renderer's bytes plus 1,048,576 for the texture once it exists.
          // This runs even after an early return.
          if (rendered != null)
            updateGpuBytes(rendered.gpuBytes() + (texture == null ? 0 : SIZE * SIZE * 4L));
          // Cleared in finally so that a failed or skipped draw never blocks later renders.
          queued = false;
        }
      }
      @Override public void postRender() {}
    });
  }

  /**
   * Places the eye on a sphere around the center with Z up. For radius 1, zoom 2, yaw 0 and pitch
   * 0, the distance is 1 * (1 + 1) = 2, giving an eye at (cx + 2, cy, cz).
   */
  static Vector3f eye(float cx, float cy, float cz, float radius, float yaw, float pitch, float zoom) {
    float yawRad = (float) Math.toRadians(yaw), pitchRad = (float) Math.toRadians(pitch);
    // Distance grows with the radius and shrinks as zoom increases.
    float distance = radius * (1f + 2f / zoom);
    return new Vector3f(cx + distance * (float) Math.cos(pitchRad) * (float) Math.cos(yawRad),
        cy + distance * (float) Math.cos(pitchRad) * (float) Math.sin(yawRad),
        cz + distance * (float) Math.sin(pitchRad));
  }

  static Matrix4f camera(float cx, float cy, float cz, float radius, float yaw, float pitch, float zoom) {
    // The near plane is radius * 0.01, and the far plane distance + 2 * radius lies beyond the
    // model's far side at distance + radius. For radius 1 and zoom 2 that gives 0.01 and 4.
    float distance = radius * (1f + 2f / zoom);
    Matrix4f view = new Matrix4f().lookAt(eye(cx, cy, cz, radius, yaw, pitch, zoom),
        new Vector3f(cx, cy, cz), new Vector3f(0, 0, 1));
    // 45° field of view with Y flipped.
    return new Matrix4f().perspective((float) Math.toRadians(45), 1f,
        radius * 0.01f, distance + radius * 2f).scale(1f, -1f, 1f).mul(view);
  }

  private static int groundMaterial() throws Exception { return ShaderPrograms.material("ground.vert", "ground.frag", false); }

  // Marks the scene retired and releases its GPU resources and memory accounting on the render thread.
  synchronized void close() {
    // A second close does nothing, so the counters are released only once.
    if (retired) return;
    retired = true;
    // Counts pending cleanups until the render thread has run this one.
    PreviewMemory.retirements.incrementAndGet();
    // GL objects must be destroyed on the render context, so cleanup is queued there.
    RenderThread.queueInvokeOnRenderContext(() -> {
      try {
        var renderer = scene;
        scene = null;
        if (renderer != null) renderer.close();
        data = null;
        if (texture != null) { texture.destroy(); texture = null; }
        // Setting the GPU bytes to zero subtracts whatever this scene last reported.
        updateGpuBytes(0);
        PreviewMemory.decoded.addAndGet(-cpuBytes);
        cpuBytes = 0;
        PreviewMemory.scenes.decrementAndGet();
      } finally { PreviewMemory.retirements.decrementAndGet(); }
    });
  }
}
