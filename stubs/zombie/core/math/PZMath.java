// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.math;

public class PZMath {
    public static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
}
