import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;

/**
 * The game's "core engine".  This class runs the game in its own thread and
 * provides utility methods for interacting with the device on which the app
 * is running.
 */
public class GameEngine implements Runnable {

    /////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////

    // the MIDlet that serves as the container for the game
    private final GameMIDlet midlet;
    // an object to load maps
    private final Layout mapLoader;
    // the sound player
    private final MidiPlayer soundPlayer;
    // the display handler
    private final Display2 screenManager;
    // the main scene manager class
    private final SceneManager gameView;
    // the amount of time to give back to the threading / scheduling thread
    private static final long SLEEP_MILLIS = 10;
    // the game's maximum zoom level
    public static final int MAX_ZOOM = 200;
    // the game's mapping of device-specific keypad codes
    // (ex. handset-specific key constants) to their translations
    // (i.e. just plain numbers) for use by the rest of the app
    public final static int KEY_NONE = 0;
    public final static int KEY_0 = 48;
    public final static int KEY_1 = 49;
    public final static int KEY_2 = 50;
    public final static int KEY_3 = 51;
    public final static int KEY_4 = 52;
    public final static int KEY_5 = 53;
    public final static int KEY_6 = 54;
    public final static int KEY_7 = 55;
    public final static int KEY_8 = 56;
    public final static int KEY_9 = 57;
    public final static int KEY_STAR = 42;
    public final static int KEY_POUND = 35;
    public final static int KEY_UP = -1;
    public final static int KEY_SOFT_LEFT = -6;
    public final static int KEY_DOWN = -2;
    public final static int KEY_FIRE = -5;
    public final static int KEY_GAME_20 = -20;
    public final static int KEY_GAME_21 = -21;
    public final static int KEY_GAME_22 = -22;
    /** the alternate key codes used in the key map */
    public final static int KEY_2_ALT = KEY_2;
    public final static int KEY_8_ALT = KEY_8;
    public final static int KEY_4_ALT = KEY_4;
    public final static int KEY_6_ALT = KEY_6;
    public final static int KEY_5_ALT = KEY_5;
    public final static int KEY_GAME_21_ALT = KEY_GAME_21;
    public final static int KEY_GAME_22_ALT = KEY_GAME_22;
    public final static int KEY_STAR_ALT = KEY_STAR;
    public final static int KEY_POUND_ALT = KEY_POUND;
    /**
     * the mapping of device-specific key values
     * (ex. handset-specific key constants) to their translations
     * (i.e. just plain numbers)
     */
    public int[][] keyMap;
    // the states of each key (true means the key is active, false means the key is inactive)
    private boolean[] keyEnabled;
    // whether the key input is raw (i.e. do not perform translations)
    private boolean rawKeyInput;
    // whether the debugging overlay is turned on
    private boolean debugOverlay;
    // whether the engine should stop
    private volatile boolean quit;
    // the frame rate
    private long frameRate;
    // the random number generator
    private static final Random random = new Random(System.currentTimeMillis());
    // the game's option flags
    private int optionFlags = GameEngine.FLAG_16 | GameEngine.FLAG_32 | GameEngine.FLAG_64 | GameEngine.FLAG_128 | GameEngine.FLAG_256;
    // the current zoom level (in %)
    private int zoomLevel = 100;
    // the key code of the last keypress, used for suppressing repeated keypresses
    private int lastKeyCode;
    // whether the sound is on
    private boolean soundEnabled;
    // whether the vibrate mode is on
    private boolean vibrateEnabled;
    // the game's string bundle
    private LocaleBundle stringTable;
    // whether the game is paused
    private volatile boolean paused;
    private int pendingInput;
    private int pendingOutput;
    public static final int DEFAULT_SCORE = 100;
    public static final int DEFAULT_STEP = 10;
    public static final int HALF_MAX = 50;
    public static final int MAX_ZOOM_ALT = 200;
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;
    public static final int FLAG_256 = 256;

