/*
 * Builds and draws a night sky of catalogue stars plus five planets as instanced screen quads.
 * capture/at turn a time and an observer location into a Frame holding a sky rotation, an
 * elapsed-time value, per-planet unit directions and a star transmission factor. catalog parses a
 * CSV resource once into Star records. draw, which must run on the GL thread, lazily uploads those
 * stars into one instance buffer, rewrites the five planet slots after them each call from the
 * Frame, sets uniforms and renders with additive blending, restoring the blend and cull state it
 * changed.
 */
package com.melroro.pz3d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import org.joml.Matrix3d;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;

/// Renders the fixed stars and the visible planets on the night-sky dome.
final class StarSky {
    /**
     * direction is the unit vector built from the CSV right ascension and declination; motion is
     * its rate of change, perpendicular to it; color comes from colorForMagnitude applied to
     * column 4.
     */
    record Star(int hip, Vector3d direction, Vector3d motion, float magnitude,
                Vector3f color) {}

    /**
     * Shared planet sample cache used by capture; at also accepts a caller-supplied cache.
     */
    private static final PlanetEphemeris.Cache ephemerisCache =
            new PlanetEphemeris.Cache();

    private static final double degToRad = Math.PI / 180.0;
    private static final double auKilometers = 149_597_870.7;
    /**
     * GL handles stay 0 until initialize runs, and draw uses program == 0 to detect that; count is
     * the number of catalogue stars, with the five planet instances stored after them.
     */
    private static int program;
    private static int vao, buffer, count;
    /**
     * Read without locking by nothing but catalog, which is synchronized, so the first successful
     * parse is published once and reused.
     */
    private static volatile List<Star> cachedCatalog;

    /**
     * years is the time value uploaded to the shader; planets holds unit directions seen from the
     * observer; transmission is clamped in at.
     */
    record Frame(Matrix3f horizontal, float years, PlanetEphemeris.Body[] planets,
                 float transmission) {}

    /// Captures the sky frame for a fixed observer location, deriving the star
    /// transmission from twilight and dust.
    static Frame capture(java.time.Instant time, float twilight, float dust) {
        // Example: twilight 0.5 with dust 0 gives (1 - 0.5)^2 * e^0 = 0.25; twilight 1 gives 0,
        // which makes draw skip the sky entirely.
        var clampedTwilight = Lighting.clamp(twilight);
        var transmission = (float) (Math.pow(1 - clampedTwilight, 2.0)
                * Math.exp(-3.0f * Lighting.clamp(dust)));
        return at(time, 37.94, -85.96, transmission, ephemerisCache);
    }

