// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.fileSystem;

/** Work on a file, run by the file system. */
public abstract class FileTask {
}
