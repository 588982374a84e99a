// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ui;

public enum UIFont { NewSmall, Dialogue }
