// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters;

public class ContextualAction {
    public Action action;
    public Object object;
    public enum Action { ClimbOverWall, ClimbOverFence }
}
