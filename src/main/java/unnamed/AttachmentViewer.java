/*
 * Shows an attachment's bytes either as an image that can be zoomed by powers of two or as text in
 * a LabelItem. Text over 2048 bytes is split locally by showPage, which puts a page index in the
 * title. Shorter text is treated as one page of a remote sequence: the paging commands change the
 * opener's page counter and start a named fetch task instead. Zoom commands change zoomLevel and
 * start a task, and zoomImage and shrinkImage build the scaled image from that level.
 * updateCommands hides zoom in at level 2 and zoom out at level -2, and the back command returns
 * to the opener and drops the data.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

import org.torsatix.main.PushEmail;

/**
 * Each constructor sets exactly one of attachmentScreen or mailView from opener. Back and remote paging go
 * through whichever was set.
 */
public class AttachmentViewer extends BaseForm implements CommandListener
{
	/*
	 * Displays an attachment: images with zoom commands,
	 * text split into pages of 2048 bytes
	 */
	private final String truncatedNotice = "\n----- File truncated by its size -----";
	/**
	 * Opener from an AttachmentScreen. Back and remote paging write its currentPage before showing
	 * it or starting its fetch task.
	 */
	AttachmentScreen attachmentScreen = null;
	/**
	 * Opener from a ComposeScreen. Its viewMode field serves as the remote page counter and is
	 * reset to 1 on back.
	 */
	ComposeScreen mailView = null;
	/**
	 * Zoom as a power-of-two exponent: positive enlarges and negative shrinks. updateCommands
	 * removes the command that would go past 2 or -2.
	 */
	private int zoomLevel = 0;
	/**
	 * Level before the latest zoom command, so updateCommands can restore a zoom command after
	 * leaving a limit. For example, going from -2 to -1 re-adds zoom out.
	 */
	int previousZoom = 0;
	/**
	 * Whole attachment, set to null on back.
	 */
	byte[] data;
	/**
	 * Bytes of the page currently shown when paging locally, at most 2048.
	 */
	byte[] pageData;
	byte[] truncationBytes;
	private LabelItem textItem; //Item to display text content
	/**
	 * 1-based page shown. With pageCount, it comes from the constructor for remote pages or is
	 * computed by showPage for local ones.
	 */
	int page = 1;
	int pageCount = 1;
	/**
	 * Set true only by showPage when the data is split locally. While false, the paging commands
	 * go to the opener.
	 */
	boolean paged = false;
	/**
	 * Title without the page index, captured before showPage first appends " (page / count)".
	 */
	String baseTitle = null;

	/**
	 * Image viewer with no style, since these short constructors pass body type 1.
	 */
	public AttachmentViewer(String title, byte[] data, AttachmentScreen opener)
	{
		this(title, data, 1, 1, 1, opener, null);
	}

	public AttachmentViewer(String title, byte[] data, ComposeScreen opener)
	{
		this(title, data, 1, 1, 1, opener, null);
	}

	/**
	 * Single-page viewer with the default style.
	 */
	public AttachmentViewer(String title, byte[] data, int msgbodytype, AttachmentScreen opener)
	{
		this(title, data, msgbodytype, 1, 1, opener, Resources.defaultStyle);
	}

	public AttachmentViewer(String title, byte[] data, int msgbodytype, ComposeScreen opener)
	{
		this(title, data, msgbodytype, 1, 1, opener, Resources.defaultStyle);
	}

	public AttachmentViewer(String title, byte[] data, int msgbodytype, int page, int pagecount, AttachmentScreen opener)
	{
		this(title, data, msgbodytype, page, pagecount, opener, Resources.defaultStyle);
	}

	public AttachmentViewer(String title, byte[] data, int msgbodytype, int page, int pagecount, ComposeScreen opener)
	{
		this(title, data, msgbodytype, page, pagecount, opener, Resources.defaultStyle);
	}

	public AttachmentViewer(String title, byte[] data, int msgbodytype, int page, int pagecount, AttachmentScreen opener, FormStyle style)
	{
		super(title, style);

		// Page values are kept only for text. Images stay at 1 of 1, so no paging commands appear.
		if (msgbodytype == 2)
		{
			/*
			 * Message Body Type Text:
			 * set the page number and the total number of pages
			 */

			this.page = page;
			this.pageCount = pagecount;
		}
		this.attachmentScreen = opener;
		this.data = data;

		initContent(title, msgbodytype);
	}

