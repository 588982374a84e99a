// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.physics;

/** The physics binding (no physics here): keeps the aim reticle values last set, by controller id. */
public class Bullet {
    public static final java.util.Map<Integer, float[]> reticlePositions = new java.util.concurrent.ConcurrentHashMap<>();
    public static final java.util.Map<Integer, float[]> reticleRotations = new java.util.concurrent.ConcurrentHashMap<>();
    public static void updateBallisticsAimReticlePosition(int id, float x, float y, float z) { reticlePositions.put(id, new float[] { x, y, z }); }
    public static void updateBallisticsAimReticleQuaternion(int id, float x, float y, float z, float w) { reticleRotations.put(id, new float[] { x, y, z, w }); }
}
