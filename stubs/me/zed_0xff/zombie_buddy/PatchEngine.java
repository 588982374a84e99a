// Stand-in for the mod loader's patch engine: installs the @Patch classes' ByteBuddy advice for real.
package me.zed_0xff.zombie_buddy;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class PatchEngine {
    /** Finds the @Patch classes of a package and installs their advice on the named host methods. */
    public static void applyPatches(String packageName, Object unused) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, List<Class<?>>> byTarget = new LinkedHashMap<>();
        for (Class<?> patch : patchClasses(packageName, loader)) {
            byTarget.computeIfAbsent(patch.getAnnotation(Patch.class).className(), k -> new ArrayList<>()).add(patch);
        }
        Map<String, Map<Class<?>, List<Method>>> methods = new HashMap<>();
        for (var entry : byTarget.entrySet()) {
            Class<?> target;
            try {
                target = Class.forName(entry.getKey(), false, loader);
            } catch (ClassNotFoundException e) {
                System.err.println("[ZombieBuddy] patch target not found: " + entry.getKey());
                continue;
            }
            Map<Class<?>, List<Method>> perPatch = new LinkedHashMap<>();
            for (Class<?> patch : entry.getValue()) {
                String name = patch.getAnnotation(Patch.class).methodName();
                List<Method> hooked = new ArrayList<>();
                for (Method method : target.getDeclaredMethods()) {
                    if (method.getName().equals(name) && !method.isSynthetic() && fits(patch, method)) hooked.add(method);
                }
                if (hooked.isEmpty()) System.err.println("[ZombieBuddy] no method fits " + patch.getName());
                perPatch.put(patch, hooked);
            }
            methods.put(entry.getKey(), perPatch);
        }
        new AgentBuilder.Default()
            .disableClassFormatChanges()
            .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
            .with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly())
            .ignore(ElementMatchers.none())
            .type(ElementMatchers.namedOneOf(methods.keySet().toArray(new String[0])))
            .transform((builder, type, classLoader, module, domain) -> {
                for (var patch : methods.getOrDefault(type.getName(), Collections.emptyMap()).entrySet()) {
                    ElementMatcher.Junction<MethodDescription> on = ElementMatchers.none();
                    for (Method method : patch.getValue()) on = on.or(ElementMatchers.is(method));
                    builder = builder.visit(Advice.to(patch.getKey()).on(on));
                }
                return builder;
            })
            .installOn(Loader.g_instrumentation);
    }

    /** A host method fits an advice class when every bound argument, return and `this` can be bound. */
    static boolean fits(Class<?> patch, Method method) {
        for (Method advice : patch.getDeclaredMethods()) {
            for (Parameter parameter : advice.getParameters()) {
                for (Annotation annotation : parameter.getAnnotations()) {
                    if (annotation instanceof Advice.Argument argument) {
                        if (argument.value() >= method.getParameterCount()
                            || !bindable(parameter.getType(), method.getParameterTypes()[argument.value()])) return false;
                    } else if (annotation instanceof Advice.Return) {
                        if (method.getReturnType() == void.class || !bindable(parameter.getType(), method.getReturnType())) return false;
                    } else if (annotation instanceof Advice.This) {
                        if (Modifier.isStatic(method.getModifiers()) || !bindable(parameter.getType(), method.getDeclaringClass())) return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean bindable(Class<?> adviceType, Class<?> hostType) {
        if (adviceType.isPrimitive() || hostType.isPrimitive()) return adviceType == hostType;
        return adviceType.isAssignableFrom(hostType) || hostType.isAssignableFrom(adviceType);
    }

    /** Every class (nested ones included) of the package that carries @Patch. */
    private static List<Class<?>> patchClasses(String packageName, ClassLoader loader) {
        List<Class<?>> found = new ArrayList<>();
        String path = packageName.replace('.', '/');
        try {
            for (URL url : Collections.list(loader.getResources(path))) {
                List<String> names = new ArrayList<>();
                if (url.getProtocol().equals("jar")) {
                    var jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (var entry : Collections.list(jar.entries())) {
                        String name = entry.getName();
                        if (name.startsWith(path + "/") && name.endsWith(".class") && name.indexOf('/', path.length() + 1) < 0) names.add(name.substring(path.length() + 1));
                    }
                } else {
                    String[] files = new File(url.toURI()).list();
                    if (files != null) names.addAll(List.of(files));
                }
                for (String name : names) {
                    if (!name.endsWith(".class")) continue;
                    Class<?> type = Class.forName(packageName + "." + name.substring(0, name.length() - 6), false, loader);
                    if (type.isAnnotationPresent(Patch.class)) found.add(type);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("[ZombieBuddy] cannot list " + packageName, e);
        }
        return found;
    }
}
