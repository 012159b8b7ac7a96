import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font renderer supporting single-line text and sprite drawing.
 */
public class BitmapFont
{
    private final SceneManager game;
    public static final char placeholderChar = '?';

    /**
     * Sprite id of the bitmap font loaded on construction.
     */
    public static int defaultFont = 14;
    private int[] charIndex;
    private Sprite2 metrics;
    private int charWidth, lineHeight;
    private int minChar;
    private char fallbackChar;

    public BitmapFont(final SceneManager game)
    {
        this.game = game;
        loadFont(defaultFont);
    }
    
    // Load a font, builds character lookup arrays for the font sprite id that
    // maps specific characters to positions in the bitmap sprite.
    private void loadFont(final int fontId)
    {
        metrics = game.getEngine().getMapLoader().getSprite(fontId);
        charWidth = metrics.getWidth2();
        lineHeight = metrics.getHeight2();

        try {
            
            // Load character map from the font resource
            DataInputStream dis =
                new DataInputStream(this.getClass().getResourceAsStream(
                    game.getEngine().getMapLoader().getResourcePath(fontId)));
            String chars = dis.readUTF();
            dis.close();
            
            // First find out which character has the lowest and highest code
            // to construct lookup arrays of the right size. Also keep track
            // of the fallback character used for missing characters.
            char lo = 0, hi = 0;
            for(int i=0; i<chars.length(); ++i) {
                if(i == 0) {
                    lo = chars.charAt(i);
                    hi = chars.charAt(i);
                    fallbackChar = chars.charAt(i);
                }
                if(chars.charAt(i) == placeholderChar)
                    fallbackChar = placeholderChar;
                if(lo > chars.charAt(i))
                    lo = chars.charAt(i);
                if(hi < chars.charAt(i))
                    hi = chars.charAt(i);
            }
            minChar = lo;
                                    
            // Fill the lookup table with fallback characters.
            charIndex = new int[hi-lo+1];
            for(int i=0; i<charIndex.length; ++i) {
                charIndex[i] = chars.indexOf(fallbackChar);
            }
            
            // Fill in positions for specific characters.
            for(int i=0; i<chars.length(); ++i)
                charIndex[chars.charAt(i) - this.minChar] = i;
        }
        catch(IOException e) {
        }
    }

    public int stringWidth(final String string)
    {
        return charWidth * string.length();
    }

    public int stringHeight(final String string)
    {
        return lineHeight;
    }

    public int getFontWidth(final int sprite)
    {
        Sprite2 metrics = game.getEngine().getMapLoader().getSprite(sprite);
        if (metrics != null)
            return metrics.getWidth2();
        else
            return 0;
    }

    public int getFontHeight(final int sprite)
    {
        Sprite2 metrics = game.getEngine().getMapLoader().getSprite(sprite);
        if (metrics != null)
            return metrics.getHeight2();
        else
            return 0;
    }
    
    // Draw a sprite at a given position with a given state.
    public void drawSprite(Graphics g, int x, int y, int sprite, int state)
    {
        Sprite2 metrics = game.getEngine().getMapLoader().getSprite(sprite);
        if (metrics != null) {
            metrics.setPosition3(x+Layout.spriteOffsets[sprite][0], y+Layout.spriteOffsets[sprite][1]);
            metrics.setState(state);
            metrics.paint(g);
        }
    }

