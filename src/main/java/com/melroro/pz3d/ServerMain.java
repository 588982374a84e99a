/*
 * Starts the headless server module: it refuses to run outside the server process, checks that
 * every Patch-annotated nested class of ServerPatches names a loadable target class, then installs
 * native world generation.
 */
package com.melroro.pz3d;

import com.melroro.pz3dserver.ServerPatches;

import me.zed_0xff.zombie_buddy.Patch;

import zombie.network.GameServer;

/** Entry point of the dedicated server module. */
public final class ServerMain {
    public static void main(String[] args) {
        if (!GameServer.server) {
            throw new IllegalStateException(
                    "Server entry point requires the native server process");
        }
        // Any missing target aborts startup before NativeWorldGen.install runs.
        for (Class<?> patch : ServerPatches.class.getDeclaredClasses()) {
            Patch annotation = patch.getAnnotation(Patch.class);
            if (annotation == null) {
                continue;
            }
            try {
                // Check that the patch target exists without initializing it.
                Class.forName(annotation.className(), false, ServerMain.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Missing server patch target "
                        + annotation.className(), e);
            }
        }
        NativeWorldGen.install();
        System.out.println("[pz3d] Headless server module loaded; optimizations follow native sandbox settings.");
    }

    private ServerMain() {
    }
}
