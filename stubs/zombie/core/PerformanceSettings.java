// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core;

public class PerformanceSettings {
    public PerformanceSettings() {}
    /** The game's frame cap (its default is 60). */
    public static int lockFPS = 60;
    public static int getLockFPS() { return lockFPS; }
    public static final zombie.core.PerformanceSettings instance = new zombie.core.PerformanceSettings();
    public boolean framerateUncapped;
    public boolean isFramerateUncapped() { return framerateUncapped; }
}
