import javax.microedition.lcdui.Graphics;

/**
 * The campaign on the world map: the player's main army, the enemy reserve
 * army and camp, the walker used outside army mode, the keys, the city the
 * player stands at, the terrain events and the battles they start, the
 * battle outcomes and the relations between the four sides.
 */
public class CampaignScene {

    /////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////
    public static final int SIDE_COUNT = 4;

    /////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////
    private final SceneManager game;
    // the world the armies were found on
    private WorldMap world;
    private PlayerUnit mainArmy;
    private PlayerUnit reserveArmy;
    private PlayerUnit camp;
    private SpawnTimer walker;
    // the enemy army of the battle under way
    private PlayerUnit targetUnit;
    // where the armies stood on the world map when it was loaded
    private int startX, startY;
    private int reserveX, reserveY;
    private int campX, campY;
    // whether the keys move the main army (or the walker)
    private boolean armyMode;
    // the player's relation to each side
    private int[] relations;
    // the city the player stands at
    private City city;
    // the cell the main army stood in at the last update
    private int lastCellX, lastCellY;

    public CampaignScene(SceneManager game) {
        this.game = game;
        this.relations = new int[SIDE_COUNT];
    }

    /** Finds the armies and the walker on a newly loaded world, each army with its general. */
    private void findUnits() {
        WorldMap pending = game.getPendingScreen();
        if (pending == world) {
            return;
        }
        world = pending;
        // the battle fields of the field battle (state 4) and of the camp (state 5)
        game.setPreviousScreen(game.findScreen("1"));
        game.setDefaultScreen(game.findScreen("2"));
        mainArmy = null;
        reserveArmy = null;
        camp = null;
        for (int k = 0; k < world.objects.length; k++) {
            i object = world.objects[k];
            if (object == null) {
                continue;
            }
            if (object.isInstanceOf("PlayerUnit")) {
                PlayerUnit unit = (PlayerUnit) object;
                // the map gives each army its side and level
                byte[] data = unit.getData();
                Monster general = new Monster();
                general.setMap(world);
                general.setKind(data[0]);
                unit.setController(general);
                unit.setLevel(data[1]);
                if (mainArmy == null) {
                    mainArmy = unit;
                } else if (reserveArmy == null) {
                    reserveArmy = unit;
                } else {
                    camp = unit;
                }
            } else if (object.isInstanceOf("SpawnTimer")) {
                walker = (SpawnTimer) object;
            }
        }
        startX = mainArmy.getX();
        startY = mainArmy.getY();
        reserveX = reserveArmy.getX();
        reserveY = reserveArmy.getY();
        campX = camp.getX();
        campY = camp.getY();
        armyMode = true;
        city = null;
        targetUnit = null;
        for (int k = 0; k < SIDE_COUNT; k++) {
            relations[k] = 0;
        }
    }

    /////////////////////////////////////////////////////
    // The armies
    /////////////////////////////////////////////////////
    public PlayerUnit getMainArmy() {
        findUnits();
        return mainArmy;
    }

    public PlayerUnit getReserveArmy() {
        findUnits();
        return reserveArmy;
    }

    public PlayerUnit getCamp() {
        findUnits();
        return camp;
    }

    public PlayerUnit getTargetUnit() {
        return targetUnit;
    }

    public boolean isArmyMode() {
        return armyMode;
    }

    /** The unit the keys move. */
    private Entity getControlled() {
        if (armyMode) {
            return mainArmy;
        }
        return walker;
    }

    /** Retrieves the city beside the main army, or null. */
    public City getCity() {
        findUnits();
        for (int k = 0; k < world.objects.length; k++) {
            if (world.objects[k] != null && world.objects[k].isInstanceOf("City")) {
                City near = (City) world.objects[k];
                if (Math.abs(near.getX() - mainArmy.getX()) < world.getCellWidth() * 3 / 2
                        && Math.abs(near.getY() - mainArmy.getY()) < world.getCellHeight() * 3 / 2) {
                    return near;
                }
            }
        }
        return null;
    }

    /////////////////////////////////////////////////////
    // Main methods
    /////////////////////////////////////////////////////
    public void update(long elapsed) {
        findUnits();
        bringBack(reserveArmy, reserveX, reserveY);
        bringBack(camp, campX, campY);
        Camera viewport = game.getViewport();
        if (viewport.getTarget() != getControlled()) {
            viewport.setTarget(getControlled());
        }
        // the player moves
        int cellX = mainArmy.getX() / world.getCellWidth();
        int cellY = mainArmy.getY() / world.getCellHeight();
        if (cellX != lastCellX || cellY != lastCellY) {
            lastCellX = cellX;
            lastCellY = cellY;
            game.getProgress().markEvent(7);
        }
        // the player reaches a city
        City near = getCity();
        if (near != city) {
            city = near;
            if (city != null) {
                city.setActive(true);
                game.getProgress().markEvent(9);
            }
        }
    }

