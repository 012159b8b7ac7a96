/*
 * Holds one tile layer of a WorldMap as a grid of tile bytes. In modes 0 and 4 it paints the map's
 * objects named by tile bytes; in the other modes it fills a Renderer window of cells that follows
 * the camera, or auto-scrolls and wraps in loop mode. The expected order is to set mode, sizes,
 * data and frame tables, then updateViewport to size the window and remap animated tiles, then
 * createRenderer. After that, paint runs updateScroll and draws, and animate advances shared time
 * and switches animated frames. viewOffset, pixelOffset and dirty carry scroll state between these
 * calls.
 */
import javax.microedition.lcdui.Graphics;

public class TileMap2 {

	/**
	 * Code elsewhere in this class compares the raw values 0 to 4 rather than these names.
	 */
	public static final int MODE_STATIC = 0;
	public static final int MODE_SCROLL = 1;
	public static final int MODE_FOLLOW = 2;
	public static final int MODE_LOOP = 3;
	public static final int MODE_FIXED = 4;
	public WorldMap world;
	private int mode;
	private int tileSetId;
	private int mapWidth;
	private int mapHeight;
	private int scrollSpeedX;
	private int scrollSpeedY;
	private int parallaxX;
	private int parallaxY;
	private int anchorX;
	private int anchorY;
	/**
	 * frameTable[i] lists frame numbers for animated tile i, frameRates[i] is its speed, and
	 * layerIds[i] equals -(i+1), the id passed to renderer.moveTo.
	 */
	private int[][] frameTable;
	private int[] frameRates;
	private int[] layerIds;
	/**
	 * Indexed [row][col]; in modes 0 and 4 a byte of 7 or more names world.objects[byte-7], and
	 * negative bytes mark animated tiles.
	 */
	private byte[][] tileData;
	private Renderer renderer;
	private int viewOffsetX;
	private int viewOffsetY;
	private int viewWidth;
	private int viewHeight;
	private int pixelOffsetX;
	private int pixelOffsetY;
	/**
	 * Starts at milliseconds since the world was created, so every layer of one world shares a
	 * time base for scrolling and animation.
	 */
	private long elapsedTime;
	/**
	 * Set when cell contents must be rewritten even though the window did not move.
	 */
	boolean dirty;

	public TileMap2(WorldMap world) {
		this.world = world;
		frameTable = new int[0][0];
		frameRates = new int[0];
		layerIds = new int[0];
		tileData = new byte[0][0];
		elapsedTime = System.currentTimeMillis() - world.getCreatedTime();
	}

	/**
	 * The window is the camera size in cells rounded up plus 4 spare cells, capped at the map size
	 * (plus 1 spare and map+1 in loop mode): a 176 px view over 16 px cells gives 11+4=15 cells.
	 * Offsets are clamped to 0..map-window.
	 */
	public void updateViewport() {
		Camera cam = world.getOwner().getViewport();
		if (mode != 3) {
			viewWidth = Math.min(
					(cam.getViewWidth() + world.getCellWidth() - 1)
							/ world.getCellWidth() + 4, world.getMapWidth());
			viewHeight = Math.min((cam.getViewHeight()
					+ world.getCellHeight() - 1) / world.getCellHeight() + 4,
					world.getMapHeight());
		} else {
			viewWidth = Math.min(
					(cam.getViewWidth() + world.getCellWidth() - 1)
							/ world.getCellWidth() + 1, world.getMapWidth() + 1);
			viewHeight = Math.min((cam.getViewHeight()
					+ world.getCellHeight() - 1) / world.getCellHeight() + 1,
					world.getMapHeight() + 1);
		}
		
		viewOffsetX = cam.getScrollX() / world.getCellWidth();
		viewOffsetY = cam.getScrollY() / world.getCellHeight();
		if (viewOffsetX < 0) {
			viewOffsetX = 0;
		} else {
			if (viewOffsetX > world.getMapWidth() - viewWidth) {
				viewOffsetX = Math.max(0, world.getMapWidth() - viewWidth);
			}
		}
		if (viewOffsetY < 0) {
			viewOffsetY = 0;
		} else {
			if (viewOffsetY > world.getMapHeight() - viewHeight) {
				viewOffsetY = Math.max(0, world.getMapHeight() - viewHeight);
			}
		}
		if ((mode == 0) || (mode == 4)) {
			return;
		} else {
			layerIds = new int[frameRates.length];
			int i = 0;
			while (i < layerIds.length) {
				layerIds[i] = -i - 1;
				i++;
			}
			// negative tile bytes refer to animated tiles; replace them with the layer ids
			int i1 = 0;
			while (i1 < tileData.length) {
				int i2 = 0;
				while (i2 < tileData[i1].length) {
					byte terrain = tileData[i1][i2];
					if (terrain < 0) {
						// Unsigned 128..255 becomes index 0..127: byte -127 is 129, index 1, and
						// is replaced by layerIds[1], -2.
						tileData[i1][i2] = (byte) layerIds[GameEngine.toUnsigned(terrain) - 128];
					}
					i2++;
				}
				i1++;
			}
			dirty = true;
			return;
		}
	}

