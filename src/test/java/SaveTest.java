/*
 * Checks three things: that a game saved from the in-game menu into the record store "save" comes
 * back whole in a new engine, that the main menu offers Continue only after a save, and that each
 * saved part writes no more bytes than its getSaveSize reports. A @Before step deletes the store,
 * so every test starts without a save. The size check surrounds each part's output with guard
 * bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {

    @Before
    public void emptyTheStore() throws Exception {
        // The emulator must be running before RecordStore can be used. The delete throws when no
        // store exists yet, and that is ignored so a first run passes.
        GameTestSupport.startMidlet();
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
    }

    private static void saveFromTheGameMenu(GameEngine engine) {
        // This key sequence must lead from the campaign to the save item. A change to the game
        // menu's order breaks both tests that call it.
        GameTestSupport.press(engine, -22);
        GameTestSupport.press(engine, '8');
        GameTestSupport.press(engine, '5');
    }

    @Test
    public void aSavedGameContinuesInANewEngine() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        PlayerUnit army = game.getSettings().getMainArmy();
        Worker[] quests = game.getProgress().getQuests();
        // Quest 0 is taken up and finished at quests[1]'s home, which gives the 100 points checked
        // below. One DAY_MS plus the three seconds before it brings the day to 2. Each field set
        // afterwards is checked in the loaded game.
        GameTestSupport.press(engine, '2');
        GameTestSupport.run(engine, 3000);
        army.setPosition(quests[1].getHome().getX(), quests[1].getHome().getY() + 16);
        GameTestSupport.run(engine, PlayerProgress.DAY_MS);
        army.setPosition(200, 150);
        army.setFacing(3);
        army.setLevel(2);
        army.setAmmo(7);
        army.getInventory().setAmount(3, 4);
        army.getWeapon(2).setLevel(4);
        army.getWeapon(1).setCurrentValue(3);
        army.getController().setPower(777);
        ((City) game.getPendingScreen().objects[2]).setKind(3);
        GameTestSupport.press(engine, '5');
        saveFromTheGameMenu(engine);

        GameEngine next = GameTestSupport.newEngine();
        // A second engine on the same MIDlet reads the same store. Its first tick looks for the
        // save, then '8' and '5' select the menu's second item, which is now Continue.
        GameTestSupport.run(next, 50);
        GameTestSupport.press(next, '8');
        GameTestSupport.press(next, '5');
        SceneManager loaded = next.getGameView();
        assertEquals(SceneManager.STATE_GAME, loaded.getState());
        assertFalse(loaded.getSettings().isArmyMode());
        PlayerUnit back = loaded.getSettings().getMainArmy();
        assertEquals(200, back.getX());
        assertEquals(150, back.getY());
        assertEquals(3, back.getFacing());
        assertEquals(2, back.getLevel());
        assertEquals(7, back.getAmmo());
        assertEquals(4, back.getInventory().getAmount(3));
        assertEquals(4, back.getWeapon(2).getLevel());
        assertEquals(3, back.getWeapon(1).getCurrentValue());
        assertEquals(777, back.getController().getPower());
        WorldMap world = loaded.getPendingScreen();
        // Cities 0 and 1 active, city 3 inactive and city 2 still of kind 3 show that the world's
        // objects are saved along with the army.
        assertTrue(((City) world.objects[0]).isActive());
        assertTrue(((City) world.objects[1]).isActive());
        assertFalse(((City) world.objects[3]).isActive());
        assertEquals(3, ((City) world.objects[2]).getKind());
        Worker[] again = loaded.getProgress().getQuests();
        // Quest modes come back as 0, 2 and 4, and quests[1] keeps the energy it had in the first
        // engine.
        assertEquals(0, again[0].getMode());
        assertEquals(2, again[1].getMode());
        assertEquals(4, again[2].getMode());
        assertEquals(quests[1].getEnergy(), again[1].getEnergy());
        assertEquals(2, loaded.getProgress().getDay());
        assertEquals(100, loaded.getProgress().getScore());
        assertTrue(loaded.getProgress().isUnlocked(23));
    }

    @Test
    public void continueShowsOnlyOnceAGameIsSaved() throws Exception {
        GameEngine engine = GameTestSupport.newEngine();
        GameTestSupport.run(engine, 50);
        // the second item is Options: it leads to the sound and vibration
        GameTestSupport.press(engine, '8');
        GameTestSupport.press(engine, '5');
        GameTestSupport.press(engine, '5');
        // The assert shows the first '5' on the options page turned sound off. '#' then leaves,
        // and the game is started before saving.
        assertFalse(engine.isSoundEnabled());
        GameTestSupport.press(engine, '5');
        GameTestSupport.press(engine, '#');
        GameTestSupport.run(engine, 50);
        GameTestSupport.press(engine, '2');
        GameTestSupport.press(engine, '5');
        GameTestSupport.press(engine, '5');
        saveFromTheGameMenu(engine);
        // the game menu's last item leads to the main menu, whose second item is now Continue
        for (int k = 0; k < 4; k++) {
            GameTestSupport.press(engine, '8');
        }
        GameTestSupport.press(engine, '5');
        // This tick on the main menu lets the engine find the new save, so the menu's second item
        // is Continue when '8' and '5' are pressed.
        GameTestSupport.run(engine, 50);
        GameTestSupport.press(engine, '8');
        GameTestSupport.press(engine, '5');
        assertEquals(SceneManager.STATE_GAME, engine.getGameView().getState());
    }

    private static void assertWritesInsideItsSize(int size, i object, CampaignScene campaign, PlayerProgress progress) {
        // One guard byte filled with 0x5A sits on each side. The part writes from offset 1, so its
        // last allowed byte is at index size, and any longer write changes data[size + 1]. Only
        // the first non-null argument is saved, in the order object, campaign, progress.
        byte[] data = new byte[size + 2];
        for (int k = 0; k < data.length; k++) {
            data[k] = 0x5A;
        }
        if (object != null) {
            object.save(data, 1);
        } else if (campaign != null) {
            campaign.save(data, 1);
        } else {
            progress.save(data, 1);
        }
        assertEquals(0x5A, data[0]);
        assertEquals(0x5A, data[size + 1]);
    }

    @Test
    public void eachPartWritesWithinItsSize() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        WorldMap world = game.getPendingScreen();
        int objects = 0;
        // Null object slots are skipped in both the check and the sum, and world.totalSize() must
        // equal the sum of the non-null sizes.
        for (int k = 0; k < world.objects.length; k++) {
            if (world.objects[k] != null) {
                assertWritesInsideItsSize(world.objects[k].getSaveSize(), world.objects[k], null, null);
                objects += world.objects[k].getSaveSize();
            }
        }
        assertEquals(objects, world.totalSize());
        // The main army's save size is fixed at 26 bytes, 7 + 6 + 2 × 4 + 5.
        assertEquals(7 + 6 + 2 * 4 + 5, game.getSettings().getMainArmy().getSaveSize());
        assertWritesInsideItsSize(game.getSettings().getSaveSize(), null, game.getSettings(), null);
        assertWritesInsideItsSize(game.getProgress().getSaveSize(), null, null, game.getProgress());
    }
}
