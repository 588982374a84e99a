// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

import zombie.characters.IsoGameCharacter;

/** Bullet tracer effects of shots. */
public class IsoBulletTracerEffects {
    /// Shot steps the host calls (hook points; no game logic).
    public void addEffect(IsoGameCharacter shooter, float range) {}
    public void addEffect(IsoGameCharacter shooter, float range, float x, float y, float z, boolean hit) {}
}
