/*
 * Keeps the camera state for first-person, third-person and top-down play: orbit distance,
 * shoulder framing, turn anchoring, and the scene index used for collision. view chooses, in
 * order, among the free camera, top-down, vehicle, first person and a third-person orbit. It
 * caches the third-person origin under a key that every state change clears by nulling viewKey.
 * bind restores distance and mode from the player's mod data, and select and wheel write them
 * back. aimCorrection builds the matrix that swings a weapon's sight line onto the view direction
 * while aiming, and replays a cached copy during recoil.
 */
package com.melroro.pz3d;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import zombie.characters.IsoPlayer;

final class Camera {
  static final float DEFAULT_DISTANCE = 1.4f;
  record View(Vector3f origin, Vector3f direction, boolean sights) {}
  private record Key(float x, float y, float z, float yaw, float pitch, float pull,
      float right, float forward, float up) {}

  /**
   * third reads the selected mode, while thirdView reads the mode after Main.adsView() is applied,
   * so the two can differ while aiming.
   */
  static boolean third() { return PlayerControls.selected() != PlayerControls.Mode.FIRST_PERSON; }
  static boolean thirdView() {
    return PlayerControls.effective(Main.adsView()) != PlayerControls.Mode.FIRST_PERSON;
  }
  static volatile float MIN_DISTANCE = 0.45f;
  static volatile float MAX_DISTANCE = 3.0f;
  static volatile float BODY_CLEARANCE = 0.55f;
  static void settingsChanged() {
    MIN_DISTANCE = CameraSettings.get(0); MAX_DISTANCE = CameraSettings.get(1);
    // Re-clamping the current distance here applies a narrowed range at once and clears the cached
    // view.
    BODY_CLEARANCE = CameraSettings.get(11); zoomTo(distance);
  }
  private static final ShoulderFraming shoulderFraming = new ShoulderFraming();
  private static final TurnCameraAnchor turnAnchor = new TurnCameraAnchor();
  private static Controller trackedController;

  static void track(Controller controller, boolean moving, boolean straight,
      boolean leveled, double deltaTime) {
    // The anchor resets whenever the camera is not leveled or the controller changes, so one
    // controller's offset never carries over to another.
    if (!leveled || trackedController != controller) {
      turnAnchor.reset();
      trackedController = controller;
    }
    if (leveled)
      turnAnchor.update(controller.x, controller.y, controller.z, moving, straight,
          deltaTime);
  }

  static float shoulder() { return shoulderFraming.amount(); }
  static void followMotion(float dx, float dy, float dz, boolean localMoving, double deltaTime) {
    followMotion(dx, dy, dz, localMoving, true, deltaTime);
  }
  static void followMotion(float dx, float dy, float dz, boolean localMoving,
      boolean grounded, double deltaTime) {
    // When not grounded, only dx feeds the shoulder framing. The cached origin is dropped because
    // shoulder movement shifts it.
    shoulderFraming.update(dx, grounded ? dy : 0f, grounded ? dz : 0f, localMoving, deltaTime);
    viewKey = null;
  }

  static float orbitDistance() {
    // Keeps the camera outside the body clearance radius once the shoulder shift is taken into
    // account. With radius 0.6 and a sideways shift of 0.36, sqrt(0.36 - 0.1296) = 0.48, so the
    // orbit is at least 0.48.
    float radius = BODY_CLEARANCE + CameraSettings.get(10) + 0.02f, side =
        CameraSettings.blend(distance, 2, 3) * shoulder();
    return Math.max(distance, (float) Math.sqrt(Math.max(0f,
        radius * radius - side * side)));
  }
  private static float clampPitch(float pitch, float zScale, float verticalOffset,
      float shoulderAmount) {
    float radius = BODY_CLEARANCE + CameraSettings.get(10) + 0.02f + verticalOffset;
    float side = CameraSettings.blend(zScale, 2, 3) * shoulderAmount;
    // zScale is floored at 0.001 to avoid dividing by zero. A ratio of 1 or more gives a limit of
    // 0 and forces a level pitch; a ratio of 0.5 allows about 1.047 rad either way.
    float ratio = (float) Math.sqrt(Math.max(0f, radius * radius - side * side)) /
        Math.max(0.001f, zScale);
    float limit = (float) Math.acos(Math.min(1f, ratio));
    return Math.clamp(pitch, -limit, limit);
  }
  private static float distance = DEFAULT_DISTANCE;
  private static IsoPlayer boundPlayer;

