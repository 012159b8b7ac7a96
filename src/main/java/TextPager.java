/*
 * Shows one paged block of text from the engine's string table. open records the current game
 * state, switches to state 11, sets the text box and loads string 157 plus the screen number;
 * setText then lays out a character grid from font metrics. fillPage word-wraps text into that
 * grid from pageOffset and records where the next page begins. handleKey pages forward and back
 * through a stack of earlier page start offsets, or leaves, and paint draws the background, paging
 * arrows, an optional title sprite and the grid in the chosen alignment.
 */
import javax.microedition.lcdui.Graphics;

public class TextPager
{
    
    private static final int backgroundColor = 0x543C21;
    public static final int modeNormal = 0;
    public static final int modeSpread = 1;
    public static final int modeCenter = 2;
    public static final int screen0 = 0,
        screen1 = 1,
        screen2 = 2,
        screen3 = 3,
        screen4 = 4,
        screen5 = 5,
        screen6 = 6,
        screen7 = 7,
        screen8 = 8,
        screen9 = 9,
        screen10 = 10,
        screen11 = 11,
        screen12 = 12,
        screen13 = 13,
        screen14 = 14,
        screen15 = 15,
        screen16 = 16,
        screen17 = 17,
        screen18 = 18;
    private static final int panelWidth = 176;
    private static final int panelHeight = 204;
    private static final int pad = 12;
    private static final int frameDown = 2;
    private static final int frameSide = 1;
    private String text;
    /**
     * Indexed [column][row], so cells[x][y] is the character at column x of row y.
     */
    private char[][] cells;
    /**
     * Number of characters actually placed in each row, used by paint both to stop drawing and to
     * compute spread or centred spacing.
     */
    private int[] columnLengths;
    private int historyDepth;
    /**
     * Stack of earlier page start offsets; historyDepth is raised before each store, so entries
     * begin at index 1.
     */
    private int[] history;
    private SceneManager game;
    /**
     * pageOffset is the text index of the first character shown, and nextOffset is the index just
     * past the last one.
     */
    private int nextOffset, pageOffset;

    private int cellWidth, lineHeight;
    private int colCount, rowCount;
    private int alignMode;
    private int originX, originY, boxWidth, boxHeight;
    private int prevScreen, titleIcon;
    private int screen;

    public TextPager(SceneManager game)
    {
        this.game = game;
    }

    private void setText(String text)
    {
        this.text = text;
        layout();
    }

    public void setBounds(int x, int y, int w, int h)
    {
        originX = x;
        originY = y;
        boxWidth = w;
        boxHeight = h;
    }

    private void layout()
    {
        // Every cell is as wide as "1", so the layout treats the font as fixed width.
        cellWidth = game.getCamera().stringWidth("1");
        lineHeight = game.getCamera().stringHeight("1");
        colCount = boxWidth / cellWidth;
        // Each row gets one extra pixel of spacing. With a 152 by 154 box, 6-pixel cells and
        // 10-pixel lines, this gives 25 columns and 14 rows.
        rowCount = boxHeight / (lineHeight + 1);
        cells = new char[colCount][rowCount];
        columnLengths = new int[rowCount];
        historyDepth = 0;
        pageOffset = 0;
        history = new int[text.length() * 3 / colCount / rowCount];
        setAlignMode(modeNormal);
        fillPage();
    }

    public void setAlignMode(int alignMode)
    {
        this.alignMode = alignMode;
    }

    public void tick(long delta)
    {
    }

    public void handleKey(int key)
    {
        // Keypad codes as in MIDP: 50 is digit 2 (previous page), 56 is digit 8 (next page), 53 is
        // digit 5 (close).
        if (key == 50) {
            if (historyDepth > 0) {
                pageOffset = history[historyDepth];
                historyDepth--;
                fillPage();
            }
        }
        else if (key == 56) {
            // Only pages forward while text remains past the current page.
            if (nextOffset < text.length()) {
                historyDepth++;
                history[historyDepth] = pageOffset;
                pageOffset = nextOffset;
                fillPage();
            }
        }
        else if (key == 53) {
            // Closing screen 18 goes to state 8 and forwards key 35 to the title screen instead of
            // restoring the earlier state.
            if (screen == screen18) {
                game.setState(8);
                game.getTitleScreen().handleKey(35);
            }
            else
                game.setState(prevScreen);
        }
    }