	public AttachmentViewer(String title, byte[] data, int msgbodytype, int page, int pagecount, ComposeScreen opener, FormStyle style)
	{
		super(title, style);

		// Same page handling as the AttachmentScreen constructor.
		if (msgbodytype == 2)
		{
			/*
			 * Message Body Type Text:
			 * set the page number and the total number of pages
			 */

			this.page = page;
			this.pageCount = pagecount;
		}
		this.mailView = opener;
		this.data = data;

		initContent(title, msgbodytype);
	}

	/**
	 * Builds the item and command set for the body type. Types other than 1 and 2 get only the
	 * listener, with no item and no commands.
	 */
	private void initContent(String title, int msgbodytype)
	{
		setListener(this);

		if (msgbodytype == 1)
		{
			/*
			 * Message Body Type Image:
			 * creates an image from the byte data
			 */

			appendImage(Image.createImage(data, 0, data.length));

			// Zoom starts at level 0, so both zoom in and zoom out are offered.
			addCommand(MenuCommands.backToMenuCommand);
			addCommand(MenuCommands.zoomInItem);
			addCommand(MenuCommands.zoomOutItem);
			addCommand(MenuCommands.helpItem);
		}
		else if (msgbodytype == 2)
		{
			/*
			 * Message Body Type Text
			 */

			textItem = null;
			// Above 2048 bytes the text is split locally. showPage fills the empty item, sets
			// paged, and sets page and pageCount before the paging commands below are chosen.
			if (data.length > 2048)
			{
				// More than one local page: display the requested page
				baseTitle = getTitle();
				textItem = new LabelItem("", "", Resources.bodyTextStyle);
				showPage(page);
			}
			else
			{
				String s;
				try
				{
					s = new String(data, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					// Fall back to the platform default encoding
					s = new String(data);
				}
				int pos = s.indexOf(truncatedNotice);
				/*
				 * Before the last page, anything after the truncated notice is dropped
				 */

				if (page < pageCount && pos != -1)
				{
					// Example: "abc" + notice + "xyz" on page 1 of 3 becomes "abc" + notice.
					s = new StringBuffer().append(s.substring(0, pos)).append(truncatedNotice).toString();
				}
				textItem = new LabelItem("", s, Resources.bodyTextStyle);
			}
			appendItem(textItem);

			addCommand(MenuCommands.backToMenuCommand);
			addCommand(MenuCommands.helpItem);

			// Uses the constructor's page values for remote text, or the values showPage computed
			// for local text.
			if (page > 1)
			{
				// First page and previous page commands
				addCommand(MenuCommands.firstPageItem);
				addCommand(MenuCommands.previousPageItem);
			}
			if (page < pageCount)
			{
				// Next page and last page commands
				addCommand(MenuCommands.nextPageItem);
				addCommand(MenuCommands.lastPageItem);
			}
		}
	}

	/**
	 * Dispatches on command identity. Back and zoom return early, help ends the method, and any
	 * other command is tried as a paging command.
	 */
	public void commandAction(AppCommand command, DisplayableView displayable)
	{
		if (command == MenuCommands.backToMenuCommand)
		{
			// Return to whichever screen opened this viewer

			if (attachmentScreen != null)
			{
				// Reset so the opener's next fetch starts at page 1.
				attachmentScreen.currentPage = 1;
				PushEmail.display.show(attachmentScreen);
			}
			else if (mailView != null)
			{
				mailView.viewMode = 1;
				PushEmail.display.show(mailView);
			}

			// Release the byte data
			data = null;

			// Asks the VM to reclaim the released bytes now.
			System.gc();

			return;
		}
		if (command == MenuCommands.zoomInItem)
		{
			// previousZoom must be saved before the change for updateCommands to work.
			previousZoom = this.zoomLevel;

			this.zoomLevel += 1;

			// The image is rebuilt by a separate task. updateCommands runs right after starting
			// it, without waiting for it.
			new ZoomInTask(this).start();

			updateCommands();
			return;
		}
		if (command == MenuCommands.zoomOutItem)
		{
			previousZoom = this.zoomLevel;

			this.zoomLevel -= 1;

			new ZoomOutTask(this).start();

			updateCommands();
			return;
		}
		else if (command == MenuCommands.helpItem)
		{
			MessageListScreen.openHelp();
		}
		else
		{
			/*
			 * Paging: unless the text is paged locally, the page is
			 * requested again through the screen that opened this viewer
			 */
			if (command == MenuCommands.previousPageItem)
			{
				// Remote case: move the opener's counter by one and start its fetch task. This
				// viewer's own page fields are not changed here.
				if (!paged)
				{
					if (attachmentScreen != null)
					{
						attachmentScreen.currentPage -= 1;
						new NamedActionTask("getattachment", attachmentScreen).start();
					}
					else if (mailView != null)
					{
						mailView.viewMode -= 1;
						new NamedActionTask("getAttachmentFromViewMail", mailView).start();
					}
				}
				else
				{
					// Local case: showPage does no range check. The command set it builds keeps
					// the page within 1..pageCount, because previous appears only when page > 1.
					showPage(page - 1);
				}
			}
			else if (command == MenuCommands.nextPageItem)
			{
				if (!paged)
				{
					if (attachmentScreen != null)
					{
						attachmentScreen.currentPage += 1;
						new NamedActionTask("getattachment", attachmentScreen).start();
					}
					else if (mailView != null)
					{
						mailView.viewMode += 1;
						new NamedActionTask("getAttachmentFromViewMail", mailView).start();
					}
				}
				else
				{
					showPage(page + 1);
				}
			}
			else if (command == MenuCommands.firstPageItem)
			{
				if (!paged)
				{
					if (attachmentScreen != null)
					{
						attachmentScreen.currentPage = 1;
						new NamedActionTask("getattachment", attachmentScreen).start();
					}
					else if (mailView != null)
					{
						mailView.viewMode = 1;
						new NamedActionTask("getAttachmentFromViewMail", mailView).start();
					}
				}
				else
				{
					showPage(1);
				}
			}
			else if (command == MenuCommands.lastPageItem)
			{
				if (!paged)
				{
					if (attachmentScreen != null)
					{
						// The remote last page uses the pageCount passed to the constructor.
						attachmentScreen.currentPage = pageCount;
						new NamedActionTask("getattachment", attachmentScreen).start();
					}
					else if (mailView != null)
					{
						mailView.viewMode = pageCount;
						new NamedActionTask("getAttachmentFromViewMail", mailView).start();
					}
				}
				else
				{
					showPage(pageCount);
				}
			}
		}

	}

	/**
	 * Returns base raised to the absolute value of exponent: power(2, -2) is 4 and power(2, 0) is
	 * 1. This lets callers divide by power(2, zoomLevel) at negative levels. The result has no
	 * overflow check.
	 */
	public static int power(int base, int exponent)
	{
		if (exponent < 0)
			exponent = -1 * exponent;
		int result = base;
		if (exponent == 0)
			result = 1;
		else if (exponent > 1)
			for (int count = 1; count < exponent; ++count)
				result *= base;
		return result;
	}

	/**
	 * Only one branch runs. At a limit, the matching zoom command is removed; one step back from a
	 * limit, previousZoom tells which command to add again. Example: going from 1 to 2 removes
	 * zoom in, and going from 2 to 1 re-adds it.
	 */
	private void updateCommands()
	{
		addCommand(MenuCommands.backToMenuCommand);
		if (zoomLevel == -2)
		{
			removeCommand(MenuCommands.zoomOutItem);
		}
		else if (zoomLevel == 2)
		{
			removeCommand(MenuCommands.zoomInItem);
		}
		else if (previousZoom == -2)
		{
			addCommand(MenuCommands.zoomOutItem);
		}
		else if (previousZoom == 2)
		{
			addCommand(MenuCommands.zoomInItem);
		}
	}

	/**
	 * Enlarges by pixel replication. At zoomLevel 1 or 2, each source pixel becomes a 2x2 or 4x4
	 * block. Any exception is swallowed, and the image is built from whatever array and sizes were
	 * set by then.
	 */
	public Image zoomImage(byte[] imageData)
	{
		Image source = Image.createImage(imageData, 0, imageData.length);
		int[] scaled = null;
		int width = 0;
		int height = 0;
		int newWidth = 0;
		int newHeight = 0;
		int zoom = zoomLevel;
		try
		{
			width = source.getWidth();
			height = source.getHeight();
			int row;
			if (zoomLevel > 0)
			{
				// Example: a 30x20 image at level 2 becomes 120x80.
				newHeight = height * power(2, zoomLevel);
				newWidth = width * power(2, zoomLevel);
			}
			else
			{
				if (zoomLevel < 0)
				{
					zoom = zoomLevel * -1;
					// power ignores the sign, so level -1 halves the size: 30x20 gives 15x10.
					newHeight = height / power(2, zoomLevel);
					newWidth = width / power(2, zoomLevel);
				}
				else
				{
					newHeight = height;
					newWidth = width;
				}
			}
			int[] original = new int[width * height];
			scaled = new int[newWidth * newHeight];
			source.getRGB(original, 0, width, 0, 0, width, height);
			// srcIndex walks the source in row-major order. One row of blocks uses up one source
			// row, because newWidth / 2^zoom equals width. Example: a 3x2 image at level 1 uses
			// indices 0, 1 and 2 at columns 0, 2 and 4 of the first block row.
			int srcIndex = 0;
			int col = 0;
			// Each source pixel fills a block of 2^zoom x 2^zoom pixels
			for (row = 0; row < newHeight; row += power(2, zoom))
			{
				for (col = 0; col < newWidth; col += power(2, zoom))
				{
					if (zoom == 1)
					{
						// The four cells of the 2x2 block whose top-left is (col, row).
						scaled[col + row * newWidth] = original[srcIndex];
						scaled[col + (row + 1) * newWidth] = original[srcIndex];
						scaled[col + 1 + row * newWidth] = original[srcIndex];
						scaled[col + 1 + (row + 1) * newWidth] = original[srcIndex];
						srcIndex++;
					}
					else if (zoom == 2)
					{
						// The sixteen cells of the 4x4 block, written as four 2x2 quarters.
						scaled[col + row * newWidth] = original[srcIndex];
						scaled[col + (row + 1) * newWidth] = original[srcIndex];
						scaled[col + 1 + row * newWidth] = original[srcIndex];
						scaled[col + 1 + (row + 1) * newWidth] = original[srcIndex];

						scaled[col + 2 + row * newWidth] = original[srcIndex];
						scaled[col + 2 + (row + 1) * newWidth] = original[srcIndex];
						scaled[col + 3 + row * newWidth] = original[srcIndex];
						scaled[col + 3 + (row + 1) * newWidth] = original[srcIndex];

						scaled[col + (row + 2) * newWidth] = original[srcIndex];
						scaled[col + (row + 3) * newWidth] = original[srcIndex];
						scaled[col + 1 + (row + 2) * newWidth] = original[srcIndex];
						scaled[col + 1 + (row + 3) * newWidth] = original[srcIndex];

						scaled[col + 2 + (row + 2) * newWidth] = original[srcIndex];
						scaled[col + 2 + (row + 3) * newWidth] = original[srcIndex];
						scaled[col + 3 + (row + 2) * newWidth] = original[srcIndex];
						scaled[col + 3 + (row + 3) * newWidth] = original[srcIndex];

						srcIndex++;
					}
				}
			}

		}
		catch (Exception e)
		{
		}
		// processAlpha is true, so the alpha read by getRGB is kept.
		return Image.createRGBImage(scaled, newWidth, newHeight, true);
	}

	/**
	 * Shrinks by sampling every 2^|zoomLevel|-th pixel in each direction into a grid, then
	 * flattens the grid row-major for createRGBImage. Exceptions are swallowed as in zoomImage.
	 */
	public Image shrinkImage(byte[] imageData)
	{
		Image source = Image.createImage(imageData, 0, imageData.length);
		int[] scaled = null;
		int width = 0;
		int height = 0;
		int newWidth = 0;
		int newHeight = 0;
		int zoom = zoomLevel;
		if (zoomLevel < 0)
			zoom = zoomLevel * -1;
		try
		{
			width = source.getWidth();
			height = source.getHeight();
			if (zoomLevel > 0)
			{
				newHeight = height * power(2, zoomLevel);
				newWidth = width * power(2, zoomLevel);
			}
			else
			{
				if (zoomLevel < 0)
				{
					newHeight = height / power(2, zoomLevel);
					newWidth = width / power(2, zoomLevel);
				}
				else
				{
					newHeight = height;
					newWidth = width;
				}
			}
			int[] original = new int[width * height];
			scaled = new int[newWidth * newHeight];
			source.getRGB(original, 0, width, 0, 0, width, height);
			int row = 0;
			int col = 0;
			int srcX = 0;
			int srcY = 0;
			// Indexed [col][row], so the flatten loop below reads it with the indices swapped to
			// produce row-major output.
			int[][] grid = new int[newWidth][newHeight];
			// srcX keeps counting across rows, so it already holds newWidth steps per row; the row
			// offset adds the rest of the source width.
			if (zoom == 1)
			{
				for (row = 0; row < newHeight; row++)
				{
					for (col = 0; col < newWidth; col++)
					{
						// Example: width 8 at level -1 gives newWidth 4. At row 1, col 0, srcX is
						// 8 and srcY is 2, so the index is 8 + 2*4 = 16, which is source pixel (0,
						// 2).
						grid[col][row] = original[srcX + srcY * (width - newWidth)];
						srcX += power(2, zoom);
					}
					srcY += power(2, zoom);
				}
			}
			else if (zoom == 2)
			{
				// Same loop as for zoom 1, but power(2, zoom) is 4, so it samples every fourth
				// pixel.
				for (row = 0; row < newHeight; row++)
				{
					for (col = 0; col < newWidth; col++)
					{
						grid[col][row] = original[srcX + srcY * (width - newWidth)];
						srcX += power(2, zoom);
					}
					srcY += power(2, zoom);
				}
			}
			int outIndex = 0;
			// Row-major copy of the grid into the pixel array that createRGBImage expects.
			for (row = 0; row < newHeight; row++)
			{
				for (col = 0; col < newWidth; col++)
				{
					scaled[outIndex] = grid[col][row];
					outIndex++;
				}
			}

		}
		catch (Exception e)
		{
		}
		return Image.createRGBImage(scaled, newWidth, newHeight, true);
	}

	/**
	 * Recomputes pageCount and the paging commands on every call, then copies the page's bytes
	 * into pageData and shows them. Only the data.length > 2048 branch fills pageData; otherwise
	 * the earlier pageData is shown.
	 */
	public void showPage(int pagenum)
	{
		/*
		 * The text is split into pages on the byte data: each page holds up to
		 * 2048 bytes, the truncated notice included when more pages follow.
		 * Each page is stored and displayed one at a time
		 */

		truncationBytes = truncatedNotice.getBytes();
		// Room for text on each page. Example: if the notice encodes to 39 bytes, size is 2009.
		// Then 5000 bytes give 2 full pages and a remainder of 982, so pageCount is 3.
		int size = 2048 - truncationBytes.length;
		if (data.length > 2048)
		{
			paged = true;
			pageCount = data.length / size;
			if (data.length % size > 0)
			{
				pageCount++;
			}
			// In that example, page 3 starts at byte 4018.
			int startPos = (pagenum - 1) * size;
			page = pagenum;
			// The paging commands follow the page shown, in the order initContent adds them.
			removeCommand(MenuCommands.firstPageItem);
			removeCommand(MenuCommands.previousPageItem);
			removeCommand(MenuCommands.nextPageItem);
			removeCommand(MenuCommands.lastPageItem);
			if (page > 1)
			{
				addCommand(MenuCommands.firstPageItem);
				addCommand(MenuCommands.previousPageItem);
			}
			if (page < pageCount)
			{
				addCommand(MenuCommands.nextPageItem);
				addCommand(MenuCommands.lastPageItem);
			}
			// Not the last page: size text bytes plus the notice, filling all 2048. Last page:
			// only the remaining bytes, with no notice.
			if (startPos + size < data.length)
			{
				pageData = new byte[2048];
				System.arraycopy(data, startPos, pageData, 0, size);
				System.arraycopy(truncationBytes, 0, pageData, size, truncationBytes.length);
			}
			else
			{
				pageData = new byte[data.length - startPos];
				System.arraycopy(data, startPos, pageData, 0, data.length - startPos);
			}
		}
		try
		{
			textItem.setText(new String(pageData, "UTF-8"), Resources.bodyTextStyle);
		}
		catch (UnsupportedEncodingException e)
		{
			// Fall back to the platform default encoding
			textItem.setText(new String(pageData), Resources.bodyTextStyle);
		}
		String pageIndex =
				page == pageCount && pageCount == 1 ? ""
						: new StringBuffer().append(" (").append(page).append(" / ").append(pageCount).append(")").toString();
		/*
		 * With only one page, no page index is shown in the title
		 */

		setTitleText(new StringBuffer().append(baseTitle).append(pageIndex).toString());
	}

	/**
	 * Package-level read access to the private zoomLevel.
	 */
	static int getZoom(AttachmentViewer attachmentViewer)
	{
		return attachmentViewer.zoomLevel;
	}

}
