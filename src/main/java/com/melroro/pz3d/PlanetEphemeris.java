/*
 * Computes geocentric positions and visual magnitudes of five planets for an instant. at turns the
 * instant into a day count and evaluates each planet's linearly drifting orbital elements. It then
 * solves Kepler's equation for the heliocentric position, adds the Jupiter–Saturn correction
 * terms, rotates the result into the equatorial frame and adds the Sun vector from Celestial.
 * Cache computes bodies only at whole hours and interpolates linearly between them.
 */
package com.melroro.pz3d;

import java.time.Instant;

import org.joml.Vector3d;

/**
 * Apparent geocentric positions and magnitudes of the five naked-eye planets, in equatorial
 * coordinates, from low-precision orbital elements. Elements are evaluated at fractional days since
 * the epoch {@code 2000-01-00}; Kepler's equation gives the heliocentric position in the ecliptic,
 * Jupiter and Saturn get their mutual perturbation terms, the result is rotated by the obliquity
 * into the equatorial frame and the Sun's geocentric vector is added.
 */
final class PlanetEphemeris {
    /**
     * Index order in NAMES, ELEMENTS and the returned Body array must stay aligned; at refers to
     * Jupiter and Saturn as indices 3 and 4.
     */
    static final int COUNT = 5;
    static final String[] NAMES = {"Mercury", "Venus", "Mars", "Jupiter", "Saturn"};

    /** Fractional days since 2000-01-00 00:00 UTC. */
    static double days(Instant instant) {
        // Seconds plus nanoseconds become days since the Unix epoch, then a fixed day count is
        // subtracted to put day zero at the documented epoch; earlier instants give negative days.
        return (instant.getEpochSecond() + instant.getNano() * 1e-9) / 86_400.0 - 10_956.0;
    }

    private static double sinDeg(double degrees) { return Math.sin(Math.toRadians(degrees)); }
    private static double cosDeg(double degrees) { return Math.cos(Math.toRadians(degrees)); }

    /**
     * Per planet, six (value, per-day rate) pairs: ascending node, inclination, argument of
     * perihelion, semi-major axis, eccentricity and mean anomaly.
     */
    private static final double[][] ELEMENTS = {
        {48.3313, 0.0000324587, 7.0047, 5.0e-8, 29.1241, 1.01444e-5, 0.387098, 0.0, 0.205635, 5.59e-10, 168.6562, 4.0923344368},
        {76.6799, 0.0000246590, 3.3946, 2.75e-8, 54.8910, 1.38374e-5, 0.723330, 0.0, 0.006773, -1.302e-9, 48.0052, 1.6021302244},
        {49.5574, 0.0000211081, 1.8497, -1.78e-8, 286.5016, 2.92961e-5, 1.523688, 0.0, 0.093405, 2.516e-9, 18.6021, 0.5240207766},
        {100.4542, 0.0000276854, 1.3030, -1.557e-7, 273.8777, 1.64505e-5, 5.202560, 0.0, 0.048498, 4.469e-9, 19.8950, 0.0830853001},
        {113.6634, 0.0000238980, 2.4886, -1.081e-7, 339.3939, 2.97661e-5, 9.554750, 0.0, 0.055546, -9.499e-9, 316.9670, 0.0334442282},
    };

    record Body(Vector3d position, double magnitude) {}
    /**
     * Each element is value + rate × day, stored as consecutive pairs, so element k occupies
     * columns 2k and 2k+1.
     */
    private static double orbitElement(int planet, int element, double day) {
        int offset = element * 2;
        return ELEMENTS[planet][offset] + ELEMENTS[planet][offset + 1] * day;
    }

