// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.gameStates;

public class GameLoadingState extends GameState {
    public static boolean worldVersionError;
    public static boolean playerWrongIP;
    public static Thread loader;
    public static String gameLoadingString = "";
    private static boolean done;
    private static boolean unexpectedError;
    private static boolean newGame;
    private float time;
    private int stage;
    /** Loading-screen calls the host's loop makes; the mod hooks them. */
    public void enter() { time = 0; stage = 0; }
    public void update() { time += 1 / 60f; }
    public void SendDone() { done = true; }
    public void Done() { done = true; }
    public void render() {}
    public void exit() {}
}