    /////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////
    /** Creates a new game engine. */
    public GameEngine(GameMIDlet midlet) {
        this.midlet = midlet;
        this.mapLoader = new Layout(this);
        this.stringTable = new LocaleBundle();
        this.soundPlayer = new MidiPlayer(this);
        this.screenManager = new Display2(this);

        // create the key map and the key states
        this.initKeyMap();
        this.initKeyEnabled();

        // prepare the sound and vibrate modes
        this.soundEnabled = true;
        this.vibrateEnabled = true;

        // create the scene manager
        this.gameView = new SceneManager(this);

        // activate the game's display object
        Display.getDisplay(midlet).setCurrent(this.screenManager.getCanvas());
    }

    /////////////////////////////////////////////////////
    // Scheduler methods
    /////////////////////////////////////////////////////
    /** Runs the game loop. */
    public void run() {
        // variable used to keep track of the time between the last frame
        // and the current frame
        long timeOfLastFrame = System.currentTimeMillis();
        long timeOfCurrentFrame = System.currentTimeMillis();

        // load the game's strings
        this.stringTable.load();

        try {
            // repeatedly tick the scene manager
            // resetting the last tick time each time
            while (!this.quit) {
                timeOfCurrentFrame = System.currentTimeMillis();
                long timeBetweenFrames = timeOfCurrentFrame - timeOfLastFrame;

                // reset the time of the last frame to the current frame
                timeOfLastFrame = timeOfCurrentFrame;

                if (timeBetweenFrames > 0) {
                    // stop game execution if the game is paused
                    if (!this.paused) {
                        // clamp the elapsed time
                        if (timeBetweenFrames > GameEngine.MAX_ZOOM) {
                            timeBetweenFrames = GameEngine.MAX_ZOOM;
                        }

                        // process the next key pressed / released (if any)
                        this.dispatchKey();

                        // tick the game
                        this.tick(timeBetweenFrames);

                        // reset the pending input/output
                        // after the engine has been ticked
                        this.pendingInput = 0;
                        this.pendingOutput = 0;

                        // have the display object request a repaint
                        this.screenManager.render();

                        // update the sound player
                        this.soundPlayer.start();

                        // compute the frames per second of the last frame
                        this.frameRate = 1000L / timeBetweenFrames;
                    }
                }

                // give other threads some time to run
                try {
                    Thread.sleep(GameEngine.SLEEP_MILLIS);
                } catch (InterruptedException interruptedException) {
                }
            }
        } catch (Exception exception) {
            // if an exception is thrown, print out the stack trace
            exception.printStackTrace();
        }

        this.midlet.quit();
    }

    /** Pauses/unpauses the game. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Dispatches a key press. */
    public void dispatchKey() {
        int key = this.screenManager.getDisplayId();

        if (!this.rawKeyInput) {
            key = this.mapCodeToKey(key);
        }

        // only send a keypress if the key code is new or if the key is not enabled
        // this prevents prolonged keypresses of enabled keys from being sent numerous times to the game
        if (this.lastKeyCode == key && this.isKeyEnabled(key)) {
            return;
        }

        // store the current key in the last key field
        // so that future processings of the same key
        // get discarded
        this.lastKeyCode = key;

        this.gameView.handleKey(key);
    }

    /** Ticks the game's logic so that it can update itself. */
    public void tick(long delta) {
        // update the scene
        this.gameView.update(delta);
    }

    /////////////////////////////////////////////////////
    // Setting methods
    /////////////////////////////////////////////////////
    /** Initializes the game's key map. */
    public void initKeyMap() {
        this.keyMap = new int[][]{
            {GameEngine.KEY_2_ALT, GameEngine.KEY_2},
            {GameEngine.KEY_8_ALT, GameEngine.KEY_8},
            {GameEngine.KEY_4_ALT, GameEngine.KEY_4},
            {GameEngine.KEY_6_ALT, GameEngine.KEY_6},
            {GameEngine.KEY_5_ALT, GameEngine.KEY_5},
            {GameEngine.KEY_GAME_21_ALT,
             GameEngine.KEY_GAME_21},
            {GameEngine.KEY_GAME_22_ALT,
             GameEngine.KEY_GAME_22},
            {GameEngine.KEY_STAR_ALT, GameEngine.KEY_STAR},
            {GameEngine.KEY_POUND_ALT, GameEngine.KEY_POUND}
        };
    }

