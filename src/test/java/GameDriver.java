import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game the way a player does (MicroEmulator runs the MIDlet Main, with no screen) and
 * drives it with key presses. MicroEmulator starts once per JVM, so each test class runs in its
 * own JVM (see the surefire settings in pom.xml).
 */
public class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "176", "208", "Main"});
        }
        waitFor("the game canvas", () -> GameCanvas.instance != null && GameScreen.instance != null, 20000);
    }

    /**
     * Starts the game and goes through the splash, the music prompt (the right soft key, the
     * game's back key, answers no) and the cover page.
     */
    public static void toMainMenu() {
        start();
        waitForState(14, 20000);
        tap(SOFT_RIGHT);
        waitForState(13, 20000);
        waitFor("the cover page", () -> intField(GameScreen.instance, "bottomOffset") == 1, 5000);
        tap(SELECT);
        waitFor("the main menu", () -> intField(GameScreen.instance, "bottomOffset") == 2, 5000);
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    public static void tap(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        frames(2);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    public static void tap(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            tap(keyCode);
        }
    }

    public static void frames(int count) {
        try {
            Thread.sleep(count * 100L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitForState(int state, long timeoutMs) {
        waitFor("top-level state " + state, () -> GameScreen.state == state, timeoutMs);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ")");
            }
            frames(1);
        }
    }

    public static Object field(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static int intField(Object target, String name) {
        return ((Number) field(target, name)).intValue();
    }
}
