package com.melroro.pz3d;

import java.nio.file.Path;

import zombie.GameTime;
import zombie.ZomboidFileSystem;
import zombie.iso.weather.ClimateManager;
import zombie.iso.worldgen.WorldGenParams;

/** Captures world seed, season, snow cover and cache directory as an immutable snapshot. */
final class TreeEnvironment {
    /** World seed, fractional month, snow fraction and tree cache directory. */
    record State(long seed, float month, float snow, Path cache) {
    }

    /**
     * Values used until capture succeeds. A null cache directory disables the disk cache.
     */
    static volatile State state = new State(0, 7, 0, null);

    static void capture() {
        var time = GameTime.getInstance();
        if (time == null) {
            return;
        }
        // 1-based month plus the elapsed fraction of a 31-day month. With getMonth 2,
        // getDayPlusOne 16 and time of day 12, this gives 3 + 15.5/31 = 3.5.
        float month = time.getMonth() + 1 + (time.getDayPlusOne() - 1 + time.getTimeOfDay() / 24) / 31f;
        var climate = ClimateManager.getInstance();
        state = new State(WorldGenParams.INSTANCE.getSeed(), month,
                TreeDebug.snow >= 0 ? TreeDebug.snow : climate == null ? 0 : climate.getSnowFracNow(),
                Path.of(ZomboidFileSystem.instance.getCacheDir(), "PZ3D", "trees"));
    }

    /** SplitMix64 finalizer. */
    static long hash(long value) {
        value = (value ^ value >>> 30) * 0xbf58476d1ce4e5b9L;
        value = (value ^ value >>> 27) * 0x94d049bb133111ebL;
        return value ^ value >>> 31;
    }

    private TreeEnvironment() {
    }
}
