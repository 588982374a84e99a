// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters.action;

public class ActionState {
}
