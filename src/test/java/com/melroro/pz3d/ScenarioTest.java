/*
 * Drives the 3D view's scenario harness: opening a diagnostics run, taking control of the player,
 * scripted look and movement, rendering variants and quality, settling, light probes and the run
 * folder written when a run ends. A run opens only in the game's debug mode and only once at a
 * time, and control is granted only while a run is started. A stop request, a lost heartbeat or
 * leaving 3D each end control and set an interruption message. The tests share one client, so
 * @AfterEach stops any run, waits for it to finish and clears debug mode, while controlled3d
 * brings a test into 3D with a run under control.
 */
package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import zombie.characters.IsoPlayer;
import zombie.characters.component.CharacterInputComponent;
import zombie.core.Core;

class ScenarioTest {
    @BeforeAll
    static void start() throws Exception {
        HostFixture.client("ScenarioTest");
    }

    /** Runs frames until the condition holds or the seconds pass (3D frames are slow under llvmpipe). */
    static void until(java.util.function.BooleanSupplier condition, int seconds) throws Exception {
        // Sleeps 10 ms between frames and returns quietly on timeout, so any test that needs the
        // condition asserts it afterwards.
        for (long end = System.nanoTime() + seconds * 1_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            HostFixture.frames(1);
            Thread.sleep(10);
        }
    }

    /** In 3D, in the game's debug mode, with a started run under control. */
    static void controlled3d(String id) throws Exception {
        Core.debug = true;
        // Toggles only when inactive, since toggling an active view would turn 3D off.
        if (!(Boolean) HostFixture.pz3d("active")) HostFixture.pz3d("toggle");
        until(() -> (Boolean) HostFixture.pz3d("active"), 20);
        // Fails the test if debug mode is off or a run is already open, because both make the
        // start return false.
        assertEquals(true, HostFixture.pz3d("scenarioDiagnosticsStart", id, "test"));
        assertEquals(true, HostFixture.pz3d("scenarioControlStart"));
    }

    @AfterEach
    void stop() throws Exception {
        // A stop is sent even when no run is open, and waiting for scenarioFinished keeps a run
        // from carrying into the next test.
        HostFixture.pz3d("scenarioStop");
        until(() -> (Boolean) HostFixture.pz3d("scenarioFinished"), 10);
        Core.debug = false;
    }

    @Test
    void harnessOpensOnlyForAStartedRunAndWritesItsFolder() throws Exception {
        // Outside debug mode neither call succeeds, and even in debug mode control is refused
        // until a run has been started.
        assertEquals(false, HostFixture.pz3d("scenarioDiagnosticsStart", "run", "test"));
        assertEquals(false, HostFixture.pz3d("scenarioControlStart"));
        Core.debug = true;
        assertEquals(false, HostFixture.pz3d("scenarioControlStart"));
        assertEquals(true, HostFixture.pz3d("scenarioDiagnosticsStart", "run", "test"));
        // A second start while a run is open is refused, so the manifest below still names run.
        assertEquals(false, HostFixture.pz3d("scenarioDiagnosticsStart", "run", "again"));
        assertEquals("running", HostFixture.pz3d("scenarioStatus"));
        assertEquals(true, HostFixture.pz3d("scenarioControlStart"));
        // This phase is logged to events.jsonl as the quoted text 1/1 walk, which the check near
        // the end looks for.
        HostFixture.pz3d("scenarioPhase", 1.0, 1.0, "walk");
        HostFixture.pz3d("scenarioCapture");
        until(() -> (Boolean) HostFixture.pz3d("scenarioCaptured"), 10);
        HostFixture.pz3d("scenarioStop");
        // Control ends as soon as the stop is requested, before the run has finished writing.
        assertFalse(ScenarioDiagnostics.controlled());
        assertEquals("Stop requested", HostFixture.pz3d("scenarioInterruption"));
        until(() -> (Boolean) HostFixture.pz3d("scenarioFinished"), 10);
        assertEquals("aborted", HostFixture.pz3d("scenarioStatus"));
        Path run = Path.of((String) HostFixture.pz3d("scenarioPath"));
        var manifest = new JSONObject(Files.readString(run.resolve("manifest.json")));
        assertEquals("run", manifest.getString("scenario"));
        assertEquals("aborted", manifest.getString("status"));
        assertTrue(Files.readString(run.resolve("events.jsonl")).contains("\"1/1 walk\""));
        for (String file : new String[] {"frames.csv", "gauges.csv", "gpu-samples.csv", "native-operations.csv", "summary.json"})
            assertTrue(Files.exists(run.resolve(file)), file);
        assertTrue(Files.size(run.resolve("screenshots/capture-0001.png")) > 0);
    }

