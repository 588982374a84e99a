// Stand-in for the host's class (no game logic): holds plain state for the mod.
package se.krka.kahlua.vm;

/** The host's Lua thread; call runs a Java-side function with its arguments. */
public class KahluaThread {
    public Object call(Object function, Object... args) {
        return function instanceof zombie.Lua.LuaJavaClassExposer.Function f ? f.call(args) : null;
    }
}
