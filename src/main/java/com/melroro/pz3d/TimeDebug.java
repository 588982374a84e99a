/*
 * Converts between clamped calendar dates and the game clock for debug date control, and refreshes
 * climate and tree state after a change.
 */
package com.melroro.pz3d;

import java.time.LocalDate;

import zombie.GameTime;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.iso.weather.ClimateManager;
import zombie.network.GameClient;

/** Runtime date control is debug/single-player only. */
final class TimeDebug {
    static LocalDate date(int year, int month, int day) {
        LocalDate base = LocalDate.of(Math.clamp(year, 1900, 2100), Math.clamp(month, 1, 12), 1);
        // Out-of-range parts are clamped: month 13 becomes 12, and day 31 in a 30-day month
        // becomes 30.
        return base.withDayOfMonth(Math.clamp(day, 1, base.lengthOfMonth()));
    }

    static void setDate(LocalDate date) {
        GameTime time = GameTime.getInstance();
        time.setYear(date.getYear());
        // The game clock counts month and day from zero.
        time.setMonth(date.getMonthValue() - 1);
        time.setDay(date.getDayOfMonth() - 1);
        time.getCalender();
        // Refresh weather and tree state for the new date.
        ClimateManager climate = ClimateManager.getInstance();
        if (climate != null) climate.forceDayInfoUpdate();
        TreeEnvironment.capture();
    }

    static LocalDate currentDate() {
        GameTime time = GameTime.getInstance();
        // Converts back to a one-based month and day and passes the result through date, which
        // clamps it.
        return date(time.getYear(), time.getMonth() + 1, time.getDayPlusOne());
    }

    static boolean allowed() {
        // Requires a debug run, no network client, and a local player.
        return Core.debug && !GameClient.client && IsoPlayer.getInstance() != null;
    }

    private TimeDebug() {}
}
