import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScriptProbe {
    static Object hero() { return GameDriver.get("Config","hero"); }
    static int x() { return GameDriver.intOf(hero(),"posX"); }
    static int y() { return GameDriver.intOf(hero(),"posY"); }
    static void p(String s) { System.out.println("PROBE " + s + " state=" + GameDriver.state() + " fc=" + GameDriver.get("GameScreen","frameCounter")
        + " hero=" + x() + "," + y() + " status=" + GameDriver.get("Constants","status")); }
    static void walk(int key, GameDriver.Condition c) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try { GameDriver.waitFor("walk", c, 10000); } finally {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key); }
        GameDriver.frames(2);
    }
    @Test
    public void probe() {
        GameDriver.toMainMenu();
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitForState(9, 20000);
        p("opening");
        for (int i = 0; i < 5 && GameDriver.state() != 3; i++) { GameDriver.tap(GameDriver.SELECT); p("sel"); }
        walk(GameDriver.UP, () -> y() <= 88); p("up");
        walk(GameDriver.RIGHT, () -> x() >= 264); p("right");
        walk(GameDriver.UP, () -> GameDriver.state() != 3); p("bump");
        Object player = GameDriver.get(GameDriver.screen(), "player");
        Object gs = GameDriver.screen();
        for (int i = 0; i < 10; i++) { GameDriver.tap(GameDriver.SELECT); System.out.println("PROBE sel state=" + GameDriver.state() + " fc=" + GameDriver.get("GameScreen","frameCounter") + " screenId=" + GameDriver.get(gs,"screenId") + " mode=" + GameDriver.get(gs,"screenMode") + " money=" + GameDriver.get(player,"money") + " items=" + java.util.Arrays.toString((short[])GameDriver.get(player,"itemIds")) + java.util.Arrays.toString((short[])GameDriver.get(player,"itemCounts")) + " status=" + GameDriver.get(gs,"statusText")); }
        for (int i = 0; i < 4; i++) { GameDriver.tap(GameDriver.SOFT_RIGHT); System.out.println("PROBE back state=" + GameDriver.state() + " mode=" + GameDriver.get(gs,"screenMode")); }
        GameDriver.assertNoImageErrors();
    }
}
