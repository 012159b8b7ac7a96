import javax.microedition.lcdui.Graphics;

/**
 * A map object that is drawn with a sprite and can move along its facing.
 */
public class Entity extends i {

    /////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////
    // the steps along each direction, in 1/1000: 0 right, 2 up, 4 left, 6 down
    private static final int[] STEP_X = {1000, 707, 0, -707, -1000, -707, 0, 707};
    private static final int[] STEP_Y = {0, -707, -1000, -707, 0, 707, 1000, 707};

    /////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////
    // the screen origin of the scrolled map
    public static int offsetX;
    public static int offsetY;
    // the sprite and its frame drawn for this entity
    public int animId;
    public int frame;
    // the speed in pixels per second
    private int speed;
    private boolean moving;
    // the part of a pixel not yet moved, in 1/1000 px
    private int restX;
    private int restY;

    public void setModel(int model) {
        animId = model;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getSpriteId() {
        return animId;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void startMove() {
        moving = true;
    }

    public void stopMove() {
        moving = false;
    }

    public boolean isMoving() {
        return moving;
    }

    public void clearPath() {
        stopMove();
        restX = 0;
        restY = 0;
    }

    public void clearFrames() {
        frame = 0;
    }

    public void update(long delta) {
        tick(delta);
    }

    public void tick(long delta) {
    }

    /** Moves the entity along its facing by the amount in 1/1000 px, where the ground allows. */
    public void advance(int amount) {
        restX += STEP_X[getFacing()] * amount / 1000;
        restY += STEP_Y[getFacing()] * amount / 1000;
        int x = getX() + restX / 1000;
        int y = getY() + restY / 1000;
        restX %= 1000;
        restY %= 1000;
        if (x == getX() && y == getY()) {
            return;
        }
        if (getMap() == null || getMap().getOwner().getEngine().canPlace(this, x, y)) {
            setPosition(x, y);
        }
    }

    public void paint(Graphics g) {
        getMap().getOwner().getCamera().drawSprite(g, offsetX + getX(), offsetY + getY(), animId, frame);
    }
}
