/*
 * Computes a first-person leg pose from the player's own movement and the camera yaw, plus
 * camera-relative body and eye transforms. Each update measures the player's planar displacement
 * since the previous call and rotates it into the view frame. It picks a locomotion clip from that
 * direction and advances a phase by distance over a per-clip cycle length. It then samples the
 * clip's leg bones and eases them into per-bone blended matrices. palette later writes those
 * blended legs into a skinning palette and multiplies upper-body bones by a head matrix. All state
 * is static and shared; update calls reset whenever the model's AnimationPlayer instance changes.
 */
package com.melroro.pz3d;

import java.nio.FloatBuffer;
import java.util.HashMap;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.animation.AnimationClip;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.animation.AnimationTrack;
import zombie.core.skinnedmodel.animation.BoneAxis;
import zombie.core.skinnedmodel.animation.Keyframe;
import zombie.core.skinnedmodel.model.SkinningData;

/** First-person leg pose, driven by the camera yaw and the player's own movement. */
final class FirstPersonBody {
  /**
   * Action-state names for which ordinary can return true; any other state leaves the body to the
   * game's own animation.
   */
  private static final java.util.Set<String> ACTION_STATES = java.util.Set.of("idle", "movement",
      "run", "sprint", "strafe", "aim", "aim-strafe", "aim-sneak", "sneak", "actions", "melee",
      "shove", "shoveAim", "shoveWithHandgun", "shoveWithFirearm", "maskingleft", "maskingright");
  /**
   * One paused track per clip name, reused across updates and released by reset.
   */
  private static final HashMap<String, AnimationTrack> clipTracks = new HashMap<>();
  /**
   * Distance the player covers per full clip loop, per clip name, computed once on first use.
   */
  private static final HashMap<String, Float> cycleLengths = new HashMap<>();
  /**
   * Per-update memo of model-space matrices, valid only where boneCached is set; the 60 slots
   * match the bone-count cap in update.
   */
  private static final Matrix4f[] boneCache = new Matrix4f[60];
  /**
   * Smoothed leg matrices; a null slot is reseeded from the game's current bone transform before
   * the next blend.
   */
  private static final Matrix4f[] blendedBones = new Matrix4f[60];
  private static final boolean[] boneCached = new boolean[60];
  private static AnimationPlayer animPlayer;
  private static long lastTimeNanos;
  private static float lastX;
  private static float lastY;
  private static float phase;
  private static float speed;
  /**
   * Last unit move direction in world x/y, kept while standing still; it starts along +x.
   */
  private static float dirX = 1.0f;
  private static float dirY;
  /**
   * Float rounding of the position relative to the last moved distance, used as gaitForward's
   * tolerance.
   */
  private static float moveEpsilon;
  private static long lastMoveNanos;
  private static boolean initialized;
  private static boolean active;
  private static String clipName = "native";
  static volatile boolean backfaces;
  private static final org.lwjgl.util.vector.Matrix4f scratchMatrix =
      new org.lwjgl.util.vector.Matrix4f();

  /**
   * Releases every cached track before clearing the maps, then restores all fields to their
   * initial values.
   */
  static void reset() {
    for (AnimationTrack track : clipTracks.values()) {
      track.release();
    }
    clipTracks.clear();
    cycleLengths.clear();
    animPlayer = null;
    lastMoveNanos = lastTimeNanos = 0;
    initialized = active = false;
    phase = speed = 0.0f;
    dirX = 1.0f;
    dirY = moveEpsilon = 0.0f;
    clipName = "native";
    java.util.Arrays.fill(blendedBones, null);
  }

  /**
   * False for a missing, dead, floored or vehicle-seated player, or while a traversal or native
   * interaction owns the motion; otherwise the action state must be listed.
   */
  static boolean ordinary(IsoPlayer player) {
    if (player == null || player.isDead() || player.isOnFloor() || player.isSeatedInVehicle()
        || Traversal.active() || NativeInteraction.ownsMotion(player)) return false;
    String state = player.getActionStateName();
    return state != null && ACTION_STATES.contains(state);
  }

