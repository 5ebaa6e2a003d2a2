package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * An item that plays a Sprite's frame sequence, one frame every interval milliseconds. It is
 * registered with UpdateThread, which calls update on every tick.
 */
public class AnimationItem extends Component implements Updatable {

	private final Sprite sprite;
	private final long interval;
	private final boolean repeat;
	private long lastStep;
	private boolean finished;

	public AnimationItem(String label, Sprite sprite, long interval, int frame, boolean repeat) {
		this(label, sprite, interval, frame, repeat, null);
	}

	public AnimationItem(String label, Sprite sprite, long interval, int frame, boolean repeat,
			FormStyle style) {
		super(null, 0, 0, style);
		this.sprite = sprite;
		// An interval of zero or less falls back to 100 ms.
		this.interval = interval > 0 ? interval : 100;
		this.repeat = repeat;
		if (sprite != null) {
			sprite.setFrame(frame);
		}
	}

	public Sprite getSprite() {
		return sprite;
	}

	/** Shows the given frame of the sequence and starts playing from it again. */
	public void setFrame(int frame) {
		if (sprite != null) {
			// A frame past the end of the sequence restarts at 0.
			if (frame >= sprite.getFrameSequenceLength()) {
				frame = 0;
			}
			sprite.setFrame(frame);
		}
		finished = false;
		requestRepaint();
	}

	/**
	 * Steps to the next frame once interval has passed since the last step; without repeat it
	 * stops on the last frame of the sequence.
	 */
	public void update(long time, DirtyRegion dirty) {
		if (sprite == null || finished) {
			return;
		}
		// The first tick only starts the clock, so the first step comes one interval after the
		// first update.
		if (lastStep == 0) {
			lastStep = time;
			return;
		}
		if (time - lastStep < interval) {
			return;
		}
		// The clock restarts at this tick, so late ticks never bunch up several frames.
		lastStep = time;
		int length = sprite.getFrameSequenceLength();
		// A sequence of one frame never advances.
		if (length <= 1) {
			return;
		}
		// Without repeat it stops on the last frame, because nextFrame would wrap back to the
		// first.
		if (!repeat && sprite.getFrame() >= length - 1) {
			finished = true;
			return;
		}
		sprite.nextFrame();
		if (dirty != null) {
			invalidate(dirty, 0, 0, this.width, this.height);
		}
	}

	protected void layout(int firstLineWidth, int lineWidth, int justify) {
		// The item is as large as one sprite frame. Without a sprite it takes no space.
		int w = sprite == null ? 0 : sprite.getWidth();
		int h = sprite == null ? 0 : sprite.getHeight();
		this.width = w;
		this.height = h;
		this.contentWidth = w;
		this.contentHeight = h;
	}

	public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		if (sprite == null) {
			return;
		}
		// Position and paint happen under the sprite's lock so another user of the same sprite
		// cannot move it in between.
		synchronized (sprite) {
			sprite.setPosition(x, y);
			sprite.paint(g);
		}
	}

	protected String getTypeName() {
		return "animation";
	}
}
