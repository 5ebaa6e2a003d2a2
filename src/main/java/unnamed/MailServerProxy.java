package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import org.torsatix.model.MailNotFoundException;
import org.torsatix.model.MailPackage;

/**
 * Client side of MailService: each method boxes its arguments (int to Integer, boolean to Boolean,
 * short to Short) into an Object[], calls RemoteCall.invokeRemote with the method name and a flags
 * word (bit i set when argument i was a primitive), and unboxes the result. A result of the wrong
 * type is reported as a PushException.
 */
public class MailServerProxy extends RemoteCall implements MailService
{
	public MailServerProxy(String url)
	{
		super(url);
	}

	private static Integer box(int value)
	{
		return new Integer(value);
	}

	private static Boolean box(boolean value)
	{
		return new Boolean(value);
	}

	private static Object check(Object result, Class type) throws PushException
	{
		// A null result passes the check and is returned as null. Only a non-null result of
		// another type is rejected.
		if (result != null && !type.isInstance(result))
		{
			throw new PushException("Unexpected result type: " + result.getClass().getName());
		}
		return result;
	}

	private static boolean toBoolean(Object result) throws PushException
	{
		// Null is rejected as well, so a null result reaches the caller as a PushException; toInt
		// does the same.
		if (!(result instanceof Boolean))
		{
			throw new PushException("Unexpected result: " + result);
		}
		return ((Boolean) result).booleanValue();
	}

	private static int toInt(Object result) throws PushException
	{
		if (!(result instanceof Integer))
		{
			throw new PushException("Unexpected result: " + result);
		}
		return ((Integer) result).intValue();
	}

	/**
	 * Like invokeRemote, but a MailNotFoundException sent by the server, which RemoteCall hands
	 * on wrapped in a PushException, is thrown as itself.
	 */
	private Object invokeMailRemote(String methodName, long flags, Object[] args) throws PushException, MailNotFoundException
	{
		// Only the six methods that declare MailNotFoundException come through here. The rest call
		// invokeRemote directly, so a not-found cause stays wrapped in a PushException.
		try
		{
			return invokeRemote(methodName, flags, args);
		}
		catch (PushException e)
		{
			// Unwraps nested PushExceptions down to the innermost cause. Any other cause rethrows
			// the original exception with its wrapping intact.
			Throwable cause = e.getWrapped();
			while (cause instanceof PushException)
			{
				cause = ((PushException) cause).getWrapped();
			}
			if (cause instanceof MailNotFoundException)
			{
				throw (MailNotFoundException) cause;
			}
			throw e;
		}
	}

	public String checkVersion(String appVersion, int appId, String serial, boolean flag, boolean buildChanged) throws PushException
	{
		// 0x1A is binary 11010: bits 1, 3 and 4 mark appId, flag and buildChanged, and bits 0 and
		// 2 are the two strings.
		return (String) check(invokeRemote("checkVersion", 0x1A, new Object[] {appVersion, box(appId), serial, box(flag), box(buildChanged)}), String.class);
	}

	public boolean isInviteFriendsEnabled(int appId) throws PushException
	{
		return toBoolean(invokeRemote("isInviteFriendsEnabled", 0x1, new Object[] {box(appId)}));
	}

	public MailPackage getNextMail(String accountId, int timezoneOffset, int appId) throws PushException
	{
		return (MailPackage) check(invokeRemote("getNextMail", 0x6, new Object[] {accountId, box(timezoneOffset), box(appId)}), MailPackage.class);
	}

	public boolean deleteMail(int mailId, int status) throws PushException, MailNotFoundException
	{
		return toBoolean(invokeMailRemote("deleteMail", 0x3, new Object[] {box(mailId), box(status)}));
	}

	public int[] getMailIds(String accountId) throws PushException
	{
		return (int[]) check(invokeRemote("getMailIds", 0x0, new Object[] {accountId}), int[].class);
	}

	public String sendMail(MailPackage mail) throws PushException, MailNotFoundException
	{
		return (String) check(invokeMailRemote("sendMail", 0x0, new Object[] {mail}), String.class);
	}

	public void deleteMails(int[] mailIds) throws PushException
	{
		// The int[] is an object, not a primitive, so its bit stays clear. The server's reply is
		// discarded.
		invokeRemote("deleteMails", 0x0, new Object[] {mailIds});
	}

	public MailPackage downloadMail(int mailId, short folder, int page) throws PushException, MailNotFoundException
	{
		// There is no box(short), so folder goes as a Short. 0x7 still marks it as a primitive,
		// along with mailId and page.
		return (MailPackage) check(invokeMailRemote("downloadMail", 0x7, new Object[] {box(mailId), new Short(folder), box(page)}), MailPackage.class);
	}

	public String createAccount(String address, String password, String appId, boolean forceUpdate) throws PushException
	{
		return (String) check(invokeRemote("createAccount", 0x8, new Object[] {address, password, appId, box(forceUpdate)}), String.class);
	}

	public void registerAccount(int sid, int accountId, String address) throws PushException
	{
		invokeRemote("registerAccount", 0x3, new Object[] {box(sid), box(accountId), address});
	}

	public String createAccountWithSettings(String address, String password, String appId, String incomingServer, String outgoingServer, int incomingPort, int outgoingPort, int incomingSecurity, int outgoingSecurity) throws PushException
	{
		// 0x1E0 sets bits 5 to 8, the two ports and the two security values; the five strings
		// before them stay clear.
		return (String) check(invokeRemote("createAccountWithSettings", 0x1E0, new Object[] {address, password, appId, incomingServer, outgoingServer, box(incomingPort), box(outgoingPort), box(incomingSecurity), box(outgoingSecurity)}), String.class);
	}

