// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

/**
 * Only holds vehicle texture fields, a 12-byte direct paint buffer and 16-float arrays; nothing in
 * this stub fills them.
 */
public class VehicleModelInstance extends zombie.core.skinnedmodel.model.ModelInstance {
    public zombie.core.textures.Texture textureMask;
    public zombie.core.textures.Texture textureRust;
    public zombie.core.textures.Texture textureLights;
    public zombie.core.textures.Texture textureDamage1Overlay;
    public zombie.core.textures.Texture textureDamage1Shell;
    public zombie.core.textures.Texture textureDamage2Overlay;
    public zombie.core.textures.Texture textureDamage2Shell;
    public java.nio.ByteBuffer painColor = java.nio.ByteBuffer.allocateDirect(12);
    public float textureRustA;
    public float[] textureUninstall1 = new float[16];
    public float[] textureUninstall2 = new float[16];
    public float[] textureLightsEnables1 = new float[16];
    public float[] textureLightsEnables2 = new float[16];
    public float[] textureDamage1Enables1 = new float[16];
    public float[] textureDamage1Enables2 = new float[16];
    public float[] textureDamage2Enables1 = new float[16];
    public float[] textureDamage2Enables2 = new float[16];
    public float[] matrixBlood1Enables1 = new float[16];
    public float[] matrixBlood1Enables2 = new float[16];
    public float[] matrixBlood2Enables1 = new float[16];
    public float[] matrixBlood2Enables2 = new float[16];
}
