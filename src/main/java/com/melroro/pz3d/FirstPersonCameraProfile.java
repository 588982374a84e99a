/*
 * Holds camera offsets loaded once at class initialization from a bundled JSON resource; a load or
 * validation failure aborts initialization with ExceptionInInitializerError. The constructor
 * validates every field and groups keys by FOV, each group sorted by pitch. sample interpolates by
 * pitch inside the nearest FOV groups below and above, then blends across FOV, with smoothstep
 * easing when smooth is set. offset rotates the sampled forward/right pair by the yaw about z and
 * keeps up as is.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.joml.Vector3f;

/**
 * Validated first-person camera offsets, keyed by pitch and horizontal FOV, in local x/y/z.
 */
final class FirstPersonCameraProfile {
  record Key(float pitch, float fov, float forward, float right, float up) {}

  static final FirstPersonCameraProfile CURRENT = load();

  /**
   * Keys grouped by their exact FOV value; the tree order lets floor and ceiling lookups find the
   * neighbouring groups.
   */
  private final NavigableMap<Float, List<Key>> keysByFov = new TreeMap<>();
  final boolean head;
  final boolean smooth;

  // Rejects duplicate pitch/FOV keys and missing, out-of-range or non-finite values.
  FirstPersonCameraProfile(String json) throws IOException {
    Map<String, Object> document = CardJson.parse(json);
    // Requires schema 1, a horizontal FOV axis, a boolean smooth flag and from 1 to 128 keys.
    if (!(document.get("schema") instanceof Number schema) || schema.intValue() != 1
        || !"horizontal".equals(document.get("fovAxis"))
        || !(document.get("smooth") instanceof Boolean easing)
        || !(document.get("keys") instanceof List<?> keys) || keys.isEmpty() || keys.size() > 128) {
      throw new IOException("Invalid first-person camera profile");
    }
    String anchor = CardJson.string(document, "anchor");
    if (!java.util.Set.of("head", "eyes").contains(anchor)) {
      throw new IOException("Invalid camera anchor");
    }
    head = "head".equals(anchor);
    smooth = easing;
    for (Object value : keys) {
      Map<String, Object> object = CardJson.object(value);
      Key key = new Key(
          readBoundedFloat(object, "pitch", -1.55f, 1.55f),
          readBoundedFloat(object, "fov", 60.0f, 120.0f),
          readBoundedFloat(object, "forward", -2.0f, 2.0f),
          readBoundedFloat(object, "right", -2.0f, 2.0f),
          readBoundedFloat(object, "up", -2.0f, 2.0f));
      // Two keys clash when both pitch and FOV are within 0.0001, which also keeps pitch gaps
      // within a group nonzero for easeProgress.
      for (List<Key> existing : keysByFov.values()) {
        for (Key current : existing) {
          if (Math.abs(current.pitch - key.pitch) < 0.0001f
              && Math.abs(current.fov - key.fov) < 0.0001f) {
            throw new IOException("Duplicate camera pitch and FOV");
          }
        }
      }
      keysByFov.computeIfAbsent(key.fov, ignored -> new ArrayList<>()).add(key);
    }
    for (List<Key> fovKeys : keysByFov.values()) {
      fovKeys.sort(Comparator.comparingDouble(Key::pitch));
    }
  }

  private static float readBoundedFloat(
      Map<String, Object> object, String key, float min, float max)
      throws IOException {
    if (!(object.get(key) instanceof Number number)) {
      throw new IOException("Missing camera " + key);
    }
    float value = number.floatValue();
    if (!Float.isFinite(value) || value < min || value > max) {
      throw new IOException("Invalid camera " + key);
    }
    return value;
  }

  private static FirstPersonCameraProfile load() {
    try (InputStream stream = FirstPersonCameraProfile.class
        .getResourceAsStream("/authoring/first-person-camera.json")) {
      if (stream == null) throw new IOException("Missing first-person camera profile");
      return new FirstPersonCameraProfile(
          new String(stream.readAllBytes(),
              java.nio.charset.StandardCharsets.UTF_8));
    } catch (IOException exception) {
      throw new ExceptionInInitializerError(exception);
    }
  }

  /**
   * Linear progress clamped to 0..1, or its smoothstep; for example, 0.25 eases to 0.15625.
   */
  private float easeProgress(float value, float start, float end) {
    float progress = Math.clamp((value - start) / (end - start), 0.0f, 1.0f);
    return smooth ? progress * progress * (3.0f - 2.0f * progress) : progress;
  }

  private static Vector3f keyOffset(Key key) {
    return new Vector3f(key.forward, key.right, key.up);
  }

  /**
   * Pitches outside the group's range clamp to the first or last key.
   */
  private Vector3f interpolate(List<Key> keys, float pitch) {
    if (pitch <= keys.getFirst().pitch) return keyOffset(keys.getFirst());
    for (int i = 1; i < keys.size(); i++) {
      Key next = keys.get(i);
      if (pitch <= next.pitch) {
        Key previous = keys.get(i - 1);
        return keyOffset(previous).lerp(keyOffset(next),
            easeProgress(pitch, previous.pitch, next.pitch));
      }
    }
    return keyOffset(keys.getLast());
  }

  /**
   * A FOV outside the keyed range uses the nearest group only. For example, 90 between groups 70
   * and 110 blends the two halfway.
   */
  Vector3f sample(float pitch, float fov) {
    var lower = keysByFov.floorEntry(fov);
    var upper = keysByFov.ceilingEntry(fov);
    if (lower == null) lower = keysByFov.firstEntry();
    if (upper == null) upper = keysByFov.lastEntry();
    Vector3f offset = interpolate(lower.getValue(), pitch);
    if (!lower.getKey().equals(upper.getKey())) {
      offset.lerp(interpolate(upper.getValue(), pitch),
          easeProgress(fov, lower.getKey(), upper.getKey()));
    }
    return offset;
  }

  /**
   * At yaw π/2, forward 1 with right 0 maps to (0, 1).
   */
  Vector3f offset(float yaw, float pitch, float fov) {
    Vector3f local = sample(pitch, fov);
    float cosine = (float) Math.cos(yaw);
    float sine = (float) Math.sin(yaw);
    return new Vector3f(
        cosine * local.x - sine * local.y,
        sine * local.x + cosine * local.y,
        local.z);
  }
}
