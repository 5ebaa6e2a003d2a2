package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;

/**
 * The Canvas toolkit's rules the jobs rest on, through the app's own screens: focus and FIRE on the items, the soft
 * keys and the command menu (and its submenus), and an alert that dismisses itself. The submenu and tap cases need a
 * registered app, so they run last (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolkitRulesTest extends JobTestBase
{
	/**
	 * Starts a fresh app each time and goes Welcome, Splash, then Create SID.
	 */
	private static CreateSidForm createSidForm() throws Exception
	{
		startApp();
		waitScreen(WelcomeForm.class);
		MidletHarness.softLeft();
		waitScreen(SplashForm.class);
		command("Create SID");
		return waitScreen(CreateSidForm.class);
	}

	@Test
	public void alerts_timedAlertDismissesItselfToTheScreenBefore() throws Exception
	{
		startApp();
		waitScreen(WelcomeForm.class);
		MidletHarness.softLeft();
		SplashForm splash = waitScreen(SplashForm.class);
		command("Exit");
		Alert confirm = waitAlert("Are you sure you want to exit");
		command("No"); // no main form yet: the app gives the alert a 1 ms timeout
		assertTrue(MidletHarness.isRunning());
		// The timeout runs off the test's thread, so the return is awaited rather than checked at
		// once.
		MidletHarness.waitUntil("alert gone by its timeout", () -> screen() == splash, 5000);
		assertSame(splash, screen());
		assertFalse(confirm.isShown());
	}

	@Test
	public void commands_softKeysAndMenu() throws Exception
	{
		startApp();
		waitScreen(WelcomeForm.class);
		MidletHarness.softLeft(); // the first command, Continue
		SplashForm splash = waitScreen(SplashForm.class);
		MidletHarness.softRight(); // the menu of LogIn, Create SID, Help, Exit
		assertTrue(splash.isMenuOpen());
		MidletHarness.down();
		// Cancel closes the menu even after the selection moved, and runs nothing.
		MidletHarness.softRight(); // Cancel: closes the menu, runs nothing
		assertFalse(splash.isMenuOpen());
		assertSame(splash, screen());
		MidletHarness.softRight();
		MidletHarness.down();
		MidletHarness.fire(); // the second entry, Create SID
		waitScreen(CreateSidForm.class);
		assertFalse(splash.isMenuOpen());
	}

	@Test
	public void commands_clearMenuRemovesEveryCommand() throws Exception
	{
		startApp();
		waitScreen(WelcomeForm.class);
		MidletHarness.softLeft();
		SplashForm splash = waitScreen(SplashForm.class);
		assertTrue(splash.visibleCommands().size() > 2); // Continue, LogIn, Create SID, Help, Exit
		splash.clearMenu();
		assertEquals(0, splash.visibleCommands().size());
	}

	@Test
	public void focus_movesOverFieldsOnlyAndFireEditsTheFocusedOne() throws Exception
	{
		CreateSidForm form = createSidForm();
		Wrapper items = form.content;
		assertEquals(1, items.focusedIndex); // the label above is skipped
		int[] keys = { MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.UP, MidletHarness.UP, MidletHarness.UP };
		int[] expected = { 3, 5, 5, 3, 1, 1 }; // labels skipped; stops at both ends, no wrap
		for (int i = 0; i < keys.length; i++)
		{
			MidletHarness.press(keys[i]);
			assertEquals("after key " + i, expected[i], items.focusedIndex);
		}
		// The loop ended on index 1, so one DOWN focuses index 3.
		MidletHarness.down(); // the password field
		TextField password = (TextField) items.focusedItem;
		MidletHarness.fire();
		final TextBox box = (TextBox) MidletHarness.current();
		MidletHarness.onUiThread(() -> box.setString("pw1"));
		MidletHarness.softRight(); // OK
		assertEquals("pw1", password.getString());
		// OK writes only the focused field; the field at index 1 stays empty.
		assertEquals("", ((TextField) items.getItemAt(1)).getString());
		// After OK the canvas is shown again, with the same form.
		assertSame(CanvasDisplay.getDisplay(), MidletHarness.current());
		assertSame(form, screen());
		MidletHarness.fire();
		final TextBox again = (TextBox) MidletHarness.current();
		// Reopening shows the stored value; Cancel then discards the new text.
		assertEquals("pw1", again.getString());
		MidletHarness.onUiThread(() -> again.setString("other"));
		MidletHarness.softLeft(); // Cancel
		assertEquals("pw1", password.getString());
		assertSame(CanvasDisplay.getDisplay(), MidletHarness.current());
	}

	@Test
	public void submenus_openChooseAndBack() throws Exception
	{
		registerWithAccount("dave", "dave@home.example", "mailpw");
		MessageListScreen list = (MessageListScreen) screen();
		Vector cmds = (Vector) MidletHarness.call(list, "visibleCommands");
		int more = cmds.indexOf(MenuCommands.moreMenuItem);
		Vector menu = (Vector) MidletHarness.field(list, "menu");
		MidletHarness.softRight();
		// The menu opens on its first entry, so DOWN is pressed as many times as the entry's
		// index.
		for (int i = 0; i < more; i++)
		{
			MidletHarness.down();
		}
		MidletHarness.fire(); // More... opens its submenu, runs nothing
		// menu is a stack of open menus: 2 is the submenu over the main menu.
		assertEquals(2, menu.size());
		assertSame(list, screen());
		MidletHarness.softRight(); // Back: to the main menu, still open
		assertEquals(1, menu.size());
		MidletHarness.fire(); // the selection is kept: More... again
		Vector sub = (Vector) list.children.get(MenuCommands.moreMenuItem);
		for (int i = 0; i < sub.indexOf(MenuCommands.aboutItem); i++)
		{
			MidletHarness.down();
		}
		MidletHarness.fire();
		waitScreen(AboutForm.class);
		// Choosing a leaf entry closes every open menu.
		assertEquals(0, menu.size());
	}

	@Test
	public void taps_chooseTheTappedEntryOfAnExpandedPopup() throws Exception
	{
		// Runs alone, or after the submenu case left the app registered on the About form.
		if (PushEmail.SID <= 0)
		{
			registerWithAccount("dave", "dave@home.example", "mailpw");
		}
		else if (screen() instanceof AboutForm)
		{
			command("Back"); // where the submenu case ends
		}
		waitScreen(MessageListScreen.class);
		command("More...", "Options");
		waitScreen(OptionsForm.class);
		MidletHarness.fire(); // General
		GeneralOptionsForm form = waitScreen(GeneralOptionsForm.class);
		MidletHarness.down();
		ChoiceGroup mailbox = (ChoiceGroup) form.content.focusedItem; // Last selected, then the account
		assertSame(form.accountChoice, mailbox);
		MidletHarness.fire(); // expands it
		Component account = mailbox.getItem(1);
		// Taps 4 px inside the entry's corner so the hit lands on it wherever it is laid out.
		MidletHarness.tap(account.x + 4, account.y + 4);
		assertEquals(1, mailbox.getSelectedIndex());
		// A tap both selects the entry and collapses the popup.
		assertEquals(Boolean.TRUE, MidletHarness.field(mailbox, "popupCollapsed"));
		assertSame(form, screen());
	}
}
