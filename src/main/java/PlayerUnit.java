/*
 * Models a player-controlled unit on the map. Per-level tables set its speed, health, mana, ammo,
 * weapon caps and inventory limit, and setLevel() reclamps the current stats whenever the level
 * changes. tick() either steers along a waypoint list in manual mode or ages the inventory when
 * the game day changes, then ramps energy, moves by speed scaled by energy, shifts the six-point
 * trail and runs the timed health, mana and popup animations. pushBack(), pushForward(),
 * restoreMp() and drainMp() change stats and start those animations, which paint() draws as bars
 * over the unit. writeState() and readState() share one fixed byte layout.
 */
import javax.microedition.lcdui.Graphics;

// Игровой объект: актуальные параметры юнита
public class PlayerUnit extends Entity {
    public static final int STATE_IDLE = 0;// Состояние
    public static final int STATE_MOVE = 1;// Состояние
    public static final int STATE_ATTACK = 2;// Состояние
    public static final int DIR_UP = 0;
    public static final int DIR_UP_RIGHT = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_DOWN_RIGHT = 3;
    public static final int DIR_DOWN = 4;
    public static final int DIR_DOWN_LEFT = 5;
    public static final int SLOT_PRIMARY = 0; // Слот 1
    public static final int SLOT_SECONDARY = 1; // Слот 2
    private static final int SKILL_LIMIT = 10; // Лимит
    private static final int TRAIL_LENGTH = 6; // Количество
    private static final int PERCENT = 100; // Проценты
    private static final int MILLIS_PER_UNIT = 1000; // Миллис на единицу
    private static final int WEAPON_COUNT = 4;// Количество улучшений
    private static final int ADJACENT_RANGE = 16;// Соседняя зона
    private static final long POPUP_DURATION_MS = 2000L;   // Длительность
    private static final long HP_ANIM_BASE_MS = 2500L; // анимации
    private static final long MP_ANIM_BASE_MS = 2500L; // анимации
    private static final int HAZARD_INTERVAL = 234; // Интервал
    private static final int HEAL_INTERVAL = 10; // Интервал
    /**
     * Counts down only while moving outside manual mode; once below zero it rolls the tile event
     * and restarts at HAZARD_INTERVAL.
     */
    private int hazardTimer; // Таймер проверки клетки под юнитом
    private boolean active; // Активен (урон вдвое меньше)
    /**
     * Holds -1 until the first checkLevelChange() call, which then only records the current day.
     */
    private int lastPhase; // Последнее значение времени сцены
    private int actionCooldown = 0; // Задержка перед следующим поворотом
    /**
     * Energy scales movement linearly, so a unit starting from rest needs 1000 ms of moving to
     * reach full speed; reset() sets it to -1, which the next tick clamps back to 0 while stopped.
     */
    private int energy; // Разгон (0..1000)
    private int[][] trail; // Массив координат трейла
    private int trailTimer; // Таймер трейла
    private Monster controller; // Ссылка на контроллер
    private Upgrade[] weapons; // Улучшения
    private Level[] skills; // Навыки
    private ResourceStock inventory; // Инвентарь
    private int level; // Уровень
    /**
     * Holds whole units times 1000; setHp() only stores multiples of 1000.
     */
    private int hpMilli; // Здоровье в тысячных
    private int mpMilli; // Мана в тысячных
    private int ammo; // Боеприпасы
    private boolean manualMode; // Ручной режим
    private int[][] waypoints; // Контрольные точки
    private int waypointIndex; // Индекс текущей точки
    private int heading; // Нужное направление
    private long turnElapsed; // Время анимации шкалы здоровья
    private boolean turning; // Идёт анимация шкалы здоровья
    private int hpBefore; // Здоровье до изменения
    private int hpSnapshot; // Здоровье после изменения
    private int hitRange; // Масштаб анимации здоровья
    private int hpDisplayDelta; // Смещение шкалы здоровья
    private int popupValue; // Всплывающий текст
    private long mpElapsed; // Время анимации шкалы маны
    private boolean mpAnimating; // Идёт анимация шкалы маны
    private int mpBefore; // Мана до изменения
    private int mpAfter; // Мана после изменения
    private int mpRange; // Масштаб анимации маны
    private int mpDisplayDelta; // Смещение шкалы маны
    private long popupElapsed; // Время показа всплывающего текста
    private boolean popupShowing; // Всплывающий текст показан
    // Задержка перед следующим поворотом
    private static int[] cooldownTable = {
            340, 330, 320, 310, 300, 290
    };
    // Индексы названий уровней в таблице строк
    private static int[] nameTextIds = {
            62, 63, 64, 65, 66, 67
    };
    // Спрайт по уровню
    private static int[] spriteFrames = {
            0, 1, 2, 3, 100, 101
    };
    // Скорость зависит от уровня
    private static int[] levelTextTable = {
            30, 31, 32, 33, 34, 35
    };
    // Базовое количество маны
    private static int[] mpBaseTable = {
            13, 20, 34, 50, 70, 100
    };
    // Максимальное здоровье по уровню
    private static int[] hpTable = {
            4000, 6200, 9140, 14000, 21000, 31500
    };
    // Предельный уровень улучшений
    private static int[] weaponLevelCap = {
            3, 4, 6, 9, 12, 16
    };
    // Броня
    private static int[] armorTable = {
            1, 1, 1, 1, 1, 1
    };
    // Максимум боеприпасов
    private static int[] ammoTable = {
            9, 16, 25, 42, 61, 94
    };
    // Опыт до следующего уровня
    private static int[] nextLevelXpTable = {
            1200, 5800, 12600, 25000, 70000, 185000
    };
    // Общий лимит инвентаря
    private static int[] coinCapTable = {
            20, 40, 60, 80, 100, 120
    };

