// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

public interface UIElementInterface {
    boolean isVisible();
    boolean isCapture();
    boolean isOverElement(int x, int y);
    int getMaxDrawHeight();
    int getY();
}
