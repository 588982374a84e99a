/*
 * Parses one emitter entry from a model card's JSON map into a validated record, writes it back
 * under the same keys with `json`, and turns it into a world-space `Lights.Light` with `apply`.
 * `read` fills defaults for missing keys and rejects any bad value with an IOException, so a built
 * preset always has a unit direction and in-range angles, intensity and fade.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/** Per-instance authored emitter configuration read from a model card. */
record EmitterPreset(boolean spot, Vector3f position, Vector3f direction, float inner, float outer,
    float intensity, float fade, boolean selfShadow) {
  static EmitterPreset read(Object value) throws IOException {
    // A missing emitter entry yields null rather than a default preset.
    if (value == null) return null;
    Map<String, Object> object = CardJson.object(value);
    CardJson.keys(object, "type", "position", "direction", "innerAngle", "outerAngle", "intensity",
        "rangeFade", "castOwnShadow");
    String type = CardJson.string(object, "type");
    // The type is case-sensitive and required.
    if (!type.equals("Point") && !type.equals("Spot"))
      throw new IOException("Emitter type must be Point or Spot");
    // Defaults are the model origin and a straight-down aim.
    Vector3f position = vector(object, "position", new Vector3f()),
        direction = vector(object, "direction", new Vector3f(0, 0, -1));
    // Position must lie within 32 units of the origin; a near-zero direction is rejected because
    // it is normalized below.
    if (position.length() > 32 || direction.lengthSquared() < 1e-6f)
      throw new IOException("Invalid emitter position/direction");
    // Full cone angles; inner may be 0, outer must be at least 1, and both are capped at 170.
    float inner = number(object, "innerAngle", 150f, 0f, 170f),
        outer = number(object, "outerAngle", 160f, 1f, 170f);
    // Equal angles are allowed, giving a hard cone edge.
    if (inner > outer) throw new IOException("Emitter innerAngle exceeds outerAngle");
    Object selfShadow = object.getOrDefault("castOwnShadow", true);
    // Only a real boolean is accepted; a string such as "true" fails.
    if (!(selfShadow instanceof Boolean))
      throw new IOException("castOwnShadow must be boolean");
    return new EmitterPreset(type.equals("Spot"), position, direction.normalize(), inner, outer,
        number(object, "intensity", 1f, 0f, 2f), number(object, "rangeFade", 0.2f, 0.01f, 0.5f),
        (Boolean) selfShadow);
  }

  private static float number(Map<String, Object> object, String key, float fallback, float minimum,
      float maximum) throws IOException {
    // The fallback goes through the same conversion as a given value, and the range check is
    // inclusive at both ends.
    float value = (float) ModelCard.number(object.getOrDefault(key, fallback));
    if (!Float.isFinite(value) || value < minimum || value > maximum)
      throw new IOException("Invalid emitter " + key);
    return value;
  }

  private static Vector3f vector(Map<String, Object> object, String key, Vector3f fallback)
      throws IOException {
    if (!object.containsKey(key)) return fallback;
    Object raw = object.get(key);
    // A present key must hold a list of exactly three finite numbers; an explicit null fails here
    // rather than taking the fallback.
    if (!(raw instanceof List<?> list) || list.size() != 3)
      throw new IOException("Emitter " + key + " needs XYZ");
    float[] values = new float[3];
    for (int i = 0; i < 3; i++) {
      values[i] = (float) ModelCard.number(list.get(i));
      if (!Float.isFinite(values[i])) throw new IOException("Invalid emitter " + key);
    }
    return new Vector3f(values);
  }

  /**
   * Uses the same keys and type names that `read` accepts.
   */
  Map<String, Object> json() {
    return Map.of("type", spot ? "Spot" : "Point", "position",
        List.of(position.x, position.y, position.z), "direction",
        List.of(direction.x, direction.y, direction.z), "innerAngle", inner, "outerAngle", outer,
        "intensity", intensity, "rangeFade", fade, "castOwnShadow", selfShadow);
  }

  /** Transforms the authored emitter into world space, keeping the source light's radius and colour. */
  Lights.Light apply(Lights.Light source, Matrix4fc instance) {
    // Copies before transforming so the record's vectors stay unchanged; the direction is
    // re-normalized because the instance matrix may scale it.
    Vector3f world = instance.transformPosition(new Vector3f(position)),
        aim = instance.transformDirection(new Vector3f(direction)).normalize();
    // Point presets get zero cone angles; radius and colour always come from `source`.
    return new Lights.Light(world.x, world.y, world.z, source.radius(), source.r(), source.g(),
        source.b(), aim.x, aim.y, aim.z, spot ? inner : 0f, spot ? outer : 0f, intensity, fade);
  }
}
