/*
 * Runs one fighter in a duel against an opponent Monster, driven by random AI choices while active
 * or by key presses otherwise. Each update counts down timers in a set order: AI rethink, stun,
 * cooldowns, bubble and energy, then the action lock and movement. A strike only stores damage and
 * zeroes energy. The damage reaches the opponent once energy climbs past 500 and it is still in
 * range. Hits received roll a miss or bonus and show a rising number bubble in paint. Kind and
 * power round-trip through a five-byte save record.
 */
import javax.microedition.lcdui.Graphics;

public class Monster extends Entity{
    private static final int STATE_CHARGE = 1;
    private static final int STATE_HOLD = 2;
    private static final int STATE_RETREAT = 3;
    private static final int STATE_FLEE = 4;
    private static final int STATE_GUARD = 5;
    private static final int STATE_RECOVER = 6;
    private static final int CLOSE_RANGE = 64;
    private static final int FULL_MS = 1000;
    public static final int NEAR_RANGE = 36;
    public static final int ADJACENT_RANGE = 28;
    public static final int BUBBLE_MS = 600;
    public static final int STANCE_MS = 600;
    public static final int HEAVY_ENERGY = 2000;
    public static final int BUBBLE_RISE = 25;
    public static final int SPECIAL_MIN = 500;
    public static final int HEAVY_DELAY = 490;
    public static final int LIGHT_DELAY = 640;
    public static final int STANCE_AGGRESSIVE = 0;
    public static final int STANCE_NEUTRAL = 1;
    public static final int STANCE_STRIKE = 2;
    public static final int STANCE_SPECIAL = 3;

    /**
     * Milliseconds until the AI chooses again; it only counts down while active and positive.
     */
    private int stateTimer;
    /**
     * Last AI choice: 1 strike, 2 hold, 3 defensive stance, 4 aggressive stance, 5 guard raised, 6
     * guard lowered.
     */
    private int state;
    /**
     * Damage stored by the last strike. update delivers it later, once energy passes 500.
     */
    private int pendingDamage;
    private int kind;
    /**
     * While positive, every key except -21 is ignored. When it runs out, resetAction returns to
     * stance 0 and stops.
     */
    private int actionDelay;
    /**
     * Set to 600 when hit while guarding. A strike made while it is still positive becomes
     * heavyStrike.
     */
    private int cooldown;
    private int moveMode;
    /**
     * Starts at 600 when the guard goes up. heavyStrike checks whether it lies between 0 and 400.
     */
    private int guardCooldown;
    private boolean guarding;
    private int health;
    private int maxHealth;
    private String bubbleText;
    private int bubbleTimer;
    private int bubbleX;
    private int bubbleY;
    /**
     * Rises one per elapsed millisecond while below 4000. Strikes need more than 980 and reset it
     * to 0.
     */
    private int energy;
    /**
     * While positive the monster counts as stunned and takes larger bonus damage. Expiry takes one
     * ammo from the owner.
     */
    private int stunTimer;
    private Monster opponent;
    private PlayerUnit owner;
    private int power;
    private String name;
    private boolean retreating;
    private boolean active;
    /**
     * Returns update right after the Entity update, so stun, cooldown, energy and movement freeze
     * while the AI timer still runs.
     */
    private boolean paused;
    /**
     * Entries 0 to 3 name the kinds, and entry 4 is the title shown while retreating.
     */
    private static int[] textIds = {70, 71, 72, 73, 74};
    private int fontId;
    private int frameRate;
    private int stance;

    /**
     * Starts inactive with full health 1000, guard down, no action lock and stance 4.
     */
    public Monster() {
        this.animId = 8;
        this.setFrame(0);
        this.fontId = 18;
        this.setFrameRate(30);
        this.actionDelay = 0;
        this.stopMove();
        this.setStance(4);
        this.guarding = false;
        this.maxHealth = 1000;
        this.health = this.maxHealth;
        this.active = false;
        this.setName("Serg");
    }

