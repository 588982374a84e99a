package com.melroro.pz3d;

import org.lwjgl.opengl.GL20;

import zombie.SandboxOptions;
import zombie.iso.IsoWorld;
import zombie.iso.worldgen.WorldGenParams;

/** Captures grid power, window-light survival and world seed; rendering reads one immutable snapshot. */
final class DistantWorldPower {
  /**
   * Render-visible value with a cheap change signature. Survival is compared by its exact binary value, and the
   * seed identifies the world.
   */
  record State(boolean grid, float survival, int seed) {
    State(boolean grid, float survival) { this(grid, survival, 0); }
  }
  /**
   * Volatile, so a snapshot published by capture is seen whole by begin.
   */
  private static volatile State state = new State(false, 1f);
  private static State activeState = state;
  private static long lastHour = Long.MIN_VALUE;
  private static double lastLightBulbLifespan = Double.NaN;
  private static float cachedSurvival = 1f;

  private DistantWorldPower() { }

  /** Captures the current power state, survival and world seed. */
  static void capture() {
    IsoWorld world = IsoWorld.instance;
    double hours = world.getWorldAgeDays() * 24.0;
    double bulbLifespan = SandboxOptions.instance.lightBulbLifespan.getValue();
    long hour = (long) Math.floor(hours);
    // Recompute survival only when the whole hour or the bulb lifespan changes.
    if (hour != lastHour || bulbLifespan != lastLightBulbLifespan) {
      lastHour = hour;
      lastLightBulbLifespan = bulbLifespan;
      cachedSurvival = survival(hours, bulbLifespan);
    }
    // The seed keeps only the low 32 bits.
    state = new State(world.isHydroPowerOn(), cachedSurvival, (int) WorldGenParams.INSTANCE.getSeed());
  }

  /** Survival factor for the given world age in hours and bulb lifespan setting. */
  static float survival(double hours, double bulbLifespan) {
    if (bulbLifespan <= 0.0 || hours <= 0.0) return 1f;
    // Example: a setting of 1.0 gives a lifespan of 1000.
    double lifespan = Math.max(1, (int) (1000.0 * bulbLifespan));
    double remaining = hours, food = 166.66666666666666;
    double survive = 0.0;
    // The first food interval adds no decay. With 400 hours and lifespan 1000, the sum is
    // 166.67·ln(0.999) + 66.67·ln(0.998) ≈ −0.300, so survival ≈ 0.741.
    for (int i = 1; i * food < remaining; ++i) {
      // At i = lifespan the logarithm would be infinite.
      if (i >= lifespan) return 0f;
      survive += Math.min(food, remaining - i * food) * Math.log1p(-i / lifespan);
      // exp(−20) is about 2e-9, so this is treated as zero.
      if (survive < -20.0) return 0f;
    }
    return (float) Math.exp(survive);
  }
  /** Freezes the captured state for one render pass. */
  static void begin() { activeState = state; }

  /** Returns the exact render-visible power state as a small integer revision. */
  static int revision() {
    // This is a change signature, so different states can share a revision.
    return (activeState.grid ? 1 : 0) ^ (Float.floatToIntBits(activeState.survival) * 31) ^ activeState.seed;
  }

  static void upload(int program) {
    // The uniforms go to the currently bound program.
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "gridPower"), activeState.grid ? 1f : 0f);
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "windowSurvival"), activeState.survival);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "worldSeed"), activeState.seed);
  }
}
