import javax.microedition.lcdui.Graphics;

class WorldMap {

    /////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////
    // the number of extra entries in the map objects array
    public static final int EXTRA_SLOTS = 8;
    // the number to start object IDs at
    public static final int OBJECT_ID_BASE = EXTRA_SLOTS - 1;
    public static final int ORIENT_0 = 0;
    public static final int ORIENT_1 = 1;
    public static final int ORIENT_2 = 2;
    public static final int ORIENT_3 = 3;
    public static final int ORIENT_4 = 4;
    public static final int ORIENT_5 = 5;
    public static final int ORIENT_6 = 6;

    /////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////
    // the scene manager that contains this map
    private final SceneManager owner;
    // the time this object was created (in ms)
    private final long startTime;
    // the map's ground/floor
    private TileMap2 groundLayer;
    // the map's layers (controlled by the map itself)
    public TileMap2[] layers;
    // the map's objects
    public i[] objects;
    // the map's tile counts
    private int mapWidthCells;
    private int mapHeightCells;
    // the map's tile dimensions
    private int cellWidth;
    private int cellHeight;
    // these coordinates control where the map is shown
    // and the size of the map that is shown
    public static int pixelX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    // the current number of layers
    private int layerCount;
    public int originX;
    public int pixelY = 10000;

    /////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////
    /** Creates a new map. */
    public WorldMap(SceneManager owner) {
        this.owner = owner;
        this.startTime = System.currentTimeMillis();
    }

    /////////////////////////////////////////////////////
    // Main methods
    /////////////////////////////////////////////////////
    /** Spawns a new object on the specified location. */
    public final i spawnObject(int id, int x, int y, int constraints, int model) {
        // instantiate the entity type by its class name
        try {
            final Class baseClass = Class.forName("i");
            final Class entityClass = Class.forName(i.TYPE_NAMES[id]);
            // only instantiate the object if the specified object type
            // is a subclass of the entity base class
            if (baseClass.isAssignableFrom(entityClass)) {
                // create the new object
                final i entity = (i) entityClass.newInstance();

                // find the first open entry in the array
                for (int i = 0; i < this.objects.length; i++) {
                    if (this.objects[i] == null) {
                        this.objects[i] = entity;
                        entity.objectId = i + WorldMap.OBJECT_ID_BASE;

                        // set the entity's position
                        entity.setPosition(x * this.cellWidth + this.cellWidth / 2,
                                                     y * this.cellHeight + this.cellHeight / 2);

                        // set the entity's model
                        entity.setModel(model);

                        entity.setMap(this);

                        // return a pointer to the entity
                        return entity;
                    }
                }

                // return null if there isn't enough room to place the object
                return null;
            }

            // return null if the object does not extend
            // the entity base class
            return null;
        } catch (Exception e) {
        }
        // return null if the object could not be created
        return null;
    }

    public final i placeObject(i object, int x, int y) {
        // only place the object if the map has a ground layer
        if (this.groundLayer != null) {
            for (int i = this.objects.length - 1; i >= 0; i--) {
                if (this.objects[i] == null) {
                    this.objects[i] = object;

                    // set the entity's position
                    object.setPosition(x, y);
                    object.setMap(this);

                    object.objectId = i + WorldMap.OBJECT_ID_BASE;
                    this.groundLayer.setTile(x / this.getCellWidth(),
                                             y / this.getCellHeight(), object.getObjectId());

                    // return a pointer to the object
                    return object;
                }
            }
        }

        return null;
    }

    /** Removes an object from the map's object array. */
    public final void removeObject(i object) {
        this.objects[object.getObjectId() - WorldMap.OBJECT_ID_BASE] = null;
        this.groundLayer.setTile(object.getX() / this.getCellWidth(),
                                 object.getY() / this.getCellHeight(), 0);
    }

    /** Retrieves the map's ground layer. */
    public final TileMap2 getGroundLayer() {
        return this.groundLayer;
    }

    /** Updates the map's state. */
    public void update(long timeDelta) {
        // update each object
        for (int i = 0; i < this.objects.length; i++) {
            if (this.objects[i] != null) {
                this.objects[i].update(timeDelta);
            }
        }


        // update the tiled layers
        for (int i = 0; i < this.layers.length; i++) {
            this.layers[i].animate(timeDelta);
        }
    }

