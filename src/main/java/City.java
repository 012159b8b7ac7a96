/**
 * Holds a city read from a record of at least 11 bytes: kind, cost, income, name id and six
 * resource levels. Each level has a target and a current value. setData makes the two equal, and
 * update moves each current value one step toward its target whenever that slot's countdown runs
 * out, using the per-slot periods in durations. Only the kind and the active flag go through save
 * and load. Making the city active for the first time unlocks progress entry 23 through the map's
 * owner.
 */
public class City extends Entity {
    /**
     * These are the per-slot reload values for timers, in the units of update's delta, so slot i
     * moves at most one step per update.
     */
    private static final int[] durations = new int[]{3000, 3000, 15000, 5000, 20000, 40000};
    private int nameId;
    private boolean active;
    private int kind;
    private int cost;
    private int income;
    private ResourceStock currentLevels;
    private ResourceStock targetLevels;
    /**
     * The countdowns start at zero, so the first update with a positive delta fires every slot at
     * once.
     */
    private int[] timers;
    private byte[] data;

    public City() {
        currentLevels = new ResourceStock(this);
        targetLevels = new ResourceStock(this); // create a instance of the class ResourceStock 
        timers = new int[6];
        frame = 10;
        active = false;
    }

    public void update(long delta) {
        int i;
        // when a timer runs out, move the current level one step toward its target
        for (i = 0; i <= 5; i++) {
            timers[i] -= delta;
            if (timers[i] < 0) {
                int desired = targetLevels.getValue(i);
                int actual = currentLevels.getValue(i);
                if (actual > desired) {
                    actual--;
                } else if (actual < desired) {
                    actual++;
                }
                currentLevels.setValue(i, actual);
                // The overshoot is dropped: a timer at -200 is reset to the full period, not to
                // the period minus 200.
                timers[i] = durations[i];
            }
        }
    }

    /**
     * Re-parses the stored record, which also puts every current level back at its target; setData
     * must have run first, or data[0] throws NullPointerException.
     */
    public void reload() {
        setData(data);
    }

    /**
     * Record layout: byte 0 is the kind, bytes 1-2 the cost as an unsigned short, byte 3 the
     * income, byte 4 the name id, and bytes 5-10 the six target levels, read unsigned.
     */
    public void setData(byte[] data) {
        this.data = data;
        setKind(data[0]);
        setCost(GameEngine.readUnsignedShort(data[1], data[2]));
        setIncome(data[3]);

        nameId = GameEngine.toUnsigned(data[4]);
        targetLevels.setValue(0, GameEngine.toUnsigned(data[5]));
        targetLevels.setValue(1, GameEngine.toUnsigned(data[6]));
        targetLevels.setValue(2, GameEngine.toUnsigned(data[7]));
        targetLevels.setValue(3, GameEngine.toUnsigned(data[8]));
        targetLevels.setValue(4, GameEngine.toUnsigned(data[9]));
        targetLevels.setValue(5, GameEngine.toUnsigned(data[10]));
        // The current levels start equal to the targets, so update changes nothing until something
        // else moves a slot, such as Worker.spawn writing a random value into one.
        currentLevels.setValue(0,  targetLevels.getValue(0));
        currentLevels.setValue(1,  targetLevels.getValue(1));
        currentLevels.setValue(2,  targetLevels.getValue(2));
        currentLevels.setValue(3,  targetLevels.getValue(3));
        currentLevels.setValue(4,  targetLevels.getValue(4));
        currentLevels.setValue(5,  targetLevels.getValue(5));
        // The same record is then passed on to the Entity parent.
        super.setData(data);
    }

    public void setNameId(int index) {
        this.nameId = index;
    }

    /**
     * The text is looked up again on each call, through map, owner, engine and string table.
     */
    public String getName() {
        return getMap().getOwner().getEngine().getStringTable().getText(nameId);
    }

    public void setKind(int var) {
        kind = var;
    }

    public int getKind() {
        return kind;
    }

    public void setCost(int var) {
        cost = var;
    }

    public int getCost() {
        return cost;
    }

    public void setIncome(int var) {
        income = var;
    }

    public int getIncome() {
        return income;
    }

    public ResourceStock getCurrent() {
        return currentLevels;
    }

	public int getSaveSize() {
		return 2;
	}

	/**
	 * Writes two bytes, matching getSaveSize: the kind, then 1 or 0 for active.
	 */
	public void save(byte[] target, int offset) {
		target[offset + 0] = (byte)getKind();
		target[offset + 1] = active ? (byte)1 : (byte)0;
	}
	
	public void load(byte[] target, int offset) {
		setKind(GameEngine.toUnsigned(target[offset]));
		// Sets the flag directly rather than through setActive, so loading an active city does not
		// trigger the unlock.
		active  = target[offset + 1] == 1;
	}
	
	public boolean isActive() {
		return active;
	}
        
        public void setActive(boolean status){
            // Unlocks only on the change from inactive to active; setting true again, or setting
            // false, changes nothing but the flag.
            if((active == false) && (status == true)) {
                getMap().getOwner().getProgress().unlock(23);
            }
            active = status;
        }
}
