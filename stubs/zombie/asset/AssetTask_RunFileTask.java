// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.asset;

/** An asset load that runs a file task. */
public class AssetTask_RunFileTask {
    public Object asset;
    private zombie.fileSystem.FileTask fileTask;
    public AssetTask_RunFileTask(zombie.fileSystem.FileTask fileTask, Object asset) { this.fileTask = fileTask; this.asset = asset; }
    public void execute() {}
    public void cancel() {}
}
