/**
 * Six resource amounts of an owner: a city's levels or an army's inventory.
 */
public class ResourceStock {
    public static final int COUNT = 6;
    // the string ids of the resource names
    private static int[] labelIds = {110, 111, 112, 113, 114, 115};
    private final i owner;
    private int[] amounts;

    public ResourceStock(i owner) {
        this.owner = owner;
        this.amounts = new int[COUNT];
    }

    public void setValue(int index, int value) {
        amounts[index] = value;
    }

    public int getValue(int index) {
        return amounts[index];
    }

    public void setAmount(int index, int value) {
        setValue(index, value);
    }

    public int getAmount(int index) {
        return getValue(index);
    }

    /** Retrieves how many days the supplies (the first resource) last. */
    public int turnsRemaining() {
        return amounts[0];
    }

    /** A day passes: every amount loses one. */
    public void decay() {
        for (int k = 0; k < COUNT; k++) {
            if (amounts[k] > 0) {
                amounts[k]--;
            }
        }
    }

    public String getLabel(int index) {
        return owner.getMap().getOwner().getEngine().getStringTable().getText(labelIds[index]);
    }

    public int getDataSize() {
        return COUNT;
    }

    public void writeData(byte[] data, int offset) {
        for (int k = 0; k < COUNT; k++) {
            data[offset + k] = (byte) amounts[k];
        }
    }

    public void readData(byte[] data, int offset) {
        for (int k = 0; k < COUNT; k++) {
            amounts[k] = GameEngine.toUnsigned(data[offset + k]);
        }
    }
}
