import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet once in MicroEmulator's headless mode, with the
 * game's device and the ordinary class loader, and builds engines in it that
 * the tests drive by keys and ticks.
 */
public class GameTestSupport {
    private static GameMIDlet midlet;

    /** Starts the MIDlet in the emulator, once, and returns it. */
    public static synchronized GameMIDlet startMidlet() throws Exception {
        if (midlet == null) {
            // the emulator's loader would set the locale; the ordinary one does not
            System.setProperty("microedition.locale", "ru");
            Headless.main(new String[]{"--device", "org/microemu/device/default/game.xml",
                    "--usesystemclassloader", "--rms", "memory", "GameMIDlet"});
            for (int wait = 0; wait < 100 && MIDletBridge.getCurrentMIDlet() == null; wait++) {
                Thread.sleep(50);
            }
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The engine the MIDlet runs. */
    public static GameEngine runningEngine() throws Exception {
        Field loop = GameMIDlet.class.getDeclaredField("loop");
        loop.setAccessible(true);
        return (GameEngine) loop.get(startMidlet());
    }

    /** A new engine on the MIDlet, with its strings loaded as its run does; the tests tick it themselves. */
    public static GameEngine newEngine() throws Exception {
        GameMIDlet host = startMidlet();
        runningEngine().setPaused(true);
        GameEngine engine = new GameEngine(host);
        engine.getStringTable().load();
        return engine;
    }

    /** Presses and releases a key on the game's canvas, each dispatched as the engine's loop does. */
    public static void press(GameEngine engine, int code) {
        GameScreen screen = (GameScreen) engine.getMapLoader().getScreen();
        screen.keyPressed(code);
        engine.dispatchKey();
        screen.keyReleased(code);
        engine.dispatchKey();
    }

    /** Runs the engine's ticks for the given time, in frames of 50 ms. */
    public static void run(GameEngine engine, long ms) {
        for (long t = 0; t < ms; t += 50) {
            engine.tick(50);
        }
    }

    /** From the title screen: New game, then the story page closed, into the campaign. */
    public static GameEngine newGame() throws Exception {
        GameEngine engine = newEngine();
        run(engine, 50);
        press(engine, '5');
        press(engine, '5');
        return engine;
    }

    /** Paints the scene as Display2 does, on black, into an image of the screen's size. */
    public static Image paint(GameEngine engine) {
        Image image = Image.createImage(Display2.width, Display2.height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, Display2.width, Display2.height);
        engine.getGameView().paint(g);
        return image;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
