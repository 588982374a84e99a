package com.melroro.pz3d;

/**
 * The quality settings of one frame: render scale in percent (50-100), fog 1-3, rain 1-4,
 * distant scenery, shadows 1-3 and campfires (2 is full). DEFAULT holds the highest levels.
 */
record RenderQuality(int scale, int atmosphere, int precipitation, boolean scenery, int shadows, int campfires) {
    static final RenderQuality DEFAULT = new RenderQuality(100, 3, 4, true, 3, 2);

    /**
     * The fog volume grid: width columns by height rows by slices deep, step world units per
     * slice. The atlas holds eight texels per column, so one atlas row band carries eight slices.
     */
    record Fog(int width, int height, int slices, float step) {
        /** Atlas rows: height per block of eight slices, e.g. 24 high and 32 slices give 96. */
        int rows() {
            return height * ((slices + 7) / 8);
        }
    }

    private static final Fog[] FOG = {
            new Fog(40, 24, 32, 3f), new Fog(64, 36, 48, 2f), new Fog(96, 54, 64, 1.5f)};

    /** Levels outside 1-3 read as the nearest one. */
    Fog fog() {
        return FOG[Math.clamp(atmosphere, 1, 3) - 1];
    }

    /** Rain density: level 1 is off, 4 is full. */
    float rain() {
        return (Math.clamp(precipitation, 1, 4) - 1) / 3f;
    }

    /** A size scaled by the render scale, at least 1: 1920 at 75% gives 1440. */
    int dimension(int size) {
        return Math.max(1, Math.round(size * Math.clamp(scale, 50, 100) / 100f));
    }

    String diagnostics() {
        return " renderScale=" + scale + " fogQuality=" + atmosphere + " rainQuality=" + precipitation
                + " distantScenery=" + scenery + " shadowQuality=" + shadows;
    }
}