    public PlayerUnit() { // Старт юнита
        setFacing(DIR_RIGHT);// Направление движения
        energy = 0; // Разгон
        frame = STATE_IDLE;// Начальное состояние по умолчанию
        setFrame(frame);   // Применяем это состояние к отображению
        // Инициализация массива трейла
        trail = new int[TRAIL_LENGTH][3];
        trailTimer = 0; // Таймер трейла ставится на 0
        // Each trail point holds x, y and facing; all six start equal to the current position and
        // facing.
        for (int idx = 0; idx < trail.length; idx++) { // Все элементы - текущая позиция
            trail[idx][0] = getX();
            trail[idx][1] = getY();
            trail[idx][2] = getFacing();
        }
        // Создание улучшений
        weapons = new Upgrade[4];
        weapons[0] = new Upgrade(this, 1);
        weapons[1] = new Upgrade(this, 2);
        weapons[2] = new Upgrade(this, 1);
        weapons[3] = new Upgrade(this, DIR_UP);
        // Начальные уровни улучшений
        weapons[SLOT_PRIMARY].setLevel(2);
        weapons[SLOT_SECONDARY].setLevel(1);
        weapons[2].setLevel(1);
        weapons[3].setLevel(10);
        // Создание навыков
        skills = new Level[3];
        for (int i = 0; i < skills.length; i++) {
            skills[i] = new Level(this, i);
        }
        // Создание инвентаря со стартовыми запасами
        inventory = new ResourceStock(this);
        inventory.setAmount(0, 2);
        inventory.setAmount(1, 2);
        inventory.setAmount(2, 2);
        // Установка стартового уровня
        setLevel(0);// Первый уровень
        setAmmo(getMaxAmmo(
        ) * 60 / 100); // Первоначальный запас (60%) от общей ёмкости
        lastPhase = -1; // Время сцены ещё не считано
        // Изначально юнит неактивен
        active = false;
    }

    /**
     * '2' starts and '8' stops movement, '4' calls turnRight() and '6' turnLeft(); any other key
     * is ignored.
     */
    public void handleKey(int key) { // Управление юнитом
        if (key == '2') {
            startMove();
        } else if (key == '8') {
            stopMove();
        } else if (key == '4') {
            turnRight();
        } else if (key == '6') {
            turnLeft();
        }
    }

