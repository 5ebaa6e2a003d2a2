/*
 * Fills a rectangle with one solid colour by drawing a cached array of ARGB pixels. Normally the
 * array holds one row of width entries. In software mode it holds a full width-by-height buffer
 * drawn through ColorFilters; this mode is chosen when the alpha probe fails or after drawRGB once
 * throws. Only the colour, the buffer height and the software flag are saved; the pixel array is
 * rebuilt on demand.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ColorFillItem extends DrawableItem {

	private int fillColor;
	private transient int[] pixels;
	private transient int bufferWidth;
	
	private int bufferHeight;
	private boolean useSoftwareBuffer;
	
	public ColorFillItem(int color) {
		
		useSoftwareBuffer = PlatformUtil.lacksAlpha();
		fillColor = color;
	}
	
	public void paintAt(int x, int y, int width, int height, Graphics g) {
		
		// The full buffer is rebuilt only when a dimension changes. For example, a 240x20 area
		// needs 4800 entries.
		if(useSoftwareBuffer && ((width != bufferWidth) || (height != bufferHeight))) {
			bufferWidth = width;
			bufferHeight = height;
			
			int[] pixels = new int[width * height];
			
			for(int i = pixels.length - 1; i >= 0; i--) {
				pixels[i] = fillColor;
			}
			
			this.pixels = pixels;
		}
		
		// Only the width is compared here. A software buffer just rebuilt above already matches,
		// so this branch keeps the one-row array used by the drawRGB path.
		if(width != bufferWidth) {
			bufferWidth = width;
			
			int[] pixels = new int[width];
			
			for(int i = pixels.length - 1; i >= 0; i--) {
				pixels[i] = fillColor;
			}
			
			this.pixels = pixels;
		}
		
		if(useSoftwareBuffer) {
			ColorFilters.drawRgb(pixels, x, y, width, height, true, g);
			return;
		}
		
		// Negative origins shrink the area. For example, x=-10 with width 50 draws 40 pixels from
		// x=0, and nothing is drawn once the width or height drops to zero.
		if(x < 0) {
			width += x;
			x = 0;
		}
		
		if(width <= 0)
			return;
		
		if(y < 0) {
			height += y;
			y = 0;
		}
		
		if(height <= 0)
			return;
		
		try {
			// A scan length of 0 makes every row reuse the same width pixels, so the one-row array
			// covers any height.
			g.drawRGB(pixels, 0, 0, x, y, width, height, true);
		}
		catch(Exception e) {
			e.printStackTrace();
			
			// switch to the full software buffer for this and all later renders
			
			useSoftwareBuffer = true;
			bufferWidth = width;
			bufferHeight = height;
			
			int[] pixels = new int[width * height];
			
			for(int i = pixels.length - 1; i >= 0; i--) {
				pixels[i] = fillColor;
			}
			
			this.pixels = pixels;
			
			ColorFilters.drawRgb(pixels, x, y, width, height, true, g);
		}
	}
	
	/**
	 * Clearing the array and the width forces the next paint to rebuild the buffer.
	 */
	public void reset() {
		
		pixels = null;
		bufferWidth = 0;
	}
	
	public ColorFillItem() {
		
	}
	
	public void readFrom(DataInputStream in) throws IOException {
		super.readFrom(in);
		fillColor = in.readInt();
		bufferHeight = in.readInt();
		useSoftwareBuffer = in.readBoolean();
	}
	
	public void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		out.writeInt(fillColor);
		out.writeInt(bufferHeight);
		out.writeBoolean(useSoftwareBuffer);
	}
}
