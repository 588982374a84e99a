// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters.CharacterTimedActions;

public class BaseAction {
    public boolean blockMovementEtc;
}
