// Stand-in for the mod loader's class: holds the live Instrumentation the loader's agent received.
package me.zed_0xff.zombie_buddy;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.ByteBuddyAgent;

public class Loader {
    /** The loader's agent instrumentation; here attached at run time through byte-buddy-agent. */
    public static Instrumentation g_instrumentation = ByteBuddyAgent.install();
}