	/**
	 * Must follow updateViewport, which sets the window size and layerIds; the renderer is sized
	 * to that window and built by the map loader.
	 */
	public void createRenderer() {
		if ((mode == 0) || (mode == 4)) {
			return;
		} else {
			renderer = world.getOwner().getEngine().getMapLoader()
					.spawnObject(viewWidth, viewHeight, tileSetId, world.getCellWidth(), world.getCellHeight());
			for (int i = 0; i < layerIds.length; i++) {
				renderer.getFrameIndex(0);
			}
			dirty = true;
			return;
		}
	}

	public void releaseRenderer() {
		if ((mode == 0) || (mode == 4)) {
			return;
		} else {
			renderer = null;
			System.gc();
			return;
		}
	}

	/**
	 * Works out which map cell sits at the window's top-left and the pixel shift inside it, then
	 * rewrites renderer cells only when needed.
	 */
	private void updateScroll() {
		Camera viewport = world.getOwner().getViewport();
		int tileWidth = world.getCellWidth();
		int tileHeight = world.getCellHeight();
		int scrollX = viewport.getScrollX();
		int scrollY = viewport.getScrollY();
		int screenWidth = viewport.getViewWidth();
		int screenHeight = viewport.getViewHeight();
		int worldWidth = world.getMapWidth();
		int worldHeight = world.getMapHeight();
		int startX = viewOffsetX * tileWidth;
		int startY = viewOffsetY * tileHeight;
		int oldViewOffsetX = viewOffsetX;
		int oldViewOffsetY = viewOffsetY;

		if (mode == MODE_LOOP) { // mode==3
			if (scrollSpeedX == 0 && scrollSpeedY == 0) {
				if (parallaxY == 0 && parallaxX == 0) {
					// pass
				} else {
					// Without auto-scroll, parallax scales camera scroll: negative divides,
					// positive multiplies; parallax -2 turns scrollX 100 into 50, giving offset 3
					// and pixel shift -2 with 16 px cells.
					int adjustedX = scrollX;
					if (parallaxX < 0) {
						adjustedX /= ( - parallaxX );
					} else if (parallaxX > 0) {
						adjustedX *= parallaxX;					
					}
					int adjustedY = scrollY;
					if (parallaxY < 0) {
						adjustedY /= ( - parallaxY );
					} else if (parallaxY > 0) {
						adjustedY *= parallaxY;					
					}
					viewOffsetX = adjustedX / tileWidth;
					viewOffsetY = adjustedY / tileHeight;
					pixelOffsetX = -(adjustedX % tileWidth);
					pixelOffsetY = -(adjustedY % tileHeight);
				}
			} else {
				// Auto-scroll distance in pixels is speed times elapsed ms over 1000: speed -20
				// over 5000 ms gives -100, so with scrollX 0 and 16 px cells viewOffsetX is 6 mod
				// mapWidth and pixelOffsetX is -4.
				int scrolledX = (int) (((long) (scrollSpeedX))
						* elapsedTime / 1000L);
				int scrolledY = (int) (((long) (scrollSpeedY))
						* elapsedTime / 1000L);
				if (scrollSpeedX <= 0) {
					viewOffsetX = (-scrolledX + scrollX) / tileWidth % mapWidth;
					pixelOffsetX = (scrolledX - scrollX) % tileWidth;
				} else
					if (scrolledX < scrollX) {
						viewOffsetX = mapWidth - (scrolledX - scrollX) / tileWidth
								% mapWidth;
						pixelOffsetX = (scrolledX - scrollX) % tileWidth;
					} else {
						viewOffsetX = mapWidth - 1 - (scrolledX - scrollX)
								/ tileWidth % mapWidth;
						pixelOffsetX = (scrolledX - scrollX) % tileWidth - tileWidth;
					}
				if (scrollSpeedY <= 0) {
					this.viewOffsetY = (-scrolledY + scrollY) / tileHeight
							% mapHeight;
					pixelOffsetY = (scrolledY - scrollY) % tileHeight;
				} else
					if (scrolledY < scrollY) {
						this.viewOffsetY = mapHeight - (scrolledY - scrollY)
								/ tileHeight % mapHeight;
						pixelOffsetY = (scrolledY - scrollY) % tileHeight;
					} else {
						this.viewOffsetY = mapHeight - 1 - (scrolledY - scrollY)
								/ tileHeight % mapHeight;
						pixelOffsetY = (scrolledY - scrollY) % tileHeight
								- tileHeight;
					}
			}
		} else {
			// Outside loop mode the window moves only when the camera leaves it: back by the spare
			// width when scrolled before its start, or to the camera's cell, capped at
			// worldWidth-viewWidth, when scrolled past its end.
			if (scrollX < startX) {
				viewOffsetX = Math
						.max(0,
								viewOffsetX
										- (viewWidth * tileWidth - screenWidth)
										/ tileWidth);
			} else {
				if (scrollX > startX + viewWidth * tileWidth - screenWidth) {
					viewOffsetX = Math.min(worldWidth - viewWidth, scrollX
							/ tileWidth);
				}
			}
			if (scrollY < startY) {
				this.viewOffsetY = Math.max(
						0,
						this.viewOffsetY
								- (viewHeight * tileHeight - screenHeight)
								/ tileHeight);
			} else {
				if (scrollY > startY + viewHeight * tileHeight - screenHeight) {
					this.viewOffsetY = Math.min(worldHeight - viewHeight,
							scrollY / tileHeight);
				}
			}
			pixelOffsetX = -(scrollX - viewOffsetX * tileWidth);
			pixelOffsetY = -(scrollY - this.viewOffsetY * tileHeight);
			// Shares the scroll with all entities through static offsets relative to the map's
			// screen origin.
			Entity.offsetX = WorldMap.pixelX
					- scrollX;
			Entity.offsetY = WorldMap.viewY
					- scrollY;
		}

		// && binds before ||, so static and fixed modes always return here, and other modes skip
		// the cell rewrite when neither offset moved and nothing is dirty.
		if ((mode == 0) || (mode == 4) || (viewOffsetX == oldViewOffsetX)
				&& (this.viewOffsetY == oldViewOffsetY) && !this.dirty) { // STATIC
																			// or
																			// FIXED
			return;
		} else {
			for (int cellX = 0; cellX < viewWidth; cellX++) {
				for (int cellY = 0; cellY < viewHeight; cellY++) {
					renderer.setCell(
							cellX,
							cellY,
							tileData[(this.viewOffsetY + cellY) % mapHeight][(viewOffsetX + cellX)
									% mapWidth]);
				}
			}
			dirty = false;
			return;
		}
	}