    public boolean isActive() {return active;}

    public void setActive(boolean value) {active = value;}

    /**
     * Facing steps through 0..7 by +1 with wraparound. A turn is refused while the cooldown runs
     * or while energy is not positive, so a fully stopped unit cannot turn; at level 0 the next
     * turn waits 340 ms of ticks.
     */
    public void turnRight() { // Поворот направо
        if (this.actionCooldown <= 0 && energy > 0) {
            setFacing((this.getFacing() + 1) % 8);
            actionCooldown = cooldownTable[level];
        }
    }

    /**
     * Mirror of turnRight(): facing steps by -1, and 0 wraps to 7.
     */
    public void turnLeft() { // Поворот налево
        if (this.actionCooldown <= 0 && energy > 0) {
            setFacing(this.getFacing() - 1 < 0 ? 7 : this.getFacing() - 1);
            actionCooldown = cooldownTable[level];
        }
    }

    /**
     * Returns 0 when turns remain and inventory slot 2 is non-empty, 1 when turns remain but slot
     * 2 is empty, and 2 when turnsRemaining() is zero or less.
     */
    public int getStateCode() {
        if (getAmmoCount() > 0) {
            if (getInventory().getAmount(2) > 0) {
                return STATE_IDLE;
            } else {
                return STATE_MOVE;
            }
        }
        return STATE_ATTACK;
    }

