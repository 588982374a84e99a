// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.erosion.obj;

public class ErosionObj {
    public String name;
    private final ErosionObjSprites sprites = new ErosionObjSprites();
    /** The sprite entry of a sprite name, null when this object has none. */
    public ErosionObjSprites.Entry getEntry(String spriteName) { return sprites.revLookup.get(spriteName); }
}
