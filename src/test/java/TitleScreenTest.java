/*
 * Drives the title screen, the menus, message pages, help pages, overlay flags and the font
 * through engines from GameTestSupport. It checks the scene state after key presses and compares
 * painted pixels. Pictures are compared as whole ARGB arrays, and the engine's private quit flag
 * is read by reflection to see that exit stops the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TitleScreenTest {

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Reads every pixel row by row with a scan length equal to the width, so two images of the
        // same size can be compared with Arrays.equals.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static boolean stopped(GameEngine engine) throws Exception {
        // Reflection on GameEngine's private quit field fails at run time if the field is renamed.
        Field quit = GameEngine.class.getDeclaredField("quit");
        quit.setAccessible(true);
        return quit.getBoolean(engine);
    }

    @Test
    public void newGameShowsTheStoryThenEntersTheCampaign() throws Exception {
        GameEngine engine = GameTestSupport.newEngine();
        SceneManager game = engine.getGameView();
        // One tick comes first, since StartTest shows the first tick prepares the world. The first
        // '5' opens the story page in STATE_PLAYING, and the second enters the campaign, whose
        // current screen must be that prepared world.
        GameTestSupport.run(engine, 50);
        GameTestSupport.press(engine, '5');
        assertEquals(SceneManager.STATE_PLAYING, game.getState());
        GameTestSupport.press(engine, '5');
        assertEquals(SceneManager.STATE_GAME, game.getState());
        assertTrue(game.getCurrentScreen() == game.getPendingScreen());
    }

    @Test
    public void messagesShowInTurnThenCloseBackToTheCampaign() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        // Two messages are queued, the second after the state is set to STATE_TITLE. '5' closes
        // one and leaves the title state up for the next, and '#' then returns to the campaign.
        game.getTitleScreen().showMessage(6);
        game.setState(SceneManager.STATE_TITLE);
        game.getTitleScreen().showMessage(47);
        GameTestSupport.press(engine, '5');
        assertEquals(SceneManager.STATE_TITLE, game.getState());
        GameTestSupport.press(engine, '#');
        assertEquals(SceneManager.STATE_GAME, game.getState());
    }

    @Test
    public void optionsToggleSoundAndVibrationAndGoBack() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        // Key -22 opens the game menu, and two '8's with '5' reach the options page. The asserts
        // show that each '5' toggles the setting under the cursor: sound off, then vibration off
        // one item down, then sound back on one item up.
        GameTestSupport.press(engine, -22);
        GameTestSupport.press(engine, '8');
        GameTestSupport.press(engine, '8');
        GameTestSupport.press(engine, '5');
        GameTestSupport.press(engine, '5');
        assertFalse(engine.isSoundEnabled());
        GameTestSupport.press(engine, '8');
        GameTestSupport.press(engine, '5');
        assertFalse(engine.isVibrateEnabled());
        GameTestSupport.press(engine, '2');
        GameTestSupport.press(engine, '5');
        assertTrue(engine.isSoundEnabled());
        // back to the game menu, then back to the campaign
        GameTestSupport.press(engine, '#');
        assertEquals(SceneManager.STATE_TITLE, game.getState());
        GameTestSupport.press(engine, '#');
        assertEquals(SceneManager.STATE_GAME, game.getState());
        assertEquals("меню", engine.getKeyName(-22));
    }

    @Test
    public void helpPagesPageForwardAndBackAndReturn() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        // Key -21 opens help in STATE_PLAYING. Paging forward with '8' paints different pixels,
        // and '2' brings back exactly the first page.
        GameTestSupport.press(engine, -21);
        assertEquals(SceneManager.STATE_PLAYING, game.getState());
        int[] first = pixels(GameTestSupport.paint(engine));
        GameTestSupport.press(engine, '8');
        assertFalse(Arrays.equals(first, pixels(GameTestSupport.paint(engine))));
        GameTestSupport.press(engine, '2');
        assertTrue(Arrays.equals(first, pixels(GameTestSupport.paint(engine))));
        GameTestSupport.press(engine, '5');
        assertEquals(SceneManager.STATE_GAME, game.getState());
    }

    @Test
    public void exitStopsTheEngine() throws Exception {
        GameEngine engine = GameTestSupport.newEngine();
        GameTestSupport.run(engine, 50);
        // the cursor stops at the last item
        for (int k = 0; k < 9; k++) {
            // Nine presses reach the last item, because the cursor does not move past it.
            GameTestSupport.press(engine, '8');
        }
        // quit is still false before the selection, which shows that the '5' is what stops the
        // engine.
        assertFalse(stopped(engine));
        GameTestSupport.press(engine, '5');
        assertTrue(stopped(engine));
    }

    @Test
    public void aCharacterMissingFromTheFontIsDrawnAsTheFallback() throws Exception {
        BitmapFont font = GameTestSupport.newEngine().getGameView().getCamera();
        // U+00AB is not among the characters MakeData puts in the font (printable ASCII, Ё, ё and
        // А to я), so its glyph must equal the placeholder character's.
        assertTrue(Arrays.equals(glyph(font, BitmapFont.placeholderChar), glyph(font, '\u00AB')));
    }

    /** The pixels of one character drawn on black. */
    private static int[] glyph(BitmapFont font, char c) {
        // An 8 by 12 image holds one 7 by 12 cell of the font that MakeData draws.
        Image image = Image.createImage(8, 12);
        image.getGraphics().setColor(0);
        image.getGraphics().fillRect(0, 0, 8, 12);
        font.drawChar(image.getGraphics(), 0, 0, c);
        return pixels(image);
    }

    @Test
    public void theCursorStopsAtTheFirstItem() throws Exception {
        GameEngine engine = GameTestSupport.newEngine();
        GameTestSupport.run(engine, 50);
        // One '8' down and then two '2's go past the top, so this checks that the cursor clamps at
        // the first item rather than landing on the last.
        GameTestSupport.press(engine, '8');
        GameTestSupport.press(engine, '2');
        GameTestSupport.press(engine, '2');
        GameTestSupport.press(engine, '5');
        // the first item is New game: the story page opens
        assertEquals(SceneManager.STATE_PLAYING, engine.getGameView().getState());
    }

    @Test
    public void overlayFlagsHideALayerAndTheZoomSpeedsTime() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        GameTestSupport.run(engine, 100);
        // The pixel at (100, 150) is sampled after two ticks. With the debug overlay on, flag 128
        // hides the layer there and the pixel shows the black the paint helper fills first;
        // toggling the flag again restores it.
        int terrain = GameTestSupport.pixel(GameTestSupport.paint(engine), 100, 150);
        engine.setDebugOverlay(true);
        engine.toggleFlag128();
        assertEquals(0, GameTestSupport.pixel(GameTestSupport.paint(engine), 100, 150));
        engine.toggleFlag128();
        assertEquals(terrain, GameTestSupport.pixel(GameTestSupport.paint(engine), 100, 150));
        // Ten zoomIn calls leave getZoom at MAX_ZOOM. After that, half a day of ticks reaching day
        // 2 shows that the zoom speeds up the campaign clock.
        for (int k = 0; k < 10; k++) {
            engine.zoomIn();
        }
        assertEquals(GameEngine.MAX_ZOOM, engine.getZoom());
        GameTestSupport.run(engine, PlayerProgress.DAY_MS / 2);
        assertEquals(2, game.getProgress().getDay());
    }
}
