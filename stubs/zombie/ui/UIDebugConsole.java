// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

public class UIDebugConsole extends UIElement {
    public void setVisible(boolean visible) { this.visible = visible; }
}
