import javax.microedition.lcdui.Graphics;

/**
 * The base of every object on a map: its place in pixels, the map it is on
 * and the map's cell sizes, its slot id and its saving.
 */
public class i {

    /////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////
    // the class names of the map object types, by their index in the map file
    public static final String[] TYPE_NAMES = {"City", "PlayerUnit", "SpawnTimer"};
    // the ground code that every unit may cross
    public static final int PASSABLE_TILE = 0;

    /////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////
    // the position in pixels
    public int posX;
    public int posY;
    // the direction 0..7: 0 right, 2 up, 4 left, 6 down
    private int facing;
    // the map's cell size and size in cells
    public int cellWidth;
    public int cellHeight;
    public int mapWidth;
    public int mapHeight;
    // the id of the object: its slot in the map plus WorldMap.OBJECT_ID_BASE
    public int objectId;
    // the map this object is on
    private WorldMap map;
    // the object's bytes from the map file
    private byte[] data;

    /** Retrieves the ground code that units may cross. */
    public static int getPassableTile() {
        return PASSABLE_TILE;
    }

    public void setPosition(int x, int y) {
        setPosX(x);
        setPosY(y);
    }

    public void setPosX(int x) {
        posX = x;
    }

    public void setPosY(int y) {
        posY = y;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    /** Sets the model the object is drawn with. */
    public void setModel(int model) {
    }

    /** Puts the object on a map and takes the map's cell size and size. */
    public void setMap(WorldMap map) {
        this.map = map;
        if (map != null) {
            cellWidth = map.getCellWidth();
            cellHeight = map.getCellHeight();
            mapWidth = map.getMapWidth();
            mapHeight = map.getMapHeight();
        }
    }

    public WorldMap getMap() {
        return map;
    }

    public int getObjectId() {
        return objectId;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /** Returns whether the object is of the named class or extends it. */
    public boolean isInstanceOf(String name) {
        try {
            return Class.forName(name).isInstance(this);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void update(long delta) {
    }

    public void paint(Graphics g) {
    }

    /////////////////////////////////////////////////////
    // Saving
    /////////////////////////////////////////////////////
    public int getSaveSize() {
        return 0;
    }

    public void writeState(byte[] data, int offset) {
    }

    public void readState(byte[] data, int offset) {
    }

    public void save(byte[] data, int offset) {
        writeState(data, offset);
    }

    public void load(byte[] data, int offset) {
        readState(data, offset);
    }
}
