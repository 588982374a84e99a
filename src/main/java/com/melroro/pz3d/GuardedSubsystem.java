/*
 * Wraps another WorldSubsystem so that errors in its start, observe, update, snapshot and
 * object-capture stages go to a shared Health record instead of escaping. Each guarded call first
 * checks whether Health already carries error text. If it does, the call skips the delegate and
 * returns a neutral value, false or null. begin turns a recorded error back into an exception,
 * while the frame-building and filtering calls after it forward to the delegate with no guard.
 * close always reaches the delegate and only logs what it throws.
 */
package com.melroro.pz3d;

import java.util.Set;

/**
 * A subsystem wrapper that records failures in its health instead of
 * propagating them.
 *
 * <p>Only {@link RuntimeException}, {@link LinkageError} and {@link AssertionError}
 * are caught; every other {@link Error} passes through.
 */
final class GuardedSubsystem implements WorldSubsystem {

    @FunctionalInterface
    private interface Action {
        void run();
    }

    final String id;
    final WorldSubsystem delegate;
    final WorldExtensions.Health health;

    GuardedSubsystem(String id, WorldSubsystem delegate, WorldExtensions.Health health) {
        this.id = id;
        this.delegate = delegate;
        this.health = health;
    }

    /**
     * Any non-empty error text puts the wrapper in its failed state for every guarded call.
     */
    private boolean failed() {
        return !health.error.isEmpty();
    }

    /**
     * Shared by the void stages; the stage name given to health.fail records where the error
     * arose.
     */
    private void runGuarded(String stage, Action action) {
        if (failed()) {
            return;
        }
        try {
            action.run();
        } catch (RuntimeException | LinkageError | AssertionError error) {
            health.fail(stage, error);
        }
    }

    @Override
    public boolean prepares() {
        return delegate.prepares();
    }

    @Override
    public boolean coherentWorld() {
        return delegate.coherentWorld();
    }

    @Override
    public boolean incrementalChunks() {
        return delegate.incrementalChunks();
    }

    @Override
    public long filterRevision() {
        return delegate.filterRevision();
    }

    @Override
    public Set<Ground.Batch> filterChanges() {
        return delegate.filterChanges();
    }

    @Override
    public void start() {
        runGuarded("start", delegate::start);
    }

    @Override
    public void start(WorldSession.Catalogs catalogs) {
        runGuarded("start", () -> delegate.start(catalogs));
    }

    @Override
    public boolean update(float frame, float camX, float camZ) {
        // A skipped or throwing update reports false, the same as a delegate that returns false.
        // Its errors are filed under the stage name capture.
        if (failed()) {
            return false;
        }
        try {
            return delegate.update(frame, camX, camZ);
        } catch (RuntimeException | LinkageError | AssertionError error) {
            health.fail("capture", error);
            return false;
        }
    }

    @Override
    public void observe(WorldStream.Chunk chunk) {
        runGuarded("observe", () -> delegate.observe(chunk));
    }

    @Override
    public Object snapshot() {
        if (failed()) {
            return null;
        }
        try {
            return delegate.snapshot();
        } catch (RuntimeException | LinkageError | AssertionError error) {
            health.fail("snapshot", error);
            return null;
        }
    }

    @Override
    public boolean capture(WorldObjectCapture target) {
        if (failed()) {
            return false;
        }
        try {
            return delegate.capture(target);
        } catch (SurfacePixels.Pending pending) {
            throw pending;
        } catch (RuntimeException | LinkageError | AssertionError error) {
            health.fail("object capture", error);
            return false;
        }
    }

    /**
     * A failed subsystem throws here, so the failure reaches the caller that
     * builds the frame.
     */
    @Override
    public void begin(WorldBuildFrame build, Object preparation) {
        if (failed()) {
            throw new IllegalStateException(health.error);
        }
        // The state is set before delegating, so it reads preparing even if the delegate's begin
        // throws.
        health.state = "preparing";
        delegate.begin(build, preparation);
    }

    @Override
    public void chunk(WorldStream.Chunk chunk, WorldChunkMesh mesh) {
        // Unguarded, like the calls below it: exceptions from the delegate reach the caller and
        // leave health untouched.
        delegate.chunk(chunk, mesh);
    }

    @Override
    public void finish(WorldBuildFrame build, WorldSceneParts parts) {
        delegate.finish(build, parts);
    }

    @Override
    public WorldSceneParts scene(WorldBuildFrame build) {
        return delegate.scene(build);
    }

    @Override
    public void retain(Set<WorldStream.Key> chunks, Set<Ground.Batch> batches) {
        delegate.retain(chunks, batches);
    }

    @Override
    public Ground.Batch filter(Ground.Batch batch) {
        return delegate.filter(batch);
    }

    @Override
    public boolean retainsBatch(Ground.Batch batch) {
        return delegate.retainsBatch(batch);
    }

    @Override
    public void close() {
        // Runs even after a failure, so the delegate always gets to close. Its errors are only
        // printed with the id.
        try {
            delegate.close();
        } catch (RuntimeException | LinkageError | AssertionError error) {
            System.err.println("[pz3d] Closing " + id + ": " + error);
        }
    }
}