  /**
   * Uses the game's rendered body angle, replaced by the camera yaw whenever ordinary holds, so
   * the body then turns with the view.
   */
  static Matrix4f world(IsoPlayer player, Controller controller, float x, float y, float z) {
    float angle = player.getModel().animPlayer.getRenderedAngle();
    if (ordinary(player)) angle = renderedAngle(controller.yaw);
    return ViewMath.model(x, y, z, angle);
  }

  /**
   * Converts the yaw into the animation player's angle convention and adds a quarter turn.
   */
  static float renderedAngle(float yaw) {
    return AnimationPlayer.calculateAnimPlayerAngle((float) Math.cos(yaw), (float) Math.sin(yaw))
        + (float) (Math.PI / 2.0);
  }

  static Vector3f neckOffset(float yaw, float pitch) {
    return FirstPersonCameraProfile.CURRENT.offset(yaw, pitch, CameraSettings.firstPersonFov);
  }

  /**
   * Adds the head bone position, taken with the body placed at the origin, to the camera-profile
   * neck offset. When the profile is not head-anchored or the model is not ready, a point 1.4 up
   * is used instead. z is then lowered by the avatar eye's height above controller.z.
   */
  static Vector3f eyeOffset(IsoPlayer player, Controller controller) {
    FirstPersonCameraProfile camera = FirstPersonCameraProfile.CURRENT;
    Vector3f offset = neckOffset(controller.yaw, controller.pitch);
    Vector3f head = null;
    if (camera.head && player != null && player.getModel() != null && player.getModel().animPlayer != null
        && player.getModel().animPlayer.isReady()) {
      head = HitVolumes.bone(player.getModel().animPlayer, world(player, controller, 0, 0, 0),
          "Bip01_Head");
    }
    if (head == null) head = new Vector3f(0.0f, 0.0f, 1.4f);
    return offset.add(head.x, head.y, head.z - (NativeAvatar.eye(controller).z - controller.z));
  }

  /**
   * Shifts focus from the current camera offset to the target one: it removes the old offset about
   * center, rotates by the yaw change and adds the new offset. With unchanged yaw, pitch and FOV,
   * focus is returned unchanged.
   */
  static Vector3f predictEye(
      Vector3f focus, Vector3f center, float yaw, float pitch, float targetYaw, float targetPitch) {
    return predictEye(focus, center, yaw, pitch, CameraSettings.firstPersonFov,
        targetYaw, targetPitch, CameraSettings.firstPersonFov);
  }

  static Vector3f predictEye(Vector3f focus, Vector3f center, float yaw, float pitch,
      float cameraFov, float targetYaw, float targetPitch, float targetFov) {
    FirstPersonCameraProfile camera = FirstPersonCameraProfile.CURRENT;
    return new Vector3f(focus).sub(center)
        .sub(camera.offset(yaw, pitch, cameraFov))
        .rotateZ(targetYaw - yaw)
        .add(camera.offset(targetYaw, targetPitch, targetFov))
        .add(center);
  }

  /**
   * Substring match, so any name containing these parts counts, whatever its side prefix.
   */
  static boolean leg(String bone) {
    return bone != null && (bone.contains("_Thigh") || bone.contains("_Calf")
        || bone.contains("_Foot") || bone.contains("_Toe"));
  }

  static boolean upper(String bone) {
    return bone != null && (bone.contains("_Clavicle") || bone.contains("_UpperArm")
        || bone.contains("_Forearm") || bone.contains("_Hand") || bone.contains("_Finger")
        || bone.contains("_Prop"));
  }

