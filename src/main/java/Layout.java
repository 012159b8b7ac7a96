import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's map loader and resource cache: the canvas, the maps, the tile
 * set renderers and the sprites.
 */
public class Layout {

    /////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////
    // the number of sprite ids
    public static final int SPRITE_COUNT = 102;

    /////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////
    // where each sprite is drawn from the point given to it
    public static int[][] spriteOffsets = new int[SPRITE_COUNT][2];
    // the frame size of each sprite; 0 where a sprite has no image
    private static int[][] frameSizes = new int[SPRITE_COUNT][2];
    private final GameEngine engine;
    private GameScreen screen;
    private Hashtable sprites;
    private Hashtable images;

    /////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////
    public Layout(GameEngine engine) {
        this.engine = engine;
        this.sprites = new Hashtable();
        this.images = new Hashtable();
        loadSpriteTable();
    }

    /** Reads the frame size and drawing offset of every sprite. */
    private void loadSpriteTable() {
        try {
            DataInputStream in = new DataInputStream(openResource("/img/sprites.dat"));
            for (int id = 0; id < SPRITE_COUNT; id++) {
                frameSizes[id][0] = in.readUnsignedByte();
                frameSizes[id][1] = in.readUnsignedByte();
                spriteOffsets[id][0] = in.readByte();
                spriteOffsets[id][1] = in.readByte();
            }
            in.close();
        } catch (IOException e) {
        }
    }

    private InputStream openResource(String path) {
        return getClass().getResourceAsStream(path);
    }

    /////////////////////////////////////////////////////
    // Main methods
    /////////////////////////////////////////////////////
    /** Retrieves the game's canvas, creating it the first time. */
    public Screen getScreen() {
        if (screen == null) {
            screen = new GameScreen();
        }
        return screen;
    }

    /** Builds the world map stored in the map resource with the given name. */
    public WorldMap loadMap(String name) throws IOException {
        DataInputStream in = new DataInputStream(openResource("/map/" + name + ".map"));
        WorldMap map = new WorldMap(engine.getGameView());
        map.setCellSize(in.readUnsignedByte(), in.readUnsignedByte());
        map.setMapSize(in.readUnsignedByte(), in.readUnsignedByte());
        int layerCount = in.readUnsignedByte();
        int objectCount = in.readUnsignedByte();
        map.allocateLayers(layerCount, objectCount);

        for (int l = 0; l < layerCount; l++) {
            TileMap2 layer = new TileMap2(map);
            layer.setMode(in.readUnsignedByte());
            layer.setTileSetId(in.readUnsignedByte());
            int width = in.readUnsignedByte();
            int height = in.readUnsignedByte();
            layer.setMapSize(width, height);
            layer.setScrollSpeed(in.readUnsignedByte(), in.readUnsignedByte());
            layer.setParallax(in.readUnsignedByte(), in.readUnsignedByte());
            layer.setAnchor(in.readUnsignedByte(), in.readUnsignedByte());
            int animCount = in.readUnsignedByte();
            int[][] frameTable = new int[animCount][];
            int[] frameRates = new int[animCount];
            for (int a = 0; a < animCount; a++) {
                frameRates[a] = in.readUnsignedByte();
                frameTable[a] = new int[in.readUnsignedByte()];
                for (int f = 0; f < frameTable[a].length; f++) {
                    frameTable[a][f] = in.readUnsignedByte();
                }
            }
            layer.setFrameTable(frameTable);
            layer.setFrameRates(frameRates);
            byte[][] tiles = new byte[height][width];
            for (int row = 0; row < height; row++) {
                in.readFully(tiles[row]);
            }
            layer.setTileData(tiles);
            map.addLayer(layer);
            layer.updateViewport();
        }

        for (int o = 0; o < objectCount; o++) {
            int type = in.readUnsignedByte();
            int x = in.readUnsignedByte();
            int y = in.readUnsignedByte();
            int constraints = in.readUnsignedByte();
            int model = in.readUnsignedByte();
            byte[] data = new byte[in.readUnsignedByte()];
            in.readFully(data);
            map.spawnObject(type, x, y, constraints, model).setData(data);
        }
        in.close();
        return map;
    }

    /** Makes a renderer over the tile set image with the given id. */
    public Renderer spawnObject(int cols, int rows, int tileSet, int cellWidth, int cellHeight) {
        TileMap renderer = new TileMap();
        renderer.drawImage(cols, rows, getImage("/img/t" + tileSet + ".png"), cellWidth, cellHeight);
        return renderer;
    }

    /** Retrieves the sprite with the given id, or null where it has no image. */
    public Sprite2 getSprite(int id) {
        Integer key = new Integer(id);
        Sprite2 sprite = (Sprite2) sprites.get(key);
        if (sprite == null && frameSizes[id][0] > 0) {
            Image image = getImage("/img/" + id + ".png");
            if (image != null) {
                sprite = new SpriteSheet(image, frameSizes[id][0], frameSizes[id][1]);
                sprites.put(key, sprite);
            }
        }
        return sprite;
    }

    /** Retrieves the path of the character list of the font with the given sprite id. */
    public String getResourcePath(int id) {
        return "/img/" + id + ".chr";
    }

    private Image getImage(String path) {
        Image image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                images.put(path, image);
            } catch (IOException e) {
            }
        }
        return image;
    }

    /** Drops the cached sprites and images. */
    public void reset() {
        sprites.clear();
        images.clear();
        System.gc();
    }
}
