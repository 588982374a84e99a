// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

public enum IsoDirections {
    N(0, -1), S(0, 1), E(1, 0), W(-1, 0);

    public final int dx, dy;

    IsoDirections(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }

    /** Angle of the direction in radians, measured from +x towards +y. */
    public float toAngle() { return (float) Math.atan2(dy, dx); }
}
