/*
 * Rewrites `zombie.network.CoopMaster` so that `launchServer` builds its process command through
 * `builder` instead of the list-taking `ProcessBuilder` constructor. `builder` adds a `-javaagent`
 * argument for the jar that `Loader` was loaded from, placed just before the
 * `zombie.network.GameServer` main class. The Instrumentation instance is read reflectively from
 * `Loader`'s static field. `install` is synchronized and sets its flag only on success, so a
 * failed attempt can be retried.
 */
package com.melroro.pz3d;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.zed_0xff.zombie_buddy.Loader;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.MemberSubstitution;
import net.bytebuddy.matcher.ElementMatchers;

/** Adds the ZombieBuddy agent to the Host server process launched by CoopMaster. */
public final class NativeHostLauncher {
    private static boolean installed;

    static synchronized void install() {
        if (installed) return;
        try {
            Field field = Loader.class.getDeclaredField("g_instrumentation");
            field.setAccessible(true);
            Instrumentation instrumentation = (Instrumentation) field.get(null);
            var wrapper = MemberSubstitution.strict()
                    .constructor(ElementMatchers.isDeclaredBy(ProcessBuilder.class)
                            .and(ElementMatchers.takesArguments(List.class)))
                    .replaceWith(NativeHostLauncher.class.getMethod("builder", List.class))
                    .on(ElementMatchers.named("launchServer"));
            // Retransformation without class-format changes allows `CoopMaster` to be rewritten
            // even if it is already loaded.
            new AgentBuilder.Default()
                    .disableClassFormatChanges()
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    .type(ElementMatchers.named("zombie.network.CoopMaster"))
                    .transform((builder, type, loader, module, domain) -> builder.visit(wrapper))
                    .installOn(instrumentation);
            installed = true;
        } catch (Exception failure) {
            throw new IllegalStateException(
                    "Cannot prepare native Host ZombieBuddy launch", failure);
        }
    }

    /** Bytecode entry; only CoopMaster.launchServer constructs this command. */
    public static ProcessBuilder builder(java.util.List<String> command)
            throws Exception {
        // The jar path is taken from the code source of the `Loader` class.
        Path jar = Path.of(Loader.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        return new ProcessBuilder(arguments(command, jar));
    }

    static List<String> arguments(List<String> command, Path zombieBuddyJar) {
        ArrayList<String> arguments = new ArrayList<>(command);
        int entry = arguments.indexOf("zombie.network.GameServer");
        // An index below 1 means the main class is absent or sits in the executable position, and
        // the command is returned unchanged as a copy.
        if (entry < 1 || !Files.isRegularFile(zombieBuddyJar)
                || !zombieBuddyJar.toString().endsWith(".jar")) return arguments;
        if (arguments.stream().anyMatch(argument -> argument.startsWith("-javaagent:")
                && argument.contains("ZombieBuddy.jar"))) return arguments;
        // Inserting at the main-class index places the agent among the JVM options;
        // ["java","-Xmx1g","zombie.network.GameServer"] becomes ["java","-Xmx1g","-javaagent:<abs
        // jar>","zombie.network.GameServer"].
        arguments.add(entry, "-javaagent:" + zombieBuddyJar.toAbsolutePath().normalize());
        return arguments;
    }

    private NativeHostLauncher() {
    }
}
