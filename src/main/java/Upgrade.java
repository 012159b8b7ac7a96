/**
 * A player / human character's upgrade.
 */
public class Upgrade {

    /////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////
    // the indices of each upgrade
    public static final int UPGRADE_0 = 0;
    public static final int UPGRADE_1 = 1;
    public static final int UPGRADE_2 = 2;
    public static final int UPGRADE_3 = 3;
    public static final int UPGRADE_4 = 4;
    public static final int UPGRADE_5 = 5;
    public static final int UPGRADE_6 = 6;
    public static final int UPGRADE_7 = 7;

    /////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////
    // the character that owns this upgrade
    private final PlayerUnit owner;
    // the upgrade's level
    private int level;
    // the upgrade's values
    private int[] values;

    private int currentValue;
    // the name IDs of levels per upgrade
    private static int[] nameIds = {97, 98, 99, 100, 101, 102, 103, 104};
    // the increments per upgrade
    private static int[] increments = {3, 5, 10, 20, 34,
                                               60, 94, 140};
    // the base costs per upgrade
    // the cost is computed as the base costs multiplied by the current upgrade value
    private static int[] baseCosts = {110, 127, 146, 233, 286,
                                               390, 446, 603};

    // the maximum power levels of each upgrade
    private static int[] capacities = {30, 100, 315, 650, 1250,
                                                2800, 4700, 8500};

    /////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////
    /** Creates a new upgrade. */
    public Upgrade(final PlayerUnit owner, final int level) {
        this.owner = owner;
        this.values = new int[2];

        // set the initial level to the specified level
        this.setLevel(level);

        // set the initial value to 1
        this.setCurrentValue(1);
    }

    /////////////////////////////////////////////////////
    // Setter methods
    /////////////////////////////////////////////////////
    /** Sets this upgrade's level to the specified level. */
    public void setLevel(final int level) {
        this.level = level;
    }

    /** Sets the specified value within the upgrade to the specified value. */
    public void setValue(final int index, final int value) {
        this.values[index] = value;
    }

    public void increaseValue(final int amount) {
        this.setCurrentValue(this.getCurrentValue() + amount);
    }

    /** Saves the specified value to the upgrade. */
    public void setCurrentValue(final int value) {
        // clamp the value to the owner's limits
        this.currentValue = Math.max(this.owner.getArmor(),
                                     Math.min(value,
                                              this.owner.getWeaponLevelCap()));
    }

    /////////////////////////////////////////////////////
    // Getter methods
    /////////////////////////////////////////////////////
    /** Retrieves the upgrade's level. */
    public int getLevel() {
        return this.level;
    }

    /** Retrieves the specified value of this upgrade. */
    public int getValue(final int index) {
        return this.values[index];
    }

    /** Retrieves the current value of this upgrade. */
    public int getCurrentValue() {
        return this.currentValue;
    }

    /** Retrieves the cost of this upgrade. */
    public int getCost() {
        return this.baseCosts[this.level] * this.currentValue;
    }

    /** Retrieves the maximum power level of this upgrade. */
    public int getCapacity() {
        return this.capacities[this.level];
    }

    /** Retrieves the increment of this upgrade. */
    public int getIncrement() {
        return this.increments[this.level];
    }

    /** Retrieves the name of this upgrade. */
    public String getName() {
        return this.owner.getMap().getOwner().getEngine().getStringTable().getText(Upgrade.nameIds[this.level]);
    }

    /////////////////////////////////////////////////////
    // Data methods
    /////////////////////////////////////////////////////
    /** Retrieves the size of this upgrade's data. */
    public int getDataSize() {
        return 2;
    }

    /** Writes this object onto the given byte array. */
    public void writeData(final byte[] data, int offset) {
        data[offset++] = (byte) this.getLevel();
        data[offset++] = (byte) this.getCurrentValue();
    }

    /** Reads this object from the given byte array. */
    public void readData(final byte[] data, int offset) {
        // read the upgrade's level
        this.setLevel(GameEngine.toUnsigned(data[offset++]));

        // read the upgrade's value
        this.setCurrentValue(GameEngine.toUnsigned(data[offset++]));
    }
}