    public void tick(long elapsed) {
        super.tick(elapsed);
        if (manualMode) {   // Движение по контрольным точкам
            if (waypoints != null) {
                int curX = getX();
                int curY = getY();
                int targetX = waypoints[waypointIndex][0];
                int targetY = waypoints[waypointIndex][1];
                // Within 16 pixels on both axes the current waypoint counts as reached; after the
                // last one the list is cleared, speed drops to 5 and the rest of the tick is
                // skipped.
                if (Math.abs(targetX - curX) < ADJACENT_RANGE
                        && Math.abs(targetY - curY) < ADJACENT_RANGE) {
                    waypointIndex++;
                    if (waypointIndex >= waypoints.length) {
                        super.tick(elapsed);

                        waypoints = null;
                        setSpeed(5);
                        return;
                    } else {
                        targetX = waypoints[waypointIndex][0];
                        targetY = waypoints[waypointIndex][1];
                    }
                }
                // Direction is chosen on the 8-pixel grid, so positions in the same cell on an
                // axis count as level on that axis. Example: from cell (3,3) to (5,3) only x
                // grows, giving heading 0. If both cells match, heading keeps its previous value.
                int cellX0 = curX / 8;
                int cellY0 = curY / 8;
                int cellX1 = targetX / 8;
                int cellY1 = targetY / 8;
                if (cellX0 > cellX1 && cellY0 > cellY1) {
                    heading = DIR_DOWN_RIGHT;
                } else if (cellX0 > cellX1 && cellY0 < cellY1) {
                    heading = DIR_DOWN_LEFT;
                } else if (cellX0 < cellX1 && cellY0 > cellY1) {
                    heading = DIR_UP_RIGHT;
                } else if (cellX0 < cellX1 && cellY0 < cellY1) {
                    heading = 7;
                } else if (cellX0 > cellX1 && cellY0 == cellY1) {
                    heading = DIR_DOWN;
                } else if (cellX0 < cellX1 && cellY0 == cellY1) {
                    heading = DIR_UP;
                } else if (cellX0 == cellX1 && cellY0 > cellY1) {
                    heading = DIR_RIGHT;
                } else if (cellX0 == cellX1 && cellY0 < cellY1) {
                    heading = 6;
                }
                // Turns toward the heading along the shorter way round the 8-step ring, one step
                // per call, subject to the turn cooldown. Example: facing 1 with heading 7 gives a
                // difference of 6, which exceeds 3, so turnLeft() steps to 0 now and to 7 on a
                // later tick.
                int currentFacing = getFacing();
                if (heading != currentFacing) {
                    if (heading > currentFacing) {
                        if (heading - currentFacing <= 3) {
                            turnRight();
                        } else {
                            turnLeft();
                        }
                    } else if (heading < currentFacing) {
                        if (currentFacing - heading <= 3) {
                            turnLeft();
                        } else {
                            turnRight();
                        }
                    }
                }
            }
        } else {
            // Outside manual mode the inventory ages once per change of game day.
            checkLevelChange();
        }
        // Energy grows by elapsed milliseconds while moving, capped at 1000, and falls the same
        // way while stopped, floored at 0. The move that follows equals speed * elapsed * energy /
        // 1000: at speed 30 and 50 ms, full energy gives advance(1500) and half energy gives 750.
        if (isMoving()) { // Двигается
            energy += elapsed;
            if (energy > MILLIS_PER_UNIT) {
                energy = MILLIS_PER_UNIT;
            }
        } else { // Стоит
            energy -= elapsed;
            if (energy < 0) {
                energy = 0;
            }
        }
        // Передвижение
        advance((int) ((getSpeed() * elapsed * 1000L) * (long) energy
                / (long) (1000 * MILLIS_PER_UNIT)));

        // The cooldown may go negative; the turn methods only check that it is at most zero.
        if (actionCooldown > 0) {
            actionCooldown -= elapsed;
        }
        // Работа таймера хвоста
        trailTimer -= elapsed;
        // A new trail point is taken every 100 ms, so the six points cover about the last 600 ms
        // of movement.
        if (trailTimer <= 0) {
            shiftTrail();
        }
        if (turning) { // Анимация шкалы здоровья
            turnElapsed += elapsed;
            // Время анимации пропорционально изменению HP
            int hpDelta = hpBefore - hpSnapshot; // Изменение здоровья
            // The duration scales with the share of maximum health that changed: at level 0
            // (hitRange 4,000,000) a 400-point hit is 400,000 thousandths, giving 2500 * 400000 /
            // 4000000 = 250 ms. A zero change yields duration 0 and ends at once, so the division
            // below never sees zero.
            long hpDuration = HP_ANIM_BASE_MS * //  Длительность анимации шкалы HP
                    Math.abs(hpDelta) / (long) hitRange;
            if (turnElapsed >= hpDuration) {
                turnElapsed = 0;
                turning = false;
                hpDisplayDelta = 0;
            } else {
                // hpDisplayDelta shrinks linearly from the full change to 0, so the bar slides
                // from the old value to the new one.
                hpDisplayDelta = (int) (hpDelta - hpDelta * turnElapsed / hpDuration);
            }
        }
        if (mpAnimating) { // Анимация шкалы маны
            mpElapsed += elapsed;
            // Время анимации пропорционально изменению MP
            int mpDelta = mpBefore - mpAfter; // Изменение маны
            // Same timing rule as for health, scaled by maximum mana times 1000.
            long mpDuration = MP_ANIM_BASE_MS * // Длительность анимации шкалы MP
                    Math.abs(mpDelta) / (long) mpRange;
            if (mpElapsed >= mpDuration) {
                mpElapsed = 0;
                mpAnimating = false;
                mpDisplayDelta = 0;
            } else {
                mpDisplayDelta = (int) (mpDelta - mpDelta * mpElapsed / mpDuration);
            }
        }
        if (popupShowing) { // Всплывающий текст
            popupElapsed += elapsed;
            if (popupElapsed >= POPUP_DURATION_MS) {
                popupShowing = false;
                popupElapsed = 0;
            }
        }
        if (!manualMode) {
            // Случайные события в зависимости от клетки под юнитом
            if (isMoving()) {
                hazardTimer -= elapsed;
            }
            // A check runs every 234 ms of moving time, and only half of the checks look at the
            // tile under the unit. Tile 3 therefore fires event 19 with chance 0.5 * 0.25 = 12.5%,
            // and tile 4 fires event 0 with chance 25%.
            if (hazardTimer < 0) {
                hazardTimer = HAZARD_INTERVAL;
                if (GameEngine.randomInt(PERCENT) < 50) {
                    int tile = getMap().layers[0].getTile(
                            getX() / cellWidth, getY() / cellHeight);
                    if (tile == 3 && GameEngine.randomInt(PERCENT) < 25) {
                        getMap().getOwner().getSettings().onEvent(19);
                    } else if (tile == 4 && GameEngine.randomInt(PERCENT) < 50) {
                        getMap().getOwner().getSettings().onEvent(0);
                    }
                }
            }
        }
    }

