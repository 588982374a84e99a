// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie;

public class GameTime {
    public GameTime() {}
    public static final zombie.GameTime instance = new zombie.GameTime();
    public static zombie.GameTime getInstance() { return instance; }
    public int year;
    public int getYear() { return year; }
    public int month;
    public int getMonth() { return month; }
    public int day;
    public int getDay() { return day; }
    public static boolean gamePaused;
    public static boolean isGamePaused() { return gamePaused; }
    public void setYear(int value) { this.year = value; }
    public void setMonth(int value) { this.month = value; }
    public void setDay(int value) { this.day = value; }
    /**
     * This returns nothing here, while the game's getCalender returns its calendar object.
     */
    public void getCalender() {}
    /** The 1-based day of the month (day is 0-based). */
    public int getDayPlusOne() { return day + 1; }
    public float timeOfDay;
    public float getTimeOfDay() { return timeOfDay; }
    public boolean endlessDay;
    public boolean isEndlessDay() { return endlessDay; }
    public boolean endlessNight;
    public boolean isEndlessNight() { return endlessNight; }
    public float night;
    public float getNight() { return night; }
    public void setTimeOfDay(float value) { this.timeOfDay = value; }
}
