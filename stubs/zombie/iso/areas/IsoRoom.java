// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.areas;

import java.util.ArrayList;

import zombie.iso.IsoRoomLight;
import zombie.iso.RoomDef;
import zombie.iso.objects.IsoLightSwitch;

public class IsoRoom {
    public RoomDef def;
    public IsoBuilding building;
    public final ArrayList<IsoLightSwitch> lightSwitches = new ArrayList<>();
    public final ArrayList<IsoRoomLight> roomLights = new ArrayList<>();

    public RoomDef getRoomDef() { return def; }
    public IsoBuilding getBuilding() { return building; }
}
