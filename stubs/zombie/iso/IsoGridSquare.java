// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.ArrayList;

import zombie.characters.animals.IsoAnimal;
import zombie.core.properties.PropertyContainer;
import zombie.core.textures.ColorInfo;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.SpriteDetails.IsoObjectType;
import zombie.iso.areas.IsoBuilding;
import zombie.iso.areas.IsoRoom;
import zombie.iso.objects.GridSquareEdgeFacingDirection;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoWindow;
import zombie.iso.objects.IsoWindowFrame;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.util.list.PZArrayList;

public class IsoGridSquare {
    public int x, y, z;
    /** Set by {@link IsoCell#setGridSquare}. */
    public IsoCell cell;
    public IsoChunk chunk;
    public IsoRoom room;
    public boolean haveRoof, outside, overlayDone;
    public IsoBuilding roofHideBuilding;
    public IsoWaterGeometry water;
    public boolean floorOverWater;
    public IsoObject stump, ore;
    public final PropertyContainer properties = new PropertyContainer();
    public final PZArrayList<IsoObject> objects = new PZArrayList<>(IsoObject.class, 8);
    public final ArrayList<IsoWorldInventoryObject> worldObjects = new ArrayList<>();
    public final ArrayList<IsoMovingObject> movingObjects = new ArrayList<>();
    public final ArrayList<IsoMovingObject> staticMovingObjects = new ArrayList<>();
    public final ArrayList<IsoAnimal> animals = new ArrayList<>();
    /** Per-player lighting records. */
    public ILighting[] lighting = {new ILighting(), new ILighting(), new ILighting(), new ILighting()};
    /** Per-player light colour. */
    private ColorInfo[] lightInfo = {new ColorInfo(), new ColorInfo(), new ColorInfo(), new ColorInfo()};

