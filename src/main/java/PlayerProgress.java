import java.util.Vector;

/**
 * The player's progress in the campaign: the calendar, the score, the
 * unlocked achievements and the quests of the cities.
 */
public class PlayerProgress {

    /////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////
    // the length of a day in milliseconds
    public static final int DAY_MS = 6000;
    public static final int DAYS_PER_MONTH = 30;
    public static final int MONTHS_PER_YEAR = 12;
    public static final int START_YEAR = 1240;
    // the string ids of the eight directions (0 east, 2 north, 4 west, 6 south)
    private static final int DIRECTION_TEXT = 140;
    // the string ids of "here" and of the distance unit
    private static final int NEAR_TEXT = 148;
    private static final int DISTANCE_TEXT = 149;

    /////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////
    private final SceneManager game;
    // the world the quests were built for
    private WorldMap world;
    private int day;
    private int month;
    private int year;
    private long dayElapsed;
    private int score;
    // one bit an achievement
    private int achievements;
    private Worker[] quests;

    public PlayerProgress(SceneManager game) {
        this.game = game;
        this.quests = new Worker[0];
    }

    /** A new world is a new game: the calendar starts again and the quests are built from its cities. */
    private void prepare() {
        WorldMap pending = game.getPendingScreen();
        if (pending == world) {
            return;
        }
        world = pending;
        day = 1;
        month = 1;
        year = START_YEAR;
        dayElapsed = 0;
        score = 0;
        achievements = 0;
        Vector found = new Vector();
        for (int k = 0; k < world.objects.length; k++) {
            if (world.objects[k] != null && world.objects[k].isInstanceOf("City")) {
                found.addElement(world.objects[k]);
            }
        }
        City[] cities = new City[found.size()];
        found.copyInto(cities);
        int count = cities.length;
        quests = new Worker[count];
        for (int k = 0; k < count; k++) {
            Worker quest = new Worker(game);
            City home = cities[k];
            City next = cities[(k + 1) % count];
            quest.setHome(home);
            quest.setState(k % 6);
            quest.setJob(k % 3);
            quest.setWorkTime(2 + k % 3);
            quest.setHealth(40 + 10 * (k % 4));
            quest.setScore(100 + 50 * k);
            quest.setCoins(20 + 10 * k);
            switch (k % 6) {
                case 2:
                    // the enemy camp
                    PlayerUnit camp = game.getSettings().getCamp();
                    quest.setTarget(camp.getX(), camp.getY());
                    break;
                case 5:
                    // three cells east of the home city
                    quest.setTarget(home.getX() + 3 * world.getCellWidth(), home.getY());
                    break;
                default:
                    quest.setTarget(next.getX(), next.getY());
                    break;
            }
            quests[k] = quest;
        }
    }

    /** Advances the calendar. */
    public void update(long elapsed) {
        prepare();
        dayElapsed += elapsed;
        while (dayElapsed >= DAY_MS) {
            dayElapsed -= DAY_MS;
            day++;
            if (day > DAYS_PER_MONTH) {
                day = 1;
                month++;
                if (month > MONTHS_PER_YEAR) {
                    month = 1;
                    year++;
                }
            }
            markEvent(8);
        }
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public int getScore() {
        return score;
    }

    /** Records the achievement n, once. */
    public void unlock(int n) {
        achievements |= 1 << n;
    }

    public boolean isUnlocked(int n) {
        return (achievements & (1 << n)) != 0;
    }

    public Worker[] getQuests() {
        prepare();
        return quests;
    }

    /**
     * Hands an event to every quest; a quest that is done with it adds its
     * reward to the score and its achievement. At a city (9) the quests of
     * that city that are still offered start.
     */
    public void markEvent(int event) {
        prepare();
        for (int k = 0; k < quests.length; k++) {
            Worker quest = quests[k];
            int before = quest.getMode();
            quest.onEvent(event);
            if (before != 0 && quest.getMode() == 0) {
                score += quest.getScore();
                unlock(quest.getState());
            }
        }
        if (event == 9) {
            City city = game.getSettings().getCity();
            for (int k = 0; k < quests.length; k++) {
                if (quests[k].getHome() == city && quests[k].getMode() == 4) {
                    quests[k].spawn();
                }
            }
        }
    }

    /** Describes where the target is from the player: a direction and a distance. */
    public String describeTarget(int px, int py, int tx, int ty) {
        LocaleBundle strings = game.getEngine().getStringTable();
        int dx = tx - px;
        int dy = ty - py;
        int distance = (int) Math.sqrt((double) dx * dx + (double) dy * dy) / game.getPendingScreen().getCellWidth();
        if (distance < 2) {
            return strings.getText(NEAR_TEXT);
        }
        int direction;
        if (Math.abs(dx) > 2 * Math.abs(dy)) {
            direction = dx > 0 ? 0 : 4;
        } else if (Math.abs(dy) > 2 * Math.abs(dx)) {
            direction = dy < 0 ? 2 : 6;
        } else if (dx > 0) {
            direction = dy < 0 ? 1 : 7;
        } else {
            direction = dy < 0 ? 3 : 5;
        }
        return strings.getText(DIRECTION_TEXT + direction) + ", " + distance + " " + strings.getText(DISTANCE_TEXT);
    }

    /////////////////////////////////////////////////////
    // Saving
    /////////////////////////////////////////////////////
    public int getSaveSize() {
        prepare();
        return 13 + quests.length * (Worker.getDataSize() + 1);
    }

    public void save(byte[] data, int offset) {
        data[offset + 0] = (byte) day;
        data[offset + 1] = (byte) month;
        data[offset + 2] = (byte) (year / 256);
        data[offset + 3] = (byte) (year % 256);
        for (int k = 0; k < 4; k++) {
            data[offset + 4 + k] = (byte) (score >> (24 - 8 * k));
            data[offset + 8 + k] = (byte) (achievements >> (24 - 8 * k));
        }
        data[offset + 12] = (byte) quests.length;
        offset += 13;
        for (int k = 0; k < quests.length; k++) {
            data[offset] = (byte) quests[k].getMode();
            quests[k].save(data, offset + 1);
            offset += Worker.getDataSize() + 1;
        }
    }

    public void load(byte[] data, int offset) {
        prepare();
        day = GameEngine.toUnsigned(data[offset + 0]);
        month = GameEngine.toUnsigned(data[offset + 1]);
        year = GameEngine.readUnsignedShort(data[offset + 2], data[offset + 3]);
        score = 0;
        achievements = 0;
        for (int k = 0; k < 4; k++) {
            score = (score << 8) | GameEngine.toUnsigned(data[offset + 4 + k]);
            achievements = (achievements << 8) | GameEngine.toUnsigned(data[offset + 8 + k]);
        }
        int count = GameEngine.toUnsigned(data[offset + 12]);
        offset += 13;
        for (int k = 0; k < count && k < quests.length; k++) {
            int mode = GameEngine.toUnsigned(data[offset]);
            quests[k].load(data, offset + 1);
            // a quest under way, done or failed is taken up again as it stood
            if (mode != 4) {
                quests[k].spawn();
                quests[k].setMode(mode);
            }
            offset += Worker.getDataSize() + 1;
        }
    }
}
