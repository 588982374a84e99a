// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie;

public class SoundManager {
    public void Update() {}
}
