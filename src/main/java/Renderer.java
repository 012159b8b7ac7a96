/*
 * Declares the drawing surface a tile layer draws through: per-cell tile assignment, animated tile
 * frames, positioning and painting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Renderer {

	public abstract int getFrameIndex(int index);

	public abstract void setPosition2(int x, int y);

	public abstract void paint(Graphics graphics);

	public abstract void setCell(int col, int row, int tile);

	public abstract void moveTo(int index, int frame);

	public abstract void drawImage(int x, int y, Image image, int width,
			int height);

}
