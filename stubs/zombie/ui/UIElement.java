// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

public class UIElement implements UIElementInterface {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;
    public boolean capture;
    public boolean followGameWorld;
    public se.krka.kahlua.vm.KahluaTable table;
    public se.krka.kahlua.vm.KahluaTable getTable() { return table; }
    public boolean isVisible() { return visible; }
    public boolean isCapture() { return capture; }
    public boolean isOverElement(int px, int py) { return px >= x && py >= y && px < x + width && py < y + height; }
    public int getMaxDrawHeight() { return height; }
    public int getY() { return y; }
    public Boolean isFollowGameWorld() { return followGameWorld; }
    public Boolean isMouseOver() { return isOverElement(zombie.input.Mouse.getX(), zombie.input.Mouse.getY()); }
}
