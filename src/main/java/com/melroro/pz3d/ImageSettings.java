/*
 * Publishes one snapshot of frame-output settings through a volatile field, which refresh rebuilds
 * from ClientSettings: tone-mapping choice 2 sets the flag, and exposure 15 becomes 1.5.
 */
package com.melroro.pz3d;

/** Immutable frame-output settings read from the client settings. */
final class ImageSettings {
    static volatile FrameOutput.Settings current = new FrameOutput.Settings(true, false, 0f);

    static boolean accepts(String id) {
        return id.equals("renderHdr") || id.equals("toneMapping") || id.equals("renderExposure");
    }

    static void refresh() {
        current = new FrameOutput.Settings(ClientSettings.get("renderHdr"),
                ClientSettings.key("toneMapping", 1) == 2, ClientSettings.key("renderExposure", 0) / 10f);
    }

    private ImageSettings() {}
}
