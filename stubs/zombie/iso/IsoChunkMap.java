// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class IsoChunkMap {
    /** Chunks along each side of a player's grid. */
    public static int chunkGridWidth = 13;
    /** Tiles along each side of a chunk. */
    public static final int CHUNK = 8;
    /** Chunk coordinates of the grid's first (north-west) chunk. */
    public int worldX, worldY;
    /** Chunks by world chunk position; {@link #setChunkDirect} puts them in. */
    public final HashMap<Long, IsoChunk> chunks = new HashMap<>();
    public final ReentrantLock lock = new ReentrantLock();

    static long key(int wx, int wy) { return ((long) wx << 32) ^ (wy & 0xFFFFFFFFL); }

    /** The chunk at a grid position (0..chunkGridWidth-1 from the first chunk). */
    public IsoChunk getChunk(int x, int y) {
        if (x < 0 || y < 0 || x >= chunkGridWidth || y >= chunkGridWidth) return null;
        return chunks.get(key(worldX + x, worldY + y));
    }

    public IsoChunk getChunkForGridSquare(int x, int y) {
        return getChunk(Math.floorDiv(x, CHUNK) - worldX, Math.floorDiv(y, CHUNK) - worldY);
    }

    public int getWorldXMinTiles() { return worldX * CHUNK; }
    public int getWorldYMinTiles() { return worldY * CHUNK; }
    public int getWorldXMaxTiles() { return (worldX + chunkGridWidth) * CHUNK; }
    public int getWorldYMaxTiles() { return (worldY + chunkGridWidth) * CHUNK; }

    /** Puts a chunk in (by its wx/wy) and loads its squares' objects into the world. */
    public void setChunkDirect(IsoChunk chunk) {
        lock.lock();
        try {
            chunks.put(key(chunk.wx, chunk.wy), chunk);
            SharedChunks.chunks.put((chunk.wx << 16) + chunk.wy, chunk);
        } finally {
            lock.unlock();
        }
        chunk.doLoadGridsquare();
        chunk.loaded = true;
    }

    /** Takes every chunk out of the world. */
    public void Unload() {
        lock.lock();
        try {
            for (IsoChunk chunk : chunks.values()) {
                chunk.removeFromWorld();
                SharedChunks.chunks.remove((chunk.wx << 16) + chunk.wy);
            }
            chunks.clear();
        } finally {
            lock.unlock();
        }
    }

    /** Puts an empty chunk at a world chunk position unless one is there. */
    public void LoadChunkForLater(int wx, int wy) {
        lock.lock();
        try {
            if (!chunks.containsKey(key(wx, wy))) {
                IsoChunk chunk = new IsoChunk();
                chunk.wx = wx;
                chunk.wy = wy;
                chunks.put(key(wx, wy), chunk);
            }
        } finally {
            lock.unlock();
        }
    }

    /** Rebuilds the shared index from this map's chunks. */
    public void UpdateCellCache() {
        lock.lock();
        try {
            for (IsoChunk chunk : chunks.values()) SharedChunks.chunks.put((chunk.wx << 16) + chunk.wy, chunk);
        } finally {
            lock.unlock();
        }
    }

    /// The grid scrolls by one chunk.
    public void LoadLeft() { worldX--; }
    public void LoadRight() { worldX++; }
    public void LoadUp() { worldY--; }
    public void LoadDown() { worldY++; }

    /// Frame steps the host loop calls (hook points; no game logic).
    public void update() {}
    public void ProcessChunkPos(zombie.characters.IsoGameCharacter character) {}

    /** Chunks loaded by any player's map, by (wx << 16) + wy. */
    public static final class SharedChunks {
        public static final HashMap<Integer, IsoChunk> chunks = new HashMap<>();
        public static boolean containsKey(int key) { return chunks.containsKey(key); }
    }
}
