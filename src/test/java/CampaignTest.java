/*
 * Tests the world map of a new game: the start state, moving the army and the walker by keys,
 * finding cities, the passing of days, placement checks, the camera, loading a map and the
 * stepping of city levels. Most tests start a game and drive it through GameTestSupport key
 * presses and runs. The loader and city tests use newEngine and loadMap instead, without starting
 * a game. The two helpers scan the slots of world.objects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignTest {

    /**
     * Empty slots are skipped. The type goes to isInstanceOf, which resolves it with
     * Class.forName, so a simple name like "City" matches only a class without a package, and
     * subclasses count too. An unknown name counts 0.
     */
    private static int count(WorldMap world, String type) {
        int count = 0;
        for (int k = 0; k < world.objects.length; k++) {
            if (world.objects[k] != null && world.objects[k].isInstanceOf(type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first SpawnTimer in slot order, or null if there is none; the loader test shows
     * map 0 holds exactly one.
     */
    private static SpawnTimer walker(WorldMap world) {
        for (int k = 0; k < world.objects.length; k++) {
            if (world.objects[k] instanceof SpawnTimer) {
                return (SpawnTimer) world.objects[k];
            }
        }
        return null;
    }

    @Test
    public void aNewGameShowsMapZeroWithTheArmyInControl() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        GameTestSupport.run(engine, 50);
        PlayerUnit army = game.getSettings().getMainArmy();
        assertEquals(30, game.getCurrentScreen().getMapWidth());
        assertTrue(game.getSettings().isArmyMode());
        assertSame(army, game.getViewport().getTarget());
        // A unit's screen pixel is the Entity offset plus its map position; this holds here
        // because the camera is still at scroll 0.
        int x = Entity.offsetX + army.getX();
        int y = Entity.offsetY + army.getY();
        assertEquals(0x3050C0, GameTestSupport.pixel(GameTestSupport.paint(engine), x, y));
        // the minimap box shows the scaled terrain: the lake west of the third city
        assertEquals(0x3060C0, GameTestSupport.pixel(GameTestSupport.paint(engine), 152, 39));
    }

    @Test
    public void theArmyKeysMoveTurnAndStopIt() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        PlayerUnit army = engine.getGameView().getSettings().getMainArmy();
        int startY = army.getY();
        // '2' moves the army up, so y falls.
        GameTestSupport.press(engine, '2');
        GameTestSupport.run(engine, 400);
        assertTrue(army.getY() < startY);
        GameTestSupport.press(engine, '6');
        assertEquals(1, army.getFacing());
        // After '8' and a settling run, x stays the same for another 1000, so the army has
        // stopped.
        GameTestSupport.press(engine, '8');
        GameTestSupport.run(engine, 1500);
        int x = army.getX();
        GameTestSupport.run(engine, 1000);
        assertEquals(x, army.getX());
    }

    @Test
    public void theWalkerStartsAtTheArmyAndWalksWhileAKeyIsHeld() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        PlayerUnit army = game.getSettings().getMainArmy();
        SpawnTimer walker = walker(game.getCurrentScreen());
        // '5' switches to the walker, which starts at the army's x.
        GameTestSupport.press(engine, '5');
        assertFalse(game.getSettings().isArmyMode());
        assertEquals(army.getX(), walker.getX());
        GameScreen screen = (GameScreen) engine.getMapLoader().getScreen();
        // The press and the release are sent separately, each followed by dispatchKey, so the key
        // stays held while the engine runs.
        screen.keyPressed('6');
        engine.dispatchKey();
        GameTestSupport.run(engine, 1000);
        assertTrue(walker.getX() > army.getX());
        assertSame(walker, game.getViewport().getTarget());
        screen.keyReleased('6');
        engine.dispatchKey();
        int x = walker.getX();
        GameTestSupport.run(engine, 500);
        assertEquals(x, walker.getX());
        // A second '5' gives control back to the army.
        GameTestSupport.press(engine, '5');
        assertTrue(game.getSettings().isArmyMode());
    }

    @Test
    public void aCityIsSeenWhenTheArmyReachesIt() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        City city = (City) game.getCurrentScreen().objects[0];
        assertFalse(city.isActive());
        // Moving up for 3000 brings the army to the city in slot 0, which then becomes active,
        // becomes the campaign's city and unlocks progress entry 23.
        GameTestSupport.press(engine, '2');
        GameTestSupport.run(engine, 3000);
        assertTrue(city.isActive());
        assertSame(city, game.getSettings().getCity());
        assertEquals("Новгород", city.getName());
        assertTrue(game.getProgress().isUnlocked(23));
    }

    @Test
    public void aDayPassesAndTheInventoryDecays() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        ResourceStock inventory = game.getSettings().getMainArmy().getInventory();
        assertEquals(2, inventory.getAmount(0));
        // One DAY_MS moves the day to 2, lowers the amount in slot 0 from 2 to 1 and leaves 1 turn
        // remaining.
        GameTestSupport.run(engine, PlayerProgress.DAY_MS);
        assertEquals(2, game.getProgress().getDay());
        assertEquals(1, inventory.getAmount(0));
        assertEquals(1, inventory.turnsRemaining());
    }

    @Test
    public void canPlaceKeepsUnitsOnPassableGroundInsideTheMap() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        PlayerUnit army = engine.getGameView().getSettings().getMainArmy();
        army.setFacing(4);
        // x 40 is passable, while 20 and 2 lie in the mountains of the first column.
        assertTrue(engine.canPlace(army, 40, 72));
        // the mountains of the first column
        assertFalse(engine.canPlace(army, 20, 72));
        assertFalse(engine.canPlace(army, 2, 72));
        assertEquals(8, army.getX());
        // the city north of the army, moving up
        army.setFacing(2);
        // With the army facing up, y 55 is refused because of the city to the north, while 57 is
        // allowed.
        assertFalse(engine.canPlace(army, 72, 55));
        assertTrue(engine.canPlace(army, 72, 57));
    }

    @Test
    public void theCameraFollowsItsTargetWithinTheMap() throws Exception {
        GameEngine engine = GameTestSupport.newGame();
        SceneManager game = engine.getGameView();
        Camera camera = game.getViewport();
        PlayerUnit army = game.getSettings().getMainArmy();
        GameTestSupport.run(engine, 50);
        assertEquals(0, camera.getScrollX());
        army.setPosition(250, 200);
        GameTestSupport.run(engine, 50);
        int localX = army.getX() - camera.getScrollX();
        // Once the army is moved to 250,200, its x on screen must lie within edgePercent of the
        // view width from both edges, with 1 pixel of slack for rounding.
        assertTrue(localX >= camera.getViewWidth() * Camera.edgePercent / 100 - 1);
        assertTrue(localX <= camera.getViewWidth() - camera.getViewWidth() * Camera.edgePercent / 100 + 1);
        army.setPosition(470, 300);
        GameTestSupport.run(engine, 50);
        // Near the far corner, the scroll stops at the map size in pixels minus the view: 30 cells
        // of 16 give 480, so a view 176 wide would stop at 304.
        assertEquals(30 * 16 - camera.getViewWidth(), camera.getScrollX());
        assertEquals(20 * 16 - camera.getViewHeight(), camera.getScrollY());
    }

    @Test
    public void theMapLoaderReadsLayersAndObjects() throws Exception {
        GameEngine engine = GameTestSupport.newEngine();
        WorldMap world = engine.loadMap("0");
        assertEquals(16, world.getCellWidth());
        assertEquals(20, world.getMapHeight());
        // Layer 0 scrolls and layer 1 is the ground layer.
        assertEquals(2, world.layers.length);
        assertEquals(TileMap2.MODE_SCROLL, world.layers[0].getMode());
        assertSame(world.layers[1], world.getGroundLayer());
        // The counts add up to 10 objects, and slot 8 holds a PlayerUnit.
        assertEquals(6, count(world, "City"));
        assertEquals(3, count(world, "PlayerUnit"));
        assertEquals(1, count(world, "SpawnTimer"));
        City city = (City) world.objects[1];
        assertEquals(1, city.getKind());
        assertEquals(250, city.getCost());
        assertEquals(4, city.getCurrent().getValue(1));
        // the ground holds the ids of the standing objects, the terrain the kinds of land
        assertEquals(city.getObjectId(), world.getGroundLayer().getTile(city.getX() / 16, city.getY() / 16));
        PlayerUnit camp = (PlayerUnit) world.objects[8];
        assertEquals(5, world.layers[0].getTile(camp.getX() / 16, camp.getY() / 16));
    }

    @Test
    public void cityLevelsStepTowardTheirTargets() throws Exception {
        GameEngine engine = GameTestSupport.newEngine();
        City city = (City) engine.loadMap("0").objects[0];
        // Level 0 is set below the value it ends at and level 4 above it; a single update moves
        // both to 2, one step each toward their targets.
        city.getCurrent().setValue(0, 1);
        city.getCurrent().setValue(4, 3);
        city.update(1);
        assertEquals(2, city.getCurrent().getValue(0));
        assertEquals(2, city.getCurrent().getValue(4));
        // An update with 1000 changes nothing, while one with 2001 raises level 0 to 3 and leaves
        // level 4 at 2.
        city.update(1000);
        assertEquals(2, city.getCurrent().getValue(0));
        city.update(2001);
        assertEquals(3, city.getCurrent().getValue(0));
        // each level has its own pace
        assertEquals(2, city.getCurrent().getValue(4));
    }
}
