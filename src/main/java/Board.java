/**
 * A PlayerUnit pinned to animation 6 and frame 10; setLevel reapplies both after super.setLevel,
 * and clearFrames clears its path.
 */
public class Board extends PlayerUnit {
    public Board() {
        this.frame = 10;
        this.animId = 6;
    }

    public void setWaypoints(int[][] wp) {
        int[][] path = (int[][]) null;
    }

    public void setLevel(int index) {
        super.setLevel(index);

        animId = 6;
        frame = 10;
    }

    public void clearFrames() {
        clearPath();
    }
}
