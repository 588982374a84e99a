// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

public class LosUtil {
    public enum TestResults { Clear, ClearThroughOpenDoor, ClearThroughWindow, ClearThroughClosedDoor, Blocked }
}