    private void fillPage()
    {
        // last counts the characters consumed from pageOffset on this page.
        int last = 0, hash = 0;
        for (int y = 0; y < rowCount; ++y) {
            // A row counts as full until a wrap or the end of the text shortens it.
            columnLengths[y] = colCount;
            for (int x = 0; x < colCount; ++x) {
                if (last + pageOffset < text.length()) {
                    // Wraps when the word starting here would reach the row end. With 25 columns,
                    // x at 20 and a five-letter word, 20 plus 5 reaches 25, so the rest of the row
                    // is blanked.
                    if (wordLength(text, last + pageOffset) + x >= colCount) {
                        // Clear remaining chars
                        for (int i = 0; i < colCount - x; ++i)
                            cells[x + i][y] = ' ';
                        columnLengths[y] = x;
                        break;
                    }
                    else {
                        cells[x][y] = text.charAt(last + pageOffset);
                        last += 1;
                    }
                }
                else {
                    // Only the first blank column past the end of the text sets the row's length.
                    if (columnLengths[y] == colCount)
                        columnLengths[y] = x;
                    cells[x][y] = ' ';
                }
            }
        }
        nextOffset = pageOffset + last;
    }

    private int wordLength(String text, int start)
    {
        for (int i = start; i < text.length(); ++i)
            if (this.text.charAt(i) == ' ')
                return i - start;
        return text.length() - start;
    }

    public void open(int screen)
    {
        // Already in state 11, so it returns before prevScreen could be overwritten with the
        // pager's own state.
        if (game.getState() == 11)
            return;
        this.screen = screen;
        prevScreen = game.getState();
        game.setState(11);
        titleIcon = -1;
        // Screen 18 uses a shorter, lower box that leaves room for title sprite 85.
        if (screen == screen18) {
            setBounds(pad, 85, 152, 94);
            titleIcon = 85;
        }
        else
            setBounds(pad, 25, 152, 154);
        // The string index follows the screen number, so screen 3 loads string 160.
        setText(game.getEngine().getStringTable().getString(157 + screen));
    }

    public void goBack()
    {
        if (screen == screen18)
            game.setVolume(0);
        else
            game.setVolume(-1);
    }

    public void paint(Graphics g)
    {
        BitmapFont render = game.getCamera();
        int screenWidth = game.getViewport().getViewWidth();
        int screenHeight = game.getViewport().getViewHeight();

        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        render.drawSprite(g, 0, 0, 52, 0);

        // An up arrow is drawn above the box when earlier pages exist, and a down arrow (frame 2)
        // below it when more text follows.
        if (pageOffset > 0)
            render.drawSprite(g, originX + boxWidth / 2 - 7, originY - 10, 10, 0);
        if (nextOffset < text.length())
            render.drawSprite(g, originX + boxWidth / 2 - 7, originY + boxHeight, 10, 2);
        if (titleIcon != -1)
            render.drawSprite(g, (panelWidth - render.getFontWidth(titleIcon)) / 2, 15, titleIcon, 0);
        int newCellWidth = cellWidth, base = 0;

        for (int y = 0; y < rowCount; y++) {
            // Spread stretches the cell width so the row fills the box: 25 columns of 6 pixels
            // over 20 characters gives 7 pixels each. Centre instead shifts the row by half the
            // unused width, so 5 spare columns times 6 pixels, halved, is 15 pixels.
            if (alignMode == modeSpread)
                newCellWidth = cellWidth * colCount / columnLengths[y];
            else if (alignMode == modeCenter)
                base = (colCount - columnLengths[y]) * cellWidth / 2;
            for (int x = 0; x < columnLengths[y]; ++x) {
                render.drawChar(g, originX + base + newCellWidth * x, originY + y * (lineHeight + 1), cells[x][y]);
            }
        }
    }
}
