package com.melroro.pz3d;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.lwjglx.opengl.Display;

import example.Host;
import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaJavaClassExposer;
import zombie.GameWindow;
import zombie.Lua.LuaManager;
import zombie.input.GameKeyboard;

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

    /**
     * Runs the game's logic without drawing (window events, keyboard, the game's updates and the
     * mod's tick) until the condition holds, at most 2 s: a tap stays short however slow drawing is.
     */
    static void ticksUntil(BooleanSupplier condition) {
        for (long end = System.nanoTime() + 2_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            Display.processMessages();
            GameKeyboard.poll();
            GameWindow.logic();
        }
    }

    private HostFixture() {}
}
