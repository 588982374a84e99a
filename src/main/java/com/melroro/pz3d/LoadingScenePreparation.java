/*
 * Prepares the player's destination scene during loading. The constructor seeds a camera pose from
 * the player and starts destination loading. poll is then called repeatedly: it pumps world
 * loading, first advances initial uploads and later draws one detached frame, queuing a
 * render-context task only when none is pending. Errors from those tasks are kept in failure and
 * rethrown by the next poll, and close stops further work and releases the frame's lease on the
 * render context.
 */
package com.melroro.pz3d;

import java.util.concurrent.atomic.AtomicBoolean;

import zombie.characters.IsoPlayer;
import zombie.core.opengl.RenderSettings;
import zombie.core.opengl.RenderThread;

final class LoadingScenePreparation implements AutoCloseable {
  private final WorldMirror world;
  private final IsoPlayer player;
  private final Controller pose = new Controller();
  private final AtomicBoolean drawPending = new AtomicBoolean();
  private final long destination;
  private Renderer.Frame frame;
  private volatile Throwable failure;
  private volatile boolean closed;
  private long nextLogTime;

  LoadingScenePreparation(WorldMirror world, IsoPlayer player) {
    this.world = world;
    this.player = player;
    pose.x = player.getX();
    pose.y = player.getY();
    pose.z = player.getZ() * 2.44949f;
    RenderSettings.getInstance().update();
    pose.yaw = (float) Math.atan2(player.getForwardDirection().y, player.getForwardDirection().x);
    WorldFastTrack.beginLoading(world, pose.x, pose.y, pose.z);
    destination = WorldFastTrack.destination();
  }

  /**
   * Returns true once the destination reports ready; throws after a render-context failure or
   * after close. Logs status at most every two seconds.
   */
  boolean poll() {
    if (failure != null) throw new IllegalStateException("Loading destination failed", failure);
    if (closed) throw new IllegalStateException("Loading destination is closed");
    world.pollLoading();
    world.update(pose.x, pose.y, pose.z, false, 2305843009213693951L);
    long now = System.nanoTime();
    if (now >= nextLogTime) {
      nextLogTime = now + 2_000_000_000L;
      System.out.println("[pz3d] Loading destination wait " + world.loadingStatus()
          + " draw_queued=" + drawPending.get() + " captured=" + (frame != null) + world.loadingWorkStatus());
    }
    if (WorldFastTrack.loadingReady(destination)) return true;
    if (!world.uploads().initialAvailable()) return false;
    if (frame == null) {
      // Until native dependencies are ready, only upload work is queued.
      if (!world.loadingNativeReady()) {
        if (drawPending.compareAndSet(false, true))
          RenderThread.invokeOnRenderContext(() -> {
            try {
              if (!closed) world.uploads().advance(world.scene());
            } catch (Throwable ex) {
              failure = ex;
            } finally {
              drawPending.set(false);
            }
          });
        return false;
      }
      // The frame is built once and detached, then redrawn on later polls.
      frame = new Renderer.Frame(world.scene(), pose, player, true);
      frame.detach();
    }
    frame.loadingDependenciesReady = world.loadingNativeReady();
    // A local copy keeps the queued task's frame even after close clears the field.
    Renderer.Frame destinationFrame = frame;
    if (drawPending.compareAndSet(false, true)) RenderThread.invokeOnRenderContext(() -> {
      try {
        // Skips drawing once closed or once this destination no longer owns loading.
        if (closed || !WorldLoading.ownsDestination(destination)) return;
        destinationFrame.draw(false);
        if (Main.failed()) throw new IllegalStateException("Destination renderer failed");
      } catch (Throwable ex) {
        failure = ex;
      } finally {
        drawPending.set(false);
      }
    });
    return WorldFastTrack.loadingReady(destination);
  }

  @Override
  public void close() {
    // Repeated calls do nothing.
    if (closed) return;
    closed = true;
    Renderer.Frame destinationFrame = frame;
    frame = null;
    if (destinationFrame != null)
      RenderThread.invokeOnRenderContext(() -> destinationFrame.lease().release());
  }
}
