/*
 * Animates doors and windows as they open and close. Each tracked IsoObject maps, through a weak
 * map, to a Motion whose value is an open fraction from 0 to 1 that moves at a fixed rate toward
 * the object's current open state. observe is called to retarget motions and to make windows
 * follow a drag gesture. place adds an object's frame and leaf or sash placements to a list and
 * tags the moving one with a Part, which turns the fraction into a hinge rotation or an upward
 * lift. Smashed windows are handed to WindowBreakAnimations.
 */
package com.melroro.pz3d;

import java.util.List;
import java.util.WeakHashMap;

import org.joml.Matrix4f;

import zombie.iso.IsoObject;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoWindow;

final class OpeningAnimations {
  /**
   * Swing rate, divided by the swing angle to give a fraction rate; a 90° door fully opens in 0.25
   * s.
   */
  static final float DEGREES_PER_SECOND = 360;
  /**
   * Slide rate, divided by the travel; a 0.5 m sash fully opens in 0.2 s.
   */
  static final float METRES_PER_SECOND = 2.5F;

  record Swing(ModelAsset frame, ModelAsset leaf, float pivotX, float pivotY, float degrees) {}

  record Slide(ModelAsset frame, ModelAsset sash, float travel) {}

  /**
   * referenceValue is the fraction already applied to a placement posed through basedOn. canonical
   * is the unposed placement that later poses start from.
   */
  record Part(
      Motion motion,
      float pivotX,
      float pivotY,
      float degrees,
      float lift,
      WindowBreakAnimations.Flight flight,
      float referenceValue,
      ModelAsset.Placement canonical) {
    Part(Motion motion, float pivotX, float pivotY, float degrees, float lift,
        WindowBreakAnimations.Flight flight) {
      this(motion, pivotX, pivotY, degrees, lift, flight, 0F, null);
    }

    Part(Motion motion, float pivotX, float pivotY, float degrees, float lift) {
      this(motion, pivotX, pivotY, degrees, lift, null);
    }

    Part(Motion motion, float pivotX, float pivotY, float degrees) {
      this(motion, pivotX, pivotY, degrees, 0F);
    }

    /** Lifting parts move up by the lift; others rotate about the pivot. */
    Matrix4f transform(float fraction) {
      // With degrees 90 and fraction 0.5, the part turns 45° about (pivotX, pivotY). A nonzero
      // lift wins over any rotation.
      return lift != 0
          ? new Matrix4f().translation(0, 0, lift * fraction)
          : new Matrix4f()
              .translation(pivotX, pivotY, 0)
              .rotateZ((float) Math.toRadians(degrees * fraction))
              .translate(-pivotX, -pivotY, 0);
    }

    /**
     * Keeps an existing canonical instead of the given placement, so a placement that is already
     * posed never becomes the base and rotations do not stack.
     */
    Part basedOn(ModelAsset.Placement placement, float referenceValue) {
      return new Part(
          motion,
          pivotX,
          pivotY,
          degrees,
          lift,
          flight,
          referenceValue,
          canonical == null ? placement : canonical);
    }

    ModelAsset.Placement pose(ModelAsset.Placement placement, float fraction) {
      // Break flights supply their own pose and ignore pivot, degrees and lift.
      if (flight != null) return flight.pose(placement, fraction);
      ModelAsset.Placement base = canonical == null ? placement : canonical;
      // With a canonical base and fraction 0, the original unposed placement is returned as is.
      if (canonical != null && fraction == 0F) return base;
      // The motion matrix multiplies the base transform from the left, so the hinge turn or lift
      // is applied on top of the base placement's own transform.
      return new ModelAsset.Placement(
          placement.asset(),
          transform(fraction).mul(base.transform()),
          0F,
          placement.scale(),
          false,
          placement.boundary(),
          placement.author(),
          placement.owner(),
          placement.control(),
          null);
    }
  }

