/*
 * Wraps a single MIDP TiledLayer: drawImage builds it, and the other methods pass straight through
 * to it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class TileMap implements Renderer {
    private TiledLayer tiles;

    public TileMap() {
    }

    public void paint(Graphics g) {
        tiles.paint(g);
    }

    public void setPosition2(int x, int y) {
        tiles.setPosition(x, y);
    }

    public void setCell(int col, int row, int index) {
        tiles.setCell(col, row, index);
    }

    public void moveTo(int animatedIndex, int staticIndex) {
        tiles.setAnimatedTile(animatedIndex, staticIndex);
    }

    /**
     * Returns the new animated tile's index, which TiledLayer makes negative; moveTo takes that
     * index.
     */
    public int getFrameIndex(int staticIndex) {
        return tiles.createAnimatedTile(staticIndex);
    }

    /**
     * Must run before any other method, because they all use tiles; if the TiledLayer constructor
     * throws, the exception is discarded and tiles keeps its previous value.
     */
    public void drawImage(int cols, int rows, Image image, int tw, int th) {
        try {
            tiles = new TiledLayer(cols, rows, image, tw, th);
        } catch (Exception e) {
        }
    }
}
