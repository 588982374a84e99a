// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.gameStates;

public class IngameState extends GameState {
    public static IngameState instance;
    /** Frame calls the host's loop makes; the mod hooks them. */
    public void updateInternal() {}
    public void UpdateStuff() {}
    public void onTick() {}
    public void exit() {}
}
