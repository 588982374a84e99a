/*
 * Computes where the sun and moon appear to an observer, using low-precision orbital series.
 * `equatorial` turns an instant into geocentric equatorial positions: the sun in AU, the moon in
 * earth radii, plus a Greenwich sidereal angle and the moon–sun elongation. `at` moves the origin
 * to the observer on a flattened earth and rotates into a local horizontal frame. It also derives
 * the lit fraction, waning flag and angular diameters. `instant` maps local clock time in the
 * fixed zone to an Instant, and nothing is stored between calls.
 */
package com.melroro.pz3d;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.joml.Vector3d;
import org.joml.Vector3f;

/** Sun and moon ephemeris for Louisville. */
final class Celestial {

	/**
	 * `sun`, `moon` and `moonToSun` are unit vectors in the horizontal frame; the diameters are
	 * angles in radians, and `illuminated` is clamped to 0..1.
	 */
	record State(Vector3f sun, Vector3f moon, Vector3f moonToSun, float illuminated,
	             boolean waning, float sunDiameter, float moonDiameter) {}

	/**
	 * `sun` is in AU, `moon` in earth radii, `sidereal` in radians, and `elongation` is in degrees
	 * in [0, 360).
	 */
	record Equatorial(Vector3d sun, Vector3d moon, double sidereal, double elongation) {}

	static final double LATITUDE = 37.94, LONGITUDE = -85.96;
	static final ZoneId ZONE = ZoneId.of("America/Kentucky/Louisville");

	private static final double DEG_TO_RAD = Math.PI / 180;
	private static final double AU_IN_EARTH_RADII = 23_454.791062029555;

	/**
	 * Fractional hours become nanoseconds past local midnight, so 13.5 gives 13:30 and values of
	 * 24 or more roll into later days; the zone rules then settle daylight-saving gaps and
	 * overlaps.
	 */
	static Instant instant(int year, int month, int day, float hours) {
		return LocalDate.of(year, month, day).atStartOfDay()
				.plusNanos(Math.round(hours * 3_600_000_000_000.0))
				.atZone(ZONE).toInstant();
	}

	static State at(int year, int month, int day, float hours) {
		return at(instant(year, month, day, hours), LATITUDE, LONGITUDE);
	}

	static State at(Instant instant, double latitude, double longitude) {
		var equatorial = equatorial(instant);
		// East longitudes add to the angle and west ones, which are negative, subtract.
		var sidereal = equatorial.sidereal + longitude * DEG_TO_RAD;
		var phi = latitude * DEG_TO_RAD;
		// geocentric latitude and distance from the earth's centre
		var geocentricLat = phi - 0.003358_0134_808370897 * Math.sin(2 * phi);
		// Distance in equatorial earth radii: 1.0 at the equator, 0.99666 at a pole.
		var radius = 0.998_33 + 0.001_67 * Math.cos(2 * phi);

		var observer = new Vector3d(
				Math.cos(geocentricLat) * Math.cos(sidereal),
				Math.cos(geocentricLat) * Math.sin(sidereal),
				Math.sin(geocentricLat)).mul(radius);

		// The sun vector is scaled to earth radii so the observer offset (parallax) is subtracted
		// in one unit.
		var toSun = new Vector3d(equatorial.sun).mul(AU_IN_EARTH_RADII).sub(observer);
		var toMoon = new Vector3d(equatorial.moon).sub(observer);
		// Points from moon to sun; a dot of -1 with the observer-to-moon direction (full moon)
		// gives illum 1, and +1 (new moon) gives 0.
		var sunDirection = new Vector3d(equatorial.sun).mul(AU_IN_EARTH_RADII)
				.sub(equatorial.moon).normalize();
		var illum = (float) ((1 - sunDirection.dot(new Vector3d(toMoon).normalize())) * .5);

		// Lengths in earth radii times 6378.137 give km; a moon 60 radii away is 382,688 km, so
		// 2·asin(1737.4/382688) ≈ 0.0091 rad.
		return new State(
				toHorizontal(toSun, sidereal, phi), toHorizontal(toMoon, sidereal, phi),
				toHorizontal(sunDirection, sidereal, phi), Math.max(0, Math.min(1, illum)),
				equatorial.elongation > 180,
				(float) (2 * Math.asin(695_700.0 / (toSun.length() * 6378.137))),
				(float) (2 * Math.asin(1_737.4 / (toMoon.length() * 6378.137)))
		);
	}

