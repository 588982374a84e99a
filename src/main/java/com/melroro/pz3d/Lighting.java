/*
 * Builds an immutable per-frame lighting State (a primary and a secondary light with direction and
 * colour, ambient and sky colours, sun and moon geometry, an atmosphere table and a star frame)
 * and uploads its lighting vectors as shader uniforms. capture reads game time, climate and the
 * player. It positions the sun and moon from Celestial, or from SolarCycle when
 * SolarCycle.vanilla() holds, then passes the result through evaluate, withFog and, in native
 * mode, the player's render tint via withNativeLevel. Atmosphere and stars are attached last. A
 * RuntimeException on that path switches to a clock-based estimate.
 */
package com.melroro.pz3d;

import java.time.Instant;
import java.time.LocalDate;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL20;

import zombie.GameTime;
import zombie.characters.IsoPlayer;
import zombie.core.Color;
import zombie.core.opengl.RenderSettings;
import zombie.erosion.season.ErosionSeason;
import zombie.iso.weather.ClimateManager;
import zombie.scripting.objects.CharacterTrait;

final class Lighting {
    /**
     * Static, so the fallback warning prints once for the life of the class, not once per frame.
     */
    private static boolean fallbackLogged;

    /**
     * Vectors are held by reference; the with methods and the lighting passes build new States
     * that share unchanged Vector3f instances with the old one, so mutating a vector in place
     * affects every State holding it.
     */
    record State(
        Vector3f direction,
        Vector3f direct,
        Vector3f ambient,
        Vector3f sky,
        float daylight,
        float hour,
        Vector3f sun,
        Vector3f moon,
        float moonLight,
        boolean waning,
        Vector3f moonToSun,
        float sunDiameter,
        float moonDiameter,
        Vector3f secondaryDirection,
        Vector3f secondaryDirect,
        Atmosphere.Table atmosphere,
        StarSky.Frame stars
    ) {
        State withAtmosphere(Atmosphere.Table table) {
            return new State(direction, direct, ambient, sky, daylight, hour, sun,
                moon,
                moonLight,
                waning,
                moonToSun,
                sunDiameter,
                moonDiameter,
                secondaryDirection,
                secondaryDirect,
                table,
                stars
            );
        }

        State withStars(StarSky.Frame nextStars) {
            return new State(direction, direct, ambient, sky, daylight, hour, sun,
                moon,
                moonLight,
                waning,
                moonToSun,
                sunDiameter,
                moonDiameter,
                secondaryDirection,
                secondaryDirect,
                atmosphere,
                nextStars
            );
        }

        /**
         * Same as the full constructor with no star frame.
         */
        State(
            Vector3f direction,
            Vector3f direct,
            Vector3f ambient,
            Vector3f sky,
            float daylight,
            float hour,
            Vector3f sun,
            Vector3f moon,
            float moonLight,
            boolean waning,
            Vector3f moonToSun,
            float sunDiameter,
            float moonDiameter,
            Vector3f secondaryDirection,
            Vector3f secondaryDirect,
            Atmosphere.Table atmosphere
        ) {
            this(
                direction,
                direct,
                ambient,
                sky,
                daylight,
                hour,
                sun,
                moon,
                moonLight,
                waning,
                moonToSun,
                sunDiameter,
                moonDiameter,
                secondaryDirection,
                secondaryDirect,
                atmosphere,
                null
            );
        }

        /**
         * Derives the moon-to-sun direction from the moon's illumination and phase via
         * offsetDirection and uses the Sky diameter defaults. It gives a secondary light pointing
         * straight up with zero intensity and leaves the atmosphere unset.
         */
        State(
            Vector3f direction,
            Vector3f direct,
            Vector3f ambient,
            Vector3f sky,
            float daylight,
            float hour,
            Vector3f sun,
            Vector3f moon,
            float moonLight,
            boolean waning
        ) {
            this(
                direction,
                direct,
                ambient,
                sky,
                daylight,
                hour,
                sun,
                moon,
                moonLight,
                waning,
                offsetDirection(moon, moonLight, waning),
                Sky.SUN_DIAMETER,
                Sky.MOON_DIAMETER,
                new Vector3f(0F, 0F, 1F),
                new Vector3f(),
                null
            );
        }

        /**
         * Above a daylight of 0.1 the given direction is the sun and the moon sits opposite; at or
         * below it the roles swap, with a fully lit, waxing moon.
         */
        State(
            Vector3f direction,
            Vector3f direct,
            Vector3f ambient,
            Vector3f sky,
            float daylight,
            float hour
        ) {
            this(
                direction,
                direct,
                ambient,
                sky,
                daylight,
                hour,
                daylight > 0.1F ? direction : new Vector3f(direction).negate(),
                daylight > 0.1F ? new Vector3f(direction).negate() : direction,
                1F,
                false
            );
        }
    }