    public void reset() {    // Остановка и сброс разгона
        stopMove();
        energy = -1;
    }

    /**
     * The oldest point sits at index 0 and is dropped; the newest is written at the end.
     */
    private void shiftTrail() {     // Сдвиг следа
        // Сдвиг всех ячеек влево, последней добавляется новая ячейка
        for (int idx = 0; idx < trail.length - 1; idx++) {
            trail[idx][0] = trail[idx + 1][0];
            trail[idx][1] = trail[idx + 1][1];
            trail[idx][2] = trail[idx + 1][2];
        }
        // Новый таймер перерисовки, больше - медленее.
        trailTimer = 100;
        // Добавление в последнюю ячейку новых данных
        trail[trail.length - 1][0] = getX();
        trail[trail.length - 1][1] = getY();
        trail[trail.length - 1][2] = getFacing();
    }

    /**
     * Speed 10 applies only if manual mode is already on; walking always restarts from the first
     * point.
     */
    public void setWaypoints(int[][] points) {
        this.waypoints = points;
        if (isManualMode()) {
            setSpeed(10);
        }
        waypointIndex = 0;
    }

    public boolean isDead() {
        return getHp() <= 0;
    }

    public boolean hasWaypoints() {
        return waypoints != null;
    }

    public void paint(Graphics graphics) {
        BitmapFont font = getMap().getOwner().getCamera();
        // Trail sprites (sprite 4, one frame per stored facing) are drawn under the unit while
        // energy is positive; the manual-mode marker below is drawn only for the settings' main
        // army.
        if (energy > 0) {
            int textW = font.getFontWidth(4);
            int textH = font.getFontHeight(4);
            for (int idx = 0; idx < trail.length; idx++) {
                font.drawSprite(graphics,
                        Entity.offsetX + trail[idx][0] - textW / 2,
                        Entity.offsetY + trail[idx][1] - textH / 2,
                        4, trail[idx][2]);
            }
        }
        if (manualMode && getMap().getOwner().getSettings().getMainArmy() == this) {
            int textW = font.getFontWidth(8);
            int textH = font.getFontHeight(8);
            font.drawSprite(graphics,
                    Entity.offsetX + getX() - textW / 2,
                    Entity.offsetY + getY() - textH / 2,
                    8, 6);
        }
        super.paint(graphics);
        if (manualMode) {
            int screenX = Entity.offsetX + getX();
            int screenY = Entity.offsetY + getY();
            graphics.setColor(0x7C7B89);
            graphics.fillRect(screenX - 27, screenY - 35, 16, 16);
            graphics.setColor(0xEB0000);
            graphics.fillRect(screenX - 8, screenY - 35, 35, 3);
            graphics.fillRect(screenX - 8, screenY - 31, 35, 3);
            // Bars are 35 pixels wide, and the display delta adds the part of the change still
            // being animated. Example: max 4000 with hp 3600 just after a 400 hit gives 35 *
            // 4,000,000 / 4,000,000 = 35, shrinking to 31 as the delta runs out.
            long hpNow = getHp() * 1000 + hpDisplayDelta;
            long hpMax = getMaxHp() * 1000;
            graphics.setColor(0x00D881);
            graphics.fillRect(screenX - 8, screenY - 35,
                    (int) (35L * hpNow / hpMax), 3);
            long mpNow = getMp() * 1000 + mpDisplayDelta;
            long mpMax = getMaxMp() * 1000;
            graphics.setColor(0xFFFF00);
            graphics.fillRect(screenX - 8, screenY - 31,
                    (int) (35L * mpNow / mpMax), 3);
            graphics.setColor(0);
            graphics.drawRoundRect(screenX - 28, screenY - 36, 16, 16, 2, 2);
            graphics.setColor(0);
            graphics.drawRoundRect(screenX - 9, screenY - 36, 35, 3, 2, 2);
            graphics.drawRoundRect(screenX - 9, screenY - 32, 35, 3, 2, 2);
            // The popup shows the last signed amount, centred 47 pixels above the unit, until
            // POPUP_DURATION_MS has passed.
            if (popupShowing) {
                String popupText = "" + popupValue;
                font.drawString(graphics,
                        screenX - font.stringWidth(popupText) / 2,
                        screenY - 47,
                        popupText);
            }
        }
    }

