/**
 * Tracks one worker's assignment: a state from 0 to 5, a home city, a target point, a job slot and
 * work counters. spawn starts the worker by setting mode 2; for state 5 it places a marker entity,
 * and for state 1 it disturbs the home city's level. onEvent reacts to game events only while mode
 * is 2. It compares squared distances from the main army to the target, or takes stock from the
 * army, and moves the worker into mode 0, 1 or 3. getText builds the worker's message from
 * string-table templates chosen by mode and state, filling %-codes from these fields. save and
 * load use a fixed 16-byte record.
 */
public class Worker {
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    public static final int STAGE_0 = 0;
    public static final int STAGE_1 = 1;
    public static final int STAGE_2 = 2;
    public static final int STAGE_3 = 3;
    public static final int STAGE_4 = 4;
    /**
     * Template ids are indexed by state, one table per mode: getText uses this one in mode 0, busy
     * in mode 1, done in mode 2, alert in mode 3 and rest in mode 4.
     */
    private static int[] idleTextIds = new int[]{0, 1, 2, 3, 4, 5};
    private static int[] busyTextIds = new int[]{6, 7, 8, 9, 10, 11};
    private static int[] restTextIds = new int[]{12, 13, 14, 15, 16, 17};
    private static int[] alertTextIds = new int[]{18, 19, 18, 18, 18, 18};
    private static int[] doneTextIds = new int[]{20, 21, 22, 23, 24, 25};
    private static final int LIMIT_HIGH = 60;
    private static final int LIMIT_LOW = 40;
    private static final int LIMIT_MID = 50;
    /**
     * Marker entity that spawn creates only for state 5; setMode 0 or 1 removes it from the
     * screen.
     */
    public Entity sprite;
    private int state;
    private int health;
    private int energy;
    private int score;
    private int coins;
    private City home;
    private int targetX;
    private int targetY;
    /**
     * Slot index into the army's inventory and into the home city's levels.
     */
    private int job;
    private int workTime;
    /**
     * Amount still owed; it counts down from workTime as the army hands over stock in onEvent.
     */
    private int workLeft;
    /**
     * Last partial amount taken from the army, shown by %h; it is written only when the army had
     * less than workLeft.
     */
    private int lastLoss;
    /**
     * Starts at 4, which selects the rest texts until spawn sets 2.
     */
    private int mode;
    private SceneManager game;

    public Worker(SceneManager manager) {
        this.game = manager;
        mode = 4;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setJob(int job) {
        this.job = job;
    }

    public int getJob() {
        return job;
    }

    public void spawn() {
        if (state == 5) {
            sprite = new Entity();
            sprite.frame = 14;
            sprite.animId = 12;
            game.getCurrentScreen().placeObject(sprite, targetX, targetY);
        } else if (state == 1) {
            // Pushes the home city's current level for the job slot away from its target;
            // City.update then steps it back one unit per period.
            home.getCurrent().setValue(job, GameEngine.randomRange(1, 5));
        }
        // Mode 2 is the only mode in which onEvent reacts.
        mode = 2;
    }

    public void setMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
                // Both 0 and 1 remove the state 5 marker from the current screen.
                if (state == 5) {
                    game.getCurrentScreen().removeObject(sprite);
                }
                break;
        }
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setWorkTime(int time) {
        workTime = time;
        // Setting the time also refills the remaining amount.
        workLeft = workTime;
    }

    public int getWorkTime() {
        return workTime;
    }

    public void setHealth(int health) {
        this.health = health;
        // Energy is refilled to the new health.
        energy = health;
    }

    public int getHealth() {
        return health;
    }

    public void setScore(int score) {
        // Integer division truncates toward zero to a multiple of ten: 57 becomes 50, and -57
        // becomes -50.
        this.score = score / 10 * 10;
    }