  static void bind(IsoPlayer player) { bind(player, -1); }

  static void bind(IsoPlayer player, int preferredMode) {
    shoulderFraming.reset();
    viewKey = null;
    boundPlayer = player;
    // A missing or non-numeric stored distance falls back to the default. A stored distance of
    // zero or less implies first person when no legacy flag exists, and the default distance is
    // used for zoom.
    float stored = player.getModData().rawget("PZ3D.CameraDistance") instanceof Number number
        ? number.floatValue() : DEFAULT_DISTANCE;
    Object legacyFirstPerson = player.getModData().rawget("PZ3D.FirstPerson");
    // Mode codes are 1 first, 2 third and 3 top-down, mapped through Mode.values()[mode - 1]. A
    // fallback result of 0 selects nothing.
    int defaultMode = Boolean.TRUE.equals(player.getModData().rawget("PZ3D.TopDown"))
        ? 3
        : legacyFirstPerson instanceof Boolean ? (Boolean) legacyFirstPerson ? 1 : 2
            : stored > 0f ? 2 : 1;
    int mode = ViewPermissions.fallback(preferredMode != -1 ? preferredMode : defaultMode);
    if (mode != 0) PlayerControls.select(PlayerControls.Mode.values()[mode - 1]);
    // The flags are written back only for an explicitly requested mode, so a plain bind leaves the
    // stored choice alone.
    if (preferredMode != -1 && mode != 0) {
      player.getModData().rawset("PZ3D.FirstPerson", mode == 1);
      player.getModData().rawset("PZ3D.TopDown", mode == 3);
    }
    zoomTo(stored > 0f ? stored : DEFAULT_DISTANCE);
  }
  static float distance() { return distance; }

  static void zoomTo(float newDistance) {
    // A NaN or infinite distance resets to the default instead of being clamped.
    distance = Float.isFinite(newDistance) ?
        clamp(newDistance, MIN_DISTANCE, MAX_DISTANCE) : DEFAULT_DISTANCE;
    viewKey = null;
  }

  static void perspective(boolean firstPerson, IsoPlayer player, Controller controller) {
    select(firstPerson ? PlayerControls.Mode.FIRST_PERSON : PlayerControls.Mode.THIRD_PERSON,
        player, controller);
  }

  static void select(PlayerControls.Mode next, IsoPlayer player, Controller controller) {
    // The call does nothing for a disallowed mode or for the mode already selected.
    if (!ViewPermissions.allowed(next.code())) return;
    if (PlayerControls.selected() == next) return;
    if (TopDown.selected()) TopDown.leave(player);
    // These TopDown.selected() checks run before PlayerControls.select(next), so they test the
    // state before the switch.
    if (next == PlayerControls.Mode.TOP_DOWN || TopDown.selected()) {
      Main.resetSights();
      NativeCombat.release();
    }
    boolean perspectiveChanged =
        next == PlayerControls.Mode.TOP_DOWN || TopDown.selected();
    boolean first = next == PlayerControls.Mode.FIRST_PERSON;
    // With no player, the top-down facing defaults to the direction (1, 0), which is yaw 0.
    if (TopDown.selected() && controller != null)
      enterFacing(controller, player == null ? 1f : player.getForwardDirectionX(),
          player == null ? 0f : player.getForwardDirectionY());
    // Entering first person on foot turns the view to face the body's forward direction.
    if (first && player != null && controller != null && player.getVehicle() == null)
      enterFacing(controller, player.getForwardDirectionX(),
          player.getForwardDirectionY());
    PlayerControls.select(next);
    viewKey = null;
    // The aim cache and first-person body state are built for the old view, so they are cleared on
    // every switch.
    resetAim();
    FirstPersonBody.reset();
    if (next == PlayerControls.Mode.TOP_DOWN && controller != null) TopDown.enter(controller, player);
    if (Main.active()) {
      if (perspectiveChanged) Main.perspectiveControlsChanged();
      RetainedRender.perspectiveChanged();
    }
    // Flags are saved on the player given to bind, not on the player passed in here.
    if (boundPlayer != null) {
      boundPlayer.getModData().rawset("PZ3D.FirstPerson", first);
      boundPlayer.getModData().rawset("PZ3D.TopDown", next == PlayerControls.Mode.TOP_DOWN);
    }
  }

