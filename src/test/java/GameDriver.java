import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way a player does: MicroEmulator runs the MIDlet Main with no screen, in
 * its own MIDlet class loader (which, as on a phone, serves the game's resources to
 * Class.getResourceAsStream). The game's classes are therefore reached by name, through that
 * class loader, and driven with key presses through the emulator's display. MicroEmulator starts
 * once per JVM, so each test class runs in its own JVM (see the surefire settings in pom.xml).
 */
public class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Guards Headless.main, which may run only once per JVM; start() is synchronized so two
     * callers cannot both launch it.
     */
    private static boolean started;
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    public static synchronized void start() {
        if (!started) {
            started = true;
            // Autoflushed tees: output still reaches the console, and log() sees each line as soon
            // as the game prints it.
            System.setOut(new PrintStream(new Tee(System.out), true));
            System.setErr(new PrintStream(new Tee(System.err), true));
            // A 176 x 208 screen running the MIDlet class Main.
            Headless.main(new String[] {"--resizableDevice", "176", "208", "Main"});
        }
        // Until both instances exist, get throws (no MIDlet yet, or a class not loaded), which
        // waitFor counts as not yet holding.
        waitFor("the game canvas", () -> get("GameCanvas", "instance") != null && get("GameScreen", "instance") != null, 20000);
    }

    /**
     * Starts the game and goes through the splash, the music prompt (the right soft key, the
     * game's back key, answers no) and the cover page, to the title's main menu.
     */
    public static void toMainMenu() {
        start();
        waitForState(14, 20000);
        tap(SOFT_RIGHT);
        waitForState(13, 20000);
        waitFor("the cover page", () -> intOf(screen(), "bottomOffset") == 1, 5000);
        tap(SELECT);
        waitFor("the main menu", () -> intOf(screen(), "bottomOffset") == 2, 5000);
    }

    /** Waits for the map to hold steady, turning the pages of a script (such as the opening) on the way. */
    public static void untilMap() {
        // calm counts consecutive frames in state 3. Ten in a row (about 1 s) count as steady, and
        // any other state resets it. The loop gives up after 150 frames (about 15 s).
        int calm = 0;
        for (int i = 0; i < 150 && calm < 10; i++) {
            frames(1);
            calm = state() == 3 ? calm + 1 : 0;
            if (state() == 9) {
                tap(SELECT);
            }
        }
        waitForState(3, 5000);
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    public static void tap(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // The key stays down for two frames so the game's loop sees it pressed; one tap takes
        // about 400 ms.
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(2);
    }

    public static void tap(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            tap(keyCode);
        }
    }

    public static void frames(int count) {
        try {
            // A frame here is 100 ms of wall time, not tied to the game's own loop.
            Thread.sleep(count * 100L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static int state() {
        return intOf("GameScreen", "state");
    }

    public static void waitForState(int state, long timeoutMs) {
        waitFor("top-level state " + state, () -> state() == state, timeoutMs);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 100 ms. The condition is tried once more after the deadline passes, so a zero
     * timeout still checks it at least once.
     */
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
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            frames(1);
        }
    }

    /** What the game printed so far (standard output and error). */
    public static synchronized String log() {
        return log.toString();
    }

    /**
     * Fails when the game could not load or draw an image (the emulator's own report that this
     * machine has no sound line is not the game's).
     */
    public static void assertNoImageErrors() {
        // && binds tighter than ||, so the SourceDataLine exception applies only to the exception
        // lines; "cannot load image" always fails.
        for (String line : log().split("\n")) {
            if (line.contains("cannot load image") || (line.contains("IllegalArgumentException")
                    || line.contains("NullPointerException")) && !line.contains("SourceDataLine")) {
                throw new AssertionError("the game logged: " + line + "\n" + log());
            }
        }
    }

    private static class Tee extends java.io.OutputStream {
        private final PrintStream out;

        Tee(PrintStream out) {
            this.out = out;
        }

        public void write(int b) {
            // Only the copy into log is under the lock; the pass-through to the real stream is
            // not.
            synchronized (GameDriver.class) {
                log.write(b);
            }
            out.write(b);
        }
    }

    /** The running GameScreen. */
    public static Object screen() {
        return get("GameScreen", "instance");
    }

    /** A class of the game, as the MIDlet's class loader has it. */
    public static Class<?> type(String name) {
        try {
            // The test's own class loader would not give the game's classes. With no current
            // MIDlet this throws NullPointerException, which waitFor treats as not yet.
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of an object, or a static field when target is a class name. */
    public static Object get(Object target, String name) {
        try {
            // A String target always means a static field of the named class, never a field of the
            // String.
            return field(target, name).get(target instanceof String ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof String ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static int intOf(Object target, String name) {
        // Accepts byte, short and int fields; a boolean or null field throws.
        return ((Number) get(target, name)).intValue();
    }

    /** Calls a method (static when target is a class name) with int, boolean or object arguments. */
    public static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Takes the first match by name and argument count, subclass before superclass, so
                // overloads with the same count are not told apart. Primitive parameters take
                // boxed arguments.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target instanceof String ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        // Walks up the hierarchy so private inherited fields are reachable; a subclass field hides
        // one of the same name above it.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
