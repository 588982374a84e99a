// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.sprite;

import java.util.HashMap;

import gnu.trove.map.hash.TIntObjectHashMap;

/** The loaded sprites, by name and by id. */
public class IsoSpriteManager {
    public static IsoSpriteManager instance = new IsoSpriteManager();
    public final HashMap<String, IsoSprite> namedMap = new HashMap<>();
    public final TIntObjectHashMap<IsoSprite> intMap = new TIntObjectHashMap<>();

    public IsoSprite getSprite(String name) { return namedMap.get(name); }
}