	/** days = days since 1999-12-31 00:00 UT */
	static Equatorial equatorial(Instant instant) {
		// Fractional days, so the sidereal step below can recover the hour.
		var days = (instant.getEpochSecond() + instant.getNano() * 1e-9) / 86_400
				- 10956.0;

		var sunLongitude = 282.9404 + 4.70935e-5 * days;
		var sunEccentricity = 0.016709 - 1.151e-9 * days;
		var sunAnomaly = 356.047 + 0.9856002585 * days;
		var sunEccentricAnomaly = solveKepler(sunAnomaly * DEG_TO_RAD, sunEccentricity);
		// The orbit has semi-major axis 1, so `sunRadius` comes out near 1 AU.
		var sunX = Math.cos(sunEccentricAnomaly) - sunEccentricity;
		var sunY = Math.sqrt(1 - sunEccentricity * sunEccentricity) * Math.sin(sunEccentricAnomaly);
		var sunRadius = Math.hypot(sunX, sunY);
		var sunTrueLongitude = Math.atan2(sunY, sunX) / DEG_TO_RAD + sunLongitude;

		var node = 125.1228 - 0.0529538083 * days;
		var inclination = 5.1454;
		var perigee = 318.0634 + 0.1643573223 * days;
		var moonLongitude = 115.3654 + 13.0649929509 * days;
		var moonEccentricAnomaly = solveKepler(moonLongitude * DEG_TO_RAD, 0.0549);
		var orbitX = 60.2666 * (Math.cos(moonEccentricAnomaly) - 0.0549);
		// 0.99698599 is 1 − 0.0549², the same eccentricity passed to `solveKepler`.
		var orbitY = 60.2666 * Math.sqrt(0.99698599) * Math.sin(moonEccentricAnomaly);
		var moonRadius = Math.hypot(orbitX, orbitY);
		var moonTrueAnomaly = Math.atan2(orbitY, orbitX) / DEG_TO_RAD;
		// Rotates the in-orbit position by perigee, inclination and node into ecliptic
		// coordinates.
		var eclipticX = moonRadius * (cosDeg(node) * cosDeg(moonTrueAnomaly + perigee)
				- sinDeg(node) * sinDeg(moonTrueAnomaly + perigee) * cosDeg(inclination));
		var eclipticY = moonRadius * (sinDeg(node) * cosDeg(moonTrueAnomaly + perigee)
				+ cosDeg(node) * sinDeg(moonTrueAnomaly + perigee) * cosDeg(inclination));
		var eclipticZ = moonRadius * sinDeg(moonTrueAnomaly + perigee) * sinDeg(inclination);
		var moonTrueLongitude = Math.atan2(eclipticY, eclipticX) / DEG_TO_RAD;
		var moonLatitude = Math.atan2(eclipticZ, Math.hypot(eclipticX, eclipticY)) / DEG_TO_RAD;

		// The angle sums here are in unbounded degrees; the sine and cosine calls below tolerate
		// this.
		var meanElongation = sunAnomaly + sunLongitude;
		var moonMeanCorrection = moonLongitude + perigee + node;
		var moonMeanElongation = moonMeanCorrection - meanElongation;
		var argumentOfLatitude = moonMeanCorrection - node;
		// perturbation terms of the moon's longitude, latitude and distance
		var meanLongitude = -1.274 * sinDeg(moonLongitude - 2 * moonMeanElongation)
				+ 0.658 * sinDeg(2 * moonMeanElongation) - 0.186 * sinDeg(sunAnomaly)
				- 0.059 * sinDeg(2 * moonLongitude - 2 * moonMeanElongation)
				- 0.057 * sinDeg(moonLongitude - 2 * moonMeanElongation + sunAnomaly)
				+ 0.053 * sinDeg(moonLongitude + 2 * moonMeanElongation)
				+ 0.046 * sinDeg(2 * moonMeanElongation - sunAnomaly)
				+ 0.041 * sinDeg(moonLongitude - sunAnomaly) - 0.035 * sinDeg(moonMeanElongation)
				- 0.031 * sinDeg(moonLongitude + sunAnomaly)
				- 0.015 * sinDeg(2 * argumentOfLatitude - 2 * moonMeanElongation)
				+ 0.011 * sinDeg(moonLongitude - 4 * moonMeanElongation);
		moonTrueLongitude += meanLongitude;
		var meanLatitude = -.173 * sinDeg(argumentOfLatitude - 2 * moonMeanElongation)
				- .055 * sinDeg(moonLongitude - argumentOfLatitude - 2 * moonMeanElongation)
				- .046 * sinDeg(moonLongitude + argumentOfLatitude - 2 * moonMeanElongation)
				+ .033 * sinDeg(argumentOfLatitude + 2 * moonMeanElongation)
				+ .017 * sinDeg(2 * moonLongitude + argumentOfLatitude);
		moonLatitude += meanLatitude;
		var longitude = -.58 * cosDeg(moonLongitude - 2 * moonMeanElongation)
				- .46 * cosDeg(2 * moonMeanElongation);
		// `longitude` is a distance correction in earth radii, at most about ±1.04.
		moonRadius += longitude;

		var obliquity = (23.4393 - 3.563e-7 * days) * DEG_TO_RAD;
		// The sun's ecliptic latitude is taken as zero; the rotation by obliquity turns ecliptic
		// into equatorial axes.
		var sun = rotateX(sunRadius * cosDeg(sunTrueLongitude), sunRadius * sinDeg(sunTrueLongitude),
				0, obliquity);
		var moon = rotateX(moonRadius * cosDeg(moonTrueLongitude) * cosDeg(moonLatitude),
				moonRadius * sinDeg(moonTrueLongitude) * cosDeg(moonLatitude),
				moonRadius * sinDeg(moonLatitude), obliquity);

		// Hours since UT midnight, which advance the angle by 15° each.
		var fraction = (days - Math.floor(days)) * 24;
		var sidereal = (meanElongation + 180 + fraction * 15) * DEG_TO_RAD;
		return new Equatorial(sun, moon, sidereal, wrapDegrees(moonTrueLongitude - sunTrueLongitude));
	}

