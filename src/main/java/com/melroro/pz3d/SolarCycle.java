/*
 * Turns the game's seasonal dawn and dusk hours into a sun hour angle, then rebuilds from it the
 * sun direction, the Moon-to-Sun direction and the lit fraction of the Moon. schedule caches
 * yesterday's, today's and tomorrow's dawn and dusk. angle maps a clock hour onto one continuous
 * hour angle made of night, twilight and daytime pieces, and at feeds that angle into a
 * fixed-latitude sky model. The twilight pieces follow a cubic Hermite curve through sun levels
 * that are precomputed against Lighting.daylight in the two static tables built at class load.
 */
package com.melroro.pz3d;

import java.time.LocalDate;

import org.joml.Vector3f;

import zombie.erosion.season.ErosionSeason;

final class SolarCycle {
	private static final double TWO_PI = Math.PI * 2.0;

	/** Dawn and dusk of the previous, current and next day. */
	record Schedule(Day previous, Day today, Day next) {
	}

	/**
	 * Clock hours of one day. Twilight is a quarter of the night, so dawn 6 and dusk 20 give (24 -
	 * 20 + 6) / 4 = 2.5 hours, a morning start of 3.5 and an evening end of 22.5.
	 */
	record Day(double dawn, double dusk) {
		double twilight() {
			return (24.0 - dusk + dawn) / 4.0;
		}

		double morning() {
			return dawn - twilight();
		}

		double evening() {
			return dusk + twilight();
		}
	}

	/** Observer latitude in radians. */
	private static final double latitude = Math.toRadians(37.94);
	/**
	 * Must stay declared before sampleAngles: static fields initialise in order, and
	 * buildSampleAngles reads samplePoints, which would still be null otherwise.
	 */
	private static final double[] samplePoints = buildSamplePoints();
	private static final double[] sampleAngles = buildSampleAngles();
	/**
	 * Cache key for schedule, together with today's dawn and dusk; the season is compared by
	 * identity and the date by value.
	 */
	private static ErosionSeason cachedSeason;
	private static LocalDate cachedDate;
	private static Schedule cachedSchedule;

	/**
	 * Any daylightPreset other than 2, including the default 1, counts as vanilla.
	 */
	static boolean vanilla() {
		if (ClientSettings.key("daylightPreset", 1) != 2)
			return true;
		return false;
	}

	static Schedule schedule(ErosionSeason season, LocalDate date) {
		Day today = new Day(season.getDawn(), season.getDusk());
		// Rebuilds when the season object, the date or today's hours change, so edits to the live
		// season's dawn or dusk on the same date still invalidate the cache.
		if (season != cachedSeason || !date.equals(cachedDate) || cachedSchedule == null || !today.equals(cachedSchedule.today)) {
			/* Work on a copy so the live season is not moved to the neighbouring days. */
			ErosionSeason seasonalClock = season.clone();
			Day previous = dayOf(seasonalClock, date.minusDays(1));
			Day next = dayOf(seasonalClock, date.plusDays(1));
			cachedSchedule = new Schedule(previous, today, next);
			cachedSeason = season;
			cachedDate = date;
		}
		return cachedSchedule;
	}

	private static Day dayOf(ErosionSeason season, LocalDate date) {
		// setDay takes a zero-based month, hence the minus one; the clone is reused, so each call
		// overwrites the day set by the call before it.
		season.setDay(date.getDayOfMonth(), date.getMonthValue() - 1, date.getYear());
		return new Day(season.getDawn(), season.getDusk());
	}

	/**
	 * Inverts the y and z formulas used below: z·sin(latitude) − y·cos(latitude) reduces to
	 * sin(declination), so the declination is kept and only the hour angle changes; the clamp
	 * absorbs float rounding past ±1.
	 */
	static Celestial.State at(Celestial.State celestial, double hour, Schedule schedule, boolean laboratoryNoon, boolean laboratoryMidnight) {
		/* Recover the solar declination from the current sun direction. */
		double declination = Math.asin(Math.clamp(celestial.sun().z * Math.sin(latitude)
			- celestial.sun().y * Math.cos(latitude), -1.0, 1.0));
		// Midnight is checked first, so it wins when both laboratory flags are set; pi puts the
		// sun opposite its noon position.
		double hourAngle = laboratoryMidnight ? Math.PI :
			laboratoryNoon ? 0.0 :
			angle(hour, schedule, declination);
		double declinationCos = Math.cos(declination);
		double declinationSin = Math.sin(declination);
		double eastWest = declinationCos * Math.cos(hourAngle);
		Vector3f sun = new Vector3f(
			(float) (-declinationCos * Math.sin(hourAngle)),
			(float) (eastWest * Math.sin(latitude) - declinationSin * Math.cos(latitude)),
			(float) (eastWest * Math.cos(latitude) + declinationSin * Math.sin(latitude))
		).normalize();

		/* Distances follow from the apparent diameters; the result points from the Moon towards the Sun. */
		double sunDistance = 695700.0 / Math.sin(celestial.sunDiameter() / 2.0F);
		// Each radius in km divided by the sine of its angular radius gives a distance; only their
		// ratio is used below.
		double moonDistance = 1737.4 / Math.sin(celestial.moonDiameter() / 2.0F);
		// sun·sunDistance − moon·moonDistance is the Moon-to-Sun vector; dividing it by
		// sunDistance keeps the unit sun direction and scales the Moon term by the distance ratio
		// before normalising.
		Vector3f sunFromMoon = new Vector3f(sun).fma((float) (-moonDistance / sunDistance), celestial.moon()).normalize();

		// Compares the Moon-to-Sun direction with the view direction to the Moon: 0 when the Sun
		// lies straight behind the Moon, 1 when it lies behind the viewer.
		float phase = Math.clamp(0.5F * (1.0F - celestial.moon().dot(sunFromMoon)), 0.0F, 1.0F);
		return new Celestial.State(sun, celestial.moon(), sunFromMoon, phase, celestial.waning(),
			celestial.sunDiameter(), celestial.moonDiameter());
	}

