// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.worldgen;

import java.util.Iterator;

import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;

/** Generated chunk content. */
public class WorldGenChunk {
    /** Removes from the chunk's squares the objects whose sprite name matches the pattern (the zone is not used here). */
    public void cleanChunk(IsoChunk chunk, String zone, String pattern) {
        for (IsoGridSquare square : chunk.squares) {
            for (Iterator<IsoObject> objects = square.getObjects().iterator(); objects.hasNext(); ) {
                IsoObject object = objects.next();
                if (object.sprite != null && object.sprite.name != null && object.sprite.name.matches(pattern)) objects.remove();
            }
        }
    }
}
