/*
 * Shows either a menu or a block of text, depending on the mode. In the menu modes (main menu,
 * game menu, options) `items` holds string ids: `handleKey` moves a cursor over them and `choose`
 * acts on the id picked. The status, quest log and message modes fill `lines` through `wrap`, and
 * the keys scroll them. Messages wait in a first-in, first-out queue and show one at a time; the
 * game state comes back once the queue is empty. The main menu's items are built lazily by
 * `update`. `loadGame` restores the settings, the progress and the world objects from one record,
 * each part starting where the previous part's save size ends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * What state 8 shows: the main menu, the game menu, the options, the army's
 * status, the quest log and the message boxes.
 */
public class TitleScreen {

    /////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////
    public static final int MODE_MAIN = 70;
    /**
     * Within this class the mode values are only compared with each other, so they need only stay
     * distinct.
     */
    public static final int MODE_GAME_MENU = 45;
    public static final int MODE_STATUS = 36;
    public static final int MODE_QUESTS = 60;
    public static final int MODE_OPTIONS = 1;
    public static final int MODE_MESSAGE = 2;
    // the string ids of the title screen, all in one place
    private static final int TEXT_MESSAGE = 200; // message n is the text 200 + n
    /**
     * Menu items are stored as these ids, so `choose` switches on the same id that `paint` turns
     * into a label; each id must stay unique.
     */
    private static final int TEXT_NEW_GAME = 300;
    private static final int TEXT_CONTINUE = 301;
    private static final int TEXT_OPTIONS = 302;
    private static final int TEXT_HELP = 303;
    private static final int TEXT_EXIT = 304;
    private static final int TEXT_RESUME = 305;
    private static final int TEXT_SAVE = 306;
    private static final int TEXT_MAIN_MENU = 307;
    private static final int TEXT_SOUND = 308;
    private static final int TEXT_VIBRATION = 309;
    private static final int TEXT_ON = 310;
    private static final int TEXT_OFF = 311;
    private static final int TEXT_TITLE = 313;
    private static final int TEXT_LEVEL = 314;
    private static final int TEXT_HP = 315;
    private static final int TEXT_MP = 316;
    private static final int TEXT_AMMO = 317;
    private static final int TEXT_DATE = 318;
    private static final int TEXT_SCORE = 319;
    private static final int TEXT_QUESTS = 320;
    private static final int TEXT_NO_QUESTS = 321;
    private static final int TEXT_STATUS = 322;
    // the help page the menus open
    private static final int HELP_PAGE = 2;
    /**
     * Colours are 0xRRGGBB values passed to `Graphics.setColor`.
     */
    private static final int BACKGROUND_COLOR = 0x543C21;
    private static final int BORDER_DARK = 0x08272D;
    private static final int BORDER_LIGHT = 0xFFF7D7;
    private static final int CURSOR_COLOR = 0x790804;

    /////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////
    private final SceneManager game;
    /**
     * `setMode` sets this, but `nextMessage` sets it to `MODE_MESSAGE` directly, leaving `items`
     * and `cursor` untouched.
     */
    private int mode;
    // the menu the options go back to
    private int backMode;
    /**
     * Index into `items`; `handleKey` keeps it between 0 and `items.length - 1`.
     */
    private int cursor;
    // the string ids of the items of the menu shown
    private int[] items;
    // a new world waits behind the story page
    private boolean prepared;
    // the messages still to show
    private Vector messages;
    // the lines of the status, the quest log or the message shown
    private String[] lines;
    /**
     * The first line of `lines` drawn; it stays between 0 and `lines.length - 1`, or at 0 when
     * there are no lines.
     */
    private int scroll;

    public TitleScreen(SceneManager game) {
        this.game = game;
        this.messages = new Vector();
    }

    private String text(int id) {
        return game.getEngine().getStringTable().getText(id);
    }

    /////////////////////////////////////////////////////
    // Modes
    /////////////////////////////////////////////////////
    public void setMode(int mode) {
        // Every mode starts with the cursor and scroll at the top. `MODE_MAIN` leaves `items` null
        // so that `update` builds it on the next frame. The status and quest texts are built only
        // here, so they show the values as they stood on entry.
        this.mode = mode;
        cursor = 0;
        scroll = 0;
        items = null;
        if (mode == MODE_GAME_MENU) {
            items = new int[]{TEXT_RESUME, TEXT_SAVE, TEXT_OPTIONS, TEXT_HELP, TEXT_MAIN_MENU};
        } else if (mode == MODE_OPTIONS) {
            items = new int[]{TEXT_SOUND, TEXT_VIBRATION};
        } else if (mode == MODE_STATUS) {
            lines = statusLines();
        } else if (mode == MODE_QUESTS) {
            lines = questLines();
        }
    }

