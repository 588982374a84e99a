// Stand-in for the host's class (no game logic): holds plain state for the mod.
package org.lwjglx.opengl;

import static org.lwjgl.glfw.GLFW.*;

/** A real GLFW window with a GL 4.6 (compatibility) context. */
public class Display {
    public static long window;
    public static int displayWidth = 1280;
    public static int displayHeight = 720;
    public static int displayFramebufferWidth;
    public static int displayFramebufferHeight;
    public static org.lwjgl.opengl.GLCapabilities capabilities;

    /** Opens the window and makes its context current on the calling thread. */
    public static void create(int width, int height, String title) {
        org.lwjgl.glfw.GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) throw new IllegalStateException("[pz3d] glfwInit failed");
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 4);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 6);
        window = glfwCreateWindow(width, height, title, 0, 0);
        if (window == 0) throw new IllegalStateException("[pz3d] glfwCreateWindow failed");
        displayWidth = width;
        displayHeight = height;
        int[] w = new int[1], h = new int[1];
        glfwGetFramebufferSize(window, w, h);
        displayFramebufferWidth = w[0];
        displayFramebufferHeight = h[0];
        glfwSetFramebufferSizeCallback(window, (id, fw, fh) -> { displayFramebufferWidth = fw; displayFramebufferHeight = fh; });
        glfwSetWindowSizeCallback(window, (id, ww, wh) -> { displayWidth = ww; displayHeight = wh; });
        makeCurrent();
        glfwShowWindow(window);
    }

    /** Makes the window's context current on the calling thread. */
    public static void makeCurrent() {
        glfwMakeContextCurrent(window);
        capabilities = org.lwjgl.opengl.GL.createCapabilities();
    }

    public static long getWindow() { return window; }
    public static int getWidth() { return displayWidth; }
    public static int getHeight() { return displayHeight; }
    public static int getFramebufferWidth() { return displayFramebufferWidth; }
    public static int getFramebufferHeight() { return displayFramebufferHeight; }
    public static boolean isCloseRequested() { return window != 0 && glfwWindowShouldClose(window); }
    public static void swapBuffers() { glfwSwapBuffers(window); }
    public static void processMessages() { glfwPollEvents(); }
    public static void update(boolean processMessages) {
        swapBuffers();
        if (processMessages) processMessages();
    }
}
