import org.junit.Test;
import org.microemu.MIDletBridge;

public class MapExplore {
    static void hold(int key, int frames) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        GameDriver.frames(frames);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        GameDriver.frames(2);
    }
    static Object hero() { return GameDriver.get("Config", "hero"); }
    static String st() {
        Object s = GameDriver.screen();
        return "state " + GameDriver.state() + " hero " + GameDriver.get(hero(), "posX") + "," + GameDriver.get(hero(), "posY")
            + " f" + GameDriver.get(hero(), "facing") + " paused " + GameDriver.get(s, "paused") + " isPaused " + GameDriver.get(s, "isPaused")
            + " fc " + GameDriver.get("GameScreen", "frameCounter") + " map " + GameDriver.get(GameDriver.get(s, "dialog"), "mapId")
            + " screenId " + GameDriver.get(s, "screenId");
    }
    static void shot(String name) throws Exception {
        Object c = GameDriver.get("GameCanvas", "instance");
        Object img = GameDriver.get(c, "backBuffer");
        int[] rgb = new int[176 * 208];
        img.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
            .invoke(img, rgb, 0, 176, 0, 0, 176, 208);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(176, 208, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 176, 208, rgb, 0, 176);
        javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/mapx/" + name + ".png"));
    }

    @Test
    public void explore() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitForState(3, 30000);
        System.err.println("A " + st());
        for (int i = 0; i < 15; i++) { GameDriver.frames(3); System.err.println("B " + st()); }
        shot("start");
        for (int i = 0; i < 20; i++) { hold(GameDriver.UP, 2); System.err.println("UP " + st()); }
        shot("up");
        for (int i = 0; i < 10; i++) { hold(GameDriver.LEFT, 2); System.err.println("LEFT " + st()); }
        shot("left");
        System.err.println(GameDriver.log());
    }
}