    /** Builds the main menu; Continue shows only where a save was found. */
    private void buildMainMenu() {
        // The save file is checked first so that `hasSave` reflects the record store now.
        game.checkSaveFile();
        if (game.hasSave()) {
            items = new int[]{TEXT_NEW_GAME, TEXT_CONTINUE, TEXT_OPTIONS, TEXT_HELP, TEXT_EXIT};
        } else {
            items = new int[]{TEXT_NEW_GAME, TEXT_OPTIONS, TEXT_HELP, TEXT_EXIT};
        }
    }

    /** Shows the message n in a box; messages that come together show in turn. */
    public void showMessage(int n) {
        // If a message is already showing, the new one just waits in the queue; otherwise it shows
        // at once.
        messages.addElement(new Integer(n));
        if (mode != MODE_MESSAGE) {
            nextMessage();
        }
    }

    /**
     * Example: `showMessage(3)` then `showMessage(5)` shows 3 and queues 5. The next '5' or '#'
     * press shows 5, and the press after that finds the queue empty and returns to the game state.
     */
    private void nextMessage() {
        if (messages.isEmpty()) {
            game.setState(SceneManager.STATE_GAME);
            return;
        }
        int n = ((Integer) messages.elementAt(0)).intValue();
        messages.removeElementAt(0);
        mode = MODE_MESSAGE;
        scroll = 0;
        // Message n is the text 200 + n, wrapped to the screen width.
        lines = wrap(text(TEXT_MESSAGE + n));
    }

    /** The menu music plays while the title screen shows. */
    public void enter() {
        game.setVolume(0);
    }

    /** The campaign is left: its army halts. */
    public void leave() {
        // `getMainArmy` looks the units up on the pending world, so it is called only when a world
        // exists.
        if (game.getPendingScreen() != null) {
            game.getSettings().getMainArmy().reset();
        }
    }

    /////////////////////////////////////////////////////
    // Keys
    /////////////////////////////////////////////////////
    public void handleKey(int key) {
        // Keys are character codes: '2' moves up, '8' down, '5' selects and '#' goes back. In the
        // message, status and quest modes, '5' and '#' both act as select.
        if (mode == MODE_MESSAGE) {
            if (key == '5' || key == '#') {
                nextMessage();
            }
        } else if (mode == MODE_STATUS || mode == MODE_QUESTS) {
            if (key == '2') {
                scroll = Math.max(0, scroll - 1);
            } else if (key == '8') {
                // `Math.max` keeps the limit at 0 when `lines` is empty, so the scroll can never
                // go negative.
                scroll = Math.min(Math.max(0, lines.length - 1), scroll + 1);
            } else if (key == '5' || key == '#') {
                game.setState(SceneManager.STATE_GAME);
            }
        } else if (items != null) {
            if (key == '2') {
                cursor = Math.max(0, cursor - 1);
            } else if (key == '8') {
                cursor = Math.min(items.length - 1, cursor + 1);
            } else if (key == '5') {
                choose(items[cursor]);
            } else if (key == '#') {
                goBack();
            }
        }
    }

    /**
     * From the main menu, '#' enters the game only after New Game set `prepared`, and it clears
     * the flag. In the other modes not listed here, '#' does nothing.
     */
    private void goBack() {
        if (mode == MODE_MAIN) {
            if (prepared) {
                prepared = false;
                game.setState(SceneManager.STATE_GAME);
            }
        } else if (mode == MODE_GAME_MENU) {
            game.setState(SceneManager.STATE_GAME);
        } else if (mode == MODE_OPTIONS) {
            setMode(backMode);
        }
    }

