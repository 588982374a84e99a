// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ai.states;

public class PlayerHitReactionState extends zombie.ai.State {
    private static final PlayerHitReactionState instance = new PlayerHitReactionState();
    public static PlayerHitReactionState instance() { return instance; }
}
