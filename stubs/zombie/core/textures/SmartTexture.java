// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

/** A texture composed from layers; result holds the composed texture. */
public class SmartTexture extends Texture {
    public Texture result;
}
