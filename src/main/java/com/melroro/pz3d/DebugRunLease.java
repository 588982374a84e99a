package com.melroro.pz3d;

/** Allows only one debug run to hold the lease at a time. */
final class DebugRunLease {
    private static Object owner;

    /**
     * Null is refused, and a second acquire fails until the owner releases.
     */
    static synchronized boolean acquire(Object candidate) {
        if (candidate == null || owner != null) return false;
        owner = candidate;
        return true;
    }

    static synchronized void release(Object candidate) {
        // Compared by identity, so a release from a non-owner does nothing.
        if (owner == candidate) owner = null;
    }

    private DebugRunLease() {}
}
