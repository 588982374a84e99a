// Stand-in for the host's class (no game logic): holds plain state for the mod.
package org.lwjglx.input;

import static org.lwjgl.glfw.GLFW.*;

public class Keyboard {
    /** Whether a host key is held, read from the window. */
    public static boolean isKeyDown(int key) {
        int glfw = KeyCodes.toGlfwKey(key);
        return glfw != GLFW_KEY_UNKNOWN && glfwGetKey(org.lwjglx.opengl.Display.getWindow(), glfw) == GLFW_PRESS;
    }
    /** The key's printed name; the GLFW key number when the layout gives none. */
    public static String getKeyName(int key) {
        int glfw = KeyCodes.toGlfwKey(key);
        String name = glfw == GLFW_KEY_UNKNOWN ? null : glfwGetKeyName(glfw, 0);
        return name != null ? name.toUpperCase() : "KEY_" + key;
    }
}