    public void update(long elapsed) {
        int step;
        if (this.active && this.stateTimer > 0) {
            this.stateTimer = (int)((long)this.stateTimer - elapsed);
            int distance = Math.abs(this.getX() - this.opponent.getX());
            // Re-chooses when the timer runs out, when state 3 has come within 36, or when state 4
            // is more than 64 away.
            if (this.stateTimer <= 0 || this.state == 3 && this.isNear() || this.state == 4 && distance > 64) {
                this.chooseAction();
            }
        }

        // The Entity update runs before the paused check, so the base entity still advances while
        // paused.
        super.update(elapsed);
        if (this.paused) {
            return;
        }
        if (this.stunTimer > 0) {
            this.stunTimer = (int)((long)this.stunTimer - elapsed);
            if (this.stunTimer <= 0) {
                this.owner.addAmmo(-1);
            }
        }

        if (this.cooldown > 0) {
            this.cooldown = (int)((long)this.cooldown - elapsed);
        }

        if (this.guardCooldown > 0) {
            this.guardCooldown = (int)((long)this.guardCooldown - elapsed);
        }

        if (this.bubbleTimer > 0) {
            this.bubbleTimer = (int)((long)this.bubbleTimer - elapsed);
        }

        if (this.energy < 4000) {
            this.energy = (int)((long)this.energy + elapsed);
            // A pending strike lands once enough energy has built up again
            if (this.energy > 500 && this.pendingDamage > 0) {
                // The hit counts only if the opponent is still within 36; a guarding opponent
                // takes half, so 60 becomes 30. The pending value is cleared either way, so a
                // strike out of range is lost.
                if (this.isNear()) {
                    if (this.opponent.isGuarding()) {
                        this.opponent.takeDamage(this.pendingDamage / 2);
                    } else {
                        this.opponent.takeDamage(this.pendingDamage);
                    }
                }

                this.pendingDamage = 0;
            }
        }

        if (this.actionDelay > 0) {
            this.actionDelay = (int)((long)this.actionDelay - elapsed);
            if (this.actionDelay <= 0) {
                this.resetAction();
            }
        }

        if (this.isMoving()) {
            // Multiplying then dividing by 1000 leaves speed times elapsed, computed in long
            // before the int cast.
            step = (int)(this.getSpeed() * elapsed * 1000L / 1000L);
            // Do not walk into the opponent
            if (this.getMoveMode() == this.moveMode && !this.isClose()) {
                // The cap is the gap beyond 28, scaled by 1000 into step units: at distance 40 a
                // step is limited to 12000.
                int maxStep = (Math.abs(this.getX() - this.opponent.getX()) - 28) * 1000;
                if (step > maxStep) {
                    step = maxStep;
                }
            }

            this.advance(step);
        }

    }

    /**
     * Branches are tried in priority order, each with its own random roll, and the first that
     * passes sets the state and how long it lasts. A stunned opponent drops the second branch's
     * chance from 80 to 45 percent.
     */
    public void chooseAction() {
        if (!this.isDead()) {
            this.stateTimer = 100;
            int distance = Math.abs(this.getX() - this.opponent.getX());
            int retreatBias = 0;
            if (this.opponent.isStunned()) {
                retreatBias = -35;
            }

            // Requiring state other than 1 stops two strikes in a row from the AI.
            if (this.state != 1 && this.energy > 980 && this.isNear() && GameEngine.randomInt(100) < 35) {
                this.strike();
                this.state = 1;
                this.stateTimer = GameEngine.randomRange(500, 600);
            } else if (!this.isClose() && GameEngine.randomInt(100) < 80 + retreatBias) {
                this.setDefensiveStance();
                this.stateTimer = GameEngine.randomRange(400, 700);
                this.state = 3;
            } else if (this.energy > 980 && distance < 64 && GameEngine.randomInt(100) < 70) {
                this.setAggressiveStance();
                this.stateTimer = GameEngine.randomRange(400, 700);
                this.state = 4;
            } else if (this.isGuarding() && GameEngine.randomInt(100) < 40) {
                this.setGuarding(false);
                // A short timer of 20 makes the AI decide again almost at once after a guard
                // change.
                this.stateTimer = 20;
                this.state = 6;
            } else if (!this.isGuarding() && GameEngine.randomInt(100) < 60 && distance < 32) {
                this.setGuarding(true);
                this.stateTimer = 20;
                this.state = 5;
            } else {
                this.state = 2;
                this.stateTimer = 100;
                this.resetAction();
            }

        }
    }

    /**
     * Digit keys 2, 8, 4, 6 and 5 (MIDP codes 50, 56, 52, 54, 53) raise guard, lower guard, take
     * the defensive stance, take the aggressive stance and strike. Any other key stops movement.
     */
    public void handleKey(int keyCode) {
        if (keyCode == -21) {
            // only three tracks can play: the battle one
            this.getMap().getOwner().getEngine().playSound(2);
        } else {
            // The lock also blocks the stop key, so a strike's pose cannot be cancelled early.
            if (this.actionDelay > 0) {
                return;
            }

            if (keyCode == 50) {
                this.setGuarding(true);
            } else if (keyCode == 56) {
                this.setGuarding(false);
            } else if (keyCode == 52) {
                this.setDefensiveStance();
            } else if (keyCode == 54) {
                this.setAggressiveStance();
            } else if (keyCode == 53) {
                if (this.energy > 980) {
                    this.strike();
                }
            } else {
                this.stopMove();
            }
        }

    }

