// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

public class ModelInstance {
    public zombie.core.textures.Texture tex;
    public zombie.core.skinnedmodel.model.Model model;
    public float tintR;
    public float tintG;
    public float tintB;
    public zombie.core.skinnedmodel.model.ModelInstanceTextureInitializer textureInitializer;
    public zombie.core.skinnedmodel.model.ModelInstanceTextureInitializer getTextureInitializer() { return textureInitializer; }
    public int renderRefCount;
    public zombie.core.skinnedmodel.animation.AnimationPlayer animPlayer;
    public org.joml.Vector3fc scale;
    public java.lang.String parentBoneName;
    public java.util.ArrayList<zombie.core.skinnedmodel.model.ModelInstance> sub = new java.util.ArrayList<>();
    public zombie.scripting.objects.ModelScript modelScript;
    /**
     * Always null in this stub, unlike the game's ModelInstance, which looks the id up among its
     * model script's attachments.
     */
    public zombie.scripting.objects.ModelAttachment getAttachmentById(java.lang.String a0) { return null; }
}
