// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.weather.fx;

/** Draws rain and snow particles in the iso view. */
public class WeatherParticleDrawer {
    public static final WeatherParticleDrawer instance = new WeatherParticleDrawer();
    /// Render step (hook point; no game logic).
    public void render() {}
}
