// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ai.states;

public class SwipeStatePlayer {
    public void exit(zombie.characters.IsoGameCharacter owner) {}
}