    /** Renders the map on the given graphics. */
    public void paint(Graphics g) {
        // retrieve the old clip values
        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();

        // set the clip to the proper size
        g.setClip(pixelX, viewY, viewWidth, viewHeight);

        // paint the map's layers
        for (int i = 0; i < this.layers.length; i++) {
            this.layers[i].paint(g);
        }

        if (owner.getState() == 2) {
            paintMinimap(g);
        }

        // restore the old clip
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    public void paintMinimap(Graphics g) {
        BitmapFont cam = this.owner.getCamera();

        cam.drawSplitFrame(g, 27, 0, 100, 45, 0);

        cam.drawSprite(g, 0, 0, 55, 4);

        // paint the map
        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();

        // set the clip for the overview map
        g.setClip(129, 2, 45, 45);

        int centerX = this.owner.getSettings().getMainArmy().getX();
        int centerY = this.owner.getSettings().getMainArmy().getY();

        int xOffset = 129;
        int yOffset = 2;

        int mapWidth = this.getMapWidth() * this.getCellWidth();
        int mapHeight = this.getMapHeight() * this.getCellHeight();

        int xPos = centerX * 100 / mapWidth;
        int yPos = centerY * 100 / mapHeight;

        xPos = Math.max(0, Math.min(55, xPos - 22));
        yPos = Math.max(0, Math.min(55, yPos - 22));

        xPos = xOffset - xPos;
        yPos = yOffset - yPos;

        cam.drawSprite(g, xPos, yPos, 57, 0);

        // display city boxes
        // retrieve the objects
        final i[] objects = this.objects;

        for (int j = 0; j < objects.length; j++) {
            // only show the box if the object is a city and revealed
            if (objects[j] != null && objects[j].isInstanceOf("City")) {
                final City city = (City) objects[j];

                if (city.isActive()) {
                    // convert the object position to the minimap position
                    int cityX = city.getX();
                    int cityY = city.getY();

                    if (city.getKind() ==
                        this.owner.getSettings().getMainArmy().getController().getKind()) {
                        g.setColor(0x6666CC);
                        g.fillRect(xPos + cityX * 100 / mapWidth - 1,
                                   yPos + cityY * 100 / mapHeight - 1, 3, 3);

                        g.setColor(0x66);
                        g.drawRoundRect(xPos + cityX * 100 / mapWidth - 2,
                                        yPos + cityY * 100 / mapHeight - 2, 3, 3,
                                        2, 2);
                    }
                    // if the city is owned by someone else, use a red color
                    else {
                        g.setColor(0xCC6666);
                        g.fillRect(xPos + cityX * 100 / mapWidth - 1,
                                   yPos + cityY * 100 / mapHeight - 1, 3, 3);

                        g.setColor(0x990000);
                        g.drawRoundRect(xPos + cityX * 100 / mapWidth - 2,
                                        yPos + cityY * 100 / mapHeight - 2, 3, 3,
                                        2, 2);
                    }
                }
            }
        }

        // show the player's current position
        g.setColor(0xFFFF00);
        g.fillRect(xPos + centerX * 100 / mapWidth - 1,
                   yPos + centerY * 100 / mapHeight - 1, 3, 3);

        g.setColor(0x00000);
        g.drawRoundRect(xPos + centerX * 100 / mapWidth - 2,
                        yPos + centerY * 100 / mapHeight - 2, 3, 3, 2, 2);

        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

        // draw the border around the minimap
        g.setColor(0x2929);
        g.drawRoundRect(128, 1, 45, 45, 2, 2);

        g.setColor(0xFFF7D6);
        g.drawRoundRect(127, 0, 47, 47, 2, 2);

        String date = "" + this.owner.getProgress().getDay() + "." + this.owner.getProgress().getMonth() + "." + this.owner.getProgress().getYear();
        cam.drawString(g,
                                     77 - (cam.stringWidth(date)) /
                                     2, 7, date);
    }

    /** Adds a new layer to this map. */
    public void addLayer(TileMap2 layer) {
        // add the layer
        this.layers[this.layerCount] = layer;

        // update the layer count
        this.layerCount++;

        // if this is the ground layer, retrieve a pointer to it
        if (layer.getMode() == 4) {
            this.groundLayer = layer;
        }
    }

    /** Computes the viewing area of the map. */
    public void computeView() {
        // retrieve the screen's dimensions
        int width = this.owner.getScreen().getWidth();
        int height = this.owner.getScreen().getHeight();

        // store the view area in relation to the tile sizes and counts
        // if the view is larger than the tiled map, center the tiled map
        if (width > this.mapWidthCells * this.cellWidth) {
            pixelX = (width - (mapWidthCells * this.cellWidth)) / 2;
            viewWidth = mapWidthCells * this.cellWidth;
        } else {
            pixelX = 0;
            viewWidth = width;
        }
        if (height > this.mapHeightCells * this.cellHeight) {
            viewY = (height - (mapHeightCells * this.cellHeight)) / 2;
            viewHeight = this.mapHeightCells * this.cellHeight;
        } else {
            viewY = 0;
            viewHeight = height;
        }
    }

    /** Allocates the specified number of layers for the map. */
    public void allocateLayers(int layerCount, int objectCount) {
        this.layers = new TileMap2[layerCount];

        // reserve the extra slots in the object array
        this.objects = new i[objectCount +
                                                  WorldMap.EXTRA_SLOTS];

        // reset the layer count
        this.layerCount = 0;
    }

    /** Retrieves the owner of this object. */
    public final SceneManager getOwner() {
        return this.owner;
    }

    /** Retrieves the time that this object was created (in ms). */
    public final long getCreatedTime() {
        return this.startTime;
    }

    /** Sets this map's cell size. */
    public final void setCellSize(int width, int height) {
        this.setCellWidth(width);
        this.setCellHeight(height);
    }

    /** Sets the width of this map in cells. */
    public final void setMapWidth(int width) {
        this.mapWidthCells = width;
    }

    /** Sets the height of this map in cells. */
    public final void setMapHeight(int height) {
        this.mapHeightCells = height;
    }

    /** Retrieves the map's width in cells. */
    public final int getMapWidth() {
        return this.mapWidthCells;
    }

    /** Retrieves the map's height in cells. */
    public final int getMapHeight() {
        return this.mapHeightCells;
    }

    /** Sets the real size of this map. */
    public final void setMapSize(int width, int height) {
        this.setMapWidth(width);
        this.setMapHeight(height);
    }

    /** Sets the width of the cells in this map. */
    public final void setCellWidth(int width) {
        this.cellWidth = width;
    }

    /** Sets the height of the cells in this map. */
    public final void setCellHeight(int height) {
        this.cellHeight = height;
    }

    /** Retrieves the width of the cells in this map. */
    public final int getCellWidth() {
        return this.cellWidth;
    }

    /** Retrieves the height of the cells in this map. */
    public final int getCellHeight() {
        return this.cellHeight;
    }

    /** Retrieves the total size of the map's data. */
    public int totalSize() {
        int size = 0;

        // retrieve the size of each object currently on the map
        for (int i = 0; i < this.objects.length; i++) {
            if (this.objects[i] != null) {
                size += this.objects[i].getSaveSize();
            }
        }

        return size;
    }

    /** Saves the map data into the specified array. */
    public void saveObjects(byte[] data, int offset) {
        // save each object
        for (int i = 0; i < this.objects.length; i++) {
            if (this.objects[i] != null) {
                // order the object to write its data to the array
                this.objects[i].save(data, offset);

                offset += this.objects[i].getSaveSize();
            }
        }
    }

    /** Loads the saved map data from the specified array. */
    public void loadObjects(byte[] data, int offset) {
        for (int i = 0; i < this.objects.length; i++) {
            if (this.objects[i] != null) {
                // order the object to read its data from the array
                this.objects[i].load(data, offset);

                offset += this.objects[i].getSaveSize();
            }
        }
    }

    /** Frees the renderers of the map's animation layers (the map leaves the screen). */
    public void resumeLayers() {
        for (int i = 0; i < this.layers.length; i++) {
            this.layers[i].releaseRenderer();
        }
    }

    /** Builds the renderers of the map's animation layers (the map goes on screen). */
    public void pauseLayers() {
        for (int i = 0; i < this.layers.length; i++) {
            this.layers[i].createRenderer();
        }
    }
}
