package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;

/**
 * J29..J32 on the free version: buying and activating a subscription (both end unpaid), invites (the stand-in disables
 * them), and the update and licence notices, raised through the stand-in's test hooks (publishUpdate, markPaid,
 * setLicenceDaysLeft); the expiry notice ends the app, so J32 runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenseJobsTest extends JobTestBase
{
	@BeforeClass
	public static void registered() throws Exception
	{
		// One registration for the class; the tests share its state in name order.
		registerWithAccount("lena", "lena@example.com", "pw1");
	}

	@Test
	public void j29_buysSubscriptionEndsUnpaid() throws Exception
	{
		command("Subscribe");
		waitScreen(PaymentTypeScreen.class);
		assertEquals("", PaymentTypeScreen.selectedCountry);
		// Kept so the rebuilt wizard can be told apart from this one.
		Object first = screen();
		MidletHarness.down(); // the country list, on Mexico (the stand-in's default): Spain
		MidletHarness.fire();
		// the country task shows its progress alert, then a new wizard built from the reply
		MidletHarness.waitUntil("wizard for Spain", () -> {
			DisplayableView s = screen();
			// "34" is the code of the selected country. Both the code and a new screen are
			// required, because the old wizard also satisfies the class check.
			return "34".equals(PaymentTypeScreen.selectedCountry) && s instanceof PaymentTypeScreen && s != first;
		}, 10000);
		// Group 1 is the second choice group on the screen; entry 1 is its second entry.
		choose(1, 1); // payment type: credit card
		command("Step 2");
		waitScreen(PaymentStep2.class);
		assertShows("http://billing.invalid/pay?sid=" + PushEmail.SID);
		command("Step 1");
		waitScreen(PaymentTypeScreen.class);
		choose(1, 0); // payment type: SMS
		command("Step 2");
		waitScreen(PaymentStep2.class);
		assertShows("using SMS");
		command("Step 3");
		waitScreen(OrderSummary.class);
		assertShows("Spain");
		assertShows("2.99 EUR");
		command("Step 4");
		waitAlert("The SMS could not be sent");
		command("Cancel");
		waitScreen(OrderSummary.class);
		command("Step 2");
		waitScreen(PaymentStep2.class);
		command("Step 1");
		waitScreen(PaymentTypeScreen.class);
		exitUnpaid();
	}

	/**
	 * Wizard data the server may send: an invite type listed first while invites are off, SMS over WAP for all
	 * operators, a store, and a promotion whose category invites. Each type leads to its own steps.
	 */
	@Test
	public void j29b_wizardFollowsEachPaymentType() throws Exception
	{
		final Hashtable data = new Hashtable();
		// type() builds keys from type, category and provider. For example, "sms" leads to
		// "sms_wap", which leads to "sms_wap_Movistar" holding the details.
		data.put("orderedList", vector("Spain"));
		data.put("countries", table("Spain", Integer.valueOf(34)));
		data.put("tipo_pago", vector("advise", "sms", "store", "promo"));
		type(data, "advise", "advise", "Friends", table("duracion", "15"));
		type(data, "sms", "wap", "Movistar", table("isSms", Boolean.TRUE, "allOperators", Boolean.TRUE, "isWap", Boolean.FALSE,
				"keywords", Integer.valueOf(1), "keyword0", table("telefono", "5555", "billedMessages", "1", "keyword", "MAIL"),
				"costo", "2.99", "moneda", "EUR"));
		type(data, "store", "store", "Shop", table("url", "http://store.invalid/"));
		type(data, "promo", "advise", "Friends", table("duracion", "15"));
		// With invites off, the "advise" type is not offered. SMS comes first, so the store is
		// entry 1 and the promotion entry 2.
		assertFalse(PushEmail.inviteFriendsEnabled);
		MidletHarness.onUiThread(() -> PushEmail.display.show(new PaymentTypeScreen(data)));
		waitScreen(PaymentTypeScreen.class);
		command("Step 2"); // the first type listed: SMS
		waitScreen(PaymentStep2.class);
		assertShows("using SMS");
		// y is 2 pixels above the bottom edge of the display.
		MidletHarness.tap(5, CanvasDisplay.getDisplay().getHeight() - 2); // a tap on the Step 3 button
		waitScreen(OrderSummary.class);
		assertShows("2.99 EUR");
		command("Step 2");
		waitScreen(PaymentStep2.class);
		command("Step 1");
		waitScreen(PaymentTypeScreen.class);
		choose(1, 1); // the store
		command("Step 2");
		waitScreen(PaymentStep2.class);
		assertShows("http://store.invalid/");
		command("Step 1");
		waitScreen(PaymentTypeScreen.class);
		choose(1, 2); // the promotion that invites
		command("Step 2");
		waitScreen(PaymentStep2.class);
		assertShows("To Invite a friend");
		command("Step 3");
		waitAlert("could not process the invitations");
		command("OK");
		waitScreen(PaymentStep2.class);
		command("Step 1");
		waitScreen(PaymentTypeScreen.class);
		exitUnpaid();
	}

	private static Vector vector(Object... items)
	{
		Vector v = new Vector();
		for (int i = 0; i < items.length; i++)
		{
			v.addElement(items[i]);
		}
		return v;
	}

	private static Hashtable table(Object... pairs)
	{
		Hashtable t = new Hashtable();
		for (int i = 0; i + 1 < pairs.length; i += 2)
		{
			t.put(pairs[i], pairs[i + 1]);
		}
		return t;
	}

	/** A payment type with one category and one provider, and that provider's details. */
	private static void type(Hashtable data, String type, String category, String provider, Hashtable details)
	{
		data.put(type, vector(category));
		data.put(type + "_" + category, vector(provider));
		data.put(type + "_" + category + "_" + provider, details);
	}

	@Test
	public void j30_activatesCodeRefused() throws Exception
	{
		command("Activate subscription");
		waitScreen(SubscriptionActivation.class);
		command("Finish");
		waitAlert("Please enter a valid code");
		command("OK");
		waitScreen(SubscriptionActivation.class);
		fill("A1B2C3");
		command("Finish");
		waitAlert("could not be found a payment for your code");
		command("Retry");
		// Retry asks again. The wait ends when the request has finished and the same refusal
		// shows.
		MidletHarness.waitUntil("asked again", () -> !SubscriptionActivation.connecting && text(active()).indexOf("could not be found") >= 0, 10000);
		command("Cancel");
		waitScreen(SubscriptionActivation.class);
		fill("ZZ99");
		command("Finish");
		waitAlert("could not be found a payment for your code");
		command("Cancel");
		waitScreen(SubscriptionActivation.class);
		exitUnpaid();
	}

	/** Exit leaves the wizard for the main screen, unpaid in the app and on the stand-in. */
	private static void exitUnpaid()
	{
		command("Exit");
		waitScreen(MessageListScreen.class);
		assertFalse(PushEmail.paymentWizardActive);
		assertFalse(PushEmail.pushEmail.licenseInfo.isValid());
		assertFalse(backend().getSid(PushEmail.SID).isPaid());
	}

	@Test
	public void j31_invitesNotOfferedWhenServerDisablesThem() throws Exception
	{
		syncNow();
		assertFalse(PushEmail.inviteFriendsEnabled);
		String menu = menu();
		assertTrue(menu, menu.indexOf("[Subscribe]") >= 0);
		assertEquals(menu, -1, menu.indexOf("Invite"));
	}

	@Test
	public void j31b_inviteScreenBackByTap() throws Exception
	{
		// Called directly, because the menu does not offer invites while they are off.
		MidletHarness.onUiThread(() -> MessageListScreen.startInvite());
		waitScreen(InviteFriendsForm.class);
		MidletHarness.tap(5, CanvasDisplay.getDisplay().getHeight() - 2); // a tap on the Back button
		waitScreen(MessageListScreen.class);
		assertFalse(PushEmail.paymentWizardActive);
	}

	@Test
	public void j32_respondsToUpdateAndLicenceNotices() throws Exception
	{
		// an optional update, announced in the INI reply of the next connection
		int appId = PushEmail.APP_ID;
		server.publishUpdate("http://update.invalid/SmartMail.jad", false);
		command("More...", "Disconnect");
		tickUntil("BYE", () -> server.getPushReceived().contains(appId + " BYE"));
		// Waits for the timer pass to end, so the connection state is read between passes.
		MidletHarness.waitUntil("timer pass over", () -> asleepInRun(PushEmail.globalTask), 20000);
		if (PushEmail.socketStatus == 0) // (a connect timer left running may have reconnected at once)
		{
			command("More...", "Connect");
		}
		connectAndAwait("update notice", () -> showing("There's a new version"));
		assertEquals("[Update][Exit][Later]", menu());
		command("Later");
		waitScreen(MessageListScreen.class);
		// Reconnecting keeps the same app id.
		assertEquals(appId, PushEmail.APP_ID);
		assertTrue(server.isPushConnected(appId));
		// Clears the update, so later INI replies no longer announce it.
		server.publishUpdate(null, false);

		// a Premium licence with 5 days left: the hourly reminder
		server.markPaid(PushEmail.SID);
		backend().setLicenceDaysLeft(PushEmail.SID, 5);
		syncNow();
		assertTrue(PushEmail.pushEmail.licenseInfo.isValid());
		tickUntil("reminder", () -> showing("You only have 5 day(s)"));
		assertEquals("[Subscribe][Activate subscription][Later]", menu());
		command("Later");
		waitScreen(MessageListScreen.class);

		// expired: no Later, and leaving the payment wizard quits the app
		backend().setLicenceDaysLeft(PushEmail.SID, -1);
		syncNow();
		waitAlert("Your registration has expired");
		assertEquals("[Subscribe][Activate subscription][Exit]", menu());
		assertTrue(PushEmail.expired);
		assertFalse(PushEmail.pushEmail.licenseInfo.isValid());
		command("Subscribe");
		waitScreen(PaymentTypeScreen.class);
		command("Exit");
		// On an expired licence, Exit from the wizard ends the app, and its BYE closes the push
		// connection.
		MidletHarness.waitUntil("app closed", () -> !MidletHarness.isRunning(), 10000);
		MidletHarness.waitUntil("BYE sent", () -> !server.isPushConnected(appId), 10000);
	}

	/** The labels of the current screen's commands, each in brackets. */
	private static String menu()
	{
		Vector v = (Vector) MidletHarness.call(active(), "visibleCommands");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
		{
			b.append('[').append(((AppCommand) v.elementAt(i)).getLabel().trim()).append(']');
		}
		return b.toString();
	}
}
