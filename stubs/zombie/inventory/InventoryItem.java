// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.inventory;

public class InventoryItem {
    public InventoryItem() {}
    public zombie.iso.objects.IsoWorldInventoryObject worldItem;
    public zombie.iso.objects.IsoWorldInventoryObject getWorldItem() { return worldItem; }
    public boolean torchCone;
    public boolean isTorchCone() { return torchCone; }
    public boolean emittingLight;
    public boolean isEmittingLight() { return emittingLight; }
    public float lightDistance;
    public float getLightDistance() { return lightDistance; }
    public java.lang.String fullType;
    public java.lang.String getFullType() { return fullType; }
    public float lightStrength;
    public float getLightStrength() { return lightStrength; }
    public float torchDot;
    public float getTorchDot() { return torchDot; }
    public zombie.core.textures.Texture tex;
    public zombie.core.textures.Texture getTex() { return tex; }
    public zombie.scripting.objects.Item scriptItem;
    public zombie.scripting.objects.Item getScriptItem() { return scriptItem; }
    public double worldZRotation;
    public float colorRed;
    public float getColorRed() { return colorRed; }
    public float colorGreen;
    public float getColorGreen() { return colorGreen; }
    public float colorBlue;
    public float getColorBlue() { return colorBlue; }
    public int currentAmmoCount;
    public int getCurrentAmmoCount() { return currentAmmoCount; }
    public int id;
    public int getID() { return id; }
    public java.lang.String staticModel;
    public java.lang.String getStaticModel() { return staticModel; }
    public zombie.core.textures.Texture texture;
    public zombie.core.textures.Texture getTexture() { return texture; }
    public String displayName;
    public String getDisplayName() { return displayName; }
    /** The key id this item opens (keys), -1 when none. */
    public int keyId = -1;
}
