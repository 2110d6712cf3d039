/*
 * Drives a running game by key taps and checks its menus by reading the game's fields through
 * reflection. A class-level setup starts a new game with music on and plays through the opening to
 * the map, and each test opens a character-menu page or the system menu from there. The tests
 * share one game and run in name order, so state carries over: the forge count left by the first
 * test appears in the achievement text, and the pill budget is set again before each test that
 * spends it. Helpers read the player's parallel id and count arrays, sum experience across levels
 * and sample the back buffer's pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The character menu's forge, achievements, lucky wheel and story hint pages, and the system
 * menu (its SMS rows only as far as opening their offer). Played from the map of a new game whose
 * player answered yes to music. The tests run in name order; each starts and ends on the map,
 * except the last, which goes back to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /**
     * The right soft key acts as back throughout; the keys are the negative codes GameDriver
     * forwards to the emulator's display.
     */
    static final int SELECT = GameDriver.SELECT, BACK = GameDriver.SOFT_RIGHT, DOWN = GameDriver.DOWN, UP = GameDriver.UP;

    static Object screen() {
        return GameDriver.screen();
    }

    static int screenInt(String field) {
        return GameDriver.intOf(screen(), field);
    }

    static Object player() {
        return GameDriver.get("Player", "instance");
    }

    static int budget() {
        return GameDriver.intOf("GameScreen", "budget");
    }

    static void setBudget(int pills) {
        // budget is a static short, so the value is boxed as a Short: reflective Field.set only
        // widens, and an Integer would be refused for a short field.
        GameDriver.set("GameScreen", "budget", (short) pills);
    }

    /**
     * Looks id up in the player's id array and returns the count at the same index in the parallel
     * count array, or 0 when the id is absent; only the first match is used.
     */
    static int count(String ids, String counts, int id) {
        short[] idList = (short[]) GameDriver.get(player(), ids);
        for (int i = 0; i < idList.length; i++) {
            if (idList[i] == id) {
                return ((int[]) GameDriver.get(player(), counts))[i];
            }
        }
        return 0;
    }

    static int equipCount(int id) {
        return count("equipIds", "equipCounts", id);
    }

    /** Experience gathered since level 1 (exp counts only the current level's part). */
    static int totalExp(Object member) {
        int[] table = (int[]) GameDriver.get("GameUtil", "expTable");
        int total = GameDriver.intOf(member, "exp");
        // Adds expTable[l] for each l below the level: a member at level 2 with exp 30 totals
        // expTable[0] + expTable[1] + 30.
        for (int l = 0; l < GameDriver.intOf(member, "level"); l++) {
            total += table[l];
        }
        return total;
    }

    @BeforeClass
    public static void newGameOnTheMap() {
        GameDriver.start();
        GameDriver.waitForState(14, 20000);
        // GameDriver.toMainMenu answers no with the right soft key; select answers yes here, which
        // the settings check in the last test reads back as soundAvailable.
        GameDriver.tap(SELECT); // music: yes
        GameDriver.waitForState(13, 20000);
        GameDriver.waitFor("the cover page", () -> screenInt("bottomOffset") == 1, 5000);
        GameDriver.tap(SELECT);
        GameDriver.waitFor("the main menu", () -> screenInt("bottomOffset") == 2, 5000);
        GameDriver.tap(SELECT); // new game
        GameDriver.tap(SELECT); // first edition
        // Each pass taps select and waits; up to 60 passes are tried before the assertion below
        // fails.
        for (int i = 0; i < 60 && !onMap(); i++) {
            GameDriver.tap(SELECT); // through the opening
            GameDriver.frames(2);
        }
        assertTrue(onMap());
    }

    static boolean onMap() {
        // Requires both state 3 and GameScreen's static paused flag to be false.
        return GameDriver.state() == 3 && !(Boolean) GameDriver.get("GameScreen", "paused");
    }

    /** Opens the character menu from the map and moves its cursor to page n. */
    static void openCharacterMenuAt(int page) {
        // From the map the right soft key opens the character menu: state 8 with screenId 2, where
        // learnProgress 0 is the page grid and learnResult its cursor.
        GameDriver.tap(BACK);
        assertEquals(8, GameDriver.state());
        assertEquals(2, screenInt("screenId"));
        assertEquals(0, screenInt("learnProgress"));
        gridTo(page);
    }

    static void gridTo(int page) {
        // The grid holds pages 0 to 8 and wraps (see the page-grid test), so nine DOWN taps reach
        // any page from any start; the loop stops as soon as the cursor matches.
        for (int i = 0; i < 9 && screenInt("learnResult") != page; i++) {
            GameDriver.tap(DOWN);
        }
        assertEquals(page, screenInt("learnResult"));
    }

    static void backToMap() {
        GameDriver.tap(BACK);
        assertTrue(onMap());
    }

    /** Opens the status page (page 0) from the page grid. */
    static void openStatusPage() {
        gridTo(0);
        GameDriver.tap(SELECT);
        assertEquals(1, screenInt("learnProgress"));
        assertEquals(0, screenInt("learnResult"));
    }

    static boolean statusListHolds(int equipId) {
        // Scans the status page's entries for one whose id field equals equipId, to check that
        // forging and the wheel changed the list the page shows.
        for (Object entry : (Object[]) GameDriver.get(screen(), "entries")) {
            if (GameDriver.intOf(entry, "id") == equipId) {
                return true;
            }
        }
        return false;
    }

    /** The reward panel's text area in the back buffer, once two reads a frame apart agree. */
    static int[] rewardPanel() {
        Object image = GameDriver.get(GameDriver.get("GameCanvas", "instance"), "backBuffer");
        // getRGB takes the MIDP Image arguments: buffer, offset 0, scan length 152, then the 152
        // by 60 region whose top-left corner is (12, 66).
        int[] rgb = new int[152 * 60], last;
        // The first read is compared with an all-zero copy, so a second read is made unless the
        // region is all zero; the loop ends when two consecutive reads match, waiting out a panel
        // still being drawn.
        do {
            last = rgb.clone();
            GameDriver.frames(1);
            GameDriver.call(image, "getRGB", rgb, 0, 152, 12, 66, 152, 60);
        } while (!Arrays.equals(rgb, last));
        return rgb;
    }

    @Test
    public void a_forgeTurnsThreePillsAndTheBasePieceIntoTheNextTier() {
        // addEquip(id, count) puts one id-0 piece in the bag, the base piece the first recipe
        // needs.
        GameDriver.call(player(), "addEquip", 0, 1); // a tier-0 sword in the bag
        setBudget(4);
        openCharacterMenuAt(5);
        GameDriver.tap(SELECT);
        assertEquals(1, screenInt("learnProgress"));
        assertEquals(0, screenInt("screenState"));
        // RIGHT moves to the second tab and LEFT back; UP from row 1 returns to row 0 of tab 0,
        // the recipe the test forges.
        GameDriver.tap(GameDriver.RIGHT);
        assertEquals(1, screenInt("tabIndex2"));
        GameDriver.tap(GameDriver.LEFT);
        GameDriver.tap(DOWN);
        assertEquals(1, screenInt("selectedIndexInPage"));
        GameDriver.tap(UP);
        assertEquals(0, screenInt("tabIndex2"));
        assertEquals(0, screenInt("selectedIndexInPage"));

        GameDriver.tap(SELECT); // "forging costs 3 逆天丹, go on?"
        assertEquals(2, screenInt("screenState"));
        // Backing out of the confirmation leaves the budget at 4: nothing is spent until the
        // second select.
        GameDriver.tap(BACK);
        assertEquals(0, screenInt("screenState"));
        assertEquals(4, budget());
        GameDriver.tap(SELECT);
        // Confirming spends 3 of the 4 pills (4 - 3 = 1), removes the id-0 piece, adds id 10 and
        // raises maxLimit, the forge counter, to 1.
        GameDriver.tap(SELECT);
        assertEquals(4, screenInt("screenState")); // "forged"
        assertEquals(1, budget());
        assertEquals(0, equipCount(0));
        assertEquals(1, equipCount(10));
        assertEquals(1, GameDriver.intOf("GameScreen", "maxLimit"));
        GameDriver.tap(SELECT);
        assertEquals(0, screenInt("screenState"));
        GameDriver.tap(BACK);
        assertEquals(0, screenInt("learnProgress"));

        openStatusPage();
        assertTrue(statusListHolds(10));
        assertFalse(statusListHolds(0));
        assertEquals(1, budget());
        GameDriver.tap(BACK);
        // the achievement for one forging is reached
        gridTo(4);
        // Page 4 is the achievements page; entry 12 reads done after this single forging.
        GameDriver.tap(SELECT);
        assertEquals("已完成", ((String[]) GameDriver.get("GameScreen", "skillDescriptions"))[12]);
        GameDriver.tap(BACK);
        backToMap();
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void b_forgeRefusesWithoutTheBasePieceOrEnoughPills() {
        // Two pills, one short of the three a forge costs, so the second refusal below is reached
        // once the base piece is added.
        setBudget(2);
        openCharacterMenuAt(5);
        GameDriver.tap(SELECT);
        GameDriver.tap(DOWN, 2); // 青铜剑 from a 钢剑, which the bag lacks
        assertEquals(2, screenInt("selectedIndexInPage"));
        assertEquals(0, equipCount(20));
        GameDriver.tap(SELECT);
        assertEquals(1, screenInt("screenState")); // "you have no such equipment"
        GameDriver.tap(SELECT);
        assertEquals(0, screenInt("screenState"));

        // With the base piece present the check moves on to the pills, giving screenState 5
        // instead of 1.
        GameDriver.call(player(), "addEquip", 20, 1);
        GameDriver.tap(SELECT);
        assertEquals(5, screenInt("screenState")); // "not enough 逆天丹, buy now?"
        GameDriver.tap(BACK);
        assertEquals(0, screenInt("screenState"));
        assertEquals(2, budget());
        assertEquals(1, equipCount(20));
        assertEquals(0, equipCount(30));
        GameDriver.tap(BACK);
        backToMap();
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void c_achievementsShowTheProgressOfTheFifteen() {
        // The achievement page takes coins as the battle count, so 50 - 12 = 38 battles remain in
        // the expected text below.
        GameDriver.set("GameScreen", "coins", (short) 12); // battles fought
        openCharacterMenuAt(4);
        GameDriver.tap(SELECT);
        assertEquals(1, screenInt("learnProgress"));
        String[] status = (String[]) GameDriver.get("GameScreen", "skillDescriptions");
        assertEquals("已完成", status[0]);
        assertEquals("未完成", status[1]);
        int at = screenInt("selectedLevel");
        // UP wraps from the first entry to the last, so at + 1 taps from entry at land on entry
        // 14, the last of fifteen, wherever the cursor started.
        GameDriver.tap(UP, at + 1); // past the first entry to the last
        assertEquals(14, screenInt("selectedLevel"));
        // The forge count is read from maxLimit, 1 after the first test, so the text expects 15 -
        // 1 = 14 more.
        int forged = GameDriver.intOf("GameScreen", "maxLimit");
        assertEquals("累计锻造15次，未完成，距完成还差" + (15 - forged) + "次。", GameDriver.get(screen(), "descriptionBuffer").toString());
        // Two DOWN taps wrap 14 to 0, then reach 1, the battle achievement.
        GameDriver.tap(DOWN, 2);
        assertEquals(1, screenInt("selectedLevel"));
        assertEquals("累计战斗50次，未完成，距完成还差38次。", GameDriver.get(screen(), "descriptionBuffer").toString());
        GameDriver.tap(SELECT);
        assertEquals(0, screenInt("learnProgress"));
        backToMap();
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void d_luckyWheelSpinsForThreePillsAndGivesTheCardsReward() {
        // Six pills cover one spin with three left over; the budget still being 3 after the reward
        // shows taking it neither refunds nor charges.
        setBudget(6);
        openCharacterMenuAt(6);
        GameDriver.tap(SELECT);
        assertEquals(1, screenInt("learnProgress"));
        Object wheel = GameDriver.get(screen(), "shopDialog");
        int cursor = GameDriver.intOf(wheel, "cursor");
        GameDriver.tap(GameDriver.RIGHT);
        assertTrue(cursor != GameDriver.intOf(wheel, "cursor"));

        // Experience, potions 109 and 107 and weapons 48 to 51 are recorded before the spin, to
        // compare with the values after the reward.
        Object hero = ((Object[]) GameDriver.get(player(), "members"))[0];
        int exp = totalExp(hero);
        int hpPotions = count("itemIds", "itemCounts", 109);
        int mpPotions = count("itemIds", "itemCounts", 107);
        int weapons = equipCount(48) + equipCount(49) + equipCount(50) + equipCount(51);
        GameDriver.tap(SELECT);
        assertEquals(3, budget());
        GameDriver.waitFor("the wheel to stop", () -> (Boolean) GameDriver.get(wheel, "rewardPending"), 15000);
        int[][] cards = (int[][]) GameDriver.get(wheel, "cards");
        // The won slot is the third field of the card under selectedIndex.
        int slot = cards[GameDriver.intOf(wheel, "selectedIndex")][2];
        // the message names the reward won, wherever the cursor is moved to
        int[] message = rewardPanel();
        // group puts slots with the same kind of reward together, matching the tables below: 0, 1
        // and 4 give 500 experience, 2 and 3 give 2000, 5 gives 10000, 6, 7 and 11 a 109 potion, 8
        // and 9 a 107 potion, 10 a weapon. The cursor moves right until it rests on a card of
        // another group, at most 12 taps, so an unchanged panel shows the message follows the won
        // slot rather than the cursor.
        int[] group = {0, 0, 1, 1, 0, 2, 3, 3, 4, 4, 5, 3};
        for (int i = 0; i < 12 && group[cards[GameDriver.intOf(wheel, "cursor")][2]] == group[slot]; i++) {
            GameDriver.tap(GameDriver.RIGHT);
        }
        assertArrayEquals(message, rewardPanel());
        GameDriver.tap(SELECT); // take the reward
        assertFalse((Boolean) GameDriver.get(wheel, "rewardPending"));
        assertEquals(3, budget());
        int[] expBySlot = {500, 500, 2000, 2000, 500, 10000, 0, 0, 0, 0, 0, 0};
        // For any slot at most one of these four values changes: slot 2, for example, adds 2000
        // experience and leaves the item and weapon counts as they were.
        assertEquals(exp + expBySlot[slot], totalExp(hero));
        assertEquals(hpPotions + (slot == 6 || slot == 7 || slot == 11 ? 1 : 0), count("itemIds", "itemCounts", 109));
        assertEquals(mpPotions + (slot == 8 || slot == 9 ? 1 : 0), count("itemIds", "itemCounts", 107));
        assertEquals(weapons + (slot == 10 ? 1 : 0), equipCount(48) + equipCount(49) + equipCount(50) + equipCount(51));
        GameDriver.tap(BACK);
        assertEquals(0, screenInt("learnProgress"));

        openStatusPage();
        // The status page keeps its own characters array, whose first entry must show the same
        // total as the player's hero.
        Object shown = ((Object[]) GameDriver.get(screen(), "characters"))[0];
        assertEquals(exp + expBySlot[slot], totalExp(shown));
        if (slot == 10) {
            assertTrue(statusListHolds(48) || statusListHolds(49) || statusListHolds(50) || statusListHolds(51));
        }
        GameDriver.tap(BACK);
        backToMap();
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void e_luckyWheelRefusesASpinWithoutThreePills() {
        // With two pills the spin is refused into wheel state 4 without starting the reveal, and
        // back leaves budget and money as they were.
        setBudget(2);
        int money = GameDriver.intOf(player(), "money");
        openCharacterMenuAt(6);
        GameDriver.tap(SELECT);
        Object wheel = GameDriver.get(screen(), "shopDialog");
        GameDriver.tap(SELECT);
        assertEquals(4, GameDriver.intOf(wheel, "state")); // "not enough 逆天丹, buy now?"
        assertFalse((Boolean) GameDriver.get(wheel, "revealing"));
        GameDriver.tap(BACK);
        assertEquals(0, GameDriver.intOf(wheel, "state"));
        assertEquals(2, budget());
        assertEquals(money, GameDriver.intOf(player(), "money"));
        GameDriver.tap(BACK);
        assertEquals(0, screenInt("learnProgress"));
        backToMap();
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void f_pageGridWrapsAndItsKeyEightOpensTheStoryHint() {
        openCharacterMenuAt(0);
        GameDriver.tap(UP);
        assertEquals(8, screenInt("learnResult"));
        GameDriver.tap(DOWN);
        assertEquals(0, screenInt("learnResult"));
        // '8' passes the character's code as the key code, which the grid takes as a shortcut: it
        // opens page 7 directly instead of moving the cursor.
        GameDriver.tap('8');
        assertEquals(1, screenInt("learnProgress"));
        assertEquals(7, screenInt("learnResult"));
        GameDriver.tap(BACK);
        assertEquals(0, screenInt("learnProgress"));
        backToMap();
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void g_systemMenuOffersContinuesSavesSetsMusicAndReturnsToTheMainMenu() {
        // Budget and money are recorded so the loop can show that opening and backing out of the
        // four SMS offers charges nothing.
        int budget = budget();
        int money = GameDriver.intOf(player(), "money");
        GameDriver.tap(GameDriver.SOFT_LEFT);
        assertEquals(8, GameDriver.state());
        assertEquals(1, screenInt("screenId"));
        // dialogY is the system menu's row cursor, and pressCount2 is 1 while a row's page is
        // open.
        for (int row = 0; row < 4; row++) { // the SMS rows open their offer; back sends nothing
            assertEquals(row, screenInt("dialogY"));
            GameDriver.tap(SELECT);
            assertEquals(1, screenInt("pressCount2"));
            GameDriver.tap(BACK);
            assertEquals(0, screenInt("pressCount2"));
            GameDriver.tap(DOWN);
        }
        assertEquals(budget, budget());
        assertEquals(money, GameDriver.intOf(player(), "money"));
        // After four DOWN taps the cursor is on row 4, where select closes the menu.
        GameDriver.tap(SELECT); // continue
        assertTrue(onMap());

        GameDriver.tap(GameDriver.SOFT_LEFT);
        GameDriver.tap(UP, 2);
        assertEquals(5, screenInt("dialogY"));
        // soundAvailable holds the setup's music answer; DOWN then select turns sound on, RIGHT
        // then select turns it off.
        GameDriver.tap(SELECT); // settings: the sound row shows the music the player chose
        assertEquals(1, screenInt("pressCount2"));
        assertEquals(0, screenInt("menuState"));
        assertTrue((Boolean) GameDriver.get("GameScreen", "soundAvailable"));
        GameDriver.tap(DOWN);
        GameDriver.tap(SELECT);
        assertTrue((Boolean) GameDriver.get("GameUtil", "soundOn"));
        GameDriver.tap(GameDriver.RIGHT);
        GameDriver.tap(SELECT);
        assertFalse((Boolean) GameDriver.get("GameUtil", "soundOn"));

        GameDriver.tap(UP);
        // Slot 1 is chosen; learned[1] and learnedIds[1] then hold that slot's used flag and the
        // hero's level.
        GameDriver.tap(SELECT); // save: the three slots
        assertEquals(1, screenInt("menuState"));
        GameDriver.tap(DOWN);
        GameDriver.tap(SELECT);
        assertEquals(3, screenInt("menuState")); // "saved"
        assertTrue(((boolean[]) GameDriver.get(screen(), "learned"))[1]);
        Object hero = ((Object[]) GameDriver.get(player(), "members"))[0];
        assertEquals(GameDriver.intOf(hero, "level"), ((byte[]) GameDriver.get(screen(), "learnedIds"))[1]);
        // Three selects lead from the saved message to the overwrite question for the now-used
        // slot (menuState 2); three backs then close every layer, leaving pressCount2 at 0.
        GameDriver.tap(SELECT);
        GameDriver.tap(SELECT);
        GameDriver.tap(SELECT);
        assertEquals(2, screenInt("menuState")); // "overwrite?"
        GameDriver.tap(BACK);
        GameDriver.tap(BACK);
        GameDriver.tap(BACK);
        assertEquals(0, screenInt("pressCount2"));

        GameDriver.tap(DOWN);
        // The row below save asks to return to the main menu; confirming leaves the map for state
        // 13, the title state the setup also waits for.
        GameDriver.tap(SELECT); // "back to the main menu?"
        assertEquals(1, screenInt("pressCount2"));
        GameDriver.tap(SELECT);
        GameDriver.waitForState(13, 10000);
        GameDriver.assertNoImageErrors();
    }
}
