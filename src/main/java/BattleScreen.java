/*
 * Runs a two-stage battle between the main army and an enemy army. In the board phases, MODE_0 to
 * MODE_3, the player picks an action category, may buy a weapon or skill with gold, and places
 * each of four picks in a free column of gridCells, while generateEnemySequence builds the enemy's
 * plan at random. After the fourth placement, startBattle switches to MODE_4. There update fires
 * one side's action for the current column every TURN_DELAY_MS, moves the armies along path pairs,
 * and ends the fight through one of four end handlers. Actions are carried by a fixed pool of
 * Projectile objects built with this screen, and applyAction resolves an actor's kind against the
 * armies' weapon and skill column markers. initBattle must run before update, onKey or the paint
 * methods, because they read the armies and paths it sets.
 */
import javax.microedition.lcdui.Graphics;

public class BattleScreen {

	/**
	 * The constructor sizes arrays from this: 24 / 2 gives the 12-entry icon strips, and 24 / 3
	 * gives the 8 grid columns and the 8 enemy plan entries.
	 */
	private static final int SPACING         = 24;
	/**
	 * Size of the Projectile pool; queueAction drops a request when every actor in it is active.
	 */
	private static final int ROWS            = 6;
	/**
	 * Wait between two half-turns of playback, and the first wait set by initBattle.
	 */
	private static final long TURN_DELAY_MS  = 4000L;
	private static final int TIME_LIMIT      = 60;

	private static final int BG_COLOR        = 0x543C21;
	private static final int GRID_COLOR      = 0x312100;
	private static final int RED             = 0xFF0000;
	private static final int BAR_FILL_COLOR  = 0xFFE40B;
	private static final int BAR_EMPTY_COLOR = 0xFF0000;
	private static final int GREEN           = 0x0094DE;
	private static final int BORDER_DARK     = 0x08272D;
	private static final int BORDER_LIGHT    = 0xFFF7D7;

	private static final int MAX_ALPHA       = 0xFF;
	private static final int BLACK           = 0;
	private static final int TRANSPARENT     = 0;

	/**
	 * Grey target colour for the highlighted item when it is already placed or costs more than the
	 * current gold.
	 */
	private static final int DIM_R           = 0x78;
	private static final int DIM_G           = 0x78;
	private static final int DIM_B           = 0x78;

	/**
	 * Resting colour of unselected buttons and the start point of the flash interpolation in
	 * update.
	 */
	private static final int NORMAL_R        = 0x79;
	private static final int NORMAL_G        = 0x08;
	private static final int NORMAL_B        = 0x04;

	/**
	 * Lengths of the selection flash, the strip slide after each replan and the menu slide; update
	 * and paintBoard divide by them, so they must stay nonzero.
	 */
	private static final long FLASH_DURATION = 200L;
	private static final long INTRO_DURATION = 500L;
	private static final long FADE_DURATION  = 400L;

	/**
	 * Action codes held in gridCells and the sequences: 14 to 21 are weapons by level, 22 to 24
	 * skills by level, 25 to 29 fixed actions, and 12 and 13 mark empty and locked grid cells.
	 */
	private static final int CODE_0  =  0;
	private static final int CODE_1  =  1;
	private static final int CODE_2  =  2;
	private static final int CODE_3  =  3;
	private static final int CODE_4  =  4;
	private static final int CODE_5  =  5;
	private static final int CODE_6  =  6;
	private static final int CODE_7  =  7;
	private static final int CODE_8  =  8;
	private static final int CODE_9  =  9;
	private static final int CODE_10 = 10;
	private static final int CODE_11 = 11;
	private static final int CODE_12 = 12;
	private static final int CODE_13 = 13;
	private static final int CODE_14 = 14;
	private static final int CODE_15 = 15;
	private static final int CODE_16 = 16;
	private static final int CODE_17 = 17;
	private static final int CODE_18 = 18;
	private static final int CODE_19 = 19;
	private static final int CODE_20 = 20;
	private static final int CODE_21 = 21;
	private static final int CODE_22 = 22;
	private static final int CODE_23 = 23;
	private static final int CODE_24 = 24;
	private static final int CODE_25 = 25;
	private static final int CODE_26 = 26;
	private static final int CODE_27 = 27;
	private static final int CODE_28 = 28;
	private static final int CODE_29 = 29;

	/**
	 * Board phases: MODE_0 picks a category, MODE_1 picks a weapon or skill, MODE_2 places a free
	 * action, MODE_3 places a bought item, and MODE_4 plays the battle back.
	 */
	private static final int MODE_0  = 0;
	private static final int MODE_1  = 1;
	private static final int MODE_2  = 2;
	private static final int MODE_3  = 3;
	private static final int MODE_4  = 4;
	private Projectile[] actors;
	/**
	 * Main army's map position and facing before the fight; stopBattle puts them back.
	 */
	private int savedX;
	private int savedY;
	private int savedFacing;
	/**
	 * Counts down in MODE_4; a half-turn fires once it drops below zero while neither done flag is
	 * set.
	 */
	private long turnTimer       = 0L;
	private SceneManager game;
	private PlayerUnit playerArmy;
	private PlayerUnit enemyArmy;
	/**
	 * Category 0 to 5 in MODE_0; in MODE_1 and MODE_3, 0 means weapons and 1 means skills.
	 */
	private int selectedKind;
	/**
	 * Weapon index 0 to 3 or skill index 0 to 2 chosen in MODE_1.
	 */
	private int selectedIndex;
	/**
	 * fadeElapsed and introElapsed are clamped at their durations, so paintBoard positions stop at
	 * the final layout.
	 */
	private long flashElapsed;
	private long introElapsed;
	private long fadeElapsed;
	private boolean flashing;
	private boolean introPlaying;
	private boolean fading;
	/**
	 * Colour of the highlighted button, animated by update.
	 */
	private int highlightR;
	private int highlightG;
	private int highlightB;
	/**
	 * Twelve icon codes each, drawn as a strip that slides four columns on each replan; entries 4
	 * to 7 line up with the current plan and 8 to 11 with the next one.
	 */
	private int[] topRowIcons;
	private int[] bottomRowIcons;
	/**
	 * Four planning rows by eight columns. 12 is an empty cell, 13 is a column already used by
	 * another row, and any other value is an action code. Only columns 0 to 3 can take a
	 * placement.
	 */
	private int[][] gridCells;
	/**
	 * Action code per column, filled from gridCells when playback starts.
	 */
	private int[] playerSequence;
	/**
	 * Entries 0 to 3 hold the enemy plan for the coming playback, and 4 to 7 hold the plan after
	 * it.
	 */
	private int[] enemySequence;
	/**
	 * Planning budget, copied from the main army's mp, lowered by each bought item and refunded on
	 * cancel; maxGold is the bar's full scale and must be nonzero.
	 */
	private int gold;
	private int maxGold;
	/**
	 * Net mp change of the enemy's queued next plan, added to its budget when the plan after it is
	 * generated.
	 */
	private int carryOver;
	private int cursorCol;
	private int cursorRow;
	/**
	 * Action code being placed in MODE_2 or MODE_3.
	 */
	private int pendingCode;
	private int phase;
	/**
	 * Counts planning steps 0 to 4 on the board and half-turns 0 to 7 in playback, where turn / 2
	 * is the column.
	 */
	private int turn;
	private boolean playerDone;
	private boolean enemyDone;
	/**
	 * Set on each even half-turn; it tells which side acts first in the current column.
	 */
	private boolean playerAttacksFirst;
	/**
	 * String table ids for the header of each of the six categories, indexed by selectedKind.
	 */
	private static int[] messageIds = { 50, 51, 52, 53, 54, 55 };
	/**
	 * Path pair for state 5, used as map coordinates as they stand: entry 0 goes to the main army
	 * and entry 1 to the enemy.
	 */
	private int[][][] startPositions = {
		{{152, 112}, {152, 224}},
		{{216, 152}}
	};
	/**
	 * Path pairs in a 128 by 160 frame, shifted onto the map by applyOffset in state 4; even
	 * entries go to the main army and odd ones to the enemy.
	 */
	private int[][][] formationPaths = {
		{{30, 35},   {30, 140},  {30, 35}},
		{{95, 140},  {95, 35},   {95, 140}},
		{{30, 35},   {30, 140},  {95, 140}, {95, 35},  {30, 35}},
		{{95, 140},  {95, 35},   {30, 35},  {30, 140}, {95, 140}},
		{{30, 35},   {95, 35},   {95, 140}, {30, 140}, {30, 35}},
		{{95, 140},  {30, 140},  {30, 35},  {95, 35},  {95, 140}},
		{{30, 35},   {80, 140},  {30, 140}, {30, 35}},
		{{95, 140},  {45, 35},   {95, 35},  {95, 140}}
	};
	/**
	 * Paths of the current fight, read in pairs by update and initBattle.
	 */
	private int[][][] currentPaths;

