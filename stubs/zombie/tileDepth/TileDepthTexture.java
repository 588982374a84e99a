// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.tileDepth;

/** A tile's depth texture (named after its tilesheet). */
public class TileDepthTexture {
    public String name;

    public String getName() { return name; }
}