    /**
     * With no GameTime the hour starts at noon; the later calls on time then throw inside the try,
     * and the fallback branch substitutes defaults.
     */
    static State capture(IsoPlayer player) {
        GameTime time = GameTime.getInstance();
        float hour = time == null ? 12F : time.getTimeOfDay();
        // Outside the try, so exceptions from this call reach the caller instead of triggering the
        // fallback.
        FarWorldBridge.capture(player);
        try {
            TreeEnvironment.capture();
            ClimateManager climate = ClimateManager.getInstance();
            ErosionSeason season = climate.getSeason();
            // Without a season, dawn and dusk default to 6 and 18.
            float dawn = season == null ? 6F : season.getDawn();
            float dusk = season == null ? 18F : season.getDusk();
            float daylightStrength = clamp(climate.getDayLightStrength());
            boolean native3D = SolarCycle.vanilla();
            // Night vision roughly doubles the ambient strength passed to evaluate.
            float ambientStrength = player.hasTrait(CharacterTrait.NIGHT_VISION)
                ? 0.32F : 0.15F;
            Color globalSky = climate.getGlobalLight().getExterior();
            Vector3f skyTint = new Vector3f(1F, 1F, 1F).lerp(
                new Vector3f(globalSky.r, globalSky.g, globalSky.b),
                clamp(globalSky.a)
            );
            // Outside native mode, frozen clocks pin the hour. Endless day uses the dawn–dusk
            // midpoint, 12 for 6 and 18. Endless night uses the night's midpoint, (18 + 6 + 24) /
            // 2 mod 24 = 0. Night is checked second, so it wins if both flags are set.
            if (!native3D && time.isEndlessDay()) {
                hour = (dawn + dusk) * 0.5F;
            }
            if (!native3D && time.isEndlessNight()) {
                hour = ((dusk + dawn + 24F) * 0.5F) % 24F;
            }
            Instant instant = Celestial.instant(
                time.getYear(),
                time.getMonth() + 1,
                time.getDayPlusOne(),
                hour
            );
            // The sky position comes from fixed coordinates, not from where the player stands.
            Celestial.State celestial = Celestial.at(instant, 37.94D, -85.96D);
            // Native mode replaces that position with SolarCycle's, scheduled from the season and
            // date, or from today's dawn and dusk in all three schedule slots when there is no
            // season.
            if (native3D) {
                LocalDate date = LocalDate.of(
                    time.getYear(),
                    time.getMonth() + 1,
                    time.getDayPlusOne()
                );
                SolarCycle.Day today = new SolarCycle.Day(dawn, dusk);
                SolarCycle.Schedule schedule = season == null
                    ? new SolarCycle.Schedule(today, today, today)
                    : SolarCycle.schedule(season, date);
                celestial = SolarCycle.at(
                    celestial, hour, schedule,
                    time.isEndlessDay(), time.isEndlessNight()
                );
            }
            // With native3D true, evaluate takes daylight from the climate value instead of
            // deriving it from the sun's height.
            State state = evaluate(
                celestial,
                hour,
                daylightStrength,
                ambientStrength,
                skyTint,
                native3D
            );
            // Fog, precipitation and cloud move part of each direct beam into ambient.
            state = withFog(
                state,
                climate.getFogIntensity(),
                climate.getPrecipitationIntensity(),
                climate.getCloudIntensity()
            );
            if (native3D) {
                RenderSettings.PlayerRenderSettings playerSettings =
                    RenderSettings.getInstance().getPlayerSettings(
                        player.getPlayerNum()
                    );
                // The target level is the player's RGB modifiers times their ambient value;
                // withNativeLevel rescales all lights so their summed level matches it.
                Vector3f nativeTint = new Vector3f(
                    playerSettings.getRmod(), playerSettings.getGmod(), playerSettings.getBmod()
                ).mul(playerSettings.getAmbient());
                state = withNativeLevel(state, nativeTint);
            }
            // The atmosphere table is keyed on the sun's height, and the stars on the instant plus
            // cloud and fog cover.
            return state
                .withAtmosphere(
                    Atmosphere.request(state.sun().z)
                )
                .withStars(StarSky.capture(
                    instant,
                    climate.getCloudIntensity(),
                    climate.getFogIntensity()
                ));
        } catch (RuntimeException exception) {
            if (!fallbackLogged) {
                fallbackLogged = true;
                System.err.println("[pz3d] Climate lighting unavailable; using clock fallback: " + exception);
            }
            // Daylight fades in between hours 5 and 7 and out between 18 and 20: hour 6 gives 0.5,
            // hour 12 gives 1, hour 19 gives 0.5.
            float daylight = smooth(5F, 7F, hour) * (1F - smooth(18F, 20F, hour));
            // A missing GameTime falls back to a fixed default date.
            Instant instant = Celestial.instant(
                time == null ? 1993 : time.getYear(),
                time == null ? 7 : time.getMonth() + 1,
                time == null ? 9 : time.getDayPlusOne(),
                hour
            );
            // This path skips fog and native-level matching, leaves the atmosphere null, and
            // captures stars with no cloud or fog.
            return evaluate(
                Celestial.at(instant, 37.94D, -85.96D),
                hour,
                daylight,
                0.15F,
                new Vector3f(1F, 1F, 1F)
            ).withStars(StarSky.capture(instant, 0F, 0F));
        }
    }

