/*
 * Checks the mod's debug panels for lighting, lamp emitters, weather, trees, time, camera, vehicle
 * camera and the distant world, by driving each through HostFixture.pz3d calls and reading back
 * the panel's state table. Most tests first show a change refused or an option unavailable outside
 * the game's debug mode, then switch Core.debug on and check that the change lands. leaveDebug
 * switches debug off after every test. state reads one key of the table a panel's state call
 * returns.
 */
package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.iso.IsoLightSource;
import zombie.scripting.ScriptManager;
import zombie.scripting.objects.VehicleScript;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoLightSwitch;
import zombie.vehicles.BaseVehicle;

class DebugPanelsTest {
    @BeforeAll
    static void start() throws Exception {
        HostFixture.client("DebugPanelsTest");
    }

    /**
     * Runs after each test, even a failing one, so no test starts in debug mode.
     */
    @AfterEach
    void leaveDebug() {
        Core.debug = false;
    }

    /**
     * Calls the panel's state function and reads one key; Lua numbers come back as Double.
     */
    static Object state(String panel, String key) {
        return ((KahluaTable) HostFixture.pz3d(panel)).rawget(key);
    }

    @Test
    void lightingModeAndLampEmitterEditsNeedDebugMode() throws Exception {
        // Outside debug mode the lighting debug is unavailable and the emitter panel has no
        // status.
        assertEquals(false, HostFixture.pz3d("lightingDebugAvailable"));
        assertNull(state("emitterDebugState", "status"));
        Core.debug = true;
        // In debug mode an unknown lighting mode name is rejected.
        assertEquals(false, HostFixture.pz3d("lightingModeKnown", "sunset"));
        // In 3D the native mode lights the world from the game's light field.
        HostFixture.pz3d("toggle");
        // Waits on wall-clock time, up to 20 s, with a 10 ms pause after each frame.
        for (long end = System.nanoTime() + 20_000_000_000L; !(Boolean) HostFixture.pz3d("active") && System.nanoTime() < end; ) {
            HostFixture.frames(1);
            Thread.sleep(10);
        }
        assertEquals(true, HostFixture.pz3d("lightingMode", "native", false, false, false, false));
        // The mode switch takes effect over frames, so the active mode is polled for up to 10 s.
        for (long end = System.nanoTime() + 10_000_000_000L; !"native".equals(state("lightingState", "active")) && System.nanoTime() < end; )
            HostFixture.frames(1);
        assertEquals("native", state("lightingState", "active"));
        assertTrue((Double) state("lightingState", "cells") > 0);
        // Reset returns to the current mode after one frame; the 3D view is then left.
        HostFixture.pz3d("lightingReset");
        HostFixture.frames(1);
        assertEquals("current", state("lightingState", "active"));
        HostFixture.pz3d("toggle");
        // The game lists a point lamp's light among the cell's lamp posts, with its switch.
        var square = IsoWorld.instance.currentCell.getGridSquare(85, 85, 0);
        var lamp = (IsoLightSwitch) square.getObjects().stream().filter(IsoLightSwitch.class::isInstance).findFirst().orElseThrow();
        IsoLightSource light = lamp.lights.getFirst();
        // Links the lamp's first light to its switch and adds the light to the cell's lamp posts,
        // so the emitter panel lists it at index 0.
        light.switches.add(lamp);
        IsoWorld.instance.currentCell.getLamppostPositions().add(light);
        HostFixture.pz3d("emitterDebugOpen", true);
        HostFixture.pz3d("emitterDebugSelect", 0.0);
        assertEquals(true, state("emitterDebugState", "selected"));
        // Saving with true restores the default; a −20 intensity change then reads 80 and marks
        // the edit unsaved until the local save.
        HostFixture.pz3d("emitterDebugSave", true);
        assertEquals("Default restored and saved", state("emitterDebugState", "status"));
        HostFixture.pz3d("emitterDebugChange", "intensity", -20.0);
        assertEquals(80.0, state("emitterDebugState", "intensity"));
        assertEquals("Live edit - unsaved", state("emitterDebugState", "status"));
        HostFixture.pz3d("emitterDebugSave", false);
        assertEquals("Saved locally for this sprite type", state("emitterDebugState", "status"));
        // The local save is keyed by the lamp's sprite type and reads back as the integer 80.
        assertEquals(80, ClientSettings.key("emitter." + EmitterDebug.key(lamp) + ".intensity", 0));
    }

    @Test
    void weatherTreeAndTimePanelsChangeOnlyInDebugMode() throws Exception {
        // Outside debug the density set is ignored and reads 2.0; in debug 1.0 sticks, while 9.0
        // reads back as 2.0.
        HostFixture.pz3d("rainDebugSet", "density", 1.0);
        assertEquals(2.0, state("rainDebugState", "density"));
        assertEquals("Debug unavailable", HostFixture.pz3d("lightningNearby"));
        Core.debug = true;
        HostFixture.pz3d("rainDebugSet", "density", 1.0);
        assertEquals(1.0, state("rainDebugState", "density"));
        HostFixture.pz3d("rainDebugSet", "density", 9.0);
        assertEquals(2.0, state("rainDebugState", "density"));
        HostFixture.pz3d("fogDebugSet", "density", 0.5);
        assertEquals(0.5, state("fogDebugState", "density"));
        HostFixture.pz3d("fogDebugReset");
        // In debug the lightning probe reports a distance instead of Debug unavailable.
        assertEquals("Lightning: 6 tiles ahead", HostFixture.pz3d("lightningNearby"));
        // A snow value of 150 reads back as 1.0.
        HostFixture.pz3d("treeDebugSnow", 150.0);
        assertEquals(1.0, state("treeDebugState", "snow"));
        HostFixture.pz3d("treeDebugReset");
        HostFixture.pz3d("timeDebugDate", 1994.0, 2.0, 3.0);
        // An hour of 25 with 30 minutes reads back as 23.5; freezing is switched off again
        // afterwards so time runs for later tests.
        HostFixture.pz3d("timeDebugTime", 25.0, 30.0);
        HostFixture.pz3d("timeDebugFreeze", true);
        var time = (KahluaTable) HostFixture.pz3d("timeDebugState");
        assertEquals(1994.0, time.rawget("year"));
        assertEquals(2.0, time.rawget("month"));
        assertEquals(3.0, time.rawget("day"));
        assertEquals(23.5, (Double) time.rawget("time"), 1e-4);
        assertEquals(true, time.rawget("frozen"));
        HostFixture.pz3d("timeDebugFreeze", false);
    }

