// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.ArrayList;
import java.util.HashMap;

import se.krka.kahlua.j2se.J2SEPlatform;
import se.krka.kahlua.vm.KahluaTable;
import zombie.core.properties.PropertyContainer;
import zombie.core.textures.ColorInfo;
import zombie.inventory.ItemContainer;
import zombie.iso.SpriteDetails.IsoObjectType;
import zombie.iso.objects.ObjectRenderEffects;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;

/**
 * Keeps a world object's sprite, square, containers, mod data and per-player highlight state as
 * plain fields behind getters and setters, with no game logic. The position getters read the
 * square's coordinates and give 0 while no square is set. getModData creates an empty Kahlua table
 * on first call, so hasModData is false until then. The highlight arrays hold four entries, so
 * player indexes outside 0 to 3 throw.
 */
public class IsoObject {
    /** Class ids by class name (the host's save format); unknown names get IsoObject's id. */
    public static final HashMap<String, Integer> classIDs = new HashMap<>();

    public IsoSprite sprite;
    public IsoSprite overlaySprite;
    public ColorInfo overlaySpriteColor;
    public ArrayList<IsoSpriteInstance> attachedAnimSprite = new ArrayList<>();
    public IsoGridSquare square;
    public IsoDirections dir = IsoDirections.N;
    public String name;
    /** Containers; the first is the main one. */
    public final ArrayList<ItemContainer> containers = new ArrayList<>();
    public KahluaTable modData;
    public IsoLightSource lightSource;
    public boolean doRender = true;
    /** The sprite's draw origin in texture pixels (the game's tile origin: 32 and 96 per tile scale). */
    public float offsetX = 32 * zombie.core.Core.tileScale, offsetY = 96 * zombie.core.Core.tileScale, renderYOffset;
    public boolean wallSE;
    public ObjectRenderEffects renderEffect;
    /** Per-player highlight state. */
    public final boolean[] highlighted = new boolean[4], outlineHighlight = new boolean[4];
    public final ColorInfo[] highlightColor = {new ColorInfo(), new ColorInfo(), new ColorInfo(), new ColorInfo()};
    public final int[] outlineHighlightCol = new int[4];

    public IsoObject() {}

    public static int factoryGetClassID(String name) {
        return classIDs.getOrDefault(name, classIDs.getOrDefault("IsoObject", 0));
    }

    public IsoSprite getSprite() { return sprite; }
    public void setSprite(IsoSprite sprite) { this.sprite = sprite; }
    public IsoSprite getOverlaySprite() { return overlaySprite; }
    public ColorInfo getOverlaySpriteColor() { return overlaySpriteColor; }
    public ArrayList<IsoSpriteInstance> getAttachedAnimSprite() { return attachedAnimSprite; }
    public void setAttachedAnimSprite(ArrayList<IsoSpriteInstance> sprites) { attachedAnimSprite = sprites; }
    /** The sprite's properties. */
    public PropertyContainer getProperties() { return sprite == null ? null : sprite.getProperties(); }
    /** The sprite's type, or null without a sprite. */
    public IsoObjectType getType() { return sprite == null ? null : sprite.getType(); }
    public SpriteModel getSpriteModel() { return sprite == null ? null : sprite.spriteModel; }
    public IsoGridSquare getSquare() { return square; }
    public void setSquare(IsoGridSquare square) { this.square = square; }
    public float getX() { return square == null ? 0 : square.x; }
    public float getY() { return square == null ? 0 : square.y; }
    public float getZ() { return square == null ? 0 : square.z; }
    public IsoDirections getDir() { return dir; }
    public String getName() { return name; }
    public ItemContainer getContainer() { return containers.isEmpty() ? null : containers.get(0); }
    public int getContainerCount() { return containers.size(); }
    public ItemContainer getContainerByIndex(int index) { return index < containers.size() ? containers.get(index) : null; }

    public KahluaTable getModData() {
        if (modData == null) modData = J2SEPlatform.getInstance().newTable();
        return modData;
    }

    public boolean hasModData() { return modData != null; }
    public IsoLightSource getLightSource() { return lightSource; }
    public boolean getDoRender() { return doRender; }
    public void setDoRender(boolean doRender) { this.doRender = doRender; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getRenderYOffset() { return renderYOffset; }
    public boolean isWallSE() { return wallSE; }
    public boolean IsOpen() { return false; }
    public boolean isSmashed() { return false; }
    public boolean isBarricaded() { return false; }
    public boolean isHighlighted(int playerIndex) { return highlighted[playerIndex]; }
    public void setHighlighted(int playerIndex, boolean highlight) { highlighted[playerIndex] = highlight; }
    public ColorInfo getHighlightColor(int playerIndex) { return highlightColor[playerIndex]; }
    public boolean isOutlineHighlight(int playerIndex) { return outlineHighlight[playerIndex]; }
    public void setOutlineHighlight(int playerIndex, boolean outline) { outlineHighlight[playerIndex] = outline; }
    public int getOutlineHighlightCol(int playerIndex) { return outlineHighlightCol[playerIndex]; }
    public void setRenderEffect(ObjectRenderEffects effect) { renderEffect = effect; }

    public void removeRenderEffect(ObjectRenderEffects effect) {
        if (renderEffect == effect) renderEffect = null;
    }

    /** The container clicked at a screen position (the host's iso picking; none here). */
    public ItemContainer getContainerClickedOn(int x, int y) { return null; }

    /// World membership steps (hook points; no game logic).
    public void addToWorld() {}
    public void removeFromWorld() {}
    public void removeFromWorldToMeta() {}
}
