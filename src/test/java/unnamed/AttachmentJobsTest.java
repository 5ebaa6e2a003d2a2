package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;
import org.torsatix.model.MailPackage;

import stubs.StubBackend;

/** J20-J24: attachments, a Premium feature: the free version meets "Limited Version"; then the SID is marked paid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttachmentJobsTest extends JobTestBase
{
	static byte[] png;
	static byte[] report;

	@BeforeClass
	public static void register() throws Exception
	{
		// The camera option is turned on so that Attach, Picture opens CameraForm, and j21 then
		// meets the missing camera.
		System.setProperty("supports.video.capture", "true");
		// The width is odd to check rounding on zoom-out: 9 >> 1 = 4 and 9 >> 2 = 2 columns.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(9, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// 72 = 9 x 8 pixels, with i % 9 as the column and i / 9 as the row.
		for (int i = 0; i < 72; i++)
		{
			image.setRGB(i % 9, i / 9, stripe(i / 9)); // a colour a row: a zoomed-out image shows which rows it took
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", bytes);
		png = bytes.toByteArray();
		// pickFile finds these two files under the c/ root.
		Files.write(new File(MidletHarness.fileRoot(), "c/notes.txt").toPath(), "Meeting at ten".getBytes("UTF-8"));
		Files.write(new File(MidletHarness.fileRoot(), "c/photo.png").toPath(), png);
		// carol exists only on the backend, as the sender, and erin is the phone's own account.
		backend().createAccount("carol@example.com", "pw", "0", false);
		registerWithAccount("erin", "erin@example.com", "pw");
		StringBuffer report = new StringBuffer();
		// Each append adds 30 bytes, so the loop stops at exactly 3000, which j23 sees as 3 KB on
		// two pages.
		while (report.length() < 3000)
		{
			report.append("Line of the quarterly report. ");
		}
		// A mail from carol to erin carrying both files, tied to carol's mailbox by its id.
		MailPackage mail = new MailPackage("carol@example.com", 4, " ", "carol@example.com", " ", "erin@example.com", "", "", "Files", "See attached", false, 1, 255, false, 0, true, 0, 0, 0, "",
				backend().getMailbox("carol@example.com").id);
		Hashtable files = new Hashtable();
		AttachmentJobsTest.report = report.toString().getBytes("UTF-8");
		files.put("report.txt", attachment("report.txt", "text/plain", AttachmentJobsTest.report));
		files.put("pic.png", attachment("pic.png", "image/png", png));
		mail.setAttachments(files);
		backend().sendMail(mail);
		syncNow();
		waitAlert("1 messages have been received");
		command("OK");
	}

	static Hashtable attachment(String name, String type, byte[] data)
	{
		Hashtable a = new Hashtable();
		a.put("name", name);
		a.put("tipo", type);
		a.put("data", data);
		return a;
	}

	static int stripe(int row)
	{
		// Gives an opaque colour per row that stays within the red byte for rows 0..7, e.g. row 4
		// is 0xFF800000.
		return 0xFF000000 | row * 0x200000;
	}

	/** The image the viewer shows now, or null. */
	static javax.microedition.lcdui.Image shownImage()
	{
		ActiveScreen s = active();
		// The image counts only when it is the first item.
		return s.content.size() > 0 && s.content.getItemAt(0) instanceof ImageItem ? ((ImageItem) s.content.getItemAt(0)).getImage() : null;
	}

	static void openRow(int row)
	{
		ComposeJobsTest.openRow(row);
	}

	/** Moves the focus down to the item that shows the text. */
	static void focusOn(String text)
	{
		// The focus climbs back to index 1 first, so the search below starts from the same place
		// whatever the focus.
		while (((BaseForm) active()).getCurrentIndex() > 1)
		{
			MidletHarness.up();
		}
		// At most 12 Downs are made, and if the text is not found the focus stays where it ends.
		for (int i = 0; i < 12 && !(((BaseForm) active()).getCurrentItem() instanceof LabelItem && ((LabelItem) ((BaseForm) active()).getCurrentItem()).getText().indexOf(text) >= 0); i++)
		{
			MidletHarness.down();
		}
	}

	/** In the file browser: opens the first root (c/) and attaches the file, as a user does with Down and FIRE. */
	static void pickFile(String name)
	{
		FileBrowser browser = waitScreen(FileBrowser.class);
		MidletHarness.waitUntil("roots listed", () -> browser.size() > 0, 10000); // a background task lists them
		MidletHarness.fire();
		MidletHarness.waitUntil("c/ listed, an entry focused", () -> browser.getTitle().endsWith("c/") && browser.getSelectedIndex() >= 0, 10000);
		// Names are compared trimmed, one Down per entry.
		while (!browser.getItemText(browser.getSelectedIndex()).trim().equals(name))
		{
			MidletHarness.down();
		}
		MidletHarness.fire();
	}

	@Test
	public void j20a_freeVersionMeetsLimitedVersion() throws Exception
	{
		command("New Mail");
		waitScreen(ComposeScreen.class);
		command("Attach", "File");
		waitAlert("Limited Version");
		command("OK");
		waitScreen(ComposeScreen.class);
		command("Attach", "Picture");
		waitAlert("Limited Version");
		command("OK");
		waitScreen(ComposeScreen.class);
		command("Discard");
		command("Yes");
		openRow(0);
		waitScreen(MessageScreen.class);
		command("Forward");
		waitScreen(ComposeScreen.class);
		focusOn("pic.png");
		MidletHarness.fire();
		waitAlert("Limited Version");
		command("OK");
		command("Discard");
		command("Yes");
		openRow(0);
		waitScreen(MessageScreen.class);
		command("View ...", "View attachment files");
		waitScreen(AttachmentScreen.class);
		MidletHarness.fire();
		command("OK");
		command("Save File");
		waitAlert("Limited Version");
		command("OK");
		command("Back");
		waitScreen(MessageScreen.class);
		command("Back");
		waitScreen(MessageListScreen.class);
	}

	@Test
	public void j20b_attachesFileFromPhone() throws Exception
	{
		// The SID is paid from here on, and the sync brings the valid licence that the later jobs
		// need.
		server.markPaid(PushEmail.SID);
		syncNow();
		assertTrue(PushEmail.pushEmail.licenseInfo.isValid());
		command("New Mail");
		waitScreen(ComposeScreen.class);
		fill("carol@example.com; erin@example.com", "Notes");
		command("Attach", "File");
		pickFile("notes.txt");
		ComposeScreen mail = waitScreen(ComposeScreen.class);
		assertEquals(1, mail.countNewAttachments());
		// A second local file is refused, and picking photo.png leaves it as the one new
		// attachment.
		command("Attach", "File");
		waitAlert("Just one local attachment is permitted");
		command("Accept");
		pickFile("photo.png");
		waitScreen(ComposeScreen.class);
		assertEquals(1, mail.countNewAttachments());
		assertTrue(mail.getAttachments().containsKey("photo.png"));
		command("Send");
		waitScreen(MessageListScreen.class);
		syncNow();
		StubBackend.StoredMail sent = ComposeJobsTest.last("carol@example.com");
		assertEquals("Notes", sent.subject);
		assertEquals(1, sent.attachmentIds.size());
		StubBackend.Attachment got = backend().getAttachment(sent.attachmentIds.get(0));
		assertEquals("photo.png", got.name);
		assertTrue(java.util.Arrays.equals(png, got.data));
		// erin is also a recipient, so her copy arrives and the folder holds two mails.
		syncNow();
		waitAlert("1 messages have been received");
		command("OK");
		assertEquals(2, ComposeJobsTest.folder(0).size());
	}

	@Test
	public void j21_takesPhotoWithoutCamera() throws Exception
	{
		command("New Mail");
		ComposeScreen mail = waitScreen(ComposeScreen.class);
		command("Attach", "Picture");
		waitScreen(CameraForm.class);
		// Without a camera the alert appears and nothing is attached.
		command("Take picture");
		waitAlert("Creating image");
		assertEquals(0, mail.countNewAttachments());
		command("OK");
		waitScreen(CameraForm.class);
		command("Back");
		waitScreen(ComposeScreen.class);
		assertEquals(0, mail.getAttachments().size());
		command("Discard");
		command("Yes");
		waitScreen(MessageListScreen.class);
	}

	@Test
	public void j22_managesComposeAttachments() throws Exception
	{
		// Row 1 is the mail with report.txt and pic.png.
		openRow(1);
		waitScreen(MessageScreen.class);
		command("Forward");
		ComposeScreen mail = waitScreen(ComposeScreen.class);
		focusOn("pic.png");
		MidletHarness.fire();
		assertEquals("pic.png", waitScreen(AttachmentViewer.class).getTitle());
		command("Back");
		waitScreen(ComposeScreen.class);
		command("Attach", "File");
		pickFile("notes.txt");
		waitScreen(ComposeScreen.class);
		focusOn("notes.txt");
		command("View attachment");
		waitScreen(AttachmentViewer.class);
		assertShows("Meeting at ten");
		command("Back");
		waitScreen(ComposeScreen.class);
		command("Change Name");
		// Only the base name changes, and the .txt extension is kept.
		fill("carol@example.com", null, "memo");
		command("Accept");
		assertEquals("memo.txt", ((Hashtable) mail.getAttachments().get("memo")).get("name"));
		assertShows("memo");
		// The local file is removed, leaving the two forwarded attachments.
		command("Remove attachment");
		assertEquals(2, mail.getAttachments().size());
		assertEquals(0, mail.countNewAttachments());
		command("Send");
		waitScreen(MessageListScreen.class);
		syncNow();
		StubBackend.StoredMail forwarded = ComposeJobsTest.last("carol@example.com");
		assertEquals("Fw: Files", forwarded.subject.trim());
		assertEquals(2, forwarded.attachmentIds.size());
	}

	@Test
	public void j23_viewsReceivedAttachments() throws Exception
	{
		openRow(1);
		waitScreen(MessageScreen.class);
		command("View ...", "View attachment files");
		waitScreen(AttachmentScreen.class);
		// The 3000-byte report is listed as 3 KB.
		assertShows("report.txt (3 KB)");
		assertShows("pic.png (1 KB)");
		MidletHarness.fire();
		waitAlert("Would you like open or download the file");
		command("Open");
		assertEquals("report.txt (1 / 2)", waitScreen(AttachmentViewer.class).getTitle());
		command("Next Page");
		MidletHarness.waitUntil("page 2", () -> "report.txt (2 / 2)".equals(active().getTitle()), 10000);
		command("Back");
		waitScreen(AttachmentScreen.class);
		MidletHarness.down();
		MidletHarness.fire();
		waitAlert("pic.png");
		command("Open");
		assertEquals("pic.png", waitScreen(AttachmentViewer.class).getTitle());
		command("Back");
		waitScreen(AttachmentScreen.class);
	}

	/** Zooming out of the received 9x8 image keeps every 2nd, then every 4th source row, from its first column. */
	@Test
	public void j23b_zoomsOutReceivedImage() throws Exception
	{
		// This starts where j23 left off, on the attachment list with the focus on pic.png.
		waitScreen(AttachmentScreen.class);
		MidletHarness.fire();
		waitAlert("pic.png");
		command("Open");
		waitScreen(AttachmentViewer.class);
		for (int zoom = 1; zoom <= 2; zoom++)
		{
			command("Zoom out");
			final int width = 9 >> zoom;
			MidletHarness.waitUntil("zoomed out", () -> shownImage() != null && shownImage().getWidth() == width, 10000);
			javax.microedition.lcdui.Image shown = shownImage();
			int[] rgb = new int[width * shown.getHeight()];
			shown.getRGB(rgb, 0, width, 0, 0, width, shown.getHeight());
			for (int row = 0; row < shown.getHeight(); row++)
			{
				// Output row r shows source row r << zoom, so at zoom 2 rows 0 and 1 hold stripes
				// 0 and 4.
				assertEquals("row " + row + " at zoom -" + zoom, stripe(row << zoom), rgb[row * width]);
			}
		}
		command("Back");
		waitScreen(AttachmentScreen.class);
	}

	@Test
	public void j24_savesReceivedAttachment() throws Exception
	{
		waitScreen(AttachmentScreen.class);
		// Up moves the focus from pic.png to report.txt, the file that is saved and compared
		// below.
		MidletHarness.up();
		command("Save File");
		final FileBrowser browser = waitScreen(FileBrowser.class);
		MidletHarness.waitUntil("roots listed", () -> browser.size() > 0, 10000);
		MidletHarness.fire();
		MidletHarness.waitUntil("c/ opened", () -> browser.getTitle().endsWith("c/"), 10000);
		command("Save File");
		waitScreen(SaveFileForm.class);
		// An empty name keeps the save form up.
		fill("");
		command("Save File");
		waitScreen(SaveFileForm.class);
		fill("saved-report.txt");
		command("Save File");
		waitAlert("The file was saved successfully");
		assertTrue(java.util.Arrays.equals(report, Files.readAllBytes(new File(MidletHarness.fileRoot(), "c/saved-report.txt").toPath())));
	}
}