    public int getEnergy() {
        return energy;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getTargetX() {
        return targetX;
    }

    public int getTargetY() {
        return targetY;
    }

    public void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    public int getScore() {
        return score;
    }

    public int getCoins() {
        return coins;
    }

    public void setHome(City home) {
        this.home = home;
    }

    public City getHome() {
            return home;
    }

    public void onEvent(int event) {
        // Once a handler moves the worker out of mode 2, it stops reacting until spawn or setMode
        // sets 2 again.
        if (mode != 2) {
            return;
        }
        switch (event) {
            case 7:
                {
                    Entity player = game.getSettings().getMainArmy();
                    switch (state) {
                        case 0:
                        case 2:
                        case 5:
                            {
                                int range;
                                // Ranges are squared distances: 2500 is 50 units for state 0, 1600
                                // is 40 for state 5 and 3600 is 60 for state 2.
                                if (state == 0) {
                                    range = 2500;
                                } else if (state == 5) {
                                    range = 1600;
                                } else {
                                    range = 3600;
                                }
                                int xOffset = player.getX() - targetX;
                                int yOffset = player.getY() - targetY;
                                int sqLen = xOffset * xOffset + yOffset * yOffset;
                                // Example: the army at (130, 140) and the target at (100, 100)
                                // give 30² + 40² = 2500, which is not under 2500 for state 0 but
                                // is inside 3600 for state 2.
                                if (sqLen < range) {
                                    // In state 2 this only unlocks progress entry 18, and the
                                    // worker stays in mode 2.
                                    if (state == 2) {
                                        game.getProgress().unlock(18);
                                    } else {
                                        setMode(0);
                                    }
                                }
                                break;
                            }
                    }
                    break;
                }
            case 8:
                // energy starts equal to health, so a worker with health 3 switches to mode 1 on
                // the fourth such event.
                energy--;
                if (energy < 0) {
                    setMode(1);
                }
                break;
            case 9:
            case 20:
                // Reference comparison: only the exact City object stored as home counts.
                if (game.getSettings().getCity() == home) {
                    int delta;
                    switch (state) {
                        case 1:
                            int playerNum = game.getSettings().getMainArmy().getInventory().getValue(job);

                            // Example: with workLeft 5, a stock of 8 leaves 3 and finishes the
                            // work; a stock of 2 leaves workLeft 3, records lastLoss 2 and empties
                            // the stock.
                            if (playerNum >= workLeft) {
                                delta = playerNum - workLeft;
                                workLeft = 0;
                            } else {
                                workLeft -= playerNum;

                                lastLoss = playerNum;
                                delta = 0;
                            }
                            // A partial hand-over moves to mode 3; with nothing in stock, lastLoss
                            // becomes 0 and the mode stays 2.
                            if (workLeft <= 0) {
                                setMode(0);
                            } else if (lastLoss != 0) {
                                setMode(3);
                            }
                            // The stock is written back in both branches, so a partial delivery
                            // leaves it at zero.
                            game.getSettings().getMainArmy().getInventory().setValue(job, delta);
                            break;
                        case 3:
                        case 4:
                            {
                                // States 3 and 4 finish simply by reaching home.
                                setMode(0);
                            }
                            break;
                    }
                }
                break;
            case 10:
            case 11:
                switch (state) {
                    case 2:
                        {
                            Entity player = game.getSettings().getMainArmy();
                            // only while the main army is alive
                            if (game.getSettings().getMainArmy().isDead()) {
                                return;
                            }
                            int xOffset = player.getX() - targetX;
                            int yOffset = player.getY() - targetY;

                            int sqLen = xOffset * xOffset + yOffset * yOffset;
                            // Within 60 units of the target, the same radius state 2 uses in event
                            // 7.
                            if (sqLen < 3600) {
                                setMode(0);
                            }
                            break;
                        }
                }
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                // States 1 and 5 ignore these events.
                switch (state) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        {
                            setMode(1);
                        }
                }
                break;
            case 25:
                {
                    Entity player = game.getSettings().getMainArmy();
                    int range = 3600;
                    int xOffset = player.getX() - targetX;
                    int yOffset = player.getY() - targetY;
                    int sqLen = xOffset * xOffset + yOffset * yOffset;
                    // Same 60-unit radius as events 10 and 11, but here the result is mode 1
                    // instead of 0.
                    if (sqLen < range && state == 2) {
                        setMode(1);
                    }
                    break;
                }
        }
    }

    // expands a single %-code of a message template
    private String expandCode(char symb) {
        switch (symb) {
            case 't':
                return "\n";
            case 'm':
                return new StringBuffer().append("").append(workLeft).toString();
            case 'a':
                return new StringBuffer().append("").append(workTime).toString();
            case 'n':
                return home.getName();
            case 'r':
                return new StringBuffer().append("").append(energy).toString();
            case 'd':
                return new StringBuffer().append("").append(health).toString();
            case 'w':
                return game.getProgress().describeTarget(game.getSettings().getMainArmy().getX(), game.getSettings().getMainArmy().getY(), targetX, targetY);
            case 'g':
                return new StringBuffer().append("").append(score).toString();
            case 'c':
                return new StringBuffer().append("").append(game.getSettings().getMainArmy().getInventory().getLabel(job)).toString();
            case 'h':
                return new StringBuffer().append("").append(lastLoss).toString();
            case 'p':
                return new StringBuffer().append("").append(coins).toString();
            // Any other code letter is consumed and yields a single %, so both %% and %x become %.
            default:
                return "%";
        }
    }