    /** Initializes the game's key state map. */
    public void initKeyEnabled() {
        this.keyEnabled = new boolean[]{
            true, true, true, true, true, true, true, true, true
        };
    }

    /**
     * Retrieves the key code from within the key map
     * based on a device-specific key.
     */
    public int mapKeyToCode(int deviceKey) {
        for (int k = 0; k < this.keyMap.length; k++) {
            if (deviceKey == GameEngine.KEY_NONE) {
                return GameEngine.KEY_NONE;
            } else if (deviceKey == this.keyMap[k][0]) {
                return this.keyMap[k][1];
            }
        }

        return GameEngine.KEY_NONE;
    }

    /**
     * Retrieves the device-specific key code from within
     * the key map based on an internal key code.
     */
    public int mapCodeToKey(int code) {
        for (int k = 0; k < this.keyMap.length; k++) {
            if (code == GameEngine.KEY_NONE) {
                return GameEngine.KEY_NONE;
            } else if (code == this.keyMap[k][1]) {
                return this.keyMap[k][0];
            }
        }

        return GameEngine.KEY_NONE;
    }

    /** Sets whether the specified key is active. */
    public void setKeyEnabled(int key, boolean enabled) {
        for (int k = 0; k < this.keyMap.length; k++) {
            if (this.keyMap[k][0] == key) {
                this.keyEnabled[k] = enabled;
            }
        }
    }

    /** Returns whether the specified key is active. */
    public boolean isKeyEnabled(int key) {
        for (int k = 0; k < this.keyMap.length; k++) {
            if (this.keyMap[k][0] == key) {
                return this.keyEnabled[k];
            }
        }

        // if a key is undefined, default to having it be enabled
        return true;
    }

    /////////////////////////////////////////////////////
    // Getting methods
    /////////////////////////////////////////////////////
    /** Retrieves a string representation of the specified key. */
    public String getKeyName(int keyCode) {
        switch (keyCode) {
        case KEY_0:
            return this.stringTable.getText(381);
        case KEY_1:
            return this.stringTable.getText(382);
        case KEY_2:
            return this.stringTable.getText(383);
        case KEY_3:
            return this.stringTable.getText(384);
        case KEY_4:
            return this.stringTable.getText(385);
        case KEY_5:
            return this.stringTable.getText(386);
        case KEY_6:
            return this.stringTable.getText(387);
        case KEY_7:
            return this.stringTable.getText(388);
        case KEY_8:
            return this.stringTable.getText(389);
        case KEY_9:
            return this.stringTable.getText(390);
        case KEY_STAR:
            return this.stringTable.getText(391);
        case KEY_POUND:
            return this.stringTable.getText(392);
        case KEY_NONE:
            return this.stringTable.getText(380);
        case KEY_UP:
            return this.stringTable.getText(393);
        case KEY_SOFT_LEFT:
            return this.stringTable.getText(394);
        case KEY_DOWN:
            return this.stringTable.getText(395);
        case KEY_FIRE:
            return this.stringTable.getText(396);
        case KEY_GAME_20:
            return this.stringTable.getText(397);
        case KEY_GAME_21:
            return this.stringTable.getText(398);
        case KEY_GAME_22:
            return this.stringTable.getText(399);
        default:
            return this.stringTable.getText(400);
        }
    }

