// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.scripting;

public class ScriptManager {
    public static final ScriptManager instance = new ScriptManager();
    public final java.util.Map<String, zombie.scripting.objects.ModelScript> modelScripts = new java.util.HashMap<>();
    public final java.util.Map<String, zombie.scripting.objects.Item> items = new java.util.HashMap<>();
    public final java.util.ArrayList<zombie.scripting.objects.VehicleScript> allVehicleScripts = new java.util.ArrayList<>();
    public zombie.scripting.objects.ModelScript getModelScript(String name) { return modelScripts.get(name); }
    public zombie.scripting.objects.VehicleScript getVehicle(String name) {
        for (var script : allVehicleScripts) if (script.getFullName().equals(name)) return script;
        return null;
    }
    public java.util.ArrayList<zombie.scripting.objects.VehicleScript> getAllVehicleScripts() { return allVehicleScripts; }
    public zombie.scripting.objects.Item FindItem(String name, boolean warn) { return items.get(name); }
}