  /** Picks a walk, run, strafe or diagonal clip from the view-relative move direction. */
  static String gait(float x, float y, boolean run, boolean sprint, boolean sneak, boolean moving) {
    if (sneak) return crouchGait(moving, false);
    if (!moving) return "Bob_IdleNoAim1Hand";
    // Run and sprint clips apply only when NativeLocomotion allows sprinting in this direction.
    if (NativeLocomotion.allowsSprint(x, y) && (run || sprint)) {
      return sprint ? "Bob_Sprint" : "Bob_Run";
    }
    // For a unit direction, |y| < 0.38 forces |x| > 0.92, so small sideways motion is either
    // forward or backward. For example (0.1, 0.99) is a right strafe and (0.7, -0.7) gives
    // Bob_WalkNoAim1Hand_DiagL.
    if (x > 0.92f && Math.abs(y) < 0.38f) return "Bob_WalkNoAim1Hand";
    if (Math.abs(y) < 0.38f) return "Bob_WalkBwdNoAim1Hand";
    if (Math.abs(x) < 0.38f) return y > 0 ? "Bob_StrafeNoAim_Right" : "Bob_StrafeNoAim_Left";
    return (x > 0 ? "Bob_WalkNoAim1Hand_Diag" : "Bob_WalkBwdNoAim1Hand_Diag") + (y > 0 ? "R" : "L");
  }

  /**
   * When the input is an exact diagonal and the measured forward and sideways speeds differ by no
   * more than the rounding tolerance, uses the sideways speed as the forward one.
   */
  static float gaitForward(float xSpeed, float ySpeed, float epsilon, float impulseX, float impulseY) {
    // Example: xSpeed 0.70710, ySpeed -0.70712, epsilon 0.001, impulses 1 and -1 differ by
    // 0.00002, so 0.70712 is returned.
    return xSpeed > 0.0f && impulseX > 0.0f && Math.abs(impulseY) == impulseX
        && Math.abs(xSpeed - Math.abs(ySpeed)) <= Math.min(0.05f, epsilon)
        ? Math.abs(ySpeed) : xSpeed;
  }

  /** Bob's crouched unarmed clips. */
  static String crouchGait(boolean moving, boolean nearWall) {
    return moving ? nearWall ? "Bob_WalkLowSneak" : "Bob_WalkSneak"
        : nearWall ? "Bob_IdleLowSneak" : "Bob_IdleSneak";
  }

