// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.physics;

/** Aiming state of a firearm holder. */
public class BallisticsController {
    public int id;
    public final zombie.iso.Vector3 isoAimingPosition = new zombie.iso.Vector3();
    /** Camera targets as x, y, z triples; the host fills them. */
    public float[] cameraTargets = new float[0];
    public int numberOfCameraTargets;
    public int getID() { return id; }
    public zombie.iso.Vector3 getIsoAimingPosition() { return isoAimingPosition; }
    public void getCameraTargets(float range, boolean sort) {}
    public int getNumberOfCameraTargets() { return numberOfCameraTargets; }
    public float[] getCameraTargets() { return cameraTargets; }
    public void clearCacheTargets() { numberOfCameraTargets = 0; }
    /** Update steps the host calls; the mod hooks them. */
    public void update() {}
    public void postUpdate() {}
    public void updateAimingVector(zombie.characters.IsoGameCharacter character) {}
    public void calculateMuzzlePosition(zombie.iso.Vector3 position, zombie.iso.Vector3 direction) {}
}