  /** Moves linearly from {@code from} toward {@code target}, starting at {@code at}. */
  record Curve(float from, float target, long at) {
    /**
     * Elapsed seconds × rate / |extent| gives how far the fraction has moved. For example, 0.1 s
     * at 360°/s over a 90° swing gives a step of 0.4.
     */
    float value(long now, float extent, float rate) {
      // Times before at count as zero elapsed, so the value stays at from.
      float step = (float) (Math.max(0, now - at) * 1e-9 * rate / Math.abs(extent));
      // The step is capped at the remaining distance and signed toward target, so the value never
      // overshoots: from 1 to 0 with a step of 0.4 gives 0.6.
      return from + Math.copySign(Math.min(Math.abs(target - from), step), target - from);
    }
  }

  static class Motion {
    final float extent;
    final float speed;
    /**
     * Replaced as a whole by an immutable Curve, so a reader on another thread sees from, target
     * and at from one consistent state.
     */
    protected volatile Curve curve;

    Motion(boolean open, float extent, long now) {
      this(open, extent, DEGREES_PER_SECOND, now);
    }

    Motion(boolean open, float extent, float speed, long now) {
      this.extent = extent;
      this.speed = speed;
      // Starts at rest in the current state, so a door first seen open does not animate.
      curve = new Curve(open ? 1 : 0, open ? 1 : 0, now);
    }

    float value(long now) {
      return curve.value(now, extent, speed);
    }

    /**
     * A new curve is made only when the target flips, starting from the current value, so a
     * reversal mid-swing carries on from where the part is.
     */
    void observe(boolean open, long now) {
      Curve state = curve;
      float target = open ? 1 : 0;
      if (state.target() != target) {
        curve = new Curve(state.value(now, extent, speed), target, now);
      }
    }

    /** Freezes the motion at its current value. */
    void stop(long now) {
      float value = value(now);
      curve = new Curve(value, value, now);
    }
  }

  /** Window motion that can follow a drag gesture directly. */
  static final class WindowMotion extends Motion {
    /**
     * track, opening, from and startProgress anchor the current drag: the owner and direction it
     * started with, the fraction then, and the gesture progress then.
     */
    private Object track;
    private boolean opening;
    private float from;
    private float startProgress;
    /**
     * Non-null while a gesture drives the window; it overrides the curve in value and blocks
     * observe.
     */
    private volatile Float followValue;

    WindowMotion(boolean open, float extent, long now) {
      super(open, extent, METRES_PER_SECOND, now);
    }

    @Override
    float value(long now) {
      Float value = followValue;
      return value == null ? super.value(now) : value;
    }

    @Override
    void observe(boolean open, long now) {
      if (followValue == null) super.observe(open, now);
    }

    /**
     * A new owner or direction re-anchors at the current value. Starting at 0.3 with startProgress
     * 0.2, progress 0.6 gives range 0.5, so the value opens to 0.3 + 0.7 × 0.5 = 0.65.
     */
    void follow(Object owner, boolean targetOpen, float progress, long now) {
      if (track != owner || opening != targetOpen) {
        from = value(now);
        startProgress = progress;
        track = owner;
        opening = targetOpen;
      }
      // A start at progress 1 or more leaves no range to map, so the value stays at from instead
      // of dividing by zero.
      float range = startProgress >= 1F ? 0F
          : Math.clamp((progress - startProgress) / (1F - startProgress), 0F, 1F);
      followValue = from + ((opening ? 1 : 0) - from) * range;
    }

    /**
     * Ends a drag by starting a curve from the followed value toward the real open state. The
     * super.observe call then retargets it if needed, or does the same for a plain curve when no
     * drag was active.
     */
    void release(boolean open, long now) {
      if (followValue != null) {
        curve = new Curve(value(now), open ? 1 : 0, now);
        followValue = null;
        track = null;
      }
      super.observe(open, now);
    }

    @Override
    void stop(long now) {
      // Freezing also drops any drag, so value falls back to the frozen curve.
      float value = value(now);
      curve = new Curve(value, value, now);
      followValue = null;
      track = null;
    }
  }