    public void setDefensiveStance() {
        if (!this.isDead()) {
            this.setStance(4);
            this.refreshStance();
        }
    }

    public void setAggressiveStance() {
        if (!this.isDead()) {
            this.setStance(0);
            this.refreshStance();
        }
    }

    public boolean isHorizontal(int direction) {
        return direction == -1 || direction == 1;
    }

    /**
     * Energy is zeroed on both paths. A normal strike stores 60 damage above 2000 energy,
     * otherwise 40, drops the guard and locks actions for 490 ms. With the strike at zero energy,
     * the damage lands about 501 ms later, just after the lock ends.
     */
    public void strike() {
        if (!this.isDead()) {
            if (this.cooldown > 0) {
                this.energy = 0;
                this.heavyStrike();
            } else {
                if (this.energy > 2000) {
                    this.pendingDamage = 60;
                } else {
                    this.pendingDamage = 40;
                }

                this.energy = 0;
                if (this.guarding) {
                    this.setGuarding(false);
                }

                this.actionDelay = 490;
                this.setStance(2);
                this.stopMove();
            }
        }
    }

    /**
     * Locks for 640 ms and keeps the guard as it is. Damage is 100 if the guard went up between
     * 200 and 600 ms ago (guardCooldown 1 to 399), otherwise only 20.
     */
    private void heavyStrike() {
        this.actionDelay = 640;
        this.setStance(2);
        this.stopMove();
        if (this.guardCooldown > 0 && this.guardCooldown < 400) {
            this.pendingDamage = 100;
        } else {
            this.pendingDamage = 20;
        }

    }

    public void setGuarding(boolean guarding) {
        // Calls with the current value do nothing, so pressing guard again does not restart
        // guardCooldown.
        if (!this.isDead() && this.guarding != guarding) {
            if (guarding) {
                this.animId = 9;
                this.setFrameRate(10);
                this.guardCooldown = 600;
            } else {
                this.animId = 8;
                this.setFrameRate(30);
                this.guardCooldown = 0;
            }

            this.guarding = guarding;
        }
    }

    public void resetAction() {
        this.actionDelay = 0;
        this.setStance(0);
        // Calls the Entity version of stopMove directly rather than this class's.
        super.stopMove();
    }

    /**
     * An active monster gets stateTimer 1 so the AI reacts on the next update, unless it is
     * mid-strike. An inactive one sets the map owner's brightness to 100.
     */
    public void takeDamage(int amount) {
        if (this.active) {
            if (this.state != 1) {
                this.stateTimer = 1;
            }
        } else {
            this.getMap().getOwner().setBrightness(100);
        }

        // One hit in ten does no damage
        if (GameEngine.randomInt(100) < 10) {
            this.showBubble(this.getX(), this.getY(), this.getMap().getOwner().getEngine().getStringTable().getText(75));
            return;
        }

        int minBonus;
        int maxBonus;
        // A stunned target takes 2/3 to 3/2 extra: 60 gives a bonus between 40 and 90. Otherwise
        // it is 1/5 to 1/4: 60 gives 12 to 15.
        if (this.isStunned()) {
            minBonus = amount * 2 / 3;
            maxBonus = amount * 3 / 2;
        } else {
            minBonus = amount / 5;
            maxBonus = amount / 4;
        }

        int total;
        if (minBonus != maxBonus) {
            total = GameEngine.randomRange(minBonus, maxBonus) + amount;
        } else {
            total = GameEngine.randomInt(minBonus) + amount;
        }

        if (this.guarding) {
            // Being hit while guarding opens the 600 ms window in which the next strike turns
            // heavy.
            this.cooldown = 600;
        }

        this.health -= total;
        // Health stops at 0, which is exactly when isDead turns true.
        if (this.health < 0) {
            this.health = 0;
        }

        this.showBubble(this.getX(), this.getY(), new StringBuffer().append("").append(total).toString());
    }

    /**
     * Near (36) and close (28) compare x distance only; y is ignored.
     */
    public boolean isNear() {
        return Math.abs(this.getX() - this.opponent.getX()) < 36;
    }

    public boolean isClose() {
        return Math.abs(this.getX() - this.opponent.getX()) < 28;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return this.kind;
    }

