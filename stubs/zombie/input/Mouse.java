// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.input;

import static org.lwjgl.glfw.GLFW.*;

/** Pointer state, refreshed from the window by update(). */
public class Mouse {
    private static int x;
    private static int y;
    private static long lastActivity;
    public static boolean[] buttonDownStates = new boolean[5];
    public static boolean[] buttonPrevStates = new boolean[5];
    public static int wheelDelta;
    public static boolean cursorVisible = true;
    private static boolean scrollRead;

    public static void update() {
        long window = org.lwjglx.opengl.Display.getWindow();
        if (window == 0) return;
        // The wheel: each scroll notch the window reports adds one to wheelDelta (up is positive).
        if (!scrollRead) glfwSetScrollCallback(window, (id, dx, dy) -> wheelDelta += (int) dy);
        scrollRead = true;
        double[] cx = new double[1], cy = new double[1];
        glfwGetCursorPos(window, cx, cy);
        if ((int) cx[0] != x || (int) cy[0] != y) lastActivity = System.currentTimeMillis();
        x = (int) cx[0];
        y = (int) cy[0];
        System.arraycopy(buttonDownStates, 0, buttonPrevStates, 0, buttonDownStates.length);
        for (int i = 0; i < buttonDownStates.length; i++) buttonDownStates[i] = glfwGetMouseButton(window, i) == GLFW_PRESS;
    }
    public static int getX() { return x; }
    public static int getY() { return y; }
    public static int getXA() { return x; }
    public static int getYA() { return y; }
    public static int getWheelState() { return wheelDelta; }
    public static boolean isCursorVisible() { return cursorVisible; }
    public static boolean isButtonDown(int button) { return buttonDownStates[button]; }
    public static boolean wasButtonDown(int button) { return buttonPrevStates[button]; }
    public static boolean isButtonPressed(int button) { return buttonDownStates[button] && !buttonPrevStates[button]; }
    public static boolean isButtonReleased(int button) { return !buttonDownStates[button] && buttonPrevStates[button]; }
    public static boolean isButtonDownUICheck(int button) { return buttonDownStates[button]; }
    public static boolean rightDelay;
    public static boolean isRightDelay() { return rightDelay; }
}