    static Body[] at(Instant instant) {
        double day = days(instant);
        double j = Math.toRadians(23.4393 - 3.563e-7 * day); // obliquity of the ecliptic
        Vector3d sun = Celestial.equatorial(instant).sun();
        Body[] result = new Body[COUNT];
        // Both mean anomalies are taken before the loop, in unreduced degrees, because the
        // correction terms of each of the two planets need both values.
        double jupiterM = orbitElement(3, 5, day);
        double saturnM = orbitElement(4, 5, day);
        for (int planet = 0; planet < COUNT; planet++) {
            double node = orbitElement(planet, 0, day);
            double inclination = orbitElement(planet, 1, day);
            double argPerihelion = orbitElement(planet, 2, day);
            double axis = orbitElement(planet, 3, day);
            double eccentricity = orbitElement(planet, 4, day);
            // IEEEremainder brings the mean anomaly into [−180, 180] degrees before it is
            // converted to radians.
            double m = Math.toRadians(Math.IEEEremainder(orbitElement(planet, 5, day), 360));
            double e = m;
            // Eight Newton steps solve Kepler's equation E − e·sin E = M for the eccentric
            // anomaly, starting from E = M.
            for (int iteration = 0; iteration < 8; iteration++) {
                e -= (e - eccentricity * Math.sin(e) - m) / (1 - eccentricity * Math.cos(e));
            }
            // Position in the orbital plane with perihelion on the x axis; radius is the distance
            // from the Sun and nu is the true anomaly.
            double x = axis * (Math.cos(e) - eccentricity);
            double y = axis * Math.sqrt(1 - eccentricity * eccentricity) * Math.sin(e);
            double radius = Math.hypot(x, y);
            double nu = Math.toDegrees(Math.atan2(y, x));
            double argument = nu + argPerihelion;
            // Rotates by node, inclination and argument into heliocentric ecliptic coordinates.
            // These are then turned into longitude and latitude so the correction terms can be
            // added in degrees.
            x = radius * (cosDeg(node) * cosDeg(argument) - sinDeg(node) * sinDeg(argument) * cosDeg(inclination));
            y = radius * (sinDeg(node) * cosDeg(argument) + cosDeg(node) * sinDeg(argument) * cosDeg(inclination));
            double z = radius * sinDeg(argument) * sinDeg(inclination);
            double longitude = Math.toDegrees(Math.atan2(y, x));
            double latitude = Math.toDegrees(Math.atan2(z, Math.hypot(x, y)));
            // Jupiter/Saturn mutual-perturbation terms, attached to the affected bodies.
            if (planet == 3) {
                longitude += -0.332 * sinDeg(2 * jupiterM - 5 * saturnM - 67.6)
                    - 0.056 * sinDeg(2 * jupiterM - 2 * saturnM + 21)
                    + 0.042 * sinDeg(3 * jupiterM - 5 * saturnM + 21)
                    - 0.036 * sinDeg(jupiterM - 2 * saturnM)
                    + 0.022 * cosDeg(jupiterM - saturnM)
                    + 0.023 * sinDeg(2 * jupiterM - 3 * saturnM + 52)
                    - 0.016 * sinDeg(jupiterM - 5 * saturnM - 69);
            } else if (planet == 4) {
                longitude += 0.812 * sinDeg(2 * jupiterM - 5 * saturnM - 67.6)
                    - 0.229 * cosDeg(2 * jupiterM - 4 * saturnM - 2)
                    + 0.119 * sinDeg(jupiterM - 2 * saturnM - 3)
                    + 0.046 * sinDeg(2 * jupiterM - 6 * saturnM - 69)
                    + 0.014 * sinDeg(jupiterM - 3 * saturnM + 32);
                latitude += -0.020 * cosDeg(2 * jupiterM - 4 * saturnM - 2)
                    + 0.018 * sinDeg(2 * jupiterM - 6 * saturnM - 49);
            }

            // Back to rectangular coordinates; a rotation about x by the obliquity j then gives
            // the equatorial frame before the Sun vector is added.
            double xh = radius * cosDeg(longitude) * cosDeg(latitude);
            double yh = radius * sinDeg(longitude) * cosDeg(latitude);
            double zh = radius * sinDeg(latitude);
            Vector3d geocentric = new Vector3d(xh, yh * Math.cos(j) - zh * Math.sin(j),
                yh * Math.sin(j) + zh * Math.cos(j)).add(sun);
            double distance = geocentric.length();
            // The law of cosines, using the planet–Sun, planet–Earth and Sun–Earth distances,
            // gives the angle at the planet. The cosine is clamped to [−1, 1] so rounding cannot
            // make acos return NaN.
            double elongation = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                (radius * radius + distance * distance - sun.lengthSquared()) / (2 * radius * distance)))));
            // Magnitude is 5·log10 of the product of the two distances plus a per-planet
            // polynomial in that angle.
            double distanceTerm = 5 * Math.log10(radius * distance);
            double phaseTerm = switch (planet) {
                case 0 -> -0.36 + 0.027 * elongation + 2.2e-13 * Math.pow(elongation, 6);
                case 1 -> -4.34 + 0.013 * elongation + 4.2e-7 * elongation * elongation * elongation;
                case 2 -> -1.51 + 0.016 * elongation;
                case 3 -> -9.25 + 0.014 * elongation;
                default -> -9.0 + 0.044 * elongation;
            };
            double magnitude = distanceTerm + phaseTerm;
            if (planet == 4) { // Saturn's ring contribution to the magnitude
                // Rotates the geocentric vector about x by −j, the reverse of the earlier
                // rotation, and derives the two angles used in the ring term from the result.
                double equatorialY = geocentric.y * Math.cos(j) + geocentric.z * Math.sin(j);
                double equatorialZ = -geocentric.y * Math.sin(j) + geocentric.z * Math.cos(j);
                double nodeRa = Math.toDegrees(Math.atan2(equatorialY, geocentric.x));
                double saturnDec = Math.toDegrees(Math.asin(equatorialZ / distance));
                double body = sinDeg(saturnDec) * cosDeg(28.06)
                    - cosDeg(saturnDec) * sinDeg(28.06) * sinDeg(nodeRa - 169.51 - 3.82e-5 * day);
                // The ring term depends only on |body| and body², so the same value results for
                // either sign of body.
                magnitude += -2.6 * Math.abs(body) + 1.2 * body * body;
            }
            result[planet] = new Body(geocentric, magnitude);
        }
        return result;
    }
    /** Interpolates between bodies computed at whole hours instead of recomputing them on every call. */
    static final class Cache {
        /**
         * Long.MIN_VALUE is never a real hour index, so the first sample always fills both arrays.
         */
        private long bucket = Long.MIN_VALUE;
        private Body[] lower;
        private Body[] upper;

        Body[] sample(Instant instant) {
            // floorDiv keeps negative epoch seconds in the earlier hour: −1 s falls in hour −1
            // rather than 0.
            long epochBucket = Math.floorDiv(instant.getEpochSecond(), 3_600);
            if (epochBucket != bucket) {
                // Stepping forward exactly one hour reuses the previous upper array as the new
                // lower, so at runs only once; any other jump recomputes both.
                lower = bucket + 1 == epochBucket && upper != null ? upper : at(Instant.ofEpochSecond(epochBucket * 3_600));
                upper = at(Instant.ofEpochSecond((epochBucket + 1) * 3_600));
                bucket = epochBucket;
            }
            // The fraction of the hour elapsed: 5,400 s after the epoch gives hour 1 and 0.5.
            double interpolation = (instant.getEpochSecond() - epochBucket * 3_600L + instant.getNano() * 1e-9) / 3_600d;
            Body[] result = new Body[COUNT];
            for (int planet = 0; planet < COUNT; planet++) {
                // Positions are interpolated on copies, so the cached arrays stay unchanged, and
                // each call returns a new array.
                result[planet] = new Body(new Vector3d(lower[planet].position).lerp(upper[planet].position, interpolation),
                    lower[planet].magnitude + (upper[planet].magnitude - lower[planet].magnitude) * interpolation);
            }
            return result;
        }
    }

    private PlanetEphemeris() {
    }
}
