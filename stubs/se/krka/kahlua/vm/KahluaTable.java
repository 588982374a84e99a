// Stand-in for the host's class (no game logic): holds plain state for the mod.
package se.krka.kahlua.vm;

public interface KahluaTable {
    Object rawget(Object key);
    void rawset(Object key, Object value);
    default Object rawget(int index) { return rawget((Object) (double) index); }
    default void rawset(int index, Object value) { rawset((Object) (double) index, value); }
    KahluaTable getMetatable();
    KahluaTableIterator iterator();
    int len();
}
