package com.melroro.pz3d;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import zombie.characters.IsoGameCharacter;
import zombie.vehicles.BaseVehicle;

/**
 * When the host last updated each actor and vehicle, so the renderer can report how old the
 * native state behind a draw is. Times are System.nanoTime; 0 means unknown.
 */
public final class NativeStateTelemetry {
    /** Weak keys, so a removed actor leaves no entry behind. */
    private static final Map<Object, Long> updates = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile long physicsAt;

    /** Records a host update; only while diagnostics collect, so play pays nothing. */
    public static void updated(Object source) {
        if (Telemetry.enabled) updates.put(source, System.nanoTime());
    }

    /** Records a finished physics step, which moves every vehicle. */
    public static void physics() {
        if (Telemetry.enabled) physicsAt = System.nanoTime();
    }

    static long capture(IsoGameCharacter character) {
        Long at = updates.get(character);
        return at == null ? 0L : at;
    }

    /** The later of the vehicle's own update and the last physics step. */
    static long vehicle(BaseVehicle vehicle) {
        Long at = updates.get(vehicle);
        return Math.max(at == null ? 0L : at, physicsAt);
    }

    private NativeStateTelemetry() {
    }
}
