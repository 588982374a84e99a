// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel;

public class BaseGrappleable {
    public boolean pickingUpBody;
    public boolean isPickingUpBody() { return pickingUpBody; }
    public boolean puttingDownBody;
    public boolean isPuttingDownBody() { return puttingDownBody; }
}
