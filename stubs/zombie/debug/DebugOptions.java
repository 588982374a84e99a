// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.debug;

public class DebugOptions {
    public static final DebugOptions instance = new DebugOptions();
    public final zombie.debug.options.Weather weather = new zombie.debug.options.Weather();
    public final BooleanDebugOption freezeTimeOfDay = new BooleanDebugOption();
}
