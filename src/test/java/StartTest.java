/*
 * Starts the game, turns music off at the prompt with the right soft key, opens the title menu,
 * and checks that DOWN moves the menu cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenMusicPromptThenTitleMenu() {
        GameDriver.start();
        GameDriver.waitForState(14, 20000);
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        assertFalse((Boolean) GameDriver.get("GameUtil", "soundOn"));
        GameDriver.waitForState(13, 20000);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the main menu", () -> GameDriver.intOf(GameDriver.screen(), "bottomOffset") == 2, 5000);
        int cursor = GameDriver.intOf(GameDriver.screen(), "menuCol");
        GameDriver.tap(GameDriver.DOWN);
        // DOWN steps back one of five places and wraps: cursor 0 becomes (0+4)%5 = 4, and cursor 3
        // becomes 2.
        assertEquals((cursor + 4) % 5, GameDriver.intOf(GameDriver.screen(), "menuCol"));
        GameDriver.assertNoImageErrors();
    }
}