    /////////////////////////////////////////////////////
    // State methods
    /////////////////////////////////////////////////////
    /** Checks to make sure that the specified entity can be placed on the specified spot. */
    public final boolean canPlace(i obj, int x, int y) {
        WorldMap map = obj.getMap();
        int mapRowCount = obj.mapWidth;
        int mapColCount = obj.mapHeight;
        int direction = obj.getFacing();
        int cellWidth = obj.cellWidth;
        int cellHeight = obj.cellHeight;

        if (x < cellWidth / 2) {
            obj.posX = cellWidth / 2;
            return false;
        } else if (x > mapRowCount * cellWidth - cellWidth / 2) {
            obj.posX = mapRowCount * cellWidth - cellWidth / 2;
            return false;
        }
        if (y < cellHeight / 2) {
            obj.posY = cellHeight / 2;
            return false;
        } else if (y > mapColCount * cellHeight - cellHeight / 2) {
            obj.posY = mapColCount * cellHeight - cellHeight / 2;
            return false;
        }

        // get the ground layer
        TileMap2 ground = null;

        for (int s = 0; s < map.layers.length; s++) {
            if (map.layers[s].getMode() == 4) {    // ground
                ground = map.layers[s];
                break;
            }
        }

        if (ground == null) {
            return false;
        }

        // ensure that the surrounding map tiles are passable
        int passableTile = obj.getPassableTile();
        int tile1 = passableTile;
        int tile2 = passableTile;
        int tile3 = passableTile;

        if (direction == 2) { // up
            tile1 = ground.getTile(x / cellWidth,
                                        (y - cellHeight / 2) / cellHeight);
        } else if (direction == 6) { // down
            tile1 = ground.getTile(x / cellWidth, (y + cellHeight / 2) / cellHeight);
        } else if (direction == 4) { // left
            tile1 = ground.getTile((x - cellWidth / 2) / cellWidth, y / cellHeight);
        } else if (direction == 0) { // right
            tile1 = ground.getTile((x + cellWidth / 2) / cellWidth, y / cellHeight);
        } else if (direction == 1) { // up-right
            tile1 = ground.getTile(x / cellWidth, (y - cellHeight / 2) / cellHeight);
            tile2 = ground.getTile((x + cellWidth / 2) / cellWidth, y / cellHeight);
            tile3 = ground.getTile((x + cellWidth / 2) / cellWidth,
                                              (y - cellHeight / 2) / cellHeight);
        } else if (direction == 7) { // down-right
            tile1 = ground.getTile(x / cellWidth, (y + cellHeight / 2) / cellHeight);
            tile2 = ground.getTile((x + cellWidth / 2) / cellWidth, y / cellHeight);
            tile3 = ground.getTile((x + cellWidth / 2) / cellWidth,
                                              (y + cellHeight / 2) / cellHeight);
        } else if (direction == 3) { // up-left
            tile1 = ground.getTile(x / cellWidth, (y - cellHeight / 2) / cellHeight);
            tile2 = ground.getTile((x - cellWidth / 2) / cellWidth, y / cellHeight);
            tile3 = ground.getTile((x - cellWidth / 2) / cellWidth,
                                              (y - cellHeight / 2) / cellHeight);
        } else if (direction == 5) { // down-left
            tile1 = ground.getTile(x / cellWidth, (y + cellHeight / 2) / cellHeight);
            tile2 = ground.getTile((x - cellWidth / 2) / cellWidth, y / cellHeight);
            tile3 = ground.getTile((x - cellWidth / 2) / cellWidth,
                                              (y + cellHeight / 2) / cellHeight);
        }
        if (tile1 == passableTile
                 && tile2 == passableTile
                 && tile3 == passableTile) {
            return true;
        } else {
            return false;
        }
    }

    /////////////////////////////////////////////////////
    // Main methods
    /////////////////////////////////////////////////////
    /** Retrieves the map loader of this game engine. */
    public Layout getMapLoader() {
        return this.mapLoader;
    }

    /** Retrieves the game engine's main scene manager object. */
    public SceneManager getGameView() {
        return this.gameView;
    }

    /** Loads the world map with the specified name. */
    public WorldMap loadMap(String mapName) {
        try {
            return this.mapLoader.loadMap(mapName);
        } catch (IOException exception) {
            return null;
        }
    }

    /////////////////////////////////////////////////////
    // Utility methods
    /////////////////////////////////////////////////////
    /** Converts the specified signed value into its unsigned form. */
    public static final int toUnsigned(byte signed) {
        return signed & 0xFF;
    }

    /** Reads an unsigned short from the specified values. */
    public static final int readUnsignedShort(byte highByte, byte lowByte) {
        return ((highByte & 0xFF) << 8) | (lowByte & 0xFF);
    }

