// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.input;

/** Per-key state in host key codes, refreshed from the window by poll(). */
public class GameKeyboard {
    private static final boolean[] down = new boolean[256];
    private static final boolean[] wasDown = new boolean[256];
    private static final boolean[] eaten = new boolean[256];

    public static void poll() {
        if (org.lwjglx.opengl.Display.getWindow() == 0) return;
        for (int key = 1; key < down.length; key++) down[key] = org.lwjglx.input.Keyboard.isKeyDown(key);
    }
    public static void update() {
        System.arraycopy(down, 0, wasDown, 0, down.length);
        java.util.Arrays.fill(eaten, false);
    }
    public static boolean isKeyDown(int key) { return isKeyDownRaw(key) && !eaten[key]; }
    public static boolean wasKeyDown(int key) { return wasKeyDownRaw(key); }
    public static boolean isKeyDownRaw(int key) { return key > 0 && key < down.length && down[key]; }
    public static boolean wasKeyDownRaw(int key) { return key > 0 && key < wasDown.length && wasDown[key]; }
    public static void eatKeyPress(int key) { if (key > 0 && key < eaten.length) eaten[key] = true; }
}
