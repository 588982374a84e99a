// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

public class ObjectTooltip extends zombie.ui.UIElement {
}
