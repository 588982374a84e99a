/*
 * Precomputes a sky colour table by single-scattering ray marching through a spherical atmosphere,
 * and gives the colour of direct sunlight for a given sun height. request hands bake jobs to a
 * worker lane and returns the last finished table. Callers therefore get null until the first bake
 * completes, and may get a table baked for a slightly older sun height. bake fills the table by
 * calling radiance for each texel. radiance and sun both rely on opticalDepth, which uses
 * shellDistance and groundDistance to find where a ray leaves the atmosphere or meets the planet.
 */
package com.melroro.pz3d;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.joml.Vector3f;

final class Atmosphere {
  /**
   * Table size: columns cover azimuth measured from the sun, rows cover view height from -0.05 to
   * 1.0.
   */
  static final int WIDTH = 96, HEIGHT = 40;
  /**
   * Radii are measured from the planet centre, and the viewer sits at originRadius, just above the
   * surface. The scale heights of 8 and 1.2 used below are in the same units.
   */
  private static final double planetRadius = 6360.0, atmosphereRadius = 6460.0, originRadius = 6360.002;
  /**
   * Rayleigh scattering coefficients in red, green, blue order; blue scatters most.
   */
  private static final double[] rayleighCoefficients = {0.00580, 0.01350, 0.03310};
  private static final double mieCoefficient = 0.003;
  private static final ExecutorService bakeExecutor = WorkPool.lane("atmosphere", 2, 1, 2L << 20, 4);
  /**
   * Both fields are read and written only inside the synchronized request.
   */
  private static Future<Table> pending;
  private static Table cachedTable;
  record Table(float sunHeight, float[] pixels, Vector3f mean) {}

  /**
   * Takes a finished bake first, then starts a new one if none is running and the cached sun
   * height is more than 0.003 away. With a table cached at 0.500, a request for 0.502 keeps it,
   * while 0.504 queues a bake. A failed bake is logged and the previous table is kept.
   */
  static synchronized Table request(float sunHeight) {
    if (pending != null && pending.isDone()) {
      try { cachedTable = pending.get(); }
      catch (Exception error) { System.err.println("[pz3d] Sky lookup failed: " + error); }
      pending = null;
    }
    if (pending == null && (cachedTable == null || Math.abs(cachedTable.sunHeight - sunHeight) > 0.003f))
      pending = bakeExecutor.submit(() -> bake(sunHeight));
    return cachedTable;
  }

  /**
   * Transmittance of sunlight from the viewer toward a sun at the given height (the sine of its
   * elevation). It is black when the sun ray meets the ground; otherwise each channel is exp of
   * minus the coefficients times the Rayleigh and Mie optical depths.
   */
  static Vector3f sun(float sunHeight) {
    double[] depths = opticalDepth(0.0, originRadius, Math.sqrt(Math.max(0f, 1f - sunHeight * sunHeight)), sunHeight, 24);
    return depths == null ? new Vector3f() : new Vector3f(
        (float) Math.exp(-rayleighCoefficients[0] * depths[0] - mieCoefficient * depths[1]),
        (float) Math.exp(-rayleighCoefficients[1] * depths[0] - mieCoefficient * depths[1]),
        (float) Math.exp(-rayleighCoefficients[2] * depths[0] - mieCoefficient * depths[1]));
  }

  static Table bake(float sunHeight) {
    float[] pixels = new float[WIDTH * HEIGHT * 3];
    Vector3f sum = new Vector3f();
    float weightSum = 0f;
    for (int y = 0; y < HEIGHT; y++) {
      // Row 0 looks slightly below the horizon at -0.05, and row 39 looks straight up at 1.0.
      double viewHeight = -0.05 + 1.05 * y / (HEIGHT - 1);
      for (int x = 0; x < WIDTH; x++) {
        // The half-texel offset samples each column at its centre.
        double azimuth = (x + 0.5) / WIDTH * Math.PI * 2.0;
        Vector3f colour = radiance(sunHeight, viewHeight, azimuth);
        int index = (y * WIDTH + x) * 3;
        pixels[index] = colour.x;
        pixels[index + 1] = colour.y;
        pixels[index + 2] = colour.z;
        // The mean sky colour weights only rows above the horizon, by their view height. Dividing
        // by at least 1 avoids dividing by a zero weight sum.
        if (viewHeight > 0.0) { sum.fma((float) viewHeight, colour); weightSum += (float) viewHeight; }
      }
    }
    return new Table(sunHeight, pixels, sum.div(Math.max(1f, weightSum)));
  }

