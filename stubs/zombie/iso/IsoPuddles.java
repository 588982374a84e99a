// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

public class IsoPuddles {
    private static final IsoPuddles instance = new IsoPuddles();
    public float wetGroundFinalValue;

    public static IsoPuddles getInstance() { return instance; }
    public float getWetGroundFinalValue() { return wetGroundFinalValue; }
}
