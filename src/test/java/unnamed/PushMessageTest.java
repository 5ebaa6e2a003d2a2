package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.torsatix.main.PushEmail;

/** Push channel texts: PushEmailHelper.parseMessage (server to phone) and encodeMessage (phone to server); ServerConnection.readMessage's failures; the end of a sender (RequestQueue). */
public class PushMessageTest
{
	/** PushEmailHelper opens its record store when loaded: an emulator with only an in-memory RMS, no MIDlet. */
	@BeforeClass
	public static void rmsOnly()
	{
		// Only getRecordStoreManager is answered. Every other emulator call returns null, which
		// would throw if a caller expects a primitive.
		final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator((MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? rms : null));
	}

	private static void assertParsed(String text, String source, String command, String... parameters)
	{
		PushMessage m = PushEmailHelper.parseMessage(text);
		// The input text is the assertion message, so a failure names its case.
		assertEquals(text, source, m.getSource());
		assertEquals(text, command, m.getCommand());
		assertEquals(text, Arrays.asList(parameters), m.getParameters());
	}

	@Test
	public void serverMessagesGiveTypeAndArguments()
	{
		assertParsed("INI 12", null, "INI", "12");
		assertParsed("INI 3 12 http://update.example/app.jad", null, "INI", "3", "12", "http://update.example/app.jad");
		assertParsed("PNG 1", null, "PNG", "1");
		assertParsed("CHL 4711", null, "CHL", "4711");
		assertParsed("SYN", null, "SYN");
		assertParsed("BYE", null, "BYE");
	}

	@Test
	public void firstTokenThatIsNoKeywordIsTheSource()
	{
		assertParsed("srv7 INI 12", "srv7", "INI", "12");
		// SYN is no keyword: "SYN 1" from the server is source SYN, type 1, so no new-mail push
		assertParsed("SYN 1", "SYN", "1");
	}

	@Test
	public void singleTokensOtherThanSynAndByeAndNullAreDropped()
	{
		// PNG alone is dropped because it lacks its argument.
		assertNull(PushEmailHelper.parseMessage("PNG"));
		assertNull(PushEmailHelper.parseMessage("HELLO"));
		assertNull(PushEmailHelper.parseMessage(null));
	}

	@Test
	public void splitsOnSingleSpacesAndJoinsTheTailOfLimitedTypes()
	{
		// Each single space splits, so two spaces give an empty argument.
		assertParsed("PNG  1", null, "PNG", "", "1");
		// "NIC 0" keeps 3 tokens apart (source and type count), "GRU 6" 5: the rest becomes one argument
		assertParsed("NIC 0 a b c", "NIC", "0", "a", "b c");
		assertParsed("x GRU 6 a b c d", "x", "GRU", "6", "a", "b", "c d");
	}

	@Test
	public void aLimitedTypeWithFewerTokensKeepsThemAll()
	{
		assertParsed("x GRU 6 a", "x", "GRU", "6", "a");
	}

	/** A timer that its own action reset (a disconnect with no connection) and that is started again keeps its soft limit. */
	@Test
	public void aTimerResetByItsActionAndStartedAgainFiresOnItsSoftLimit() throws Exception
	{
		// With status 0 there is no connection, so the disconnect action only resets its timer.
		PushEmail.socketStatus = 0;
		final TimeoutMonitor monitor = new TimeoutMonitor();
		PushEmail.globalTask = monitor;
		final String key = TimeoutMonitor.disconnectTimerKey;
		// Limits 0 and 0 make the timer fire in the first cycle. TIMED_WAITING shows the monitor
		// is back in its wait.
		monitor.startTimer(key, 0, 0);
		monitor.start();
		try
		{
			MidletHarness.waitUntil("first disconnect", () -> !monitor.isTimerActive(key) && monitor.getState() == Thread.State.TIMED_WAITING, 10000);
			// The soft limit is 0 and the hard limit 90 s. Only the soft limit can make it fire
			// within the 10 s wait.
			monitor.startTimer(key, 0, 90000);
			monitor.interrupt(); // the next cycle, without the 45 s wait
			MidletHarness.waitUntil("second disconnect, on the soft limit", () -> !monitor.isTimerActive(key), 10000);
		}
		finally
		{
			// halt alone would leave the thread in its wait; the interrupt wakes it so it ends.
			monitor.halt();
			monitor.interrupt();
		}
	}

