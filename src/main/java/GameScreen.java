/*
 * A GameCanvas that keeps only the most recent key code, after mapping some device key codes to
 * number keys; getLayoutMode reports that code, or 0 once any key is released.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Screen {
    private int lastKey;

    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
    }

    public Graphics getGraphics2(){
		return this.getGraphics();
	}
	
	public Canvas getCanvas(){
            return this;
	}

    public int getLayoutMode() {
        return lastKey;
    }

    public void keyPressed(int code) {
        // map device soft and direction keys to number keys
        if (code == -1) {
            code = GameCanvas.KEY_NUM2;
        } else if (code == -6) {
            code = GameCanvas.KEY_NUM8;
        } else if (code == -2) {
            code = GameCanvas.KEY_NUM4;
        } else if (code == -5) {
            code = GameCanvas.KEY_NUM6;
        } else if (code == -20) {
            code = GameCanvas.KEY_NUM5;
        }

        lastKey = code;
    }

    public void keyReleased(int code) {
        // Any release clears the code, even if another key is still held.
        lastKey = 0;
    }
}
