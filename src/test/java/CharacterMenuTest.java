import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The character menu (right soft key on the map): the status/equipment page, the bag, the skill
 * list and the acupoints (冲穴), played by keys from the map of a new game.
 */
public class CharacterMenuTest {
    private static final int SELECT = GameDriver.SELECT, BACK = GameDriver.SOFT_RIGHT;
    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT;
    /**
     * Tests share one game: the new game and its opening script are played only once for the
     * class.
     */
    private static boolean onMap;

    /** A new game, through its opening script, to the map. */
    private static void toMap() {
        if (!onMap) {
            GameDriver.toMainMenu();
            GameDriver.tap(SELECT);
            GameDriver.frames(3);
            GameDriver.tap(SELECT);
            GameDriver.untilMap();
            onMap = true;
        }
        // after a failed test: back out of the menu
        for (int i = 0; i < 8 && GameDriver.state() == 8; i++) {
            GameDriver.tap(BACK);
        }
        GameDriver.waitForState(3, 5000);
    }

    private static Object screen() {
        return GameDriver.screen();
    }

    private static int screenInt(String field) {
        return GameDriver.intOf(screen(), field);
    }

    private static Object player() {
        return GameDriver.get("Player", "instance");
    }

    private static Object member(int i) {
        return ((Object[]) GameDriver.get(player(), "members"))[i];
    }

    private static int[] stats(Object c) {
        // A copy, so a snapshot taken before an action keeps its old values.
        return ((int[]) GameDriver.get(c, "stats")).clone();
    }

    private static short[] shorts(Object o, String field) {
        return ((short[]) GameDriver.get(o, field)).clone();
    }

    /**
     * ids and counts are parallel arrays on the player; an absent id counts as 0.
     */
    private static int count(String ids, String counts, int id) {
        short[] idList = (short[]) GameDriver.get(player(), ids);
        for (int i = 0; i < idList.length; i++) {
            if (idList[i] == id) {
                return ((int[]) GameDriver.get(player(), counts))[i];
            }
        }
        return 0;
    }

    private static int items(int id) {
        return count("itemIds", "itemCounts", id);
    }

    private static int equips(int id) {
        return count("equipIds", "equipCounts", id);
    }

    private static int money() {
        return GameDriver.intOf(player(), "money");
    }

    private static int budget() {
        // budget holds the 逆天丹 that opening an acupoint costs.
        return GameDriver.intOf("GameScreen", "budget");
    }

    private static Object table(String type, int id) {
        return ((Object[]) GameDriver.get(type, "all"))[id];
    }

    private static int[] values(String type, int id) {
        return (int[]) GameDriver.get(table(type, id), "values");
    }

    private static String message() {
        return (String) GameDriver.get(screen(), "statusMessage");
    }

    private static void key(int key) {
        GameDriver.tap(key);
    }

    private static void key(int key, int times) {
        GameDriver.tap(key, times);
    }

    /** Right soft key on the map: the character menu's page grid. */
    private static void openMenu() {
        key(BACK);
        // learnProgress is 0 on the page grid and 1 inside a page.
        GameDriver.waitFor("the character menu", () -> GameDriver.state() == 8 && screenInt("learnProgress") == 0, 5000);
    }

    /** Moves the grid's cursor down or up to page and opens it. */
    private static void openPage(int page) {
        // learnResult is the grid's cursor; nine moves is the cap.
        for (int i = 0; i < 9 && screenInt("learnResult") != page; i++) {
            key(screenInt("learnResult") < page ? DOWN : UP);
        }
        assertEquals(page, screenInt("learnResult"));
        key(SELECT);
        assertEquals("page " + page + " is open", 1, screenInt("learnProgress"));
    }

    /** The right soft key from a page's first view: back on the grid. */
    private static void backToGrid() {
        key(BACK);
        assertEquals("back on the page grid", 0, screenInt("learnProgress"));
        assertEquals(8, GameDriver.state());
    }

    private static void leaveMenu() {
        key(BACK);
        GameDriver.waitForState(3, 5000);
    }