    /**
     * Example: with workLeft 3, "Need %m%t" becomes "Need 3" followed by a newline.
     */
    private String expand(String src) {
        StringBuffer dest = new StringBuffer();
        for (int i = 0; i < src.length(); i++) {
            char symb = src.charAt(i);
            if (symb != '%') {
                dest.append(symb);
            } else {
                // Steps past the % to read its code letter; a template that ends in a lone % makes
                // charAt throw StringIndexOutOfBoundsException.
                i++;
                symb = src.charAt(i);
                dest.append(expandCode(symb));
            }
        }
        return dest.toString();
    }

    /**
     * alert 0 picks a template by mode and state, and a mode outside 0 to 4 returns null; any
     * other alert uses template 93 for state 1 and 94 otherwise, still expanded.
     */
    public String getText(int alert) {
        if (alert == 0) {
            switch (mode) {
                case 0:
                    return expand(game.getEngine().getStringTable().getText(idleTextIds[state]));
                case 1:
                    return expand(game.getEngine().getStringTable().getText(busyTextIds[state]));
                case 2:
                    return expand(game.getEngine().getStringTable().getText(doneTextIds[state]));
                case 3:
                    return expand(game.getEngine().getStringTable().getText(alertTextIds[state]));
                case 4:
                    return expand(game.getEngine().getStringTable().getText(restTextIds[state]));
            }
            return null;
        } else {
            if (state == 1) {
                return expand(game.getEngine().getStringTable().getText(93));
            } else {
                return expand(game.getEngine().getStringTable().getText(94));
            }
        }
    }

    /**
     * Must match the 16 bytes that save writes and load reads.
     */
    public static int getDataSize() {
        return 16;
    }

    public void save(byte[] target, int offset) {
        target[offset + 0] = (byte) state;
        target[offset + 1] = (byte) health;
        target[offset + 2] = (byte) energy;
        // Two-byte fields are stored high byte first: score 1000 becomes 3 and 232, which load
        // recombines. Values outside 0 to 65535, or one-byte fields outside 0 to 255, do not come
        // back unchanged, because load reads them unsigned.
        target[offset + 3] = (byte) (score / 256);
        target[offset + 4] = (byte) (score % 256);
        target[offset + 5] = (byte) (coins / 256);
        target[offset + 6] = (byte) (coins % 256);
        // 255 marks a worker without a home city
        int homeIndex = 255;
        if (home != null) {
            homeIndex = home.getObjectId();
        }
        target[offset + 7] = (byte) homeIndex;
        target[offset + 8] = (byte) (targetX / 256);
        target[offset + 9] = (byte) (targetX % 256);
        target[offset + 10] = (byte) (targetY / 256);
        target[offset + 11] = (byte) (targetY % 256);
        target[offset + 12] = (byte) job;
        target[offset + 13] = (byte) workTime;
        target[offset + 14] = (byte) workLeft;
        target[offset + 15] = (byte) lastLoss;
    }

    /**
     * mode and sprite are not in the record and keep their current values; the pending screen's
     * objects must already hold the home city.
     */
    public void load(byte[] source, int offset) {
        state = GameEngine.toUnsigned(source[offset + 0]);
        health = GameEngine.toUnsigned(source[offset + 1]);
        energy = GameEngine.toUnsigned(source[offset + 2]);
        score = GameEngine.readUnsignedShort(source[offset + 3], source[offset + 4]);
        coins = GameEngine.readUnsignedShort(source[offset + 5], source[offset + 6]);
        int homeIndex = GameEngine.toUnsigned(source[offset + 7]);
        // 255 means no home; any other value is the city's object id, found at index id - 7.
        home = homeIndex == 255 ? null : (City) game.getPendingScreen().objects[homeIndex - 7];
        targetX = GameEngine.readUnsignedShort(source[offset + 8], source[offset + 9]);
        targetY = GameEngine.readUnsignedShort(source[offset + 10], source[offset + 11]);
        job = GameEngine.toUnsigned(source[offset + 12]);
        workTime = GameEngine.toUnsigned(source[offset + 13]);
        workLeft = GameEngine.toUnsigned(source[offset + 14]);
        lastLoss = GameEngine.toUnsigned(source[offset + 15]);
    }
}