    @Test
    void treeChildrenTakeTheRotationOfTheSectionTheySitOn() {
        var trunk = new LindenGenerator(1).adult.branches().getFirst();
        // At the start of a branch the blend is 0, so the rotation is the first section's.
        assertTrue(LindenGenerator.at(trunk, 0).q().equals(trunk.sections().getFirst().q(), 1e-9));
    }

    @Test
    void cameraVehicleCameraAndDistantWorldPanels() throws Exception {
        assertEquals(false, HostFixture.pz3d("distantWorldAvailable"));
        // Without debug, setting the radius leaves 14.0; with debug 20.0 sticks, and reset
        // restores 14.0.
        HostFixture.pz3d("cameraDebugSet", "cameraRadius", 20.0);
        assertEquals(14.0, state("cameraDebugState", "cameraRadius"));
        Core.debug = true;
        HostFixture.pz3d("cameraDebugSet", "cameraRadius", 20.0);
        assertEquals(20.0, state("cameraDebugState", "cameraRadius"));
        HostFixture.pz3d("cameraDebugReset");
        assertEquals(14.0, state("cameraDebugState", "cameraRadius"));
        var player = IsoPlayer.instance;
        // Seats the player in the cell's first vehicle; finally gets the player out, so the later
        // steps start on foot.
        var vehicle = (BaseVehicle) IsoWorld.instance.currentCell.vehicles.iterator().next();
        vehicle.enter(0, player);
        player.seatedInVehicle = true;
        try {
            assertEquals("Base.CarNormal", state("vehicleCameraDebugState", "vehicle"));
            HostFixture.pz3d("vehicleCameraDebugAdjust", 3.0);
            // An adjust of 3.0 reads back as an offset of 6.0; reset returns it to 0.0.
            assertEquals(6.0, state("vehicleCameraDebugState", "offset"));
            HostFixture.pz3d("vehicleCameraDebugReset");
            assertEquals(0.0, state("vehicleCameraDebugState", "offset"));
        } finally {
            vehicle.exit(player);
            player.seatedInVehicle = false;
        }
        // The game's script of a one-seat car; the debug spawn seats the player in a new one.
        var script = new VehicleScript();
        script.fullName = "Base.TestCar";
        var seat = new VehicleScript.Passenger();
        seat.positions.put("inside", new VehicleScript.Position());
        seat.positions.put("outside", new VehicleScript.Position());
        script.passengers.add(seat);
        // Registering the script with the game's vehicle scripts lets a spawn find it by name; an
        // unknown name answers NoSeat.
        ScriptManager.instance.allVehicleScripts.add(script);
        assertEquals("NoSeat", HostFixture.pz3d("vehicleCameraDebugSpawn", "Base.NoSuchCar"));
        assertEquals("Spawned", HostFixture.pz3d("vehicleCameraDebugSpawn", "Base.TestCar"));
        assertEquals("Base.TestCar", player.getVehicle().getScriptName());
        // Leaves the spawned car before the distant world checks.
        player.getVehicle().exit(player);
        assertEquals(true, HostFixture.pz3d("distantWorldAvailable"));
        // An unknown mode is refused; distant_off is accepted and then shown as the panel's mode.
        assertEquals(false, HostFixture.pz3d("distantWorldMode", "no_such_mode"));
        assertEquals(true, HostFixture.pz3d("distantWorldMode", "distant_off"));
        assertEquals("distant_off", state("distantWorldState", "mode"));
        // The panel script: its PZ3D calls exist and each mode button names a mode the mod accepts.
        var panel = (String) HostFixture.pz3d("distantWorldResearchUi");
        try (var in = getClass().getResourceAsStream("/distant-world/distant_world_panel.lua")) {
            // The panel text must match the bundled resource exactly.
            assertEquals(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), panel);
        }
        var table = (KahluaTable) LuaManager.env.rawget("PZ3D");
        // Every PZ3D.name call in the panel must name an entry of the PZ3D Lua table.
        java.util.regex.Pattern.compile("PZ3D\\.(\\w+)").matcher(panel).results()
                .forEach(call -> assertNotNull(table.rawget(call.group(1)), call.group()));
        // Every quoted distant_ mode in the panel must be accepted by the mod.
        java.util.regex.Pattern.compile("\"(distant_\\w+)\"").matcher(panel).results()
                .forEach(mode -> assertEquals(true, HostFixture.pz3d("distantWorldMode", mode.group(1)), mode.group()));
        // Ends on distant_off, whichever mode the loop set last.
        HostFixture.pz3d("distantWorldMode", "distant_off");
    }
}
