// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

public class TextureFBO {
    public Texture texture;
    public Texture getTexture() { return texture; }
}
