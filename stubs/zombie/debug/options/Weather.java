// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.debug.options;

public class Weather {
    public final zombie.debug.BooleanDebugOption snow = new zombie.debug.BooleanDebugOption();
}
