import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.wireless.messaging.TextMessage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * SMS purchases and music, played by keys in one running game (the tests run in name order: the
 * music prompt comes first, and the paid female edition stays unlocked once bought). The SMS
 * stand-in is the class MicroEmulator's Connector loads, through the application class loader,
 * so it is set directly here (its copy in the MIDlet class loader is never used).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    /**
     * BACK is the right soft key, which also opens the side menu on the map. MENU opens the system
     * menu.
     */
    static final int SELECT = GameDriver.SELECT, BACK = GameDriver.SOFT_RIGHT, MENU = GameDriver.SOFT_LEFT;
    static final String FAILED = "短信发送失败";
    /** javax.microedition.media.Player.STARTED */
    static final int STARTED = 400;

    static Object screen() {
        return GameDriver.screen();
    }

    static int screenInt(String field) {
        return GameDriver.intOf(screen(), field);
    }

    static Object player() {
        return GameDriver.get("GameScreen", "player");
    }

    static int money() {
        return GameDriver.intOf(player(), "money");
    }

    static int budget() {
        return GameDriver.intOf("GameScreen", "budget");
    }

    static java.util.Vector<?> sent() {
        // Only messages that were really sent appear here, so with failing sends the size stays 0.
        return org.microemu.cldc.sms.Connection.sent;
    }

    /** Presses key until the game shows what was wanted (a press can be lost on a slow frame). */
    static void press(int key, String what, GameDriver.Condition reached) {
        // At most three taps, each followed by a wait of 1.5 s. The third failure's AssertionError
        // is passed on.
        for (int i = 0; ; i++) {
            GameDriver.tap(key);
            try {
                GameDriver.waitFor(what, reached, 1500);
                return;
            } catch (AssertionError e) {
                if (i == 2) {
                    throw e;
                }
            }
        }
    }

    static boolean musicPlaying() throws Exception {
        Object p = GameDriver.get("GameUtil", "player");
        return ((Integer) GameDriver.call(p, "getState")) == STARTED;
    }

    /** From the title's main menu: a new game of the first edition, through its opening page. */
    static void newGameToMap() {
        // On the title (state 13), bottomOffset names the page: 1 cover, 2 main menu, 6 edition
        // page, 7 paid offer, 8 its result.
        press(SELECT, "the edition page", () -> screenInt("bottomOffset") == 6);
        if (screenInt("menuCursor") != 0) {
            press(GameDriver.DOWN, "the first edition", () -> screenInt("menuCursor") == 0);
        }
        press(SELECT, "the new game", () -> GameDriver.state() != 13);
        GameDriver.untilMap();
    }

    /** On the map: the side menu, then page key digit ('4' acupoints, '6' forge, '7' wheel, '9' flying). */
    static void sidePage(char digit) {
        press(BACK, "the side menu", () -> GameDriver.state() == 8 && screenInt("screenId") == 2);
        // The digit's char value is sent as the key code.
        GameDriver.tap(digit);
    }

    static void backToMap() {
        // Up to six BACKs, stopping as soon as the map shows.
        for (int i = 0; i < 6 && GameDriver.state() != 3; i++) {
            GameDriver.tap(BACK);
        }
        GameDriver.waitForState(3, 3000);
    }

    @Test
    public void a_musicPromptAndSettingsPageTurnMusicOnAndOff() throws Exception {
        GameDriver.start();
        // State 14 is the music prompt. Answering yes turns sound on and starts the music.
        GameDriver.waitForState(14, 20000);
        press(SELECT, "the answer to the music prompt", () -> GameDriver.state() != 14);
        assertTrue((Boolean) GameDriver.get("GameUtil", "soundOn"));
        assertTrue(musicPlaying());

        GameDriver.waitForState(13, 20000);
        GameDriver.waitFor("the cover page", () -> screenInt("bottomOffset") == 1, 5000);
        press(SELECT, "the main menu", () -> screenInt("bottomOffset") == 2);
        newGameToMap();
        // system menu, key 6: settings; down to the sound row, left turns it off, confirm applies
        press(MENU, "the system menu", () -> GameDriver.state() == 8 && screenInt("screenId") == 1);
        // In the system menu, dialogY is the chosen row. pressCount2 is 1 on its page, 2 on its
        // result and 0 back in the menu.
        press('6', "the settings page", () -> screenInt("dialogY") == 5 && screenInt("pressCount2") == 1);
        press(GameDriver.DOWN, "the sound row", () -> screenInt("soundRow") == 1);
        // LEFT only changes the setting; sound stops only when SELECT confirms it.
        press(GameDriver.LEFT, "off", () -> !(Boolean) GameDriver.get("GameScreen", "soundAvailable"));
        press(SELECT, "sound off", () -> !(Boolean) GameDriver.get("GameUtil", "soundOn"));
        assertFalse(musicPlaying());
        press(GameDriver.RIGHT, "on", () -> (Boolean) GameDriver.get("GameScreen", "soundAvailable"));
        press(SELECT, "sound on", () -> (Boolean) GameDriver.get("GameUtil", "soundOn"));
        assertTrue(musicPlaying());
        backToMap();
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void b_everyUnpaidPurchaseShowsItsFailureAndGrantsNothing() throws Exception {
        GameDriver.waitForState(3, 5000);
        int money = money();
        assertEquals(0, budget());

        // system menu rows 0-3: 逆天丹, 9999 money, the money boost, more experience
        String[] failures = {"逆天丹购买失败", FAILED, FAILED, FAILED};
        press(MENU, "the system menu", () -> GameDriver.state() == 8 && screenInt("screenId") == 1);
        for (int row = 0; row < 4; row++) {
            final int r = row;
            // Rows 0 to 3 are opened by keys '1' to '4'.
            press(Character.forDigit(row + 1, 10), "the offer of row " + row, () -> screenInt("dialogY") == r && screenInt("pressCount2") == 1);
            press(SELECT, "the result of row " + row, () -> screenInt("pressCount2") == 2);
            assertEquals(failures[row], GameDriver.get(screen(), "valueText"));
            press(SELECT, "the system menu", () -> screenInt("pressCount2") == 0);
        }
        // Both values stay at 1 after the failed purchases.
        assertEquals(1, GameDriver.intOf("GameUtil", "supportStep"));
        assertEquals(1, GameDriver.intOf("GameUtil", "expRate"));
        backToMap();

        // acupoints: a breakthrough without 逆天丹 fails, its offer, then the SMS
        sidePage('4');
        // The breakthrough: pendingAction 1 is the prompt, 3 the result, with purchaseResult 2,
        // and 4 the 逆天丹 offer. After that, learnProgress 2 is the SMS result and 1 the offer
        // again.
        press(SELECT, "the breakthrough prompt", () -> screenInt("pendingAction") == 1);
        press(SELECT, "the breakthrough", () -> screenInt("pendingAction") >= 2);
        GameDriver.waitFor("its result", () -> screenInt("pendingAction") == 3, 5000);
        assertEquals(2, screenInt("purchaseResult"));
        press(SELECT, "the 逆天丹 offer", () -> screenInt("pendingAction") == 4);
        press(SELECT, "the SMS result", () -> screenInt("learnProgress") == 2);
        assertEquals(FAILED, GameDriver.get(screen(), "infoName"));
        press(SELECT, "the offer again", () -> screenInt("learnProgress") == 1);
        press(BACK, "the failure panel", () -> screenInt("pendingAction") == 0 && screenInt("offsetX2") == 2);
        backToMap();

        // forge: a piece to upgrade in the bag, but no 逆天丹
        GameDriver.call(player(), "addEquip", 0, 1);
        sidePage('6');
        press(SELECT, "the forge's shortage notice", () -> screenInt("screenState") == 5);
        press(SELECT, "the 逆天丹 offer", () -> screenInt("screenState") == 3);
        press(SELECT, "the SMS result", () -> screenInt("learnProgress") == 2);
        assertEquals(FAILED, GameDriver.get(screen(), "infoName"));
        press(SELECT, "the offer again", () -> screenInt("learnProgress") == 1);
        backToMap();

        // lucky wheel: not enough 逆天丹 to spin, the offer, then "购买失败！"
        sidePage('7');
        // The wheel's steps are read from the screen's shopDialog object.
        Object wheel = GameDriver.get(screen(), "shopDialog");
        press(SELECT, "the shortage notice", () -> GameDriver.intOf(wheel, "state") == 4);
        press(SELECT, "the offer", () -> GameDriver.intOf(wheel, "state") == 1);
        press(SELECT, "the failure", () -> GameDriver.intOf(wheel, "state") == 3);
        press(SELECT, "the wheel", () -> GameDriver.intOf(wheel, "state") == 0);
        backToMap();

        assertEquals(money, money());
        assertEquals(0, budget());

        // cloud flying: page 9 of the side menu runs script 8 while flying is locked
        sidePage('9');
        // In the scene (state 9), sub-state 7 is the unlock prompt.
        GameDriver.waitFor("the unlock prompt", () -> GameDriver.state() == 9 && GameDriver.intOf("GameScreen", "frameCounter") == 7, 3000);
        press(SELECT, "the unlock result", () -> "驾雾腾云开启失败".equals(GameDriver.get(screen(), "message3")));
        assertFalse((Boolean) GameDriver.get("GameScreen", "flyUnlocked"));
        for (int i = 0; i < 10 && GameDriver.state() != 3; i++) {
            GameDriver.tap(SELECT);
        }
        GameDriver.waitForState(3, 3000);

        // lock picking (op 39) and armour levels (op 72): no script of r.bin offers them, so the
        // script interpreter is called as a script would call it (variable 30 holds the answer yes)
        GameDriver.call(screen(), "handleEvent", 39, new short[] {30});
        assertEquals("机会失去了就", GameDriver.get(screen(), "message3"));
        assertFalse((Boolean) GameDriver.get("GameScreen", "cleared"));
        // Each level leaves armorLevel at 0 and variable 30 at 0.
        for (int level = 1; level <= 2; level++) {
            GameDriver.call(screen(), "handleEvent", 72, new short[] {30, (short) level});
            assertEquals(0, GameDriver.intOf("GameScreen", "armorLevel"));
            assertEquals(0, ((byte[]) GameDriver.get("Constants", "vars"))[30]);
        }

        // back to the title: the female edition's two SMS fail and it stays locked
        press(MENU, "the system menu", () -> GameDriver.state() == 8 && screenInt("screenId") == 1);
        // Key '7' of the system menu is the return to the title. Reloading it may take up to 20 s.
        press('7', "the return prompt", () -> screenInt("dialogY") == 6 && screenInt("pressCount2") == 1);
        GameDriver.tap(SELECT);
        GameDriver.waitFor("the cover page", () -> GameDriver.state() == 13 && screenInt("bottomOffset") == 1, 20000);
        press(SELECT, "the main menu", () -> screenInt("bottomOffset") == 2);
        press(SELECT, "the edition page", () -> screenInt("bottomOffset") == 6);
        if (screenInt("menuCursor") != 1) {
            press(GameDriver.DOWN, "the female edition", () -> screenInt("menuCursor") == 1);
        }
        press(SELECT, "the female edition's offer", () -> screenInt("bottomOffset") == 7);
        press(SELECT, "the result", () -> screenInt("bottomOffset") == 8);
        assertEquals(FAILED, GameDriver.get(screen(), "message3"));
        // saveFlag 0 means the female edition is still locked; 1 after it is bought.
        assertEquals(0, screenInt("saveFlag"));
        press(SELECT, "the main menu", () -> screenInt("bottomOffset") == 2);
        press(SELECT, "the edition page", () -> screenInt("bottomOffset") == 6);
        // The test ends on the offer page, which the next test expects.
        press(SELECT, "the offer again", () -> screenInt("bottomOffset") == 7);

        assertEquals(0, sent().size());
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void c_paidFemaleEditionIsUnlockedBySendingTwoMessages() {
        GameDriver.waitFor("the female edition's offer", () -> screenInt("bottomOffset") == 7, 3000);
        // Reset in finally, so later tests keep failing sends even if this one fails.
        org.microemu.cldc.sms.Connection.sendSucceeds = true;
        try {
            press(SELECT, "the result", () -> screenInt("bottomOffset") == 8);
        } finally {
            org.microemu.cldc.sms.Connection.sendSucceeds = false;
        }
        assertEquals("女生版已开启", GameDriver.get(screen(), "message3"));
        assertEquals(1, screenInt("saveFlag"));
        // One purchase sends two messages, each with the same address and payload.
        assertEquals(2, sent().size());
        for (Object message : sent()) {
            assertEquals("sms://10661234", ((TextMessage) message).getAddress());
            assertEquals("30", ((TextMessage) message).getPayloadText());
        }
        // now the female edition starts a game instead of showing the offer
        press(SELECT, "the main menu", () -> screenInt("bottomOffset") == 2);
        press(SELECT, "the edition page", () -> screenInt("bottomOffset") == 6);
        press(SELECT, "the female edition's game", () -> GameDriver.state() != 13);
        // The female edition plays in save slot 1.
        assertEquals(1, screenInt("saveSlot"));
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void d_purchasesAtTheirLimitSendNoSms() {
        GameDriver.untilMap();
        // bought before: 逆天丹 at the most a player may hold, money tripled, experience quadrupled
        GameDriver.set("GameScreen", "budget", (short) GameDriver.intOf("GameUtil", "budgetLimit"));
        GameDriver.set("GameUtil", "supportStep", 3);
        GameDriver.set("GameUtil", "expRate", 4);
        int money = money();
        int sent = sent().size();
        // Sends would succeed here, so an unchanged count of sent messages proves the refusals
        // come before any SMS.
        org.microemu.cldc.sms.Connection.sendSucceeds = true;
        try {
            press(MENU, "the system menu", () -> GameDriver.state() == 8 && screenInt("screenId") == 1);
            press('1', "the 逆天丹 offer", () -> screenInt("pressCount2") == 1);
            press(SELECT, "the refusal", () -> screenInt("pressCount2") == 2);
            assertEquals("逆天丹超过上限", GameDriver.get(screen(), "valueText"));
            press(SELECT, "the system menu", () -> screenInt("pressCount2") == 0);
            // Rows 3 and 4 at their limit go straight to the refusal, without an offer page.
            press('3', "the money boost's refusal", () -> screenInt("pressCount2") == 2);
            assertEquals("已经开启最高倍金钱", GameDriver.get(screen(), "valueText"));
            press(SELECT, "the system menu", () -> screenInt("pressCount2") == 0);
            press('4', "the experience refusal", () -> screenInt("pressCount2") == 2);
            assertEquals("四倍经验已开启", GameDriver.get(screen(), "valueText"));
        } finally {
            org.microemu.cldc.sms.Connection.sendSucceeds = false;
        }
        assertEquals(sent, sent().size());
        assertEquals(money, money());
        assertEquals(GameDriver.intOf("GameUtil", "budgetLimit"), budget());
        assertEquals(3, GameDriver.intOf("GameUtil", "supportStep"));
        assertEquals(4, GameDriver.intOf("GameUtil", "expRate"));
        GameDriver.assertNoImageErrors();
    }
}
