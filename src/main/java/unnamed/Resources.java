package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The toolkit's shared resources: the style sheet (one static FormStyle per use), the display,
 * the screen the update thread animates, the popup/alert commands and an image loader.
 * All styles are plain: a system font, dark text on the light screen, links blue, errors red.
 */
public class Resources {

	private static final int TEXT = 0x000000;
	private static final int DIM = 0x505050;
	private static final int HEAD = 0x003366;
	private static final int LINK = 0x0000CC;
	private static final int ERR = 0xB00000;

	private static final int PLAIN = Font.STYLE_PLAIN;
	private static final int BOLD = Font.STYLE_BOLD;
	private static final int SMALL = Font.SIZE_SMALL;
	private static final int MEDIUM = Font.SIZE_MEDIUM;

	/**
	 * Both helpers pass the same first four arguments and differ only in the fifth: 0 here, 3 in
	 * centred.
	 */
	private static FormStyle style(String name, int fontStyle, int fontSize, int color) {
		return new FormStyle(name, fontStyle, fontSize, color, 0);
	}

	private static FormStyle centred(String name, int fontStyle, int fontSize, int color) {
		return new FormStyle(name, fontStyle, fontSize, color, 3);
	}

	/** The display (the Canvas all screens are drawn on); PushEmail sets it in startApp. */
	public static CanvasDisplay display;

	/** The screen UpdateThread updates and animates; null when none. */
	public static ActiveScreen currentScreen;

	/** OK of an expanded popup choice group. */
	public static final AppCommand OK_COMMAND = new AppCommand(" OK", 4, 1);
	/** Cancel of an expanded popup choice group. */
	public static final AppCommand CANCEL_COMMAND = new AppCommand(" Cancel", 3, 4);
	/** The command that dismisses an alert. */
	public static final AppCommand dismissCommand = new AppCommand(" OK", 4, 2);

	// ---- generic
	public static final FormStyle defaultStyle = style("default", PLAIN, MEDIUM, TEXT);
	/**
	 * Each alias is the same object as the style it names, so it must stay below that style; a
	 * simple-name forward reference to a static field does not compile. To give one use its own
	 * look, replace its alias with its own style() call; otherwise it shares the object with every
	 * other name bound to it.
	 */
	public static final FormStyle DEFAULT_STYLE = defaultStyle;
	/** Label style of a choice group whose style names none (attribute 3). */
	public static final FormStyle FALLBACK_STYLE = style("label", PLAIN, MEDIUM, TEXT);
	public static final FormStyle rootItemStyle = defaultStyle;
	public static final FormStyle menuSeparator = style("separator", PLAIN, MEDIUM, DIM);

	// ---- screens and forms
	public static final FormStyle screenStyle = style("screen", PLAIN, MEDIUM, TEXT);
	public static final FormStyle formStyle = screenStyle;
	public static final FormStyle defaultFormStyle = screenStyle;
	public static final FormStyle mailFormStyle = screenStyle;
	public static final FormStyle messageFormStyle = screenStyle;
	public static final FormStyle optionsFormStyle = screenStyle;
	public static final FormStyle paymentFormStyle = screenStyle;
	public static final FormStyle inviteFormStyle = screenStyle;
	public static final FormStyle logFormStyle = screenStyle;
	public static final FormStyle addressFormStyle = screenStyle;
	public static final FormStyle welcomeStyle = screenStyle;
	public static final FormStyle listStyle = screenStyle;
	public static final FormStyle mailListStyle = screenStyle;
	public static final FormStyle titledListStyle = screenStyle;

	// ---- text
	public static final FormStyle textStyle = style("text", PLAIN, MEDIUM, TEXT);
	public static final FormStyle labelStyle = textStyle;
	public static final FormStyle bodyStyle = textStyle;
	public static final FormStyle bodyTextStyle = textStyle;
	public static final FormStyle messageTextStyle = textStyle;
	public static final FormStyle introTextStyle = textStyle;
	public static final FormStyle promptTextStyle = textStyle;
	public static final FormStyle infoLabelStyle = textStyle;
	public static final FormStyle stepLabelStyle = textStyle;
	public static final FormStyle sidLabelStyle = textStyle;
	public static final FormStyle passwordLabelStyle = textStyle;
	public static final FormStyle timeLabelStyle = textStyle;
	public static final FormStyle noticeStyle = style("notice", PLAIN, MEDIUM, DIM);
	public static final FormStyle copyrightLabelStyle = style("copyright", PLAIN, SMALL, DIM);
	public static final FormStyle headingStyle = style("heading", BOLD, MEDIUM, HEAD);
	public static final FormStyle headerStyle = headingStyle;
	public static final FormStyle sectionLabelStyle = headingStyle;
	public static final FormStyle titleLabelStyle = headingStyle;
	public static final FormStyle introLabelStyle = headingStyle;
	public static final FormStyle emphasisStyle = style("emphasis", BOLD, MEDIUM, TEXT);
	public static final FormStyle subjectStyle = emphasisStyle;
	public static final FormStyle errorStyle = style("error", PLAIN, MEDIUM, ERR);
	public static final FormStyle linkStyle = style("link", Font.STYLE_UNDERLINED, MEDIUM, LINK);
	public static final FormStyle linkLabelStyle = linkStyle;
	public static final FormStyle attachmentLinkStyle = linkStyle;
	public static final FormStyle pageLinkStyle = linkStyle;
	public static final FormStyle buttonStyle = centred("button", BOLD, MEDIUM, LINK);

