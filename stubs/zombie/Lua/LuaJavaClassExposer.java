// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.Lua;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Publishes a class's public static methods into a Lua table, one callable per name. */
public class LuaJavaClassExposer {
    public final java.util.Set<Class<?>> exposed = new java.util.HashSet<>();

    public void setExposed(Class<?> type) { exposed.add(type); }

    /** Sets env[simpleName] to a table mapping each public static method name to a Function. */
    public void exposeLikeJavaRecursively(Class<?> type, se.krka.kahlua.vm.KahluaTable env) {
        var table = se.krka.kahlua.j2se.J2SEPlatform.getInstance().newTable();
        var byName = new java.util.TreeMap<String, java.util.List<Method>>();
        // Gathers only static methods declared on the type itself, so inherited statics are
        // skipped and instance methods are not exposed, whereas Kahlua's exposer also makes
        // instance methods callable on Java objects from Lua.
        for (Method method : type.getMethods())
            if (Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() == type)
                byName.computeIfAbsent(method.getName(), _ -> new java.util.ArrayList<>()).add(method);
        byName.forEach((name, methods) -> table.rawset(name, new Function(name, methods)));
        env.rawset(type.getSimpleName(), table);
    }

    /** A Lua-callable Java static method (all overloads of one name); Lua numbers arrive as Double. */
    public static final class Function {
        public final String name;
        final java.util.List<Method> methods;

        Function(String name, java.util.List<Method> methods) {
            this.name = name;
            this.methods = methods;
        }

        public Object call(Object... args) {
            for (Method method : methods) {
                if (method.getParameterCount() != args.length) continue;
                Object[] converted = new Object[args.length];
                Class<?>[] types = method.getParameterTypes();
                boolean fits = true;
                for (int i = 0; i < args.length && fits; i++) {
                    converted[i] = convert(args[i], types[i]);
                    fits = converted[i] != null || args[i] == null && !types[i].isPrimitive();
                }
                if (!fits) continue;
                try {
                    return method.invoke(null, converted);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                }
            }
            throw new IllegalArgumentException("[pz3d] no " + name + " taking " + args.length + " arguments");
        }

        private static Object convert(Object value, Class<?> type) {
            if (value instanceof Number n) {
                if (type == int.class || type == Integer.class) return n.intValue();
                if (type == long.class || type == Long.class) return n.longValue();
                if (type == float.class || type == Float.class) return n.floatValue();
                if (type == double.class || type == Double.class) return n.doubleValue();
                if (type == short.class || type == Short.class) return n.shortValue();
                if (type == byte.class || type == Byte.class) return n.byteValue();
            }
            if (value == null) return null;
            if (type.isPrimitive()) {
                if (type == boolean.class && value instanceof Boolean) return value;
                if (type == char.class && value instanceof String s && s.length() == 1) return s.charAt(0);
                return null;
            }
            return type.isInstance(value) ? value : null;
        }

        @Override public String toString() { return "function " + name; }
    }
}