    /**
     * Clock-driven overload: sweeps the sun along a half-circle arc from dawn to dusk, reuses that
     * arc at night for the moon, and hands the resulting celestial state to the main evaluate.
     */
    static State evaluate(
        float hour,
        float dawn,
        float dusk,
        float daylightStrength,
        float ambientStrength,
        float moonLight,
        Vector3f skyTint
    ) {
        // Wraps any finite hour into [0, 24); -1 becomes 23.
        float normalizedHour = ((hour % 24F) + 24F) % 24F;
        float daylight = clamp(daylightStrength);
        float ambient = clamp(ambientStrength);
        float moon = clamp(moonLight);
        // Dawn and dusk revert to 6 and 18 when either is non-finite or the day would be shorter
        // than 2 or longer than 23 hours.
        if (!Float.isFinite(dawn) || !Float.isFinite(dusk)
            || dusk - dawn < 2F || dusk - dawn > 23F) {
            dawn = 6F;
            dusk = 18F;
        }
        boolean day = normalizedHour >= dawn && normalizedHour <= dusk;
        // Progress is the fraction of the day or night elapsed; hours before dawn are shifted by
        // 24 so the night is continuous. With dawn 6 and dusk 18, hour 2 gives (26 - 18) / 12 ≈
        // 0.67.
        float progress = day
            ? (normalizedHour - dawn) / (dusk - dawn)
            : (((normalizedHour < dawn ? normalizedHour + 24F : normalizedHour) - dusk)
            / ((24F - dusk) + dawn));
        float arc = 3.1415927F * clamp(progress);
        // The arc tilts 38 degrees plus 5 per hour of day beyond 8, capped at 30 extra. A 12-hour
        // day tilts 58 degrees, so noon gives roughly (0, 0.53, 0.85).
        float inclination = (float) Math.toRadians(
            38F + Math.max(0F, Math.min(30F, (dusk - dawn - 8F) * 5F))
        );
        Vector3f sun = new Vector3f(
            (float) Math.cos(arc),
            (float) Math.sin(arc) * (float) Math.cos(inclination),
            (float) Math.sin(arc) * (float) Math.sin(inclination)
        ).normalize();
        // At night the arc vector is flipped below the horizon for the sun, and the unflipped copy
        // above the horizon becomes the moon; by day the moon is the sun's opposite.
        Vector3f skyLight = day ? sun : new Vector3f(sun).negate();
        Vector3f secondary = day
            ? new Vector3f(sun).negate()
            : sun;
        // The moon offset assumes a waxing phase. The diameter constants are divided by 4 and 6 to
        // cancel the multiplication the main evaluate applies when building its State.
        return evaluate(
            new Celestial.State(
                skyLight,
                secondary,
                offsetDirection(secondary, moon, false),
                moon,
                false,
                Sky.SUN_DIAMETER / 4F,
                Sky.MOON_DIAMETER / 6F
            ),
            normalizedHour,
            daylight,
            ambient,
            skyTint
        );
    }

