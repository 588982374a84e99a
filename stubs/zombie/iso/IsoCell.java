// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import se.krka.kahlua.vm.KahluaTable;
import zombie.characters.IsoZombie;
import zombie.characters.animals.IsoAnimal;
import zombie.vehicles.BaseVehicle;

public class IsoCell {
    /** Squares by position; {@link #setGridSquare} puts them in. */
    public final HashMap<Long, IsoGridSquare> squares = new HashMap<>();
    /** One chunk map per local player. */
    public IsoChunkMap[] chunkMap = {new IsoChunkMap(), new IsoChunkMap(), new IsoChunkMap(), new IsoChunkMap()};
    public final ArrayList<IsoRoomLight> roomLights = new ArrayList<>();
    public final ArrayList<IsoLightSource> lamppostPositions = new ArrayList<>();
    public final Set<IsoMovingObject> objectList = new LinkedHashSet<>();
    public final Set<BaseVehicle> vehicles = new LinkedHashSet<>();
    public final ArrayList<IsoZombie> zombieList = new ArrayList<>();
    public final ArrayList<IsoAnimal> animals = new ArrayList<>();
    public final KahluaTable[] drag = new KahluaTable[4];
    public int snowTarget;

    static long key(int x, int y, int z) { return ((long) z << 48) ^ ((long) (y & 0xFFFFFF) << 24) ^ (x & 0xFFFFFF); }

    public IsoGridSquare getGridSquare(int x, int y, int z) { return squares.get(key(x, y, z)); }

    /**
     * Puts a square into the cell and into the chunk of player 0's chunk map that covers it (put
     * the chunk in first with {@link IsoChunkMap#setChunkDirect} or LoadChunkForLater).
     */
    public IsoGridSquare setGridSquare(IsoGridSquare square) {
        squares.put(key(square.x, square.y, square.z), square);
        square.cell = this;
        IsoChunk chunk = getChunkForGridSquare(square.x, square.y, square.z);
        if (chunk != null && square.chunk != chunk) {
            square.chunk = chunk;
            chunk.squares.add(square);
            chunk.minLevel = Math.min(chunk.minLevel, square.z);
            chunk.maxLevel = Math.max(chunk.maxLevel, square.z);
        }
        return square;
    }

    public IsoChunkMap getChunkMap(int playerIndex) { return chunkMap[playerIndex]; }
    public IsoChunk getChunkForGridSquare(int x, int y, int z) { return chunkMap[0].getChunkForGridSquare(x, y); }
    public ArrayList<IsoLightSource> getLamppostPositions() { return lamppostPositions; }
    public Set<IsoMovingObject> getObjectList() { return objectList; }
    public Set<BaseVehicle> getVehicles() { return vehicles; }
    public ArrayList<IsoZombie> getZombieList() { return zombieList; }
    public ArrayList<IsoAnimal> getAnimals() { return animals; }
    public KahluaTable getDrag(int playerIndex) { return drag[playerIndex]; }
    public int getSnowTarget() { return snowTarget; }

    /// Frame steps the host loop calls (hook points; no game logic).
    public void updateInternal() { ProcessObjects(); ProcessItems(); ProcessIsoObject(); ProcessSpottedRooms(); }
    public void ProcessObjects() {}
    public void ProcessItems() {}
    public void ProcessIsoObject() {}
    public void ProcessSpottedRooms() {}
    public void DoBuilding(int playerIndex, boolean render) {}
    public void performRenderTiles() {}
}
