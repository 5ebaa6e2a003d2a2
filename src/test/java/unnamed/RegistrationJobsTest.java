package unnamed;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;

/**
 * J1: register this phone with a new SID, from the first start to the Add Account form. J3: recover a forgotten
 * SID. One JVM is one phone: J3 leaves it unregistered, so it runs first (name order); J2 has its own phone
 * (SignInJobsTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationJobsTest extends JobTestBase
{
	@Test
	public void recoversForgottenSid() throws Exception
	{
		// The SID is made on another phone, so this phone starts unregistered.
		otherPhoneSid("carol", "pass1", "carol@home.example");
		startApp();
		waitScreen(WelcomeForm.class);
		command("Continue");
		waitScreen(SplashForm.class);
		command("LogIn");
		waitScreen(SidLoginForm.class);
		command("remember SID");
		SidForm form = waitScreen(SidForm.class);
		command("Send");
		// Send with an empty field stays on the form without an alert.
		assertSame(form, screen());
		fill("nobody@home.example");
		command("Send");
		waitAlert("was not found");
		command("Accept");
		waitScreen(SidForm.class);
		fill("carol@home.example");
		command("Send");
		waitAlert("has been sent");
		command("Accept");
		waitScreen(SidLoginForm.class);
		// A reminder is kept as "address SID".
		assertEquals(Arrays.asList("carol@home.example carol"), backend().getSidReminders());
		assertEquals("Your SID is: carol", backend().getMailbox("carol@home.example").getInbox().get(0).body);
	}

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
		// started: logInApp has asked for the connection, so the next tick makes it
		MidletHarness.waitUntil("SID created", () -> PushEmail.SID > 0 && PushEmail.started, 20000);
		assertEquals(backend().getSid("alice").number, PushEmail.SID);
		// One tick makes the push connection. Its INI reply then sets the app id.
		tick();
		MidletHarness.waitUntil("app id from INI", () -> PushEmail.APP_ID != 0, 20000);
		assertTrue(server.isPushConnected(PushEmail.APP_ID));
		waitAlert("Congratulations");
		command("Yes");
		waitScreen(AddAccountForm.class);
	}
}