	/**
	 * The result runs continuously from about -2π to 2π. Each piece meets the next: crest − 2π at
	 * yesterday's evening end, -crest at morning, -dawnDuskElevation at dawn, +dawnDuskElevation
	 * at dusk, crest at evening and 2π − crest at the next morning.
	 */
	static double angle(double hour, Schedule schedule, double declination) {
		Day today = schedule.today;
		// Dawn 6 and dusk 20 give 14. A span under 2 or over 22 hours, or NaN, falls back to (hour
		// − 12)·2π/24, so hour 18 gives π/2.
		double span = today.dusk - today.dawn;
		/* Degenerate day length: rotate uniformly around the clock. */
		if (!Double.isFinite(span) || span < 2.0 || span > 22.0) return (hour - 12.0) * TWO_PI / 24.0;

		/* Hour angle at which the sun reaches level 0.26 at dawn and dusk. */
		double dawnDuskElevation = hourAngle(0.26, declination);
		/* Hour angle of the lowest sampled level. */
		double crest = hourAngle(sampleAngles[0], declination);
		double twilightSpan = today.twilight();
		// Slope of the sampled curve over its last interval, 0.99 to 1, per unit of normalised
		// twilight. Dividing by twilightSpan turns it into radians per hour; the cap is 1.8 times
		// the daytime average, so 2.4 rad over 12 h caps it at 0.36.
		double rawDuskSlope = (hourAngle(sampleAngles[sampleAngles.length - 2], declination)
			- dawnDuskElevation) / (1.0 - samplePoints[samplePoints.length - 2]);
		/* Twilight-side slope, capped relative to the average daytime rate. */
		double duskInclination = Math.min(rawDuskSlope / twilightSpan, 1.8 * ((2.0 * dawnDuskElevation) / span));
		// Yesterday's evening end and tomorrow's morning start, moved onto today's clock; they
		// bound the two night pieces.
		double previousDawn = schedule.previous.evening() - 24.0;
		double nextMorning = schedule.next.morning() + 24.0;
		// Each night rate equals its piece's rise divided by its length, so the sineBlend
		// correction term cancels and both nights advance linearly.
		double morningInclination = (TWO_PI - 2.0 * crest) / (today.morning() - previousDawn);
		double eveningInclination = (TWO_PI - 2.0 * crest) / (nextMorning - today.evening());

		// Before yesterday's evening end: the tail of yesterday's evening twilight, mirrored as in
		// the evening case and shifted down by 2π.
		if (hour < previousDawn) {
			Day previous = schedule.previous;
			double previousTwilightSpan = previous.twilight();
			double previousDuskSlope = Math.min(rawDuskSlope / previousTwilightSpan,
				1.8 * ((2.0 * dawnDuskElevation) / (previous.dusk - previous.dawn)));
			return -hermite(1.0 - (hour + 24.0 - previous.dusk) / previousTwilightSpan,
				declination, morningInclination * previousTwilightSpan, previousDuskSlope * previousTwilightSpan)
				- TWO_PI;
		}
		/* Night before this morning's twilight. */
		if (hour < today.morning()) return crest - TWO_PI + sineBlend(hour - previousDawn,
			today.morning() - previousDawn, TWO_PI - 2.0 * crest, morningInclination);
		// Morning twilight: the Hermite curve runs from -crest at time 0 to -dawnDuskElevation at
		// time 1. Multiplying by twilightSpan turns the per-hour slopes into slopes per unit time.
		if (hour < today.dawn)
			return hermite((hour - today.morning()) / twilightSpan, declination,
				morningInclination * twilightSpan, duskInclination * twilightSpan);
		/* Daytime. */
		if (hour <= today.dusk)
			return -dawnDuskElevation + sineBlend(hour - today.dawn, span, 2.0 * dawnDuskElevation, duskInclination);
		/* Evening twilight. */
		if (hour < today.evening())
			return -hermite(1.0 - (hour - today.dusk) / twilightSpan, declination,
				eveningInclination * twilightSpan, duskInclination * twilightSpan);
		// After evening: rises from crest to 2π − crest by the next morning.
		return crest + sineBlend(hour - today.evening(), nextMorning - today.evening(),
			TWO_PI - 2.0 * crest, eveningInclination);
	}