    /** Generates a random boolean. */
    public static final boolean randomBoolean() {
        return random.nextInt() % 2 == 0;
    }

    /** Generates a random integer. */
    public static final int randomInt(int cutoff) {
        return randomRange(0, cutoff);
    }

    /** Generates a random integer within a range. */
    public static final int randomRange(int low, int high) {
        return low + (random.nextInt() & 0x7FFFFFFF) % (high - low);
    }

    /** Stops the game engine. */
    public void stop() {
        // flag this engine as unusable and not running
        this.quit = true;
    }

    /** Plays the specified sound if the sound is on. */
    public void playSound(int volume) {
        if (this.soundEnabled) {
            this.soundPlayer.playTrack(volume);
        }
    }

    /** Sets whether the sound is on. */
    public void setSoundEnabled(boolean on) {
        if (on) {
            this.soundPlayer.playTrack(this.gameView.getVolume());
            this.soundPlayer.playTrack(this.gameView.getVolume());
        } else {
            this.soundPlayer.stop();
        }

        this.soundEnabled = on;
    }

    /** Returns whether the sound is on. */
    public boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    /** Starts vibrating the device for the specified duration in milliseconds. */
    public void vibrate2(int duration) {
        if (this.vibrateEnabled) {
            // retrieve the current device display
            Display display = Display.getDisplay(this.midlet);

            // vibrate the device for the specified duration
            display.vibrate(duration);
        }
    }

    /** Sets whether the vibrate mode is on. */
    public void setVibrateEnabled(boolean on) {
        this.vibrateEnabled = on;
    }

    /** Returns whether the vibrate mode is on. */
    public boolean isVibrateEnabled() {
        return this.vibrateEnabled;
    }

    /** Sets whether key input is raw (i.e. keys are not mapped). */
    public void setRawKeyInput(boolean on) {
        this.rawKeyInput = on;
    }

    /** Retrieves whether key input is raw (i.e. keys are not mapped). */
    public boolean isRawKeyInput() {
        return this.rawKeyInput;
    }

    public void noOp(String message) {
    }

    /** Sets whether the debugging overlay is on. */
    public void setDebugOverlay(boolean on) {
        this.debugOverlay = on;
    }

    /** Retrieves whether the debugging overlay is on. */
    public boolean isDebugOverlay() {
        return this.debugOverlay;
    }

    public void zoomOut() {
        this.zoomLevel = Math.max(this.zoomLevel - 10, 50);
    }

    public void zoomIn() {
        this.zoomLevel = Math.min(this.zoomLevel + 10, 200);
    }

    public int getZoom() {
        return this.zoomLevel;
    }

    public void toggleFlag1() {
        this.optionFlags ^= 1;
    }

    public boolean isFlag1() {
        return (this.optionFlags & 1) != 0;
    }

    public void toggleFlag2() {
        this.optionFlags ^= 2;
    }

    public boolean isFlag2() {
        return (this.optionFlags & 2) != 0;
    }

    public void toggleFlag16() {
        this.optionFlags ^= 16;
    }

    public boolean isFlag16() {
        return (this.optionFlags & 16) != 0;
    }

    public void toggleFlag32() {
        this.optionFlags ^= 32;
    }

    public boolean isFlag32() {
        return (this.optionFlags & 32) != 0;
    }

    public void toggleFlag64() {
        this.optionFlags ^= 64;
    }

    public boolean isFlag64() {
        return (this.optionFlags & 64) != 0;
    }

    public void toggleFlag128() {
        this.optionFlags ^= 128;
    }

    public boolean isFlag128() {
        return (this.optionFlags & 128) != 0;
    }

    public void toggleFlag256() {
        this.optionFlags ^= 256;
    }

    public boolean isFlag256() {
        return (this.optionFlags & 256) != 0;
    }

    public long getFrameRate() {
        return this.frameRate;
    }

    public long getFreeMemory() {
        Runtime.getRuntime().gc();

        return Runtime.getRuntime().freeMemory();
    }

    public long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    /** Retrieves the game's string table object. */
    public LocaleBundle getStringTable() {
        return this.stringTable;
    }
}
