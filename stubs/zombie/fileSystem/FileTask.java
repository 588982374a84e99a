// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.fileSystem;

/** Work on a file, run by the file system; call returns its result. */
public abstract class FileTask {
    public abstract Object call() throws Exception;
}
