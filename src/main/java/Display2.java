/*
 * Wraps the game's screen as a full-screen canvas with a fixed 176 by 204 size. Each render clears
 * it to black, lets the game view paint through the shared Graphics, then flushes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Display2 {
    private final GameEngine owner;
    private final Screen canvasHolder;
    private final Graphics graphics;
    public static int width;
    public static int height;
    static boolean dirty;

    public Display2(GameEngine owner) {
        this.owner = owner;
        this.canvasHolder = owner.getMapLoader().getScreen();
        this.canvasHolder.setFullScreenMode(true);
        // The size is stored in static fields, so every instance shares one value and other
        // classes can read it without a reference.
        width = 176;
        height = 204;
        this.graphics = this.canvasHolder.getGraphics2();
    }

    public void render() {
        // The flag is static and package-visible, so code run during the game view's paint can
        // clear it to skip the flush for that frame.
        dirty = true;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, width, height);
        this.owner.getGameView().paint(this.graphics);
        if (dirty) {
            this.canvasHolder.flushGraphics();
        }

    }

    public Canvas getCanvas() {
        return this.canvasHolder.getCanvas();
    }

    public int getDisplayId() {
        return this.canvasHolder.getLayoutMode();
    }

    public Graphics getGraphics() {
        return this.graphics;
    }
}
