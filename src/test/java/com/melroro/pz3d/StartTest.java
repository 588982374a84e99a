/*
 * Starts one client host with standard output captured, then checks three things: the Lua global
 * PZ3D is exposed, the local mod still serves its files when a multiplayer server's mod list lacks
 * it, and a co-op server launch gets the loader's agent. The captured text is kept in a static
 * field set before any test and read by the first. The co-op test packs the loader's classes into
 * a jar and runs a child JVM whose CoopHost prints the server command for the parent to check.
 */
package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.zed_0xff.zombie_buddy.Loader;
import zombie.Lua.LuaManager;
import zombie.ZomboidFileSystem;
import zombie.core.Translator;
import zombie.network.CoopMaster;
import zombie.network.GameClient;

class StartTest {
    static final Path GAME = Path.of("target", "test-game", "start");
    static String log;

    @BeforeAll
    static void start() throws Exception {
        var captured = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The client's start-up lines go into the buffer; the stream flushes on each println.
        System.setOut(new PrintStream(captured, true));
        try {
            HostFixture.client("start");
        } finally {
            // Restored even when the start fails, then echoed so the start-up output still appears
            // in the test run.
            System.setOut(out);
            out.print(captured);
        }
        log = captured.toString();
    }

    @Test
    void clientStartThroughTheEntryExposesPz3d() {
        assertTrue(log.contains("[pz3d] Java prototype "), log);
        assertNotNull(LuaManager.env.rawget("PZ3D"));
        assertNull(LuaManager.env.rawget("Main"));
        assertEquals(false, HostFixture.pz3d("active"));
        // The client start has written its settings file under the game's cache directory.
        assertTrue(Files.isRegularFile(GAME.resolve("cache/Lua/PZ3D.properties")));
        HostFixture.frames(2);
    }

    /** The local mod stays usable on a multiplayer server whose mod list lacks it. */
    @Test
    void retainedClientWithoutTheServerModRestoresItsUi() throws Exception {
        Path common = GAME.resolve("mods/pz3d/common").toAbsolutePath();
        Path script = common.resolve("media/lua/client/PZ3DMenu.lua");
        Path icon = common.resolve("media/ui/PZ3D/icon.png");
        Files.createDirectories(icon.getParent());
        Files.writeString(script, "-- menu\n");
        Files.write(icon, new byte[] {1});
        var fs = ZomboidFileSystem.instance;
        // Acts as a multiplayer client whose server mod list lacks pz3d, with a UI table for the
        // translator to fill.
        GameClient.client = true;
        fs.modIDs.remove("pz3d");
        Translator.BY_NAME.put("UI", new HashMap<>());
        try {
            HostFixture.pz3d("configureClient", common.toString(), true);
            assertEquals(true, HostFixture.pz3d("localClientActive"));
            LuaManager.LoadDirBase("client", false);
            Translator.loadFiles();
            // Only the retained mod's client script runs from the client directory load.
            assertEquals(List.of(script.toString()), LuaManager.ranFiles);
            assertEquals(icon.toString(), fs.getString("media/ui/PZ3D/icon.png"));
            assertEquals(icon.toString(), fs.getAbsolutePath("media/ui/PZ3D/icon.png"));
            // Paths outside media/ui/PZ3D come back unchanged.
            assertEquals("media/ui/other.png", fs.getString("media/ui/other.png"));
            // Not retained: the game's own lookup stands.
            HostFixture.pz3d("configureClient", common.toString(), false);
            assertEquals(false, HostFixture.pz3d("localClientActive"));
            assertEquals("media/ui/PZ3D/icon.png", fs.getString("media/ui/PZ3D/icon.png"));
        } finally {
            GameClient.client = false;
            fs.modIDs.add("pz3d");
            Translator.BY_NAME.remove("UI");
            // Put back as retained so later tests see the same client state.
            HostFixture.pz3d("configureClient", common.toString(), true);
        }
    }

    /** A co-op host server started from this client gets the loader's agent (the loader runs from its jar). */
    @Test
    void coopHostServerGetsTheLoaderAgent() throws Exception {
        // Assumes the loader classes come from a directory, since the next lines walk its me
        // subtree.
        Path classes = Path.of(Loader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path jar = Files.createDirectories(Path.of("target", "test-game", "coop")).resolve("ZombieBuddy.jar").toAbsolutePath();
        try (var out = new JarOutputStream(Files.newOutputStream(jar)); var files = Files.walk(classes.resolve("me"))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names are relative to the classes root, with backslashes turned to slashes
                // so Windows paths form valid jar names.
                out.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The jar sits ahead of the test class path, so the child JVM loads the loader classes
        // from the jar.
        var child = new ProcessBuilder(java, "-XX:+EnableDynamicAgentLoading", "--enable-native-access=ALL-UNNAMED",
                "-cp", jar + File.pathSeparator + System.getProperty("java.class.path"), CoopHost.class.getName())
                .redirectErrorStream(true).start();
        // All output, merged with the error stream, is read before waiting, so a full pipe cannot
        // stall the child.
        String output = new String(child.getInputStream().readAllBytes());
        assertEquals(0, child.waitFor(), output);
        // The 2048 passed to launchServer becomes -Xmx2048m, and the agent is placed before the
        // server main class.
        assertTrue(output.contains("command=[java, -Xmx2048m, -javaagent:" + jar + ", zombie.network.GameServer, -servername, coop]"), output);
    }

    /** The child JVM's host: the client start, then the game's co-op launch. */
    static final class CoopHost {
        public static void main(String[] args) throws Exception {
            example.Host.start(Path.of("target", "test-game", "coop"), false);
            CoopMaster.instance.launchServer("coop", "", 2048);
            System.out.println("command=" + CoopMaster.instance.process.command());
            // Exits with status 0, which the parent asserts, without waiting for other threads.
            System.exit(0);
        }
    }
}