    /** Moves the bag's cursor onto the entry of the current tab with that id. */
    private static void bagSelect(int id) {
        Object[] entries = (Object[]) GameDriver.get(screen(), "entries");
        int row = -1;
        for (int i = 0; i < entries.length; i++) {
            if (GameDriver.intOf(entries[i], "id") == id) {
                row = i;
            }
        }
        assertTrue("item " + id + " is listed", row >= 0);
        key(UP, entries.length);
        key(DOWN, row);
        assertEquals(row, screenInt("selIndex"));
    }

    /** Status page, slot list open: moves the cursor onto the piece with that id. */
    private static void slotListSelect(int id) {
        Object[] entries = (Object[]) GameDriver.get(screen(), "entries");
        // pendingList holds, for each row of the slot list, the index of its piece in entries.
        Vector<?> rows = (Vector<?>) GameDriver.get(screen(), "pendingList");
        int row = -1;
        for (int r = 0; r < rows.size(); r++) {
            if (GameDriver.intOf(entries[(Integer) rows.get(r)], "id") == id) {
                row = r;
            }
        }
        assertTrue("piece " + id + " is listed", row >= 0);
        // The list's cursor starts on row 0.
        key(DOWN, row);
        assertEquals(row, screenInt("cursorIndex"));
    }

    /** Acupoint page: confirm, watch the progress bar, and wait for the result. */
    private static void breakThrough() {
        key(SELECT);
        // pendingAction: 0 none, 1 the confirm prompt, 3 the result, 4 the SMS offer.
        assertEquals("确认冲穴？", 1, screenInt("pendingAction"));
        key(SELECT);
        GameDriver.waitFor("the breakthrough result", () -> screenInt("pendingAction") == 3, 10000);
    }