  static void enterFacing(Controller controller, float forwardX, float forwardY) {
    // Yaw changes only for a finite direction whose squared length is above 1e-6. Pitch is zeroed
    // and LookState is reset in every case.
    if (Float.isFinite(forwardX) && Float.isFinite(forwardY) &&
        forwardX * forwardX + forwardY * forwardY > 1.0e-6f)
      controller.yaw = (float) Math.atan2(forwardY, forwardX);
    controller.pitch = 0f;
    LookState.reset(controller.yaw, controller.pitch);
  }

  public static void wheel(int rotation) {
    // The free camera takes the wheel first. Then the call needs a third-person view and look
    // access, or cursor placement with movement access. Top-down zoom is separate, and any other
    // case steps the distance and stores it as a double.
    if (FreeCamera.active()) {
      FreeCamera.wheel(rotation);
      return;
    }
    if (rotation == 0 || !thirdView() || !(Main.controlAccess().look ||
        CursorPlacement.active() && Main.controlAccess().movement)) return;
    if (TopDown.active()) {
      TopDown.zoom(rotation);
      return;
    }
    zoomTo(scrollDistance(distance, rotation));
    if (boundPlayer != null) boundPlayer.getModData().rawset("PZ3D.CameraDistance", (double) distance);
  }

  static float scrollDistance(float current, int rotation) {
    float value = Float.isFinite(current) ? clamp(current, MIN_DISTANCE, MAX_DISTANCE) : DEFAULT_DISTANCE;
    // A positive rotation zooms in by 0.15: from 1.4, one notch gives 1.25. The result stays
    // within the minimum and maximum distance.
    return rotation == 0 ? value : clamp(value + (rotation > 0 ? -0.15f : 0.15f), MIN_DISTANCE, MAX_DISTANCE);
  }

  private static List<Geometry.Box> sceneBoxes = List.of();
  private static InteractionIndex sceneIndex = InteractionIndex.EMPTY;
  private static Key viewKey;
  private static Vector3f cachedOrigin;
  private static Matrix4f aimCache;

  static void resetAim() { aimCache = null; }

  static void scene(WorldMirror.Scene scene) {
    // The boxes are compared by reference, so the index is rebuilt only when a different list
    // instance arrives.
    if (sceneBoxes != scene.boxes()) {
      sceneBoxes = scene.boxes();
      sceneIndex = InteractionIndex.forScene(scene);
      viewKey = null;
    }
  }

  static void clearScene() {
    sceneBoxes = List.of();
    sceneIndex = InteractionIndex.EMPTY;
    viewKey = null;
    // Unlike reset, this also drops the cached origin.
    cachedOrigin = null;
  }

  /**
   * Distance and scene are kept, and only the motion-based state is cleared.
   */
  static void reset() {
    shoulderFraming.reset();
    turnAnchor.reset();
    trackedController = null;
    viewKey = null;
  }

  private static float clamp(float value, float lowest, float highest) {
    return Math.max(lowest, Math.min(highest, value));
  }

