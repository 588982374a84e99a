// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

public class ActionProgressBar extends UIElement {
    public void render() {}
}
