/*
 * Static holder for the root component, which receives the listener and does the painting. It has
 * no instances, and paint draws nothing while hidden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ItemHost {
	public static Component root = new RootItem(null, null, Resources.rootItemStyle);

	private static boolean visible = true;

	private static int offsetX;
	private static int offsetY;
	private static boolean offsetEnabled;


	private ItemHost() {
	}

	public static boolean isVisible() {
		return visible;
	}

	/**
	 * Hands the listener straight to the root component.
	 */
	public static void setListener(ActiveScreen listener) {
		root.listener = listener;
	}

	public static void paint(Graphics graphic, int clipWidth, int clipHeight) {
		if (!visible)
			return;

		// With the offset enabled the root is painted at the stored offsets; otherwise it is
		// painted from origin 0, 0.
		if (offsetEnabled)
			root.paint(offsetY, offsetX, offsetY, clipHeight, graphic);
		else
			root.paint(0, 0, 0, clipHeight, graphic);
	}
}