  static void update(IsoPlayer player, Controller controller) {
    AnimationPlayer model = player.getModel().animPlayer;
    if (animPlayer != model) { reset(); animPlayer = model; }
    long now = System.nanoTime();
    // Frame time in seconds, capped at 0.1 and zero on the first call, so a stall cannot push the
    // phase or blend too far.
    float delta = lastTimeNanos == 0 ? 0.0f : Math.clamp((now - lastTimeNanos) * 1.0e-9f, 0.0f, 0.1f);
    lastTimeNanos = now;
    // No displacement on the first call, because there is no previous position yet.
    float dx = initialized ? player.getX() - lastX : 0.0f;
    float dy = initialized ? player.getY() - lastY : 0.0f;
    lastX = player.getX(); lastY = player.getY(); initialized = true;
    float distance = (float) Math.hypot(dx, dy);
    // A jump over one unit counts as a teleport: no distance, no recent motion, and the blended
    // legs reseed.
    if (distance > 1.0f) { distance = 0.0f; lastMoveNanos = 0; java.util.Arrays.fill(blendedBones, null); }
    // Units per second; for example, 0.05 over 0.02 s gives 2.5.
    speed = delta > 0.0f ? distance / delta : 0.0f;
    if (distance > 0.0001f) {
      dirX = dx / distance; dirY = dy / distance;
      moveEpsilon = (Math.ulp(lastX) + Math.ulp(lastY)) / distance;
      lastMoveNanos = now;
    }
    // The 60-bone cap keeps every bone index inside the fixed arrays.
    active = ordinary(player) && model.isReady() && model.getNumBones() <= 60;
    if (!active) { clipName = "native"; java.util.Arrays.fill(blendedBones, null); return; }
    float cos = (float) Math.cos(controller.yaw), sin = (float) Math.sin(controller.yaw);
    // Rotates the world direction by minus the yaw: relX is along the view and relY is to its
    // side. For example, yaw 0 and direction (0, 1) give relY 1, which selects the Right strafe.
    float relX = cos * dirX + sin * dirY, relY = -sin * dirX + cos * dirY;
    // Moving means measurable motion above 0.025 units/s, or the game's moving flag while real
    // motion was seen within the last 120 ms.
    boolean moving = distance > 0.0001f && speed > 0.025f
        || player.isPlayerMoving() && now - lastMoveNanos < 120_000_000L;
    // A standing attack or queued action hands the legs back to the native animation.
    if (!moving && (player.isAttackStarted() || !player.getCharacterActions().isEmpty())) {
      active = false; clipName = "native"; java.util.Arrays.fill(blendedBones, null); return;
    }
    Input.Sample input = Input.latest();
    String selected = gait(gaitForward(
        relX, relY, moveEpsilon * (Math.abs(cos) + Math.abs(sin)), input.forward(),
        input.strafe()), relY, player.isRunning(), player.isSprinting(), player.isSneaking(), moving);
    if (player.isSneaking() && player.getVariableBoolean("nearWallCrouching")) {
      selected = crouchGait(moving, true);
    }
    SkinningData data = model.getSkinningData();
    AnimationClip clip = data.animationClips.get(selected);
    // Some skeletons lack the sneak clip gait chose, so sneaking falls back to these two clips.
    if (clip == null && player.isSneaking()) {
      selected = moving ? "Bob_WalkSneak_Slow" : "Bob_IdleSneak";
      clip = data.animationClips.get(selected);
    }
    // The missing clip name is kept only so status can report it.
    if (clip == null) { active = false; clipName = "missing:" + selected; return; }
    clipName = selected;
    AnimationTrack clipTrack = clipTracks.get(selected);
    if (clipTrack == null) {
      clipTrack = AnimationTrack.alloc();
      clipTrack.startClip(clip, true, -1.0f);
      // Paused because its time is set from phase directly on every update.
      clipTrack.isPlaying = false;
      clipTracks.put(selected, clipTrack);
    }
    Float cycle = cycleLengths.get(selected);
    if (cycle == null) {
      boolean hasMotion = false;
      for (Keyframe key : clip.getKeyframes()) {
        if ("Translation_Data".equalsIgnoreCase(key.boneName)) { hasMotion = true; break; }
      }
      float measuredMotion = !hasMotion ? 0.0f
          : clip.getTranslationLength("Translation_Data", BoneAxis.Y) * 1.5f;
      // Root-motion length times 1.5 is used when it is at least 0.05; otherwise fixed lengths
      // apply. For example, a measured 0.8 gives 1.2 units per loop.
      cycle = measuredMotion >= 0.05f ? measuredMotion : player.isSneaking() ? 0.65f
          : selected.equals("Bob_Sprint") ? 3.6f : selected.equals("Bob_Run") ? 2.8f : 1.15f;
      cycleLengths.put(selected, cycle);
    }
    // Standing still holds the phase; for example, 0.06 units with a cycle of 1.2 advances the
    // phase by 0.05.
    if (moving) phase = (phase + distance / cycle) % 1.0f;
    clipTrack.setCurrentTimeValue(phase * clip.getDuration());
    // A zero step evaluates the pose at the set time without advancing it.
    clipTrack.Update(0.0f);

    // Clears the memo so boneMatrix recomputes each bone once per update.
    java.util.Arrays.fill(boneCached, false);
    for (java.util.Map.Entry<String, Integer> entry : data.boneIndices.entrySet()) {
      if (!leg(entry.getKey()) || entry.getValue() >= 60) continue;
      int bone = entry.getValue();
      Matrix4f local = boneMatrix(bone, data, clipTrack, model);
      // For moving sneak, run and sprint, turns the leg pose about the game's current pelvis
      // position by the view-relative move angle. The pelvis is moved to the origin, rotated about
      // Y and moved back.
      if (moving && (player.isSneaking() || selected.equals("Bob_Run") || selected.equals("Bob_Sprint"))) {
        int pelvis = model.getSkinningBoneIndex("Bip01_Pelvis", -1);
        if (pelvis >= 0) {
          Vector3f slide = matrix(model.getModelTransformAt(pelvis)).getTranslation(new Vector3f());
          local = new Matrix4f().translation(slide).rotateY((float) Math.atan2(relY, relX))
              .translate(new Vector3f(slide).negate()).mul(local);
        }
      }
      // The first blend starts from the game's own bone transform, so the legs ease in instead of
      // snapping.
      if (blendedBones[bone] == null) blendedBones[bone] = matrix(model.getModelTransformAt(bone));
      // Rate-independent easing with alpha = 1 - e^(-20·delta): a 0.016 s frame gives about 0.27,
      // and the floor of 0.001 s gives about 0.02.
      blend(blendedBones[bone], local, (float) -Math.expm1(
          -20.0f * Math.max(0.001f, delta)));
    }
  }