  static Vector3f eyes(Controller controller) {
    Vehicles.Rider rider = Vehicles.rider();
    // Vehicle riders get their eye point through the chassis transform, and the controller is
    // ignored.
    if (rider != null)
      return VehicleMotion.chassis(rider.pose())
          .transformPosition(new Vector3f(rider.eye()));
    float fx = (float) Math.cos(controller.yaw), fy = (float) Math.sin(controller.yaw);
    Vector3f eye = NativeAvatar.eye(controller);
    if (thirdView()) {
      // The eye rises by standingEye times the share of height missing from 1.7. A height of 1.19
      // adds 0.3 times standingEye.
      eye.z += controller.standingEye * (1f - controller.height / 1.7f);
      if (controller == trackedController) eye.add(turnAnchor.x(), turnAnchor.y(), 0f);
    }
    // Settings 13, 14 and 15 shift the eye sideways, forward along yaw, and upward.
    float sideways = CameraSettings.get(13), forwardOffset = CameraSettings.get(14);
    eye.add(-fy * sideways + fx * forwardOffset,
        fx * sideways + fy * forwardOffset, CameraSettings.get(15));
    if (!thirdView()) eye.add(NativeAvatar.bodyEyeOffset(controller));
    return eye;
  }

  static Vector3f offset(Controller controller, float side, float forward,
      float up) {
    // Rotates the (side, forward, up) offset by yaw and pitch, with side kept horizontal.
    float yaw = controller.yaw, pitch = controller.pitch;
    float fx = (float) Math.cos(yaw), fy = (float) Math.sin(yaw);
    float cosPitch = (float) Math.cos(pitch), sinPitch = (float) Math.sin(pitch);
    return eyes(controller).add(
        -fy * side + fx * cosPitch * forward - fx * sinPitch * up,
        fx * side + fy * cosPitch * forward - fy * sinPitch * up,
        sinPitch * forward + cosPitch * up);
  }

  static float facingYaw(Controller controller, View view, float targeting) {
    return controller.yaw;
  }

  static Vector3f origin(Controller controller) { return view(controller).origin; }

  static View interactionView(Controller controller) {
    // Top-down interaction uses a ray from the pointer rather than the camera view.
    return TopDown.active() ? TopDown.pointerRay(controller) : view(controller);
  }

  static View view(Controller controller) {
    FreeCamera.Pose freePose = FreeCamera.snapshot();
    if (freePose != null) return freePose.view();
    if (TopDown.active()) return TopDown.view(controller);
    Vehicles.Rider rider = Vehicles.rider();
    if (rider != null)
      return VehicleMotion.view(rider.pose(), new Matrix4f(), rider.eye(), rider.length(),
          thirdView(), controller.yaw, controller.pitch, sceneIndex, distance() / MAX_DISTANCE,
          rider.hull());
    Vector3f eye = eyes(controller);
    Vector3f forward = new Vector3f(controller.directionX(),
        controller.directionY(), controller.directionZ());
    // First person reports sights once aiming passes 0.95.
    if (!thirdView()) return new View(eye, forward, Main.aiming() > 0.95f);
    float orbit = orbitDistance();
    float cosPitch = (float) Math.cos(controller.pitch);
    // In third person, the forward vector is rebuilt from yaw and pitch alone.
    forward.set((float) Math.cos(controller.yaw) * cosPitch,
        (float) Math.sin(controller.yaw) * cosPitch,
        (float) Math.sin(controller.pitch));
    // Reuse the last collision-resolved origin while nothing that affects it has changed.
    Key key = new Key(eye.x, eye.y, eye.z, controller.yaw, controller.pitch,
        orbit, CameraSettings.get(13), CameraSettings.get(14), CameraSettings.get(15));
    // The key covers eye, yaw, pitch, orbit and settings 13 to 15. Shoulder and scene changes
    // invalidate the cache by nulling viewKey instead. Copies are returned so no caller can alter
    // cachedOrigin.
    if (key.equals(viewKey))
      return new View(new Vector3f(cachedOrigin), forward, false);
    cachedOrigin = thirdOrigin(eye, forward, controller.yaw, orbit, sceneIndex);
    viewKey = key;
    return new View(new Vector3f(cachedOrigin), forward, false);
  }