	public String changePassword(String address, String oldPassword, String newPassword, String appId) throws PushException
	{
		return (String) check(invokeRemote("changePassword", 0x0, new Object[] {address, oldPassword, newPassword, appId}), String.class);
	}

	public String deleteAccount(String address, String appId) throws PushException
	{
		return (String) check(invokeRemote("deleteAccount", 0x0, new Object[] {address, appId}), String.class);
	}

	public String reactivateAccount(String address, String appId) throws PushException
	{
		return (String) check(invokeRemote("reactivateAccount", 0x0, new Object[] {address, appId}), String.class);
	}

	public void sendLog(String text) throws PushException
	{
		invokeRemote("sendLog", 0x0, new Object[] {text});
	}

	public int createSid(String sid, String password) throws PushException
	{
		return toInt(invokeRemote("createSid", 0x0, new Object[] {sid, password}));
	}

	public int logIn(String sid, String password, String serial) throws PushException
	{
		return toInt(invokeRemote("logIn", 0x0, new Object[] {sid, password, serial}));
	}

	public Hashtable getAccounts(int sid, boolean lastThreeDaysOnly) throws PushException
	{
		return (Hashtable) check(invokeRemote("getAccounts", 0x3, new Object[] {box(sid), box(lastThreeDaysOnly)}), Hashtable.class);
	}

	public boolean moveMails(int appId, Vector accountIds) throws PushException
	{
		return toBoolean(invokeRemote("moveMails", 0x1, new Object[] {box(appId), accountIds}));
	}

	public boolean isFolderEmpty(int appId, int accountId) throws PushException
	{
		return toBoolean(invokeRemote("isFolderEmpty", 0x3, new Object[] {box(appId), box(accountId)}));
	}

	public void storeMailSettings(int sid, boolean alertOnDelete, int defaultAccount, int defaultFolder, int newMailAlert, String timezone, boolean syncDeletedOnPhone, boolean syncDeletedOnServer, int keepDays, int syncInterval, int syncDays, String startTime, String endTime) throws PushException
	{
		// 0x7DF is binary 0111 1101 1111: bits 0-4 and 6-10 are the primitives. Bit 5 (timezone)
		// and bits 11-12 (startTime, endTime) are clear.
		invokeRemote("storeMailSettings", 0x7DF, new Object[] {box(sid), box(alertOnDelete), box(defaultAccount), box(defaultFolder), box(newMailAlert), timezone, box(syncDeletedOnPhone), box(syncDeletedOnServer), box(keepDays), box(syncInterval), box(syncDays), startTime, endTime});
	}

	public boolean isAccountValid(String address) throws PushException
	{
		return toBoolean(invokeRemote("isAccountValid", 0x0, new Object[] {address}));
	}

	public Vector listmailIds(String query, int appId) throws PushException
	{
		return (Vector) check(invokeRemote("listmailIds", 0x2, new Object[] {query, box(appId)}), Vector.class);
	}

	public void unlinkAccount(int accountKey, int sid) throws PushException
	{
		invokeRemote("unlinkAccount", 0x3, new Object[] {box(accountKey), box(sid)});
	}

	public Hashtable mergeMailHeaders(Hashtable attachment, int mode) throws PushException, MailNotFoundException
	{
		return (Hashtable) check(invokeMailRemote("mergeMailHeaders", 0x2, new Object[] {attachment, box(mode)}), Hashtable.class);
	}

	public Hashtable getMailProperties(Integer attachmentId, String identifier) throws PushException, MailNotFoundException
	{
		// attachmentId is already an Integer object, so its bit is 0 and a null id is passed on as
		// given.
		return (Hashtable) check(invokeMailRemote("getMailProperties", 0x0, new Object[] {attachmentId, identifier}), Hashtable.class);
	}

	public Hashtable getMailHeaders(int attachmentId, int page) throws PushException, MailNotFoundException
	{
		return (Hashtable) check(invokeMailRemote("getMailHeaders", 0x3, new Object[] {box(attachmentId), box(page)}), Hashtable.class);
	}

	public Hashtable callServer(int sid, String serial, boolean noSerial) throws PushException
	{
		// 0x5 sets bits 0 and 2, for sid and noSerial.
		return (Hashtable) check(invokeRemote("callServer", 0x5, new Object[] {box(sid), serial, box(noSerial)}), Hashtable.class);
	}

	public int checkPaymentCode(int sid, String code) throws PushException
	{
		return toInt(invokeRemote("checkPaymentCode", 0x1, new Object[] {box(sid), code}));
	}

	public boolean registerDevice(int sid, String smsNumber, String smsText, int serviceCode) throws PushException
	{
		// 0x9 sets bits 0 and 3, for sid and serviceCode.
		return toBoolean(invokeRemote("registerDevice", 0x9, new Object[] {box(sid), smsNumber, smsText, box(serviceCode)}));
	}

	public int getStatCount() throws PushException
	{
		// No arguments: an empty array and flags 0.
		return toInt(invokeRemote("getStatCount", 0x0, new Object[0]));
	}

	public boolean isNameAvailable(String appId) throws PushException
	{
		return toBoolean(invokeRemote("isNameAvailable", 0x0, new Object[] {appId}));
	}
}
