package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item that shows one image; with a centred style it is drawn in the middle of its row.
 */
public class ImageItem extends Component {

	private Image image;
	private String altText;
	private int imageLayout;
	private FormStyle imageStyle;
	private boolean centred;

	public ImageItem(String label, Image image, int layout, String altText, int appearanceMode) {
		this(label, image, layout, altText, appearanceMode, null);
	}

	public ImageItem(String label, Image image, int layout, String altText, int appearanceMode,
			FormStyle style) {
		super(null, 0, 0, style);
		this.image = image;
		this.imageLayout = layout;
		this.altText = altText;
		this.imageStyle = style;
		this.appearanceMode = appearanceMode;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		requestLayout();
		requestRepaint();
	}

	public String getAltText() {
		return altText;
	}

	private FormStyle currentStyle() {
		return style != null ? style : imageStyle;
	}

	protected void layout(int firstLineWidth, int lineWidth, int justify) {
		FormStyle st = currentStyle();
		centred = st != null && (st.alignment & 0x3) == 3;
		int w = image == null ? 0 : image.getWidth();
		int h = image == null ? 0 : image.getHeight();
		if (centred && lineWidth > w) {
			w = lineWidth;
		}
		this.width = w;
		this.height = h;
		this.contentWidth = w;
		this.contentHeight = h;
	}

	public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		if (image == null) {
			return;
		}
		int drawX = x;
		if (centred) {
			drawX = x + (this.width - image.getWidth()) / 2;
		}
		g.drawImage(image, drawX, y, Graphics.TOP | Graphics.LEFT);
	}

	protected String getTypeName() {
		return "img";
	}
}
