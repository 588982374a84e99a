// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.areas;

public class IsoBuilding {
    public zombie.iso.BuildingDef def;

    public zombie.iso.BuildingDef getDef() { return def; }
}
