// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.util.list;

/** An array list whose backing array (getElements) has the element type. */
public class PZArrayList<T> extends java.util.ArrayList<T> {
    /** The element type; when unset, the common class of the elements. */
    public final Class<T> type;

    public PZArrayList() { this.type = null; }
    public PZArrayList(Class<T> type, int capacity) {
        super(capacity);
        this.type = type;
    }
    /** The elements in an array of the element type (the size is size()). */
    public Object[] getElements() {
        Class<?> common = type;
        if (common == null)
            for (T element : this)
                if (element != null)
                    for (common = common == null ? element.getClass() : common; !common.isInstance(element); ) common = common.getSuperclass();
        return toArray((Object[]) java.lang.reflect.Array.newInstance(common == null ? Object.class : common, size()));
    }
}
