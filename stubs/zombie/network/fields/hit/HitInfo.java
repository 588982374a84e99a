// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.network.fields.hit;

public class HitInfo {
    public zombie.iso.IsoObject object;
    public zombie.iso.IsoObject getObject() { return object; }
}