    /** A script that stops its heartbeat for over a minute loses the run and hands control back. */
    @Test
    void aLostHeartbeatAbortsTheRunAndReleasesControl() throws Exception {
        Core.debug = true;
        assertEquals(true, HostFixture.pz3d("scenarioDiagnosticsStart", "heartbeat", "test"));
        assertEquals(true, HostFixture.pz3d("scenarioControlStart"));
        HostFixture.pz3d("scenarioHeartbeat");
        // Waits up to 90 s because the heartbeat limit is over a minute; an empty interruption
        // string means nothing has interrupted the run yet.
        until(() -> !"".equals(HostFixture.pz3d("scenarioInterruption")), 90);
        assertEquals("Scenario heartbeat lost", HostFixture.pz3d("scenarioInterruption"));
        assertFalse(ScenarioDiagnostics.controlled());
    }

    @Test
    void aBurstOfCapturesIsWrittenWithoutFailingTheRun() throws Exception {
        Path run = Files.createTempDirectory("burst").resolve("run");
        var log = new ScenarioDiagnosticsLog(run, java.util.Map.of("scenario", "burst"), 64);
        for (int i = 0; i < 20; i++)
            log.offer(new ScenarioDiagnosticsLog.Capture("shot-" + i, 256, 256, new byte[256 * 256 * 4]));
        log.finish("complete", "done");
        // Twenty captures of 256 by 256 four-byte pixels are offered; join waits up to 60000 ms,
        // and log.error serves as the failure message if the result is not complete.
        log.join(60_000);
        assertEquals("complete", log.result, log.error);
        assertTrue(Files.exists(run.resolve("screenshots/shot-19.png")));
    }

    @Test
    void scriptLooksAndWalksThePlayerOnlyUnderControl() throws Exception {
        Core.debug = true;
        // Asking for the render view outside a controlled run throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> HostFixture.pz3d("scenarioRenderView"));
        controlled3d("walk");
        HostFixture.pz3d("scenarioLook", 0.0, 0.0);
        HostFixture.frames(1);
        var view = (KahluaTable) HostFixture.pz3d("scenarioView");
        assertEquals(0.0, view.rawget("yaw"));
        var rendered = new JSONObject((String) HostFixture.pz3d("scenarioRenderView"));
        // A look with both angles at zero reads back yaw 0 and renders a direction whose x
        // component is 1.
        assertEquals(1.0, rendered.getJSONArray("direction").getDouble(0), 1e-4);
        // The game reads the player's movement keys through its input component.
        var input = new CharacterInputComponent();
        input.owner = IsoPlayer.instance;
        HostFixture.pz3d("scenarioMotion", 1.0, 0.0, false);
        HostFixture.frames(1);
        assertTrue(input.isForwardKeyDown());
        assertFalse(input.isBackwardKeyDown());
        HostFixture.pz3d("scenarioClearMotion");
        HostFixture.frames(1);
        assertFalse(input.isForwardKeyDown());
        // Leaving the 3D view aborts the run and hands control back.
        HostFixture.pz3d("toggle");
        assertFalse(ScenarioDiagnostics.controlled());
        assertEquals("3D disabled", HostFixture.pz3d("scenarioInterruption"));
    }