	// ---- items
	public static final FormStyle fieldStyle = style("textfield", PLAIN, MEDIUM, TEXT);
	public static final FormStyle textFieldStyle = fieldStyle;
	public static final FormStyle searchFieldStyle = fieldStyle;
	public static final FormStyle choiceGroupStyle = style("choicegroup", PLAIN, MEDIUM, TEXT);
	public static final FormStyle checkboxGroupStyle = choiceGroupStyle;
	public static final FormStyle accountListStyle = choiceGroupStyle;
	public static final FormStyle contactListStyle = choiceGroupStyle;
	public static final FormStyle hourChoiceStyle = choiceGroupStyle;
	public static final FormStyle timeChoiceStyle = choiceGroupStyle;
	public static final FormStyle choiceItemStyle = style("choiceitem", PLAIN, MEDIUM, TEXT);
	public static final FormStyle choiceEntryStyle = choiceItemStyle;
	public static final FormStyle choiceElementStyle = choiceItemStyle;
	public static final FormStyle checkboxItemStyle = choiceItemStyle;
	public static final FormStyle contactEntryStyle = choiceItemStyle;
	public static final FormStyle listItemStyle = choiceItemStyle;
	public static final FormStyle accountItemStyle = choiceItemStyle;
	public static final FormStyle titledItemStyle = choiceItemStyle;
	public static final FormStyle attachmentItemStyle = choiceItemStyle;
	public static final FormStyle attachmentLabelStyle = choiceItemStyle;
	/** A mail already read: plain text. */
	public static final FormStyle readItemStyle = style("readitem", PLAIN, MEDIUM, TEXT);
	/** A mail not yet read: bold text. */
	public static final FormStyle unreadItemStyle = style("unreaditem", BOLD, MEDIUM, TEXT);
	public static final FormStyle itemIcon = choiceItemStyle;
	public static final FormStyle imageItemStyle = centred("image", PLAIN, MEDIUM, TEXT);
	public static final FormStyle emptyAnimationStyle = style("animation", PLAIN, MEDIUM, TEXT);
	public static final FormStyle gaugeStyle = centred("gauge", PLAIN, MEDIUM, HEAD);
	public static final FormStyle GAUGE_STYLE = gaugeStyle;
	public static final FormStyle progressGaugeStyle = gaugeStyle;
	public static final FormStyle progressStyle = gaugeStyle;

	// ---- alerts (the 5th argument of new Alert; the alert text uses alertTextStyle)
	public static final FormStyle alertStyle = style("alert", PLAIN, MEDIUM, TEXT);
	public static final FormStyle ALERT_STYLE = alertStyle;
	public static final FormStyle alertTextStyle = style("alerttext", PLAIN, MEDIUM, TEXT);
	/** An alert that waits for the user (dismiss command). */
	public static final FormStyle TIMEOUT_FOREVER = alertStyle;
	/** An ordinary alert; it too stays until dismissed unless its timeout is set. */
	public static final FormStyle TIMEOUT_DEFAULT = alertStyle;
	public static final FormStyle alertColors = alertStyle;
	public static final FormStyle INFO = alertStyle;
	public static final FormStyle alertIcon = alertStyle;
	public static final FormStyle processingIcon = alertStyle;
	public static final FormStyle questionIcon = alertStyle;
	public static final FormStyle resultIcon = alertStyle;
	public static final FormStyle helpAlertStyle = alertStyle;
	public static final FormStyle statusAlertStyle = alertStyle;
	public static final FormStyle progressAlertStyle = alertStyle;
	public static final FormStyle connectingAlertStyle = alertStyle;
	/**
	 * The error names below share this red style, not alertStyle.
	 */
	public static final FormStyle errorAlertStyle = style("erroralert", PLAIN, MEDIUM, ERR);
	public static final FormStyle ERROR = errorAlertStyle;
	public static final FormStyle errorIcon = errorAlertStyle;
	public static final FormStyle connectionErrorIcon = errorAlertStyle;
	public static final FormStyle warningAlertStyle = errorAlertStyle;

	/**
	 * Keyed by the normalised path, so "logo.png" and "/logo.png" share one entry. Entries are
	 * removed only by shutdown.
	 */
	private static final Hashtable imageCache = new Hashtable();

	private Resources() {
	}

	/**
	 * Loads an image from the application's resources ("/name" when the name has no leading
	 * slash). With cache set, an image loaded before under the same name is returned again.
	 * @param name the resource name
	 * @param owner the item that asks (not used for loading)
	 * @param cache whether to keep and reuse the image
	 * @throws IOException when the resource is missing or not an image
	 */
	public static Image loadImage(String name, Object owner, boolean cache) throws IOException {
		// A null name fails as an IOException, like a missing resource, so callers handle only one
		// exception type.
		if (name == null) {
			throw new IOException("no image name");
		}
		String path = name.startsWith("/") ? name : "/" + name;
		// With cache false, an existing entry is neither returned nor replaced.
		if (cache) {
			Image cached = (Image) imageCache.get(path);
			if (cached != null) {
				return cached;
			}
		}
		Image image = Image.createImage(path);
		if (cache) {
			imageCache.put(path, image);
		}
		return image;
	}

	/**
	 * Ends the UI after a logout: no screen is updated any more and the display is released.
	 */
	public static void shutdown() {
		currentScreen = null;
		// Clearing drops the references to cached images. A later loadImage reads them from the
		// resources again.
		imageCache.clear();
		// display is still null when shutdown runs before it has been set.
		if (display != null) {
			display.release();
		}
	}
}
