// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.weather;

import zombie.core.Color;
import zombie.erosion.season.ErosionSeason;

/** The weather and daylight state. */
public class ClimateManager {
    private static final ClimateManager instance = new ClimateManager();
    public ErosionSeason season;
    public float precipitationIntensity, windAngleRadians, windIntensity, fogIntensity, cloudIntensity, snowFracNow;
    public float dayLightStrength = 1f;
    public boolean precipitationIsSnow;
    public final ClimateColorInfo globalLight = new ClimateColorInfo(), colorNewFog = new ClimateColorInfo();
    public final ThunderStorm thunderStorm = new ThunderStorm();

    public static ClimateManager getInstance() { return instance; }
    public ErosionSeason getSeason() { return season; }
    public float getPrecipitationIntensity() { return precipitationIntensity; }
    public boolean getPrecipitationIsSnow() { return precipitationIsSnow; }
    public float getWindAngleRadians() { return windAngleRadians; }
    public float getWindIntensity() { return windIntensity; }
    public float getFogIntensity() { return fogIntensity; }
    public float getCloudIntensity() { return cloudIntensity; }
    public float getDayLightStrength() { return dayLightStrength; }
    public float getSnowFracNow() { return snowFracNow; }
    public ClimateColorInfo getGlobalLight() { return globalLight; }
    public ClimateColorInfo getColorNewFog() { return colorNewFog; }
    public ThunderStorm getThunderStorm() { return thunderStorm; }

    /// Recomputes the day's values (hook point; no game logic).
    public void forceDayInfoUpdate() {}

    /** A climate colour: its outdoor (exterior) value. */
    public static class ClimateColorInfo {
        public final Color exterior = new Color();

        public Color getExterior() { return exterior; }
    }
}
