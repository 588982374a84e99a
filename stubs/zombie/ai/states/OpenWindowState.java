// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ai.states;

public class OpenWindowState extends zombie.ai.State {
    private static final OpenWindowState instance = new OpenWindowState();
    /** The state variable key holding the window being opened. */
    public static final String WINDOW = "OpenWindowState.window";
    public static OpenWindowState instance() { return instance; }
}
