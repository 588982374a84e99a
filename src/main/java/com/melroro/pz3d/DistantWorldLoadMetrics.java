/*
 * Keeps one timing session per acquisition id, replacing it when a new id arrives, and formats its
 * stage figures as one diagnostics line. Durations are nanoseconds since the session start,
 * printed divided by 1000.
 */
package com.melroro.pz3d;

/** Records independent stages of one complete far-world acquisition. */
final class DistantWorldLoadMetrics {
    /**
     * Fields stay zero until written; callers fill the stage totals directly.
     */
    static final class Session {
        final long id, started = System.nanoTime();
        volatile long queue, catalog, coarse, cacheRead, sourceIo, sourceDecode, mesh, cacheWrite, upload;
        volatile long sourceBytes, firstCpu, allCpu, firstVisible, allVisible;
        volatile int hits, misses, matchedWalls, fallbackWalls;
        Session(long id) { this.id = id; }
        /**
         * The first call sets firstCpu; each complete call overwrites allCpu with the latest
         * elapsed time.
         */
        void prepared(boolean complete) {
            long elapsed = System.nanoTime() - started;
            if (firstCpu == 0) firstCpu = elapsed;
            if (complete) allCpu = elapsed;
        }
    }
    /**
     * Placeholder with id -1 so current is non-null before the first request.
     */
    private static volatile Session current = new Session(-1);

    static Session request(long id) { return current = new Session(id); }

    static Session decoding(long id) {
        Session session = current;
        // A decode for a different id starts a fresh session, dropping the earlier timings.
        if (session.id != id) session = request(id);
        // Queue time is elapsed time minus the catalog stage.
        session.queue = System.nanoTime() - session.started - session.catalog;
        return session;
    }

    static void uploaded(long id, long bytes, boolean first, boolean all) {
        Session session = current;
        // Reports carrying an older id are ignored.
        if (session.id != id) return;
        session.upload += bytes;
        long elapsed = System.nanoTime() - session.started;
        // Each visibility time is recorded once, at the first report that flags it.
        if (first && session.firstVisible == 0) session.firstVisible = elapsed;
        if (all && session.allVisible == 0) session.allVisible = elapsed;
    }

    static String diagnostics() {
        Session session = current;
        // The leading space lets the string be appended to other output.
        return " farLoadEpoch=" + session.id
                + " farLoadQueueUs=" + session.queue / 1000
                + " farCatalogUs=" + session.catalog / 1000
                + " farCoarsePrepareUs=" + session.coarse / 1000
                + " farCacheHits=" + session.hits
                + " farCacheMisses=" + session.misses
                + " farCacheReadUs=" + session.cacheRead / 1000
                + " farSourceReadUs=" + session.sourceIo / 1000
                + " farSourceBytes=" + session.sourceBytes
                + " farSourceDecodeUs=" + session.sourceDecode / 1000
                + " farMeshBuildUs=" + session.mesh / 1000
                + " farCacheWriteUs=" + session.cacheWrite / 1000
                + " farUploadTotalUs=" + session.upload / 1000
                + " farFirstPreparedUs=" + session.firstCpu / 1000
                + " farAllPreparedUs=" + session.allCpu / 1000
                + " farFirstVisibleUs=" + session.firstVisible / 1000
                + " farAllVisibleUs=" + session.allVisible / 1000
                + " farMatchedWalls=" + session.matchedWalls
                + " farFallbackWalls=" + session.fallbackWalls;
    }

    private DistantWorldLoadMetrics() {}
}