  /**
   * Marches 20 evenly spaced samples along the view ray. The planet centre is at the origin, the
   * viewer is on the Y axis and the sun lies in the XY plane.
   */
  static Vector3f radiance(double sunHeight, double viewHeight, double azimuth) {
    double sunX = Math.sqrt(Math.max(0.0, 1.0 - sunHeight * sunHeight)), sunY = sunHeight;
    double viewY = viewHeight, viewX = Math.sqrt(Math.max(0.0, 1.0 - viewY * viewY));
    double dirX = viewX * Math.cos(azimuth), dirZ = viewX * Math.sin(azimuth);
    double distance = shellDistance(0.0, originRadius, viewY, atmosphereRadius);
    double ground = groundDistance(originRadius, viewY);
    // The ray ends at the ground if it hits it, otherwise at the atmosphere shell.
    if (ground > 0.0) distance = Math.min(distance, ground);
    double steps = distance / 20.0;
    double rayleigh = 0.0, mie = 0.0, cosine = dirX * sunX + viewY * sunY;
    // Both phase functions depend only on the view–sun cosine: Rayleigh is 3(1+μ²)/(16π), and Mie
    // uses the Cornette–Shanks form with g = 0.76.
    double rayleighPhase = 3.0 * (1.0 + cosine * cosine) / (16.0 * Math.PI);
    double g = 0.76;
    double miePhase = 3.0 * (1.0 - g * g) * (1.0 + cosine * cosine) / (8.0 * Math.PI * (2.0 + g * g)
          * Math.pow(1.0 + g * g - 2.0 * g * cosine, 1.5));
    double[] sum = new double[3];
    for (int step = 0; step < 20; step++) {
      double distanceAlongRay = (step + 0.5) * steps;
      double x = dirX * distanceAlongRay, z = dirZ * distanceAlongRay;
      double y = originRadius + viewY * distanceAlongRay;
      double radius = Math.sqrt(x * x + z * z + y * y);
      double height = Math.max(0.0, radius - planetRadius);
      double rayleighStep = Math.exp(-height / 8.0) * steps;
      double mieStep = Math.exp(-height / 1.2) * steps;
      // Cosine between the local vertical at the sample and the sun. opticalDepth is then called
      // with the sample rotated onto the Y axis at the same radius.
      double sunCosine = (x * sunX + y * sunY) / radius;
      double[] sunDepth = opticalDepth(0.0, radius, Math.sqrt(Math.max(0.0, 1.0 - sunCosine * sunCosine)), sunCosine, 8);
      // Depth from the viewer to the middle of this step. rayleigh and mie then advance to the end
      // of the step.
      double viewRayleigh = rayleigh + rayleighStep * 0.5, viewMie = mie + mieStep * 0.5;
      // A null sun depth means the sample is in the planet's shadow, so it adds no light.
      if (sunDepth != null)
        for (int channel = 0; channel < 3; channel++)
          sum[channel] += (rayleighStep * rayleighCoefficients[channel] * rayleighPhase +
              mieStep * mieCoefficient * miePhase)
              * Math.exp(-rayleighCoefficients[channel] * (viewRayleigh + sunDepth[0])
                        - mieCoefficient * (viewMie + sunDepth[1]));
      rayleigh = viewRayleigh + rayleighStep * 0.5;
      mie = viewMie + mieStep * 0.5;
    }
    Vector3f colour = new Vector3f();
    for (int channel = 0; channel < 3; channel++)
      colour.setComponent(channel, (float) Math.pow(1.0 - Math.exp(-sum[channel] * 32.0), 1.0 / 2.2));
    return colour.add(0.004f, 0.006f, 0.012f).min(new Vector3f(1f));
  }

  /** Returns segmented optical depth through the atmosphere; null when the path meets the terrain. */
  private static double[] opticalDepth(double startX, double startY, double directionX, double directionY, int segments) {
    // Assumes a unit direction, so cosine is its dot product with the local vertical. Returns null
    // as soon as the ray would reach the planet surface.
    double radius = Math.hypot(startX, startY);
    double cosine = (startX * directionX + startY * directionY) / radius;
    if (groundDistance(radius, cosine) > 0.0) return null;
    double length = shellDistance(0.0, radius, cosine, atmosphereRadius);
    double rayleighDepth = 0.0, mieDepth = 0.0;
    for (int segment = 0; segment < segments; segment++) {
      // Segment ends are squared, so segments grow toward the far end. With 8 segments the first
      // covers length/64 and the last 15·length/64, and all steps sum to length. Samples crowd
      // near the start, where the air is densest.
      double start = (double) segment / segments, end = (double) (segment + 1) / segments;
      double distance = length * (start * start + end * end) * 0.5;
      double step = length * (end * end - start * start);
      // The law of cosines gives the sample's radius from the start radius, the distance and the
      // cosine.
      double radiusAtSample = Math.sqrt(radius * radius + distance * distance + 2.0 * radius * cosine * distance);
      double altitude = Math.max(0.0, radiusAtSample - planetRadius);
      rayleighDepth += Math.exp(-altitude / 8.0) * step;
      mieDepth += Math.exp(-altitude / 1.2) * step;
    }
    return new double[] {rayleighDepth, mieDepth};
  }

  private static double shellDistance(double startX, double startY, double directionY, double shellRadius) {
    // Distance along a ray from radius startY, with vertical cosine directionY, to where it
    // crosses shellRadius on the far side. The discriminant is clamped at zero.
    double b = startY * directionY;
    return -b + Math.sqrt(Math.max(0.0, b * b + shellRadius * shellRadius - startY * startY));
  }

  private static double groundDistance(double startX, double directionY) {
    // Upward rays never meet the planet, and -1 also marks a miss. Otherwise it returns the near
    // intersection with planetRadius from radius startX.
    if (directionY >= 0.0) return -1.0;
    double b = startX * directionY, disc = b * b + planetRadius * planetRadius - startX * startX;
    return disc > 0.0 ? -b - Math.sqrt(disc) : -1.0;
  }

  private Atmosphere() {}
}
