/**
 * Class that represents the current scroll position in the viewport.
 */
class Camera
{
	/**
	 * Percentage of the smaller screen dimension kept as margin between the
	 * followed entity and the screen edge.
	 */
	public final static int edgePercent = 45;

	/**
	 * The game supplies the current WorldMap, whose size sets the scroll limits.
	 */
	private final SceneManager game;

	/**
	 * While animating is set, update ignores following.
	 */
	private boolean following, animating;
	private int scrollX, scrollY;
	private int viewWidth, viewHeight;
	private int startX, startY;
	private int targetX, targetY;
	private long duration, startTime;
	private Entity target;
	private int margin;

	public Camera(SceneManager game)
	{
		this.game = game;
		viewWidth = Display2.width;
		viewHeight = Display2.height;
		// The margin is the smaller of the two percentages. On a 240 by 320 display this gives
		// min(108, 144) = 108.
		margin = Math.min(
			Display2.width * edgePercent / 100,
			Display2.height * edgePercent / 100);
	}

	/**
	 * Set camera to move from the current location to the given location over
	 * the given number of milliseconds.
	 */
	public void moveTo(int x, int y, long ms, boolean relative)
	{
		// A running animation is never interrupted, so this call is dropped until the current one
		// finishes.
		if (animating)
			return;
		// Following stays off after the animation ends until it is switched back on.
		setFollowing(false);
		startX = scrollX;
		startY = scrollY;
		if (relative) {
			targetX = scrollX + x;
			targetY = scrollY + y;
		}
		else {
			targetX = x;
			targetY = y;
		}
		// With a zero duration the first update jumps straight to the target, because timeDiff < 0
		// is false.
		duration = ms;
		startTime = System.currentTimeMillis();
		setAnimating(true);
	}

	public void update(long time)
	{
		if (animating) {
			long timeDiff = System.currentTimeMillis() - startTime;
			if (timeDiff < duration) {
				// Linear interpolation computed in long arithmetic. Moving from 0 to 200 over 1000
				// ms gives 50 after 250 ms.
				setScrollX((int)(startX + (targetX - startX) * timeDiff / duration));
				setScrollY((int)(startY + (targetY - startY) * timeDiff / duration));
			}
			else {
				setScrollX(targetX);
				setScrollY(targetY);
				setAnimating(false);
			}
		}
		else if (following) {
			// Scrolls only when the target comes within margin of an edge, then places it exactly
			// margin from that edge. With margin 108 and localX 100, scrollX becomes posX - 108.
			int localX = target.posX - scrollX;
			int localY = target.posY - scrollY;
			if (localX < margin)
				setScrollX(target.posX - margin);
			else if (localX > viewWidth - margin)
				setScrollX(target.posX + margin - viewWidth);
			if (localY < margin)
				setScrollY(target.posY - margin);
			else if(localY > viewHeight - margin)
				setScrollY(target.posY + margin - viewHeight);
		}
	}

	public void setFollowing(boolean following)
	{
		this.following = following;
	}

	public boolean isFollowing()
	{
		return following;
	}

	public void setAnimating(boolean animating)
	{
		this.animating = animating;
	}

	public boolean isFollowingTarget()
	{
		return following;
	}

	public void setScroll(int x, int y)
	{
		setScrollX(x);
		setScrollY(y);
	}

	/**
	 * Clamps to [0, mapWidth*cellWidth - viewWidth]. A 20-cell map of 16-pixel cells in a
	 * 240-pixel view gives at most 80; a map narrower than the view clamps to 0.
	 */
	public void setScrollX(int x)
	{
		WorldMap world = game.getCurrentScreen();
		if (x < 0)
			scrollX = 0;
		else if (x > world.getMapWidth() * world.getCellWidth() - viewWidth)
			scrollX = Math.max(0, world.getMapWidth() * world.getCellWidth() - viewWidth);
		else
			scrollX = x;
	}

	public void setScrollY(int y)
	{
		WorldMap world = game.getCurrentScreen();
		if (y < 0)
			scrollY = 0;
		else if (y > world.getMapHeight() * world.getCellHeight() - viewHeight)
			scrollY = Math.max(0, world.getMapHeight() * world.getCellHeight() - viewHeight);
		else
			scrollY = y;
	}

	public int getScrollX()
	{
		return scrollX;
	}

	public int getScrollY()
	{
		return scrollY;
	}

	public void setViewSize(int width, int height)
	{
		setViewWidth(width);
		setViewHeight(height);
	}

	public void setViewWidth(int width)
	{
		this.viewWidth = width;
	}

	public void setViewHeight(int height)
	{
		this.viewHeight = height;
	}

	public int getViewWidth()
	{
		return viewWidth;
	}

	public int getViewHeight()
	{
		return viewHeight;
	}

	public void setTarget(Entity target)
	{
		if (target != null) {
			if (following) {
				// Centres the target, allowing for one cell of its size, only when following is
				// already on. A null target is ignored and the previous one kept.
				setScrollX(target.getX() - (viewWidth - game.getCurrentScreen().getCellWidth()) / 2);
				setScrollY(target.getY() - (viewHeight - game.getCurrentScreen().getCellHeight()) / 2);
			}
			this.target = target;
		}
	}

	public Entity getTarget()
	{
		return target;
	}
}