	/**
	 * Allocates the actor pool and the board arrays; the armies and paths stay unset until
	 * initBattle.
	 */
	public BattleScreen(SceneManager gameManager) {
		game = gameManager;
		actors = new Projectile[ROWS];
		for (int i = 0; i < actors.length; ++i) {
			actors[i] = new Projectile(this);
		}
		topRowIcons = new int[SPACING / 2];
		bottomRowIcons = new int[SPACING / 2];
		gridCells = new int[4][SPACING / 3];
		playerSequence = new int[4];
		enemySequence = new int[SPACING / 3];
	}

	// actorId carries the battle turn; two turns share one planned column
	public void applyAction(Projectile actor, int code, int actorId) {
		// Dispatches on the actor's kind; kinds without a case, such as 1, 6, 7 and 8, change
		// nothing here.
		switch (actor.getKind()) {
		// Kind 2 applies a hit. The target's weapon placed in column actorId / 2 pushes the source
		// back by its capacity, and a source left at 0 hp or less gets a kind 8 actor. Only the
		// first matching weapon counts. When the source is the main army, brightness is set to
		// 100, or to 2000 on a kill. For example, turn 5 matches column 2.
		case 2: {
			PlayerUnit target = (PlayerUnit)actor.getTarget();
			PlayerUnit source = (PlayerUnit)actor.getSource();
			for (int i = 0; i < 4; ++i) {
				if (target.getWeapon(i).getValue(0) != actorId / 2) continue;
				int delay = 100;
				source.pushBack(target.getWeapon(i).getCapacity());
				if (source.getHp() <= 0) {
					delay = 2000;
					queueAction(source, source, 8, code, actorId);
				}
				if (source != playerArmy) break;
				game.setBrightness(delay);
				break;
			}
			return;
		}
		// Kind 0 takes the cost of the target's weapon in column actorId / 2 from its mp;
		// triggerAbility queues it with the acting army as target, so the army pays for its own
		// weapon.
		case 0: {
			PlayerUnit target = (PlayerUnit)actor.getTarget();
			for (int i = 0; i < 4; ++i) {
				if (target.getWeapon(i).getValue(0) != actorId / 2) continue;
				target.drainMp(target.getWeapon(i).getCost());
				break;
			}
			return;
		}
		// Kind 9 decides between a hit and a miss. A hit queues kind 2 from target back to source,
		// and a miss queues kind 1 on the actor itself.
		case 9: {
			Entity target = actor.getTarget();
			Entity source = actor.getSource();
			// the player's state decides the hit first, otherwise the distance does
			if (target == playerArmy && playerArmy.getStateCode() != 2) {
				// With the main army as target, state 1 always hits, because the inner check is
				// then true; any other state except 2 hits 95 times in 100.
				if (playerArmy.getStateCode() != 1) {
					if (GameEngine.randomInt(100) < 95) {
						queueAction(target, source, 2, code, actorId);
						return;
					}
					queueAction(actor, actor, 1, code, actorId);
					return;
				}
				if (playerArmy.getStateCode() != 0) {
					queueAction(target, source, 2, code, actorId);
					return;
				}
			}
			// Other targets, or a main army in state 2, are hit 80 times in 100, and only when the
			// source is under 24 pixels from the actor on both axes; dx 10 with dy 30 always
			// misses.
			int distX = Math.abs(source.getX() - actor.getX());
			int distY = Math.abs(source.getY() - actor.getY());
			if (distX < 24 && distY < 24 && GameEngine.randomInt(100) < 80) {
				queueAction(target, source, 2, code, actorId);
			} else {
				queueAction(actor, actor, 1, code, actorId);
			}
			return;
		}
		// Kind 3 applies the source's skill placed in column actorId / 2: the source moves forward
		// by the skill's speed cap, and the target loses mp equal to its health cap.
		case 3: {
			PlayerUnit source = (PlayerUnit)actor.getSource();
			PlayerUnit target = (PlayerUnit)actor.getTarget();
			for (int i = 0; i < 3; ++i) {
				if (source.getSkill(i).getSlot(0) != actorId / 2) continue;
				source.pushForward(source.getSkill(i).getSpeedCap());
				target.drainMp(source.getSkill(i).getHealthCap());
				break;
			}
			return;
		}
		// Kind 5 clears the active flag that triggerAbility set for code 26 when it queued this
		// actor.
		case 5: {
			PlayerUnit target = (PlayerUnit)actor.getTarget();
			target.setActive(false);
			return;
		}
		// Kind 4 gives the source back mp equal to its attack power.
		case 4: {
			PlayerUnit source = (PlayerUnit)actor.getSource();
			source.restoreMp(source.getAttackPower());
			return;
		}
		}
	}

	/**
	 * Turns one action code into queued actors, and for codes 27 and 28 into movement that ends
	 * the fight. turn is passed as actorId, so applyAction later finds the slot placed in column
	 * turn / 2. Codes without a case, such as 29, queue nothing.
	 */
	private void triggerAbility(PlayerUnit source, PlayerUnit target, int abilityId) {
		switch (abilityId) {
		case CODE_14:
		case CODE_15:
		case CODE_16:
		case CODE_17:
		case CODE_18:
		case CODE_19:
		case CODE_20:
		// Weapon codes queue two actors: kind 0 charges the weapon's cost to the acting army, and
		// kind 9 aims the strike at the foe.
		case CODE_21: {
			queueAction(source, source, 0, abilityId, turn);
			queueAction(source, target, 9, abilityId, turn);
			return;
		}
		case CODE_25: {
			queueAction(source, source, 4, abilityId, turn);
			return;
		}
		// The army stays active until its kind 5 actor resolves and clears the flag.
		case CODE_26: {
			source.setActive(true);
			queueAction(source, source, 5, abilityId, turn);
			return;
		}
		case CODE_22:
		case CODE_23:
		case CODE_24: {
			queueAction(source, source, 3, abilityId, turn);
			return;
		}
		// Code 28 sends both armies to their midpoint and sets playerDone, which makes update call
		// showVictory once the movement check passes. Armies at (100, 40) and (160, 80) meet at
		// (130, 60). The enemyDone guard makes 27 and 28 exclude each other.
		case CODE_28: {
			if (enemyDone) return;
			queueAction(source, source, 6, abilityId, turn);
			int[][] waypoints = {{(target.getX() + source.getX()) / 2, (target.getY() + source.getY()) / 2}};
			source.setWaypoints(waypoints);
			target.setWaypoints(waypoints);
			playerDone = true;
			return;
		}
		// Code 27 moves the source 60 pixels away from the foe on each axis where they differ and
		// sets enemyDone, which leads update to showDefeat.
		case CODE_27: {
			if (playerDone) return;
			queueAction(source, source, 7, abilityId, turn);
			int dx = source.getX() - target.getX();
			int dy = source.getY() - target.getY();
			// an army in line with its foe steps back along the other axis only
			int denomX = Math.max(1, Math.abs(dx));
			int denomY = Math.max(1, Math.abs(dy));
			// The floor of 1 keeps the division defined when dx is 0. Otherwise dx * 100 / |dx| is
			// plus or minus 100: for dx = -30, -3000 / 30 = -100, times 60 is -6000, and divided
			// by 100 that gives -60.
			int stepX = (dx * 100 / denomX * 60) / 100;
			int stepY = (dy * 100 / denomY * 60) / 100;
			source.setWaypoints(new int[][]{{source.getX() + stepX, source.getY() + stepY}});
			enemyDone = true;
			return;
		}
		}
	}