    private void choose(int item) {
        GameEngine engine = game.getEngine();
        switch (item) {
            case TEXT_NEW_GAME:
                game.setPendingScreen(null);
                game.resetToStart();
                // This lets '#' on the main menu later enter the campaign; the story page opens
                // first.
                prepared = true;
                game.getGameplayScreen().open(TextPager.screen18);
                break;
            case TEXT_CONTINUE:
                loadGame();
                break;
            case TEXT_OPTIONS:
                // Records the main menu or the game menu, so that `goBack` from the options
                // returns to it.
                backMode = mode;
                setMode(MODE_OPTIONS);
                break;
            case TEXT_HELP:
                game.getGameplayScreen().open(HELP_PAGE);
                break;
            case TEXT_EXIT:
                // redraw() stops the engine, which quits the game
                game.redraw();
                break;
            case TEXT_RESUME:
                game.setState(SceneManager.STATE_GAME);
                break;
            case TEXT_SAVE:
                game.saveGame();
                // With this set, the next main menu built includes Continue.
                game.setHasSave(true);
                break;
            case TEXT_MAIN_MENU:
                setMode(MODE_MAIN);
                break;
            case TEXT_SOUND:
                // `paint` reads the setting every frame, so the label shows the new value at once.
                engine.setSoundEnabled(!engine.isSoundEnabled());
                break;
            case TEXT_VIBRATION:
                engine.setVibrateEnabled(!engine.isVibrateEnabled());
                break;
        }
    }

