import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title's exit page: "visit" hands the address to the host as it is, then the game ends. */
public class ExitTest {
    @Test
    public void visitRequestsTheAddressThenEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        // Kept before exiting: once the MIDlet ends, getCurrentMIDlet returns another object,
        // while this one's class loader still holds the ended game's statics.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Four downs from the first main-menu row reach the exit row, whose page has bottomOffset
        // 5.
        GameDriver.tap(GameDriver.DOWN, 4);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the exit page", () -> GameDriver.intOf(GameDriver.screen(), "bottomOffset") == 5, 2000);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertNull(midlet.getClass().getField("app").get(null));
        assertFalse((Boolean) midlet.getClass().getClassLoader().loadClass("GameScreen").getField("enabled2").get(null));
        // Headless MicroEmulator reports the request from a thread of its own.
        GameDriver.waitFor("the request", () -> GameDriver.log().contains(
                "MIDlet requests that the device handle the following URL: http://wap.publisher.example\n"), 5000);
        GameDriver.assertNoImageErrors();
    }
}
