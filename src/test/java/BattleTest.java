import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BattleTest {
    static void hold(int key, int frames) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        GameDriver.frames(frames);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        GameDriver.frames(2);
    }

    @Test
    public void explore() {
        GameDriver.toMainMenu();
        System.err.println("menuCol " + GameDriver.intOf(GameDriver.screen(), "menuCol"));
        GameDriver.tap(GameDriver.SELECT);
        System.err.println("page " + GameDriver.intOf(GameDriver.screen(), "bottomOffset"));
        GameDriver.tap(GameDriver.SELECT);
        for (int i = 0; i < 40; i++) {
            GameDriver.frames(2);
            System.err.println("state " + GameDriver.state() + " fc " + GameDriver.get("GameScreen", "frameCounter"));
            if (GameDriver.state() == 3) break;
        }
        GameDriver.frames(5);
        for (int i = 0; i < 10 && GameDriver.state() != 3; i++) { GameDriver.tap(GameDriver.SELECT); System.err.println("state " + GameDriver.state()); }
        Object hero = GameDriver.get("Config", "hero");
        System.err.println("hero " + GameDriver.get(hero, "posX") + "," + GameDriver.get(hero, "posY"));
        for (int i = 0; i < 30 && GameDriver.state() == 3; i++) {
            hold(GameDriver.LEFT, 3);
            System.err.println("state " + GameDriver.state() + " hero " + GameDriver.get(hero, "posX") + "," + GameDriver.get(hero, "posY"));
        }
        for (int i = 0; i < 40; i++) {
            GameDriver.frames(2);
            System.err.println("state " + GameDriver.state() + " battle " + GameDriver.get(GameDriver.screen(), "battle"));
            Object b = GameDriver.get(GameDriver.screen(), "battle");
            if (b != null && GameDriver.intOf("GameScreen", "animFrame2") == 8) break;
        }
        Object b = GameDriver.get(GameDriver.screen(), "battle");
        for (int i = 0; i < 60 && GameDriver.get(GameDriver.screen(), "battle") != null; i++) {
            System.err.println("phase " + GameDriver.get(b, "phase") + " actor " + GameDriver.get(b, "actor") + " msg " + GameDriver.get(b, "message") + " hint " + GameDriver.get(b, "hint") + " wait " + GameDriver.get(b, "wait") + " end " + java.util.Arrays.toString((Object[]) GameDriver.get(b, "endLines")));
            GameDriver.tap(GameDriver.SELECT);
        }
        System.err.println("state " + GameDriver.state());
        Object m = ((Object[]) GameDriver.get(GameDriver.get(GameDriver.screen(), "player"), "members"))[0];
        System.err.println("exp " + GameDriver.get(m, "exp") + " level " + GameDriver.get(m, "level") + " hp " + GameDriver.get(m, "hp") + " money " + GameDriver.get(GameDriver.get(GameDriver.screen(), "player"), "money") + " coins " + GameDriver.get("GameScreen", "coins") + " " + GameDriver.get("GameScreen", "agilityStat") + " coins2 " + GameDriver.get("GameScreen", "coins2"));
        System.err.println(GameDriver.log());
    }
}