	@Test
	public void encodesPmLengthAndSpaceSeparatedText() throws Exception
	{
		PushMessage m = new PushMessage();
		m.setCommand("INI");
		m.getParameters().addElement("1");
		m.getParameters().addElement("2.1.30");
		byte[] frame = PushEmailHelper.encodeMessage(m).toByteArray();
		byte[] text = "INI 1 2.1.30".getBytes("ISO-8859-1");
		// The frame is 'P', 'M', then the length in two bytes, high byte first. "INI 1 2.1.30" is
		// 12 bytes, so the header is 0, 12.
		assertArrayEquals(new byte[] { 'P', 'M', 0, (byte) text.length }, Arrays.copyOf(frame, 4));
		assertEquals("INI 1 2.1.30", new String(frame, 4, frame.length - 4, "ISO-8859-1"));
		m = new PushMessage();
		m.setCommand("BYE");
		// A command with no parameters has no trailing space.
		assertArrayEquals(new byte[] { 'P', 'M', 0, 3, 'B', 'Y', 'E' }, PushEmailHelper.encodeMessage(m).toByteArray());
	}

	/**
	 * A read that fails (end of stream, or an error) asks for a disconnect and stops the receiver only while its stream
	 * is the connection's own: not once a new connection has replaced it, nor while the disconnect timer closes it.
	 */
	@Test
	public void aFailedReadDisconnectsOnlyTheConnectionItWasReading() throws Exception
	{
		PushEmail.globalTask = new TimeoutMonitor();
		PushEmail.receiver = new PushReceiver();
		final Field input = ServerConnection.class.getDeclaredField("input");
		input.setAccessible(true);
		// The stream swaps in a new connection's stream before it fails. readMessage then finds
		// the field no longer holds the stream it read.
		input.set(null, new DataInputStream(new InputStream()
		{
			public int read() throws IOException
			{
				try
				{
					input.set(null, new DataInputStream(new ByteArrayInputStream(new byte[0]))); // reconnected meanwhile
				}
				catch (IllegalAccessException e)
				{
					throw new RuntimeException(e);
				}
				throw new IOException("Socket closed");
			}
		}));
		assertNull(ServerConnection.readMessage());
		assertFalse(PushEmail.globalTask.isTimerActive(TimeoutMonitor.disconnectTimerKey));
		assertFalse((Boolean) MidletHarness.field(PushEmail.receiver, "stopRequested"));

		TimeoutMonitor.disconnectRequested = true; // the new stream ends while the timer is disconnecting
		// This read meets end of stream on the empty stream. The disconnect is already under way,
		// so no new timer starts.
		assertNull(ServerConnection.readMessage());
		assertFalse(PushEmail.globalTask.isTimerActive(TimeoutMonitor.disconnectTimerKey));

		TimeoutMonitor.disconnectRequested = false; // the server closed it
		assertNull(ServerConnection.readMessage());
		assertTrue(PushEmail.globalTask.isTimerActive(TimeoutMonitor.disconnectTimerKey));
		assertTrue((Boolean) MidletHarness.field(PushEmail.receiver, "stopRequested"));
	}

	/** A sender whose connection ends after a reconnect made the next one leaves the new queue (the reconnect's INI) and its done flag alone. */
	@Test
	public void anEndedSenderLeavesTheNextConnectionsQueue() throws Exception
	{
		PushEmail.globalTask = new TimeoutMonitor();
		// The second constructor makes the newer connection, and the first becomes the ended one.
		RequestQueue ended = new RequestQueue("127.0.0.1", 1);
		new RequestQueue("127.0.0.1", 1);
		PushEmail.socketStatus = 3;
		RequestQueue.sendInit("7");
		// Port 1 refuses the connection, so run ends at once. It must leave the queued INI and the
		// done flag alone.
		ended.run(); // (no app here: its connect fails at once)
		Field queue = RequestQueue.class.getDeclaredField("queue");
		queue.setAccessible(true);
		assertEquals(1, ((java.util.Vector) queue.get(null)).size());
		assertFalse(RequestQueue.done);
	}
}
