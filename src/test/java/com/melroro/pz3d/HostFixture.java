package com.melroro.pz3d;

import java.nio.file.Path;

import example.Host;
import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaJavaClassExposer;
import zombie.Lua.LuaManager;

/** Starts the example host once per test JVM (each test class runs in its own JVM). */
final class HostFixture {
    private static boolean started;

    /** The client side: game folder under target/test-game/<name>, world, window, the loader's entry. */
    static synchronized void client(String name) throws Exception {
        if (!started) Host.start(Path.of("target", "test-game", name), false);
        started = true;
    }

    /** Calls PZ3D.name(args) through the table the mod exposed to Lua; numbers go as Lua doubles. */
    static Object pz3d(String name, Object... args) {
        var table = (KahluaTable) LuaManager.env.rawget("PZ3D");
        return ((LuaJavaClassExposer.Function) table.rawget(name)).call(args);
    }

    /** Runs game frames in the game's order. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) Host.frame();
    }

    private HostFixture() {}
}
