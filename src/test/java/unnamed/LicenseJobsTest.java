package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;

/** J29..J33 on the free version: buying and activating (both end unpaid), invites, update and expiry notices, help. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenseJobsTest extends JobTestBase
{
	@BeforeClass
	public static void registered() throws Exception
	{
		registerWithAccount("lena", "lena@example.com", "pw1");
	}

	private static void dump(String what)
	{
		MidletHarness.idle();
		Vector v = (Vector) MidletHarness.call(active(), "visibleCommands");
		StringBuffer b = new StringBuffer();
		for (Object o : v) b.append('[').append(((AppCommand) o).getLabel()).append(']');
		System.out.println(("DUMP " + what + ": " + screen().getClass().getSimpleName() + "@" + System.identityHashCode(screen()) + " '" + text(active()) + "' " + b + " country=" + PaymentTypeScreen.selectedCountry).replace('\n', '|'));
	}

	@Test
	public void j29_buysSubscriptionEndsUnpaid() throws Exception
	{
		command("Subscribe");
		waitScreen(PaymentTypeScreen.class);
		assertEquals("", PaymentTypeScreen.selectedCountry);
		MidletHarness.down();
		MidletHarness.fire();
		MidletHarness.waitUntil("wizard for Spain", () -> "34".equals(PaymentTypeScreen.selectedCountry) && screen() instanceof PaymentTypeScreen, 10000);
		choose(1, 1);
		command("Step 2");
		waitScreen(PaymentStep2.class);
		assertShows("http://billing.invalid/pay?sid=" + PushEmail.SID);
		command("Step 1");
		waitScreen(PaymentTypeScreen.class);
		choose(1, 0);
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
		command("Exit");
		waitScreen(MessageListScreen.class);
		assertFalse(PushEmail.paymentWizardActive);
		assertFalse(PushEmail.pushEmail.licenseInfo.isValid());
		assertFalse(backend().getSid(PushEmail.SID).isPaid());
	}

	@Test
	public void j30_activatesCodeRefused() throws Exception
	{
		command("Activate subscription");
		waitScreen(SubscriptionActivation.class);
		dump("act");
		command("Finish");
		MidletHarness.waitUntil("x", () -> { dump("after empty"); return false; }, 1000);
	}
}
