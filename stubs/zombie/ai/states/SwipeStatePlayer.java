// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ai.states;

public class SwipeStatePlayer {
    private static final SwipeStatePlayer instance = new SwipeStatePlayer();
    public static SwipeStatePlayer instance() { return instance; }
    public void exit(zombie.characters.IsoGameCharacter owner) {}
}
