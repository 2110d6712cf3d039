import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The title pages, the edition choice, the load-slot list, saving in slot 2 from the system
 * menu's settings page, the autosave, loading through Continue, and the exit page's back key.
 * The tests share one game and one record store (MicroEmulator's Headless mode keeps RMS in
 * memory for the JVM), so they run in name order; the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /**
     * The title page number is kept in the screen's bottomOffset field.
     */
    private static int page() {
        return GameDriver.intOf(GameDriver.screen(), "bottomOffset");
    }

    private static int field(String name) {
        return GameDriver.intOf(GameDriver.screen(), name);
    }

    private static void waitForPage(int page) {
        // Both the title state, 13, and the page must match, within 20 seconds.
        GameDriver.waitFor("title page " + page, () -> GameDriver.state() == 13 && page() == page, 20000);
    }

    /** The record sizes of the male edition's store game61_0, as RMS holds it. */
    private static int[] recordSizes() throws Exception {
        // Passing true creates an empty store when none exists, which gives an empty array.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("game61_0", true);
        int[] sizes = new int[store.getNumRecords()];
        for (int i = 0; i < sizes.length; i++) {
            // Ids are taken as 1 to n with no gaps; once a record is deleted, getRecordSize throws
            // InvalidRecordIDException for the missing id.
            sizes[i] = store.getRecordSize(i + 1);
        }
        store.closeRecordStore();
        return sizes;
    }

    /** From the map: the system menu's last row (back to the title), confirmed; then the cover. */
    private static void quitToTitle() {
        GameDriver.tap(GameDriver.SOFT_LEFT);
        // UP is expected to wrap from the first row to the last, dialogY 6.
        GameDriver.tap(GameDriver.UP);
        assertEquals(6, field("dialogY"));
        // The first SELECT opens the row and the second confirms leaving the map.
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.SELECT);
        waitForPage(1);
        GameDriver.tap(GameDriver.SELECT);
        waitForPage(2);
    }

    /** On the edition page: the male edition, then the opening page of its first map, closed. */
    private static void startMaleEdition() {
        // Callers must be on the edition page with the male edition, row 0, selected.
        assertEquals(6, page());
        assertEquals(0, field("menuCursor"));
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitForState(9, 30000);
        // The opening page may need several presses, so SELECT repeats until the map state, 3,
        // appears.
        GameDriver.waitFor("the opening page to close", () -> {
            GameDriver.tap(GameDriver.SELECT);
            return GameDriver.state() == 3;
        }, 10000);
    }

    /**
     * itemIds and itemCounts are read as parallel arrays; an item not held gives 0.
     */
    private static int itemCount(Object player, int id) {
        short[] ids = (short[]) GameDriver.get(player, "itemIds");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return ((int[]) GameDriver.get(player, "itemCounts"))[i];
            }
        }
        return 0;
    }

    @Test
    public void a_titlePagesOpenAndGoBack() {
        GameDriver.toMainMenu();
        // The main menu opens at menuCol 4, and each DOWN moves one row back.
        assertEquals(4, field("menuCol"));

        GameDriver.tap(GameDriver.DOWN, 2);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("help", 3, page());
        assertEquals(15, field("listY"));
        GameDriver.tap(GameDriver.UP);
        assertEquals("the top of the help text stays put", 15, field("listY"));
        GameDriver.tap(GameDriver.DOWN);
        // scrollLimit is the lowest listY allowed, so one DOWN must land between it and 15.
        assertTrue("help scrolls", field("listY") < 15 && field("listY") >= field("scrollLimit"));
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        assertEquals(2, page());

        GameDriver.tap(GameDriver.DOWN, 3);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("about", 4, page());
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(2, page());

        // New game: the edition choice. The female edition is locked, so its SMS offer opens.
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("edition choice", 6, page());
        GameDriver.tap(GameDriver.DOWN);
        assertEquals(1, field("menuCursor"));
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("the female edition's offer", 7, page());
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        assertEquals(6, page());
        assertEquals("still locked", 0, ((Number) GameDriver.get(GameDriver.screen(), "saveFlag")).intValue());
        assertEquals(13, GameDriver.state());
        // The cursor is left on the male edition because later tests select row 0 here without
        // moving it.
        GameDriver.tap(GameDriver.UP);
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        assertEquals(2, page());
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void b_continueWithNoSaveSaysSoAndStaysOnTheTitle() {
        // This relies on test a leaving the title on page 2. The Continue row also opens the
        // edition page.
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(6, page());
        GameDriver.tap(GameDriver.SELECT);
        // With no save in the store, state 17 shows a message instead of the slot list.
        assertEquals(17, GameDriver.state());
        assertEquals("游戏暂时没有回忆", GameDriver.get(GameDriver.screen(), "message3"));
        GameDriver.tap(GameDriver.SELECT);
        waitForPage(6);
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void c_newGameSaveInSlot2ThenContinueRestoresIt() throws Exception {
        // Test b left the edition page open. Go back to page 2, then start a new game.
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        waitForPage(2);
        GameDriver.tap(GameDriver.SELECT);
        startMaleEdition();
        assertEquals("the male edition's first map", 2, field("levelIndex"));
        assertEquals(0, ((Number) GameDriver.get("GameScreen", "saveSlot")).intValue());

        // Reached by long play: next to the village exit (then walked into it, to the valley), a
        // stronger hero, money, items, 逆天丹, a script step done.
        Object heroActor = GameDriver.get("Config", "hero");
        // The hero is placed so that the two RIGHT taps walk into the exit.
        GameDriver.set(heroActor, "posX", 300);
        GameDriver.set(heroActor, "posY", 168);
        GameDriver.tap(GameDriver.RIGHT, 2);
        GameDriver.waitFor("the valley", () -> GameDriver.state() == 3 && field("levelIndex") == 3, 30000);
        Object player = GameDriver.get("Player", "instance");
        GameDriver.call(((Object[]) GameDriver.get(player, "members"))[0], "setExpTo", 4);
        GameDriver.set(player, "money", 777);
        // Three are added here; after loading, itemCount must give 4.
        GameDriver.call(player, "addItem", 107, 3);
        GameDriver.set("GameScreen", "budget", (short) 5);
        ((byte[]) GameDriver.get("Constants", "vars"))[10] = 1;
        GameDriver.tap(GameDriver.RIGHT);
        // Read again after the map change. This position is what loading must restore.
        heroActor = GameDriver.get("Config", "hero");
        int x = GameDriver.intOf(heroActor, "posX");
        int y = GameDriver.intOf(heroActor, "posY");

        // A purchase in the system menu autosaves: the new store gets slots 1-3 empty, the shared
        // state in record 4, record 5 empty and the slot levels in record 6.
        GameDriver.tap(GameDriver.SOFT_LEFT);
        GameDriver.tap(GameDriver.DOWN, 3);
        GameDriver.tap(GameDriver.SELECT);
        // This is set on this class directly, not through GameDriver.set. It is cleared at once so
        // that every later send fails again.
        org.microemu.cldc.sms.Connection.sendSucceeds = true;
        GameDriver.tap(GameDriver.SELECT);
        org.microemu.cldc.sms.Connection.sendSucceeds = false;
        assertEquals(2, GameDriver.intOf("GameUtil", "expRate"));
        int[] sizes = recordSizes();
        assertEquals(6, sizes.length);
        // Size 1 is how an empty slot looks; the checks after saving rely on it.
        assertArrayEquals(new int[] {1, 1, 1}, new int[] {sizes[0], sizes[1], sizes[2]});
        assertTrue(sizes[3] > 1);
        assertEquals(1, sizes[4]);
        assertEquals(4, sizes[5]);
        GameDriver.tap(GameDriver.SELECT);
        // Money and budget are read after the purchase, and the loaded game must match them.
        int money = (Integer) GameDriver.get(player, "money");
        short budget = (Short) GameDriver.get("GameScreen", "budget");

        // The settings row: save, slot 2.
        GameDriver.tap(GameDriver.DOWN, 2);
        // The settings row is dialogY 5. The first SELECT opens it and the second picks save.
        assertEquals(5, field("dialogY"));
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("the slot list", 1, field("menuState"));
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("saved", 3, field("menuState"));
        sizes = recordSizes();
        assertEquals(6, sizes.length);
        assertEquals(1, sizes[0]);
        assertTrue(sizes[1] > 1);
        assertEquals(1, sizes[2]);
        GameDriver.tap(GameDriver.SOFT_RIGHT, 4);
        GameDriver.waitForState(3, 5000);

        // Quit, play a new game, quit again: nothing of the save is left in memory.
        quitToTitle();
        GameDriver.tap(GameDriver.SELECT);
        startMaleEdition();
        assertEquals(2, field("levelIndex"));
        // A fresh game has 100 money and flag 10 unset, so none of the saved values stay in
        // memory.
        assertEquals(100, GameDriver.get(GameDriver.get("Player", "instance"), "money"));
        assertEquals(0, ((byte[]) GameDriver.get("Constants", "vars"))[10]);
        quitToTitle();

        // Continue: slot 2 shows the hero's level; back leaves the list; an empty slot loads
        // nothing.
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("the load-slot list", 21, GameDriver.state());
        assertEquals("等级 5 级", ((String[]) GameDriver.get(GameDriver.screen(), "choiceLabels"))[2]);
        assertArrayEquals(new boolean[] {false, true, false}, (boolean[]) GameDriver.get(GameDriver.screen(), "learned"));
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        waitForPage(6);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(21, GameDriver.state());
        // pendingLevel is the slot under the cursor. Step up at most three times to reach slot 1,
        // wherever the list opened.
        for (int i = 0; i < 3 && field("pendingLevel") != 1; i++) {
            GameDriver.tap(GameDriver.UP);
        }
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("an empty slot loads nothing", 21, GameDriver.state());
        GameDriver.tap(GameDriver.DOWN);
        assertEquals(2, field("pendingLevel"));
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the saved map", () -> GameDriver.state() == 3 && field("levelIndex") == 3, 30000);
        player = GameDriver.get("Player", "instance");
        heroActor = GameDriver.get("Config", "hero");
        // Every value set before saving comes back: position, level, money, items, budget, flag 10
        // and expRate.
        assertEquals(x, GameDriver.intOf(heroActor, "posX"));
        assertEquals(y, GameDriver.intOf(heroActor, "posY"));
        assertEquals(5, GameDriver.intOf(((Object[]) GameDriver.get(player, "members"))[0], "level"));
        assertEquals(money, GameDriver.get(player, "money"));
        assertEquals(4, itemCount(player, 107));
        assertEquals(budget, GameDriver.get("GameScreen", "budget"));
        assertEquals(1, ((byte[]) GameDriver.get("Constants", "vars"))[10]);
        assertEquals(2, GameDriver.intOf("GameUtil", "expRate"));

        // A store that has lost slot 3's record: the save there fails and the slot stays empty.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("game61_0", true);
        // The store now holds five records, so recordSizes must not be called again, because
        // getRecordSize(3) would throw.
        store.deleteRecord(3);
        store.closeRecordStore();
        GameDriver.tap(GameDriver.SOFT_LEFT);
        // The system menu may reopen wherever its cursor was left. Step down to the settings row,
        // giving up after 7 taps.
        for (int i = 0; i < 7 && field("dialogY") != 5; i++) {
            GameDriver.tap(GameDriver.DOWN);
        }
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.DOWN, 2);
        assertEquals(3, field("selectedOption"));
        GameDriver.tap(GameDriver.SELECT);
        // A failed save keeps the slot list open, menuState 1, and leaves slot 3 unmarked.
        assertEquals("not saved", 1, field("menuState"));
        assertArrayEquals(new boolean[] {false, true, false}, (boolean[]) GameDriver.get(GameDriver.screen(), "learned"));
        GameDriver.tap(GameDriver.SOFT_RIGHT, 3);
        GameDriver.waitForState(3, 5000);
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void d_exitPageBackEndsTheGameWithoutVisiting() throws Exception {
        quitToTitle();
        // Taken before exiting, so the wait can tell when the current MIDlet changes.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        GameDriver.tap(GameDriver.DOWN, 4);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("the exit page", 5, page());
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        // The static app field must be cleared when the game ends.
        assertNull(midlet.getClass().getField("app").get(null));
        // No platform request may be logged: going back from the exit page must open nothing.
        assertFalse(GameDriver.log().contains("MIDlet requests that the device handle"));
        GameDriver.assertNoImageErrors();
    }
}
