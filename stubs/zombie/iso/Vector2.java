// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

public class Vector2 {
    public float x, y;

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Sets the vector to the given length along the angle (radians). */
    public Vector2 setLengthAndDirection(double angle, int length) {
        x = (float) (Math.cos(angle) * length);
        y = (float) (Math.sin(angle) * length);
        return this;
    }
}