	/**
	 * With the debug overlay on, a per-mode engine flag can hide this layer entirely.
	 */
	public void paint(Graphics graphics) {

		GameEngine engine = world.getOwner().getEngine();
		if (engine.isDebugOverlay()) {
			if (mode == 4 && !engine.isFlag16() || mode == 0
					&& !engine.isFlag32() || mode == 2 && !engine.isFlag64()
					|| mode == 1 && !engine.isFlag128() || mode == 3 && !engine.isFlag256()) {
				return;
			}
		}
		updateScroll();
		if (mode == 0 || mode == 4) {
			int cy = 0;
			while (cy < viewHeight) {
				int cx = 0;
				while (cx < viewWidth) {
					// The >= 7 test is on the signed byte, so negative bytes draw nothing here;
					// byte 9 paints world.objects[2].
					byte terrainIndex = tileData[viewOffsetY + cy][viewOffsetX
							+ cx];
					if (terrainIndex >= 7) {
						world.objects[GameEngine.toUnsigned(terrainIndex) - 7]
								.paint(graphics);
					}
					cx++;
				}
				cy++;
			}
			world.getOwner().getSettings().render(graphics);
			return;
		}
		// The renderer is shifted by the sub-cell pixel offset plus the map's screen origin.
		renderer.setPosition2(pixelOffsetX + WorldMap.pixelX,
				pixelOffsetY + WorldMap.viewY);
		renderer.paint(graphics);
		return;
	}

