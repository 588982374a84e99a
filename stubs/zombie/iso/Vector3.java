// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

public class Vector3 {
    public float x, y, z;

    public Vector3() {}

    public Vector3(float x, float y, float z) { set(x, y, z); }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3 other) { set(other.x, other.y, other.z); }
    public float getLength() { return (float) Math.sqrt(x * x + y * y + z * z); }

    public void normalize() {
        float length = getLength();
        set(x / length, y / length, z / length);
    }
}
