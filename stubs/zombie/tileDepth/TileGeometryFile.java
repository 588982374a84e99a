// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.tileDepth;

public class TileGeometryFile {
    public static class Geometry {
        public Box box;
        public boolean isBox() { return box != null; }
        public Box asBox() { return box; }
    }
    public static class Box {
        public final org.joml.Vector3f min = new org.joml.Vector3f();
        public final org.joml.Vector3f max = new org.joml.Vector3f();
        public final org.joml.Vector3f translate = new org.joml.Vector3f();
        public final org.joml.Vector3f rotate = new org.joml.Vector3f();
    }
}
