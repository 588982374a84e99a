// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.util;

public class Pool {
    public static void tryRelease(zombie.util.IPooledObject[] a0) {}
}
