// Stand-in for the host's class (no game logic): holds plain state for the mod.
package se.krka.kahlua.vm;

public interface KahluaTableIterator {
    boolean advance();
    Object getKey();
    Object getValue();
}
