// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.sprite;

import zombie.core.properties.PropertyContainer;
import zombie.core.skinnedmodel.ModelManager;
import zombie.core.textures.Texture;
import zombie.iso.IsoDirections;
import zombie.iso.IsoObject;
import zombie.iso.SpriteModel;
import zombie.iso.SpriteDetails.IsoObjectType;
import zombie.tileDepth.TileDepthTexture;

public class IsoSprite {
    public String name;
    public final PropertyContainer properties = new PropertyContainer();
    public IsoObjectType type = IsoObjectType.MAX;
    public boolean solidfloor;
    public int renderLayer;
    /** The one frame's texture (the stand-in sprites do not animate). */
    public Texture texture;
    public IsoAnim currentAnim;
    public IsoSpriteGrid spriteGrid;
    public SpriteModel spriteModel;
    public TileDepthTexture depthTexture;
    public ModelManager.ModelSlot modelSlot;

    public IsoSprite() {}

    public IsoSprite(String name, Texture texture) {
        this.name = name;
        this.texture = texture;
    }

    public String getName() { return name; }
    public PropertyContainer getProperties() { return properties; }
    public IsoObjectType getType() { return type; }
    public IsoSpriteGrid getSpriteGrid() { return spriteGrid; }
    public Texture getTextureForCurrentFrame(IsoDirections dir) { return texture; }
    public Texture getTextureForCurrentFrame(IsoDirections dir, IsoObject object) { return texture; }

    /// Draws the placement ghost of the tile (hook point; no game logic).
    public void RenderGhostTileColor(int x, int y, int z, float r, float g, float b, float a) {}
}
