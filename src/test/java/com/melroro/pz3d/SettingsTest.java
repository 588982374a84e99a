package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import zombie.ZomboidFileSystem;
import zombie.core.Core;
import zombie.input.GameKeyboard;

/** Jobs 27-28: the settings panel with its key binding, and the news read state. */
class SettingsTest {
    static final int W = 17, K = 37, F4 = 62;

    @BeforeAll
    static void start() throws Exception {
        // A fresh cache: no settings or news files from an earlier run.
        Path lua = Path.of("target", "test-game", "SettingsTest", "cache", "Lua");
        for (String name : new String[] { "PZ3D.properties", "PZ3D-news.properties" }) Files.deleteIfExists(lua.resolve(name));
        HostFixture.client("SettingsTest");
        Core.getInstance().keys.put("Forward", W);
    }

    @Test
    void settingsPanelPreviewsAppliesAndSavesTheFile() throws Exception {
        HostFixture.pz3d("settingsUi", true);
        assertTrue((Boolean) HostFixture.pz3d("settingsUi"));
        assertTrue((Boolean) HostFixture.pz3d("settingsPreviewBegin"));
        assertFalse((Boolean) HostFixture.pz3d("settingsPreviewBegin"));
        assertTrue((Boolean) HostFixture.pz3d("clientOption", "warmWorld"));
        HostFixture.pz3d("setClientOption", "warmWorld", false);
        HostFixture.pz3d("setClientKey", "toggle3DKey", (double) F4);
        HostFixture.pz3d("settingsPreviewApply");
        // Changed after the last apply: ending the preview takes it back.
        HostFixture.pz3d("setClientOption", "chunkDebug", true);
        assertTrue((Boolean) HostFixture.pz3d("clientOption", "chunkDebug"));
        HostFixture.pz3d("settingsPreviewEnd");
        HostFixture.pz3d("settingsUi", false);
        assertFalse((Boolean) HostFixture.pz3d("clientOption", "chunkDebug"));
        assertFalse((Boolean) HostFixture.pz3d("clientOption", "warmWorld"));
        assertEquals(F4, HostFixture.pz3d("clientKey", "toggle3DKey", 210.0));
        KahluaTable memory = (KahluaTable) HostFixture.pz3d("settingsMemory");
        assertTrue(((Number) memory.rawget("javaUsed")).doubleValue() > 0);
        Properties file = awaitProperties("PZ3D.properties", "toggle3DKey");
        assertEquals(Integer.toString(F4), file.getProperty("toggle3DKey"));
        assertEquals("false", file.getProperty("warmWorld"));
        assertFalse(file.containsKey("chunkDebug"));
        // The new binding is live: Insert no longer asks for the 3D view, F4 does.
        press(KeyEvent.VK_INSERT);
        assertEquals(-1.0, HostFixture.pz3d("transitionMillis"));
        press(KeyEvent.VK_F4);
        assertTrue((Boolean) HostFixture.pz3d("active") || (Double) HostFixture.pz3d("transitionMillis") >= 0);
        HostFixture.pz3d("cameraMode", 0.0);
        assertFalse((Boolean) HostFixture.pz3d("active"));
    }

    @Test
    void settingsOwnKeysAndBindingCapturesEveryKey() throws Exception {
        HostFixture.pz3d("settingsUi", true);
        hold(W, K);
        // Movement still reaches the game behind the panel; other keys belong to the panel.
        assertTrue(GameKeyboard.isKeyDown(W));
        assertFalse(GameKeyboard.isKeyDown(K));
        HostFixture.pz3d("settingsBinding", true);
        assertTrue((Boolean) HostFixture.pz3d("settingsBinding"));
        assertFalse(GameKeyboard.isKeyDown(W));
        HostFixture.pz3d("settingsUi", false);
        assertFalse((Boolean) HostFixture.pz3d("settingsBinding"));
        // Keys held while closing stay quarantined for 200 ms, so they do not leak into play.
        assertFalse(GameKeyboard.isKeyDown(K));
        Thread.sleep(300);
        assertTrue(GameKeyboard.isKeyDown(K));
        hold();
    }

    @Test
    void newsReadStateIsRememberedInItsFile() throws Exception {
        assertFalse((Boolean) HostFixture.pz3d("newsInitialized"));
        assertFalse((Boolean) HostFixture.pz3d("newsRead", "update-1"));
        HostFixture.pz3d("newsMarkRead", "update-1");
        HostFixture.pz3d("newsMarkRead", "");
        assertTrue((Boolean) HostFixture.pz3d("newsRead", "update-1"));
        assertTrue((Boolean) HostFixture.pz3d("newsSave"));
        assertTrue((Boolean) HostFixture.pz3d("newsInitialized"));
        Properties file = properties("PZ3D-news.properties");
        assertEquals("true", file.getProperty("initialized"));
        assertEquals("true", file.getProperty("read.update-1"));
        assertEquals(2, file.size());
    }

    /** Presses and releases a key on the window, as the player would; X delivers it a little later. */
    static void press(int key) throws Exception {
        var robot = new Robot();
        robot.setAutoDelay(100);
        robot.mouseMove(640, 360);
        robot.keyPress(key);
        HostFixture.frames(3);
        robot.keyRelease(key);
        HostFixture.frames(3);
    }

    /** Holds the given host keys (and releases all others), as the game's keyboard state would. */
    static void hold(int... keys) throws Exception {
        Field field = GameKeyboard.class.getDeclaredField("down");
        field.setAccessible(true);
        boolean[] down = (boolean[]) field.get(null);
        java.util.Arrays.fill(down, false);
        for (int key : keys) down[key] = true;
    }

    static Properties properties(String name) throws Exception {
        var properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(ZomboidFileSystem.instance.getCacheDir(), "Lua", name))) {
            properties.load(reader);
        }
        return properties;
    }

    /** The settings file is written in the background; waits up to 5 s for the key to appear. */
    static Properties awaitProperties(String name, String key) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (Files.exists(Path.of(ZomboidFileSystem.instance.getCacheDir(), "Lua", name))) {
                Properties properties = properties(name);
                if (properties.containsKey(key)) return properties;
            }
            Thread.sleep(100);
        }
        return properties(name);
    }
}
