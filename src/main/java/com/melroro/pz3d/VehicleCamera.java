/*
 * Keeps a vehicle camera height offset in hundredths, plus down and up limits for each model
 * group, in ClientSettings. select maps a vehicle script name to a group key shared by all scripts
 * with identical model geometry. It then migrates any legacy per-script limits once, and refresh
 * loads the limits and clamps the offset. adjust, setLimit, clearLimit and reset write their
 * changes back through ClientSettings.
 */
package com.melroro.pz3d;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import zombie.scripting.ScriptManager;
import zombie.scripting.objects.ModelScript;
import zombie.scripting.objects.VehicleScript;

/**
 * Vehicle camera height offset and its limits per vehicle model group, kept in client settings.
 */
final class VehicleCamera {
    private static final String downLimitPrefix = "vehicleCameraDownLimit.";
    private static final String upLimitPrefix = "vehicleCameraUpLimit.";
    private static final String migratedPrefix = "vehicleCameraLimitsMigrated.";
    private static String model = "", vehicleName = "";

    static String group(String script) {
        if (script == null || script.isEmpty()) return "";
        VehicleScript vehicle = ScriptManager.instance.getVehicle(script);
        // A missing script, or one without models, is keyed by its own name.
        if (vehicle == null || vehicle.getModelCount() == 0)
            return "script:" + script;
        return group(vehicle);
    }

    static String group(VehicleScript vehicle) {
        StringBuilder geometry = new StringBuilder();
        for (int i = 0; i < vehicle.getModelCount(); ++i) {
            VehicleScript.Model part = vehicle.getModelByIndex(i);
            ModelScript script = part.file == null ? null
                : ScriptManager.instance.getModelScript(part.file);
            // Each part's mesh, scales, offset, rotation and attachments are joined with
            // separators. Two scripts therefore share a group only when all of these match in the
            // same order.
            geometry.append(script == null ? part.file : script.getMeshName())
                .append('|').append(script == null ? 1f : script.scale)
                .append('|').append(script != null && script.invertX)
                .append('|').append(part.scale).append('|')
                .append(part.offset.x).append('|').append(part.offset.y).append('|')
                .append(part.offset.z).append('|').append(part.rotate.x).append('|')
                .append(part.rotate.y).append('|').append(part.rotate.z).append('|')
                .append(part.attachmentNameParent).append('|')
                .append(part.attachmentNameSelf).append('|')
                .append(part.ignoreVehicleScale).append(';');
        }
        try {
            return "model:" + HexFormat.of().formatHex(MessageDigest
                .getInstance("SHA-256").digest(geometry.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this only wraps an unexpected
            // failure.
            throw new IllegalStateException(e);
        }
    }
    private VehicleCamera() {}
    /**
     * MIN_VALUE here, and MAX_VALUE for upLimit, mean no limit.
     */
    static volatile int downLimit = Integer.MIN_VALUE;
    static volatile int upLimit = Integer.MAX_VALUE;
    static volatile int offset;

    static boolean accepts(String key) {
        return key.equals("vehicleCameraOffset")
            || key.startsWith(downLimitPrefix)
            || key.startsWith(upLimitPrefix)
            || key.startsWith(migratedPrefix);
    }

    static int clamp(int value) {
        // Math.clamp throws if downLimit exceeds upLimit, which refresh prevents.
        return Math.clamp(value, downLimit, upLimit);
    }

    static void select(String vehicle) {
        String next = vehicle == null ? "" : vehicle;
        // Only a new name triggers the group lookup, migration and reload.
        if (!next.equals(vehicleName)) {
            vehicleName = next;
            model = group(vehicleName);
            migrateLegacyLimits();
            refresh();
        }
    }

    private static void migrateLegacyLimits() {
        // A nonzero migrated marker means this group was already handled.
        if (model.isEmpty() || ClientSettings.key(migratedPrefix + model, 0) != 0) return;
        int down = ClientSettings.key(downLimitPrefix + vehicleName, Integer.MIN_VALUE);
        int up = ClientSettings.key(upLimitPrefix + vehicleName, Integer.MAX_VALUE);
        for (VehicleScript vehicle : ScriptManager.instance.getAllVehicleScripts()) {
            if (!group(vehicle).equals(model)) continue;
            // The narrowest legacy range wins: downs of -10 and -4 give -4, and ups of 20 and 12
            // give 12.
            down = Math.max(down, ClientSettings.key(downLimitPrefix
                + vehicle.getFullName(), Integer.MIN_VALUE));
            up = Math.min(up, ClientSettings.key(upLimitPrefix
                + vehicle.getFullName(), Integer.MAX_VALUE));
        }
        // Conflicting limits are dropped, yet the marker below is still set, so migration is not
        // retried.
        if (down > up) {
            System.err.println("[pz3d] Conflicting legacy vehicle camera limits"
                + " for " + vehicleName + "; model group starts unrestricted");
        } else {
            if (down != Integer.MIN_VALUE)
                ClientSettings.set(downLimitPrefix + model, Integer.toString(down));
            if (up != Integer.MAX_VALUE)
                ClientSettings.set(upLimitPrefix + model, Integer.toString(up));
        }
        ClientSettings.set(migratedPrefix + model, "1");
    }

    static void refresh() {
        downLimit = model.isEmpty() ? Integer.MIN_VALUE
            : ClientSettings.key(downLimitPrefix + model, Integer.MIN_VALUE);
        upLimit = model.isEmpty() ? Integer.MAX_VALUE
            : ClientSettings.key(upLimitPrefix + model, Integer.MAX_VALUE);
        // Raising upLimit to downLimit keeps clamp from throwing when the stored limits are
        // inverted.
        if (upLimit < downLimit) upLimit = downLimit;
        // The clamped offset is not written back to settings.
        offset = clamp(ClientSettings.key("vehicleCameraOffset", 0));
    }

    static void setLimit(boolean down) {
        if (model.isEmpty()) return;
        // The current offset becomes the new limit.
        ClientSettings.set((down ? downLimitPrefix : upLimitPrefix) + model,
            Integer.toString(offset));
    }

    static void clearLimit(boolean down) {
        if (model.isEmpty()) return;
        int currentOffset = offset;
        ClientSettings.removeVehicleCameraLimit((down ? downLimitPrefix : upLimitPrefix) + model);
        // Also removes the legacy key stored under the script name.
        ClientSettings.removeVehicleCameraLimit((down ? downLimitPrefix : upLimitPrefix) + vehicleName);
        // Writes back the offset that was read before the removals.
        ClientSettings.set("vehicleCameraOffset", Integer.toString(currentOffset));
    }

    static void reset() {
        clearLimit(true);
        clearLimit(false);
        ClientSettings.set("vehicleCameraOffset", "0");
    }

    static float adjusted(float controlledHeight, float front) {
        float height = controlledHeight + offset / 100f;
        // An offset of 50 on a height of 2 gives 2.5. With a front of 1.8 and an upLimit of 40,
        // the cap is 2.2. Without an up limit, no cap applies.
        return upLimit == Integer.MAX_VALUE ? height
            : Math.min(height, front + upLimit / 100f);
    }

    static void adjust(int direction) {
        // Each step moves the offset by two hundredths. The long sum avoids int overflow before
        // clamping to the limits, and nothing is written when the value is unchanged.
        int value = clamp(Math.clamp(offset + direction * 2L,
            Integer.MIN_VALUE, Integer.MAX_VALUE));
        if (value != offset)
            ClientSettings.set("vehicleCameraOffset", Integer.toString(value));
    }
}