  /**
   * Leg bones combine the clip's unweighted local transform with their parent's model matrix,
   * found recursively. Other bones take the game's model transform as is. Results are memoized per
   * update.
   */
  private static Matrix4f boneMatrix(
      int bone, SkinningData data, AnimationTrack track, AnimationPlayer model) {
    if (boneCached[bone]) return boneCache[bone];
    int parent = data.getParentBoneIdx(bone);
    Matrix4f local;
    if (!leg(data.getBoneAt(bone).name)) {
      local = matrix(model.getModelTransformAt(bone));
    } else {
      AnimationPlayer.getUnweightedBoneTransform(track, bone, scratchMatrix);
      local = matrix(scratchMatrix);
      if (parent >= 0) local = boneMatrix(parent, data, track, model).mul(local, new Matrix4f());
    }
    boneCache[bone] = local;
    boneCached[bone] = true;
    return local;
  }

  /**
   * Interpolates translation and scale linearly and rotation by slerp, writing the result into
   * previous in place.
   */
  static void blend(Matrix4f previous, Matrix4f next, float alpha) {
    previous.translationRotateScale(previous.getTranslation(new Vector3f())
        .lerp(next.getTranslation(new Vector3f()), alpha),
        previous.getUnnormalizedRotation(new Quaternionf())
            .slerp(next.getUnnormalizedRotation(new Quaternionf()), alpha),
        previous.getScale(new Vector3f()).lerp(next.getScale(new Vector3f()), alpha));
  }

  /**
   * Copies the sixteen fields in order and transposes; palette uses the same transpose when
   * reading and writing the buffer.
   */
  static Matrix4f matrix(org.lwjgl.util.vector.Matrix4f value) {
    return new Matrix4f(value.m00, value.m01, value.m02, value.m03, value.m10, value.m11,
        value.m12, value.m13, value.m20, value.m21, value.m22, value.m23, value.m30,
        value.m31, value.m32, value.m33).transpose();
  }

  /** Puts the blended leg bones into the palette and moves the upper-body bones by {@code head}. */
  static void palette(PoseData pose, Matrix4f head) {
    if (pose.matrixPalette == null) return;
    SkinningData data = pose.model.tag instanceof SkinningData value
        ? value : pose.model.mesh.skinningData;
    if (data == null) return;
    for (java.util.Map.Entry<String, Integer> entry : data.boneIndices.entrySet()) {
      int bone = entry.getValue();
      if (bone < 0 || bone * 16 + 16 > pose.matrixPalette.limit()) continue;
      String name = entry.getKey();
      // The duplicate carries its own position, so reading this bone's slot leaves the palette's
      // position alone.
      FloatBuffer buffer = pose.matrixPalette.duplicate();
      buffer.position(bone * 16);
      Matrix4f value = new Matrix4f(buffer).transpose();
      if (active && leg(name)) {
        // The blended matrices are indexed by the animation player's bone numbering, so the index
        // is looked up by name.
        int index = animPlayer.getSkinningBoneIndex(name, -1);
        if (index >= 0 && index < 60 && blendedBones[index] != null) {
          // The blended model-space matrix times the bone's offset gives the skinning matrix.
          value = new Matrix4f(blendedBones[index])
              .mul(matrix((org.lwjgl.util.vector.Matrix4f) data.boneOffset.get(bone)));
        }
      }
      // Writing the product into a new matrix leaves head unchanged for the following bones.
      if (upper(name)) value = head.mul(value, new Matrix4f());
      value.transpose().get(bone * 16, pose.matrixPalette);
    }
  }

  static String status() {
    return "active=" + active + " clip=" + clipName + " speed=" + speed + " phase=" + phase;
  }
}