  /**
   * Entries disappear once the game no longer holds the object.
   */
  private final WeakHashMap<IsoObject, Motion> motions = new WeakHashMap<>();
  final WindowBreakAnimations breaks = new WindowBreakAnimations();

  float value(IsoObject object, long now) {
    Motion motion = motions.get(object);
    // NaN marks an object with no tracked motion.
    return motion == null ? Float.NaN : motion.value(now);
  }

  /**
   * Anything that is neither a window nor a door is cast to IsoThumpable, so only those three
   * kinds may be passed.
   */
  private static boolean open(IsoObject object) {
    return object instanceof IsoWindow window
        ? window.IsOpen()
        : object instanceof IsoDoor door ? door.IsOpen() : ((IsoThumpable) object).IsOpen();
  }

  void observe(long now) {
    observe(now, WindowGesture.current());
  }

  /**
   * Smashed windows have their motion frozen and removed. Objects without a square keep their
   * motion unchanged. Windows under the current gesture follow it, and every other motion
   * retargets to the object's open state.
   */
  void observe(long now, WindowGesture gesture) {
    breaks.observe(now);
    var entries = motions.entrySet().iterator();
    while (entries.hasNext()) {
      var entry = entries.next();
      IsoObject object = entry.getKey();
      if (object instanceof IsoWindow window && window.isSmashed()) {
        entry.getValue().stop(now);
        entries.remove();
        continue;
      }
      if (object == null || object.getSquare() == null) continue;
      Motion motion = entry.getValue();
      if (motion instanceof WindowMotion windowMotion) {
        if (gesture != null && gesture.window() == object) {
          windowMotion.follow(gesture.track(), gesture.opening(),
              WindowGesture.travel(gesture.opening(), gesture.phase()), now);
        } else {
          windowMotion.release(open(object), now);
        }
      } else entry.getValue().observe(open(object), now);
    }
  }

  void clear() {
    motions.clear();
    breaks.clear();
  }

  /**
   * Returns null, adding nothing, for wide doors and for bindings without a swing model. Otherwise
   * it adds the frame, if any, then the leaf, and returns the leaf's Part.
   */
  Part place(
      IsoObject object,
      Architecture.Binding binding,
      float ox,
      float oy,
      float z,
      boolean west,
      List<ModelAsset.Placement> out) {
    if (object instanceof IsoWindow window) {
      return placeWindow(window, binding, ox, oy, z, west, out);
    }
    if (WorldMirror.wideDoor(object)) return null;
    Swing model = Architecture.swing(binding);
    if (model == null) return null;
    long now = System.nanoTime();
    // A new motion starts at the object's current state, so only later changes animate.
    Motion motion = motions.computeIfAbsent(object, value -> new Motion(open(value), model.degrees(), now));
    motion.observe(open(object), now);
    // For non-west placement the pivot coordinates swap and the angle is negated, mirroring the
    // swing.
    Part part = new Part(
        motion,
        ox + (west ? model.pivotX() : model.pivotY()),
        oy + (west ? model.pivotY() : model.pivotX()),
        west ? model.degrees() : -model.degrees());
    if (model.frame() != null) {
      Architecture.place(model.frame(), ox, oy, z, west, out);
    }
    // Only the first placement added for the leaf is tagged with the part.
    int first = out.size();
    Architecture.place(model.leaf(), ox, oy, z, west, out);
    out.set(first, out.get(first).animated(part));
    return part;
  }