    /** Loads a fresh world, then reads the save back in the order it was written, and enters the campaign. */
    private void loadGame() {
        // Reads record 1 of the "save" store; opening with false throws when the store is absent.
        // Any exception ends the load silently at the step that failed.
        try {
            RecordStore store = RecordStore.openRecordStore("save", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            game.setPendingScreen(null);
            game.resetToStart();
            game.setState(SceneManager.STATE_GAME);
            int offset = 0;
            // Each part reads its own size and the offset advances by that part's `getSaveSize`,
            // which must match what `save` wrote. Example: settings take 1 + 4 = 5 bytes, and
            // progress with no quests takes 13, so the objects start at byte 18.
            game.getSettings().load(data, offset);
            offset += game.getSettings().getSaveSize();
            game.getProgress().load(data, offset);
            offset += game.getProgress().getSaveSize();
            game.getPendingScreen().loadObjects(data, offset);
        } catch (Exception e) {
        }
    }

    public void update(long elapsed) {
        // the main menu asks for the save once the engine runs
        if (mode == MODE_MAIN && items == null) {
            buildMainMenu();
        }
    }

    /////////////////////////////////////////////////////
    // Texts
    /////////////////////////////////////////////////////
    private String[] statusLines() {
        PlayerUnit army = game.getSettings().getMainArmy();
        ResourceStock inventory = army.getInventory();
        PlayerProgress progress = game.getProgress();
        // Six fixed lines come first, then the `COUNT` inventory lines at 6 to 11, the date at 12
        // and the score at 13, for 14 lines in all.
        String[] status = new String[ResourceStock.COUNT + 8];
        status[0] = army.getDisplayName();
        status[1] = army.getController().getTitle();
        // The level is shown one higher than stored, so stored level 0 reads as 1.
        status[2] = text(TEXT_LEVEL) + ": " + (army.getLevel() + 1);
        status[3] = text(TEXT_HP) + ": " + army.getHp() + "/" + army.getMaxHp();
        status[4] = text(TEXT_MP) + ": " + army.getMp() + "/" + army.getMaxMp();
        status[5] = text(TEXT_AMMO) + ": " + army.getAmmo() + "/" + army.getMaxAmmo();
        for (int k = 0; k < ResourceStock.COUNT; k++) {
            status[6 + k] = inventory.getLabel(k) + ": " + inventory.getAmount(k);
        }
        status[ResourceStock.COUNT + 6] = text(TEXT_DATE) + ": " + progress.getDay() + "." + progress.getMonth() + "." + progress.getYear();
        status[ResourceStock.COUNT + 7] = text(TEXT_SCORE) + ": " + game.getProgressScore();
        return status;
    }

    private String[] questLines() {
        // Only quests whose home city is active are listed. Each gets its text 0, text 1 while in
        // mode 2, and a blank line; `wrap` turns the '\n' characters into line ends.
        Worker[] quests = game.getProgress().getQuests();
        StringBuffer log = new StringBuffer();
        for (int k = 0; k < quests.length; k++) {
            if (!quests[k].getHome().isActive()) {
                continue;
            }
            log.append(quests[k].getText(0)).append('\n');
            if (quests[k].getMode() == 2) {
                log.append(quests[k].getText(1)).append('\n');
            }
            log.append('\n');
        }
        if (log.length() == 0) {
            log.append(text(TEXT_NO_QUESTS));
        }
        return wrap(log.toString());
    }

    /** Breaks a text into lines that fit the screen, at spaces and line breaks. */
    private String[] wrap(String source) {
        // The width in characters is (view width − 16) ÷ the pixel width of "1". Example: a 176 px
        // view and 6 px characters give 26 characters.
        int width = (game.getViewport().getViewWidth() - 16) / game.getCamera().stringWidth("1");
        Vector result = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // The loop runs one step past the end, so a text that ends in '\n' gets a final empty
        // line. A word longer than the width is not split; it takes a line of its own.
        while (start <= source.length()) {
            int end = start;
            while (end < source.length() && source.charAt(end) != ' ' && source.charAt(end) != '\n') {
                end++;
            }
            String word = source.substring(start, end);
            // Example with width 10: "hello" + 1 + "world!" = 12 > 10, so "hello" is added as a
            // line and "world!" starts the next.
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                result.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (end >= source.length() || source.charAt(end) == '\n') {
                result.addElement(line.toString());
                line.setLength(0);
            }
            start = end + 1;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }

    /////////////////////////////////////////////////////
    // Drawing
    /////////////////////////////////////////////////////
    public void paint(Graphics g) {
        BitmapFont font = game.getCamera();
        int width = game.getViewport().getViewWidth();
        int height = game.getViewport().getViewHeight();
        int lineHeight = font.stringHeight("1") + 4;
        g.setColor(BACKGROUND_COLOR);
        g.fillRect(0, 0, width, height);
        font.drawSprite(g, 0, 0, 52, 0);

        String title = text(TEXT_TITLE);
        if (mode == MODE_STATUS) {
            title = text(TEXT_STATUS);
        } else if (mode == MODE_QUESTS) {
            title = text(TEXT_QUESTS);
        }
        font.drawString(g, (width - font.stringWidth(title)) / 2, 6, title);

        if (mode == MODE_MESSAGE || mode == MODE_STATUS || mode == MODE_QUESTS) {
            // Messages are centred vertically; the status and quest text start at 30, under the
            // title. Example: height 208 and line height 14 give (208 − 30 − 4) ÷ 14 = 12 rows.
            int top = mode == MODE_MESSAGE ? (height - lines.length * lineHeight) / 2 : 30;
            int rows = Math.min(lines.length - scroll, (height - top - 4) / lineHeight);
            frame(g, 4, top - 6, width - 8, rows * lineHeight + 8);
            for (int row = 0; row < rows; row++) {
                font.drawString(g, 8, top + row * lineHeight, lines[scroll + row]);
            }
        } else if (items != null) {
            // Each item takes `lineHeight` + 4 pixels. Example: 5 items at line height 14 need 90
            // px, so on a 208 px screen the list starts at 59.
            int top = (height - items.length * (lineHeight + 4)) / 2;
            frame(g, 16, top - 8, width - 32, items.length * (lineHeight + 4) + 12);
            for (int k = 0; k < items.length; k++) {
                String label = text(items[k]);
                if (items[k] == TEXT_SOUND) {
                    label += ": " + text(game.getEngine().isSoundEnabled() ? TEXT_ON : TEXT_OFF);
                } else if (items[k] == TEXT_VIBRATION) {
                    label += ": " + text(game.getEngine().isVibrateEnabled() ? TEXT_ON : TEXT_OFF);
                }
                int y = top + k * (lineHeight + 4);
                // The highlight bar is drawn before the label so that the text stays on top.
                if (k == cursor) {
                    g.setColor(CURSOR_COLOR);
                    g.fillRect(20, y - 3, width - 40, lineHeight + 2);
                }
                font.drawString(g, (width - font.stringWidth(label)) / 2, y, label);
            }
        }
    }

    /**
     * The dark outline sits one pixel outside the light one, framing it.
     */
    private void frame(Graphics g, int x, int y, int w, int h) {
        g.setColor(BORDER_DARK);
        g.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 2, 2);
        g.setColor(BORDER_LIGHT);
        g.drawRoundRect(x, y, w, h, 2, 2);
    }
}