    public String getTitle() {
        if (this.getMap() == null) {
            // Returns the literal text "null" when there is no map, because the string table is
            // reached through it.
            return "null";
        }
        if (this.isRetreating()) {
            return this.getMap().getOwner().getEngine().getStringTable().getText(textIds[4]);
        }
        return this.getKindName(this.getKind());
    }

    public String getKindName(int kind) {
        switch (kind) {
            case 0:
                return this.getMap().getOwner().getEngine().getStringTable().getText(textIds[0]);
            case 1:
                return this.getMap().getOwner().getEngine().getStringTable().getText(textIds[1]);
            case 2:
                return this.getMap().getOwner().getEngine().getStringTable().getText(textIds[2]);
            case 3:
                return this.getMap().getOwner().getEngine().getStringTable().getText(textIds[3]);
            default:
                return "";
        }
    }

    public void addPower(int amount) {
        this.setPower(this.getPower() + amount);
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getPower() {
        return this.power;
    }

    public int getHealth() {
        return this.health;
    }

    public int getMaxHealth() {
        return this.maxHealth;
    }

    public boolean isDead() {
        return this.health <= 0;
    }

    public boolean isGuarding() {
        return this.guarding;
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (this.bubbleTimer > 0) {
            BitmapFont font = this.getMap().getOwner().getCamera();
            // The bubble is centred on the hit point, shifted by the shared Entity offsets. Its
            // base starts at the hit y with the timer at 600, is 13 above at 300, and ends 25
            // above.
            int centerX = Entity.offsetX + this.bubbleX;
            // The bubble rises while its timer runs down
            int baseY = Entity.offsetY + this.bubbleY - 25 + this.bubbleTimer * 25 / 600;
            int textWidth = font.stringWidth(this.bubbleText);
            int textHeight = font.stringHeight(this.bubbleText);
            // The text sits above the base by half the height of font fontId, 6 more pixels and
            // its own height.
            font.drawString(g, centerX - textWidth / 2, baseY - font.getFontHeight(this.fontId) / 2 - 6 - textHeight, this.bubbleText);
        }

    }

    public void reset() {
        this.setGuarding(false);
        this.stopMove();
        this.resetAction();
    }

    public void restart() {
        this.setGuarding(false);
        this.stopMove();
        this.resetAction();
    }

    public void setRetreating(boolean retreating) {
        this.retreating = retreating;
    }

    public boolean isRetreating() {
        return this.retreating;
    }

    public void setStunTimer(int stunTimer) {
        this.stunTimer = stunTimer;
    }

    public int getStunTimer() {
        return this.stunTimer;
    }

    public void setOwner(PlayerUnit owner) {
        this.owner = owner;
    }

    public PlayerUnit getOwner() {
        return this.owner;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    private void showBubble(int x, int y, String text) {
        this.bubbleText = text;
        this.bubbleX = x;
        this.bubbleY = y;
        this.bubbleTimer = 600;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    // the stance is the pose drawn and the way the general walks: 0 on, 4 back
    public void setStance(int stance) {
        this.stance = stance;
        this.setFrame(stance);
    }

    /**
     * Facing is taken from the stance number, then movement starts. So both stance setters leave
     * the monster walking until something stops it.
     */
    public void refreshStance() {
        this.setFacing(this.stance);
        this.startMove();
    }

    public int getMoveMode() {
        return this.stance;
    }

    public boolean isStunned() {
        return this.stunTimer > 0;
    }

    @Override
    public int getSaveSize() {
        // Five bytes matches writeState: one for kind and four for power.
        return 5;
    }

    public int getTypeId() {
        return 5;
    }

    // Layout: one byte kind, then power as four bytes, low byte first
    public void writeState(byte[] data, int offset) {
        data[offset + 0] = (byte)this.getKind();
        int value = this.getPower();

        for(int index = 0; index < 4; ++index) {
            // Power 300 is written as 44, 1, 0, 0.
            data[offset + 1 + index] = (byte)(value % 256);
            value /= 256;
        }

    }

    /**
     * Rebuilds power from unsigned bytes, least significant first: 44, 1, 0, 0 gives 44 + 256 =
     * 300.
     */
    public void readState(byte[] data, int offset) {
        this.setKind(GameEngine.toUnsigned(data[offset + 0]));
        int value = 0;
        int factor = 1;

        for(int index = 0; index < 4; ++index) {
            value += factor * GameEngine.toUnsigned(data[offset + 1 + index]);
            factor *= 256;
        }

        this.setPower(value);
    }
}
