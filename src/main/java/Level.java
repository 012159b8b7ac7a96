/**
 * Holds a tier from 0 to 2 for a player unit, plus two free int slots. The tier scales caps from
 * the unit's maximums and picks a display name from the engine string table.
 */
public class Level {
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    private final PlayerUnit owner;
    private int level;
    private int[] slots;
    private static int[] levelNameIds = {411, 412, 413};

    public Level(PlayerUnit owner, int level) {
        this.owner = owner;
        this.setLevel(level);
        // Exactly two slots exist, so only indexes 0 and 1 are valid in setSlot and getSlot.
        this.slots = new int[2];
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }

    public void setSlot(int index, int value) {
        this.slots[index] = value;
    }

    public int getSlot(int index) {
        return this.slots[index];
    }

    /**
     * Level 0 gives an eighth of getMaxMp, 1 a quarter and 2 a half: with a maximum of 200 that is
     * 25, 50 or 100. Any other level gives 0.
     */
    public int getHealthCap() {
        switch(this.level) {
            case 0:
                return this.owner.getMaxMp() / 8;
            case 1:
                return this.owner.getMaxMp() / 4;
            case 2:
                return this.owner.getMaxMp() / 2;
            default:
                return 0;
        }
    }

    /**
     * The fractions of getMaxHp are 1/5, 2/5 and 3/4, and each multiplies before dividing: with a
     * maximum of 3, level 1 gives 6/5 = 1 rather than 0.
     */
    public int getSpeedCap() {
        switch(this.level) {
            case 0:
                return this.owner.getMaxHp() / 5;
            case 1:
                return this.owner.getMaxHp() * 2 / 5;
            case 2:
                return this.owner.getMaxHp() * 3 / 4;
            default:
                return 0;
        }
    }

    public String getLevelName() {
        // The level indexes levelNameIds directly, so only levels 0 to 2 have a name.
        return this.owner.getMap().getOwner().getEngine().getStringTable().getText(levelNameIds[this.level]);
    }
}
