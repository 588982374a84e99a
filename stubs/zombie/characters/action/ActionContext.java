// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters.action;

public class ActionContext {
    public ActionContext() {}
    public java.lang.String currentStateName;
    public java.lang.String getCurrentStateName() { return currentStateName; }
    public zombie.characters.action.ActionGroup group;
    public zombie.characters.action.ActionGroup getGroup() { return group; }
    public zombie.characters.action.ActionState currentState;
    public void setCurrentState(zombie.characters.action.ActionState value) { this.currentState = value; }
    public void update() {}
    public void reportEvent(java.lang.String a0) {}
}
