// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.scripting.objects;

public class ModelAttachment {
    public org.joml.Vector3f offset;
    public org.joml.Vector3f getOffset() { return offset; }
}