    public IsoGridSquare(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public IsoCell getCell() { return cell; }
    public IsoChunk getChunk() { return chunk; }
    public IsoRoom getRoom() { return room; }
    public long getRoomID() { return room == null || room.def == null ? -1 : room.def.id; }
    public boolean isInARoom() { return room != null; }
    public IsoBuilding getBuilding() { return room == null ? null : room.getBuilding(); }
    public boolean isOutside() { return outside; }
    public boolean isOverlayDone() { return overlayDone; }
    public PropertyContainer getProperties() { return properties; }
    public IsoWaterGeometry getWater() { return water; }
    public boolean hasFloorOverWater() { return floorOverWater; }
    public IsoObject getStump() { return stump; }
    public IsoObject getOre() { return ore; }
    public PZArrayList<IsoObject> getObjects() { return objects; }
    public ArrayList<IsoWorldInventoryObject> getWorldObjects() { return worldObjects; }
    public ArrayList<IsoMovingObject> getMovingObjects() { return movingObjects; }
    public ArrayList<IsoMovingObject> getStaticMovingObjects() { return staticMovingObjects; }
    public ArrayList<IsoAnimal> getAnimals() { return animals; }
    /**
     * Ignores the in-square offset and always gives the square's own level, unlike the game, where
     * stairs and sloped surfaces raise the apparent height depending on where in the square the
     * point lies.
     */
    public int getApparentZ(float localX, float localY) { return z; }

    public void AddTileObject(IsoObject object) {
        objects.add(object);
        object.square = this;
    }

    public void RemoveTileObject(IsoObject object) {
        if (objects.remove(object)) object.square = null;
    }

    /** The object whose sprite is a solid floor. */
    public IsoObject getFloor() {
        for (IsoObject object : objects) if (object.sprite != null && object.sprite.solidfloor) return object;
        return null;
    }

    public boolean TreatAsSolidFloor() { return getFloor() != null; }

    /** The first object whose sprite properties carry the flag. */
    IsoObject flagged(IsoFlagType flag) {
        for (IsoObject object : objects) {
            PropertyContainer properties = object.getProperties();
            if (properties != null && properties.has(flag)) return object;
        }
        return null;
    }

    public IsoObject getWall(boolean north) { return flagged(north ? IsoFlagType.WallN : IsoFlagType.WallW); }
    public IsoObject getHoppable(boolean north) { return flagged(north ? IsoFlagType.HoppableN : IsoFlagType.HoppableW); }
    public IsoObject getHoppableWall(boolean north) { return flagged(north ? IsoFlagType.TallHoppableN : IsoFlagType.TallHoppableW); }

    public IsoObject getDoor(GridSquareEdgeFacingDirection edge) {
        boolean north = edge == GridSquareEdgeFacingDirection.NORTH_SOUTH;
        for (IsoObject object : objects) {
            if (object instanceof IsoDoor door && door.north == north) return door;
            if (object instanceof IsoThumpable thumpable && thumpable.door && thumpable.north == north) return thumpable;
        }
        return null;
    }

    public IsoWindow getWindow(GridSquareEdgeFacingDirection edge) {
        boolean north = edge == GridSquareEdgeFacingDirection.NORTH_SOUTH;
        for (IsoObject object : objects) if (object instanceof IsoWindow window && window.north == north) return window;
        return null;
    }

    public IsoObject getWindowFrame(GridSquareEdgeFacingDirection edge) {
        boolean north = edge == GridSquareEdgeFacingDirection.NORTH_SOUTH;
        for (IsoObject object : objects) if (object instanceof IsoWindowFrame frame && frame.north == north) return frame;
        return null;
    }

    /** The stairs type of the first stairs object on the square, or null. */
    public IsoObjectType getStairs() {
        for (IsoObject object : objects) {
            IsoObjectType type = object.getType();
            if (type != null && type.name().startsWith("stairs")) return type;
        }
        return null;
    }

    public boolean HasStairs() { return getStairs() != null; }

    public boolean HasStairsBelow() {
        IsoGridSquare below = cell == null ? null : cell.getGridSquare(x, y, z - 1);
        return below != null && below.HasStairs();
    }

    public IsoGridSquare getAdjacentSquare(IsoDirections direction) {
        return cell == null ? null : cell.getGridSquare(x + direction.dx, y + direction.dy, z);
    }

    public boolean isAdjacentToWindow() {
        for (IsoDirections direction : IsoDirections.values()) {
            IsoGridSquare owner = edgeOwner(getAdjacentSquare(direction), direction.dx, direction.dy);
            if (owner != null && owner.getWindow(edge(direction.dy != 0)) != null) return true;
        }
        return false;
    }

    public boolean isAdjacentToHoppable() {
        for (IsoDirections direction : IsoDirections.values()) {
            IsoGridSquare other = getAdjacentSquare(direction);
            if (other != null && isHoppableTo(other)) return true;
        }
        return false;
    }

    /** True when a hoppable object stands on the edge between this square and the neighbour. */
    public boolean isHoppableTo(IsoGridSquare other) {
        if (other == null || other.z != z || Math.abs(other.x - x) + Math.abs(other.y - y) != 1) return false;
        IsoGridSquare owner = edgeOwner(other, other.x - x, other.y - y);
        return owner.getHoppable(other.y != y) != null;
    }

    /**
     * Line of sight to the square at the offset: a floor blocks up/down, a closed door or a wall
     * on the shared edge blocks, an open door or a window lets it through.
     */
    public LosUtil.TestResults testVisionAdjacent(int dx, int dy, int dz, boolean special, boolean ignoreDoors) {
        IsoGridSquare other = cell == null ? null : cell.getGridSquare(x + dx, y + dy, z + dz);
        if (other == null) return LosUtil.TestResults.Blocked;
        if (dz > 0) return other.getFloor() != null ? LosUtil.TestResults.Blocked : LosUtil.TestResults.Clear;
        if (dz < 0) return getFloor() != null ? LosUtil.TestResults.Blocked : LosUtil.TestResults.Clear;
        if (dx == 0 && dy == 0) return LosUtil.TestResults.Clear;
        IsoGridSquare owner = edgeOwner(other, dx, dy);
        boolean north = dy != 0;
        IsoObject door = owner.getDoor(edge(north));
        if (door != null) return door.IsOpen() ? LosUtil.TestResults.ClearThroughOpenDoor
            : ignoreDoors ? LosUtil.TestResults.ClearThroughClosedDoor : LosUtil.TestResults.Blocked;
        if (owner.getWindow(edge(north)) != null) return LosUtil.TestResults.ClearThroughWindow;
        if (owner.getWall(north) != null) return LosUtil.TestResults.Blocked;
        return LosUtil.TestResults.Clear;
    }

    /** Edges belong to the square south/east of them (north and west walls). */
    private IsoGridSquare edgeOwner(IsoGridSquare other, int dx, int dy) {
        return dx > 0 || dy > 0 ? other : this;
    }

    private static GridSquareEdgeFacingDirection edge(boolean north) {
        return north ? GridSquareEdgeFacingDirection.NORTH_SOUTH : GridSquareEdgeFacingDirection.EAST_WEST;
    }

    /** The light colour for a player (the host's lighting pass fills it). */
    public ColorInfo getLightInfo(int playerIndex) { return lightInfo[playerIndex]; }

    public void cacheLightInfo() {
        for (int i = 0; i < lightInfo.length; i++) if (lighting[i] != null) lightInfo[i] = lighting[i].lightInfo();
    }

    /// Render steps the host calls (hook points; no game logic).
    public void renderCharacters(int playerZ, boolean lying, boolean alpha) {}
    public void softClear() {}

    /** A player's lighting record of the square. */
    public static class ILighting {
        public ColorInfo lightInfo = new ColorInfo();
        public float darkMulti = 1f;
        public int[] lightverts = new int[8];
        public final ArrayList<ResultLight> resultLights = new ArrayList<>();

        public ColorInfo lightInfo() { return lightInfo; }
        public float darkMulti() { return darkMulti; }
        public int lightverts(int index) { return lightverts[index]; }
        public int resultLightCount() { return resultLights.size(); }
        public ResultLight getResultLight(int index) { return resultLights.get(index); }
    }

    /** A light reaching a square. */
    public static class ResultLight {
        public float x, y;
        public int z, radius, flags;
        public float r, g, b;
    }
}
