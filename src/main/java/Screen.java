/*
 * Abstracts the display: its size, an off-screen Graphics, the Canvas, full-screen mode, flushing
 * output and a layout mode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public interface Screen {

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract Graphics getGraphics2();

	public abstract Canvas getCanvas();

	public abstract void setFullScreenMode(boolean fullScreen);

	public abstract void flushGraphics();
	
	public abstract int getLayoutMode();
	

}
