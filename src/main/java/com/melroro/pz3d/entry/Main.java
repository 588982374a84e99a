/*
 * Chooses the server or client side from GameServer.server and runs that side's main. It then
 * applies the @Patch classes of the matching package, and on the client it calls
 * ClientRuntime.expose last.
 */
package com.melroro.pz3d.entry;

import com.melroro.pz3d.ClientRuntime;
import com.melroro.pz3d.ServerMain;

import me.zed_0xff.zombie_buddy.PatchEngine;

import zombie.network.GameServer;

public final class Main {
    public static void main(String[] args) {
        boolean server = GameServer.server;
        if (server) {
            ServerMain.main(args);
        } else {
            com.melroro.pz3d.Main.main(args);
        }
        // Apply the @Patch classes of the package for this side.
        PatchEngine.applyPatches(
            server ? "com.melroro.pz3dserver" : "com.melroro.pz3d",
            null
        );
        if (!server) ClientRuntime.expose();
    }

    private Main() {}
}
