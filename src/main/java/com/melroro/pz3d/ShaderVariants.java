package com.melroro.pz3d;

/** Picks the shader variant for the platform's GL. */
final class ShaderVariants {
    /** macOS offers a 4.1 Core context only (see MacCoreAgent), so its shaders are the 410 variant. */
    private static final boolean MAC410 = System.getProperty("os.name", "").equals("Mac OS X");

    static boolean mac410() {
        return MAC410;
    }

    private ShaderVariants() {}
}
