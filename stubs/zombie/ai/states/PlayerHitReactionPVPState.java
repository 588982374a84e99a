// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ai.states;

public class PlayerHitReactionPVPState extends zombie.ai.State {
    private static final PlayerHitReactionPVPState instance = new PlayerHitReactionPVPState();
    public static PlayerHitReactionPVPState instance() { return instance; }
}
