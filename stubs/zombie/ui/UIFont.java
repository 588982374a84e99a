// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

public enum UIFont { Small, Medium, Large, NewSmall, Dialogue }
