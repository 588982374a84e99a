// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters.action;

public class ActionGroup {
    public static final java.util.Map<String, ActionGroup> groups = new java.util.HashMap<>();
    public final java.util.Map<String, ActionState> states = new java.util.HashMap<>();
    public static ActionGroup getActionGroup(String name) { return groups.computeIfAbsent(name, _ -> new ActionGroup()); }
    public ActionState findState(String name) { return states.get(name); }
}
