package com.melroro.pz3d;

import org.joml.Matrix4f;

/// Distance bands that pick a tree's level of detail and the crossfade between levels.
final class TreeLod {
  /// Manual tree LOD distances, mode, and transition width.
  record Settings(int mode, int first, int second, int third, int width) {
  }

  /// Current settings snapshot, replaced whole on refresh.
  static volatile Settings settings = new Settings(2, 12, 28, 52, 20);

  private TreeLod() {
  }

  /// Reloads the LOD distances from the client settings.
  static void refresh() {
    settings = distances(ClientSettings.key("treeLod0", 12),
      ClientSettings.key("treeLod1", 28), ClientSettings.key("treeLod2", 52),
      ClientSettings.key("treeLodBand", 20));
  }

  /// Clamps manual tree LOD distances while keeping the three handoff bands ordered.
  static Settings distances(int fullValue, int mediumValue, int billboardValue, int bandValue) {
    int full = clamp(fullValue, 2, 256);
    // Each distance is at least 2 above the one before. The caps 256/258/260 keep every range
    // non-empty. (30, 20, 100, 3) becomes (30, 32, 100, 5).
    int medium = clamp(mediumValue, full + 2, 258);
    int billboard = clamp(billboardValue, medium + 2, 260);
    return new Settings(2, full, medium, billboard, clamp(bandValue, 5, 40));
  }

  private static int clamp(int value, int minimum, int maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  /// Chooses a LOD from fixed camera-distance bands.
  static int level(float distance, Settings settings) {
    return distance < settings.first ? 0
      : distance < settings.second ? 1 : distance < settings.third ? 2 : 3;
  }

  /// Converts a tree's projected size on screen into an equivalent viewing distance.
  static float screenDistance(Matrix4f view, float treeX, float treeY, float treeZ,
                              float radius, float height, int detail) {
    float clipW = view.m03() * treeX + view.m13() * treeY
      + view.m23() * (treeZ + height * 0.5f) + view.m33();
    // Points at or behind the camera plane report distance 0, which selects full detail.
    if (clipW <= 0.01f) return 0f;
    // Length of the projection's y row, used to turn world size into clip-space size.
    float scale = (float) Math.sqrt(view.m01() * view.m01() + view.m11() * view.m11()
      + view.m21() * view.m21());
    // Distance falls as projected size grows; the 0.001 floor guards against division by zero.
    return 3705f / Math.max(0.001f, (float) Math.hypot(radius, height * 0.5f)
      * scale * detail / clipW);
  }

  /// Smoothstep weight that fades a level out as the distance nears its outer threshold.
  static float blend(float distance, int level, Settings settings) {
    if (level == 3) return 0f;
    float threshold = level == 0 ? settings.first
      : level == 1 ? settings.second : settings.third;
    int previous = level == 0 ? 0 : level == 1 ? settings.first : settings.second;
    // Band width is a percentage of the threshold, capped at 80% of the gap to the previous one.
    // Defaults at level 1: min(28 * 0.2, 16 * 0.8) = 5.6, so the fade runs from 22.4 to 28.
    float width = Math.min(threshold * settings.width * 0.01f,
      (threshold - previous) * 0.80f);
    float t = Math.max(0f, Math.min(1f, (distance - threshold + width) / width));
    return t * t * (3f - 2f * t);
  }
}
