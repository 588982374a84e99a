/*
 * Holds the camera yaw and pitch as one immutable View that is swapped whole, so readers of the
 * volatile field see no partial update, and each change bumps sequence. Every writer except
 * sensitivity is synchronized, and the vehicle fields are touched only inside those methods.
 */
package com.melroro.pz3d;

final class LookState {
  record View(float yaw, float pitch, long sequence) {
  }

  private static volatile View view = new View(0, 0, 0);
  private static volatile float lookSensitivity = 0.0021f;
  private static boolean vehicleActive;
  private static float vehicleEyeOffset;

  static View get() {
    return view;
  }

  /**
   * Acts only if view is still the instance the caller read, so a newer turn or reset is not
   * overwritten; it only lowers pitch.
   */
  static synchronized void limitPitch(View expected, float maximumPitch) {
    if (view == expected && view.pitch > maximumPitch)
      view = new View(view.yaw, maximumPitch, view.sequence + 1);
  }

  static synchronized void reset(float yaw, float pitch) {
    view = new View(yaw, pitch, view.sequence + 1);
  }

  static void sensitivity(float value) {
    lookSensitivity = value;
  }

  static synchronized void turn(double deltaX, double deltaY) {
    if (deltaX == 0 && deltaY == 0) return;
    View current = view;
    float yaw = current.yaw + (float) deltaX * lookSensitivity;
    if (vehicleActive) yaw = VehicleLook.yaw(false, yaw, vehicleEyeOffset);
    // Pitch is clamped to ±1.5 before vehicle limits apply.
    float pitch = Math.max(-1.5f, Math.min(1.5f, current.pitch - (float) deltaY * lookSensitivity));
    if (vehicleActive) pitch = VehicleLook.pitch(false, pitch, CameraSettings.firstPersonFov);
    view = new View(yaw, pitch, current.sequence + 1);
  }

  static synchronized View vehicle(VehicleMotion.Pose pose, boolean pause) {
    return vehicle(pose, pause, 0);
  }

  static synchronized View vehicle(VehicleMotion.Pose pose, boolean pause, float eyeOffset) {
    vehicleActive = pose != null && !pause;
    vehicleEyeOffset = eyeOffset;
    View current = view;
    float yaw = pose == null ? current.yaw : VehicleLook.yaw(pause, current.yaw, eyeOffset);
    float pitch = vehicleActive
        ? VehicleLook.pitch(false, current.pitch, CameraSettings.firstPersonFov)
        : current.pitch;
    // A new View, and a sequence bump, only when the vehicle limits changed something.
    if (yaw != current.yaw || pitch != current.pitch)
      view = new View(yaw, pitch, current.sequence + 1);
    return view;
  }

  private LookState() {
  }
}
