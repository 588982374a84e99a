// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

public class LightingThread {
    /// The lighting grid scrolls with the chunk map (hook points; no game logic).
    public void scrollLeft(int playerIndex) {}
    public void scrollRight(int playerIndex) {}
    public void scrollUp(int playerIndex) {}
    public void scrollDown(int playerIndex) {}
}