    /**
     * Method draws a frame of the given size from a single sprite: the
     * corners are clipped from the sprite's corners, and the edges and the
     * centre are tiled from the sprite's middle parts.
     */
    public void drawTiledFrame(Graphics g, int x, int y, int w, int h,
            int cornerWidth, int cornerHeight, int sprite, int state)
    {
        int saveX, saveY, saveW, saveH;
        saveX = g.getClipX();
        saveY = g.getClipY();
        saveW = g.getClipWidth();
        saveH = g.getClipHeight();
        int spriteWidth = getFontWidth(sprite);
        int spriteHeight = getFontHeight(sprite);
        int fx = 0, fy = 0;

        int cx = cornerWidth;
        int cy = cornerHeight;

        // Draw corners
        g.setClip(x, y, cx, cy);
        drawSprite(g, x, y, sprite, state); // tl
        g.setClip(x + w - cx, y, cx, cy);
        drawSprite(g, x + w - spriteWidth, y, sprite, state); // tr
        g.setClip(x, y + h - cy, cx, cy);
        drawSprite(g, x, y + h - spriteHeight, sprite, state); // bl
        g.setClip(x + w - cx, y + h - cy, cx, cy);
        drawSprite(g, x + w - spriteWidth, y + h - spriteHeight, sprite, state); // br

        // Draw horizontal edges
        int wx = w - cornerWidth * 2;
        int mx = spriteWidth - cornerWidth * 2;
        int sx = Math.min(wx, mx);
        int twy = cornerHeight;
        if (sx > 0) {
            for (fx = 0; fx < wx; fx += sx) {
                g.setClip(x + cornerWidth + fx, y, Math.min(sx, wx - fx), twy);
                drawSprite(g, x + fx, y, sprite, state); // t
                g.setClip(x + cornerWidth + fx, y + h - cornerHeight, Math.min(sx, wx - fx), twy);
                drawSprite(g, x + fx, y + h - spriteHeight, sprite, state); // b
            }
        }

        // Draw vertical edges
        int wy = h - cornerHeight * 2;
        int my = spriteHeight - cornerHeight * 2;
        int lx = cornerWidth;
        int sy = Math.min(wy, my);
        if (sy > 0) {
            for (fy = 0; fy < wy; fy += sy) {
                g.setClip(x, y + cornerHeight + fy, lx, Math.min(sy, wy - fy));
                drawSprite(g, x, y + fy, sprite, state); // l
                g.setClip(x + w - cornerWidth, y + cornerHeight + fy, lx, Math.min(sy, wy - fy));
                drawSprite(g, x + w - spriteWidth, y + fy, sprite, state); // r
            }
        }

        // Fill rectangle
        int fcx = Math.min(wx, mx);
        int fcy = Math.min(wy, my);
        if (fcx > 0 && fcy > 0)
            for (fy = 0; fy < wy; fy += fcy)
                for (fx = 0; fx < wx; fx += fcx) {
                    g.setClip(x + cornerWidth + fx, y + cornerHeight + fy, Math.min(fcx, wx - fx), Math.min(fcy, wy - fy));
                    drawSprite(g, x + fx, y + fy, sprite, state); // c
                }

        g.setClip(saveX, saveY, saveW, saveH);
    }

    /**
     * Method draws a horizontal bar of the given width from the left and
     * right halves of a single sprite.
     */
    public void drawSplitFrame(Graphics g, int x, int y, int w, int sprite, int state)
    {
        int saveX, saveY, saveW, saveH;
        saveX = g.getClipX();
        saveY = g.getClipY();
        saveW = g.getClipWidth();
        saveH = g.getClipHeight();
        int spriteWidth = getFontWidth(sprite);
        int spriteHeight = getFontHeight(sprite);
        /*
         * These two clip rectangles split the bar in half, so the first call
         * to draw sprite draws the left part (l) of the sprite and the second
         * the right part (r).
         */
        g.clipRect(x, y, w / 2, spriteHeight);
        drawSprite(g, x, y, sprite, state); // l
        g.setClip(saveX, saveY, saveW, saveH);
        g.clipRect(x + w / 2, y, w / 2 + 1, spriteHeight);
        drawSprite(g, x + w - spriteWidth, y, sprite, state); // r
        g.setClip(saveX, saveY, saveW, saveH);
    }

    public void drawChar(Graphics g, int x, int y, char c)
    {
        int index = c - this.minChar;
        if(index<0 || index>=charIndex.length)
            index = fallbackChar - this.minChar;
        metrics.setPosition3(x, y);
        metrics.setState(charIndex[index]);
        metrics.paint(g);
    }
    
    public void drawString(Graphics g, int x, int y, String str)
    {
        for(int i=0; i<str.length(); ++i) {
            drawChar(g, x + i*this.charWidth, y, str.charAt(i));
        }
    }
}
