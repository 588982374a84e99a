// Stand-in for the host's class (no game logic): holds plain state for the mod.
package se.krka.kahlua.j2se;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableIterator;

/** A Lua table backed by an insertion-ordered map; numeric keys are held as Double. */
public class KahluaTableImpl implements KahluaTable {
    public final java.util.Map<Object, Object> delegate = new java.util.LinkedHashMap<>();
    /**
     * Nothing here sets the metatable, so getMetatable always gives null; Kahlua's tables can be
     * given one through setMetatable.
     */
    private KahluaTable metatable;

    private static Object key(Object key) { return key instanceof Number n && !(key instanceof Double) ? (Object) n.doubleValue() : key; }
    public Object rawget(Object key) { return delegate.get(key(key)); }
    public void rawset(Object key, Object value) {
        if (value == null) delegate.remove(key(key));
        else delegate.put(key(key), value);
    }
    public KahluaTable getMetatable() { return metatable; }
    public int len() {
        int n = 0;
        while (delegate.containsKey((double) (n + 1))) n++;
        return n;
    }
    public KahluaTableIterator iterator() {
        var entries = new java.util.ArrayList<>(delegate.entrySet()).iterator();
        return new KahluaTableIterator() {
            java.util.Map.Entry<Object, Object> entry;
            public boolean advance() {
                entry = entries.hasNext() ? entries.next() : null;
                return entry != null;
            }
            public Object getKey() { return entry.getKey(); }
            public Object getValue() { return entry.getValue(); }
        };
    }
    @Override public String toString() { return delegate.toString(); }
}
