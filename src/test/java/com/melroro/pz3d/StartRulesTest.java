package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjglx.opengl.Display;

import me.zed_0xff.zombie_buddy.Loader;

/** Start-up rules that need no host (and a JVM whose engine classes may be rewritten). */
class StartRulesTest {
    /** As a -javaagent premain the adapter rewrites engine classes on macOS only. */
    @Test
    void macCoreAdapterActsOnMacOnly() {
        Display.displayFramebufferWidth = 321;
        String os = System.getProperty("os.name");
        MacCoreAgent.premain("", Loader.g_instrumentation);
        assertEquals(321, Display.getFramebufferWidth());
        System.setProperty("os.name", "Mac OS X");
        try {
            MacCoreAgent.premain("", Loader.g_instrumentation);
        } finally {
            System.setProperty("os.name", os);
        }
        // Display now reads the framebuffer size that NativeCore tracks (none yet).
        assertEquals(0, Display.getFramebufferWidth());
    }

    /** The agent goes in once, before the server main class, and only when the loader is a jar. */
    @Test
    void launcherLeavesOtherCommandsAlone(@TempDir Path dir) throws Exception {
        Path jar = Files.createFile(dir.resolve("ZombieBuddy.jar"));
        var server = List.of("java", "zombie.network.GameServer");
        assertEquals(List.of("java", "-javaagent:" + jar, "zombie.network.GameServer"), NativeHostLauncher.arguments(server, jar));
        var withAgent = List.of("java", "-javaagent:/game/ZombieBuddy.jar", "zombie.network.GameServer");
        assertEquals(withAgent, NativeHostLauncher.arguments(withAgent, jar));
        assertEquals(List.of("zombie.network.GameServer", "java"), NativeHostLauncher.arguments(List.of("zombie.network.GameServer", "java"), jar));
        assertEquals(server, NativeHostLauncher.arguments(server, dir));
    }
}
