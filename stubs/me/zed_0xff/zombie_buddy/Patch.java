// Stand-in for the mod loader's annotation: marks an @Advice class and names the host method it hooks.
package me.zed_0xff.zombie_buddy;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface Patch {
    java.lang.String className();
    java.lang.String methodName();
    boolean warmUp() default false;
    boolean strictMatch() default false;
}
