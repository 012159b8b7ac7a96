import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A sprite that can be drawn into the current scene's graphics. */
public interface Sprite2 {

    /////////////////////////////////////////////////////
    // Methods
    /////////////////////////////////////////////////////
    /** Returns whether this sprite collides with the specified image. */
    public boolean collidesWith(Image sprite, int x, int y);

    /** Positions this sprite at the specified point on the game's display. */
    public void setPosition3(int x, int y);

    /** Assigns the animation state of this sprite. */
    public void setState(int state);

    /** Renders this sprite on the given graphics. */
    public void paint(Graphics g);

    /** Retrieves the width of this sprite. */
    public int getWidth2();

    /** Retrieves the height of this sprite. */
    public int getHeight2();
}
