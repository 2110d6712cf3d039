import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the game, shows its canvas and starts the game loop thread.
 */
public class Main extends MIDlet {
    /** The running MIDlet; GameScreen.run() destroys it and sets this to null on exit. */
    public static Main app;

    private boolean started;

    protected void startApp() {
        // startApp runs again after each resume; the game is built only the first time.
        if (started) {
            return;
        }
        started = true;
        app = this;
        GameScreen screen = new GameScreen(this);
        // GameScreen.display is read only after the screen is built.
        Display.getDisplay(this).setCurrent(GameScreen.display);
        // The game loop runs on its own thread so startApp can return to the platform.
        new Thread(screen).start();
    }

    protected void pauseApp() {
    }

    /** Declared without MIDletStateChangeException because GameScreen.run() calls it directly. */
    public void destroyApp(boolean unconditional) {
        // Only tells the platform the MIDlet has ended; nothing is saved or released here.
        notifyDestroyed();
    }
}
