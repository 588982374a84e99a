// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.opengl;

public class RenderSettings {
    public static final RenderSettings instance = new RenderSettings();
    public final PlayerRenderSettings[] players = { new PlayerRenderSettings(), new PlayerRenderSettings(), new PlayerRenderSettings(), new PlayerRenderSettings() };
    public static RenderSettings getInstance() { return instance; }
    public PlayerRenderSettings getPlayerSettings(int player) { return players[player]; }
    /**
     * Empty in this stub, so each player's multipliers stay at 1; the game's update recomputes
     * them.
     */
    public void update() {}
    public static class PlayerRenderSettings {
        public float rmod = 1;
        public float gmod = 1;
        public float bmod = 1;
        public float ambient = 1;
        public float getRmod() { return rmod; }
        public float getGmod() { return gmod; }
        public float getBmod() { return bmod; }
        public float getAmbient() { return ambient; }
    }
}