  static Vector3f thirdOrigin(Vector3f eye, Vector3f forward, float yaw, float orbit,
      InteractionIndex index) {
    return thirdOrigin(eye, forward, yaw, orbit, index, shoulder());
  }

  static Vector3f thirdOrigin(Vector3f eye, Vector3f forward, float yaw, float orbit,
      InteractionIndex index, float shoulderAmount) {
    // Two collision-checked booms run in sequence. The first goes from the eye to a base offset by
    // settings 6, 7 and 8 in the yaw frame. The second goes back from that base along the clamped
    // forward by the orbit distance, plus the shoulder shift and a blended height.
    float cosYaw = (float) Math.cos(yaw), sinYaw = (float) Math.sin(yaw);
    Vector3f boomBase = boom(eye,
        new Vector3f(-sinYaw * CameraSettings.get(6) + cosYaw * CameraSettings.get(7),
            cosYaw * CameraSettings.get(6) + sinYaw * CameraSettings.get(7),
            CameraSettings.get(8)), index);
    float sideways = CameraSettings.blend(orbit, 2, 3) * shoulderAmount;
    // The pitch clamp uses the eye offset plus the horizontal distance of the boom base, so a base
    // pushed far from the eye allows a steeper pitch.
    float clearance = (float) (Math.hypot(CameraSettings.get(13), CameraSettings.get(14)) +
        Math.hypot(eye.x - boomBase.x, eye.y - boomBase.y));
    float pitch = clampPitch((float) Math.asin(Math.clamp(forward.z, -1f, 1f)),
        orbit, clearance, shoulderAmount);
    float cosPitch = (float) Math.cos(pitch);
    return boom(boomBase, new Vector3f(cosYaw * cosPitch, sinYaw * cosPitch, (float) Math.sin(pitch))
        .mul(-orbit).add(-sinYaw * sideways, cosYaw * sideways,
            CameraSettings.blend(orbit, 4, 5)), index);
  }

  static View sightView(Vector3f eye, Vector3f forward, Vector3f rear, Vector3f front,
      float ads, List<Geometry.Box> boxes) {
    // The target lies 0.22 behind the rear sight along the rear-to-front line. It is rejected when
    // the sights are not aligned, when it is more than 0.65 from the eye, or when a solid box with
    // 0.14 padding blocks the way.
    Vector3f up = new Vector3f(front).sub(rear);
    if (!NativeAvatar.aligned(eye, forward, rear, front)) return null;
    up.normalize();
    Vector3f target = new Vector3f(rear).fma(-0.22f, up);
    Vector3f toTarget = new Vector3f(target).sub(eye);
    if (toTarget.lengthSquared() > 0.65f * 0.65f) return null;
    float targetDistance = toTarget.length();
    if (targetDistance > .001f) {
      Vector3f direction = new Vector3f(toTarget).div(targetDistance);
      for (Geometry.Box box : boxes)
        if (box.solid() && box.ray(eye.x, eye.y, eye.z, direction.x, direction.y,
            direction.z, targetDistance, .14f) < targetDistance) return null;
    }
    // ads blends the eye toward the target and forward toward the barrel, so ads = 0 keeps the
    // plain eye view.
    return new View(new Vector3f(eye).lerp(target, ads),
        new Vector3f(forward).lerp(up, ads).normalize(), ads > 0.95f);
  }

