package unnamed;

/**
 * The smallest rectangle that covers every area marked for repainting during one update pass.
 */
public class DirtyRegion {

	/**
	 * Set by the first area after construction or clear; while false the bounds carry no meaning.
	 */
	private boolean dirty;
	private int x;
	private int y;
	private int right;
	private int bottom;

	public DirtyRegion() {
	}

	/**
	 * Adds an area; the region grows to the bounding box of the old region and the area.
	 */
	public synchronized void add(int ax, int ay, int width, int height) {
		// Areas of zero or negative size are ignored, so they neither mark the region dirty nor
		// stretch it.
		if (width <= 0 || height <= 0) {
			return;
		}
		// The first area sets the box outright and later ones only widen it, so (0,0,10,10) then
		// (5,5,10,10) gives 0,0 with width and height 15.
		if (!dirty) {
			x = ax;
			y = ay;
			right = ax + width;
			bottom = ay + height;
			dirty = true;
		} else {
			if (ax < x) {
				x = ax;
			}
			if (ay < y) {
				y = ay;
			}
			if (ax + width > right) {
				right = ax + width;
			}
			if (ay + height > bottom) {
				bottom = ay + height;
			}
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return right - x;
	}

	public int getHeight() {
		return bottom - y;
	}

	public synchronized void clear() {
		dirty = false;
		x = y = right = bottom = 0;
	}
}
