// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

public class IsoFire extends zombie.iso.IsoObject {
    public zombie.iso.IsoLightSource lightSource;
    public boolean permanent;

    public boolean isPermanent() { return permanent; }
}
