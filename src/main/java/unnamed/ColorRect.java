/*
 * Fills a rectangle with one color, fetched from its PersistedIndex on the first paint, and saves
 * the color, its source and the resolved flag to a data stream and reads them back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ColorRect extends DrawableItem {

	private int colorValue;

	private PersistedIndex colorSource;

	private boolean colorResolved;

	public ColorRect(PersistedIndex e) {
		this.colorSource = e;
		this.colorResolved = false;
	}

	public void paintAt(int x, int y, int width, int height, Graphics g) {
		if (!colorResolved) {
			// Resolved once, after which the source is dropped and later paints reuse colorValue.
			colorValue = colorSource.resolvedValue();
			colorResolved = true;
			colorSource = null;
		}
		g.setColor(colorValue);
		g.fillRect(x, y, width, height);
	}

	/**
	 * Leaves the fields for readFrom to fill.
	 */
	public ColorRect() {
	}

	/**
	 * Reads the fields in the same order writeTo writes them.
	 */
	public void readFrom(DataInputStream aInput) throws IOException {
		super.readFrom(aInput);
		colorValue = aInput.readInt();
		colorSource = (PersistedIndex) Serializer.read(aInput);
		colorResolved = aInput.readBoolean();
	}

	public void writeTo(DataOutputStream aOutput) throws IOException {
		super.writeTo(aOutput);
		aOutput.writeInt(colorValue);
		Serializer.write(colorSource, aOutput);
		aOutput.writeBoolean(colorResolved);
	}
}
