// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.Lua;

/** Keeps every triggered event (name and arguments), in order. */
public class LuaEventManager {
    public record Event(String name, java.util.List<Object> args) {}
    public static final java.util.List<Event> events = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /** Lua's handlers (the functions the game's scripts added to events); each runs as an event triggers. */
    public static final java.util.List<java.util.function.Consumer<Event>> handlers = new java.util.concurrent.CopyOnWriteArrayList<>();

    private static void add(String name, Object... args) {
        var event = new Event(name, java.util.Arrays.asList(args));
        events.add(event);
        for (var handler : handlers) handler.accept(event);
    }
    public static void triggerEvent(String name) { add(name); }
    public static void triggerEvent(String name, Object a1) { add(name, a1); }
    public static void triggerEvent(String name, Object a1, Object a2) { add(name, a1, a2); }
    public static void triggerEvent(String name, Object a1, Object a2, Object a3) { add(name, a1, a2, a3); }
    public static void triggerEvent(String name, Object a1, Object a2, Object a3, Object a4) { add(name, a1, a2, a3, a4); }
    public static void triggerEvent(String name, Object a1, Object a2, Object a3, Object a4, Object a5) { add(name, a1, a2, a3, a4, a5); }
    public static void triggerEvent(String name, Object a1, Object a2, Object a3, Object a4, Object a5, Object a6) { add(name, a1, a2, a3, a4, a5, a6); }
}
