/*
 * Runs the game's top-level state machine. setState picks the active scene, chooses which WorldMap
 * becomes current and enables or disables keys; handleKey, update and paint then dispatch to the
 * scene for the current state. The menu, title and text-pager scenes are created on first use and
 * dropped, with a gc call, when their state is left. Campaign settings, player progress and the
 * pending map's objects are written together as one record in the "save" record store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class SceneManager {

	/**
	 * Other code passes these codes as raw numbers, for example setState(8) for STATE_TITLE;
	 * STATE_LOADING has no branch in setState, handleKey, update or paint.
	 */
	public static final int STATE_GAME = 2;
	public static final int STATE_MENU = 4;
	public static final int STATE_OPTIONS = 5;
	public static final int STATE_TITLE = 8;
	public static final int STATE_LOADING = 10;
	public static final int STATE_PLAYING = 11;
	
	private final GameEngine engine;
	private final Camera viewport;
	private final BitmapFont camera;
	private CampaignScene settings;
	private BattleScreen menuScreen;
	private TitleScreen titleScreen;
	private PlayerProgress progress;
	/**
	 * currentScreen is the map that is updated and painted in STATE_GAME; the next three fields
	 * are its candidates, chosen by setState: pending for game and title, previous for menu,
	 * default for options.
	 */
	private WorldMap currentScreen;
	private WorldMap pendingScreen;
	private WorldMap previousScreen;
	private WorldMap defaultScreen;
	private int volume;
	private int state;
	private boolean hasSave;
	private TextPager gameplayScreen;

	/**
	 * setState runs after engine is assigned because it calls engine.getMapLoader() and sets key
	 * states on the engine.
	 */
	public SceneManager(GameEngine engine) {
		progress = new PlayerProgress(this);
		this.engine = engine;
		viewport = new Camera(this);
		viewport.setFollowing(true);
		camera = new BitmapFont(this);
		settings = new CampaignScene(this);
		setState(STATE_TITLE);
		getTitleScreen().setMode(70);
	}

	/**
	 * A map "0" is loaded only when no pending map exists yet, so calling this again keeps the
	 * current pending map.
	 */
	public void resetToStart() {
		Runtime.getRuntime().gc();
		engine.getMapLoader().reset();
		if (getPendingScreen() == null) {
			setPendingScreen(findScreen("0"));
		}
	}

	/**
	 * Turns off every City in the pending map and skips null object slots; pendingScreen must
	 * already be set.
	 */
	public void clearCitySelection() {
		for (int i = 0; i < pendingScreen.objects.length; ++i) {
			if (pendingScreen.objects[i] != null
					&& pendingScreen.objects[i].isInstanceOf("City"))
				 {
				((City) pendingScreen.objects[i]).setActive(false);
			}
		}
	}

	public void redraw() {
		engine.stop();
	}

	/**
	 * openRecordStore with false throws when the store is missing, so hasSave stays true only if
	 * "save" exists and holds at least one record; any exception clears it.
	 */
	public void checkSaveFile() {
		hasSave = true;
		try {
			RecordStore store = RecordStore.openRecordStore("save", false);
			if (store.getNumRecords() <= 0) {
				hasSave = false;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			hasSave = false;
		}
		resetToStart();
	}

	/**
	 * The record holds settings bytes, then progress bytes, then map objects, packed back to back;
	 * with sizes 10, 20 and 30 the array is 60 bytes, progress starts at 10 and the map at 30.
	 */
	public void saveGame() {
		try {
			byte[] data;
			int i = 0;
			RecordStore store = RecordStore.openRecordStore("save", true);
			WorldMap map = getPendingScreen();
			int size = settings.getSaveSize()
					+ progress.getSaveSize() + map.totalSize();
			data = new byte[size];
			settings.save(data, i);
			i += settings.getSaveSize();
			progress.save(data, i);
			i += progress.getSaveSize();
			map.saveObjects(data, i);
			i += map.totalSize();
			int offset = 0;
			// Record 1 is overwritten once any record exists, so the store keeps a single save;
			// exceptions are swallowed and the caller gets no signal that saving failed.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, offset, data.length);
			} else {
				store.addRecord(data, offset, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public boolean hasSave() {
		return hasSave;
	}

	public void setHasSave(boolean value) {
		hasSave = value;
	}

	/**
	 * In STATE_GAME, -21 opens pager page 0 in army mode and page 1 otherwise; -22, '*' (42) and
	 * '#' (35) switch to the title scene in modes 45, 36 and 60; any other key goes to the
	 * campaign scene.
	 */
	public void handleKey(int key) {
		if (state == STATE_GAME) {
			if (key == -21) {
				if (settings.isArmyMode()) {
					getGameplayScreen().open(0);
				} else {
					getGameplayScreen().open(1);
				}
			} else {
				if (key == -22) {
					// The mode is set after setState, because setState already calls enter and
					// leave on the title screen.
					setState(8);
					getTitleScreen().setMode(45);
					return;
				}
				if (key == 42) {
					setState(8);
					getTitleScreen().setMode(36);
					return;
				}
				if (key == 35) {
					setState(8);
					getTitleScreen().setMode(60);
				} else {
					settings.onKey(key);
				}
			}
		} else {
			if ((state == STATE_MENU) || (state == STATE_OPTIONS)) {
				menuScreen.onKey(key);
			} else {
				if (state == STATE_TITLE) {
					getTitleScreen().handleKey(key);
				} else {
					if (state == STATE_PLAYING) {
						getGameplayScreen().handleKey(key);
					}
				}
			}
		}
	}

	/**
	 * Drops scene objects that do not belong to the current state, then ticks only the scene for
	 * that state.
	 */
	public void update(long elapsed) {
		if (state != STATE_PLAYING) {
			if (gameplayScreen != null) {
				gameplayScreen = null;
				System.gc();
			}
			// The empty branch keeps menuScreen alive while in menu or options.
			if (menuScreen==null || state == STATE_OPTIONS || state == STATE_MENU) {
			} else {
				menuScreen=null;
				System.gc();
			} 
			if (titleScreen != null &&state!=STATE_TITLE) {
					titleScreen=null;
					System.gc();
				}
			
		}

		if (state == STATE_GAME) {
			if (engine.isDebugOverlay()) {
				// With the debug overlay on, time is scaled by the zoom percentage: 40 ms at zoom
				// 50 becomes 20 ms.
				elapsed = elapsed * engine.getZoom() / 100;
			}
			progress.update(elapsed);
			settings.update(elapsed);
			viewport.update(elapsed);
			currentScreen.update(elapsed);
		} else if ((state == STATE_MENU) || (state == STATE_OPTIONS)) {
			// menuScreen is read directly, not through getMenuScreen, so it must have been created
			// before the state becomes MENU or OPTIONS.
			menuScreen.update(elapsed);
		} else if (state == STATE_TITLE) {
			getTitleScreen().update(elapsed);
		} else if (state == STATE_PLAYING) {
			getGameplayScreen().tick(elapsed);
		}
	}

	public void paint(Graphics graphics) {
		if (state == STATE_GAME) {
			currentScreen.paint(graphics);
		} else {
			if ((state == STATE_MENU)||(state == STATE_OPTIONS)) {
				menuScreen.paintBoard(graphics);
			} else if (state == STATE_TITLE) {
				getTitleScreen().paint(graphics);
			} else if (state == STATE_PLAYING) {
				getGameplayScreen().paint(graphics);
			}
		}
	}

	public final WorldMap findScreen(String name) {
		return engine.loadMap(name);
	}

	/**
	 * A null screen is ignored and the current map stays; a non-null one gets computeView and
	 * pauseLayers before it becomes current.
	 */
	public void setScreen(WorldMap screen) {
		if (screen != null) {
			screen.computeView();
			screen.pauseLayers();
			currentScreen = screen;
		}
	}

	public WorldMap getCurrentScreen() {
		return currentScreen;
	}

	public void setPendingScreen(WorldMap screen) {
		pendingScreen = screen;
	}

	public WorldMap getPendingScreen() {
		return pendingScreen;
	}

	public void setPreviousScreen(WorldMap screen) {
		previousScreen = screen;
	}

	public WorldMap getPreviousScreen() {
		return previousScreen;
	}

	public void setDefaultScreen(WorldMap screen) {
		defaultScreen = screen;
	}

	public WorldMap getDefaultScreen() {
		return defaultScreen;
	}

	public GameEngine getEngine() {
		return engine;
	}

	public Screen getScreen() {
		return engine.getMapLoader().getScreen();
	}

	public Camera getViewport() {
		return viewport;
	}

	public BitmapFont getCamera() {
		return camera;
	}

	/**
	 * Stores the level and forwards it to engine.playSound; setState passes -1 for game and 2 for
	 * menu and options.
	 */
	public void setVolume(int level) {
		volume = level;
		engine.playSound(level);
	}

	public int getVolume() {
		return volume;
	}

	/**
	 * Forwards to engine.vibrate2 and stores nothing.
	 */
	public void setBrightness(int level) {
		engine.vibrate2(level);
	}

	/**
	 * Layers on all three candidate maps are resumed first, undoing pauseLayers from an earlier
	 * setScreen, before the new map is chosen and paused. this.state is assigned last, so getState
	 * still returns the old state while the title screen's enter and leave run.
	 */
	public void setState(int state) {
		if (defaultScreen != null) {
			defaultScreen.resumeLayers();
		}
		if (previousScreen != null) {
			previousScreen.resumeLayers();
		}
		if (pendingScreen != null) {
			pendingScreen.resumeLayers();
		}

		// Clears scene references the same way update does, so a scene is rebuilt fresh the next
		// time its getter is called.
		if (state != STATE_PLAYING) {
			gameplayScreen = null;
			if (state ==STATE_OPTIONS||  state==STATE_MENU) {
				// nop
			} else {
				menuScreen = null;
			}
			if (state != STATE_TITLE) {
				titleScreen = null;
			}
		}

		engine.getMapLoader().reset();

		if (state == STATE_GAME) {
			setScreen(pendingScreen);
			// In game, the direction keys 2, 8, 4 and 6 are disabled, while 5, the two soft keys,
			// '*' and '#' stay enabled.
			setLayerVisibility(false, false, false, false, true, true, true,
					true, true);
			engine.setRawKeyInput(false);
			setVolume(-1);
		} else {
			if (state == STATE_MENU) {
				setScreen(previousScreen);
				setLayerVisibility(true, true, true, true, true, true, true,
						true, true);
				engine.setRawKeyInput(false);
				setVolume(2);
			} else {
				if (state == STATE_OPTIONS) {
					setScreen(defaultScreen);
					setLayerVisibility(true, true, true, true, true, true, true,
							true, true);
					engine.setRawKeyInput(false);
					setVolume(2);
				} else {
					if (state == STATE_TITLE) {
						// Assigns the pending map directly, without setScreen, so it gets no
						// computeView or pauseLayers and may be null.
						currentScreen = pendingScreen;
						setLayerVisibility(true, true, true, true, true, true,
								true, true, true);
						getTitleScreen().enter();
						getTitleScreen().leave();
					} else {
						if (state == STATE_PLAYING) {
							setLayerVisibility(true, true, true, true, true,
									true, true, true, true);
							engine.setRawKeyInput(false);
							getGameplayScreen().goBack();
						}
					}
				}
			}
		}
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public CampaignScene getSettings() {
		return settings;
	}

	/**
	 * Created on first call; update and setState null it when its state is left.
	 */
	public BattleScreen getMenuScreen() {
		if (menuScreen == null) {
			menuScreen = new BattleScreen(this);
		}

		return menuScreen;
	}

	public TitleScreen getTitleScreen() {
		if (titleScreen == null) {
			titleScreen = new TitleScreen(this);
		}

		return titleScreen;
	}

	public TextPager getGameplayScreen() {
		if (gameplayScreen == null) {
			gameplayScreen = new TextPager(this);
		}

		return gameplayScreen;
	}

	public PlayerProgress getProgress() {
		return progress;
	}

	public int getProgressScore() {
		return progress.getScore();
	}

	/**
	 * Enables or disables each handled key on the engine: digits 2, 8, 4, 6 and 5 by character
	 * code, soft keys -22 and -21, then '*' and '#'.
	 */
	public void setLayerVisibility(boolean enable2, boolean enable8, boolean enable4,
			boolean enable6, boolean enable5, boolean enableMenu, boolean enableAction, boolean enableStar,
			boolean enablePound) {
		engine.setKeyEnabled('2', enable2);
		engine.setKeyEnabled('8', enable8);
		engine.setKeyEnabled('4', enable4);
		engine.setKeyEnabled('6', enable6);
		engine.setKeyEnabled('5', enable5);
		engine.setKeyEnabled(-22, enableMenu);
		engine.setKeyEnabled(-21, enableAction);
		engine.setKeyEnabled('*', enableStar);
		engine.setKeyEnabled('#', enablePound);
	}

	
}