  /** Places a window's frame and sliding sash, or its breaking glass once smashed. */
  private Part placeWindow(
      IsoWindow window,
      Architecture.Binding binding,
      float ox,
      float oy,
      float z,
      boolean west,
      List<ModelAsset.Placement> out) {
    long now = System.nanoTime();
    // Windows are registered with the break animations on every call, so a break can start as soon
    // as the window is smashed.
    WindowBreakAnimations.State breakState = breaks.watch(window, binding, ox, oy, z, west, now);
    if (window.isSmashed()) {
      Motion stopped = motions.remove(window);
      if (stopped != null) stopped.stop(now);
      // Once the break clock is missing or finished, nothing is drawn for the smashed window.
      if (breakState.clock == null || breakState.clock.finished(now)) return null;
      Architecture.place(
          Architecture.asset(binding.prefix() + (window.isGlassRemoved() ? "/glassRemoved" : "/broken")),
          ox, oy, z, west, out);
      WindowBreakAnimations.place(breakState, now, out);
      // Zero lift and zero degrees make this part's transform the identity.
      return new Part(new Motion(false, 1, now), 0, 0, 0);
    }
    Slide model = Architecture.slide(binding);
    if (model == null) return null;
    Motion motion = motions.get(window);
    // A change in sash travel means the old fraction rate no longer fits, so the motion is rebuilt
    // at the current state.
    if (motion == null || motion.extent != model.travel()) {
      motion = new WindowMotion(window.IsOpen(), model.travel(), now);
      motions.put(window, motion);
    }
    motion.observe(window.IsOpen(), now);
    Part part = new Part(motion, 0, 0, 0, model.travel());
    if (model.frame() != null)
      Architecture.place(model.frame(), ox, oy, z, west, out);
    int first = out.size();
    Architecture.place(model.sash(), ox, oy, z, west, out);
    out.set(first, out.get(first).animated(part));
    return part;
  }

  /**
   * Placements without a part are returned unchanged; others are posed at their motion's current
   * fraction.
   */
  static ModelAsset.Placement pose(ModelAsset.Placement placement, long now) {
    return placement.motion() == null
        ? placement
        : placement.motion().pose(placement, placement.motion().motion().value(now));
  }

  static Geometry.Box bounds(ModelAsset.Placement placement) {
    MeshBounds box = ModelInstances.bounds(placement);
    return new Geometry.Box(
        box.x0(),
        box.y0(),
        box.z0(),
        box.x1(),
        box.y1(),
        box.z1(),
        0,
        0,
        0,
        false,
        false);
  }

  /** Box covering the placement over its whole motion. */
  static Geometry.Box sweep(ModelAsset.Placement placement) {
    // For rotations, the x and y bounds become a square around the pivot whose half-width is the
    // farthest box corner's distance from it. Corners reaching (1, 0.2) from a pivot at the origin
    // give radius ≈ 1.0198. z is unchanged.
    if (placement.motion() == null) return bounds(placement);
    Part part = placement.motion();
    Geometry.Box box = bounds(placement);
    if (part.lift() != 0) {
      // For lifts, x and y stay fixed and z spans the closed and fully lifted boxes, padded by
      // 1e-5.
      Geometry.Box open = bounds(part.pose(placement, 1));
      return new Geometry.Box(
          box.x0() - 1e-5F,
          box.y0() - 1e-5F,
          Math.min(box.z0(), open.z0()) - 1e-5F,
          box.x1() + 1e-5F,
          box.y1() + 1e-5F,
          Math.max(box.z1(), open.z1()) + 1e-5F,
          0,
          0,
          0,
          false,
          false);
    }
    float radius = 0F;
    for (float x : new float[] {box.x0(), box.x1()})
      for (float y : new float[] {box.y0(), box.y1()})
        radius = Math.max(radius, (float) Math.hypot(x - part.pivotX(), y - part.pivotY()));
    radius += 1e-5F;
    return new Geometry.Box(
        part.pivotX() - radius,
        part.pivotY() - radius,
        box.z0(),
        part.pivotX() + radius,
        part.pivotY() + radius,
        box.z1(),
        0,
        0,
        0,
        false,
        false);
  }

  /**
   * True when any hit's model, or any asset in its highlight, carries a part.
   */
  static boolean animated(List<WorldHit> hits) {
    for (WorldHit hit : hits) {
      if (hit.model() != null && hit.model().motion() != null) return true;
      if (hit.highlight() != null)
        for (ModelAsset.Placement part : hit.highlight().assets())
          if (part.motion() != null) return true;
    }
    return false;
  }
}
