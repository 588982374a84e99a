/*
 * Builds a raindrop scattering phase table and asserts its shape. bake samples incidence angles
 * across a drop and uses Fresnel reflectance with refractive index 1.333 to weight three paths:
 * surface reflection, straight transmission and one internal reflection. Each path is binned by
 * the cosine of its deflection angle, and the table is then smoothed and normalized; verify checks
 * energy and both lobes.
 */
package com.melroro.pz3d;

final class RainOptics {
    static final int SIZE = 512;

    static float[] bake() {
        double[] histogram = new double[SIZE];
        int samples = 512 * 512;
        for (int sample = 0; sample < samples; ++sample) {
            // sin(incidence) = sqrt(u) for evenly spaced u, so samples are spread evenly over the
            // drop's cross-section area rather than over angle.
            double incidence = Math.asin(Math.sqrt((sample + 0.5) / samples));
            double refraction = Math.asin(Math.sin(incidence) / 1.333);
            double cosine = Math.cos(incidence);
            double refractedCosine = Math.cos(refraction);
            double rs = (cosine - 1.333 * refractedCosine) / (cosine + 1.333 * refractedCosine);
            double rp = (1.333 * cosine - refractedCosine) / (1.333 * cosine + refractedCosine);
            // Unpolarized reflectance is the mean of the s and p reflectances.
            double reflectance = 0.5 * (rs * rs + rp * rp);
            deposit(histogram, Math.PI - 2 * incidence, reflectance);
            // Light crossing two surfaces keeps (1 − R)², and the internally reflected path loses
            // one more factor R.
            deposit(histogram, 2 * (incidence - refraction), (1 - reflectance) * (1 - reflectance));
            deposit(histogram, Math.PI + 2 * incidence - 4 * refraction,
                    (1 - reflectance) * (1 - reflectance) * reflectance);
        }
        float[] phase = new float[SIZE];
        double total = 0;
        for (int index = 0; index < SIZE; ++index) {
            double sum = 0;
            double support = 0;
            // Gaussian blur over ±12 bins with weight exp(−o²/18), a sigma of 3 bins; edge bins
            // repeat, and dividing by support keeps a flat histogram flat.
            for (int offset = -12; offset <= 12; ++offset) {
                int source = Math.max(0, Math.min(SIZE - 1, index + offset));
                double weight = Math.exp(-offset * offset / 18.0);
                sum += histogram[source] * weight;
                support += weight;
            }
            phase[index] = (float) (sum / support);
            total += phase[index];
        }
        // Scaling by SIZE / total makes the mean bin value 1, which verify checks to within
        // 0.0001.
        for (int index = 0; index < SIZE; ++index) phase[index] = (float) (phase[index] * (SIZE / total));
        return phase;
    }

    private static void deposit(double[] histogram, double theta, double weight) {
        // The bin index is (0.5 + 0.5 cos θ) × SIZE, clamped: θ = 0, straight ahead, gives 512 and
        // clamps to 511, θ = π/2 gives 256, and θ = π gives 0.
        histogram[Math.max(0, Math.min(SIZE - 1, (int)((0.5 + 0.5 * Math.cos(theta)) * SIZE)))] += weight;
    }

    static void verify(float[] phase) {
        double energy = 0;
        for (float value : phase) {
            if (!Float.isFinite(value) || value < 0) {
                throw new AssertionError("Invalid phase");
            }
            energy += value;
        }
        if (Math.abs(energy / SIZE - 1) > 0.0001) {
            throw new AssertionError("Phase energy normalization");
        }
        // The forward bin must be at least four times the value at 90 degrees, which is bin 256.
        if (phase[SIZE - 1] < phase[SIZE / 2] * 4) {
            throw new AssertionError("Missing forward refraction lobe");
        }
        // 138 degrees maps to bin 65 and must exceed bin 128, which is 120 degrees.
        if (phase[(int)((0.5 + 0.5 * Math.cos(Math.toRadians(138))) * SIZE)] <= phase[SIZE / 4]) {
            throw new AssertionError("Missing internal-reflection lobe");
        }
    }

    private RainOptics() {
    }
}
