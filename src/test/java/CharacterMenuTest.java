import static org.junit.Assert.*;
import org.junit.Test;

public class CharacterMenuTest {
    static final int SELECT = GameDriver.SELECT, BACK = GameDriver.SOFT_RIGHT;
    static Object gs() { return GameDriver.screen(); }
    static int gi(String f) { return GameDriver.intOf(gs(), f); }

    static void shot(String name) {
        try {
            Object img = GameDriver.get(GameDriver.get("GameCanvas", "instance"), "backBuffer");
            int[] rgb = new int[176 * 208];
            GameDriver.call(img, "getRGB", rgb, 0, 176, 0, 0, 176, 208);
            java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(176, 208, java.awt.image.BufferedImage.TYPE_INT_RGB);
            b.setRGB(0, 0, 176, 208, rgb, 0, 176);
            javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/menu1/" + name + ".png"));
        } catch (Exception e) { throw new RuntimeException(e); }
    }
    static void p(String s) { System.out.println("PROBE " + s + " | state " + GameDriver.state() + " lp " + gi("learnProgress") + " lr " + gi("learnResult") + " mc " + gi("moveCount") + " ti " + gi("tempIndex") + " mi " + gi("mainIndex")); }

    static void toMap() {
        GameDriver.toMainMenu();
        GameDriver.tap(SELECT);
        GameDriver.frames(3);
        GameDriver.tap(SELECT);
        for (int i = 0; i < 40 && GameDriver.state() != 3; i++) {
            GameDriver.frames(5);
            if (GameDriver.state() == 9) GameDriver.tap(SELECT);
        }
        GameDriver.waitForState(3, 5000);
    }

    @Test
    public void probe() {
        toMap();
        GameDriver.frames(5);
        shot("00map");
        GameDriver.tap(BACK);
        GameDriver.frames(5);
        p("menu"); shot("01menu");
        GameDriver.tap(SELECT); GameDriver.frames(3); p("page0"); shot("02status");
        GameDriver.tap(SELECT); GameDriver.frames(3); p("slots"); shot("03slots");
        GameDriver.tap(SELECT); GameDriver.frames(3); p("list"); shot("04list");
        GameDriver.tap(BACK); GameDriver.frames(3); p("back"); shot("05back");
        GameDriver.tap(BACK); GameDriver.frames(3); p("back"); shot("06back");
        GameDriver.tap(BACK); GameDriver.frames(3); p("back"); shot("07back");
        GameDriver.tap(GameDriver.DOWN); GameDriver.frames(3); p("down"); shot("08down");
        GameDriver.tap(SELECT); GameDriver.frames(3); p("bag"); shot("09bag");
        GameDriver.tap(GameDriver.RIGHT); GameDriver.frames(3); p("right"); shot("10bag");
        GameDriver.tap(GameDriver.RIGHT); GameDriver.frames(3); p("right"); shot("11bag");
        GameDriver.tap(GameDriver.RIGHT); GameDriver.frames(3); p("right"); shot("12bag");
        GameDriver.tap(BACK); GameDriver.frames(3); p("back"); shot("13back");
        GameDriver.tap(GameDriver.DOWN); GameDriver.frames(3);
        GameDriver.tap(SELECT); GameDriver.frames(3); p("skills"); shot("14skills");
        GameDriver.tap(BACK); GameDriver.frames(3); p("back"); shot("15back");
        GameDriver.tap(GameDriver.DOWN); GameDriver.frames(3);
        GameDriver.tap(SELECT); GameDriver.frames(3); p("acu"); shot("16acu");
        GameDriver.tap(BACK); GameDriver.frames(3); p("back"); shot("17back");
        GameDriver.tap(BACK); GameDriver.frames(3); p("back"); shot("18back");
        System.out.println(GameDriver.log());
    }
}