    public void pushBack(int amount) {
        // Damage varies by a percentage from GameEngine.randomRange(-10, 10) and is halved while
        // active. Example: amount 200 with roll 5 gives 200 + 10 = 210, or 105 when active.
        // hpBefore and hpSnapshot bracket the change in thousandths so that the bar animation
        // starts from the old value.
        int delta = amount + amount * GameEngine.randomRange(-10, 10) / 100;
        if (isActive()) {
            delta /= 2;
        }
        hpBefore = hpMilli;
        addHp(-delta);
        hpSnapshot = hpMilli;
        hitRange = getMaxHp() * 1000;
        showPopup(-delta);
    }

    /**
     * Healing is applied as given, with no variance or halving, and the popup shows the positive
     * amount.
     */
    public void pushForward(int amount) {
        hpBefore = hpMilli;
        addHp(amount);
        hpSnapshot = hpMilli;
        hitRange = getMaxHp() * 1000;
        showPopup(amount);
    }

    /**
     * Unlike health changes, mana changes animate the bar without showing a popup.
     */
    public void restoreMp(int amount) {
        mpBefore = mpMilli;
        addMp(amount);
        mpAfter = mpMilli;
        mpRange = getMaxMp() * MILLIS_PER_UNIT;
        startMpAnimation(amount);
    }

    public void drainMp(int amount) {
        mpBefore = mpMilli;
        addMp(-amount);
        mpAfter = mpMilli;
        mpRange = getMaxMp() * MILLIS_PER_UNIT;
        startMpAnimation(-amount);
    }

    /**
     * Also restarts the health bar animation from the hpBefore/hpSnapshot pair, so callers must
     * set those first, as pushBack() and pushForward() do.
     */
    public void showPopup(int value) {
        popupValue = value;
        popupElapsed = 0;
        popupShowing = true;
        turnElapsed = 0;
        turning = true;
        hpDisplayDelta = hpBefore - hpSnapshot;
    }

    public void startMpAnimation(int value) {
        mpElapsed = 0;
        mpAnimating = true;
        mpDisplayDelta = mpBefore - mpAfter;
    }

    /**
     * Accepts only actions 1, 2, -1 and 5.
     */
    public boolean isValidAction(int action) {
        return action == 1 || action == 2 || action == -1 || action == 5;
    }

    /**
     * Turning the mode off calls setLevel(getLevel()), which replaces the manual speed 10 with the
     * level's speed and reclamps the stats.
     */
    public void setManualMode(boolean value) {
        // in manual mode the unit walks its waypoints
        if (value) {
            setSpeed(10);
            startMove();
        } else {
            setLevel(getLevel());
            stopMove();
        }
        manualMode = value;
    }

    public boolean isManualMode() {
        return manualMode;
    }

    /**
     * Moving the unit directly resets every trail point, so no trail is drawn across the jump.
     */
    public void setPosX(int x) {
        for (int idx = 0; idx < trail.length; idx++) {
            trail[idx][0] = x;
        }
        super.setPosX(x);
    }

