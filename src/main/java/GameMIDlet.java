/*
 * Runs the game engine on a new thread the first time the MIDlet starts and later only toggles its
 * pause flag; quit requests garbage collection and then reports the MIDlet destroyed.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameEngine loop;

    public GameMIDlet() {
    }

    public void startApp() {
        if (loop == null) {
            loop = new GameEngine(this);
            new Thread(loop).start();
        } else {
            loop.setPaused(false);
        }
    }

    public void pauseApp() {
        loop.setPaused(true);
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void quit() {
        System.gc();

        destroyApp(false);
        notifyDestroyed();
    }
}