    static Frame at(java.time.Instant time, double latitude, double longitude,
            float transmission, PlanetEphemeris.Cache cache) {
        // Despite its name, this value is the day count shifted by 1.5 and divided by 36525, so
        // one unit equals 36525 days.
        var days = (PlanetEphemeris.days(time) - 1.5) / 36525.0;
        var equatorialToEquinox = precession(days);
        // The sidereal angle plus the east longitude in radians gives the local angle that the
        // horizon rotation below is built from.
        var sidereal = Celestial.equatorial(time).sidereal()
                + longitude * degToRad;
        var latitudeRad = latitude * degToRad;
        var sinTheta = Math.sin(sidereal); var cosTheta = Math.cos(sidereal);
        var sinLatitude = Math.sin(latitudeRad);
        var cosLatitude = Math.cos(latitudeRad);
        // JOML takes these arguments column by column; because of mul, a vector is precessed first
        // and then rotated into the observer's local frame.
        var cameraToEquinox = new Matrix3d(
                -sinTheta, sinLatitude * cosTheta, cosLatitude * cosTheta,
                cosTheta, sinLatitude * sinTheta, cosLatitude * sinTheta,
                0.0, -cosLatitude, sinLatitude).mul(equatorialToEquinox);
        // The precession matrix is a pure rotation, so its transpose is its inverse.
        var equinoxToEquatorial = new Matrix3d(equatorialToEquinox).transpose();
        var geocentricLatitude = latitudeRad - 0.0033580134808370897
                * Math.sin(2.0 * latitudeRad);
        var observerRadius = 0.99833 + 0.00167 * Math.cos(2.0 * latitudeRad);
        // The observer's position on the Earth's surface, divided by auKilometers so it is in the
        // same unit as the planet positions it is subtracted from.
        var observer = new Vector3d(Math.cos(geocentricLatitude) * cosTheta,
                Math.cos(geocentricLatitude) * sinTheta,
                Math.sin(geocentricLatitude)).mul(observerRadius * 6378.137 / auKilometers);
        var planets = cache.sample(time);
        // Overwrites each entry of the sampled array in place with the planet's direction from the
        // observer rather than from the Earth's centre, then rotates that direction back through
        // the inverse precession.
        for (var index = 0; index < planets.length; ++index) {
            var fromObserver = equinoxToEquatorial.transform(
                    new Vector3d(planets[index].position()).sub(observer));
            planets[index] = new PlanetEphemeris.Body(fromObserver.normalize(),
                    planets[index].magnitude());
        }
        // years maps the scaled time back to years plus 8.75: a scaled time of 0 gives 8.75, and
        // 0.01 (365.25 days) gives 9.75.
        return new Frame(new Matrix3f(
                (float) cameraToEquinox.m00(), (float) cameraToEquinox.m01(),
                (float) cameraToEquinox.m02(), (float) cameraToEquinox.m10(),
                (float) cameraToEquinox.m11(), (float) cameraToEquinox.m12(),
                (float) cameraToEquinox.m20(), (float) cameraToEquinox.m21(),
                (float) cameraToEquinox.m22()),
                (float) (days * 100.0 + 8.75), planets,
                Lighting.clamp(transmission));
    }

    /**
     * Composes Z, Y and Z rotations whose angles are cubic polynomials in the scaled time, with
     * coefficients in arcseconds converted through /3600 and degToRad; at 0 every angle is zero
     * and the result is the identity.
     */
    static Matrix3d precession(double days) {
        return new Matrix3d().rotationZ((2306.2181 * days + 1.09468 * days * days
                + 0.018203 * days * days * days) / 3600.0 * degToRad)
                .rotateY(-((2004.3109 * days
                - 0.42665 * days * days - 0.041833 * days * days * days) / 3600.0 * degToRad))
                .rotateZ((2306.2181 * days + 0.30188 * days * days
                + 0.017998 * days * days * days) / 3600.0 * degToRad);
    }

