import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Map exploration played by keys in one running game, in name order: a new game in the village
 * (map 2), its walls, the 路人, the way to the valley (map 3) and back, the menus and the story
 * hint; then the flying request in the valley; then a monster there. Layout: /m2, /s2, /m3 and
 * /s3 (Background, Dialog).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT;
    static final int SELECT = GameDriver.SELECT, MENU = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;

    /** The state the game was in when the last walk ended. */
    static int stateAfterWalk;

    static Object screen() {
        return GameDriver.screen();
    }

    static Object hero() {
        // Positions are read in pixels from Config.hero.
        return GameDriver.get("Config", "hero");
    }

    static int x() {
        return GameDriver.intOf(hero(), "posX");
    }

    static int y() {
        return GameDriver.intOf(hero(), "posY");
    }

    static Object dialog() {
        return GameDriver.get(screen(), "dialog");
    }

    static int mapId() {
        return GameDriver.intOf(dialog(), "mapId");
    }

    static Object actor(int index) {
        return ((Object[]) GameDriver.get(dialog(), "actors"))[index];
    }

    static int script() {
        return GameDriver.intOf("Constants", "current");
    }

    static boolean flag(Object target, String name) {
        return (Boolean) GameDriver.get(target, name);
    }

    static void onMap(int map) {
        // Waits for the map id as well, and 20 s allows for loading.
        GameDriver.waitFor("map " + map, () -> GameDriver.state() == 3 && mapId() == map, 20000);
    }

    /**
     * Holds a key on the map until done holds, the game leaves state 3, or the hero has not moved
     * for 1.5 s (a wall or an actor stops him); sets stateAfterWalk.
     */
    static void walk(int key, GameDriver.Condition done) {
        // The key is held for the whole walk and released in finally, so a failure never leaves it
        // down for the later tests in this JVM.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            long still = System.currentTimeMillis();
            int lastX = x(), lastY = y();
            // done is checked first, so a walk that is already done holds the key only for an
            // instant. Any movement restarts the 1.5 s timer.
            while (!done.holds() && GameDriver.state() == 3 && System.currentTimeMillis() - still < 1500) {
                if (x() != lastX || y() != lastY) {
                    lastX = x();
                    lastY = y();
                    still = System.currentTimeMillis();
                }
                Thread.sleep(1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
        // The first state other than 3 within 200 ms (a wandering monster may walk into him).
        stateAfterWalk = GameDriver.state();
        for (long end = System.currentTimeMillis() + 200; stateAfterWalk == 3 && System.currentTimeMillis() < end; ) {
            stateAfterWalk = GameDriver.state();
        }
    }

    /** Walks up or down to exactly row y (an overshoot of a step walks back). */
    static void walkToY(int target) {
        // At most eight walks; each one that overshoots is followed by one in the other direction.
        for (int i = 0; i < 8 && y() != target; i++) {
            if (y() < target) {
                walk(DOWN, () -> y() >= target);
            } else {
                walk(UP, () -> y() <= target);
            }
        }
        assertEquals(target, y());
    }

    /** Key 9, then the answer's message (state 17) until the map is back. */
    static void flyRequest(String message) {
        GameDriver.tap('9');
        // Waits for both the map and the message, since the answer shows in state 17 first.
        GameDriver.waitFor(message, () -> GameDriver.state() == 3 && message.equals(GameDriver.get(screen(), "message3")), 5000);
    }

    /** The colour of a pixel the game drew on the screen. */
    static int pixel(int x, int y) {
        Object image = GameDriver.get(GameDriver.get("GameCanvas", "instance"), "backBuffer");
        int[] rgb = new int[1];
        GameDriver.call(image, "getRGB", rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void a_newGameWalksTalksTeleportsAndOpensMenusAndHint() {
        GameDriver.toMainMenu();
        GameDriver.tap(SELECT);
        GameDriver.tap(SELECT);
        // The event tile under the start place runs the opening (script 9), which shows the map.
        GameDriver.waitFor("the opening in the village", () -> GameDriver.state() == 9 && mapId() == 2, 30000);
        assertEquals(9, script());
        assertEquals(168, x());
        assertEquals(200, y());
        GameDriver.tap(SELECT);
        onMap(2);
        assertFalse(flag(screen(), "paused"));
        // The camera is at (80, 48): the hero (chr0, blue) stands at screen (88, 160) on the grass.
        GameDriver.waitFor("the hero on the map", () -> pixel(88, 150) == 0x2050c0 && pixel(150, 150) == 0x4a9a3a, 3000);

        // The east wall (column 19) stops his 12-pixel footprint at x 298.
        walk(RIGHT, () -> false);
        assertEquals(3, GameDriver.state());
        assertEquals(298, x());
        assertEquals(200, y());

        // The road (row 10) ends in the exit tile (script 5), which loads the valley.
        walkToY(168);
        walk(RIGHT, () -> false);
        onMap(3);
        assertEquals(5, script());
        assertEquals(24, x());
        assertEquals(120, y());
        // The valley's exit tile (script 6) brings him back next to the village's exit.
        walk(LEFT, () -> false);
        onMap(2);
        assertEquals(6, script());
        assertEquals(296, x());
        assertEquals(168, y());

        // Walking into the 路人 (actor 1, at (120, 136)) stops at his footprint and starts script 1.
        walk(LEFT, () -> x() <= 120);
        walk(UP, () -> false);
        assertEquals(9, stateAfterWalk);
        assertEquals(148, y());
        assertEquals(1, script());
        // The index of the actor whose script runs.
        assertEquals(1, GameDriver.intOf("Config", "selectedIndex"));
        GameDriver.tap(BACK);
        GameDriver.waitForState(3, 20000);
        // Facing him, select starts it again.
        GameDriver.tap(SELECT);
        GameDriver.waitForState(9, 2000);
        assertEquals(1, script());
        GameDriver.tap(BACK);
        GameDriver.waitForState(3, 20000);

        // Left soft key: the system menu; right soft key: the character menu; back returns.
        GameDriver.tap(MENU);
        assertEquals(8, GameDriver.state());
        assertEquals(1, GameDriver.intOf(screen(), "screenId"));
        GameDriver.tap(BACK);
        GameDriver.waitForState(3, 2000);
        GameDriver.tap(BACK);
        assertEquals(8, GameDriver.state());
        assertEquals(2, GameDriver.intOf(screen(), "screenId"));
        GameDriver.tap(BACK);
        GameDriver.waitForState(3, 2000);

        // Key 7: the story hint of a new game (hint 1); the hero stays while it shows.
        GameDriver.tap('7');
        assertTrue(flag(screen(), "isPaused"));
        assertEquals("剧情提示", GameDriver.get(screen(), "pageTitle"));
        assertEquals("村长似乎有话要对你说", String.join("", (String[]) GameDriver.get(screen(), "body")));
        // A key pressed while the hint shows leaves y at 148.
        GameDriver.tap(DOWN);
        assertEquals(148, y());
        GameDriver.tap(SELECT);
        assertFalse(flag(screen(), "isPaused"));
        assertEquals(3, GameDriver.state());
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void b_flyingNeedsTheUnlockThenPassesWallsAndLandsOnlyOnFreeGround() {
        // Carries on from test a, on map 2 at y 148.
        onMap(2);
        // Before the unlock key 9 does nothing.
        GameDriver.tap('9');
        assertEquals(3, GameDriver.state());
        assertFalse(flag(screen(), "resultShown"));
        assertFalse(flag("Config", "flyMode"));

        // In the valley the character menu's flying page offers the unlock (script 8); declined,
        // nothing is bought and the map goes on.
        walkToY(168);
        walk(RIGHT, () -> false);
        onMap(3);
        GameDriver.tap(BACK);
        // BACK opens the character menu, and key 9 there opens its flying page.
        GameDriver.tap('9');
        GameDriver.waitFor("the unlock offer", () -> GameDriver.state() == 9 && script() == 8, 3000);
        GameDriver.tap(BACK);
        onMap(3);
        assertFalse(flag("GameScreen", "flyUnlocked"));
        walk(UP, () -> false);
        assertEquals(102, y()); // the pond (rows 4-5) stops him

        // What a bought unlock (script 8, op 40) leaves.
        GameDriver.set("GameScreen", "flyUnlocked", true);
        flyRequest("已使用驾雾腾云术");
        assertTrue(flag("Config", "flyMode"));
        // Flying passes the pond that stopped him at 102.
        walk(UP, () -> y() <= 84);
        assertTrue(y() < 96); // over the pond
        // Landing is refused over the pond, so fly mode stays on.
        flyRequest("无法降落此处");
        assertTrue(flag("Config", "flyMode"));
        // Back to free ground at y 120 or more, where landing is allowed.
        walk(DOWN, () -> y() >= 120);
        flyRequest("已停止驾雾腾云术");
        assertFalse(flag("Config", "flyMode"));
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void c_touchingAMonsterStartsTheBattleTransition() {
        onMap(3);
        Object wolf = actor(4); // the valley's 野狼, troop 1; it wanders near (104, 200)
        // Up to 40 walks: first to within 8 pixels of the wolf's row, then across toward it until
        // the rows drift apart. The loop ends once the map is left.
        for (int i = 0; i < 40 && GameDriver.state() == 3; i++) {
            int wy = GameDriver.intOf(wolf, "posY");
            if (Math.abs(wy - y()) >= 8) {
                walk(wy > y() ? DOWN : UP, () -> Math.abs(GameDriver.intOf(wolf, "posY") - y()) < 8);
            } else {
                int wx = GameDriver.intOf(wolf, "posX");
                walk(wx > x() ? RIGHT : LEFT, () -> Math.abs(GameDriver.intOf(wolf, "posY") - y()) >= 8);
            }
        }
        // State 15, the transition, must come first, then state 5.
        assertEquals(15, stateAfterWalk);
        GameDriver.waitForState(5, 3000);
        // eventIndex names the actor touched: the wolf, actor 4.
        assertEquals(4, GameDriver.intOf("Config", "eventIndex"));
        assertEquals(1, GameDriver.intOf(screen(), "level"));
        assertFalse(flag(wolf, "visible"));
        GameDriver.assertNoImageErrors();
    }
}
