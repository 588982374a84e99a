// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

public class IsoTelevision extends IsoWaveSignal {
    /// Render step the host calls (hook point; no game logic).
    public void updateTvScreen() {}
}
