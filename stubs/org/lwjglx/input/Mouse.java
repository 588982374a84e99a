// Stand-in for the host's class (no game logic): holds plain state for the mod.
package org.lwjglx.input;

import static org.lwjgl.glfw.GLFW.*;

public class Mouse {
    public static boolean isGrabbed() {
        return glfwGetInputMode(org.lwjglx.opengl.Display.getWindow(), GLFW_CURSOR) == GLFW_CURSOR_DISABLED;
    }
    public static void setGrabbed(boolean grab) {
        glfwSetInputMode(org.lwjglx.opengl.Display.getWindow(), GLFW_CURSOR, grab ? GLFW_CURSOR_DISABLED : GLFW_CURSOR_NORMAL);
    }
}
