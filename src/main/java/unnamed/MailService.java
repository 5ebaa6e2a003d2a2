package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import org.torsatix.model.MailNotFoundException;
import org.torsatix.model.MailPackage;

/**
 * The remote methods of the mail server (the RPC channel, "@@SM" frames), as the app calls them
 * through PushEmail.server. Every failure reaches the caller as a PushException; the six methods
 * whose callers handle a missing mail also throw the server's MailNotFoundException.
 */
public interface MailService
{
	/**
	 * In MailServerProxy, object results may be null, but boolean and int results never are: a
	 * missing result throws PushException instead.
	 */
	String checkVersion(String appVersion, int appId, String serial, boolean flag, boolean buildChanged) throws PushException;

	boolean isInviteFriendsEnabled(int appId) throws PushException;

	MailPackage getNextMail(String accountId, int timezoneOffset, int appId) throws PushException;

	boolean deleteMail(int mailId, int status) throws PushException, MailNotFoundException;

	int[] getMailIds(String accountId) throws PushException;

	String sendMail(MailPackage mail) throws PushException, MailNotFoundException;

	/**
	 * Returns nothing; the proxy discards whatever the server replies.
	 */
	void deleteMails(int[] mailIds) throws PushException;

	/**
	 * folder is a short; MailServerProxy sends it as a Short.
	 */
	MailPackage downloadMail(int mailId, short folder, int page) throws PushException, MailNotFoundException;

	String createAccount(String address, String password, String appId, boolean forceUpdate) throws PushException;

	void registerAccount(int sid, int accountId, String address) throws PushException;

	String createAccountWithSettings(String address, String password, String appId, String incomingServer, String outgoingServer, int incomingPort, int outgoingPort, int incomingSecurity, int outgoingSecurity) throws PushException;

	String changePassword(String address, String oldPassword, String newPassword, String appId) throws PushException;

	String deleteAccount(String address, String appId) throws PushException;

	String reactivateAccount(String address, String appId) throws PushException;

	void sendLog(String text) throws PushException;

	int createSid(String sid, String password) throws PushException;

	int logIn(String sid, String password, String serial) throws PushException;

	Hashtable getAccounts(int sid, boolean lastThreeDaysOnly) throws PushException;

	boolean moveMails(int appId, Vector accountIds) throws PushException;

	boolean isFolderEmpty(int appId, int accountId) throws PushException;

	/**
	 * The two deletion-sync settings are booleans here, while PushEmail holds them as 0 or 1 ints,
	 * so callers must convert.
	 */
	void storeMailSettings(int sid, boolean alertOnDelete, int defaultAccount, int defaultFolder, int newMailAlert, String timezone, boolean syncDeletedOnPhone, boolean syncDeletedOnServer, int keepDays, int syncInterval, int syncDays, String startTime, String endTime) throws PushException;

	boolean isAccountValid(String address) throws PushException;

	Vector listmailIds(String query, int appId) throws PushException;

	void unlinkAccount(int accountKey, int sid) throws PushException;

	Hashtable mergeMailHeaders(Hashtable attachment, int mode) throws PushException, MailNotFoundException;

	/**
	 * Takes an Integer rather than an int, so the proxy passes it as an object with its flag bit
	 * clear.
	 */
	Hashtable getMailProperties(Integer attachmentId, String identifier) throws PushException, MailNotFoundException;

	Hashtable getMailHeaders(int attachmentId, int page) throws PushException, MailNotFoundException;

	Hashtable callServer(int sid, String serial, boolean noSerial) throws PushException;

	int checkPaymentCode(int sid, String code) throws PushException;

	boolean registerDevice(int sid, String smsNumber, String smsText, int serviceCode) throws PushException;

	int getStatCount() throws PushException;

	boolean isNameAvailable(String appId) throws PushException;
}