    /** An enemy army comes back from its battle to where it stands, halted. */
    private void bringBack(PlayerUnit army, int x, int y) {
        if (army.getMap() != world) {
            army.setMap(world);
            army.setPosition(x, y);
            army.reset();
        }
    }

    /** Paints the units that move; in a battle the battle's armies and projectiles. */
    public void render(Graphics g) {
        int state = game.getState();
        if (state == SceneManager.STATE_MENU || state == SceneManager.STATE_OPTIONS) {
            game.getMenuScreen().paintScene(g);
            return;
        }
        findUnits();
        mainArmy.paint(g);
        if (!armyMode) {
            walker.paint(g);
        }
    }

    public void onKey(int key) {
        findUnits();
        if (key == '5') {
            mainArmy.stopMove();
            walker.stopMove();
            if (armyMode) {
                walker.setPosition(mainArmy.getX(), mainArmy.getY());
            }
            armyMode = !armyMode;
        } else if (armyMode) {
            mainArmy.handleKey(key);
        } else {
            walker.onKey(key);
        }
    }

    /** Terrain events from the moving units: 19 and 0 meet the reserve army, 21 the camp. */
    public void onEvent(int event) {
        if (event == 21) {
            startBattle(SceneManager.STATE_OPTIONS, getCamp());
        } else if (event == 19 || event == 0) {
            startBattle(SceneManager.STATE_MENU, getReserveArmy());
        }
    }

    private void startBattle(int state, PlayerUnit enemy) {
        mainArmy.stopMove();
        walker.stopMove();
        targetUnit = enemy;
        game.setState(state);
        game.getMenuScreen().initBattle();
    }

    /////////////////////////////////////////////////////
    // Battle outcomes
    /////////////////////////////////////////////////////
    /** The reserve army fell. */
    public void growArmy() {
        reward(reserveArmy, false);
    }

    /** The camp fell. */
    public void growCamp() {
        reward(camp, true);
    }

    /** The main army's general is rewarded for the beaten army, which comes back whole with its general retreating. */
    private void reward(PlayerUnit beaten, boolean camp) {
        Monster general = mainArmy.getController();
        general.addPower(PlayerUnit.rewardForLevel(beaten.getLevel(), camp));
        if (general.getPower() >= mainArmy.getNextLevelXp() && mainArmy.getLevel() < 5) {
            mainArmy.setLevel(mainArmy.getLevel() + 1);
        }
        beaten.setHp(beaten.getMaxHp());
        beaten.getController().setRetreating(true);
    }

    /** The main army fell: it comes back whole at its starting place. */
    public void planReturn() {
        mainArmy.setHp(mainArmy.getMaxHp());
        mainArmy.setPosition(startX, startY);
        game.getProgress().markEvent(25);
    }

    /** The main army fell to a retreating army: it comes back whole where it stood, and the retreat ends. */
    public void planMove() {
        mainArmy.setHp(mainArmy.getMaxHp());
        targetUnit.getController().setRetreating(false);
        game.getProgress().markEvent(25);
    }

    /////////////////////////////////////////////////////
    // Relations between the sides
    /////////////////////////////////////////////////////
    /** Two sides are linked when they are one, or when the player is on good terms with both (army levels past the four sides count again from the first). */
    public boolean isLinked(int sideA, int sideB) {
        sideA %= SIDE_COUNT;
        sideB %= SIDE_COUNT;
        return sideA == sideB || relations[sideA] > 0 && relations[sideB] > 0;
    }

    public void adjustRelation(int side, int delta) {
        relations[side] += delta;
    }

    /////////////////////////////////////////////////////
    // Saving
    /////////////////////////////////////////////////////
    public int getSaveSize() {
        return 1 + SIDE_COUNT;
    }

    public void save(byte[] data, int offset) {
        data[offset] = armyMode ? (byte) 1 : (byte) 0;
        for (int k = 0; k < SIDE_COUNT; k++) {
            data[offset + 1 + k] = (byte) relations[k];
        }
    }

    public void load(byte[] data, int offset) {
        findUnits();
        armyMode = data[offset] == 1;
        for (int k = 0; k < SIDE_COUNT; k++) {
            relations[k] = data[offset + 1 + k];
        }
    }
}
