package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable items; inactive by default, so paint marks nothing until a subclass overrides
 * isActive.
 */
public abstract class DrawableItem implements Persistable {

    public int mode = 0;

    /**
     * Marks the item's area in the dirty region while the item is active.
     * @param offscreen the screen
     * @param c the parent component, may be null
     * @param time the current time
     * @param dirty the dirty region to extend
     */
    public void paint(ActiveScreen offscreen, Component c, long time, DirtyRegion dirty) {
         if (isActive()) {
            // Passes zero for every delta and border, so only the component's own area plus one
            // pixel is marked.
            paintRegion(dirty, offscreen, c, 0, 0, 0, 0);
        }
    }

    /**
     * Marks the component's area, or the whole screen when there is no component, in the dirty region.
     * @param dirty the dirty region to extend
     * @param screen the screen
     * @param c the component, may be null
     */
    protected void paintRegion(
            DirtyRegion dirty, ActiveScreen screen, Component c, final int delta_pos, final int delta_size,
            final int border_pos, final int border) {
        if (c != null) {
            c.markDirty(
                   dirty, delta_pos, border_pos, c.width - delta_pos + delta_size + 1, c.height - border_pos + border + 1);
        } else {
            // With no component the whole screen is marked dirty.
            dirty.add(0, 0, screen.screenWidth(), screen.screenHeight());
        }
    }

    public boolean isActive() {
        return false;
    }

    public void reset() {
        // override by specific DrawaleItem implementation
    }

    public void update() {
    }

    public void release() {
        // override by specific DrawaleItem implementation
    }

    public abstract void paintAt(final int startX, final int startY, final int width, final int height, final Graphics bmp_g);

    /**
     * Only mode is stored here; subclasses with more state must extend both methods in the same
     * order.
     */
    public void readFrom(DataInputStream in) throws java.io.IOException {
        mode = in.readInt();
    }

    public void writeTo(DataOutputStream out) throws java.io.IOException {
        out.writeInt(mode);
    }

}
