package unnamed;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.torsatix.main.PushEmail;

/**
 * The licence decisions of PushEmail.startApp: the serial stored in RMS against the JAD's Serial, with Keep-Serial
 * absent or "false". Each start that checks them is isolated (a fresh copy of the app's classes reading the RMS
 * the starts before left), as a phone starts an updated or reinstalled app. The paid licence is reached the only
 * way a test may: the server marks the SID paid and the app's version check answers premium.
 */
public class LicenceStartTest extends JobTestBase
{
	/** Starts the app isolated with these JAD properties and returns its LicenseInfo. */
	private static Object startWith(String... properties) throws Exception
	{
		MidletHarness.startIsolated(JAD, jadOverrides(properties));
		return MidletHarness.field(MidletHarness.midlet(), "licenseInfo");
	}

	/** The serial the app sends, the serial stored with the licence, and whether it is valid. */
	private static void assertLicence(String serial, String stored, boolean valid, Object licence)
	{
		assertEquals(serial, MidletHarness.staticField(MidletHarness.PUSH_EMAIL, "serial"));
		assertEquals(stored, MidletHarness.field(licence, "text"));
		assertEquals(valid, MidletHarness.field(licence, "flag"));
	}

	@Test
	public void replacesAFreeLicencesSerialByANewJadSerialUnlessKeepSerialIsGiven() throws Exception
	{
		// Stop the app and clear RMS, so the first start below finds no stored licence.
		MidletHarness.stop();
		MidletHarness.clearRms();
		// The first start stores the JAD's serial, and a later JAD serial replaces a free
		// licence's.
		assertLicence("1000-0001", "1000-0001", false, startWith("Serial", "1000-0001"));
		assertLicence("2000-0002", "2000-0002", false, startWith("Serial", "2000-0002"));
		// With Keep-Serial given, even as "false", the stored 2000-0002 stays and the JAD's
		// 3000-0003 is not taken.
		assertLicence("2000-0002", "2000-0002", false, startWith("Serial", "3000-0003", "Keep-Serial", "false"));
	}

	@Test
	public void keepsAPaidLicenceAndItsSerialOverANewJadSerial() throws Exception
	{
		MidletHarness.stop();
		MidletHarness.clearRms();
		registerWithAccount("erin", "erin@home.example", "mailpw");
		// The app turns premium only when a sync's version check reports the SID as paid.
		server.markPaid(PushEmail.SID);
		syncNow();
		MidletHarness.waitUntil("paid by the version check", () -> PushEmail.pushEmail.licenseInfo.isValid(), 20000);
		command("Exit");
		waitAlert("Are you sure");
		command("Yes");
		// The app must end before the isolated start, which reads the RMS it left.
		MidletHarness.waitUntil("app ended", () -> !MidletHarness.isRunning(), 20000);
		// The paid licence keeps its stored serial and stays valid despite the JAD's 2000-0002.
		assertLicence("1000-0001", "1000-0001", true, startWith("Serial", "2000-0002"));
	}
}
