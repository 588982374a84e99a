// Stand-in for the host's class (no game logic): holds plain state for the mod.
package se.krka.kahlua.j2se;

public class J2SEPlatform {
    private static final J2SEPlatform instance = new J2SEPlatform();
    public static J2SEPlatform getInstance() { return instance; }
    public se.krka.kahlua.vm.KahluaTable newTable() { return new KahluaTableImpl(); }
}