  static Matrix4f aimCorrection(Vector3f eye, Vector3f forward, Vector3f rear, Vector3f front,
      float ads) {
    Vector3f barrel = new Vector3f(front).sub(rear);
    // Returns identity when not aiming, when the barrel length squared is below 1e-4, or when the
    // rear sight is more than 1.5 from the eye.
    if (ads <= 0f || barrel.lengthSquared() < .0001f || rear.distanceSquared(eye) > 1.5f * 1.5f)
      return new Matrix4f();
    barrel.normalize();
    Vector3f localRear = new Vector3f(rear).sub(eye).fma(-0.22f, barrel);
    Quaternionf delta = new Quaternionf().rotationTo(barrel, forward);
    // Slerps from identity into delta itself, so only the ads fraction of the rotation is applied.
    new Quaternionf().slerp(delta, ads, delta).normalize();
    // At ads = 1 this becomes -delta(localRear), which carries the point behind the rear sight
    // onto the eye. At ads = 0, delta is identity and the correction is zero.
    Vector3f correction = new Vector3f(localRear).mul(1f - ads)
        .sub(delta.transform(new Vector3f(localRear)));
    return new Matrix4f().translation(correction).rotate(delta);
  }

  static Matrix4f aimCorrection(Controller controller) {
    if (thirdView() || Main.aiming() <= 0f) {
      resetAim();
      return new Matrix4f();
    }
    Vector3f forward = Vehicles.rider() == null
        ? new Vector3f(controller.directionX(), controller.directionY(), controller.directionZ())
        : view(controller).direction();
    // forwardFrame rotates by yaw around Z, then by pitch around Y. The cache stores the
    // correction expressed in that frame.
    Matrix4f forwardFrame = new Matrix4f()
        .rotateZ((float) Math.atan2(forward.y, forward.x))
        .rotateY(-(float) Math.asin(Math.clamp(forward.z, -1f, 1f)));
    Matrix4f inverse = new Matrix4f(forwardFrame).invert();
    // While recoiling, keep the correction captured before recoil in the view frame.
    if (NativeAvatar.recoiling() && aimCache != null)
      return forwardFrame.mul(aimCache).mul(inverse);
    NativeAvatar.Weapon weapon = NativeAvatar.weapon();
    // With no weapon there is nothing to align, so identity is returned and the existing cache is
    // left as it is.
    if (weapon == null) return new Matrix4f();
    Vector3f[] line = Sights.local(weapon.model());
    Matrix4f correction = aimCorrection(eyes(controller), forward,
        weapon.world().transformPosition(line[0]),
        weapon.world().transformPosition(line[1]), Main.aiming());
    aimCache = new Matrix4f(inverse).mul(correction).mul(forwardFrame);
    return correction;
  }

  /**
   * Travel is cut to the nearest solid-box hit, using setting 9 as padding, then pulled back by
   * setting 10, but never behind the start. With length 1.0, a hit at 0.7 and a setting 10 of 0.1,
   * the result is 0.6.
   */
  static Vector3f boom(Vector3f eye, Vector3f delta, List<Geometry.Box> boxes) {
    float length = delta.length();
    if (length < 0.001f) return new Vector3f(eye);
    Vector3f direction = new Vector3f(delta).div(length);
    float travel = length;
    for (Geometry.Box box : boxes)
      if (box.solid()) travel = Math.min(travel, box.ray(eye.x, eye.y, eye.z,
          direction.x, direction.y, direction.z, travel, CameraSettings.get(9)));
    return new Vector3f(eye).fma(Math.max(0f, travel - CameraSettings.get(10)), direction);
  }

  static Vector3f boom(Vector3f eye, Vector3f delta, InteractionIndex index) {
    float length = delta.length();
    if (length < 0.001f) return new Vector3f(eye);
    Vector3f direction = new Vector3f(delta).div(length);
    // This version does the same through the index's camera ray instead of looping over every box.
    float travel = index.cameraRay(eye, direction, length, CameraSettings.get(9));
    return new Vector3f(eye).fma(Math.max(0f, travel - CameraSettings.get(10)), direction);
  }

  static boolean scoped() {
    // Scoped view needs first person, aiming above 0.95 and magnification above 1.5.
    return !thirdView() && Main.aiming() > 0.95f && Main.magnification() > 1.5f;
  }
}
