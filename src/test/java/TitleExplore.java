import static org.junit.Assert.*;
import org.junit.Test;

public class TitleExplore {
    static int page() { return GameDriver.intOf(GameDriver.screen(), "bottomOffset"); }
    static int i(String f) { return GameDriver.intOf(GameDriver.screen(), f); }
    static void p(String s) { System.out.println("EXPLORE " + s + " state=" + GameDriver.state() + " page=" + page() + " menuCol=" + i("menuCol") + " menuCursor=" + i("menuCursor")); }
    @Test
    public void explore() {
        GameDriver.toMainMenu();
        p("main");
        GameDriver.tap(GameDriver.DOWN, 2); p("down2");
        GameDriver.tap(GameDriver.SELECT); p("help"); System.out.println("listY=" + i("listY") + " limit=" + i("scrollLimit"));
        GameDriver.tap(GameDriver.DOWN, 3); System.out.println("listY=" + i("listY"));
        GameDriver.tap(GameDriver.UP); System.out.println("listY=" + i("listY"));
        GameDriver.tap(GameDriver.SOFT_RIGHT); p("back");
        GameDriver.tap(GameDriver.DOWN, 3); GameDriver.tap(GameDriver.SELECT); p("about");
        GameDriver.tap(GameDriver.SOFT_RIGHT); p("back");
        GameDriver.tap(GameDriver.DOWN, 4); GameDriver.tap(GameDriver.SELECT); p("exit page");
        GameDriver.tap(GameDriver.DOWN); p("down on exit page");
        GameDriver.tap(GameDriver.SELECT); p("edition");
        GameDriver.tap(GameDriver.DOWN); p("female");
        GameDriver.tap(GameDriver.SELECT); p("offer");
        GameDriver.tap(GameDriver.SOFT_RIGHT); p("back from offer");
        GameDriver.tap(GameDriver.SELECT); p("edition again");
        GameDriver.tap(GameDriver.DOWN); p("male");
        GameDriver.tap(GameDriver.SELECT); p("newgame");
        GameDriver.waitForState(3, 30000);
        p("map"); System.out.println("levelIndex=" + i("levelIndex") + " saveSlot=" + GameDriver.get("GameScreen","saveSlot"));
        GameDriver.frames(20);
        p("map later");
        System.out.println(GameDriver.log());
    }
}