    static State evaluate(
        Celestial.State celestial,
        float hour,
        float daylightStrength,
        float ambientStrength,
        Vector3f skyTint
    ) {
        return evaluate(celestial, hour, daylightStrength,
            ambientStrength, skyTint, false);
    }

    static State evaluate(
        Celestial.State celestial,
        float hour,
        float daylightStrength,
        float ambientStrength,
        Vector3f skyTint,
        boolean native3D
    ) {
        float ambient = clamp(ambientStrength);
        float height = celestial.sun().z;
        float moonHeight = celestial.moon().z;
        // In native mode daylight follows the climate's strength; otherwise daylight() derives it
        // from the sun's height.
        float daylight = native3D
            ? clamp(daylightStrength)
            : daylight(height);
        // Sunlight ramps from zero at height 0.002 to full at 0.08 and peaks at 0.75. Moonlight
        // peaks at 0.11 for a full, high moon at night and scales with illumination^1.5, so a
        // half-lit moon gives about 0.35 of that. It also fades with daylight and below height
        // 0.23.
        float solar = 0.75F * daylight * smooth(0.002F, 0.08F, height);
        float lunar = 0.11F
            * (float) Math.pow(celestial.illuminated(), 1.5D)
            * (1F - 0.98F * daylight)
            * smooth(0.065F, 0.23F, moonHeight);
        Vector3f solarColor = Atmosphere.sun(height).mul(solar);
        Vector3f lunarColor = new Vector3f(0.66F, 0.77F, 1F).mul(lunar);
        // The stronger body becomes the primary light, the sun on a tie, and the other becomes the
        // secondary light.
        boolean useSun = solar >= lunar;
        Vector3f direction = new Vector3f(useSun ? celestial.sun() : celestial.moon());
        // When both are effectively dark the primary points straight up, so its direction stays
        // defined.
        if (solar + lunar < 0.00001F) {
            direction.set(0F, 0F, 1F);
        }
        // Ambient has a 0.022 floor, plus terms for the ambientStrength input, for daylight, and
        // for a moon term that vanishes in full daylight.
        float ambientStrength2 = 0.022F
            + 0.14F * ambient
            + 0.65F * daylight
            + 0.06F
            * (float) Math.pow(celestial.illuminated(), 1.5D)
            * smooth(0F, 0.30F, moonHeight)
            * (1F - daylight);
        // The glow is nonzero only near the horizon, scaled by daylight: it rises as height climbs
        // from -0.12 to -0.015 and fades between 0.02 and 0.30. At most 55 percent of the ambient
        // hue shifts toward the warm colour.
        float sunsetGlow = (1F - smooth(0.02F, 0.30F, height))
            * smooth(-0.12F, -0.015F, height)
            * daylight;
        Vector3f cool = new Vector3f(0.65F, 0.77F, 1F);
        Vector3f dayTint = new Vector3f(0.89F, 0.94F, 1F);
        Vector3f sunset = new Vector3f(1F, 0.79F, 0.64F);
        // JOML lerp writes into its receiver, so cool itself becomes the ambient colour.
        Vector3f ambientColor = cool.lerp(dayTint, daylight)
            .lerp(sunset, sunsetGlow * 0.55F)
            .mul(ambientStrength2);
        Vector3f skyColor = new Vector3f(0.004F, 0.006F, 0.012F)
            .lerp(new Vector3f(0.48F, 0.70F, 0.91F), daylight);
        State state = new State(direction,
            useSun ? solarColor : lunarColor,
            ambientColor,
            skyColor,
            daylight,
            hour,
            celestial.sun(),
            celestial.moon(),
            celestial.illuminated(),
            celestial.waning(),
            celestial.moonToSun(),
            celestial.sunDiameter() * 4F,
            celestial.moonDiameter() * 6F,
            new Vector3f(useSun ? celestial.moon() : celestial.sun()),
            useSun ? lunarColor : solarColor,
            null
        );
        // Feeding the state's own summed level as the target makes withNativeLevel rescale every
        // light so that level becomes WorldAtmosphere.linear of its previous value.
        Vector3f nativeLevel = new Vector3f(ambientColor).fma(
            Math.max(0F, direction.z),
            state.direct()
        ).fma(
            Math.max(0F, state.secondaryDirection().z),
            state.secondaryDirect()
        );
        return withNativeLevel(state, nativeLevel);
    }

