// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.ai.states;

public class ClimbOverFenceState extends zombie.ai.State {
    private static final ClimbOverFenceState instance = new ClimbOverFenceState();
    public static ClimbOverFenceState instance() { return instance; }
    /** The fence the character climbs (its state variable), null when none. */
    public zombie.iso.IsoObject getFence(zombie.characters.IsoGameCharacter owner) { return null; }
    public void OnAnimEvent_PlayFenceSound(zombie.characters.IsoGameCharacter owner, zombie.iso.IsoObject fence, String fenceType) {}
}
