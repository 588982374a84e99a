// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ai;

/** A state a character is in (its current action state). */
public class State {
}
