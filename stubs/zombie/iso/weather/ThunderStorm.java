// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.weather;

/** Thunder and lightning. */
public class ThunderStorm {
    /// Strikes at a tile (hook point; no game logic).
    public void triggerThunderEvent(int x, int y, boolean doStrike, boolean doLightning, boolean doRumble) {}
}