    @Test
    public void eachPageOpensMovesActsAndGoesBack() {
        toMap();
        Object hero = member(0);
        // from play: a wounded hero, a weapon and a skill book found, 逆天丹 bought
        GameDriver.set(hero, "hp", 50);
        GameDriver.call(player(), "addEquip", 48, 1);
        GameDriver.call(player(), "addItem", 0, 1);
        // budget is a short field, hence the cast.
        GameDriver.set("GameScreen", "budget", (short) 3);
        int[] before = stats(hero);
        // equipped[0] is the weapon slot.
        short oldWeapon = shorts(hero, "equipped")[0];
        int potions = items(109);

        openMenu();
        // status page: slot list, choose 轩辕剑 for the weapon slot, confirm
        openPage(0);
        // moveCount tracks the status page's depth: 0 view, 1 slot choice, 2 slot list, 3 confirm.
        assertEquals(0, screenInt("moveCount"));
        key(SELECT);
        assertEquals(1, screenInt("moveCount"));
        // Three ups reach the weapon slot, which tabIndex numbers 0.
        key(UP, 3);
        key(DOWN);
        assertEquals(1, screenInt("tabIndex"));
        key(UP);
        assertEquals(0, screenInt("tabIndex"));
        key(SELECT);
        assertEquals(2, screenInt("moveCount"));
        slotListSelect(48);
        key(SELECT);
        assertEquals(3, screenInt("moveCount"));
        key(SELECT);
        assertEquals("装备成功！", message());
        assertEquals(48, shorts(hero, "equipped")[0]);
        assertEquals(0, equips(48));
        assertEquals("the old weapon goes back into the bag", 1, equips(oldWeapon));
        key(SELECT);
        assertEquals(0, screenInt("moveCount"));
        backToGrid();

        // bag: a potion on the hero, the skill book on the hero, then sell the old weapon
        openPage(1);
        // The bag tab in mainIndex: 0 equipment, 1 books, 2 medicines, 3 quest items.
        key(RIGHT, 2);
        assertEquals(2, screenInt("mainIndex"));
        bagSelect(109);
        key(SELECT);
        key(SELECT);
        // tempIndex 3 is the target choice, 4 the sell panel, 0 the list.
        assertEquals("target choice", 3, screenInt("tempIndex"));
        key(SELECT);
        assertEquals("物品使用成功", message());
        assertEquals(GameDriver.intOf(hero, "hp"), stats(hero)[5]);
        assertEquals(potions - 1, items(109));
        key(SELECT);
        key(RIGHT);
        assertEquals(1, screenInt("mainIndex"));
        bagSelect(0);
        key(SELECT);
        key(SELECT);
        key(SELECT);
        assertEquals("学会天池穴一重", message());
        assertEquals(0, items(0));
        key(SELECT);
        assertEquals(0, screenInt("mainIndex"));
        int money = money();
        bagSelect(oldWeapon);
        key(SELECT);
        key(DOWN);
        key(SELECT);
        assertEquals("sell panel", 4, screenInt("tempIndex"));
        key(SELECT);
        assertEquals("出售成功", message());
        // The sale price is the piece's extraValue.
        assertEquals(money + GameDriver.intOf(table("ItemDef2", oldWeapon), "extraValue"), money());
        assertEquals(0, equips(oldWeapon));
        key(SELECT);
        backToGrid();

        // skill list: the new skill is listed after the first
        openPage(2);
        short[] skills = shorts(hero, "skillIds");
        assertEquals(0, skills[skills.length - 1]);
        key(DOWN, skills.length - 1);
        assertEquals(skills.length - 1, screenInt("pageIndex"));
        backToGrid();

        // acupoints: next point, open its next level for its 逆天丹
        openPage(3);
        int point = GameDriver.intOf("GameScreen", "frame");
        key(DOWN);
        // Six acupoints, the cursor wrapping: from 5, down goes to 0.
        point = (point + 1) % 6;
        assertEquals(point, GameDriver.intOf("GameScreen", "frame"));
        int level = shorts(hero, "skillLevels")[point];
        // skillTable[point][level] is the skill that opening the point's next level grants.
        int skill = ((short[][]) GameDriver.get("GameUtil", "skillTable"))[point][level];
        breakThrough();
        assertEquals(1, GameDriver.intOf(screen(), "purchaseResult"));
        // Three 逆天丹 minus that skill's extraValue.
        assertEquals(3 - GameDriver.intOf(table("ItemCatalog", skill), "extraValue"), budget());
        assertEquals(level + 1, shorts(hero, "skillLevels")[point]);
        key(SELECT);
        assertEquals(0, screenInt("pendingAction"));
        backToGrid();

        // the status page shows the new weapon and the opened acupoint
        openPage(0);
        Object shown = ((Object[]) GameDriver.get(screen(), "characters"))[0];
        assertTrue(shown == hero);
        int[] expected = new int[6];
        for (int i = 0; i < 6; i++) {
            // Each of the six stats loses the old weapon's value and gains the new weapon's and
            // the skill's. Lost HP does not count, since stats[5] is the maximum.
            expected[i] = before[i] - values("ItemDef2", oldWeapon)[i] + values("ItemDef2", 48)[i] + values("Skill", skill)[i];
        }
        assertArrayEquals(expected, stats(shown));
        backToGrid();
        leaveMenu();
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void refusedActionsShowTheirMessageAndChangeNothing() {
        toMap();
        Object hero = member(0);
        // 铁剑 needs level 5, 玉女剑 is 林婉儿's own; 玉佩 is a quest item; no 逆天丹 left
        GameDriver.call(player(), "addEquip", 10, 1);
        GameDriver.call(player(), "addEquip", 49, 1);
        GameDriver.call(player(), "addItem", 108, 1);
        GameDriver.set("GameScreen", "budget", (short) 0);
        int[] stats = stats(hero);
        short[] equipped = shorts(hero, "equipped");
        short[] levels = shorts(hero, "skillLevels");
        int money = money();

        openMenu();
        openPage(0);
        key(SELECT);
        // Three ups reach the weapon slot from any slot.
        key(UP, 3);
        key(SELECT);
        slotListSelect(10);
        key(SELECT);
        key(SELECT);
        assertEquals("角色级别不够！", message());
        key(SELECT);
        backToGrid();

        openPage(1);
        bagSelect(49);
        key(SELECT);
        key(SELECT);
        key(SELECT);
        assertEquals("专属物品！", message());
        key(SELECT);
        // LEFT from the first tab wraps to the quest tab.
        key(LEFT);
        assertEquals(3, screenInt("mainIndex"));
        bagSelect(108);
        key(SELECT);
        assertEquals("无法使用和出售任务物品", message());
        key(SELECT);
        assertEquals("back to the list", 0, screenInt("tempIndex"));
        backToGrid();

        openPage(3);
        breakThrough();
        assertEquals("逆天丹不足", 2, GameDriver.intOf(screen(), "purchaseResult"));
        key(SELECT);
        assertEquals("the SMS offer", 4, screenInt("pendingAction"));
        // The right soft key closes the SMS offer without a purchase.
        key(BACK);
        assertEquals(0, screenInt("pendingAction"));
        backToGrid();
        leaveMenu();

        // Every refusal left bag, money, 逆天丹, equipment, acupoints and stats as they were.
        assertEquals(1, equips(10));
        assertEquals(1, equips(49));
        assertEquals(1, items(108));
        assertEquals(money, money());
        assertEquals(0, budget());
        assertArrayEquals(equipped, shorts(hero, "equipped"));
        assertArrayEquals(levels, shorts(hero, "skillLevels"));
        assertArrayEquals(stats, stats(hero));
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void bagAndAcupointsActOnTheChosenMember() {
        toMap();
        // from play: 林婉儿 joined, both wounded, a skill book, a 九转还魂丹 and one 逆天丹
        GameDriver.call(player(), "addMember", 1);
        Object hero = member(0), second = member(1);
        GameDriver.set(hero, "hp", 20);
        GameDriver.set(second, "hp", 20);
        GameDriver.call(player(), "addItem", 1, 1);
        GameDriver.call(player(), "addItem", 110, 1);
        GameDriver.set("GameScreen", "budget", (short) 1);
        short[] heroSkills = shorts(hero, "skillIds");
        short[] heroLevels = shorts(hero, "skillLevels");

        openMenu();
        // the bag left on its last tab opens again on the first
        openPage(1);
        // LEFT from the first tab wraps to the last.
        key(LEFT);
        assertEquals(3, screenInt("mainIndex"));
        backToGrid();
        openPage(1);
        assertEquals(0, screenInt("mainIndex"));
        key(RIGHT);
        // the target list follows the tab shown (it records the chosen member only off the
        // equipment tab)
        assertEquals(1, GameDriver.intOf("GameScreen", "mode"));
        bagSelect(1);
        key(SELECT);
        key(SELECT);
        // down and select in the same frame: the book goes to the member the cursor moved to
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(DOWN);
        keys.keyPressed(SELECT);
        GameDriver.frames(2);
        keys.keyReleased(DOWN);
        keys.keyReleased(SELECT);
        GameDriver.frames(2);
        // The cursor moved before the select took effect, so member 1 is the target.
        assertEquals(1, screenInt("charIndex"));
        assertEquals("学会天池穴二重", message());
        short[] learned = shorts(second, "skillIds");
        assertEquals("林婉儿 learns it", 1, learned[learned.length - 1]);
        assertArrayEquals(heroSkills, shorts(hero, "skillIds"));
        key(SELECT);

        key(RIGHT, 2);
        bagSelect(110);
        key(SELECT);
        key(SELECT);
        // 九转还魂丹 acts on the whole party, so no target is chosen.
        assertEquals("物品全体使用成功", message());
        assertEquals(0, items(110));
        assertEquals(stats(hero)[5], GameDriver.intOf(hero, "hp"));
        assertEquals(stats(second)[5], GameDriver.intOf(second, "hp"));
        key(SELECT);
        backToGrid();

        // acupoints: the right key shows 林婉儿, and her point opens
        openPage(3);
        // On the acupoint page, RIGHT shows the next member.
        key(RIGHT);
        assertTrue(((Object[]) GameDriver.get(screen(), "characters"))[0] == second);
        int point = GameDriver.intOf("GameScreen", "frame");
        short[] levels = shorts(second, "skillLevels");
        breakThrough();
        assertEquals(1, GameDriver.intOf(screen(), "purchaseResult"));
        assertEquals(levels[point] + 1, shorts(second, "skillLevels")[point]);
        assertArrayEquals(heroLevels, shorts(hero, "skillLevels"));
        // The one 逆天丹 is spent.
        assertEquals(0, budget());
        key(SELECT);
        backToGrid();
        leaveMenu();
        GameDriver.assertNoImageErrors();
    }
}
