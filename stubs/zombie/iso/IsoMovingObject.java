// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

public class IsoMovingObject extends IsoObject {
    public float x, y, z;
    public float forceX, forceY;
    public IsoGridSquare current, movingSq;

    public IsoMovingObject() {}

    @Override public float getX() { return x; }
    @Override public float getY() { return y; }
    @Override public float getZ() { return z; }
    public void setZ(float z) { this.z = z; }
    public void setForceX(float forceX) { this.forceX = forceX; }
    public void setForceY(float forceY) { this.forceY = forceY; }
    /** The square the object stands on (also its square). */
    public IsoGridSquare getCurrentSquare() { return current; }
    public void setCurrentSquare(IsoGridSquare square) { current = square; this.square = square; }
    public void setMovingSquare(IsoGridSquare square) { movingSq = square; }
    @Override public IsoGridSquare getSquare() { return current; }
    @Override public void setSquare(IsoGridSquare square) { setCurrentSquare(square); }

    /// Render step the host calls (hook point; no game logic).
    public void renderlast() {}
}