    /// Reads the bright-star catalogue from the classpath once and caches it.
    static synchronized List<Star> catalog() throws IOException {
        if (cachedCatalog != null) return cachedCatalog;
        var components = new java.util.ArrayList<Star>();
        try (var stream = StarSky.class.getResourceAsStream(
                "/shaders/bright-stars.csv")) {
            // Fails with an IOException when the resource is absent; a malformed line instead
            // surfaces as a NumberFormatException or an index exception, and in either case
            // nothing is cached.
            if (stream == null) throw new IOException(
                    "Missing Hipparcos bright-star catalog");
            try (var reader = new BufferedReader(new InputStreamReader(stream,
                    java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    // Columns: 0 id, 1 right ascension in degrees, 2 declination in degrees, 3
                    // magnitude, 4 the input to colorForMagnitude, 5 and 6 the two motion rates.
                    var field = line.split(",");
                    var id = Integer.parseInt(field[0]);
                    var rightAscension = Double.parseDouble(field[1]) * degToRad;
                    var declination = Double.parseDouble(field[2]) * degToRad;
                    var cosDec = Math.cos(declination);
                    var sinDec = Math.sin(declination);
                    var cosRa = Math.cos(rightAscension);
                    var sinRa = Math.sin(rightAscension);
                    // Multiplying by degToRad / 3,600,000 turns thousandths of an arcsecond into
                    // radians; for example, 3,600,000 becomes exactly one degree in radians.
                    var properRa = Double.parseDouble(field[5])
                            * degToRad / 3_600_000.0;
                    var properDec = Double.parseDouble(field[6])
                            * degToRad / 3_600_000.0;
                    // dRA* and dDec are great-circle arc rates, not raw right-ascension
                    // coordinate rates; apply the coordinate-basis derivative here.
                    var motion = new Vector3d(-sinRa * properRa - cosRa * sinDec * properDec,
                            cosRa * properRa - sinRa * sinDec * properDec,
                            cosDec * properDec);
                    // The direction (cosDec·cosRa, cosDec·sinRa, sinDec) has unit length by
                    // construction.
                    components.add(new Star(id, new Vector3d(
                            cosDec * cosRa, cosDec * sinRa, sinDec), motion,
                            Float.parseFloat(field[3]), colorForMagnitude(
                            Float.parseFloat(field[4]))));
                }
            }
        }
        // Stored as an unmodifiable copy, so callers of catalog cannot alter the shared list.
        cachedCatalog = List.copyOf(components);
        return cachedCatalog;
    }

    /// Interpolates a star tint from blue-white through warm white to orange.
    private static Vector3f colorForMagnitude(float magnitude) {
        // Two linear segments meeting at 0.65: -0.30 or lower is fully blue-white, 0.65 is warm
        // white, and 2.0 or higher is fully orange. For example, 1.325 is halfway to orange.
        if (magnitude < 0.65f) {
            return new Vector3f(0.72f, 0.82f, 1.0f).lerp(
                    new Vector3f(1.0f, 0.96f, 0.90f),
                    Lighting.clamp((magnitude + 0.30f) / 0.95f));
        }
        return new Vector3f(1.0f, 0.96f, 0.90f).lerp(
                new Vector3f(1.0f, 0.58f, 0.32f),
                Lighting.clamp((magnitude - 0.65f) / 1.35f));
    }

    /**
     * Writes one 10-float instance: direction xyz and magnitude, color rgb, motion xyz. This order
     * must match the attribute offsets 0, 4 and 7 in initialize.
     */
    private static void putStar(FloatBuffer target, Vector3d direction, double magnitude,
            Vector3f color, Vector3d motion) {
        target.put((float) direction.x).put((float) direction.y).put((float) direction.z)
                .put((float) magnitude);
        target.put(color.x).put(color.y).put(color.z);
        target.put((float) motion.x).put((float) motion.y).put((float) motion.z);
    }

    private static void initialize() throws Exception {
        var stars = catalog();
        count = stars.size();
        // Reserves five extra instance slots after the stars for the planets.
        var data = BufferUtils.createFloatBuffer((count + 5) * floatsPerStar);
        for (var star : stars) {
            putStar(data, star.direction, star.magnitude, star.color, star.motion);
        }
        // Zero-fills the planet slots so the buffer is fully defined until draw overwrites them.
        for (var index = 0; index < planetColors.length * floatsPerStar; ++index) {
            data.put(0.0f);
        }
        data.flip();
        program = ShadowMap.program("stars.vert", "stars.frag");
        vao = GL30.glGenVertexArrays();
        buffer = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_DYNAMIC_DRAW);
        var stride = floatsPerStar * Float.BYTES;
        // Three per-instance attributes: location 0 is direction plus magnitude (4 floats),
        // location 1 is color (3), location 2 is motion (3).
        var offsets = new int[] {0, 4, 7};
        var sizes = new int[] {4, 3, 3};
        for (var index = 0; index < sizes.length; ++index) {
            GL20.glEnableVertexAttribArray(index);
            GL20.glVertexAttribPointer(index, sizes[index], GL11.GL_FLOAT, false, stride,
                    offsets[index] * (long) Float.BYTES);
            // A divisor of 1 advances each attribute once per instance, so all six vertices of a
            // quad share one star's data.
            GL33.glVertexAttribDivisor(index, 1);
        }
    }

    static void draw(Lighting.State environment, Matrix4f viewProjection, Vector3f cameraPosition)
            throws Exception {
        var frame = environment.stars();
        // Returning before initialize means the catalogue and GL objects are not created until a
        // frame with visible stars arrives.
        if (frame == null || frame.transmission <= 0.00001f) return;
        if (program == 0) initialize();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        // Reuses one preallocated buffer each frame; clear and flip reset its position and limit
        // around the writes.
        var rotated = planetBuffer;
        rotated.clear();
        // Reads exactly five planets, so frame.planets must hold at least five entries, matching
        // the five planetColors.
        for (var index = 0; index < 5; ++index) {
            putStar(rotated, frame.planets[index].position(),
                    frame.planets[index].magnitude(), planetColors[index], noMotion);
        }
        rotated.flip();
        // The byte offset count * 10 * 4 lands just past the last catalogue star, where initialize
        // left the planet slots.
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, (long) count * floatsPerStar * Float.BYTES,
                rotated);