	private static Vector3d rotateX(double x, double y, double z, double angle) {
		return new Vector3d(x, y * Math.cos(angle) - z * Math.sin(angle),
				y * Math.sin(angle) + z * Math.cos(angle));
	}

	/**
	 * Output axes are east, south and up, with up being the dot with the observer's zenith;
	 * normalizing drops distance, which `at` measures separately.
	 */
	private static Vector3f toHorizontal(Vector3d v, double sidereal, double latitude) {
		var x = -Math.sin(sidereal) * v.x + Math.cos(sidereal) * v.y;
		var y = Math.cos(sidereal) * v.x + Math.sin(sidereal) * v.y;
		return new Vector3f((float) x, (float) (Math.sin(latitude) * y - Math.cos(latitude) * v.z),
				(float) (Math.cos(latitude) * y + Math.sin(latitude) * v.z)).normalize();
	}

	private static double solveKepler(double meanAnomaly, double eccentricity) {
		// Reduces the angle to [-π, π] as a Newton start; six fixed iterations are run with no
		// convergence test, for the eccentricities below 0.06 used here.
		var e = Math.IEEEremainder(meanAnomaly, Math.PI * 2);
		var ea = e;
		for (var i = 0; i < 6; i++) {
			ea -= (ea - eccentricity * Math.sin(ea) - e) / (1 - eccentricity * Math.cos(ea));
		}
		return ea;
	}

	private static double sinDeg(double degrees) { return Math.sin(degrees * DEG_TO_RAD); }

	private static double cosDeg(double degrees) { return Math.cos(degrees * DEG_TO_RAD); }

	/**
	 * Java's % keeps the sign, so -30 becomes -30 + 360 = 330, while 400 gives 40.
	 */
	private static double wrapDegrees(double degrees) { return (degrees % 360 + 360) % 360; }

	private Celestial() {}
}
