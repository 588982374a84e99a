// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie;

public class GameWindow {
    public static final java.util.Map<String, zombie.fileSystem.FileSystem.SubTexture> texturePackTextures = new java.util.HashMap<>();
    public static zombie.fileSystem.FileSystem fileSystem = new zombie.fileSystem.FileSystem();
    public static final zombie.gameStates.GameStateMachine states = new zombie.gameStates.GameStateMachine();
    public static boolean serverDisconnected;
    public static boolean isIngameState() { return states.current instanceof zombie.gameStates.IngameState; }
    /** The game's updates that run inside logic (keyboard, states, world, characters, ...). */
    public static Runnable updates = () -> {};
    /** Frame calls the host's loop makes; the mod hooks them. */
    public static void logic() { updates.run(); }
    public static void renderInternal() {}
    public static void onRender() {}
}
