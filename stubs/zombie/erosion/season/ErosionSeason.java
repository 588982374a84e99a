// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.erosion.season;

public class ErosionSeason {
    public ErosionSeason() {}
    public int season;
    public int getSeason() { return season; }
    public float dawn;
    public float getDawn() { return dawn; }
    public float dusk;
    public float getDusk() { return dusk; }
    public int year, month, day;
    public ErosionSeason clone() {
        var copy = new ErosionSeason();
        copy.season = season;
        copy.dawn = dawn;
        copy.dusk = dusk;
        copy.setDay(day, month, year);
        return copy;
    }
    public void setDay(int day, int month, int year) { this.day = day; this.month = month; this.year = year; }
}