	/**
	 * Hands the request to the first inactive pooled actor; when all six are busy, the request is
	 * lost without notice.
	 */
	public void queueAction(Entity source, Entity target, int kind, int code, int actorId) {
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i].isActive()) continue;
			actors[i].launch(source, target, kind, code, actorId);
			return;
		}
	}

	/**
	 * Switches between the two stages. Called in MODE_4 after all eight half-turns, it grants both
	 * armies 4 times their attack power in mp, replans, and returns to the board with the strip
	 * slide playing. Called from the board after the fourth placement, it resets the actors, turns
	 * the plan into columns and enters playback.
	 */
	public void startBattle() {
		if (phase == MODE_4) {
			turn = 0;
			playerArmy.addMp(playerArmy.getAttackPower() * 4);
			enemyArmy.addMp(enemyArmy.getAttackPower() * 4);
			// Gold is refreshed from the mp just granted, so the next board starts from the army's
			// new total.
			gold = playerArmy.getMp();
			prepareTurn();
			introPlaying = true;
			introElapsed = 0L;
			setPhase(MODE_0);
		} else {
			turn = 0;
			for (int i = 0; i < actors.length; ++i) {
				actors[i].reset();
			}
			// This must run before playback, because the board stored rows while applyAction
			// matches slots by column. The two assignments that follow store the same arrays back.
			buildPlayerSequence();
			enemySequence = getEnemySequence();
			playerSequence = getPlayerSequence();
			setPhase(MODE_4);
		}
	}

	/**
	 * Advances the board animations in the planning phases, or runs playback in MODE_4.
	 */
	public void update(long elapsed) {
		if (phase == MODE_0 || phase == MODE_1 || phase == MODE_2 || phase == MODE_3) {
			// The animations advance one at a time in this order, so a running flash holds back
			// the fade and the intro. The flash blends the highlight from the resting colour to
			// red. In MODE_1 it blends to grey instead when the item is placed or too dear. At 100
			// of 200 ms, red is 0x79 + (0xFF - 0x79) * 100 / 200 = 121 + 67 = 188.
			if (flashing) {
				int targetR = MAX_ALPHA;
				int targetG = BLACK;
				int targetB = BLACK;
				flashElapsed += elapsed;
				if (phase == MODE_1) {
					if (selectedKind == 0) {
						if (playerArmy.getWeapon(selectedIndex).getValue(0) != -1 || playerArmy.getWeapon(selectedIndex).getCost() > gold) {
							targetR = DIM_R;
							targetG = DIM_G;
							targetB = DIM_B;
						}
					} else if (selectedKind == 1 && (playerArmy.getSkill(selectedIndex).getSlot(0) != -1 || playerArmy.getSkill(selectedIndex).getHealthCap() > gold)) {
						targetR = DIM_R;
						targetG = DIM_G;
						targetB = DIM_B;
					}
				}
				if (flashElapsed >= FLASH_DURATION) {
					highlightR = targetR;
					highlightG = targetG;
					highlightB = targetB;
					flashing = false;
					flashElapsed = 0L;
				} else {
					highlightR = NORMAL_R + (int)((long)(targetR - NORMAL_R) * flashElapsed / FLASH_DURATION);
					highlightG = NORMAL_G + (int)((long)(targetG - NORMAL_G) * flashElapsed / FLASH_DURATION);
					highlightB = NORMAL_B + (int)((long)(targetB - NORMAL_B) * flashElapsed / FLASH_DURATION);
				}
			} else if (fading) {
				int targetR = MAX_ALPHA;
				int targetG = BLACK;
				int targetB = BLACK;
				fadeElapsed += elapsed;
				if (phase == MODE_1) {
					if (selectedKind == 0) {
						if (playerArmy.getWeapon(selectedIndex).getValue(0) != -1 || playerArmy.getWeapon(selectedIndex).getCost() > gold) {
							targetR = DIM_R;
							targetG = DIM_G;
							targetB = DIM_B;
						}
					} else if (selectedKind == 1 && (playerArmy.getSkill(selectedIndex).getSlot(0) != -1 || playerArmy.getSkill(selectedIndex).getHealthCap() > gold)) {
						targetR = DIM_R;
						targetG = DIM_G;
						targetB = DIM_B;
					}
				}
				if (fadeElapsed >= FADE_DURATION) {
					fading = false;
					fadeElapsed = FADE_DURATION;
				}
				highlightR = targetR;
				highlightG = targetG;
				highlightB = targetB;
			} else if (introPlaying) {
				introElapsed += elapsed;
				if (introElapsed >= INTRO_DURATION) {
					introPlaying = false;
					introElapsed = INTRO_DURATION;
				}
			}
		} else if (phase == MODE_4) {
			// Armies and actors tick every frame, while the timer gates the half-turns.
			game.getViewport().update(elapsed);
			game.getCurrentScreen().update(elapsed);
			playerArmy.tick(elapsed);
			enemyArmy.tick(elapsed);
			turnTimer -= elapsed;
			// Deaths are checked only when a half-turn is due, so a kill shows its end up to four
			// seconds later. Once a done flag is set, no half-turn starts and the movement check
			// below decides the end.
			if (turnTimer < 0L && !playerDone && !enemyDone) {
				turnTimer = TURN_DELAY_MS;
				if (playerArmy.isDead()) {
					showBattleEnd();
					return;
				}
				if (enemyArmy.isDead()) {
					showSurrender();
					return;
				}
				// Eight half-turns, two per column over four columns, end the round and return to
				// the board.
				if (turn >= playerSequence.length * 2) {
					startBattle();
					return;
				}
				// Each even half-turn rolls who opens the column, 70 in 100 for the main army, and
				// the odd one gives the same column to the other side. For turn 3 the column is 1,
				// and the second mover acts.
				if (turn % 2 == 0) {
					playerAttacksFirst = GameEngine.randomInt(100) < 70;
					if (playerAttacksFirst) {
						triggerAbility(playerArmy, enemyArmy, playerSequence[turn / 2]);
					} else {
						triggerAbility(enemyArmy, playerArmy, enemySequence[turn / 2]);
					}
				} else if (!playerAttacksFirst) {
					triggerAbility(playerArmy, enemyArmy, playerSequence[turn / 2]);
				} else {
					triggerAbility(enemyArmy, playerArmy, enemySequence[turn / 2]);
				}
				++turn;
			}
			for (int i = 0; i < actors.length; ++i) {
				actors[i].update(elapsed);
			}
			// The check passes when both armies have stopped walking; after a done flag it also
			// passes when the main army alone has stopped, or the enemy alone outside state 5.
			boolean playerIdle = !playerArmy.hasWaypoints();
			boolean enemyIdle = !enemyArmy.hasWaypoints();
			boolean campaignBattle = game.getState() != 5;
			if (playerIdle && enemyIdle || (playerDone || enemyDone) && (playerIdle || enemyIdle && campaignBattle)) {
				if (playerDone) {
					showVictory();
				} else if (enemyDone) {
					showDefeat();
				} else {
					// Otherwise a new random pair is given: pair k sends entry 2k to the main army
					// and entry 2k + 1 to the enemy, so formationPaths offers four pairs and
					// startPositions offers one.
					int pathIndex = GameEngine.randomInt(currentPaths.length / 2);
					playerArmy.setWaypoints(currentPaths[pathIndex * 2]);
					enemyArmy.setWaypoints(currentPaths[pathIndex * 2 + 1]);
				}
			}
		}
	}

	/**
	 * Ends the fight through playerDone. The one-second sleep blocks the calling thread before the
	 * state change, and the message depends on whether the state was 4 or 5.
	 */
	private void showVictory() {
		stopBattle();
		try {
			Thread.sleep(1000L);
		}
		catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		if (game.getState() == 4) {
			game.setState(8);
			game.getTitleScreen().showMessage(20);
		} else if (game.getState() == 5) {
			game.setState(8);
			game.getTitleScreen().showMessage(79);
		}
	}

	/**
	 * Ends the fight through enemyDone: the state returns to 2 with event 25 marked.
	 */
	private void showDefeat() {
		stopBattle();
		game.setState(2);
		game.getProgress().markEvent(25);
	}

	/**
	 * Called when the main army is dead. The first message and plan depend on whether the enemy's
	 * controller is retreating, and states 4 and 5 add a second message.
	 */
	private void showBattleEnd() {
		stopBattle();
		if (enemyArmy.getController().isRetreating()) {
			game.getTitleScreen().showMessage(3);
			game.getSettings().planMove();
		} else {
			game.getTitleScreen().showMessage(6);
			game.getSettings().planReturn();
		}
		if (game.getState() == 4) {
			game.setState(8);
			game.getTitleScreen().showMessage(47);
		} else if (game.getState() == 5) {
			game.setState(8);
			game.getTitleScreen().showMessage(48);
		}
	}

	/**
	 * Called when the enemy army is dead; state 4 grows the army, and state 5 marks event 11 and
	 * grows the camp.
	 */
	private void showSurrender() {
		stopBattle();
		if (game.getState() == 4) {
			game.setState(8);
			game.getTitleScreen().showMessage(37);
			game.getSettings().growArmy();
		} else if (game.getState() == 5) {
			game.getProgress().markEvent(11);
			game.setState(8);
			game.getTitleScreen().showMessage(38);
			game.getSettings().growCamp();
		}
	}

	/**
	 * Undoes initBattle's setup for the main army; the enemy army only leaves manual mode.
	 */
	public void stopBattle() {
		game.getEngine().getMapLoader().reset();
		playerArmy.setManualMode(false);
		enemyArmy.setManualMode(false);
		playerArmy.setPosition(savedX, savedY);
		playerArmy.setFacing(savedFacing);
		playerArmy.setMap(game.getPendingScreen());
		playerArmy.setData(null);
		game.getViewport().setFollowing(true);
	}

	/**
	 * Maps points from a 128 by 160 frame into map coordinates: the viewport scroll plus half of
	 * any view size beyond that frame. With a 176 by 208 view and scroll (40, 10), the offset is
	 * (64, 34), so (30, 35) becomes (94, 69). dest sets the count, so source needs at least
	 * dest.length points.
	 */
	public void applyOffset(int[][] source, int[][] dest) {
		int offsetX = game.getViewport().getScrollX();
		int offsetY = game.getViewport().getScrollY();
		if (game.getViewport().getViewWidth() > 128) {
			offsetX += (game.getViewport().getViewWidth() - 128) / 2;
		}
		if (game.getViewport().getViewHeight() > 160) {
			offsetY += (game.getViewport().getViewHeight() - 160) / 2;
		}
		for (int i = 0; i < dest.length; ++i) {
			dest[i][0] = source[i][0] + offsetX;
			dest[i][1] = source[i][1] + offsetY;
		}
	}

	/**
	 * Sets up a fight from the game state: state 5 uses startPositions and the camp, and state 4
	 * uses the shifted formations and the reserve army.
	 */
	public void initBattle() {
		game.getViewport().setFollowing(false);
		int screenW = game.getCurrentScreen().getMapWidth() * game.getCurrentScreen().getCellWidth();
		int screenH = game.getCurrentScreen().getMapHeight() * game.getCurrentScreen().getCellHeight();
		// Centres the view on the map; unless both offsets are positive it falls back to (0, 0),
		// even for a map larger than the view on one axis only.
		int vpX = (screenW - game.getViewport().getViewWidth()) / 2;
		int vpY = (screenH - game.getViewport().getViewHeight()) / 2;
		if (vpX > 0 && vpY > 0) {
			game.getViewport().setScroll(vpX, vpY);
		} else {
			game.getViewport().setScroll(0, 0);
		}
		// State 5 scrolls to the right edge instead and keeps the vertical centring.
		if (game.getState() == 5) {
			vpX = screenW - game.getViewport().getViewWidth();
			vpY = (screenH - game.getViewport().getViewHeight()) / 2;
			if (vpX > 0 && vpY > 0) {
				game.getViewport().setScroll(vpX, vpY);
			} else {
				game.getViewport().setScroll(0, 0);
			}
			currentPaths = startPositions;
			enemyArmy = game.getSettings().getCamp();
		} else if (game.getState() == 4) {
			currentPaths = new int[formationPaths.length][][];
			for (int i = 0; i < formationPaths.length; ++i) {
				currentPaths[i] = new int[formationPaths[i].length][2];
				applyOffset(formationPaths[i], currentPaths[i]);
			}
			enemyArmy = game.getSettings().getReserveArmy();
		}
		turnTimer = TURN_DELAY_MS;
		playerArmy = game.getSettings().getMainArmy();
		// Both armies start at full hp with mp of 4 times attack power, on the first point of
		// their path and facing 6; manual mode lets the paths drive them.
		playerArmy.setHp(playerArmy.getMaxHp());
		playerArmy.setMp(playerArmy.getAttackPower() * 4);
		// The position is saved before the army is moved, so stopBattle can restore it.
		savedX = playerArmy.getX();
		savedY = playerArmy.getY();
		savedFacing = playerArmy.getFacing();
		playerArmy.setPosition(currentPaths[0][0][0], currentPaths[0][0][1]);
		playerArmy.setFacing(6);
		playerArmy.setMap(game.getCurrentScreen());
		playerArmy.setData(null);
		playerArmy.stopMove();
		playerArmy.setWaypoints(currentPaths[0]);
		playerArmy.setManualMode(true);
		enemyArmy.setHp(enemyArmy.getMaxHp());
		enemyArmy.setMp(enemyArmy.getAttackPower() * 4);
		enemyArmy.setPosition(currentPaths[1][0][0], currentPaths[1][0][1]);
		enemyArmy.setFacing(6);
		enemyArmy.setMap(game.getCurrentScreen());
		enemyArmy.setData(null);
		enemyArmy.stopMove();
		enemyArmy.setWaypoints(currentPaths[1]);
		enemyArmy.setManualMode(true);
		playerArmy.setActive(false);
		enemyArmy.setActive(false);
		turn = 0;
		selectedKind = 0;
		gold = playerArmy.getMp();
		maxGold = playerArmy.getMaxMp();
		// Clears every column marker on both sides; -1 means not placed, which the menus,
		// findSoldierFor and findTroopFor test.
		for (int i = 0; i < 4; ++i) {
			playerArmy.getWeapon(i).setValue(0, -1);
			playerArmy.getWeapon(i).setValue(1, -1);
			enemyArmy.getWeapon(i).setValue(0, -1);
			enemyArmy.getWeapon(i).setValue(1, -1);
		}
		for (int i = 0; i < 3; ++i) {
			playerArmy.getSkill(i).setSlot(0, -1);
			playerArmy.getSkill(i).setSlot(1, -1);
			enemyArmy.getSkill(i).setSlot(0, -1);
			enemyArmy.getSkill(i).setSlot(1, -1);
		}
		// Two calls fill both halves of the enemy plan and the strips: the first call generates
		// entries 4 to 7, and the second moves them to 0 to 3 and generates the next plan.
		prepareTurn();
		prepareTurn();
		highlightR = MAX_ALPHA;
		highlightG = BLACK;
		highlightB = BLACK;
		// Both animations start finished, so the board first shows at rest; only startBattle
		// replays the slide.
		fadeElapsed = FADE_DURATION;
		introElapsed = INTRO_DURATION;
		setPhase(MODE_0);
		playerDone = false;
		enemyDone = false;
		// Relations change for ids 0 to 3: each moves one step one way if it is linked to the main
		// army's level and the other way if not. The signs flip when the target unit's level is
		// linked to the main army's.
		CampaignScene settings = game.getSettings();
		boolean allied = settings.isLinked(settings.getMainArmy().getLevel(), settings.getTargetUnit().getLevel());
		int direction = allied ? -1 : 1;
		for (int i = 0; i < 4; ++i) {
			if (settings.isLinked(settings.getMainArmy().getLevel(), i)) {
				settings.adjustRelation(i, direction);
			} else {
				settings.adjustRelation(i, -direction);
			}
			// the target army retreats when its general does
			if (!settings.getTargetUnit().getController().isRetreating()) continue;
			settings.adjustRelation(i, 1);
		}
	}

	/**
	 * Rolls the plan window forward by one plan. The order matters: shiftEnemyQueue must move
	 * entries 4 to 7 down before generateEnemySequence overwrites them, and fillTopIcons reads the
	 * new entries. fillGrid empties the player's board.
	 */
	private void prepareTurn() {
		advanceUnitSlots();
		shiftEnemyQueue();
		generateEnemySequence();
		fillTopIcons();
		fillBottomIcons();
		fillGrid();
	}

	/**
	 * Promotes each next-plan marker (index 1) to the current one (index 0) and clears the next.
	 * The player's index 1 is not set anywhere else in this class, so the player's markers end at
	 * -1.
	 */
	private void advanceUnitSlots() {
		for (int i = 0; i < 4; ++i) {
			playerArmy.getWeapon(i).setValue(0, playerArmy.getWeapon(i).getValue(1));
			playerArmy.getWeapon(i).setValue(1, -1);
			enemyArmy.getWeapon(i).setValue(0, enemyArmy.getWeapon(i).getValue(1));
			enemyArmy.getWeapon(i).setValue(1, -1);
		}
		for (int i = 0; i < 3; ++i) {
			playerArmy.getSkill(i).setSlot(0, playerArmy.getSkill(i).getSlot(1));
			playerArmy.getSkill(i).setSlot(1, -1);
			enemyArmy.getSkill(i).setSlot(0, enemyArmy.getSkill(i).getSlot(1));
			enemyArmy.getSkill(i).setSlot(1, -1);
		}
	}

	/**
	 * Moves the queued next plan down into the current half.
	 */
	private void shiftEnemyQueue() {
		for (int i = 0; i < 4; ++i) {
			enemySequence[i] = enemySequence[i + 4];
		}
	}

	/**
	 * Shifts the strip left by four and maps the new plan's codes to icon codes: weapons show 8,
	 * skills and code 26 show 6, and codes 25 and 29 show 7. Codes 27 and 28 have no case, so
	 * those entries keep their previous value.
	 */
	private void fillTopIcons() {
		for (int i = 0; i < 8; ++i) {
			topRowIcons[i] = topRowIcons[i + 4];
		}
		for (int i = 8; i < 12; ++i) {
			switch (enemySequence[i - 4]) {
			case 14:  topRowIcons[i] = 8;   break;
			case 15:  topRowIcons[i] = 8;   break;
			case 16:  topRowIcons[i] = 8;  break;
			case 17:  topRowIcons[i] = 8;  break;
			case 18: topRowIcons[i] = 8;  break;
			case 19:  topRowIcons[i] = 8; break;
			case 20:  topRowIcons[i] = 8; break;
			case 21:  topRowIcons[i] = 8;   break;
			case 22:  topRowIcons[i] = 6;   break;
			case 23: topRowIcons[i] = 6;   break;
			case 24:  topRowIcons[i] = 6;  break;
			case 25:  topRowIcons[i] = 7;  break;
			case 26: topRowIcons[i] = 6; break;
			case 29: topRowIcons[i] = 7; break;
			}
		}
	}

	/**
	 * Shifts likewise and draws four new bottom icons from randomInt(10): result 8 gives 11,
	 * result 9 gives 10, and anything else gives 9. onSelect lets code 27 go only on a column
	 * whose icon is 10, and code 28 only where it is 11.
	 */
	private void fillBottomIcons() {
		for (int i = 0; i < 8; ++i) {
			bottomRowIcons[i] = bottomRowIcons[i + 4];
		}
		for (int i = 8; i < 12; ++i) {
			switch (GameEngine.randomInt(10)) {
			case 8:  bottomRowIcons[i] = 11;  break;
			case 9: bottomRowIcons[i] = 10; break;
			default:  bottomRowIcons[i] = 9;   break;
			}
		}
	}

	/**
	 * Empties columns 0 to 3 in every row and locks columns 4 to 7, which the board shows but
	 * never accepts.
	 */
	private void fillGrid() {
		int col;
		int row;
		for (row = 0; row < 4; ++row) {
			for (col = 0; col < 4; ++col) {
				gridCells[row][col] = 12;
			}
		}
		for (row = 0; row < 4; ++row) {
			for (col = 4; col < 8; ++col) {
				gridCells[row][col] = 13;
			}
		}
	}

	/**
	 * Maps a cell or strip code to a sprite frame of font 9; any code not listed draws frame 7.
	 */
	private int iconFor(int code) {
		switch (code) {
		case 0:  return 0;
		case 1:  return 1;
		case 2:  return 2;
		case 3:  return 3;
		case 4:  return 4;
		case 5:  return 5;
		case 6:  return 6;
		case 7:  return 7;
		case 8:  return 8;
		case 9: return 6;
		case 10:  return 9;
		case 11: return 10;
		case 12:    return 11;
		case 13: return 12;
		case 14: return 13;
		case 15: return 13;
		case 16: return 13;
		case 17: return 13;
		case 18: return 13;
		case 19: return 13;
		case 20: return 13;
		case 21: return 13;
		case 22: return 14;
		case 23: return 14;
		case 24: return 14;
		case 25: return 15;
		case 26: return 16;
		case 27: return 17;
		case 28: return 18;
		case 29: return 19;
				}
		return 7;
	}

	/**
	 * Copies each column's placed code into playerSequence. onSelect locks a used column in every
	 * row, so each column holds at most one code.
	 */
	public void buildPlayerSequence() {
		for (int row = 0; row < 4; ++row) {
			for (int i = 0; i < 4; ++i) {
				if (gridCells[row][i] == 12 || gridCells[row][i] == 13) continue;
				playerSequence[i] = gridCells[row][i];
			}
		}
		// the planning keeps a troop's or prayer's row, the fight looks it up by the column it was placed in
		for (int k = 0; k < 4; ++k) {
			playerArmy.getWeapon(k).setValue(0, plannedColumn(playerArmy.getWeapon(k).getValue(0)));
		}
		for (int k = 0; k < 3; ++k) {
			playerArmy.getSkill(k).setSlot(0, plannedColumn(playerArmy.getSkill(k).getSlot(0)));
		}
	}

	/**
	 * Returns the first column in that row holding an action, or the row itself when none does; -1
	 * comes back as -1. A weapon picked on step 2 and moved to column 0 turns 2 into 0.
	 */
	private int plannedColumn(int row) {
		for (int i = 0; row >= 0 && i < 4; ++i) {
			if (gridCells[row][i] != 12 && gridCells[row][i] != 13) return i;
		}
		return row;
	}

	public int[] getPlayerSequence() {
		return playerSequence;
	}

	public int[] getEnemySequence() {
		return enemySequence;
	}

	/**
	 * Fills entries 4 to 7 with the enemy's next plan. budget plus mpUsed is the mp still free,
	 * since mpUsed drops by each cost, while currentHp and mpEarned track what the plan would heal
	 * and restore. Each pass tries the options in a fixed order and retries when every roll fails,
	 * so the loop ends only after four entries are filled.
	 */
	public void generateEnemySequence() {
		int budget = enemyArmy.getMp() + carryOver;
		int mpUsed = 0;
		int mpEarned = 0;
		int currentHp = enemyArmy.getHp();
		int specialCount = 0;
		int recoverCount = 0;
		int summonCount = 0;
		int slot = 4;
		while (slot < enemySequence.length) {
			Level troopCard;
			// A skill is tried only below 80 percent health and on a 5 in 100 roll, and its column
			// is kept in slot index 1; maxHp must be nonzero.
			if (currentHp * 100 / enemyArmy.getMaxHp() < 80 && GameEngine.randomInt(100) < 5 && (troopCard = findTroopFor(budget + mpUsed)) != null) {
				mpUsed -= troopCard.getHealthCap();
				currentHp += troopCard.getSpeedCap();
				enemySequence[slot] = toSpellCode(troopCard.getLevel());
				troopCard.setSlot(1, slot - 4);
				++slot;
				continue;
			}
			Upgrade weapon;
			// A weapon is the likeliest pick, 70 in 100 when one is affordable and free.
			if (GameEngine.randomInt(100) < 70 && (weapon = findSoldierFor(budget + mpUsed)) != null) {
				mpUsed -= weapon.getCost();
				enemySequence[slot] = toUnitCode(weapon.getLevel());
				weapon.setValue(1, slot - 4);
				++slot;
				continue;
			}
			// Restore is tried when projected mp is under 60 percent of max: with budget 40,
			// mpUsed -15 and max 50, 25 * 100 / 50 = 50 qualifies.
			if ((budget + mpEarned + mpUsed) * 100 / enemyArmy.getMaxMp() < 60 && GameEngine.randomInt(100) < 40) {
				enemySequence[slot] = 25;
				mpEarned += enemyArmy.getAttackPower();
				++slot;
				continue;
			}
			// Code 29 can appear at most three times per plan; code 26 has no limit.
			if (GameEngine.randomInt(100) < 50 && specialCount < 3) {
				enemySequence[slot] = 29;
				++slot;
				++specialCount;
				continue;
			}
			if (GameEngine.randomInt(100) < 30) {
				enemySequence[slot] = 26;
				++slot;
				continue;
			}
			// Codes 28 and 27 appear only in state 4, and at most once each per plan.
			if (GameEngine.randomInt(100) < 6 && game.getState() == 4 && recoverCount <= 0) {
				enemySequence[slot] = 28;
				++slot;
				++recoverCount;
				continue;
			}
			if (GameEngine.randomInt(100) >= 2 || game.getState() != 4 || summonCount > 0) continue;
			enemySequence[slot] = 27;
			++slot;
			++summonCount;
		}
		// The net change carries into the next plan's budget, because the enemy's mp is charged
		// only during playback. One 15-cost weapon and one restore of 5 leave -10.
		carryOver = mpEarned + mpUsed;
	}

	/**
	 * Maps weapon levels 0 to 7 to codes 14 to 21, and anything else to -1.
	 */
	private int toUnitCode(int levelIndex) {
		switch (levelIndex) {
		case 0:  return 14;
		case 1:  return 15;
		case 2:  return 16;
		case 3:  return 17;
		case 4: return 18;
		case 5:  return 19;
		case 6:  return 20;
		case 7:  return 21;
		}
		return -1;
	}

	/**
	 * Maps skill levels 0 to 2 to codes 22 to 24, and anything else to -1.
	 */
	private int toSpellCode(int levelIndex) {
		switch (levelIndex) {
		case 0:  return 22;
		case 1: return 23;
		case 2:  return 24;
		}
		return -1;
	}

	/**
	 * Tries weapons from index 3 down and takes the first one that is not in the next plan, is
	 * affordable and passes an 80 in 100 roll, so higher indices win when several qualify.
	 */
	private Upgrade findSoldierFor(int budget) {
		for (int i = 3; i >= 0; --i) {
			Upgrade weapon = enemyArmy.getWeapon(i);
			if (weapon.getValue(1) == -1 && budget >= weapon.getCost() && GameEngine.randomInt(100) < 80) {
				return weapon;
			}
		}
		return null;
	}

	/**
	 * Same search over the three skills, from index 2 down, with the health cap as cost.
	 */
	private Level findTroopFor(int budget) {
		for (int i = 2; i >= 0; --i) {
			Level troopCard = enemyArmy.getSkill(i);
			if (troopCard.getSlot(1) == -1 && budget >= troopCard.getHealthCap() && GameEngine.randomInt(100) < 80) {
				return troopCard;
			}
		}
		return null;
	}

	/**
	 * In the board phases it draws a 9 by 6 grid of font-9 cells. The first column holds category
	 * frames 0 to 5, rows 0 and 5 hold the scrolling strips, and the 4 by 8 plan lies between
	 * them. The menu is drawn on top and the gold bar below. MODE_4 draws the map instead.
	 */
	public void paintBoard(Graphics g) {
		if (phase == MODE_0 || phase == MODE_1 || phase == MODE_2 || phase == MODE_3) {
			int c;
			BitmapFont glyphs = game.getCamera();
			int panelW = game.getViewport().getViewWidth();
			int panelH = game.getViewport().getViewHeight();
			g.setColor(BG_COLOR);
			g.fillRect(0, 0, panelW, panelH);
			int cellW = glyphs.getFontWidth(9);
			int cellH = glyphs.getFontHeight(9);
			// At introElapsed 0 the strips sit one plan back; at 500 they have moved 4 * (cellW +
			// 1) = 4 * cellW + 4 pixels, so entries 4 to 11 fill board columns 1 to 8. With cellW
			// 16 that is 68 pixels.
			int scroll = (int)(introElapsed * (cellW * 4 + 4) / INTRO_DURATION);
			int boardW = cellW * 9 + 10;
			int boardH = cellH * 6 + 7;
			int originX = (panelW - boardW) / 2;
			int originY = (panelH - boardH) / 2;
			g.setColor(BORDER_DARK);
			g.drawRoundRect(originX - 3, originY - 3, boardW + 4, boardH + 4, 2, 2);
			g.setColor(BORDER_LIGHT);
			g.drawRoundRect(originX - 2, originY - 2, boardW + 2, boardH + 2, 2, 2);
			g.setColor(GRID_COLOR);
			for (int i = 0; i < 7; ++i) {
				g.drawLine(originX, originY + (cellH + 1) * i, originX + boardW - 1, originY + (cellH + 1) * i);
			}
			for (int i = 0; i < 10; ++i) {
				g.drawLine(originX + (cellW + 1) * i, originY, originX + (cellW + 1) * i, originY + boardH - 1);
			}
			glyphs.drawSprite(g, originX + 1, originY + 1, 9, iconFor(0));
			glyphs.drawSprite(g, originX + 1, originY + 1 + cellH + 1, 9, iconFor(1));
			glyphs.drawSprite(g, originX + 1, originY + 1 + (cellH + 1) * 2, 9, iconFor(2));
			glyphs.drawSprite(g, originX + 1, originY + 1 + (cellH + 1) * 3, 9, iconFor(3));
			glyphs.drawSprite(g, originX + 1, originY + 1 + (cellH + 1) * 4, 9, iconFor(4));
			glyphs.drawSprite(g, originX + 1, originY + 1 + (cellH + 1) * 5, 9, iconFor(5));
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			// The clip keeps the strips inside columns 1 to 8 so the entries scrolled past are
			// hidden; the saved clip is restored afterwards.
			g.clipRect(originX + 1 + cellW + 1, originY, cellW * 8 + 7, boardH);
			for (int i = 0; i < 12; ++i) {
				glyphs.drawSprite(g, originX + 1 + (cellW + 1) * (i + 1) - scroll, originY + 1, 9, iconFor(topRowIcons[i]));
			}
			for (int i = 0; i < 12; ++i) {
				glyphs.drawSprite(g, originX + 1 + (cellW + 1) * (i + 1) - scroll, originY + boardH - (1 + cellH), 9, iconFor(bottomRowIcons[i]));
			}
			g.setClip(clipX, clipY, clipW, clipH);
			for (int r = 0; r < 4; ++r) {
				for (c = 0; c < 8; ++c) {
					glyphs.drawSprite(g, originX + 1 + (cellW + 1) * (c + 1), originY + 1 + (cellH + 1) * (r + 1), 9, iconFor(gridCells[r][c]));
				}
			}
			if (phase == MODE_2 || phase == MODE_3) {
				glyphs.drawSprite(g, originX + 1 + (cellW + 1) * (cursorCol + 1) - 4, originY + 1 + (cellH + 1) * (cursorRow + 1) - 4, 11, 0);
			}
			int panelZoneW = glyphs.getFontWidth(8);
			int panelZoneH = glyphs.getFontHeight(8);
			// iconX centres six buttons of panelZoneW, and the menus slide into place as
			// fadeElapsed goes from 0 to 400.
			int iconX = (panelW - panelZoneW * 6) / 2;
			String detail = "";
			int descX = 0;
			int descY = 0;
			if (phase == MODE_1 || phase == MODE_3) {
				if (selectedKind == 0) {
					g.setColor(GREEN);
					// The category icon slides in from the left and stops at iconX when
					// fadeElapsed reaches 400.
					g.fillArc((int)(fadeElapsed * (iconX + panelZoneW) / FADE_DURATION) - panelZoneW, 2, panelZoneW - 1, panelZoneH - 1, 0, 360);
					glyphs.drawSprite(g, (int)(fadeElapsed * (iconX + panelZoneW) / FADE_DURATION) - panelZoneW, 2, 8, 0);
					for (c = 0; c < 4; ++c) {
						if (selectedIndex == c) {
							g.setColor(highlightR, highlightG, highlightB);
						} else {
							g.setColor(NORMAL_R, NORMAL_G, NORMAL_B);
						}
						// At fadeElapsed 400 the x is panelW - iconX - panelZoneW * (4 - c). Since
						// panelW - iconX = iconX + 6 * panelZoneW, button c stops at iconX +
						// panelZoneW * (c + 2), where the selection marker is drawn.
						g.fillArc(panelW - (int)(fadeElapsed * (iconX + panelZoneW * (4 - c + 1)) / FADE_DURATION) + panelZoneW, 2, panelZoneW - 1, panelZoneH - 1, 0, 360);
						glyphs.drawSprite(g, panelW - (int)(fadeElapsed * (iconX + panelZoneW * (4 - c + 1)) / FADE_DURATION) + panelZoneW, 2, 8, 0);
						int labelX = panelW - (int)(fadeElapsed * (iconX + panelZoneW * (4 - c + 1)) / FADE_DURATION) + panelZoneW * 3 / 2;
						glyphs.drawString(g, labelX, 2 + panelZoneH / 2, "" + (c + 1));
					}
					Upgrade weapon = playerArmy.getWeapon(selectedIndex);
					detail = weapon.getName() + " [" + weapon.getCost() + "]";
				} else if (selectedKind == 1) {
					g.setColor(GREEN);
					g.fillArc((int)(fadeElapsed * (iconX + panelZoneW) / FADE_DURATION) - panelZoneW, 2, panelZoneW - 1, panelZoneH - 1, 0, 360);
					glyphs.drawSprite(g, (int)(fadeElapsed * (iconX + panelZoneW) / FADE_DURATION) - panelZoneW, 2, 8, 1);
					for (c = 0; c < 3; ++c) {
						if (selectedIndex == c) {
							g.setColor(highlightR, highlightG, highlightB);
						} else {
							g.setColor(NORMAL_R, NORMAL_G, NORMAL_B);
						}
						// With three buttons, button c stops at iconX + panelZoneW * (c + 3).
						g.fillArc(panelW - (int)(fadeElapsed * (iconX + panelZoneW * (3 - c + 1)) / FADE_DURATION) + panelZoneW, 2, panelZoneW - 1, panelZoneH - 1, 0, 360);
						glyphs.drawSprite(g, panelW - (int)(fadeElapsed * (iconX + panelZoneW * (3 - c + 1)) / FADE_DURATION) + panelZoneW, 2, 8, 1);
						int labelX = panelW - (int)(fadeElapsed * (iconX + panelZoneW * (3 - c + 1)) / FADE_DURATION) + panelZoneW * 3 / 2;
						glyphs.drawString(g, labelX, 2 + panelZoneH / 2, "" + (c + 1));
					}
					Level troopCard = playerArmy.getSkill(selectedIndex);
					detail = troopCard.getLevelName() + " [" + troopCard.getHealthCap() + "]";
				}
				if (!fading) {
					if (selectedKind == 0) {
						glyphs.drawSprite(g, iconX + panelZoneW * (selectedIndex + 2) + (panelZoneW - glyphs.getFontWidth(10)) / 2, 2 + panelZoneH + 3, 10, 0);
					} else if (selectedKind == 1) {
						glyphs.drawSprite(g, iconX + panelZoneW * (selectedIndex + 3) + (panelZoneW - glyphs.getFontWidth(10)) / 2, 2 + panelZoneH + 3, 10, 0);
					}
					descX = glyphs.stringWidth(detail);
					descY = glyphs.stringHeight(detail);
					// Centres the text vertically between the board's lower edge and the bottom
					// bar.
					glyphs.drawString(g, (panelW - descX) / 2, ((panelH - panelZoneH + (panelZoneH - 10) / 2 + (panelH - boardH) / 2 + boardH - 4) / 2) - descY / 2, detail);
				}
			} else {
				for (c = 0; c < 6; ++c) {
					if (selectedKind == c) {
						g.setColor(highlightR, highlightG, highlightB);
					} else {
						g.setColor(NORMAL_R, NORMAL_G, NORMAL_B);
					}
					// With six buttons, button c stops at iconX + panelZoneW * c, under the marker
					// drawn for selectedKind.
					g.fillArc(panelW - (int)(fadeElapsed * (iconX + panelZoneW * (6 - c + 1)) / FADE_DURATION) + panelZoneW, 2, panelZoneW - 1, panelZoneH - 1, 0, 360);
					glyphs.drawSprite(g, panelW - (int)(fadeElapsed * (iconX + panelZoneW * (6 - c + 1)) / FADE_DURATION) + panelZoneW, 2, 8, c);
				}
				if (!fading) {
					glyphs.drawSprite(g, iconX + panelZoneW * selectedKind + (panelZoneW - glyphs.getFontWidth(10)) / 2, 2 + panelZoneH + 3, 10, 0);
					String header = game.getEngine().getStringTable().getText(messageIds[selectedKind]);
					descX = glyphs.stringWidth(header);
					descY = glyphs.stringHeight(header);
					glyphs.drawString(g, (panelW - descX) / 2, ((panelH - panelZoneH + (panelZoneH - 10) / 2 + (panelH - boardH) / 2 + boardH - 4) / 2) - descY / 2, header);
				}
			}
			descX = iconX + panelZoneW + 3;
			descY = panelH - 2 - panelZoneH + (panelZoneH - 6) / 2;
			int barW = panelW - (iconX + panelZoneW + 3) * 2;
			int barH = 6;
			g.setColor(BORDER_DARK);
			g.drawRoundRect(descX - 3, descY - 3, barW + 4, barH + 4, 2, 2);
			g.setColor(BORDER_LIGHT);
			g.drawRoundRect(descX - 2, descY - 2, barW + 2, barH + 2, 2, 2);
			g.setColor(BAR_EMPTY_COLOR);
			g.fillRect(descX, descY, barW, barH);
			g.setColor(BAR_FILL_COLOR);
			// The yellow fill is gold as a share of maxGold: with barW 100, maxGold 50 and gold
			// 20, it is 40 pixels.
			g.fillRect(descX, descY, gold * barW / maxGold, barH);
			// In MODE_3 the pending item has already been taken from gold, so the red part after
			// the yellow shows its cost; a cost of 10 adds 20 red pixels.
			if (phase == MODE_3) {
				if (selectedKind == 0) {
					g.setColor(RED);
					g.fillRect(descX + gold * barW / maxGold, descY, playerArmy.getWeapon(selectedIndex).getCost() * barW / maxGold, barH);
				} else if (selectedKind == 1) {
					g.setColor(RED);
					g.fillRect(descX + gold * barW / maxGold, descY, playerArmy.getSkill(selectedIndex).getHealthCap() * barW / maxGold, barH);
				}
			}
			g.setColor(GREEN);
			g.fillArc(iconX, panelH - 2 - panelZoneH, panelZoneW - 1, panelZoneH - 1, 0, 360);
			glyphs.drawSprite(g, iconX, panelH - 2 - panelZoneH, 8, 6);
			// The current gold and maxGold are printed in the round icons at the two ends of the
			// bar.
			String goldText = "" + gold;
			c = glyphs.stringWidth(goldText);
			int textH = glyphs.stringHeight(goldText);
			glyphs.drawString(g, iconX + (panelZoneW - c) / 2, panelH - 2 - panelZoneH + (panelZoneH - textH) / 2, goldText);
			g.setColor(GREEN);
			g.fillArc(panelW - iconX - panelZoneW, panelH - 2 - panelZoneH, panelZoneW - 1, panelZoneH - 1, 0, 360);
			glyphs.drawSprite(g, panelW - iconX - panelZoneW, panelH - 2 - panelZoneH, 8, 6);
			String maxText = "" + maxGold;
			int labelX = glyphs.stringWidth(maxText);
			int labelY = glyphs.stringHeight(maxText);
			glyphs.drawString(g, panelW - iconX - panelZoneW + (panelZoneW - labelX) / 2, panelH - 2 - panelZoneH + (panelZoneH - labelY) / 2, maxText);
		} else if (phase == MODE_4) {
			game.getCurrentScreen().paint(g);
		}
	}

	/**
	 * Actors whose canHit is false are drawn beneath the armies, and the rest above them.
	 */
	public void paintScene(Graphics g) {
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i].canHit()) continue;
			actors[i].paint(g);
		}
		playerArmy.paint(g);
		enemyArmy.paint(g);
		for (int i = 0; i < actors.length; ++i) {
			if (!actors[i].canHit()) continue;
			actors[i].paint(g);
		}
	}

	/**
	 * Board input is ignored while a flash, slide or fade runs. 52, 54, 53 and 35 are the MIDP key
	 * codes for 4, 6, 5 and pound; -21 opens gameplay screen 4 on the board and screen 5 in
	 * playback.
	 */
	public void onKey(int keyId) {
		if (phase == MODE_0 || phase == MODE_1 || phase == MODE_2 || phase == MODE_3) {
			if (flashing || introPlaying || fading) return;
			if (keyId == 52) {
				onLeft();
			} else if (keyId == 54) {
				onRight();
			} else if (keyId == 53) {
				onSelect();
			} else if (keyId == -21) {
				game.getGameplayScreen().open(4);
			} else if (keyId == 35) {
				onCancel();
			}
		} else if (phase == MODE_4 && keyId == -21) {
			game.getGameplayScreen().open(5);
		}
	}

	/**
	 * While placing, the current cell is freed and the code jumps to the nearest empty cell to the
	 * left in the same row, skipping locked columns; when there is none, the code goes back in
	 * place.
	 */
	private void onLeft() {
		if (phase == MODE_0) {
			selectKind(selectedKind - 1);
		} else if (phase == MODE_1) {
			selectUnit(selectedIndex - 1);
		} else if (phase == MODE_2 || phase == MODE_3) {
			int prevCol = cursorCol;
			gridCells[cursorRow][cursorCol] = 12;
			while (prevCol > 0) {
				if (gridCells[cursorRow][--prevCol] != 12) continue;
				cursorCol = prevCol;
				break;
			}
			gridCells[cursorRow][cursorCol] = pendingCode;
		}
	}

	/**
	 * Mirror of onLeft; the search stops at column 3, the last placeable one.
	 */
	private void onRight() {
		if (phase == MODE_0) {
			selectKind(selectedKind + 1);
		} else if (phase == MODE_1) {
			selectUnit(selectedIndex + 1);
		} else if (phase == MODE_2 || phase == MODE_3) {
			int nextCol = cursorCol;
			gridCells[cursorRow][cursorCol] = 12;
			while (nextCol < 3) {
				if (gridCells[cursorRow][++nextCol] != 12) continue;
				cursorCol = nextCol;
				break;
			}
			gridCells[cursorRow][cursorCol] = pendingCode;
		}
	}

	private void onSelect() {
		int i;
		if (phase == MODE_2 || phase == MODE_3) {
			// Codes 27 and 28 fit only on columns whose current bottom icon is 10 or 11; entry
			// cursorCol + 4 is drawn above board column cursorCol.
			if (pendingCode == 27) {
				if (bottomRowIcons[cursorCol + 4] != 10) {
					return;
				}
			} else if (pendingCode == 28) {
				if (bottomRowIcons[cursorCol + 4] != 11) {
					return;
				}
			}
			// Locks the column in every row, then writes the code back over the lock in its own
			// row; the fourth placement starts playback.
			for (i = 0; i < 4; ++i) {
				gridCells[i][cursorCol] = 13;
			}
			gridCells[cursorRow][cursorCol] = pendingCode;
			++turn;
			if (phase == MODE_3) {
				startFade();
			}
			setPhase(MODE_0);
			if (turn == 4) {
				startBattle();
			}
		} else if (phase == MODE_0) {
			// Categories 0 and 1 open the weapon or skill menu; 2 to 5 pick codes 26, 25, 28 and
			// 27 and go straight to placement.
			switch (selectedKind) {
			case 0: {
				startFade();
				selectedIndex = 0;
				setPhase(MODE_1);
				return;
			}
			case 1: {
				startFade();
				selectedIndex = 0;
				setPhase(MODE_1);
				return;
			}
			case 3: {
				pendingCode = 25;
				break;
			}
			case 5: {
				pendingCode = 27;
				break;
			}
			case 4: {
				pendingCode = 28;
				break;
			}
			case 2: {
				pendingCode = 26;
			}
			}
			// The new code starts at the first empty cell of row turn, the current planning step.
			for (i = 0; i < 4; ++i) {
				if (gridCells[turn][i] != 12) continue;
				cursorCol = i;
				break;
			}
			cursorRow = turn;
			gridCells[cursorRow][cursorCol] = pendingCode;
			setPhase(MODE_2);
		} else if (phase == MODE_1) {
			int cost;
			// A weapon is refused when it is already placed or costs more than gold. Otherwise it
			// stores the step in its marker, becomes code 14 plus its level, and is paid at once.
			if (selectedKind == 0) {
				if (playerArmy.getWeapon(selectedIndex).getValue(0) != -1) {
					return;
				}
				cost = playerArmy.getWeapon(selectedIndex).getCost();
				if (cost > gold) {
					return;
				}
				playerArmy.getWeapon(selectedIndex).setValue(0, turn);
				switch (playerArmy.getWeapon(selectedIndex).getLevel()) {
				case 0: {
					pendingCode = 14;
					break;
				}
				case 1: {
					pendingCode = 15;
					break;
				}
				case 2: {
					pendingCode = 16;
					break;
				}
				case 3: {
					pendingCode = 17;
					break;
				}
				case 4: {
					pendingCode = 18;
					break;
				}
				case 5: {
					pendingCode = 19;
					break;
				}
				case 6: {
					pendingCode = 20;
					break;
				}
				case 7: {
					pendingCode = 21;
				}
				}
				for (i = 0; i < 4; ++i) {
					if (gridCells[turn][i] != 12) continue;
					cursorCol = i;
					break;
				}
				cursorRow = turn;
				gridCells[cursorRow][cursorCol] = pendingCode;
				gold -= cost;
				setPhase(MODE_3);
			} else if (selectedKind == 1) {
				if (playerArmy.getSkill(selectedIndex).getSlot(0) != -1) {
					return;
				}
				cost = playerArmy.getSkill(selectedIndex).getHealthCap();
				if (cost > gold) {
					return;
				}
				playerArmy.getSkill(selectedIndex).setSlot(0, turn);
				switch (playerArmy.getSkill(selectedIndex).getLevel()) {
				case 0: {
					pendingCode = 22;
					break;
				}
				case 1: {
					pendingCode = 23;
					break;
				}
				case 2: {
					pendingCode = 24;
				}
				}
				for (i = 0; i < 4; ++i) {
					if (gridCells[turn][i] != 12) continue;
					cursorCol = i;
					break;
				}
				cursorRow = turn;
				gridCells[cursorRow][cursorCol] = pendingCode;
				gold -= cost;
				setPhase(MODE_3);
			}
		}
	}

	/**
	 * Steps back one phase, and in MODE_0 undoes the previous step. It then clears the first
	 * placed cell of row turn: every weapon or skill marked with that step is refunded and reset
	 * to -1, and the cell's column is unlocked in all rows.
	 */
	private void onCancel() {
		if (phase == MODE_4) {
			return;
		}
		if (phase == MODE_0) {
			if (turn == 0) return;
			--turn;
		} else if (phase == MODE_1) {
			setPhase(MODE_0);
			startFade();
		} else if (phase == MODE_2) {
			setPhase(MODE_0);
		} else if (phase == MODE_3) {
			setPhase(MODE_1);
		}
		int i = 0;
		while (i < 4) {
			int k;
			if (gridCells[turn][i] == 12 || gridCells[turn][i] == 13) {
				++i;
				continue;
			}
			for (k = 0; k < 4; ++k) {
				if (playerArmy.getWeapon(k).getValue(0) != turn) continue;
				gold += playerArmy.getWeapon(k).getCost();
				playerArmy.getWeapon(k).setValue(0, -1);
			}
			for (k = 0; k < 3; ++k) {
				if (playerArmy.getSkill(k).getSlot(0) != turn) continue;
				gold += playerArmy.getSkill(k).getHealthCap();
				playerArmy.getSkill(k).setSlot(0, -1);
			}
			for (k = 0; k < 4; ++k) {
				gridCells[k][i] = 12;
			}
			return;
		}
		return;
	}

	private void startFade() {
		fadeElapsed = 0L;
		fading = true;
	}

	/**
	 * The argument is the new index, wrapped into 0 to 5: moving left from 0 gives (6 + -1 % 6) %
	 * 6 = 5. A flash starts either way.
	 */
	private void selectKind(int delta) {
		if (delta < 0) {
			selectedKind = (6 + delta % 6) % 6;
		} else {
			selectedKind = delta % 6;
		}
		flashing = true;
	}

	/**
	 * Wraps the new index into the item count, 4 weapons or 3 skills (1 otherwise), and starts a
	 * flash.
	 */
	private void selectUnit(int delta) {
		int total = 1;
		if (selectedKind == 0) {
			total = 4;
		} else if (selectedKind == 1) {
			total = 3;
		}
		if (delta < 0) {
			selectedIndex = (total + delta % total) % total;
		} else {
			selectedIndex = delta % total;
		}
		flashing = true;
	}

	/**
	 * Every phase change also resets the engine's map loader.
	 */
	public void setPhase(int phaseCode) {
		game.getEngine().getMapLoader().reset();
		phase = phaseCode;
	}
}
