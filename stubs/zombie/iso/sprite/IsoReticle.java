// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.sprite;

/** A player's aiming reticle. */
public class IsoReticle {
    private static final IsoReticle instance = new IsoReticle();
    public IsoReticleMode targetReticleMode = IsoReticleMode.RETICLE;

    public static IsoReticle getInstance(Object player) { return instance; }
    public IsoReticleMode getTargetReticleMode() { return targetReticleMode; }
}
