import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A sprite cut into frames of one size from a single image. */
public class SpriteSheet implements Sprite2 {
    private final Sprite sprite;

    public SpriteSheet(Image image, int frameWidth, int frameHeight) {
        sprite = new Sprite(image, frameWidth, frameHeight);
    }

    public boolean collidesWith(Image image, int x, int y) {
        return sprite.collidesWith(image, x, y, false);
    }

    public void setPosition3(int x, int y) {
        sprite.setPosition(x, y);
    }

    // states past the last frame start again from the first
    public void setState(int state) {
        sprite.setFrame(state % sprite.getRawFrameCount());
    }

    public void paint(Graphics g) {
        sprite.paint(g);
    }

    public int getWidth2() {
        return sprite.getWidth();
    }

    public int getHeight2() {
        return sprite.getHeight();
    }
}
