package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.torsatix.main.PushEmail;

/** J1: register this phone with a new SID, from the first start to the Add Account form. */
public class RegistrationJobsTest extends JobTestBase
{
	@Test
	public void registersWithNewSid() throws Exception
	{
		startApp();
		waitScreen(WelcomeForm.class);
		command("Continue");
		waitScreen(SplashForm.class);
		command("Create SID");
		waitScreen(CreateSidForm.class);
		fill("alice", "secret1", "secret2");
		command("Send");
		waitAlert("must match");
		command("OK");
		waitScreen(CreateSidForm.class);
		fill("alice", "secret1", "secret1");
		command("Send");
		MidletHarness.waitUntil("SID created", () -> PushEmail.SID > 0, 20000);
		assertEquals(backend().getSid("alice").number, PushEmail.SID);
		tick();
		MidletHarness.waitUntil("app id from INI", () -> PushEmail.APP_ID != 0, 20000);
		assertTrue(server.isPushConnected(PushEmail.APP_ID));
		waitAlert("Congratulations");
		command("Yes");
		waitScreen(AddAccountForm.class);
	}
}
