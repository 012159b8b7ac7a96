import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletReachesTheTitleScreenWithItsStrings() throws Exception {
        GameEngine engine = GameTestSupport.runningEngine();
        // the first tick, after the strings are loaded, looks for a save and prepares the world
        for (int wait = 0; wait < 100 && engine.getGameView().getPendingScreen() == null; wait++) {
            Thread.sleep(50);
        }
        assertEquals(SceneManager.STATE_TITLE, engine.getGameView().getState());
        assertEquals("Новая игра", engine.getStringTable().getText(300));
        // the help pages are read on demand
        assertEquals("Земли севера", engine.getStringTable().getString(175).substring(0, 12));
    }
}
