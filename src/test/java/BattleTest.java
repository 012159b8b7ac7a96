/*
 * Tests how battles start, are planned and end, driven through the scene manager of a new game.
 * Each test builds its own game with GameTestSupport.newGame, so no state carries over between
 * tests. A battle is started with a campaign event, the engine is run briefly, and only then are
 * keys planned. The helpers plan and fightAgainst hold that order. Outcome and relation tests call
 * the campaign methods directly, without running the engine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BattleTest {

    /** Presses the keys one after another, each after the board's animations have ended. */
    private static void plan(GameEngine engine, String keys) {
        // Keys are given as characters, so only single-character keys can be planned here; a
        // negative key code such as -21 has to go through GameTestSupport.press directly.
        for (int k = 0; k < keys.length(); k++) {
            GameTestSupport.press(engine, keys.charAt(k));
            GameTestSupport.run(engine, 500);
        }
    }

    /** Starts a battle against the reserve army, whose every turn is the given action, and plans four shields. */
    private static void fightAgainst(GameEngine engine, int enemyAction) {
        // Event 19 is the field event from the first test: it puts the scene in STATE_MENU with
        // the reserve army as the target.
        engine.getGameView().getSettings().onEvent(19);
        // Filling the whole sequence means the enemy plays this one action on every turn the
        // battle reaches, however long the battle runs.
        Arrays.fill(engine.getGameView().getMenuScreen().getEnemySequence(), enemyAction);
        // The other battle tests also run the engine for 600 after the event and before the first
        // planned key.
        GameTestSupport.run(engine, 600);
        // These are the same keys that plan four shields in the full fight test below.
        plan(engine, "6655555555");
    }

    @Test
    public void aFieldEventStartsABattleAgainstTheReserveArmy() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        CampaignScene campaign = game.getSettings();
        campaign.onEvent(19);
        assertEquals(SceneManager.STATE_MENU, game.getState());
        assertSame(campaign.getReserveArmy(), campaign.getTargetUnit());
        // The battle screen is the previous screen, and the main army is moved onto it in manual
        // mode.
        assertSame(game.getPreviousScreen(), game.getCurrentScreen());
        assertSame(game.getPreviousScreen(), campaign.getMainArmy().getMap());
        assertTrue(campaign.getMainArmy().isManualMode());
    }

    @Test
    public void aSwampEventStartsTheBattleAtTheCamp() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        CampaignScene campaign = game.getSettings();
        // Unlike event 19, this event leads to STATE_OPTIONS, targets the camp and shows the
        // default screen.
        campaign.onEvent(21);
        assertEquals(SceneManager.STATE_OPTIONS, game.getState());
        assertSame(campaign.getCamp(), campaign.getTargetUnit());
        assertSame(game.getDefaultScreen(), game.getCurrentScreen());
    }

    @Test
    public void planningPlacesAPrayerAndTakesItBack() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        PlayerUnit army = engine.getGameView().getSettings().getMainArmy();
        engine.getGameView().getSettings().onEvent(19);
        GameTestSupport.run(engine, 600);
        // After "655" a prayer sits in slot 0 of skill 0; "5#" then empties the slot again, which
        // reads as -1.
        plan(engine, "655");
        assertEquals(0, army.getSkill(0).getSlot(0));
        plan(engine, "5#");
        assertEquals(-1, army.getSkill(0).getSlot(0));
        // -21 opens the battle's help page
        GameTestSupport.press(engine, -21);
        // The help page leaves the state at STATE_PLAYING, and '5' returns to the battle menu.
        assertEquals(SceneManager.STATE_PLAYING, engine.getGameView().getState());
        GameTestSupport.press(engine, '5');
        assertEquals(SceneManager.STATE_MENU, engine.getGameView().getState());
    }

    @Test
    public void aPrayerActsInTheColumnItIsPlacedIn() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        PlayerUnit army = engine.getGameView().getSettings().getMainArmy();
        engine.getGameView().getSettings().onEvent(19);
        // the enemy only raises shields
        Arrays.fill(engine.getGameView().getMenuScreen().getEnemySequence(), 26);
        GameTestSupport.run(engine, 600);
        // taken back before it is placed
        plan(engine, "655#");
        assertEquals(-1, army.getSkill(0).getSlot(0));
        // row 0: the prayer moved to column 1; then three shields
        plan(engine, "5656555555");
        // Half HP leaves room for a heal, so a later rise in HP can be seen; the division is
        // integer, so an odd maximum rounds down.
        army.setHp(army.getMaxHp() / 2);
        int hp = army.getHp();
        int mp = army.getMp();
        // After 8000 the MP has not changed, so the prayer placed in column 1 has not acted yet.
        GameTestSupport.run(engine, 8000);
        assertEquals(mp, army.getMp());
        GameTestSupport.run(engine, 10000);
        assertTrue(army.getHp() > hp);
        // Over the next 10000, HP rose and MP fell by exactly the skill's getHealthCap, which is
        // the cost of a single cast.
        assertEquals(mp - army.getSkill(0).getHealthCap(), army.getMp());
    }

    @Test
    public void anArmyRetreatingFromItsFoesPlaceEndsTheBattle() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        CampaignScene campaign = game.getSettings();
        PlayerUnit army = campaign.getMainArmy();
        PlayerUnit enemy = campaign.getReserveArmy();
        // the enemy only retreats
        fightAgainst(engine, 27);
        // both armies stand in one place
        enemy.setPosition(army.getX(), army.getY());
        // With speed 0, neither army can step away from the shared spot while the battle runs.
        army.setSpeed(0);
        enemy.setSpeed(0);
        GameTestSupport.run(engine, 9000);
        // The battle ends back in STATE_GAME, with the army on the pending screen.
        assertEquals(SceneManager.STATE_GAME, game.getState());
        assertSame(game.getPendingScreen(), army.getMap());
    }

    @Test
    public void aSurrenderEndsTheBattleInVictoryWithTheArmyAtRest() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        PlayerUnit army = game.getSettings().getMainArmy();
        // the enemy only surrenders
        fightAgainst(engine, 28);
        // STATE_TITLE is the state of the end message; the full fight test shows that '5' closes
        // it to STATE_GAME.
        GameTestSupport.run(engine, 12000);
        assertEquals(SceneManager.STATE_TITLE, game.getState());
        assertSame(game.getPendingScreen(), army.getMap());
        // With no waypoints left, the army does not walk on after the victory.
        assertFalse(army.hasWaypoints());
    }

    @Test
    public void goldIsRefusedWhenShortAndSpentWhenThereIsEnough() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        PlayerUnit army = engine.getGameView().getSettings().getMainArmy();
        engine.getGameView().getSettings().onEvent(19);
        GameTestSupport.run(engine, 600);
        // With the stats of a new game, the same keys leave the weapon's value at -1, so nothing
        // is spent.
        plan(engine, "55");
        assertEquals(-1, army.getWeapon(0).getValue(0));

        // A fresh game is needed so that the refused attempt above does not carry over into the
        // second case.
        engine = GameTestSupport.newGame();
        army = engine.getGameView().getSettings().getMainArmy();
        // Level 3 and full ammo are enough for "55" to set the weapon's value to 0.
        army.setLevel(3);
        army.setAmmo(army.getMaxAmmo());
        engine.getGameView().getSettings().onEvent(19);
        GameTestSupport.run(engine, 600);
        plan(engine, "55");
        assertEquals(0, army.getWeapon(0).getValue(0));
    }

    @Test
    public void aFightRunsToTheEnemysSurrenderAndBackToTheWorldMap() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        CampaignScene campaign = game.getSettings();
        PlayerUnit army = campaign.getMainArmy();
        PlayerUnit reserve = campaign.getReserveArmy();
        // The reserve army's x is kept from before the battle, so the end of the test can check
        // that it went back there.
        int reserveX = reserve.getX();
        campaign.onEvent(19);
        GameTestSupport.run(engine, 600);
        // four shields, then the fight
        plan(engine, "6655555555");
        int x = army.getX();
        int y = army.getY();
        GameTestSupport.run(engine, 2000);
        assertSame(game.getPreviousScreen(), army.getMap());
        // During the first 2000 the army is on the battle screen and has moved from its start.
        assertTrue(army.getX() != x || army.getY() != y);
        // the enemy falls before the first turn
        reserve.setHp(0);
        GameTestSupport.run(engine, 3000);
        assertEquals(SceneManager.STATE_TITLE, game.getState());
        // the message closes back to the campaign
        GameTestSupport.press(engine, '5');
        assertEquals(SceneManager.STATE_GAME, game.getState());
        assertSame(game.getPendingScreen(), army.getMap());
        // 72 is the army's starting x; planReturn in the outcome test restores the same value.
        assertEquals(72, army.getX());
        assertFalse(army.isManualMode());
        // The general's power equals the reward for level 1 without the flag.
        assertEquals(PlayerUnit.rewardForLevel(1, false), army.getController().getPower());
        // The beaten reserve army is healed to full and set to retreat.
        assertEquals(reserve.getMaxHp(), reserve.getHp());
        assertTrue(reserve.getController().isRetreating());
        // The reserve army is back on the pending screen at its old x only after another 50 of
        // running.
        GameTestSupport.run(engine, 50);
        assertSame(game.getPendingScreen(), reserve.getMap());
        assertEquals(reserveX, reserve.getX());
    }

    @Test
    public void aTroopsHitLowersItsTargetsHp() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        CampaignScene campaign = engine.getGameView().getSettings();
        campaign.onEvent(19);
        PlayerUnit army = campaign.getMainArmy();
        PlayerUnit enemy = campaign.getReserveArmy();
        // Setting value 0 of weapon 0 to 0 here stands in for the planning done through keys in
        // the other tests.
        army.getWeapon(0).setValue(0, 0);
        Projectile hit = new Projectile(engine.getGameView().getMenuScreen());
        hit.launch(army, enemy, 2, 14, 0);
        engine.getGameView().getMenuScreen().applyAction(hit, 14, 0);
        int capacity = army.getWeapon(0).getCapacity();
        // The HP loss must lie between 90% and 110% of the weapon's capacity, using integer
        // division. For example, with a capacity of 50 and a maximum of 200, the HP must end
        // between 145 and 155.
        assertTrue(enemy.getHp() <= enemy.getMaxHp() - capacity * 9 / 10);
        assertTrue(enemy.getHp() >= enemy.getMaxHp() - capacity * 11 / 10);
    }

    @Test
    public void eachOutcomeHasItsEffect() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        CampaignScene campaign = engine.getGameView().getSettings();
        PlayerUnit army = campaign.getMainArmy();
        Monster general = army.getController();
        campaign.onEvent(21);
        // the camp falls
        campaign.getCamp().setHp(0);
        // After the camp falls, the general's power is the reward for level 2 with the flag set,
        // and the camp is healed and retreating.
        campaign.growCamp();
        assertEquals(PlayerUnit.rewardForLevel(2, true), general.getPower());
        assertEquals(campaign.getCamp().getMaxHp(), campaign.getCamp().getHp());
        assertTrue(campaign.getCamp().getController().isRetreating());
        // the reserve army falls and the general's power reaches the next level
        general.setPower(army.getNextLevelXp() - 1);
        campaign.growArmy();
        assertEquals(1, army.getLevel());
        // the main army falls to a retreating army: it stays where it stood, and the retreat ends
        army.setPosition(200, 100);
        army.setHp(0);
        // This step relies on the camp still retreating from growCamp above. After planMove the
        // army keeps its spot, is healed, and the camp stops retreating.
        campaign.planMove();
        assertEquals(200, army.getX());
        assertEquals(army.getMaxHp(), army.getHp());
        assertFalse(campaign.getCamp().getController().isRetreating());
        // the main army falls: it comes back at its starting place
        army.setHp(0);
        // planReturn, unlike planMove, puts the army back at its starting x of 72.
        campaign.planReturn();
        assertEquals(72, army.getX());
        assertEquals(army.getMaxHp(), army.getHp());
    }

    @Test
    public void sidesAreLinkedByTheRelationsTheBattlesChange() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        CampaignScene campaign = engine.getGameView().getSettings();
        // Side 1 is linked with itself and side 0 with side 4, while sides 0 and 1 start unlinked.
        assertTrue(campaign.isLinked(1, 1));
        assertTrue(campaign.isLinked(0, 4));
        assertFalse(campaign.isLinked(0, 1));
        // The two calls with 0 and 1 link the sides, and a single call with 1 and -1 breaks the
        // link again.
        campaign.adjustRelation(0, 1);
        campaign.adjustRelation(1, 1);
        assertTrue(campaign.isLinked(0, 1));
        campaign.adjustRelation(1, -1);
        assertFalse(campaign.isLinked(0, 1));
    }
}
