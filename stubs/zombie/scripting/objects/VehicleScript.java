// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.scripting.objects;

public class VehicleScript {
    public VehicleScript() {}
    public java.lang.String fullName;
    public java.lang.String getFullName() { return fullName; }
    public zombie.scripting.objects.VehicleScript.Model model;
    public zombie.scripting.objects.VehicleScript.Model getModel() { return model; }
    public final Skin textures = new Skin();
    public Skin getTextures() { return textures; }
    public final java.util.ArrayList<Model> models = new java.util.ArrayList<>();
    public int getModelCount() { return models.size(); }
    public Model getModelByIndex(int index) { return models.get(index); }
    public zombie.core.Color leftSirenCol;
    public zombie.core.Color rightSirenCol;
    public final java.util.ArrayList<Passenger> passengers = new java.util.ArrayList<>();
    public int getPassengerCount() { return passengers.size(); }
    public Passenger getPassenger(int index) { return passengers.get(index); }
    public final org.joml.Vector3f extents = new org.joml.Vector3f(1, 1, 2);
    public org.joml.Vector3f getExtents() { return extents; }
    public final org.joml.Vector3f centerOfMassOffset = new org.joml.Vector3f();
    public org.joml.Vector3f getCenterOfMassOffset() { return centerOfMassOffset; }
    public final java.util.Map<String, Area> areas = new java.util.HashMap<>();
    public Area getAreaById(String id) { return areas.get(id); }
    public static class Skin {
        public String textureMask;
    }
    public static class Position {
        public Position() {}
        public final org.joml.Vector3f offset = new org.joml.Vector3f();
    }
    public static class Passenger {
        public Passenger() {}
        public java.lang.String id;
        /** Seat positions by id ("inside", "outside"). */
        public final java.util.Map<String, Position> positions = new java.util.HashMap<>();
    }
    public static class Model {
        public org.joml.Vector3f getOffset() { return offset; }
        public String file;
        public float scale = 1;
        public final org.joml.Vector3f offset = new org.joml.Vector3f();
        public final org.joml.Vector3f rotate = new org.joml.Vector3f();
        public String attachmentNameParent;
        public String attachmentNameSelf;
        public boolean ignoreVehicleScale;
    }
    public static class Area {
        public float y;
        public float h;
        public float x;
    }
    public static class Anim {
        public boolean reverse;
        public String anim;
    }
}
