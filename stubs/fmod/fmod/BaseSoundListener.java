// Stand-in for the host's class (no game logic): holds plain state for the mod.
package fmod.fmod;

public class BaseSoundListener {
    public final int index;
    public float x;
    public float y;
    public float z;
    public BaseSoundListener(int index) { this.index = index; }
    public void tick() {}
}
