/*
 * Drives whole campaigns on fresh engines from GameTestSupport and checks the quests kept by
 * PlayerProgress. Each test starts a new game, moves the main army or raises events with
 * markEvent, then reads the quests' modes, the score, the unlocked flags, the ground tiles and the
 * quest log. Every army move is followed by a tick or an event before anything is checked. The log
 * is read from the title screen's private lines array, so the test depends on that field's name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class QuestTest {

    /** Puts the army in the cell south of a quest's home city and hands the campaign a tick. */
    private static void visitHome(GameEngine engine, Worker quest) {
        PlayerUnit army = engine.getGameView().getSettings().getMainArmy();
        // The army is placed 16 below the home city, and the single 50 ms tick lets the campaign
        // notice the move.
        army.setPosition(quest.getHome().getX(), quest.getHome().getY() + 16);
        GameTestSupport.run(engine, 50);
    }

    private static String questLog(GameEngine engine) throws Exception {
        // The first '#' opens the log and the closing '#' after reading returns to the game, so
        // the next check runs with the log shut. The lines are joined with single spaces.
        // Reflection fails at run time if TitleScreen's lines field is renamed.
        GameTestSupport.press(engine, '#');
        Field lines = TitleScreen.class.getDeclaredField("lines");
        lines.setAccessible(true);
        StringBuffer log = new StringBuffer();
        String[] text = (String[]) lines.get(engine.getGameView().getTitleScreen());
        for (int k = 0; k < text.length; k++) {
            log.append(text[k]).append(' ');
        }
        GameTestSupport.press(engine, '#');
        return log.toString();
    }

    @Test
    public void aQuestIsOfferedTakenUpAndDoneWithItsReward() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        PlayerProgress progress = game.getProgress();
        Worker[] quests = progress.getQuests();
        // A new game has quest 0 in mode 4. After '2' and three seconds of ticks it is in mode 2,
        // and the log's first line names its city, direction and distance.
        assertEquals(4, quests[0].getMode());
        GameTestSupport.press(engine, '2');
        GameTestSupport.run(engine, 3000);
        assertEquals(2, quests[0].getMode());
        assertTrue(questLog(engine).startsWith("Новгород: проводите гонца (к востоку, 22 вёрст)."));
        // the messenger reaches the next city
        visitHome(engine, quests[1]);
        // Reaching quests[1]'s home ends quest 0 in mode 0, with 100 points and unlocked flag 0.
        assertEquals(0, quests[0].getMode());
        assertEquals(100, progress.getScore());
        assertTrue(progress.isUnlocked(0));
        assertTrue(questLog(engine).startsWith("Новгород: гонец доставлен. Награда: 100 очков."));
    }

    @Test
    public void aQuestFailsWhenItsTimeRunsOut() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        Worker quest = engine.getGameView().getProgress().getQuests()[0];
        // Quest 0 is first taken up at its home. It is still in mode 2 after 40 days of ticks and
        // reaches mode 1 within the forty-first, giving no points.
        visitHome(engine, quest);
        GameTestSupport.run(engine, 40 * PlayerProgress.DAY_MS);
        assertEquals(2, quest.getMode());
        GameTestSupport.run(engine, PlayerProgress.DAY_MS);
        assertEquals(1, quest.getMode());
        assertEquals(0, engine.getGameView().getProgress().getScore());
    }

    @Test
    public void deliveriesCountAtTheHomeCity() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        PlayerProgress progress = engine.getGameView().getProgress();
        ResourceStock inventory = engine.getGameView().getSettings().getMainArmy().getInventory();
        Worker delivery = progress.getQuests()[1];
        visitHome(engine, delivery);
        assertEquals(2, delivery.getMode());
        // one of the three is brought: a part delivered
        inventory.setAmount(1, 1);
        progress.markEvent(9);
        // Event 9 takes the single unit from the army's stock, leaving 0, and moves the delivery
        // to mode 3 rather than ending it, since three units are asked for.
        assertEquals(3, delivery.getMode());
        assertEquals(0, inventory.getAmount(1));

        Worker news = progress.getQuests()[3];
        visitHome(engine, news);
        assertEquals(2, news.getMode());
        progress.markEvent(9);
        assertEquals(0, news.getMode());
        // The score equals the news quest's own reward only because the partial delivery above
        // added nothing.
        assertEquals(news.getScore(), progress.getScore());
    }

    @Test
    public void theCampQuestReadsTheArmysPlaceAndTheBattles() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        PlayerProgress progress = engine.getGameView().getProgress();
        PlayerUnit army = engine.getGameView().getSettings().getMainArmy();
        Worker camp = progress.getQuests()[2];
        // spawn places the camp quest's target. The army stands 30 below it when event 7 unlocks
        // flag 18.
        camp.spawn();
        army.setPosition(camp.getTargetX(), camp.getTargetY() + 30);
        progress.markEvent(7);
        assertTrue(progress.isUnlocked(18));
        // the camp falls while the army is dead: nothing yet
        progress.markEvent(11);
        assertEquals(2, camp.getMode());
        // With the army's hp raised to its maximum, the same event 11 ends the quest in mode 0.
        army.setHp(army.getMaxHp());
        progress.markEvent(11);
        assertEquals(0, camp.getMode());

        // A fresh game shows that event 25 leaves the quest in mode 2 while the army is away, and
        // sets mode 1 once the army stands 30 below the target.
        engine = GameTestSupport.newGame();
        progress = engine.getGameView().getProgress();
        army = engine.getGameView().getSettings().getMainArmy();
        camp = progress.getQuests()[2];
        camp.spawn();
        progress.markEvent(25);
        assertEquals(2, camp.getMode());
        army.setPosition(camp.getTargetX(), camp.getTargetY() + 30);
        progress.markEvent(25);
        assertEquals(1, camp.getMode());
    }

    @Test
    public void theHiddenStoreIsPutOnTheMapAndTakenOffWhenFound() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        PlayerProgress progress = game.getProgress();
        TileMap2 ground = game.getPendingScreen().getGroundLayer();
        Worker store = progress.getQuests()[5];
        // The target is turned into a ground cell by dividing by 16. That cell holds 0 until the
        // visit to the home city writes the store sprite's object id there, and event 7 near the
        // target clears it again.
        int col = store.getTargetX() / 16;
        int row = store.getTargetY() / 16;
        assertEquals(0, ground.getTile(col, row));
        visitHome(engine, store);
        assertEquals(store.sprite.getObjectId(), ground.getTile(col, row));
        game.getSettings().getMainArmy().setPosition(store.getTargetX(), store.getTargetY() + 16);
        progress.markEvent(7);
        assertEquals(0, store.getMode());
        assertEquals(0, ground.getTile(col, row));
    }

    @Test
    public void questTextsExpandTheirCodes() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        Worker delivery = engine.getGameView().getProgress().getQuests()[1];
        // Both texts must come out fully expanded: city name, amount and item, day limit and
        // rewards. Any change to the string table or to getText shows here.
        assertEquals("Псков: нужно привезти 3 ед. (Фураж). Срок 50 дней, награда 150 очков и 30 монет.",
                delivery.getText(0));
        assertEquals("Нужно ещё 3 ед. (Фураж).", delivery.getText(1));
    }

    @Test
    public void theTargetIsDescribedByDirectionAndDistance() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        PlayerProgress progress = engine.getGameView().getProgress();
        // Each expected count is the straight-line distance divided by 16 and rounded down: 160
        // gives 10, the 40 by 40 diagonal (about 56.6) gives 3, and 10 by 100 (about 100.5) gives
        // 6. A distance of 10 gives less than one and the nearby text. The third case also shows
        // that a small sideways offset still reads as south, with y growing southward.
        assertEquals("к востоку, 10 вёрст", progress.describeTarget(0, 0, 160, 0));
        assertEquals("к северо-западу, 3 вёрст", progress.describeTarget(100, 100, 60, 60));
        assertEquals("к югу, 6 вёрст", progress.describeTarget(0, 0, 10, 100));
        assertEquals("совсем рядом", progress.describeTarget(0, 0, 10, 0));
    }
}
