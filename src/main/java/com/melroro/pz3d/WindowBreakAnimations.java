/*
 * Plays a glass-shatter animation when a watched native window turns smashed. Per-window State
 * objects, kept in a weak map, compare each observation with the previous smashed flag. On the
 * intact-to-smashed transition they start a Clock and build an Effect, which compiles the broken
 * window plus one animated placement per clip Piece. Clips are read lazily from gzip payloads
 * listed in a bundled catalog and cached per prefix, and Flight moves each piece from its frame-0
 * pose to the pose sampled at the clock's progress. refreshEffects publishes the still-visible
 * effects as an immutable list.
 */
package com.melroro.pz3d;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;

import zombie.characters.IsoPlayer;
import zombie.iso.objects.IsoWindow;

final class WindowBreakAnimations {
  private static final String ASSET_ROOT = "/authoring/window-break/";
  /**
   * Caches the inverse of the piece's frame-0 pose so that pose() can cancel the rest pose already
   * in a placement's transform and substitute the pose at the current progress.
   */
  record Flight(Piece piece, boolean north, int side, Matrix4fc inverse) {
    Flight(Piece piece, boolean north, int side) {
      this(piece, north, side, piece.pose(0F, north, side).invert());
    }
    /**
     * Builds closed.transform × inverse × pose(local); for a placement made by place(), whose
     * transform is translation × pose(0), this reduces to translation × pose(local), so at local 0
     * the piece sits exactly where it was placed.
     */
    ModelAsset.Placement pose(ModelAsset.Placement closed, float local) {
      return new ModelAsset.Placement(closed.asset(), new Matrix4f(closed.transform()).mul(inverse)
        .mul(piece.pose(local, north, side)), 0F, 1, false, closed.boundary(), closed.author(), closed.owner(),
        closed.control(), null);
    }
  }
  /**
   * One fragment of a clip: four oriented mesh variants plus a pose track of frames entries of
   * seven floats each, which pose() reads as along, across, height and a quaternion x, y, z, w.
   */
  static final class Piece {
    final ModelAsset[] assets = new ModelAsset[4];
    final float[] poses;
    final int fps;
    final int frames;
    /**
     * Vertices come in 8-float records; the first three floats are treated as a position and the
     * next three as a normal, and both are transformed per variant.
     */
    Piece(boolean shard, float[] vertices, float[] poses, int fps, int frames, ModelAsset.Material material,
      Map<ModelAsset.Material, ModelAsset.Raster> rasters, Map<ModelAsset.Raster, ModelTexture> textures) {
      this.poses = poses;
      this.fps = fps;
      this.frames = frames;
      // The raster map is shared by every piece of one clip, so each material is tinted once.
      var raster = rasters.computeIfAbsent(material, value -> ModelAsset.tintPbr(value.image(), value.r(),
        value.g(), value.b(), value.alpha()));
      // Bit 0 of variant negates the second coordinate of position and normal; bit 1 clear
      // exchanges the first two coordinates after that. Variant 0 leaves the mesh unchanged, 1
      // mirrors it, 2 exchanges axes, and 3 negates then exchanges.
      for (var variant = 0; variant < 4; variant++) {
        var swap = (variant & 2) == 0;
        var reverse = (variant & 1) == 0 ? 1F : -1F;
        var local = vertices.clone();
        for (var offset = 0; offset < local.length; offset += 8) {
          local[offset + 1] *= reverse;
          local[offset + 4] *= reverse;
          if (!swap) {
            var value = local[offset];
            local[offset] = local[offset + 1];
            local[offset + 1] = value;
            value = local[offset + 3];
            local[offset + 3] = local[offset + 4];
            local[offset + 4] = value;
          }
        }
        // The product is negative for variants 1 and 2, which are reflections, so the second and
        // third vertex of each 24-float triangle are exchanged to keep the winding consistent;
        // variant 3 is a rotation and keeps its order.
        if (reverse * (swap ? 1F : -1F) < 0F)
          for (var offset = 0; offset < local.length; offset += 24)
            for (var component = 0; component < 8; component++) {
              var value = local[offset + 8 + component];
              local[offset + 8 + component] = local[offset + 16 + component];
              local[offset + 16 + component] = value;
            }
        ModelAsset.Surface surface = null;
        if (shard) {
          // Shard surfaces use 10 floats per vertex: position in slots 0–2, normal in 5–7, slots 3
          // and 4 left at zero, and fixed values in 8 and 9.
          var surfaceData = new float[local.length / 8 * 10];
          for (int source = 0, target = 0; source < local.length; source += 8, target += 10) {
            System.arraycopy(local, source, surfaceData, target, 3);
            System.arraycopy(local, source + 3, surfaceData, target + 5, 3);
            surfaceData[target + 8] = -1F;
            surfaceData[target + 9] = 0x12;
          }
          surface = new ModelAsset.Surface(surfaceData, 8, 0);
        }
        assets[variant] = new ModelAsset(new ModelAsset.Data(List.of(new ModelAsset.Part(local, material,
          raster, surface))), textures);
      }
    }
    /**
     * North with side 1 maps to variant 0 and north with side −1 to variant 1; the other
     * orientation maps to 2 or 3 the same way, matching the transforms pose() applies.
     */
    ModelAsset asset(boolean north, int side) {
      return assets[(north ? 0 : 2) + (side == 1 ? 0 : 1)];
    }
    /**
     * Samples the track at progress local, clamped to 0–1. With 5 frames at local 0.6, frame is
     * 2.4, so offsets 14 and 21 are blended with fraction 0.4; at local 1 both indices are the
     * last frame, so no read passes the array.
     */
    Matrix4f pose(float local, boolean north, int side) {
      var frame = Math.clamp(local, 0F, 1F) * (frames - 1);
      var first = (int) frame * 7;
      var second = Math.min((int) frame + 1, frames - 1) * 7;
      var fraction = frame - (int) frame;
      var rotation = new Quaternionf(poses[first + 3], poses[first + 4], poses[first + 5], poses[first + 6])
        .slerp(new Quaternionf(poses[second + 3], poses[second + 4], poses[second + 5], poses[second + 6]),
        fraction);
      var along = poses[first] + (poses[second] - poses[first]) * fraction;
      // When side is −1, the across offset is mirrored about the frame-0 across value, so the
      // piece still starts at rest and flies to the other side.
      var across = poses[1] + side
        * (poses[first + 1] + (poses[second + 1] - poses[first + 1]) * fraction - poses[1]);
      var height = poses[first + 2] + (poses[second + 2] - poses[first + 2]) * fraction;
      // Negating x and z of the quaternion mirrors the rotation across the same plane as the
      // flipped across axis, consistent with the negated second coordinate in variant 1.
      rotation.x *= side;
      rotation.z *= side;
      // For the other orientation, along and across trade places and the quaternion axis becomes
      // (−y, −x, −z), the same axis exchange applied to the variant meshes.
      if (!north) {
        var value = along;
        along = across;
        across = value;
        value = rotation.x;
        rotation.x = -rotation.y;
        rotation.y = -value;
        rotation.z = -rotation.z;
      }
      // Rotation is applied before translation, so the piece turns about its own origin.
      return new Matrix4f().translation(along, across, height).rotate(rotation);
    }
  }
  /**
   * Duration is in seconds.
   */
  record Clip(float duration, List<Piece> pieces) {}
  /**
   * Loaded when the class initialises; a missing or unparsable catalog fails class initialisation
   * with IllegalStateException.
   */
  private static final Map<String, Object> CATALOG = loadCatalog();
  private static final ConcurrentMap<String, Clip> CLIPS = new ConcurrentHashMap<>();
  @SuppressWarnings("unchecked")
  private static Map<String, Object> loadCatalog() {
    try (var input = WindowBreakAnimations.class.getResourceAsStream(ASSET_ROOT + "catalog.json")) {
      if (input == null) throw new IOException("Missing window-break catalog");
      return (Map<String, Object>) CardJson.parsePack(new String(input.readAllBytes(),
        StandardCharsets.UTF_8));
    } catch (IOException exception) {
      throw new IllegalStateException("Invalid window-break catalog", exception);
    }
  }
  /**
   * Returns null for prefixes absent from the catalog. Otherwise the payload is parsed on first
   * request; a failure throws IllegalStateException and caches nothing, so a later call parses
   * again.
   */
  static Clip clip(String prefix) {
    if (!CATALOG.containsKey(prefix)) return null;
    return CLIPS.computeIfAbsent(prefix, key -> {
      try {
        var entry = CardJson.object(CATALOG.get(key));
        // Rejects a catalog entry whose recorded closed and broken identities differ from the
        // current assets, so a payload authored against other geometry is not played.
        if (!Objects.equals(entry.get("closed"), Architecture.identity(key + "/closed"))
          || !Objects.equals(entry.get("broken"), Architecture.identity(key + "/broken")))
          throw new IllegalStateException("Stale window-break clip: " + key);
        try (var payload = new DataInputStream(new GZIPInputStream(
          WindowBreakAnimations.class.getResourceAsStream(ASSET_ROOT + entry.get("file"))))) {
          // Payload layout: magic, the closed asset name, fps, frame count, one ignored float,
          // piece count, then per piece a shard flag, a vertex float count, the vertices and
          // frames × 7 pose floats.
          if (payload.readInt() != 0x47425232 || !payload.readUTF().equals(key + "/closed"))
            throw new IOException("Invalid window-break header");
          var fps = payload.readInt();
          var frames = payload.readInt();
          payload.readFloat();
          var pieceCount = payload.readInt();
          // These bounds cap allocation: at most 2048 pieces, each with at most 1 << 20 vertex
          // floats and 1024 × 7 pose floats.
          if (fps < 1 || fps > 240 || frames < 2 || frames > 1024 || pieceCount < 1
            || pieceCount > 2048) throw new IOException("Invalid window-break dimensions");
          var closed = Architecture.asset(key + "/closed");
          // Shards take the first translucent material of the closed asset and other pieces the
          // first opaque one; orElseThrow fails when either is missing.
          var glass = closed.data.parts().stream()
            .filter(part -> part.material().alpha() < 1F).findFirst().orElseThrow().material();
          var frame = closed.data.parts().stream()
            .filter(part -> part.material().alpha() >= 1F).findFirst().orElseThrow().material();
          List<Piece> pieces = new ArrayList<>();
          var rasters = new IdentityHashMap<ModelAsset.Material, ModelAsset.Raster>();
          var textures = new IdentityHashMap<ModelAsset.Raster, ModelTexture>();
          for (var index = 0; index < pieceCount; index++) {
            var shard = payload.readBoolean();
            var vertexCount = payload.readInt();
            // Only whole triangles of three 8-float vertices are accepted.
            if (vertexCount < 24 || vertexCount % 24 != 0 || vertexCount > 1 << 20)
              throw new IOException("Invalid window-break mesh");
            var vertices = new float[vertexCount];
            var poses = new float[frames * 7];
            for (var value = 0; value < vertices.length; value++)
              vertices[value] = checkFinite(payload.readFloat());
            for (var value = 0; value < poses.length; value++)
              poses[value] = checkFinite(payload.readFloat());
            pieces.add(new Piece(shard, vertices, poses, fps, frames, shard ? glass : frame, rasters, textures));
          }
          // Any byte after the last piece means the layout did not match.
          if (payload.read() != -1) throw new IOException("Trailing window-break data");
          // The last frame ends the clip, so 31 frames at 30 fps gives 1 second.
          return new Clip((frames - 1F) / fps, List.copyOf(pieces));
        }
      } catch (IOException exception) {
        throw new IllegalStateException("Invalid window-break clip: " + key, exception);
      }
    });
  }
  private static float checkFinite(float value) throws IOException {
    if (!Float.isFinite(value)) throw new IOException("Nonfinite window-break data");
    return value;
  }
  /**
   * The flight timeline of one window break.
   */
  static final class Clock extends OpeningAnimations.Motion {
    /**
     * Long.MIN_VALUE means not yet started; the first value() call fixes the start.
     */
    final AtomicLong start = new AtomicLong(Long.MIN_VALUE);
    final float duration;
    /**
     * Native smash time in nanoseconds, or Long.MIN_VALUE when the clock should start at its first
     * sample.
     */
    final long nativeAt;
    volatile boolean cancelled;
    Clock(float duration) {
      this(duration, Long.MIN_VALUE);
    }
    Clock(float duration, long nativeAt) {
      super(false, 1F, 1F, 0);
      this.duration = duration;
      this.nativeAt = nativeAt;
    }
    @Override
    float value(long now) {
      // A cancelled clock reports full progress, so animated pieces take their last pose.
      if (cancelled) return 1F;
      var started = start.get();
      if (started == Long.MIN_VALUE) {
        // compareAndSet makes concurrent first callers agree on one start time.
        start.compareAndSet(Long.MIN_VALUE, nativeAt == Long.MIN_VALUE ? now : nativeAt);
        started = start.get();
      }
      // Elapsed nanoseconds become seconds over duration: 0.6 s into a 1.2 s clip gives 0.5.
      return Math.clamp((float) ((now - started) * 1.0E-9D / duration), 0F, 1F);
    }
    boolean eventFinished(long now) {
      // Judged by native time alone; always false when no native time was given.
      return nativeAt != Long.MIN_VALUE && (now - nativeAt) * 1.0E-9D >= duration;
    }
    /**
     * Before the first sample, finishing is judged by native time; afterwards by the recorded
     * start.
     */
    boolean finished(long now) {
      var started = start.get();
      return cancelled || (started == Long.MIN_VALUE ? eventFinished(now)
        : (now - started) * 1.0E-9D >= duration);
    }
  }
  /**
   * One runtime glass-shatter effect with its broken-window placements and the flying fragments.
   */
  static final class Effect {
    final Clock clock;
    final long nativeAt;
    final float x;
    final float y;
    final float z;
    final boolean north;
    /**
     * Oriented closed, open and sliding assets of the intact window, held in a set compared by
     * identity.
     */
    final Set<ModelAsset> intact;
    final ModelAsset broken;
    final ModelInstances models;
    volatile boolean baseObserved;
    volatile long presentedAt;
    /**
     * Must be built after State.clock and State.side are set, because place() reads them to emit
     * the flying pieces.
     */
    Effect(State state, long nativeAt) {
      clock = state.clock;
      this.nativeAt = nativeAt;
      x = state.x;
      y = state.y;
      z = state.z;
      north = state.north;
      intact = Collections.newSetFromMap(new IdentityHashMap<>());
      for (var suffix : new String[] {"/closed", "/open"}) {
        var asset = Architecture.asset(state.prefix + suffix);
        if (asset != null) intact.add(Architecture.oriented(asset, north));
      }
      var slide = Architecture.slide(state.binding);
      if (slide != null) {
        if (slide.frame() != null)
          intact.add(Architecture.oriented(slide.frame(), north));
        intact.add(Architecture.oriented(slide.sash(), north));
      }
      broken = Architecture.oriented(Architecture.asset(state.prefix + "/broken"), north);
      List<ModelAsset.Placement> placements = new ArrayList<>();
      // The broken window is placed alongside the animated pieces, which are emitted with nativeAt
      // as the current time.
      Architecture.place(Architecture.asset(state.prefix + "/broken"), x, y, z, north, placements);
      WindowBreakAnimations.place(state, nativeAt, placements);
      // Placements compile into one region keyed by the 8-unit cell holding the window; x 17.3
      // gives cell 2.
      models = new ModelInstances.Compiler().region(new WorldStream.Key(
        Math.floorDiv((int) x, 8), Math.floorDiv((int) y, 8)), placements);
    }
    /**
     * Compares coordinates and orientation with the placement's boundary by exact float equality.
     */
    boolean at(ModelAsset.Placement authority) {
      var boundary = authority.boundary();
      return boundary != null && boundary.x() == x && boundary.y() == y && boundary.z() == z
        && boundary.north() == north;
    }
  }
  /**
   * Mutable state for one native window. Holds the adopted side and the running clock.
   */
  static final class State {
    final Architecture.Binding binding;
    final String prefix;
    final float x;
    final float y;
    final float z;
    final boolean north;
    final Clip clip;
    /**
     * Smashed flag from the previous observation; it starts from the window's state at creation,
     * so a window already smashed when first watched does not animate.
     */
    boolean smashed;
    Clock clock;
    /**
     * 1 or −1, chosen by direction() when a break starts.
     */
    int side = 1;
    Effect effect;
    State(IsoWindow window, Architecture.Binding binding, float x, float y, float z, boolean north) {
      this.binding = binding;
      prefix = binding.prefix();
      this.x = x;
      this.y = y;
      this.z = z;
      this.north = north;
      clip = WindowBreakAnimations.clip(prefix);
      smashed = window.isSmashed();
    }
    void observe(IsoWindow window, long now) {
      var nowSmashed = window.isSmashed();
      // The glass must still be present; once it is removed or the window is no longer smashed,
      // the clock is cancelled, which drops the effect in refreshEffects.
      var present = !window.isGlassRemoved() && nowSmashed;
      if (!present) {
        if (clock != null) clock.cancelled = true;
        clock = null;
      } else if (!smashed && clip != null) {
        clock = new Clock(clip.duration, now);
        var player = IsoPlayer.getInstance();
        // Without a player, side defaults to 1.
        side = player == null ? 1
          : WindowBreakAnimations.direction(player.getX(), player.getY(), x, y, north);
        effect = new Effect(this, now);
      }
      smashed = nowSmashed;
    }
  }
  /**
   * For a north window at y 10, a player at y 9.5 gives 1 and one at y 10.5 gives −1; equal
   * coordinates give 1. Other windows compare x instead.
   */
  static int direction(float playerX, float playerY, float windowX, float windowY, boolean north) {
    return (north ? playerY - windowY : playerX - windowX) <= 0F ? 1 : -1;
  }
  /**
   * Weak keys let states of windows that are no longer referenced disappear without explicit
   * removal.
   */
  private final WeakHashMap<IsoWindow, State> states = new WeakHashMap<>();
  /**
   * Immutable list replaced as a whole, so readers never see one that is partly built.
   */
  private volatile List<Effect> activeEffects = List.of();
  List<Effect> effects() {
    return activeEffects;
  }
  /**
   * An effect stays visible while its clock runs, and after the clock ends until baseObserved is
   * set; cancelled effects drop out at once.
   */
  private void refreshEffects(long now) {
    List<Effect> visible = new ArrayList<>();
    for (var state : states.values())
      if (state.effect != null && !state.effect.clock.cancelled
        && (!state.effect.baseObserved || !state.effect.clock.finished(now)))
        visible.add(state.effect);
    // Only a changed list is published; Effect does not override equals, so elements compare by
    // identity.
    if (!visible.equals(activeEffects)) activeEffects = List.copyOf(visible);
  }
  State watch(IsoWindow window, Architecture.Binding binding, float x, float y, float z, boolean north,
    long now) {
    var state = states.get(window);
    // A different prefix, position or orientation means the window was rebound, so the old clock
    // is cancelled and its effect disappears.
    if (state == null || !state.prefix.equals(binding.prefix()) || state.x != x || state.y != y
      || state.z != z || state.north != north) {
      if (state != null && state.clock != null) state.clock.cancelled = true;
      state = new State(window, binding, x, y, z, north);
      states.put(window, state);
    }
    state.observe(window, now);
    // Skips the scan when this window has no effect and nothing is listed.
    if (state.effect != null || !activeEffects.isEmpty()) refreshEffects(now);
    return state;
  }
  void observe(long now) {
    for (var iterator = states.entrySet().iterator(); iterator.hasNext();) {
      var entry = iterator.next();
      // A window with no square is treated as gone: its clock is cancelled and its state dropped.
      if (entry.getKey().getSquare() == null) {
        if (entry.getValue().clock != null) entry.getValue().clock.cancelled = true;
        iterator.remove();
      } else {
        entry.getValue().observe(entry.getKey(), now);
      }
    }
    refreshEffects(now);
  }
  void clear() {
    for (var state : states.values()) if (state.clock != null) state.clock.cancelled = true;
    states.clear();
    activeEffects = List.of();
  }
  /**
   * Emits one animated placement per clip piece while the clock is running.
   */
  static boolean place(State state, long now, List<ModelAsset.Placement> placements) {
    var clock = state.clock;
    // Adds nothing and returns false when there is no clock or it has finished. A non-null clock
    // implies a clip, since observe() only creates one when the clip is non-null.
    if (clock == null || clock.finished(now)) return false;
    for (var piece : state.clip.pieces) {
      var motion = new OpeningAnimations.Part(clock, 0F, 0F, 0F, 0F,
        new Flight(piece, state.north, state.side));
      // The placement starts at the frame-0 pose, and Flight later replaces that pose with the
      // sampled one.
      var transform = new Matrix4f().translation(state.x, state.y, state.z)
        .mul(piece.pose(0F, state.north, state.side));
      placements.add(new ModelAsset.Placement(piece.asset(state.north, state.side), transform)
        .boundary(new Geometry.Boundary(state.x, state.y, state.z, state.north, true))
        .animated(motion));
    }
    return true;
  }
}
