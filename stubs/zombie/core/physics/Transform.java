// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.physics;

public class Transform {
    public final org.joml.Vector3f origin = new org.joml.Vector3f();
    public final org.joml.Quaternionf rotation = new org.joml.Quaternionf();
    public org.joml.Quaternionf getRotation(org.joml.Quaternionf out) { return out.set(rotation); }
    public void setRotation(org.joml.Quaternionf q) { rotation.set(q); }
}
