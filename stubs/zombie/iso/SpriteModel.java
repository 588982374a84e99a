// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import org.joml.Vector3f;

/** A 3D model shown for a tile: script, texture and placement. */
public class SpriteModel {
    public String modelScriptName;
    public String textureName;
    public final Vector3f translate = new Vector3f();
    public final Vector3f rotate = new Vector3f();
    public float scale = 1f;

    public String getTextureName() { return textureName; }
}
