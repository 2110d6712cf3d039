import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Battles (BattleScreen) as a player fights them: the village wolf (map 2, actor 4, troop 0) from
 * the map, and the guard's scripted battle (actor 3, script 3, troop 3, a special battle). The
 * tests share one game and run in name order: each leaves the hero on the map for the next, the
 * last at the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    // BattleScreen phases
    private static final int COMMAND = 0, SKILL_LIST = 1, ITEM_LIST = 2, TARGET = 3, ENEMY_TURN = 4, END = 5;
    /**
     * Indexes into the map's actor array that touch walks the hero into.
     */
    private static final int WOLF = 4, GUARD = 3;

    @BeforeClass
    public static void newGame() {
        GameDriver.toMainMenu();
        GameDriver.tap(GameDriver.SELECT);     // 开始游戏
        GameDriver.tap(GameDriver.SELECT);     // the first edition
        GameDriver.waitFor("the opening page", () -> GameDriver.state() == 9, 20000);
        // Pages through the opening script until the map (state 3) shows, so the first test starts
        // on the map.
        readScript(() -> GameDriver.state() == 3);
    }

    @Test
    public void a_touchWolfAttackItemSkillWinThenRewardsInCharacterMenu() {
        Object player = player();
        Object hero = hero();
        // a wounded hero 10 experience short of level 2 (GameUtil.expTable[1] = 50), and 29
        // points gathered in earlier battles
        GameDriver.set(hero, "hp", 60);
        GameDriver.set(hero, "exp", 40);
        // 29 is one short of 30, so the point from this win carries into stageNo and coins2 goes
        // back to 0.
        GameDriver.set("GameScreen", "coins2", 29);
        int money = GameDriver.intOf(player, "money");
        int potions = count(109);
        // GameScreen's coins, agilityStat and hp counters count battles fought, won and escaped,
        // as the asserts below read them.
        int fought = counter("coins"), won = counter("agilityStat"), escaped = counter("hp");
        int stageNo = counter("stageNo");

        touch(WOLF);
        Object battle = awaitChoice();
        Object troop = GameDriver.get(GameDriver.screen(), "levelData");
        assertEquals(5, GameDriver.state());
        assertSame(hero, ((Object[]) GameDriver.get(battle, "party"))[0]);
        assertEquals(1, GameDriver.intOf(troop, "itemCount"));
        Object wolf = ((Object[]) GameDriver.get(troop, "members"))[0];
        assertEquals("野狼", GameDriver.get(wolf, "name"));
        // The data can be ready before the frame is painted, so this waits for the wolf's colour
        // in the back buffer at (88, 48).
        GameDriver.waitFor("the wolf drawn", () -> pixel(88, 48) == 0x999933, 3000);

        // attack until a blow lands
        for (int i = 0; i < 8 && GameDriver.intOf(wolf, "hp") == 60; i++) {
            command(battle, 0);
            assertEquals(TARGET, GameDriver.intOf(battle, "phase"));
            GameDriver.tap(GameDriver.SELECT);
            awaitChoice();
        }
        assertTrue(GameDriver.intOf(wolf, "hp") < 60);

        // 金创药 (the first medicine in the bag) on the hero himself
        command(battle, 2);
        assertEquals(ITEM_LIST, GameDriver.intOf(battle, "phase"));
        assertEquals(109, ((short[]) GameDriver.get(battle, "listIds"))[0]);
        GameDriver.tap(GameDriver.SELECT);
        // The first select picks the medicine and the second the target, with the cursor on the
        // hero.
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(potions - 1, count(109));
        // From 60 HP, so the medicine restored more than 80.
        assertTrue(GameDriver.intOf(hero, "hp") > 140);
        awaitChoice();

        // 剑气斩 (power 60) finishes the wolf
        command(battle, 1);
        assertEquals(SKILL_LIST, GameDriver.intOf(battle, "phase"));
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.SELECT);
        // itemCount is the number of troop members still standing: 1 before the skill, 0 once the
        // wolf falls.
        assertEquals(0, GameDriver.intOf(troop, "itemCount"));
        assertTrue(((String) GameDriver.get(battle, "message")).startsWith("萧云飞使用剑气斩"));
        awaitChoice();
        assertEquals(END, GameDriver.intOf(battle, "phase"));
        assertArrayEquals(new String[] {"战斗胜利", "经验 +15", "金钱 +10", "萧云飞升到2级"},
                (Object[]) GameDriver.get(battle, "endLines"));
        GameDriver.tap(GameDriver.SELECT);

        GameDriver.waitForState(3, 10000);
        // the wolf's 15 experience: level 2 with 5 over, and a new level restores HP and MP
        assertEquals(2, GameDriver.intOf(hero, "level"));
        assertEquals(5, GameDriver.intOf(hero, "exp"));
        // stats[5] is the maximum HP.
        assertEquals(((int[]) GameDriver.get(hero, "stats"))[5], GameDriver.intOf(hero, "hp"));
        assertEquals(GameDriver.intOf(hero, "maxMp"), GameDriver.intOf(hero, "mp"));
        assertEquals(money + 10, GameDriver.intOf(player, "money"));
        assertEquals(fought + 1, counter("coins"));
        assertEquals(won + 1, counter("agilityStat"));
        assertEquals(escaped, counter("hp"));
        // the 30th point becomes one stageNo
        assertEquals(0, counter("coins2"));
        assertEquals(stageNo + 1, counter("stageNo"));

        // the character menu (right soft key) shows the hero's experience and the money
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(8, 5000);
        GameDriver.tap(GameDriver.SELECT);     // 1 角色 (the first page)
        GameDriver.waitFor("the character page", () -> GameDriver.get(GameDriver.screen(), "characters") != null, 3000);
        Object shown = ((Object[]) GameDriver.get(GameDriver.screen(), "characters"))[0];
        assertSame(hero, shown);
        assertEquals(2, GameDriver.intOf(shown, "level"));
        assertEquals(5, GameDriver.intOf(shown, "exp"));
        // The first press goes from the page back to the grid and a later one goes to the map.
        // Pressing until state 3 works from either depth.
        GameDriver.waitFor("the map", () -> {
            GameDriver.tap(GameDriver.SOFT_RIGHT);
            return GameDriver.state() == 3;
        }, 5000);
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void b_escapeEndsTheBattleWithNoReward() {
        Object hero = hero();
        int exp = GameDriver.intOf(hero, "exp");
        int money = GameDriver.intOf(player(), "money");
        int fought = counter("coins"), won = counter("agilityStat"), escaped = counter("hp");

        touch(WOLF);
        Object battle = awaitChoice();
        // a failed try (40 %) passes the turn to the wolf; the hero tries again
        for (int i = 0; i < 10 && GameDriver.intOf(battle, "phase") != END; i++) {
            command(battle, 3);
            awaitChoice();
        }
        assertEquals(END, GameDriver.intOf(battle, "phase"));
        // battleResult 2 marks an escape; a loss reads 1 in the tests below.
        assertEquals(2, GameDriver.intOf(battle, "battleResult"));
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitForState(3, 10000);
        assertEquals(exp, GameDriver.intOf(hero, "exp"));
        assertEquals(money, GameDriver.intOf(player(), "money"));
        assertEquals(fought + 1, counter("coins"));
        assertEquals(won, counter("agilityStat"));
        assertEquals(escaped + 1, counter("hp"));
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void c_guardsBattleRefusesEscapeAndSkillWithoutMpAndALossGoesBackToTheScript() {
        Object hero = hero();
        // a hero worn out by earlier fights
        GameDriver.set(hero, "hp", 100);
        // 15 MP pays for one 剑气斩 at 10, and the 5 left is too little for a second.
        GameDriver.set(hero, "mp", 15);
        int escaped = counter("hp");

        touch(GUARD);
        // The guard opens a script, and the script starts the battle; select is pressed only while
        // script text shows.
        readScript(() -> GameDriver.get(GameDriver.screen(), "battle") != null);
        Object battle = awaitChoice();
        // escapable is a static on BattleScreen, so it must read true again after this battle
        // (checked below).
        assertEquals(false, GameDriver.get("BattleScreen", "escapable"));

        command(battle, 3);
        assertEquals("无法逃跑", GameDriver.get(battle, "hint"));
        assertEquals(COMMAND, GameDriver.intOf(battle, "phase"));
        // A refused escape does not use up the hero's turn.
        assertEquals(0, GameDriver.intOf(battle, "actor"));
        assertEquals(escaped, counter("hp"));

        // 剑气斩 costs 10 MP and hurts the guard; with the 5 MP left it is refused
        Object guard = ((Object[]) GameDriver.get(GameDriver.get(GameDriver.screen(), "levelData"), "members"))[0];
        command(battle, 1);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(TARGET, GameDriver.intOf(battle, "phase"));
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(5, GameDriver.intOf(hero, "mp"));
        // The guard starts at 260 HP.
        assertTrue(GameDriver.intOf(guard, "hp") < 260);
        command(battle, 1);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals("内力不足", GameDriver.get(battle, "hint"));
        assertEquals(SKILL_LIST, GameDriver.intOf(battle, "phase"));
        assertEquals(5, GameDriver.intOf(hero, "mp"));
        // The right soft key backs out of the skill list without spending the turn.
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        assertEquals(COMMAND, GameDriver.intOf(battle, "phase"));

        // three enemies with 480 HP in all: the hero attacks (select skips the messages) and falls
        for (int i = 0; i < 100 && GameDriver.intOf(battle, "phase") != END; i++) {
            GameDriver.tap(GameDriver.SELECT);
        }
        awaitChoice();
        assertEquals(END, GameDriver.intOf(battle, "phase"));
        assertEquals(1, GameDriver.intOf(battle, "battleResult"));
        GameDriver.tap(GameDriver.SELECT);
        // A null battle means the script has taken over again.
        GameDriver.waitFor("the script again", () -> GameDriver.get(GameDriver.screen(), "battle") == null, 10000);
        assertEquals(1, ((byte[]) GameDriver.get("Constants", "vars"))[16]);
        assertEquals(9, GameDriver.state());
        // Once the battle ends, the map's next fight can be escaped again.
        assertEquals(true, GameDriver.get("BattleScreen", "escapable"));
        readScript(() -> GameDriver.state() == 3);
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void d_partyOfFourActsInTurnAndEachMemberGainsTheExperience() {
        Object player = player();
        for (int id = 1; id <= 3; id++) {
            // Members 1 to 3 join, so with the hero the party has four.
            GameDriver.call(player, "addMember", id);
        }
        Object[] members = (Object[]) GameDriver.get(player, "members");
        int[] expTable = (int[]) GameDriver.get("GameUtil", "expTable");
        for (int i = 0; i < 4; i++) {
            // each 10 short of the next level
            GameDriver.set(members[i], "exp", expTable[GameDriver.intOf(members[i], "level")] - 10);
        }
        // 60 plus the 120 of 回春术 gives the 180 asserted below.
        GameDriver.set(members[0], "hp", 60);
        // 50 is the rage that 狂风斩 costs.
        GameDriver.set(members[2], "power", 50);   // 唐铁牛's rage from earlier hits

        touch(WOLF);
        Object battle = awaitChoice();
        assertEquals(4, ((Object[]) GameDriver.get(battle, "party")).length);
        // 萧云飞 drinks a 回气丹 (MP only; a blow could kill the wolf)
        command(battle, 2);
        GameDriver.tap(GameDriver.DOWN);
        assertEquals(107, ((short[]) GameDriver.get(battle, "listIds"))[GameDriver.intOf(battle, "cursor")]);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.SELECT);

        // 林婉儿's 回春术 (120 HP, 15 MP) on 萧云飞: the target moves up from herself
        awaitChoice();
        assertEquals(1, GameDriver.intOf(battle, "actor"));
        int mp = GameDriver.intOf(members[1], "mp");
        command(battle, 1);
        GameDriver.tap(GameDriver.SELECT);
        // The target cursor starts on the caster (index 1), so UP reaches the hero at index 0.
        GameDriver.tap(GameDriver.UP);
        assertEquals(0, GameDriver.intOf(battle, "target"));
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(180, GameDriver.intOf(members[0], "hp"));
        assertEquals(mp - 15, GameDriver.intOf(members[1], "mp"));

        // 唐铁牛's 狂风斩 (all enemies, 50 rage) ends the battle before 苏小蝶's turn
        awaitChoice();
        assertEquals(2, GameDriver.intOf(battle, "actor"));
        command(battle, 1);
        GameDriver.tap(GameDriver.SELECT);
        // The wolf dies on actor 2's turn, so actor 3 never acts.
        awaitChoice();
        assertEquals(END, GameDriver.intOf(battle, "phase"));
        String[] lines = (String[]) GameDriver.get(battle, "endLines");
        // Victory, experience and money make three lines, plus one level-up line for each of the
        // four members: 3 + 4 = 7.
        assertEquals(7, lines.length);
        assertEquals("战斗胜利", lines[0]);
        // the seven-line panel shows whole under the top line: its top border is drawn
        GameDriver.waitFor("the victory panel's top border", () -> {
            // Scans down column 20 for the first pixel of the border colour. It then checks x 88
            // on the same row, so that one stray pixel is not taken for the border.
            int y = 0;
            while (y < 207 && pixel(20, y) != 0xff9933) {
                y++;
            }
            return pixel(88, y) == 0xff9933;
        }, 3000);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitForState(3, 10000);
        for (int i = 0; i < 4; i++) {
            assertEquals(5, GameDriver.intOf(members[i], "exp"));
        }
        // The hero was level 2 after test a and reaches 3; member 3 goes from 1 to 2.
        assertEquals(3, GameDriver.intOf(members[0], "level"));
        assertEquals(2, GameDriver.intOf(members[3], "level"));
        GameDriver.assertNoImageErrors();
    }

    @Test
    public void e_lossOnTheMapGoesToTheTitle() {
        Object hero = hero();
        // the three others fell in an earlier fight
        Object[] members = (Object[]) GameDriver.get(player(), "members");
        for (int i = 1; i < GameDriver.intOf(player(), "memberCount"); i++) {
            // Only the hero can act, so the wolf's turns come until he falls.
            GameDriver.set(members[i], "hp", 0);
        }
        // a hero at 1 HP with a bag of 回气丹 (MP only): he never harms the wolf
        GameDriver.set(hero, "hp", 1);
        // Twenty 回气丹 are enough for the loop's twenty rounds.
        GameDriver.call(player(), "addItem", 107, 20);

        touch(WOLF);
        Object battle = awaitChoice();
        for (int i = 0; i < 20 && GameDriver.intOf(battle, "phase") != END; i++) {
            command(battle, 2);
            short[] ids = (short[]) GameDriver.get(battle, "listIds");
            // 回气丹 is on the first or the second row, depending on what else is in the bag; the row
            // is asserted either way.
            int row = ids[0] == 107 ? 0 : 1;
            assertEquals(107, ids[row]);
            GameDriver.tap(GameDriver.DOWN, row);
            GameDriver.tap(GameDriver.SELECT);
            GameDriver.tap(GameDriver.SELECT);
            awaitChoice();
        }
        assertEquals(END, GameDriver.intOf(battle, "phase"));
        assertEquals(1, GameDriver.intOf(battle, "battleResult"));
        assertEquals(0, GameDriver.intOf(hero, "hp"));
        GameDriver.tap(GameDriver.SELECT);
        // State 1 is the title: a loss on the map ends the game.
        GameDriver.waitForState(1, 10000);
        GameDriver.assertNoImageErrors();
    }

    private static Object player() {
        return GameDriver.get(GameDriver.screen(), "player");
    }

    private static Object hero() {
        return ((Object[]) GameDriver.get(player(), "members"))[0];
    }

    private static int counter(String name) {
        return GameDriver.intOf("GameScreen", name);
    }

    private static int count(int itemId) {
        // itemIds and itemCounts are parallel arrays. An id missing from the bag counts as 0.
        short[] ids = (short[]) GameDriver.get(player(), "itemIds");
        int[] counts = (int[]) GameDriver.get(player(), "itemCounts");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == itemId) {
                return counts[i];
            }
        }
        return 0;
    }

    private static int pixel(int x, int y) {
        Object image = GameDriver.get(GameDriver.get("GameCanvas", "instance"), "backBuffer");
        int[] rgb = new int[1];
        GameDriver.call(image, "getRGB", rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so results compare against plain 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    /**
     * Turns the script's pages (sub-state 4) and messages (3) with select until done holds; select
     * is pressed only while one shows, so none reaches the map (where it would talk to the guard).
     */
    private static void readScript(GameDriver.Condition done) {
        GameDriver.waitFor("the script to go on", () -> {
            if (done.holds()) {
                return true;
            }
            // GameScreen keeps the script's sub-state in frameCounter.
            int sub = GameDriver.intOf("GameScreen", "frameCounter");
            if (GameDriver.state() == 9 && (sub == 3 || sub == 4)) {
                GameDriver.tap(GameDriver.SELECT);
            }
            return false;
        }, 20000);
    }

    /** The running battle once it waits for the player (no message showing, not the enemies' turn). */
    private static Object awaitChoice() {
        GameDriver.waitFor("the battle to wait for a choice", () -> {
            Object b = GameDriver.get(GameDriver.screen(), "battle");
            // party is null until the battle is set up. wait is nonzero while a message is timed.
            return b != null && GameDriver.get(b, "party") != null && GameDriver.intOf(b, "wait") == 0
                    && GameDriver.intOf(b, "phase") != ENEMY_TURN && (Boolean) GameDriver.get(b, "running");
        }, 20000);
        // Read again rather than reused, because each fight has its own battle object.
        return GameDriver.get(GameDriver.screen(), "battle");
    }

    /** Picks command 0 attack, 1 skill, 2 item or 3 escape. */
    private static void command(Object battle, int index) {
        awaitChoice();
        assertEquals(COMMAND, GameDriver.intOf(battle, "phase"));
        // Right presses wrap through the four commands. For example, with the cursor on 3 and
        // index 1, (1 - 3 + 4) % 4 = 2 presses.
        GameDriver.tap(GameDriver.RIGHT, (index - GameDriver.intOf(battle, "cursor") + 4) % 4);
        GameDriver.tap(GameDriver.SELECT);
    }

    /** Walks the hero into map actor index until the map is left (a battle or a script). */
    private static void touch(int index) {
        // touch's index selects from the actors held by the screen's dialog.
        Object actor = ((Object[]) GameDriver.get(GameDriver.get(GameDriver.screen(), "dialog"), "actors"))[index];
        Object hero = GameDriver.get("Config", "hero");
        if (!(Boolean) GameDriver.get(actor, "visible")) {
            // the beaten monster's 300 frames have passed; it comes back once the hero is away
            GameDriver.set(actor, "counter", 299);
            for (int i = 0; i < 20 && Math.abs(GameDriver.intOf(hero, "posX") - GameDriver.intOf(actor, "startX")) <= 40; i++) {
                step(GameDriver.RIGHT);
            }
            GameDriver.waitFor("the monster back", () -> (Boolean) GameDriver.get(actor, "visible"), 3000);
        }
        // Capped at 200 steps; the assert below reports both positions if the map is never left.
        for (int i = 0; i < 200 && GameDriver.state() == 3; i++) {
            int dx = GameDriver.intOf(actor, "posX") - GameDriver.intOf(hero, "posX");
            int dy = GameDriver.intOf(actor, "posY") - GameDriver.intOf(hero, "posY");
            // along row y 184 (clear of the event tile at the start place), then straight at it
            int rowDy = 184 - GameDriver.intOf(hero, "posY");
            // While more than 16 px off in X, the hero first gets within 8 px of row 184 and then
            // walks along it. Once close, he closes the larger gap.
            if (Math.abs(dx) > 16) {
                step(Math.abs(rowDy) > 8 ? (rowDy < 0 ? GameDriver.UP : GameDriver.DOWN) : dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT);
            } else if (Math.abs(dx) > Math.abs(dy)) {
                step(dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT);
            } else {
                step(dy < 0 ? GameDriver.UP : GameDriver.DOWN);
            }
        }
        assertNotEquals("hero at " + GameDriver.get(hero, "posX") + "," + GameDriver.get(hero, "posY") + " actor at " + GameDriver.get(actor, "posX") + "," + GameDriver.get(actor, "posY"), 3, GameDriver.state());
    }

    private static void step(int key) {
        // Pressed for one frame and released for one, so each call is one step.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        GameDriver.frames(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        GameDriver.frames(1);
    }
}
