// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

/** Streams chunks in from the map files. */
public class WorldStreamer {
    /// Streaming steps the host calls (hook points; no game logic).
    public void addJob(IsoChunk chunk, int wx, int wy, boolean fromServer) {}
    public void DoChunkAlways(IsoChunk chunk) {}
}
