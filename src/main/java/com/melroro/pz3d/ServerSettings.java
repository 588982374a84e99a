package com.melroro.pz3d;

import zombie.SandboxOptions;

/**
 * Server switches read from the sandbox options; enabled unless the option is
 * set to "false".
 */
final class ServerSettings {
    static boolean enabled() {
        SandboxOptions.SandboxOption option =
                SandboxOptions.instance.getOptionByName("pz3d.ServerOptimizations");
        // A missing option counts as enabled, as does any value other than exactly "false".
        return option == null || !"false".equals(option.asConfigOption().getValueAsString());
    }

    /**
     * Has no switch of its own and follows the general setting.
     */
    static boolean nativeLootCache() {
        return enabled();
    }

    private ServerSettings() {
    }
}
