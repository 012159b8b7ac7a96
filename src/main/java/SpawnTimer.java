/**
 * Moves an entity in four directions from digit keys and, while it moves over tile type 5, now and
 * then raises event 21. Its saved state holds only facing and position.
 */
public class SpawnTimer extends Entity {
    private static final int SPAWN_PERIOD = 260;   // Период проверки

    private int spawnTimer;

    public SpawnTimer() {
        frame = 1;// Выбор состояния
        setFrame(1);
        setSpeed(10);  // Скорость передвижения
    }

    public void tick(long elapsed) {
        super.tick(elapsed);// elapsed - изменение между кадрами
        if (isMoving()) { // Обновляем позицию если двигается
            // The * 1000L / 1000L cancels, so the distance is speed times elapsed: at speed 10 and
            // 50 ms this gives advance(500).
            advance((int) (getSpeed() * elapsed * 1000L / 1000L));
            spawnTimer -= elapsed;
            // Checks run every 260 ms of moving time; two 50% rolls give a 25% chance per check on
            // tile 5.
            if (spawnTimer < 0) {
                spawnTimer = SPAWN_PERIOD;
                // Случайное событие на клетке типа 5
                if (GameEngine.randomInt(100) < 50) {
                    if (getMap().layers[0].getTile
                            (getX() / cellWidth, getY() / cellHeight) == 5) {
                            if (GameEngine.randomInt(100) < 50) {
                                getMap().getOwner().getSettings().onEvent(
                                        21);
                            }
                    }
                }
            }
        }
    }

    /**
     * '2', '8', '4' and '6' set facing 2, 6, 4 and 0 and start moving; any other key stops the
     * entity.
     */
    public void onKey(int key) {// Каждый нажатый кей
        if (key == '2') {
            setFacing(2);
            startMove();
        } else if (key == '8') {
            setFacing(6);
            startMove();
        } else if (key == '4') {
            setFacing(4);
            startMove();
        } else if (key == '6') {
            setFacing(0);
            startMove();
        } else {
            stopMove();
        }
    }

    /**
     * Accepts only actions -1, 0, 2, 3 and 4.
     */
    public boolean isValidAction(int key) {
        return key == -1 || key == 0 || key == 2 || key == 3
                || key == 4;
    }

    @Override // *************************SAVING****************************
    public int getSaveSize() {
        return 5;
    }

    @Override
    public void writeState(byte[] data, int offset) {
        // Five bytes: facing first, then x and y each as high and low bytes, the order readState()
        // expects.
        data[offset + 0] = (byte) getFacing();
        data[offset + 1] = (byte) (getX() / 256);
        data[offset + 2] = (byte) (getX() % 256);
        data[offset + 3] = (byte) (getY() / 256);
        data[offset + 4] = (byte) (getY() % 256);
    }

    @Override
    public void readState(byte[] data, int offset) {
        setFacing(GameEngine.toUnsigned(data[offset + 0]));
        setPosition(
                GameEngine.readUnsignedShort(data[offset + 1], data[offset + 2]),
                GameEngine.readUnsignedShort(data[offset + 3], data[offset + 4]));
    }

}