	/**
	 * Time advances even when the layer is hidden or has no renderer, so animation stays in step
	 * once shown.
	 */
	public void animate(long tickDelta) {
		elapsedTime += tickDelta;
		GameEngine engine = world.getOwner().getEngine();
		if (engine.isDebugOverlay()) {
			if (mode == 4 && !engine.isFlag16() || mode == 0
					&& !engine.isFlag32() || mode == 2 && !engine.isFlag64()
					|| mode == 1 && !engine.isFlag128() || mode == 3 && !engine.isFlag256()) {
				return;
			}
		}
		if (renderer == null) {
			return;
		}
		for (int rendererIndex = 0; rendererIndex < layerIds.length; rendererIndex++) {
			// Frame position is rate times elapsed ms over 16000, wrapped to the table length:
			// rate 32 after 1000 ms gives position 2, so rate 16 is one frame per second.
			int frameIndex = (int) (((long) frameRates[rendererIndex])
					* elapsedTime / 16000L % frameTable[rendererIndex].length);
			int frameNumber = frameTable[rendererIndex][frameIndex];
			renderer.moveTo(layerIds[rendererIndex], frameNumber);
		}
		return;
		
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setTileSetId(int id) {
		tileSetId = id;
	}

	public int getTileSetId() {
		return tileSetId;
	}

	public void setMapSize(int width, int height) {
		setMapWidth(width);
		setMapHeight(height);
	}

	public void setMapWidth(int width) {
		mapWidth = width;
	}

	public void setMapHeight(int height) {
		mapHeight = height;
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public void setScrollSpeed(int speedX, int speedY) {
		setScrollSpeedX(speedX);
		setScrollSpeedY(speedY);
	}

	public void setScrollSpeedX(int value) {
		scrollSpeedX = value - 128; // map value 0-255 to range -128 to 127
	}

	public void setScrollSpeedY(int value) {
		scrollSpeedY = value - 128;
	}

	public int getScrollSpeedX() {
		return scrollSpeedX;
	}

	public int getScrollSpeedY() {
		return scrollSpeedY;
	}

	public void setParallax(int valueX, int valueY) {
		setParallaxX(valueX);
		setParallaxY(valueY);
	}

	public void setParallaxX(int value) {
		// Equals (value-128)/8 truncated toward zero: 144 gives 2 and 255 gives 15.
		parallaxX = (value - 128) * 125 / 1000; // remap from 0..255 to
												// -16..15
	}

	public void setParallaxY(int value) {
		parallaxY = (value - 128) * 125 / 1000;
	}

	public int getParallaxY() {
		return parallaxY;
	}

	public int getParallaxX() {
		return parallaxX;
	}

	public void setAnchor(int x, int y) {
		setAnchorX(x);
		setAnchorY(y);
	}

	public void setAnchorX(int x) {
		anchorX = x;
	}

	public void setAnchorY(int y) {
		anchorY = y;
	}

	public int getAnchorX() {
		return anchorX;
	}

	public int getAnchorY() {
		return anchorY;
	}

	public void setFrameTable(int[][] table) {
		frameTable = table;
	}

	public void setFrameRates(int[] rates) {
		frameRates = rates;
	}

	public void setTileData(byte[][] data) {
		tileData = data;
	}

	/**
	 * Out-of-range cells are ignored; the column bound comes from row 0, so all rows are taken as
	 * equal length.
	 */
	public void setTile(int col, int row, int tile) {
		if ((col < 0) || (row < 0) || (col >= tileData[0].length)
				|| (row >= tileData.length)) {
		} else {
			tileData[row][col] = ((byte) tile);
			return;
		}
	}

	/**
	 * Returns -1 outside the grid, otherwise the byte as unsigned 0..255.
	 */
	public int getTile(int col, int row) {
		if ((col < 0) || (row < 0) || (col >= tileData[0].length)
				|| (row >= tileData.length)) {
			return -1;
		} else {
			return GameEngine.toUnsigned(tileData[row][col]);
		}
	}

}