    static State withFog(
        State state,
        float fogIntensity,
        float precipitationIntensity,
        float cloudIntensity
    ) {
        float density = WorldAtmosphere.weatherDensity(
            clamp(fogIntensity),
            clamp(precipitationIntensity)
        );
        float cloud = clamp(cloudIntensity);
        // Transmission is computed separately for each body, since it depends on that body's
        // height.
        float transmission = WorldAtmosphere.solarTransmission(
            density,
            cloud,
            state.direction.z
        );
        float moonTransmission = WorldAtmosphere.solarTransmission(
            density,
            cloud,
            state.secondaryDirection.z
        );
        // The blocked part of each beam is added to ambient with the same height weight, keeping
        // the level on an upward-facing surface unchanged: ambient + t·direct·z + (1 - t)·direct·z
        // = ambient + direct·z when z is positive.
        Vector3f ambient = new Vector3f(state.ambient)
            .fma(
                (1F - transmission) * Math.max(0F, state.direction.z),
                state.direct
            )
            .fma(
                (1F - moonTransmission)
                    * Math.max(0F, state.secondaryDirection.z),
                state.secondaryDirect
            );
        return new State(
            state.direction,
            new Vector3f(state.direct).mul(transmission),
            ambient,
            state.sky,
            state.daylight,
            state.hour,
            state.sun,
            state.moon,
            state.moonLight,
            state.waning,
            state.moonToSun,
            state.sunDiameter,
            state.moonDiameter,
            state.secondaryDirection,
            new Vector3f(state.secondaryDirect).mul(moonTransmission),
            state.atmosphere,
            state.stars
        );
    }

