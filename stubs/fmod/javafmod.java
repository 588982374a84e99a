// Stand-in for the host's class (no game logic): holds plain state for the mod.
package fmod;

/** No sound device here: keeps the values last set. */
public class javafmod {
    /** Listener index to its 12 values (position, velocity, forward, up). */
    public static final java.util.Map<Integer, float[]> listeners = new java.util.concurrent.ConcurrentHashMap<>();
    public static void FMOD_Studio_Listener3D(int listener, float x, float y, float z, float vx, float vy, float vz, float fx, float fy, float fz, float ux, float uy, float uz) {
        listeners.put(listener, new float[] { x, y, z, vx, vy, vz, fx, fy, fz, ux, uy, uz });
    }
}
