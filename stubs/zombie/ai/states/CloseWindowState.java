// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ai.states;

public class CloseWindowState extends zombie.ai.State {
    private static final CloseWindowState instance = new CloseWindowState();
    /** The state variable key holding the window being closed. */
    public static final String ISO_WINDOW = "CloseWindowState.window";
    public static CloseWindowState instance() { return instance; }
}