    static State withNativeLevel(State state, Vector3f target) {
        // The goal is the non-negative target mapped through WorldAtmosphere.linear channel by
        // channel.
        Vector3f goal = new Vector3f(
            WorldAtmosphere.linear(Math.max(0F, target.x)),
            WorldAtmosphere.linear(Math.max(0F, target.y)),
            WorldAtmosphere.linear(Math.max(0F, target.z))
        );
        Vector3f current = new Vector3f(state.ambient)
            .fma(Math.max(0F, state.direction.z), state.direct)
            .fma(
                Math.max(0F, state.secondaryDirection.z),
                state.secondaryDirect
            );
        // Channels scale independently, so the target can tint as well as brighten: a current of
        // 0.5 against a goal of 0.25 halves that channel. The 0.00001 floor avoids division by
        // zero, and a channel whose current level is zero stays zero whatever the goal.
        Vector3f scale = new Vector3f(
            Math.max(0F, goal.x) / Math.max(0.00001F, current.x),
            Math.max(0F, goal.y) / Math.max(0.00001F, current.y),
            Math.max(0F, goal.z) / Math.max(0.00001F, current.z)
        );
        // Direct, ambient and secondary light are scaled; the sky colour is left as it is.
        return new State(
            state.direction,
            new Vector3f(state.direct).mul(scale),
            new Vector3f(state.ambient).mul(scale),
            state.sky,
            state.daylight,
            state.hour,
            state.sun,
            state.moon,
            state.moonLight,
            state.waning,
            state.moonToSun,
            state.sunDiameter,
            state.moonDiameter,
            state.secondaryDirection,
            new Vector3f(state.secondaryDirect).mul(scale),
            state.atmosphere,
            state.stars
        );
    }

    static float daylight(float sunHeight) {
        // Above the horizon daylight rises from 0.23 at height 0 to 1 at height 0.26.
        if (sunHeight >= 0F) {
            return 0.23F + 0.77F * smooth(0F, 0.26F, sunHeight);
        }
        // Below the horizon the height becomes an elevation angle, and daylight drops tenfold
        // every 4 degrees, fading to zero between -12 and -18 degrees: -4 degrees gives 0.023 and
        // -20 gives 0. Both branches meet at 0.23 at the horizon.
        float degrees = (float) Math.toDegrees(Math.asin(Math.max(-1F, sunHeight)));
        return 0.23F
            * (float) Math.pow(10D, degrees / 4D)
            * smooth(-18F, -12F, degrees);
    }

    // Rotates the base direction toward a perpendicular axis by the given light fraction.
    private static Vector3f offsetDirection(Vector3f base, float light, boolean waning) {
        // The helper axis switches to y when the base is nearly vertical, keeping the cross
        // product from vanishing.
        Vector3f up = Math.abs(base.z) > 0.98F
            ? new Vector3f(0F, 1F, 0F) : new Vector3f(0F, 0F, 1F);
        Vector3f tangent = new Vector3f(base).cross(up).normalize();
        // A light fraction of 0 yields the base itself, 1 its opposite and 0.5 the tangent, with
        // waning choosing the tangent's negative side; ratio² + orthogonal² = 1 keeps the blend
        // near unit length before normalizing.
        float ratio = 2F * light - 1F;
        float orthogonal = (waning ? -1F : 1F)
            * (float) Math.sqrt(Math.max(0F, 1F - ratio * ratio));
        return tangent.mul(orthogonal).fma(-ratio, base).normalize();
    }

    static void upload(int program, State state) {
        // The program is bound first because glUniform calls target the current program; names the
        // shader lacks get location -1, which GL ignores.
        GL20.glUseProgram(program);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "lightingEnabled"), 1);
        vector(program, "skyDirection", state.direction);
        vector(program, "directLight", state.direct);
        vector(program, "secondaryDirection", state.secondaryDirection);
        vector(program, "secondaryDirect", state.secondaryDirect);
        vector(program, "ambientLight", state.ambient);
        vector(program, "skyColor", state.sky);
    }

    static void vector(int program, String name, Vector3f value) {
        // The uniform location is looked up on every call rather than cached.
        GL20.glUniform3f(GL20.glGetUniformLocation(program, name), value.x, value.y, value.z);
    }

    /**
     * NaN passes through, since Math.max and Math.min return NaN for a NaN argument.
     */
    static float clamp(float value) {
        return Math.max(0F, Math.min(1F, value));
    }

    static float smooth(float edge0, float edge1, float value) {
        // Smoothstep: 0 at edge0, 1 at edge1 and 0.5 halfway, so smooth(5, 7, 6) is 0.5; values
        // outside the edges clamp first.
        float x = clamp((value - edge0) / (edge1 - edge0));
        return x * x * (3F - 2F * x);
    }

    private Lighting() {}
}
