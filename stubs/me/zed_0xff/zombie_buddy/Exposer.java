// Stand-in for the mod loader's class: only the annotation that names a class's Lua global.
package me.zed_0xff.zombie_buddy;

public class Exposer {
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public static @interface LuaClass {
        java.lang.String name() default "";
    }
}