	/** Covers {@code rise} over {@code span}, with slope {@code end} at both ends. */
	private static double sineBlend(double hour, double span, double rise, double end) {
		// The value is 0 at hour 0 and rise at hour span. The sine term's derivative vanishes at
		// both ends, so the slope there equals end; for example, rise 2, span 4 and end 0 give
		// 2·(0.25 − 1/2π) ≈ 0.18 at hour 1.
		double u = hour / span;
		return end * hour + (rise - end * span) * (u - Math.sin(TWO_PI * u) / TWO_PI);
	}

	/**
	 * Solves sin(elevation) = sin(lat)·sin(dec) + cos(lat)·cos(dec)·cos(H) for H in [0, π]. A
	 * level the sun never reaches that day clamps to 0 or π instead of NaN.
	 */
	private static double hourAngle(double level, double declination) {
		/* Hour angle at which the sine of the sun's elevation equals the given level. */
		return Math.acos(Math.clamp((level - Math.sin(latitude) * Math.sin(declination)) /
			(Math.cos(latitude) * Math.cos(declination)), -1.0, 1.0));
	}

	/**
	 * The lowest level is sin(-18°) and the highest 0.26. Each interior level is bisected 48 times
	 * inside that range, which assumes Lighting.daylight rises with the level; this runs during
	 * class initialisation, so Lighting must be usable by then.
	 */
	private static double[] buildSampleAngles() {
		double[] angles = new double[samplePoints.length];
		angles[0] = Math.sin(Math.toRadians(-18.0));
		angles[angles.length - 1] = 0.26;
		for (int point = 1; point < angles.length - 1; point++) {
			// Target daylight for this sample; the sample 0.5 asks for sin(π/4) ≈ 0.707.
			double targetAltitude = Math.sin(samplePoints[point] * Math.PI / 2.0);
			double low = angles[0];
			double high = 0.26;
			/* Bisect for the sun level whose daylight matches the sample. */
			for (int iteration = 0; iteration < 48; iteration++) {
				double elevation = 0.5 * (low + high);
				if (Lighting.daylight((float) elevation) < targetAltitude) low = elevation;
				else high = elevation;
			}
			angles[point] = 0.5 * (low + high);
		}
		return angles;
	}

	/**
	 * Ascending from 0 at index 0, through 0.002 and 0.005, to 1.0 at index 102; index 101 is
	 * 0.99, which the dusk slope in angle relies on.
	 */
	private static double[] buildSamplePoints() {
		/* Two dense early samples, then steps of 0.01 up to 1. */
		double[] points = new double[103];
		points[1] = 0.002;
		points[2] = 0.005;
		for (int point = 3; point < points.length; point++)
			points[point] = (point - 2) / 100.0;
		return points;
	}

	/** Uses the given endpoint slopes and the neighboring intervals for interior samples. */
	private static double slopeAt(int point, double declination, double firstSlope, double lastSlope) {
		if (point == 0) return firstSlope;
		if (point == samplePoints.length - 1) return lastSlope;
		double leftInterval = samplePoints[point] - samplePoints[point - 1];
		double rightInterval = samplePoints[point + 1] - samplePoints[point];
		double left = (sampleAngle(point, declination) - sampleAngle(point - 1, declination)) / leftInterval;
		double right = (sampleAngle(point + 1, declination) - sampleAngle(point, declination)) / rightInterval;
		// A flat or reversed neighbouring interval forces a zero tangent, so the curve cannot
		// overshoot there.
		if (left <= 0.0 || right <= 0.0) return 0.0;
		/* Weighted harmonic-mean tangent keeps the interpolation monotone. */
		return 3.0 * (leftInterval + rightInterval) /
			((2.0 * rightInterval + leftInterval) / left + (rightInterval + 2.0 * leftInterval) / right);
	}

	private static double sampleAngle(int point, double declination) {
		return -hourAngle(sampleAngles[point], declination);
	}

	/**
	 * Scans linearly for the first sample at or above time, so 0.5 lands in the interval 0.49 to
	 * 0.50. Times outside 0 to 1 reuse the first or last interval and extrapolate.
	 */
	private static double hermite(double time, double declination, double firstSlope, double lastSlope) {
		int interval = 0;
		while (interval < samplePoints.length - 2 && time > samplePoints[interval + 1]) ++interval;
		double x0 = samplePoints[interval];
		double x1 = samplePoints[interval + 1];
		double h = x1 - x0;
		double s = (time - x0) / h;
		double s2 = s * s;
		double s3 = s2 * s;
		/* Cubic Hermite basis. */
		return (2.0 * s3 - 3.0 * s2 + 1.0) * sampleAngle(interval, declination)
			+ (s3 - 2.0 * s2 + s) * h * slopeAt(interval, declination, firstSlope, lastSlope)
			+ (-2.0 * s3 + 3.0 * s2) * sampleAngle(interval + 1, declination)
			+ (s3 - s2) * h * slopeAt(interval + 1, declination, firstSlope, lastSlope);
	}

	private SolarCycle() {
	}
}
