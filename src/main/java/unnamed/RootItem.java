package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The top container of ItemHost: a Wrapper that holds the items painted straight onto the
 * display.
 */
public class RootItem extends Wrapper {

	/**
	 * Kept only for getImage; the Wrapper is not given it.
	 */
	private Image image;

	public RootItem(String label, Image image, FormStyle style) {
		super(label, false, style, -1);
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	protected String getTypeName() {
		return "root";
	}
}