    public void setPosY(int y) {
        for (int idx = 0; idx < trail.length; idx++) {
            trail[idx][1] = y;
        }
        super.setPosY(y);
    }

    public Upgrade getWeapon(int index) {
        return weapons[index];
    }

    public Level getSkill(int index) {
        return skills[index];
    }

    /**
     * Sprite and speed come from the per-level tables, and clampStats() then trims current values
     * above the new level's maxima; valid levels are 0..5.
     */
    public void setLevel(int newLevel) {
        animId = spriteFrames[newLevel];
        setSpeed(levelTextTable[newLevel]);
        level = newLevel;
        clampStats();
    }

    public int getLevel() {return level;}

    /**
     * Links both ways: the monster gets this unit as its owner.
     */
    public void setController(Monster monster) {
        controller = monster;
        monster.setOwner(this);
    }

    public Monster getController() {return controller;}

    public int getNextLevelXp() {
        return nextLevelXpTable[level];
    }

    public int getSlotCap() {
        return coinCapTable[level];
    }

    /**
     * Counts turns from the inventory, not from the ammo field.
     */
    public int getAmmoCount() {
        return inventory.turnsRemaining();
    }

    /**
     * The first call only records the day; after that, inventory.decay() runs once whenever the
     * day differs from the last one seen.
     */
    public void checkLevelChange() {
        int currentTurn = getMap().getOwner().getProgress().getDay();
        if (lastPhase == -1) {
            lastPhase = currentTurn;
        }
        if (currentTurn != lastPhase) {
            inventory.decay();
            lastPhase = currentTurn;
        }
    }

    public void addAmmo(int amount) {
        setAmmo(getAmmo() + amount);
    }

    public void setAmmo(int value) {
        // Clamped to 0..getMaxAmmo(); writeState() stores it in one byte, which the largest cap of
        // 94 fits.
        ammo = Math.max(0, Math.min(value, getMaxAmmo()));
    }

    public int getAmmo() {
        return ammo;
    }

    public int getMaxAmmo() {
        return ammoTable[level];
    }

    public void addHp(int amount) {
        setHp(getHp() + amount);
    }

    public void setHp(int value) {
        // Takes whole units, clamps them to 0..max and stores thousandths, so 4500 at level 0
        // becomes 4,000,000.
        hpMilli = Math.max(0, Math.min(value, getMaxHp())) * MILLIS_PER_UNIT;
    }

    public int getHp() {
        return hpMilli / MILLIS_PER_UNIT;
    }

    public int getMaxHp() {
        return hpTable[level];
    }

    public void addMp(int amount) {
        setMp(getMp() + amount);
    }

    public void setMp(int value) {
        mpMilli = Math.max(0, Math.min(value, getMaxMp())) * MILLIS_PER_UNIT;
    }

    public int getMp() {
        return mpMilli / MILLIS_PER_UNIT;
    }

    public int getMaxMp() {
        // Level 0 gives 13 * 19 / 4 = 61; level 5 gives 475.
        return getMpBase() * 19 / 4;
    }

    public int getMpBase() {
        return mpBaseTable[level];
    }

    /**
     * Power scales the level's mana by how full the ammo is: level 0 with 5 of 9 ammo gives 61 * 5
     * / 9 / 4 = 8. It is doubled while the controller is retreating, never drops below 1, and
     * needs a controller to be set.
     */
    public int getAttackPower() {
        if (ammo <= 0) {
            return 1;
        }
        int power = mpForLevel(level) * ammo / ammoTable[level] / 4;
        if (controller.isRetreating()) {
            return Math.max(1, power * 2);
        }
        return Math.max(1, power);
    }

    public int getWeaponLevelCap() {
        return weaponLevelCap[level];
    }

    public int getArmor() {
        return armorTable[level];
    }

    public static int hpForLevel(int index) {
        return hpTable[index];
    }

