// Stand-in for the host's class (no game logic): holds plain state for the mod.
package fmod.fmod;

public class SoundListener extends BaseSoundListener {
    public SoundListener(int index) { super(index); }
    /** Updates the listener each frame; the mod hooks it. */
    @Override public void tick() {}
}
