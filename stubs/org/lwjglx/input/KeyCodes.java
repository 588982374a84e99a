// Stand-in for the host's class (no game logic): holds plain state for the mod.
package org.lwjglx.input;

import static org.lwjgl.glfw.GLFW.*;

/** Maps the host's LWJGL-2 key codes to GLFW key codes. */
public class KeyCodes {
    private static final int[] TO_GLFW = new int[256];
    private static void map(int from, int to) { TO_GLFW[from] = to; }
    static {
        map(1, GLFW_KEY_ESCAPE);
        for (int i = 0; i < 9; i++) map(2 + i, GLFW_KEY_1 + i);
        map(11, GLFW_KEY_0); map(12, GLFW_KEY_MINUS); map(13, GLFW_KEY_EQUAL); map(14, GLFW_KEY_BACKSPACE); map(15, GLFW_KEY_TAB);
        String rows = "QWERTYUIOP";
        for (int i = 0; i < rows.length(); i++) map(16 + i, rows.charAt(i));
        map(26, GLFW_KEY_LEFT_BRACKET); map(27, GLFW_KEY_RIGHT_BRACKET); map(28, GLFW_KEY_ENTER); map(29, GLFW_KEY_LEFT_CONTROL);
        rows = "ASDFGHJKL";
        for (int i = 0; i < rows.length(); i++) map(30 + i, rows.charAt(i));
        map(39, GLFW_KEY_SEMICOLON); map(40, GLFW_KEY_APOSTROPHE); map(41, GLFW_KEY_GRAVE_ACCENT); map(42, GLFW_KEY_LEFT_SHIFT); map(43, GLFW_KEY_BACKSLASH);
        rows = "ZXCVBNM";
        for (int i = 0; i < rows.length(); i++) map(44 + i, rows.charAt(i));
        map(51, GLFW_KEY_COMMA); map(52, GLFW_KEY_PERIOD); map(53, GLFW_KEY_SLASH); map(54, GLFW_KEY_RIGHT_SHIFT); map(55, GLFW_KEY_KP_MULTIPLY);
        map(56, GLFW_KEY_LEFT_ALT); map(57, GLFW_KEY_SPACE); map(58, GLFW_KEY_CAPS_LOCK);
        for (int i = 0; i < 10; i++) map(59 + i, GLFW_KEY_F1 + i);
        map(69, GLFW_KEY_NUM_LOCK); map(70, GLFW_KEY_SCROLL_LOCK);
        map(71, GLFW_KEY_KP_7); map(72, GLFW_KEY_KP_8); map(73, GLFW_KEY_KP_9); map(74, GLFW_KEY_KP_SUBTRACT);
        map(75, GLFW_KEY_KP_4); map(76, GLFW_KEY_KP_5); map(77, GLFW_KEY_KP_6); map(78, GLFW_KEY_KP_ADD);
        map(79, GLFW_KEY_KP_1); map(80, GLFW_KEY_KP_2); map(81, GLFW_KEY_KP_3); map(82, GLFW_KEY_KP_0); map(83, GLFW_KEY_KP_DECIMAL);
        map(87, GLFW_KEY_F11); map(88, GLFW_KEY_F12); map(156, GLFW_KEY_KP_ENTER); map(157, GLFW_KEY_RIGHT_CONTROL);
        map(181, GLFW_KEY_KP_DIVIDE); map(184, GLFW_KEY_RIGHT_ALT); map(197, GLFW_KEY_PAUSE); map(199, GLFW_KEY_HOME);
        map(200, GLFW_KEY_UP); map(201, GLFW_KEY_PAGE_UP); map(203, GLFW_KEY_LEFT); map(205, GLFW_KEY_RIGHT);
        map(207, GLFW_KEY_END); map(208, GLFW_KEY_DOWN); map(209, GLFW_KEY_PAGE_DOWN); map(210, GLFW_KEY_INSERT); map(211, GLFW_KEY_DELETE);
        map(219, GLFW_KEY_LEFT_SUPER); map(220, GLFW_KEY_RIGHT_SUPER);
    }
    /** GLFW key for a host key code; GLFW_KEY_UNKNOWN when it has none. */
    public static int toGlfwKey(int key) {
        return key > 0 && key < TO_GLFW.length && TO_GLFW[key] != 0 ? TO_GLFW[key] : GLFW_KEY_UNKNOWN;
    }
}