    public static int mpForLevel(int index) {
        return mpBaseTable[index] * 19 / 4;
    }

    public static int mpBaseForLevel(int index) {
        return mpBaseTable[index];
    }

    /**
     * A true flag gives a tenth of the level's mana and false a twentieth, so level 0 yields 6 or
     * 3.
     */
    public static int rewardForLevel(int index, boolean flag) {
        if (flag) {
            return mpForLevel(index) / 10;
        } else {
            return mpForLevel(index) / 20;
        }
    }

    public ResourceStock getInventory() {
        return inventory;
    }

    public String getDisplayName() {
        if (getMap() != null) {
            return getMap().getOwner().getEngine().getStringTable().getText(
            nameTextIds[level]);
        }
        return "";
    }

    /**
     * Inventory slots 0..5 share one budget in index order: with cap 20 and amounts 15, 10 and 4,
     * the result is 15, 5 and 0.
     */
    private void clampStats() {
        setHp(Math.min(getHp(), getMaxHp()));
        setMp(Math.min(getMp(), getMaxMp()));
        setAmmo(Math.min(getAmmo(), getMaxAmmo()));
        for (int idx = 0; idx < WEAPON_COUNT; idx++) {
            Upgrade weapon = getWeapon(idx);
            weapon.setLevel(Math.min(weapon.getLevel(), getWeaponLevelCap()));
        }
        ResourceStock stock = getInventory();
        int budget = getSlotCap();
        for (int idx = 0; idx < 6; idx++) {
            int take = Math.min(stock.getAmount(idx), budget);
            budget -= take;
            stock.setAmount(idx, take);
        }
    }

    @Override
    public int getSaveSize() {
        // Seven header bytes, then the inventory, four weapon blocks sized by weapons[0], then the
        // controller; writeState() and readState() follow the same layout.
        return 7 + inventory.getDataSize()
                + weapons[0].getDataSize() * WEAPON_COUNT
                + controller.getSaveSize();
    }

    @Override
    public void writeState(byte[] data, int offset) {
        // Coordinates are split into high and low bytes, so x = 300 writes 1 and 44.
        data[offset + 0] = (byte) (getX() / 256);
        data[offset + 1] = (byte) (getX() % 256);
        data[offset + 2] = (byte) (getY() / 256);
        data[offset + 3] = (byte) (getY() % 256);
        data[offset + 4] = (byte) getFacing();
        data[offset + 5] = (byte) getLevel();
        data[offset + 6] = (byte) getAmmo();
        inventory.writeData(data, offset + 7);
        int weaponOffset = offset + 7 + inventory.getDataSize();
        int weaponSize = weapons[0].getDataSize();
        for (int idx = 0; idx < WEAPON_COUNT; idx++) {
            weapons[idx].writeData(data, weaponOffset + idx * weaponSize);
        }
        controller.writeState(data, weaponOffset + WEAPON_COUNT * weaponSize);
    }

    @Override
    public void readState(byte[] data, int offset) {
        setPosition(GameEngine.readUnsignedShort(data[offset + 0], data[offset + 1]),
                GameEngine.readUnsignedShort(data[offset + 2], data[offset + 3]));
        setFacing(GameEngine.toUnsigned(data[offset + 4]));
        // The level is restored before the ammo so that setAmmo() clamps against the loaded
        // level's maximum.
        setLevel(GameEngine.toUnsigned(data[offset + 5]));
        setAmmo(GameEngine.toUnsigned(data[offset + 6]));
        inventory.readData(data, offset + 7);
        int weaponOffset = offset + 7 + inventory.getDataSize();
        int weaponSize = weapons[0].getDataSize();
        for (int idx = 0; idx < WEAPON_COUNT; idx++) {
            weapons[idx].readData(data, weaponOffset + idx * weaponSize);
        }
        controller.readState(data, weaponOffset + WEAPON_COUNT * weaponSize);
        // A loaded unit starts stopped, with its energy cleared.
        reset();
    }

}
