// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import zombie.vehicles.BaseVehicle;

/** Picks what lies under a screen position (the host's iso picking; nothing here). */
public class IsoObjectPicker {
    public static final IsoObjectPicker Instance = new IsoObjectPicker();

    public ClickObject ContextPick(int x, int y) { return null; }
    public ClickObject Pick(int x, int y) { return null; }
    public IsoObject PickDoor(int x, int y) { return null; }
    public IsoObject PickWindow(int x, int y) { return null; }
    public IsoObject PickWindowFrame(int x, int y) { return null; }
    public IsoObject PickThumpable(int x, int y) { return null; }
    public IsoObject PickHoppable(int x, int y) { return null; }
    public IsoObject PickCorpse(int x, int y) { return null; }
    public IsoObject PickTree(int x, int y) { return null; }
    public BaseVehicle PickVehicle(int x, int y) { return null; }
    public IsoMovingObject PickTarget(int x, int y) { return null; }

    /** A picked tile: its object, square and screen rectangle. */
    public static class ClickObject {
        public IsoObject tile;
        public IsoGridSquare square;
        public int x, y, width, height, scaleX, scaleY;
    }
}
