// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.opengl;

public class PZGLUtil {
    public static void InitGLDebugging() {}
}