    @Test
    void bodyStateReadsWithoutAnAvatar() {
        // Leaves 3D first so that no avatar exists, and the body state must still read with
        // fireReady false.
        if ((Boolean) HostFixture.pz3d("active")) HostFixture.pz3d("toggle");
        var state = (String) HostFixture.pz3d("scenarioBodyState");
        assertTrue(state.contains("avatar=none") && state.contains(" fireReady=false"), state);
    }

    @Test
    void renderingVariantAndQualityApplyOnlyUnderControl() throws Exception {
        Core.debug = true;
        assertEquals(true, HostFixture.pz3d("scenarioVariantKnown", "baseline"));
        // A known variant is still refused while no run is under control.
        assertEquals(false, HostFixture.pz3d("scenarioVariant", "baseline"));
        controlled3d("variant");
        assertEquals(false, HostFixture.pz3d("scenarioVariant", "no_such_variant"));
        assertEquals(true, HostFixture.pz3d("scenarioVariant", "baseline"));
        // Scale 40 is refused and 75 accepted, and 75 then becomes the current quality scale.
        assertEquals(false, HostFixture.pz3d("scenarioRenderQuality", 40.0, 2.0, 2.0));
        assertEquals(true, HostFixture.pz3d("scenarioRenderQuality", 75.0, 2.0, 2.0));
        assertEquals(75, QualitySettings.current.scale());
        until(() -> ScenarioRendering.diagnostics().contains(" scenarioVariant=baseline "), 10);
        assertTrue(ScenarioRendering.diagnostics().contains(" scenarioVariant=baseline "));
        // Releasing control restores the player's quality.
        HostFixture.pz3d("scenarioControlEnd");
        // Ending control brings the scale back to the player's 100.
        assertEquals(100, QualitySettings.current.scale());
    }

    /** A 3D run settles once nothing is pending; the sun reports its pending state as false/true. */
    @Test
    void runSettlesOnceShadowsAndCaptureCatchUp() throws Exception {
        controlled3d("settle");
        until(() -> Diagnostics.scenarioRenderState().contains(" sunPending="), 20);
        // Readiness is published every 250 ms, so it is read once it has seen the 3D render state.
        long seen = System.nanoTime();
        until(() -> System.nanoTime() - seen > 500_000_000L && (Boolean) HostFixture.pz3d("scenarioSettled"), 30);
        assertTrue(Diagnostics.scenarioRenderState().contains(" sunPending=false"));
        assertEquals(true, HostFixture.pz3d("scenarioSettled"));
    }

    @Test
    void lightProbeCountsTheLampOnItsTile() throws Exception {
        // The second object on tile (85,84) serves as the wall; without control, asking whether it
        // was captured throws.
        var wall = zombie.iso.IsoWorld.instance.currentCell.getGridSquare(85, 84, 0).getObjects().get(1);
        assertThrows(IllegalStateException.class, () -> HostFixture.pz3d("scenarioArchitectureCaptured", wall));
        controlled3d("probe");
        // The probe at (85,85) with the flag true counts one world light, while the one at (80,80)
        // with the flag false settles at count 0 with nothing pending.
        HostFixture.pz3d("scenarioLightProbe", "world", "", 85.0, 85.0, true);
        until(() -> ((String) HostFixture.pz3d("scenarioLightProbeStatus")).contains("count=1"), 10);
        assertTrue(((String) HostFixture.pz3d("scenarioLightProbeStatus")).contains(" kind=world count=1 "));
        HostFixture.pz3d("scenarioLightProbe", "world", "", 80.0, 80.0, false);
        until(() -> !HostFixture.pz3d("scenarioLightProbeStatus").equals("waiting"), 10);
        assertEquals("ready kind=world count=0 pending=0", HostFixture.pz3d("scenarioLightProbeStatus"));
        // Clears the probe so that its status does not carry into later tests.
        HostFixture.pz3d("scenarioLightProbeClear");
    }
}
