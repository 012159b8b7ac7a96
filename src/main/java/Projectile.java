/*
 * Models a short-lived battle effect sent from one entity toward another. launch stores both
 * entities and calls setKind, which sets the duration, visibility, frame, icon and follow mode
 * from a per-kind table. update then counts timeLeft down and moves the sprite: with its source
 * when following, or for kind 9 by interpolating between the two entities. When the countdown
 * crosses zero, the BattleScreen's applyAction receives the projectile, target id and damage.
 * After that the projectile is inactive and neither updates nor paints.
 */
import javax.microedition.lcdui.Graphics;

public class Projectile extends Entity {
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    private int kind;
    private int targetId;
    private int damage;
    private int timeLeft;
    /**
     * Total flight time; it is set only for kind 9 and serves as the interpolation denominator.
     */
    private int duration;
    private boolean followSource;
    private Entity source;
    private Entity target;
    /**
     * Offset from the source while following; launch resets both to zero.
     */
    private int offsetX;
    private int offsetY;
    private boolean hitsTarget;
    private boolean visible;
    private BattleScreen listener;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    /**
     * Icon drawn above the target while active; -1 means no icon.
     */
    private int iconId;

    public Projectile(BattleScreen list) {
        this.listener = list;
    }

    public void update(long delta) {
        if (timeLeft > 0) {
            if (followSource) {
                setPosX(source.getX() + offsetX);
                setPosY(source.getY() + offsetY);
            }
            if (kind == 9) {
                // As timeLeft falls from duration to 0, the point runs from (endX, endY) to
                // (startX, startY); for example startX 0, endX 100, duration 1000 and timeLeft 250
                // give x = 25. This step runs after the follow step, so for kind 9 it overrides
                // it.
                setPosX(startX + (endX - startX) * timeLeft / duration);
                setPosY(startY + (endY - startY) * timeLeft / duration);
            }
            timeLeft -= delta;
            if (timeLeft <= 0) {
                // This fires only on the tick that crosses zero; later calls fail the timeLeft > 0
                // test, so applyAction runs once per launch.
                listener.applyAction(this, targetId, damage);
            }
            super.update(delta);
        }
    }

    public void reset() {
        clearPath();
        timeLeft = 0;
    }

    public void launch(Entity start, Entity finish, int kind, int targetId, int damage) {
        // source takes the finish argument and target the start argument; setKind's kind-9 case
        // reads both, so they must be assigned before it runs.
        this.source = finish;
        this.target = start;
        this.damage = damage;
        offsetX = 0;
        offsetY = 0;
        
        this.targetId = targetId;
        clearFrames();
        
        clearPath();
        // Whatever this call assigns is overwritten by the second setKind, except that kinds 3 to
        // 7 set neither frame nor followSource, so those fields keep the values from this call.
        setKind(finish.getSpriteId());
        setData((byte[]) null);
        setKind(kind);
        // Placed at the finish entity's position; a following projectile is moved there again,
        // with zero offset, on its next update.
        setPosition(finish.getX() + offsetX, finish.getY() + offsetY);
    }

    public void paint(Graphics g) {
        if (timeLeft > 0) {
            if (visible) {
                super.paint(g);
            }
            if (iconId != -1) {
                // Entity.offsetX and Entity.offsetY are the static Entity fields, not this
                // projectile's own offsets; the icon is drawn 27 left of and 35 above the target's
                // position.
                getMap().getOwner().getCamera().drawSprite(g, Entity.offsetX + target.getX() - 27, Entity.offsetY + target.getY() - 35, 9, iconId);
            }
        }
    }

    // a projectile is on no map: it goes through its target's
    public WorldMap getMap() {
        return target.getMap();
    }

    public boolean isActive() {
        return timeLeft > 0;
    }

    public boolean canHit() {
        // False only for kind 1.
        return hitsTarget;
    }

    public void setKind(int kind) {
        // iconId is reset on every call, so only kinds 0 and 3 to 7 end up with an icon.
        iconId = -1;
        animId = 12;
        switch (kind) {
            case 0:
                iconId = 13;
                visible = true;
                frame = 2;
                timeLeft = 950;
                hitsTarget = true;
                followSource = true;
                break;
            case 1:
                visible = true;
                frame = 3;
                timeLeft = 530;
                hitsTarget = false;
                followSource = false;
                break;
            case 2:
                visible = true;
                frame = 4;
                timeLeft = 600;
                hitsTarget = true;
                followSource = true;
                break;
            case 3:
                iconId = 14;
                visible = false;
                timeLeft = 1600;
                hitsTarget = true;
                break;
            case 4:
                iconId = 15;
                visible = false;
                timeLeft = 1600;
                hitsTarget = true;
                break;
            case 5:
                iconId = 16;
                visible = false;
                timeLeft = 7500;
                hitsTarget = true;
                break;
            case 6:
                iconId = 18;
                visible = false;
                timeLeft = 1600;
                hitsTarget = true;
                break;
            case 7:
                iconId = 17;
                visible = false;
                timeLeft = 1600;
                hitsTarget = true;
                break;
            case 8:
                visible = true;
                frame = 13;
                timeLeft = 5000;
                hitsTarget = true;
                followSource = true;
                break;
            case 9:
                visible = true;
                frame = 12;
                hitsTarget = true;
                followSource = true;
                
                startX = source.getX();
                startY = source.getY();
                endX = target.getX();
                endY = target.getY();
                
                // Worked example: 30 across and 40 down give r2 = 2500, which is at least 900 and
                // under 3600, so the flight takes 1000.
                int diffX = Math.abs(startX - endX);
                int diffY = Math.abs(startY - endY);

                // flight time grows with the squared distance
                int r2 = diffX * diffX + diffY * diffY;
                if (r2 < 30 * 30) {
                    timeLeft = 600;
                } else if (r2 < 60 * 60) {
                    timeLeft = 1000;
                } else if (r2 < 100 * 100) {
                    timeLeft = 1300;
                } else if (r2 < 110 * 110) {
                    timeLeft = 1700;
                } else {
                    timeLeft = 2000;
                }
                
                // Kept so update can scale the path by timeLeft / duration as it counts down.
                duration = timeLeft;
                
                break;
            default:
                visible = false;
                frame = 11;
                // Unknown kinds last only 5, so any update with a delta of 5 or more resolves
                // them.
                timeLeft = 5;
                hitsTarget = true;
                followSource = false;
                break;
        }
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public Entity getSource() {
        return source;
    }

    public Entity getTarget() {
        return target;
    }
}
