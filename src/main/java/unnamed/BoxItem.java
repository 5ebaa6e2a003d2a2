/*
 * Abstract rectangle with a position and size that subclasses paint, plus hooks for repaint
 * regions and screen entry and exit. Its bounds are saved and restored in a fixed binary layout,
 * and the no-argument constructor lets readFrom fill an empty instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class BoxItem implements Persistable {

	protected int width;
	protected int height;
	
	protected int x;
	protected int y;
	
	public BoxItem(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public abstract void paint(int offsetX, int offsetY, int viewWidth, int viewHeight, Graphics g);
	
	/**
	 * The base isVisible returns false, so this adds nothing unless a subclass overrides it. When
	 * visible, a given component paints its full area into the region; with no component, the
	 * whole screen area is added.
	 */
	public void paintRegion(ActiveScreen screen, Component cmp, long time, DirtyRegion region) {
		
		if(!isVisible()) {
			return;
		}
		
		if(cmp != null) {
			cmp.paintTo(region, 0, 0, cmp.width, cmp.height);
		}
		else {	
			region.add(0, 0, screen.getWidth(), screen.getHeight());
		}
	}
	
	public boolean isVisible() {
		return false;
	}
	
	public void onEnter() {
		
	}
	
	public void onExit() {
		
	}
	
	// Persistable implementation //
	
	public BoxItem() {
		
	}
	
	/**
	 * The field order (height, x, y, width) must match writeTo.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		height = in.readInt();
		x = in.readInt();
		y = in.readInt();
		width = in.readInt();
	}
	
	/**
	 * Writes four ints, sixteen bytes in all, in the order readFrom reads them.
	 */
	public void writeTo(DataOutputStream out) throws IOException {
		
		out.writeInt(height);
		out.writeInt(x);
		out.writeInt(y);
		out.writeInt(width);
	}
}