        WorldAtmosphere.upload(program, environment, cameraPosition.x, cameraPosition.y,
                cameraPosition.z, WorldAtmosphere.enabled());
        ShadowMap.uniform(program, "viewProjection", viewProjection);
        // Matrix3f.get writes the nine floats column-major, so the upload passes transpose =
        // false.
        frame.horizontal.get(horizontalBuffer.clear());
        GL20.glUniformMatrix3fv(GL20.glGetUniformLocation(program, "horizontal"), false,
                horizontalBuffer);
        Lighting.vector(program, "sunDirection", environment.sun());
        Lighting.vector(program, "moonDirection", environment.moon());
        GL20.glUniform1f(GL20.glGetUniformLocation(program, "years"), frame.years);
        GL20.glUniform1f(GL20.glGetUniformLocation(program, "transmission"),
                frame.transmission);
        GL20.glUniform1f(GL20.glGetUniformLocation(program, "moonLight"),
                environment.moonLight());
        GL20.glUniform2f(GL20.glGetUniformLocation(program, "discRadius"),
                environment.sunDiameter() * 0.5f, environment.moonDiameter() * 0.5f);

        // Passes the current viewport size to the shader.
        var viewport = (IntBuffer) viewportBuffer.clear();
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL20.glUniform2f(GL20.glGetUniformLocation(program, "viewport"),
                viewport.get(2), viewport.get(3));

        // Saves the blend functions, blend equations and enable flags so they can be restored
        // after the draw.
        var previousSourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        var previousDestinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        var previousSourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        var previousDestinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        var previousRgbEquation = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        var previousAlphaEquation = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        var wasBlending = GL11.glIsEnabled(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_BLEND);
        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
        // Colour adds onto the sky (ONE, ONE), while destination alpha is kept unchanged (ZERO,
        // ONE).
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
        var wasCulling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        // Culling is turned off so the quads draw whatever their winding.
        GL11.glDisable(GL11.GL_CULL_FACE);
        // Six vertices form the two triangles of each quad, with one instance per star and per
        // planet.
        GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, 6, count + 5);
        // Restores culling only if it was on, then the blend functions and equations, then
        // disables blending only if it was off before.
        if (wasCulling) GL11.glEnable(GL11.GL_CULL_FACE);
        GL14.glBlendFuncSeparate(previousSourceRgb, previousDestinationRgb, previousSourceAlpha,
                previousDestinationAlpha);
        GL20.glBlendEquationSeparate(previousRgbEquation, previousAlphaEquation);
        if (!wasBlending) GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * Must equal the number of floats putStar writes per instance; buffer sizes, the stride and
     * the planet offset all depend on it.
     */
    private static final int floatsPerStar = 10;
    private static final FloatBuffer planetBuffer =
            BufferUtils.createFloatBuffer(5 * floatsPerStar);
    private static final FloatBuffer horizontalBuffer =
            BufferUtils.createFloatBuffer(9); // Matrix3f is uploaded in column-major order.
    private static final IntBuffer viewportBuffer = BufferUtils.createIntBuffer(4);
    /**
     * Indexed in the same order as frame.planets in draw.
     */
    private static final Vector3f[] planetColors = {
        new Vector3f(1.0f, 0.94f, 0.85f),
        new Vector3f(1.0f, 0.98f, 0.90f),
        new Vector3f(1.0f, 0.65f, 0.43f),
        new Vector3f(1.0f, 0.91f, 0.78f),
        new Vector3f(1.0f, 0.90f, 0.69f),
    };
    /**
     * A zero motion vector, so the planet instances carry no per-star drift.
     */
    private static final Vector3d noMotion = new Vector3d();

    private StarSky() {}
}
