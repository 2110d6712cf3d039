/*
 * Plays one running game by key presses and reads game fields by name through GameDriver to check
 * the village's scripted scenes and its shops. The tests share that game, and each begins where
 * the one before left the hero, so their name order matters. walk holds a direction key until the
 * hero reaches a spot or a scene opens, tapUntil presses a key until a condition holds, and fight
 * pages through a battle until it ends. Smaller helpers read the hero's position, the scene's
 * sub-state, the shop mode, script variables, bag counts and shop prices.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Scripted scenes (Constants, /r.bin, GameScreen state 9) and the shop (screenId 3), played in
 * the village of a new game: the 村长 (talk, yes/no prompt, gifts), the 店主 (the shop), the
 * 守卫 (scripted battle) and the 铁匠 (the equipment shop). The tests run in order on one game;
 * each starts on the map where the one before left the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * Indices into the script variables that var() reads; the tests expect 0 before a scene is
     * done and 1 after it, and HINT ends at 3.
     */
    private static final int ELDER_DONE = 10, GUARD_DONE = 15, BATTLE_RESULT = 16, HINT = 7;
    private static final int ITEM = 109; // 金创药, first in the village shop's list
    private static final int SWORD = 10; // 铁剑, first in the 铁匠's list

    @Test
    public void a_talkPromptAndGifts() {
        // Two SELECTs from the main menu start a new game, whose opening scene runs in state 9;
        // one more SELECT ends it on the map (state 3).
        GameDriver.toMainMenu();
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitForState(9, 20000);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitForState(3, 5000);

        // The left walk also stops when the state leaves 3, because a walk that overshot row 88
        // runs into the 村长 before reaching column 104.
        walk(GameDriver.UP, () -> heroY() <= 88);
        // (a walk that overshoots row 88 meets the 村长 on the way left)
        walk(GameDriver.LEFT, () -> heroX() <= 104 || GameDriver.state() != 3);
        walk(GameDriver.UP, () -> GameDriver.state() != 3);
        // Sub-state 4 is a talk page, 2 the next page and 25 the yes/no prompt.
        assertEquals(4, subState());
        assertEquals("村长", GameDriver.get(GameDriver.screen(), "pageTitle"));
        // Ten idle frames leave the sub-state at 4, so the page only moves on when a key is
        // pressed.
        GameDriver.frames(10);
        assertEquals("the page waits for a key", 4, subState());
        tapUntil(GameDriver.SELECT, () -> subState() == 2);
        tapUntil(GameDriver.SELECT, () -> subState() == 25);
        // the question's (smoothed) strokes are as light as the panel's text colour 0xffff66
        GameDriver.waitFor("the question in the panel's text colour", () -> {
            for (int x = 44; x < 132; x++) {
                // Shifting right by 16 drops the green and blue bytes, so the text colour 0xffff66
                // leaves 0xff, which is above 0xcc.
                if (MapTest.pixel(x, 60) >> 16 > 0xcc) {
                    return true;
                }
            }
            return false;
        }, 2000);

        Object screen = GameDriver.screen();
        Object player = GameDriver.get(screen, "player");
        Object hero = members()[0];
        int money = GameDriver.intOf(player, "money");
        // budget is the 逆天丹 count; the gift adds 10 to it.
        int pills = GameDriver.intOf("GameScreen", "budget");
        int exp = GameDriver.intOf(hero, "exp");

        // no: the script takes the other branch and gives nothing
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        assertEquals(4, subState());
        assertTrue(((String[]) GameDriver.get(screen, "body"))[0].startsWith("也罢"));
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitForState(3, 5000);
        assertEquals(money, GameDriver.intOf(player, "money"));
        assertEquals(pills, GameDriver.intOf("GameScreen", "budget"));
        assertEquals(exp, GameDriver.intOf(hero, "exp"));
        assertEquals(0, var(ELDER_DONE));

        // yes: the gifts, each with its message
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(9, GameDriver.state());
        tapUntil(GameDriver.SELECT, () -> subState() == 25);
        GameDriver.tap(GameDriver.SELECT);
        // The three gift messages appear one after another in message3, so these waits must stay
        // in this order.
        GameDriver.waitFor("the experience message",
                () -> subState() == 3 && "全体获取100经验".equals(GameDriver.get(screen, "message3")), 3000);
        GameDriver.waitFor("the money message",
                () -> subState() == 3 && "恭喜获取500金钱".equals(GameDriver.get(screen, "message3")), 3000);
        GameDriver.waitFor("the 逆天丹 message",
                () -> subState() == 3 && "获得逆天丹10颗".equals(GameDriver.get(screen, "message3")), 3000);
        GameDriver.waitForState(3, 5000);
        assertEquals(money + 500, GameDriver.intOf(player, "money"));
        assertEquals(pills + 10, GameDriver.intOf("GameScreen", "budget"));
        assertEquals(exp + 100, GameDriver.intOf(hero, "exp"));
        assertEquals(1, var(ELDER_DONE));

        // the character menu's status page shows the new experience
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(8, GameDriver.state());
        assertEquals(2, GameDriver.intOf(screen, "screenId"));
        assertEquals(1, GameDriver.intOf(screen, "learnProgress"));
        assertEquals(0, GameDriver.intOf(screen, "learnResult"));
        Object shown = ((Object[]) GameDriver.get(screen, "characters"))[0];
        assertEquals(exp + 100, GameDriver.intOf(shown, "exp"));
        // Two backs lead from the status page to the map.
        GameDriver.tap(GameDriver.SOFT_RIGHT, 2);
        GameDriver.waitForState(3, 5000);
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void b_shopkeeperSellsAnItem() {
        // Back down to row 88, then east to the 店主's column and up into him.
        walk(GameDriver.DOWN, () -> heroY() >= 88);
        walk(GameDriver.RIGHT, () -> heroX() >= 264);
        walk(GameDriver.UP, () -> GameDriver.state() != 3);
        assertEquals(2, subState());
        Object screen = GameDriver.screen();
        Object player = GameDriver.get(screen, "player");
        int money = GameDriver.intOf(player, "money");
        int count = itemCount(ITEM);

        // Each SELECT in the shop moves the mode on: 0, 1, 2, then 5, where the quantity is chosen
        // and buyCount starts at 1.
        tapUntil(GameDriver.SELECT, () -> GameDriver.state() == 8);
        assertEquals(3, GameDriver.intOf(screen, "screenId"));
        assertEquals(0, shopMode());
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(1, shopMode());
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(2, shopMode());
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(5, shopMode());
        assertEquals(1, GameDriver.intOf(screen, "buyCount"));
        GameDriver.tap(GameDriver.UP); // held over a few frames, it may count up more than once
        int bought = GameDriver.intOf(screen, "buyCount");
        assertTrue(bought > 1);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(6, shopMode());
        assertEquals("购买成功", GameDriver.get(screen, "statusText"));
        // For example, 3 bought at a price of 40 take 120 from the money.
        assertEquals(money - bought * price("ItemCatalog", ITEM), GameDriver.intOf(player, "money"));
        assertEquals(count + bought, itemCount(ITEM));

        // SOFT_RIGHT on the result returns to mode 1, and two more backs lead to the map.
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        assertEquals(1, shopMode());
        GameDriver.tap(GameDriver.SOFT_RIGHT, 2);
        GameDriver.waitForState(3, 5000);
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void c_shopRefusesWhatCannotBeBought() {
        Object screen = GameDriver.screen();
        Object player = GameDriver.get(screen, "player");
        // The hero still faces the 店主 from the last test, so SELECT opens his talk again.
        GameDriver.tap(GameDriver.SELECT);
        tapUntil(GameDriver.SELECT, () -> GameDriver.state() == 8);
        GameDriver.tap(GameDriver.SELECT, 3);
        assertEquals(5, shopMode());
        int money = GameDriver.intOf(player, "money");
        int count = itemCount(ITEM);

        // more than the money pays for; the offered SMS for money fails (no test sets it to succeed)
        while (GameDriver.intOf(screen, "buyCount") * price("ItemCatalog", ITEM) <= money) {
            GameDriver.tap(GameDriver.UP);
        }
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(6, shopMode());
        assertEquals("您的金钱不足", GameDriver.get(screen, "statusText"));
        // Mode 7 offers the SMS for money; sending it fails and leads back to mode 5 with nothing
        // spent.
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(7, shopMode());
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("短信发送失败", GameDriver.get(screen, "statusText"));
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(5, shopMode());
        assertEquals(money, GameDriver.intOf(player, "money"));
        assertEquals(count, itemCount(ITEM));

        // a full stack (99, reached by long play) cannot take more
        int[] counts = (int[]) GameDriver.get(player, "itemCounts");
        counts[indexOf(ITEM)] = 99;
        // Back to mode 2, where a SELECT tries to buy the item again and gets the full-stack
        // refusal in mode 6.
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        assertEquals(2, shopMode());
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(6, shopMode());
        assertEquals("该物品数量已满", GameDriver.get(screen, "statusText"));
        assertEquals(money, GameDriver.intOf(player, "money"));
        assertEquals(99, itemCount(ITEM));
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(1, shopMode());
        GameDriver.tap(GameDriver.SOFT_RIGHT, 2);
        GameDriver.waitForState(3, 5000);
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void d_scriptedBattleResultSteersTheScene() {
        Object screen = GameDriver.screen();
        // East to column 280, then down into the 守卫.
        walk(GameDriver.RIGHT, () -> heroX() >= 280);
        walk(GameDriver.DOWN, () -> GameDriver.state() != 3);
        assertEquals("守卫", GameDriver.get(screen, "pageTitle"));

        // a new game's lone hero loses to the guard's troop; the scene goes on in its lost branch
        fight();
        GameDriver.waitFor("the guard's words after a lost battle", () -> subState() == 3
                && "守卫：火候未到，再练练吧。".equals(GameDriver.get(screen, "message3")), 5000);
        // BATTLE_RESULT 1 marks a lost battle and 0 a won one; the scene chooses its branch from
        // it.
        assertEquals(1, var(BATTLE_RESULT));
        Object hero = members()[0];
        // After the loss, hp must be back at stats[5].
        assertEquals("op 48 gets the party up", ((int[]) GameDriver.get(hero, "stats"))[5], GameDriver.intOf(hero, "hp"));
        GameDriver.waitForState(3, 5000);
        assertEquals(0, var(GUARD_DONE));

        // a party that has played long enough wins, and the scene takes the won branch
        Object[] members = members();
        // memberCount is read again on each pass, so only the members in the party are raised.
        for (int i = 0; i < GameDriver.intOf(GameDriver.get(screen, "player"), "memberCount"); i++) {
            GameDriver.set(members[i], "exp", 20000);
            GameDriver.call(members[i], "refresh");
        }
        // GUARD_DONE is still 0, so SELECT starts the guard's scene and battle again.
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("守卫", GameDriver.get(screen, "pageTitle"));
        fight();
        GameDriver.waitFor("the guard's page after a won battle", () -> subState() == 4
                && ((String[]) GameDriver.get(screen, "body"))[0].startsWith("好身手"), 5000);
        assertEquals(0, var(BATTLE_RESULT));
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitForState(3, 5000);
        assertEquals(1, var(GUARD_DONE));
        assertEquals(3, var(HINT));

        // once passed, the guard only talks
        int battles = GameDriver.intOf("GameScreen", "coins");
        GameDriver.tap(GameDriver.SELECT);
        // Sub-state 2 is a plain talk page, shown instead of the battle scene.
        assertEquals(2, subState());
        tapUntil(GameDriver.SELECT, () -> GameDriver.state() == 3);
        assertEquals(battles, GameDriver.intOf("GameScreen", "coins"));
        assertNull(GameDriver.get(screen, "battle"));
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void e_blacksmithSellsEquipment() {
        Object screen = GameDriver.screen();
        Object player = GameDriver.get(screen, "player");
        // North to row 88, west to the 铁匠's column, then up into him.
        walk(GameDriver.UP, () -> heroY() <= 88);
        walk(GameDriver.LEFT, () -> heroX() <= 232);
        walk(GameDriver.UP, () -> GameDriver.state() != 3);
        assertEquals(2, subState());
        int money = GameDriver.intOf(player, "money");

        tapUntil(GameDriver.SELECT, () -> GameDriver.state() == 8);
        assertEquals(3, GameDriver.intOf(screen, "screenId"));
        // Three SELECTs reach mode 5; one more buys a single sword, since buyCount starts at 1.
        GameDriver.tap(GameDriver.SELECT, 3);
        assertEquals(5, shopMode());
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("购买成功", GameDriver.get(screen, "statusText"));
        assertEquals(money - price("ItemDef2", SWORD), GameDriver.intOf(player, "money"));
        // The bought sword is expected in the first equipment slot.
        assertEquals(SWORD, ((short[]) GameDriver.get(player, "equipIds"))[0]);
        // Three backs lead from the result to the map.
        GameDriver.tap(GameDriver.SOFT_RIGHT, 3);
        GameDriver.waitForState(3, 5000);
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void f_everyScriptMessageFitsItsBox() {
        Object font = GameDriver.get("GameCanvas", "font");
        int[][] ops = (int[][]) GameDriver.get("Constants", "ops");
        short[][][] args = (short[][][]) GameDriver.get("Constants", "args");
        java.util.Vector<?> strings = (java.util.Vector<?>) GameDriver.get("Constants", "strings");
        // Goes through every command of every script; op 3 shows a message, and its first argument
        // indexes the string table.
        for (int s = 0; s < ops.length; s++) {
            for (int c = 0; c < ops[s].length; c++) {
                if (ops[s][c] == 3) {
                    String text = (String) strings.elementAt(args[s][c][0]);
                    // drawMessageBox: 142 pixels less its 4-pixel frame on each side
                    assertTrue(text, (Integer) GameDriver.call(font, "stringWidth", text) <= 134);
                }
            }
        }
    }

    /** Turns the guard's page, then attacks until the battle has ended. */
    private static void fight() {
        // Sub-state 18 lasts as long as the battle; up to 300 SELECTs attack before the assert
        // gives up.
        tapUntil(GameDriver.SELECT, () -> subState() == 18);
        for (int i = 0; i < 300 && subState() == 18; i++) {
            GameDriver.tap(GameDriver.SELECT);
        }
        assertTrue("the battle ended", subState() != 18);
    }

    private static int heroX() {
        return GameDriver.intOf(GameDriver.get("Config", "hero"), "posX");
    }

    private static int heroY() {
        return GameDriver.intOf(GameDriver.get("Config", "hero"), "posY");
    }

    private static int subState() {
        // The scene's sub-state is kept in GameScreen.frameCounter.
        return GameDriver.intOf("GameScreen", "frameCounter");
    }

    private static int shopMode() {
        return GameDriver.intOf(GameDriver.screen(), "screenMode");
    }

    private static int var(int index) {
        // vars is a byte array, so each variable holds -128 to 127.
        return ((byte[]) GameDriver.get("Constants", "vars"))[index];
    }

    private static Object[] members() {
        return (Object[]) GameDriver.get(GameDriver.get(GameDriver.screen(), "player"), "members");
    }

    private static int indexOf(int item) {
        short[] ids = (short[]) GameDriver.get(GameDriver.get(GameDriver.screen(), "player"), "itemIds");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == item) {
                return i;
            }
        }
        // -1 means the bag holds none; itemCount turns that into 0.
        return -1;
    }

    private static int itemCount(int item) {
        int i = indexOf(item);
        return i < 0 ? 0 : ((int[]) GameDriver.get(GameDriver.get(GameDriver.screen(), "player"), "itemCounts"))[i];
    }

    /** The shop's price: the item's base value at the current price level. */
    private static int price(String table, int item) {
        Object def = ((Object[]) GameDriver.get(table, "all"))[item];
        int percent = ((int[]) GameDriver.get("GameUtil", "pricePercents"))[GameDriver.intOf("GameUtil", "priceLevel")];
        // Integer division truncates; a base value of 25 at 90 percent gives 2250 / 100 = 22.
        return GameDriver.intOf(def, "baseValue") * percent / 100;
    }

    private static void tapUntil(int key, GameDriver.Condition condition) {
        // The condition is checked before each tap, so none is sent if it already holds; after
        // eight taps, the last one gets up to a second to take effect.
        for (int i = 0; i < 8; i++) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // holds() may throw checked exceptions, which are wrapped so callers need no
                // throws clause.
                throw new RuntimeException(e);
            }
            GameDriver.tap(key);
        }
        GameDriver.waitFor("a key's result", condition, 1000);
    }

    /** Holds a direction key until the condition holds (checked more often than the game's frames). */
    private static void walk(int key, GameDriver.Condition condition) {
        // The key is pressed and held rather than tapped, so the hero walks on until the condition
        // holds.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            long end = System.currentTimeMillis() + 10000;
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    // AssertionError is not an Exception, so the catch below lets it through
                    // unwrapped.
                    throw new AssertionError("the walk did not arrive (hero at " + heroX() + ", " + heroY() + ")");
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Released in finally, so a failed walk does not leave the key held for the next test.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
        // Two frames let the game handle the release before the next step.
        GameDriver.frames(2);
    }
}
