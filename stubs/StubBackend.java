/*
 * Server stand-in (not part of the app): the server's state and the 32 remote methods the app
 * calls. SIDs, push app ids, accounts (mailboxes), mail delivery, attachments, mail settings,
 * logs, and the licence/billing answers, which are always "unpaid" unless a test calls markPaid
 * (a test may also set the licence days left or expire it: setLicenceDaysLeft).
 * RpcHandler decodes the calls; MailServerStub runs the sockets.
 */
package stubs;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TreeSet;
import java.util.Vector;

import org.torsatix.model.MailNotFoundException;
import org.torsatix.model.MailPackage;

/**
 * Everything the stand-in server knows, and one method per remote call (same names and argument
 * order as the app's MailService). All methods are synchronized on this object.
 */
public class StubBackend
{
	/** Characters of mail body per page of getNextMail/downloadMail. */
	public static final int PAGE_SIZE = 1000;
	/** Bytes of attachment per page of getMailHeaders/mergeMailHeaders. */
	public static final int ATTACHMENT_PAGE_SIZE = 2048;
	/** Daily quota checkVersion gives an unpaid (free) SID; a paid SID gets 0. */
	public static final int FREE_DAILY_QUOTA = 10;
	/** Extra licence days an invitation earns, answered by getStatCount. */
	public static final int INVITE_EXTRA_DAYS = 30;
	private static final long THREE_DAYS = 3L * 24 * 3600 * 1000;

	/** Called when new mail waits for a mailbox held by an app (MailServerStub sends "SYN"). */
	public interface Notifier
	{
		void newMail(int appId);
	}

	/** A Smart ID: name, password, linked accounts, stored mail settings. */
	public static class Sid
	{
		public final int number;
		public final String name;
		String password;
		boolean paid;
		boolean recentOnly = true;
		final Set<Integer> accountIds = new TreeSet<Integer>();
		Hashtable<String, Object> settings;

		Sid(int number, String name, String password)
		{
			this.number = number;
			this.name = name;
			this.password = password;
		}

		public boolean isPaid()
		{
			return paid;
		}

		public List<Integer> getAccountIds()
		{
			return new ArrayList<Integer>(accountIds);
		}

		public Hashtable<String, Object> getSettings()
		{
			return settings;
		}
	}

	/** A phone installation known by its push app id. */
	public static class App
	{
		public final int id;
		int sid = -1;
		String serial = "";

		App(int id)
		{
			this.id = id;
		}

		public int getSid()
		{
			return sid;
		}
	}

	/** One account (mailbox) on this server. */
	public static class Mailbox
	{
		public final int id;
		public final String address;
		String password;
		int appId;
		int sid = -1;
		final Hashtable<String, Object> serverSettings = new Hashtable<String, Object>();
		/** Delivered mail not deleted on the server. */
		final List<StoredMail> inbox = new ArrayList<StoredMail>();
		/** Delivered mail the app has not acknowledged yet (getNextMail/deleteMail). */
		final List<StoredMail> waiting = new ArrayList<StoredMail>();
		/** Mail deleted on the server whose deletion the app has not acknowledged yet. */
		final List<StoredMail> deletedPending = new ArrayList<StoredMail>();
		final List<StoredMail> sent = new ArrayList<StoredMail>();

		Mailbox(int id, String address, String password)
		{
			this.id = id;
			this.address = address;
			this.password = password;
		}

		public String getPassword()
		{
			return password;
		}

		/** The app id holding this account, 0 when none. */
		public int getAppId()
		{
			return appId;
		}

		public int getSid()
		{
			return sid;
		}

		public List<StoredMail> getInbox()
		{
			return new ArrayList<StoredMail>(inbox);
		}

		public List<StoredMail> getWaiting()
		{
			return new ArrayList<StoredMail>(waiting);
		}

		public List<StoredMail> getSent()
		{
			return new ArrayList<StoredMail>(sent);
		}

		public Hashtable<String, Object> getServerSettings()
		{
			return serverSettings;
		}
	}

	/** One stored copy of a mail (a recipient's copy or the sender's sent copy). */
	public static class StoredMail
	{
		public final int id;
		public final int mailboxId;
		public final String from;
		public final String to;
		public final String cc;
		public final String bcc;
		public final String subject;
		public final String body;
		public final long date;
		/** Attachment ids, in the order they were sent. */
		public final List<Integer> attachmentIds = new ArrayList<Integer>();
		int ackStatus = -1;
		boolean deletedOnServer;
		boolean deletedByPhone;

		StoredMail(int id, int mailboxId, String from, String to, String cc, String bcc, String subject, String body, long date)
		{
			this.id = id;
			this.mailboxId = mailboxId;
			this.from = from;
			this.to = to;
			this.cc = cc;
			this.bcc = bcc;
			this.subject = subject;
			this.body = body == null ? "" : body;
			this.date = date;
		}

		/** The status the app acknowledged it with (0 received, 1 discarded), -1 when not yet. */
		public int getAckStatus()
		{
			return ackStatus;
		}

		public boolean isDeletedByPhone()
		{
			return deletedByPhone;
		}

		public boolean isDeletedOnServer()
		{
			return deletedOnServer;
		}

		public int getTotalPages()
		{
			return pageCount(body.length(), PAGE_SIZE);
		}
	}

	/** An attachment kept by the server. */
	public static class Attachment
	{
		public final int id;
		public final String name;
		public final String type;
		public final byte[] data;

		Attachment(int id, String name, String type, byte[] data)
		{
			this.id = id;
			this.name = name;
			this.type = type;
			this.data = data;
		}
	}

	private final Notifier notifier;
	private final Map<String, Sid> sidsByName = new LinkedHashMap<String, Sid>();
	private final Map<Integer, Sid> sidsByNumber = new LinkedHashMap<Integer, Sid>();
	private final Map<Integer, App> apps = new LinkedHashMap<Integer, App>();
	private final Map<String, Mailbox> mailboxesByAddress = new LinkedHashMap<String, Mailbox>();
	private final Map<Integer, Mailbox> mailboxesById = new LinkedHashMap<Integer, Mailbox>();
	private final Map<Integer, StoredMail> mails = new LinkedHashMap<Integer, StoredMail>();
	private final Map<Integer, Attachment> attachments = new LinkedHashMap<Integer, Attachment>();
	/** SID number -> licence days left a test set (setLicenceDaysLeft); negative = expired. */
	private final Map<Integer, Integer> licenceDays = new LinkedHashMap<Integer, Integer>();
	private final Set<String> knownAddresses = new TreeSet<String>();
	/** Domains whose mail server automatic setup cannot find (see requireServerSettings). */
	private final Set<String> manualDomains = new HashSet<String>();
	private final List<String> logs = new ArrayList<String>();
	private final List<String> sidReminders = new ArrayList<String>();
	private int nextSid = 1;
	private int nextAppId = 4;
	private int nextMailboxId = 1;
	private int nextMailId = 1;
	private int nextAttachmentId = 1;

	public StubBackend(Notifier notifier)
	{
		this.notifier = notifier;
	}

	// ------------------------------------------------------------------ push app ids

	/** INI 0: a new app id (never 0, 2 or 3). */
	public synchronized int registerNewApp(int sid, String serial)
	{
		App app = new App(nextAppId++);
		app.sid = sid;
		app.serial = serial;
		apps.put(app.id, app);
		return app.id;
	}

	/** INI 1: the app's id echoed (registered if this server has not seen it); a bad id gets a new one. */
	public synchronized int registerKnownApp(int appId, int sid, String serial)
	{
		if (appId == 0 || appId == 2 || appId == 3 || appId < 0)
		{
			return registerNewApp(sid, serial);
		}
		App app = apps.get(appId);
		if (app == null)
		{
			app = new App(appId);
			apps.put(appId, app);
			if (appId >= nextAppId)
			{
				nextAppId = appId + 1;
			}
		}
		app.sid = sid;
		app.serial = serial;
		return appId;
	}

	/** Whether mail waits for an account the app holds. */
	public synchronized boolean hasWaitingMail(int appId)
	{
		for (Mailbox box : mailboxesById.values())
		{
			if (box.appId == appId && !box.waiting.isEmpty())
			{
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ licence and billing

	/** "1 ok <quota> -1": code 1 (normal), daily quota (0 only for a SID a test marked paid), no remaining days. */
	public synchronized String checkVersion(String appVersion, int appId, String serial, boolean flag, boolean buildChanged)
	{
		App app = apps.get(appId);
		Sid sid = app == null ? null : sidsByNumber.get(app.sid);
		int quota = (sid != null && sid.paid) ? 0 : FREE_DAILY_QUOTA;
		Integer days = sid == null ? null : licenceDays.get(sid.number);
		if (days != null && days.intValue() < 0)
		{
			return "2 expired";
		}
		return "1 ok " + quota + " " + (days == null ? -1 : days.intValue());
	}

	public synchronized boolean isInviteFriendsEnabled(int appId)
	{
		return false;
	}

	/** No payment code is ever issued, so none is found. */
	public synchronized int checkPaymentCode(int sid, String code)
	{
		return 0;
	}

	/** The billing service never confirms an SMS payment. */
	public synchronized boolean registerDevice(int sid, String smsNumber, String smsText, int serviceCode)
	{
		return false;
	}

	public synchronized boolean isNameAvailable(String appId)
	{
		return false;
	}

	public synchronized int getStatCount()
	{
		return INVITE_EXTRA_DAYS;
	}

	/**
	 * The payment wizard's data for a known SID: countries, payment types, categories, providers
	 * and their details; allowPayment true (never a paid state). Unknown SID: {obj: -1}.
	 */
	public synchronized Hashtable<Object, Object> callServer(int sidNumber, String countryId, boolean noCountry)
	{
		Hashtable<Object, Object> data = new Hashtable<Object, Object>();
		Sid sid = sidsByNumber.get(sidNumber);
		if (sid == null)
		{
			data.put("obj", Integer.valueOf(-1));
			return data;
		}
		String[] names = {"Mexico", "Spain", "United States"};
		int[] ids = {52, 34, 1};
		String[] providers = {"Telcel", "Movistar", "AT&T"};
		String[] costs = {"39.00", "2.99", "2.99"};
		String[] currencies = {"MXN", "EUR", "USD"};
		int index = 0;
		if (!noCountry && countryId != null)
		{
			for (int i = 0; i < ids.length; i++)
			{
				if (String.valueOf(ids[i]).equals(countryId.trim()))
				{
					index = i;
				}
			}
		}
		Vector<Object> ordered = new Vector<Object>();
		Hashtable<Object, Object> countries = new Hashtable<Object, Object>();
		for (int i = 0; i < names.length; i++)
		{
			ordered.addElement(names[i]);
			countries.put(names[i], Integer.valueOf(ids[i]));
		}
		data.put("allowPayment", Boolean.TRUE);
		data.put("obj", Integer.valueOf(sid.number));
		data.put("orderedList", ordered);
		data.put("countries", countries);
		data.put("defaultIndex", Integer.valueOf(index));
		data.put("tipo_pago", vector("sms", "tdc"));
		data.put("sms", vector("sms"));
		data.put("sms_sms", vector(providers[index]));
		Hashtable<Object, Object> keyword = new Hashtable<Object, Object>();
		keyword.put("telefono", "5555");
		keyword.put("billedMessages", "1");
		keyword.put("keyword", "MAIL " + sid.number);
		Hashtable<Object, Object> sms = new Hashtable<Object, Object>();
		sms.put("isSms", Boolean.TRUE);
		sms.put("allOperators", Boolean.TRUE);
		sms.put("keywords", Integer.valueOf(1));
		sms.put("keyword0", keyword);
		sms.put("duracion", "30");
		sms.put("costo", costs[index]);
		sms.put("moneda", currencies[index]);
		data.put("sms_sms_" + providers[index], sms);
		data.put("tdc", vector("web"));
		data.put("tdc_web", vector("Card"));
		Hashtable<Object, Object> card = new Hashtable<Object, Object>();
		card.put("isTdc", Boolean.TRUE);
		card.put("isWeb", Boolean.TRUE);
		card.put("url", "http://billing.invalid/pay?sid=" + sid.number);
		card.put("duracion", "30");
		card.put("costo", costs[index]);
		card.put("moneda", currencies[index]);
		data.put("tdc_web_Card", card);
		return data;
	}

	/** Test hook (Java call only): the SID's licence has days left (checkVersion "1 ok <quota> <days>"), or has expired when days < 0 ("2 expired"). */
	public synchronized void setLicenceDaysLeft(int sidNumber, int days)
	{
		licenceDays.put(sidNumber, days);
	}

	/** Test hook (Java call only): marks a SID paid, so checkVersion answers quota 0 for its apps. */
	public synchronized void markPaid(int sidNumber)
	{
		Sid sid = sidsByNumber.get(sidNumber);
		if (sid == null)
		{
			throw new IllegalArgumentException("unknown SID " + sidNumber);
		}
		sid.paid = true;
	}

	/** Test hook (Java call only): automatic setup (createAccount) finds no mail server for this domain: 605 for a new address there. */
	public synchronized void requireServerSettings(String domain)
	{
		manualDomains.add(normalize(domain));
	}

	// ------------------------------------------------------------------ SIDs

	/** New SID number; -1 when the name exists; 0 when name or password is empty. */
	public synchronized int createSid(String name, String password)
	{
		if (name == null || password == null || name.trim().length() == 0 || password.length() == 0)
		{
			return 0;
		}
		String key = name.trim().toLowerCase();
		if (sidsByName.containsKey(key))
		{
			return -1;
		}
		Sid sid = new Sid(nextSid++, name.trim(), password);
		sidsByName.put(key, sid);
		sidsByNumber.put(sid.number, sid);
		return sid.number;
	}

	/** The SID number when name and password match, else -1. */
	public synchronized int logIn(String name, String password, String serial)
	{
		Sid sid = name == null ? null : sidsByName.get(name.trim().toLowerCase());
		if (sid == null || !sid.password.equals(password))
		{
			return -1;
		}
		return sid.number;
	}

	/** Account id -> address of the SID's accounts; remembers the "last three days" choice. */
	public synchronized Hashtable<Object, Object> getAccounts(int sidNumber, boolean lastThreeDaysOnly)
	{
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();
		Sid sid = sidsByNumber.get(sidNumber);
		if (sid != null)
		{
			sid.recentOnly = lastThreeDaysOnly;
			for (Integer id : sid.accountIds)
			{
				Mailbox box = mailboxesById.get(id);
				if (box != null)
				{
					result.put(id, box.address);
				}
			}
		}
		return result;
	}

	/** Whether some SID holds this address; if so a reminder mail with the SID name is delivered to it. */
	public synchronized boolean isAccountValid(String address)
	{
		Mailbox box = mailbox(address);
		if (box == null || box.sid == -1 || !sidsByNumber.containsKey(box.sid))
		{
			return false;
		}
		Sid sid = sidsByNumber.get(box.sid);
		sidReminders.add(box.address + " " + sid.name);
		deliver(box, "sid@server.invalid", box.address, null, "Your SID", "Your SID is: " + sid.name, System.currentTimeMillis(), null);
		return true;
	}

	public synchronized void storeMailSettings(int sid, boolean alertOnDelete, int defaultAccount, int defaultFolder, int newMailAlert, String timezone, boolean syncDeletedOnPhone, boolean syncDeletedOnServer, int keepDays, int syncInterval, int syncDays, String startTime, String endTime)
	{
		Sid s = sidsByNumber.get(sid);
		if (s == null)
		{
			throw new IllegalArgumentException("unknown SID " + sid);
		}
		Hashtable<String, Object> t = new Hashtable<String, Object>();
		t.put("alertOnDelete", Boolean.valueOf(alertOnDelete));
		t.put("defaultAccount", Integer.valueOf(defaultAccount));
		t.put("defaultFolder", Integer.valueOf(defaultFolder));
		t.put("newMailAlert", Integer.valueOf(newMailAlert));
		t.put("timezone", String.valueOf(timezone));
		t.put("syncDeletedOnPhone", Boolean.valueOf(syncDeletedOnPhone));
		t.put("syncDeletedOnServer", Boolean.valueOf(syncDeletedOnServer));
		t.put("keepDays", Integer.valueOf(keepDays));
		t.put("syncInterval", Integer.valueOf(syncInterval));
		t.put("syncDays", Integer.valueOf(syncDays));
		t.put("startTime", String.valueOf(startTime));
		t.put("endTime", String.valueOf(endTime));
		s.settings = t;
	}

	public synchronized void sendLog(String text)
	{
		logs.add(text);
	}

	// ------------------------------------------------------------------ accounts

	/** "<id> +OK 100 <text>" or "<id> -ER <code> <text>" (parsed by fixed offsets in the app). */
	static String reply(int id, boolean ok, int code, String text)
	{
		return id + (ok ? " +OK " : " -ER ") + code + " " + text;
	}

	public synchronized String createAccount(String address, String password, String appId, boolean forceUpdate)
	{
		return addAccount(address, password, parseInt(appId), forceUpdate, null);
	}

	public synchronized String createAccountWithSettings(String address, String password, String appId, String incomingServer, String outgoingServer, int incomingPort, int outgoingPort, int incomingSecurity, int outgoingSecurity)
	{
		if (incomingServer == null || outgoingServer == null || incomingServer.trim().length() == 0 || outgoingServer.trim().length() == 0 || incomingPort <= 0 || outgoingPort <= 0)
		{
			return reply(0, false, 605, "Missing server information");
		}
		Hashtable<String, Object> settings = new Hashtable<String, Object>();
		settings.put("incomingServer", incomingServer.trim());
		settings.put("outgoingServer", outgoingServer.trim());
		settings.put("incomingPort", Integer.valueOf(incomingPort));
		settings.put("outgoingPort", Integer.valueOf(outgoingPort));
		settings.put("incomingSecurity", Integer.valueOf(incomingSecurity));
		settings.put("outgoingSecurity", Integer.valueOf(outgoingSecurity));
		return addAccount(address, password, parseInt(appId), false, settings);
	}

	private String addAccount(String address, String password, int appId, boolean force, Hashtable<String, Object> settings)
	{
		String key = normalize(address);
		if (key.length() == 0 || key.indexOf('@') <= 0 || key.indexOf('@') == key.length() - 1 || key.indexOf(' ') != -1)
		{
			return reply(0, false, 602, "Wrong account");
		}
		if (password == null || password.length() == 0)
		{
			return reply(0, false, 606, "Wrong password");
		}
		if (settings == null && !mailboxesByAddress.containsKey(key) && manualDomains.contains(key.substring(key.indexOf('@') + 1)))
		{
			return reply(0, false, 605, "Missing server information");
		}
		Mailbox box = mailboxesByAddress.get(key);
		if (box == null)
		{
			box = new Mailbox(nextMailboxId++, key, password);
			mailboxesByAddress.put(key, box);
			mailboxesById.put(box.id, box);
			knownAddresses.add(key);
		}
		else
		{
			if (!box.password.equals(password))
			{
				return reply(box.id, false, 606, "Wrong password");
			}
			if (box.appId == appId && appId > 0)
			{
				return reply(box.id, false, 603, "Account already exists");
			}
			if (box.appId > 0 && !force)
			{
				return reply(box.id, false, 604, "Account exists on other device");
			}
		}
		if (settings != null)
		{
			box.serverSettings.putAll(settings);
		}
		holdBy(box, appId);
		return reply(box.id, true, 100, "Account created");
	}

	/** Links the account to the SID (an account belongs to one SID). */
	public synchronized void registerAccount(int sidNumber, int accountId, String address)
	{
		Sid sid = sidsByNumber.get(sidNumber);
		Mailbox box = mailboxesById.get(accountId);
		if (sid == null || box == null)
		{
			throw new IllegalArgumentException("unknown SID " + sidNumber + " or account " + accountId);
		}
		Sid old = sidsByNumber.get(box.sid);
		if (old != null)
		{
			old.accountIds.remove(box.id);
		}
		box.sid = sid.number;
		sid.accountIds.add(box.id);
	}

	public synchronized String changePassword(String address, String oldPassword, String newPassword, String appId)
	{
		Mailbox box = mailbox(address);
		if (box == null)
		{
			return reply(0, false, 601, "Check the account data");
		}
		if (!box.password.equals(oldPassword))
		{
			return reply(box.id, false, 602, "Wrong account or password");
		}
		if (newPassword == null || newPassword.length() == 0)
		{
			return reply(box.id, false, 600, "Password not changed");
		}
		box.password = newPassword;
		return reply(box.id, true, 100, "Password changed");
	}

	/** Removes the account from the app holding it; 601 when this app does not hold it. */
	public synchronized String deleteAccount(String address, String appId)
	{
		Mailbox box = mailbox(address);
		int app = parseInt(appId);
		if (box == null || (box.appId > 0 && box.appId != app))
		{
			return reply(box == null ? 0 : box.id, false, 601, "Account not found");
		}
		box.appId = 0;
		box.waiting.clear();
		dropIfOrphan(box);
		return reply(box.id, true, 100, "Account deleted");
	}

	/** The account moves to the calling app. */
	public synchronized String reactivateAccount(String address, String appId)
	{
		Mailbox box = mailbox(address);
		int app = parseInt(appId);
		if (box == null || app <= 0)
		{
			return reply(0, false, 600, "Unable to reactivate account");
		}
		holdBy(box, app);
		return reply(box.id, true, 100, "Account reactivated");
	}

	/** Unlinks the account from the SID; accountKey is the account id (Integer or numeric String) or its address. */
	public synchronized void unlinkAccount(Object accountKey, int sidNumber)
	{
		Mailbox box = null;
		if (accountKey instanceof Number)
		{
			box = mailboxesById.get(((Number) accountKey).intValue());
		}
		else if (accountKey != null)
		{
			box = mailbox(accountKey.toString());
			if (box == null)
			{
				box = mailboxesById.get(parseInt(accountKey.toString()));
			}
		}
		Sid sid = sidsByNumber.get(sidNumber);
		if (box == null || sid == null)
		{
			throw new IllegalArgumentException("unknown account " + accountKey + " or SID " + sidNumber);
		}
		sid.accountIds.remove(box.id);
		if (box.sid == sidNumber)
		{
			box.sid = -1;
		}
		dropIfOrphan(box);
	}

	/** The listed accounts move to the app (after a SID login); recent inbox mail is queued again when so chosen. */
	public synchronized boolean moveMails(int appId, Vector<?> accountIds)
	{
		if (appId <= 0 || accountIds == null)
		{
			return false;
		}
		List<Mailbox> boxes = new ArrayList<Mailbox>();
		for (Object o : accountIds)
		{
			Mailbox box = o instanceof Number ? mailboxesById.get(((Number) o).intValue()) : null;
			if (box == null)
			{
				return false;
			}
			boxes.add(box);
		}
		long since = System.currentTimeMillis() - THREE_DAYS;
		App app = apps.get(appId);
		for (Mailbox box : boxes)
		{
			holdBy(box, appId);
			if (app != null && app.sid <= 0)
			{
				app.sid = box.sid;
			}
			Sid sid = sidsByNumber.get(box.sid);
			if (sid != null && sid.recentOnly)
			{
				for (StoredMail mail : box.inbox)
				{
					if (mail.date >= since && !box.waiting.contains(mail))
					{
						mail.ackStatus = -1;
						box.waiting.add(mail);
					}
				}
			}
		}
		for (Mailbox box : boxes)
		{
			if (!box.waiting.isEmpty())
			{
				notifier.newMail(appId);
				break;
			}
		}
		return true;
	}

	/** The account is reactivated for the app; false for an unknown account. */
	public synchronized boolean isFolderEmpty(int appId, int accountId)
	{
		Mailbox box = mailboxesById.get(accountId);
		if (box == null || appId <= 0)
		{
			return false;
		}
		holdBy(box, appId);
		return true;
	}

	private void holdBy(Mailbox box, int appId)
	{
		int old = box.appId;
		box.appId = appId;
		if (old > 0 && old != appId)
		{
			// the old holder's next sync learns the account went to another device
			notifier.newMail(old);
		}
	}

	private void dropIfOrphan(Mailbox box)
	{
		if (box.appId <= 0 && (box.sid == -1 || !sidsByNumber.containsKey(box.sid)))
		{
			mailboxesByAddress.remove(box.address);
			mailboxesById.remove(box.id);
		}
	}

	// ------------------------------------------------------------------ mail

	/**
	 * Delivers the mail to every recipient (to, cc, bcc) with a mailbox here and files a sent copy
	 * for the sender; answers "<date line>&*&<short date>" of the sent copy, or "" when the
	 * sending account is unknown.
	 */
	public synchronized String sendMail(MailPackage mail) throws MailNotFoundException
	{
		Mailbox sender = mailboxesById.get(mail.getAccountId());
		if (sender == null)
		{
			sender = mailbox((String) field(mail, "account"));
		}
		if (sender == null)
		{
			return "";
		}
		List<Integer> attachmentIds = new ArrayList<Integer>();
		StoredMail original = null;
		if (Boolean.TRUE.equals(field(mail, "forward")) && mail.getMailId() > 0)
		{
			// a reply or forward of a server mail: it must still be known here
			original = mails.get(mail.getMailId());
			if (original == null)
			{
				throw notFound(mail.getMailId());
			}
		}
		keepAttachments(mail.getAttachments(), original, attachmentIds);
		long now = System.currentTimeMillis();
		String from = mail.getFrom() != null && mail.getFrom().indexOf('@') != -1 ? mail.getFrom().trim() : sender.address;
		Set<String> recipients = new TreeSet<String>();
		recipients.addAll(addresses(mail.getTo()));
		recipients.addAll(addresses(mail.getCc()));
		recipients.addAll(addresses(mail.getBcc()));
		knownAddresses.addAll(recipients);
		knownAddresses.add(sender.address);
		for (String address : recipients)
		{
			Mailbox box = mailboxesByAddress.get(address);
			if (box != null)
			{
				deliver(box, from, mail.getTo(), mail.getCc(), mail.getSubject(), mail.getText(), now, attachmentIds);
			}
		}
		StoredMail copy = new StoredMail(nextMailId++, sender.id, from, mail.getTo(), mail.getCc(), mail.getBcc(), mail.getSubject(), mail.getText(), now);
		copy.attachmentIds.addAll(attachmentIds);
		copy.ackStatus = 0;
		mails.put(copy.id, copy);
		sender.sent.add(copy);
		return dateString(now, toInt(field(mail, "offset")));
	}

	/** The oldest unacknowledged mail of the account, page 1 of its body; new MailPackage() when none. */
	public synchronized MailPackage getNextMail(String accountId, int timezoneOffset, int appId)
	{
		Mailbox box = mailboxesById.get(parseInt(accountId));
		if (box == null)
		{
			MailPackage invalid = new MailPackage();
			setField(invalid, "validAccount", Integer.valueOf(0));
			return invalid;
		}
		if (appId <= 0)
		{
			// this phone has no app id yet: nothing can be served to it
			MailPackage invalid = new MailPackage();
			setField(invalid, "validAccount", Integer.valueOf(0));
			return invalid;
		}
		if (box.appId <= 0)
		{
			box.appId = appId;
		}
		if (box.appId != appId)
		{
			// registered on another device
			MailPackage moved = new MailPackage();
			setField(moved, "validAccount", Integer.valueOf(-1));
			setField(moved, "mailId", Integer.valueOf(-1));
			setField(moved, "accountId", Integer.valueOf(box.id));
			return moved;
		}
		if (box.waiting.isEmpty())
		{
			return new MailPackage();
		}
		StoredMail mail = box.waiting.get(0);
		boolean more = box.waiting.size() > 1;
		return toPackage(box, mail, 1, timezoneOffset, more);
	}

	/** Acknowledges a mail (0 received, 1 discarded): it leaves the waiting queue; a deletion is acknowledged too. */
	public synchronized boolean deleteMail(int mailId, int status) throws MailNotFoundException
	{
		StoredMail mail = mails.get(mailId);
		if (mail == null)
		{
			throw notFound(mailId);
		}
		Mailbox box = mailboxesById.get(mail.mailboxId);
		if (box != null)
		{
			if (box.waiting.remove(mail))
			{
				mail.ackStatus = status;
			}
			box.deletedPending.remove(mail);
		}
		return true;
	}

	/** Ids of the account's mails deleted on the server and not yet acknowledged by the app. */
	public synchronized int[] getMailIds(String accountId)
	{
		Mailbox box = mailboxesById.get(parseInt(accountId));
		if (box == null)
		{
			return new int[0];
		}
		int[] ids = new int[box.deletedPending.size()];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = box.deletedPending.get(i).id;
		}
		return ids;
	}

	/** The phone deleted these mails: they leave the server's inbox. Unknown ids are ignored. */
	public synchronized void deleteMails(int[] mailIds)
	{
		if (mailIds == null)
		{
			return;
		}
		for (int id : mailIds)
		{
			StoredMail mail = mails.get(id);
			Mailbox box = mail == null ? null : mailboxesById.get(mail.mailboxId);
			if (box != null)
			{
				mail.deletedByPhone = true;
				box.inbox.remove(mail);
				box.waiting.remove(mail);
			}
		}
	}

	/** One page of a mail's body; page is the page wanted, currentPage the one the app shows. */
	public synchronized MailPackage downloadMail(int mailId, int page, int currentPage) throws MailNotFoundException
	{
		StoredMail mail = mails.get(mailId);
		Mailbox box = mail == null ? null : mailboxesById.get(mail.mailboxId);
		if (mail == null || box == null)
		{
			throw notFound(mailId);
		}
		int total = mail.getTotalPages();
		int wanted = page >= 1 && page <= total ? page : Math.max(1, Math.min(total, currentPage));
		return toPackage(box, mail, wanted, 0, false);
	}

	/** Mailbox addresses and addresses seen in mail that contain the query, as "<name> <address>". */
	public synchronized Vector<Object> listmailIds(String query, int appId)
	{
		Vector<Object> result = new Vector<Object>();
		String q = query == null ? "" : query.trim().toLowerCase();
		if (q.length() == 0)
		{
			return result;
		}
		for (String address : knownAddresses)
		{
			if (address.indexOf(q) != -1)
			{
				String name = address.substring(0, address.indexOf('@') > 0 ? address.indexOf('@') : address.length());
				result.addElement(name + " " + address);
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ attachments

	/** The whole attachment: {data, name, tipo}. */
	public synchronized Hashtable<Object, Object> getMailProperties(int attachmentId, String identifier) throws MailNotFoundException
	{
		Attachment a = attachments.get(attachmentId);
		if (a == null)
		{
			throw notFound(attachmentId);
		}
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();
		result.put("data", a.data);
		result.put("name", a.name);
		result.put("tipo", a.type);
		return result;
	}

	/** One page of a document attachment: {data, isAllowed, currentPage, totalPages}. */
	public synchronized Hashtable<Object, Object> getMailHeaders(int attachmentId, int page) throws MailNotFoundException
	{
		Attachment a = attachments.get(attachmentId);
		if (a == null)
		{
			throw notFound(attachmentId);
		}
		return view(a.type, a.data, page);
	}

	/** Views an attachment the phone holds (its table with "data"): images as such, documents in pages. */
	public synchronized Hashtable<Object, Object> mergeMailHeaders(Hashtable<?, ?> attachment, int page)
	{
		if (attachment == null || !(attachment.get("data") instanceof byte[]))
		{
			Hashtable<Object, Object> refused = new Hashtable<Object, Object>();
			refused.put("isAllowed", "false");
			return refused;
		}
		return view(attachment.get("tipo") != null ? String.valueOf(attachment.get("tipo")) : typeOf(String.valueOf(attachment.get("name"))), (byte[]) attachment.get("data"), page);
	}

	private Hashtable<Object, Object> view(String type, byte[] data, int page)
	{
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();
		if (isImage(type))
		{
			result.put("isAllowed", "true");
			result.put("isImage", "true");
			result.put("data", data);
			result.put("currentPage", Integer.valueOf(1));
			result.put("totalPages", Integer.valueOf(1));
		}
		else if (isDocument(type))
		{
			int total = pageCount(data.length, ATTACHMENT_PAGE_SIZE);
			int current = Math.max(1, Math.min(total, page));
			int start = (current - 1) * ATTACHMENT_PAGE_SIZE;
			int end = Math.min(data.length, start + ATTACHMENT_PAGE_SIZE);
			byte[] part = new byte[end - start];
			System.arraycopy(data, start, part, 0, part.length);
			result.put("isAllowed", "true");
			result.put("data", part);
			result.put("currentPage", Integer.valueOf(current));
			result.put("totalPages", Integer.valueOf(total));
		}
		else
		{
			result.put("isAllowed", "false");
		}
		return result;
	}

	/** A file attached from the phone carries no type ("tipo"): it follows from its name's extension. */
	private static String typeOf(String name)
	{
		String n = name.trim().toLowerCase();
		if (n.endsWith(".txt"))
		{
			return "text/plain";
		}
		if (n.endsWith(".png"))
		{
			return "image/png";
		}
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
		{
			return "image/jpeg";
		}
		return n.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
	}

	private static boolean isImage(String type)
	{
		return type != null && (type.equals("img") || type.equals("imgrgb") || type.indexOf("image/") != -1);
	}

	private static boolean isDocument(String type)
	{
		return type != null && (type.indexOf("text/") != -1 || type.indexOf("application/pdf") != -1 || type.indexOf("application/xml") != -1
				|| type.indexOf("application/excel") != -1 || type.indexOf("application/vnd.ms-excel") != -1
				|| type.indexOf("application/vnd.openxmlformats-officedocument") != -1);
	}

	/**
	 * Keeps the attachments of a sent mail: new ones (with "data") get an id; carried-over ones
	 * (no data) are found by their key (the attachment id) or by name among the original's.
	 */
	private void keepAttachments(Hashtable<?, ?> table, StoredMail original, List<Integer> ids)
	{
		if (table == null)
		{
			return;
		}
		for (Enumeration<?> e = table.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			Object value = table.get(key);
			if (!(value instanceof Hashtable))
			{
				continue;
			}
			Hashtable<?, ?> info = (Hashtable<?, ?>) value;
			if (info.get("data") instanceof byte[])
			{
				String name = info.get("name") != null ? String.valueOf(info.get("name")) : String.valueOf(key);
				String type = info.get("tipo") != null ? String.valueOf(info.get("tipo")) : typeOf(name);
				Attachment a = new Attachment(nextAttachmentId++, name.trim(), type, (byte[]) info.get("data"));
				attachments.put(a.id, a);
				ids.add(a.id);
			}
			else
			{
				int id = parseInt(String.valueOf(key));
				if (!attachments.containsKey(id) && original != null)
				{
					for (Integer candidate : original.attachmentIds)
					{
						if (attachments.get(candidate).name.equals(String.valueOf(info.get("name")).trim()))
						{
							id = candidate.intValue();
						}
					}
				}
				if (attachments.containsKey(id) && !ids.contains(id))
				{
					ids.add(id);
				}
			}
		}
	}

	// ------------------------------------------------------------------ delivery and packages

	private StoredMail deliver(Mailbox box, String from, String to, String cc, String subject, String body, long date, List<Integer> attachmentIds)
	{
		StoredMail mail = new StoredMail(nextMailId++, box.id, from, to, cc, null, subject, body, date);
		if (attachmentIds != null)
		{
			mail.attachmentIds.addAll(attachmentIds);
		}
		mails.put(mail.id, mail);
		box.inbox.add(mail);
		box.waiting.add(mail);
		if (box.appId > 0)
		{
			notifier.newMail(box.appId);
		}
		return mail;
	}

	private MailPackage toPackage(Mailbox box, StoredMail mail, int page, int timezoneOffset, boolean more)
	{
		int total = mail.getTotalPages();
		int start = (page - 1) * PAGE_SIZE;
		String text = mail.body.substring(Math.min(start, mail.body.length()), Math.min(mail.body.length(), start + PAGE_SIZE));
		// The type field carries the "more mails" flag (1 = fetch again); priority is normal (1).
		MailPackage p = new MailPackage(box.address, more ? 1 : 0, String.valueOf(mail.id), blank(mail.from), blank(mail.from), blank(mail.to), blank(mail.cc), "",
				blank(mail.subject), text, false, 1, 0, true, mail.id, false, timezoneOffset, page, total,
				dateString(mail.date, timezoneOffset), box.id);
		Hashtable<Object, Object> table = new Hashtable<Object, Object>();
		for (Integer id : mail.attachmentIds)
		{
			Attachment a = attachments.get(id);
			if (a != null)
			{
				Hashtable<Object, Object> info = new Hashtable<Object, Object>();
				info.put("name", a.name);
				info.put("tipo", a.type);
				info.put("size", (a.data.length + 1023) / 1024 + " KB");
				info.put("isNew", "false");
				table.put(String.valueOf(a.id), info);
			}
		}
		p.setAttachments(table);
		return p;
	}

	/** "<EEE, d MMM yyyy HH:mm>&*&<d  MMM>" in the phone's time zone (raw offset in ms). */
	static String dateString(long time, int rawOffset)
	{
		SimpleTimeZone zone = new SimpleTimeZone(rawOffset, "phone");
		SimpleDateFormat line = new SimpleDateFormat("EEE, d MMM yyyy HH:mm", Locale.US);
		SimpleDateFormat day = new SimpleDateFormat("d", Locale.US);
		SimpleDateFormat month = new SimpleDateFormat("MMM", Locale.US);
		line.setTimeZone(zone);
		day.setTimeZone(zone);
		month.setTimeZone(zone);
		Date d = new Date(time);
		return line.format(d) + "&*&" + day.format(d) + "  " + month.format(d);
	}

	static int pageCount(int length, int pageSize)
	{
		return length <= 0 ? 1 : (length + pageSize - 1) / pageSize;
	}

	/** The addresses in a "a@x, Name <b@y>; c@z" list, lower case. */
	static List<String> addresses(String list)
	{
		List<String> result = new ArrayList<String>();
		if (list == null)
		{
			return result;
		}
		for (String part : list.split("[,;]"))
		{
			String a = part.trim();
			int lt = a.indexOf('<');
			int gt = a.indexOf('>', lt + 1);
			if (lt != -1 && gt != -1)
			{
				a = a.substring(lt + 1, gt).trim();
			}
			a = normalize(a);
			if (a.indexOf('@') > 0 && a.indexOf(' ') == -1)
			{
				result.add(a);
			}
		}
		return result;
	}

	private static String blank(String s)
	{
		return s == null ? "" : s;
	}

	private static String normalize(String address)
	{
		return address == null ? "" : address.trim().toLowerCase();
	}

	private Mailbox mailbox(String address)
	{
		return mailboxesByAddress.get(normalize(address));
	}

	static int parseInt(String s)
	{
		try
		{
			return Integer.parseInt(s == null ? "" : s.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private static int toInt(Object o)
	{
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	private static Vector<Object> vector(Object... items)
	{
		Vector<Object> v = new Vector<Object>();
		for (Object item : items)
		{
			v.addElement(item);
		}
		return v;
	}

	static MailNotFoundException notFound(int id)
	{
		MailNotFoundException e = new MailNotFoundException();
		setField(e, "mailId", Integer.valueOf(id));
		return e;
	}

	/** Reads a private field of the app's model class (they have no getter for it). */
	static Object field(Object target, String name)
	{
		try
		{
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Sets a private field of the app's model class (they have no setter for it). */
	static void setField(Object target, String name, Object value)
	{
		try
		{
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("cannot set " + name + " of " + target.getClass().getName(), e);
		}
	}

	// ------------------------------------------------------------------ read access for tests

	/** Test hook: mail from outside arrives for the address (which must have a mailbox here). Returns its id. */
	public synchronized int receiveExternalMail(String from, String to, String subject, String body)
	{
		Mailbox box = mailbox(to);
		if (box == null)
		{
			throw new IllegalArgumentException("no mailbox " + to);
		}
		knownAddresses.add(normalize(from));
		return deliver(box, from, box.address, null, subject, body, System.currentTimeMillis(), null).id;
	}

	/** Test hook: the mail is deleted on the server; getMailIds reports it until the app acknowledges it. */
	public synchronized void deleteOnServer(int mailId)
	{
		StoredMail mail = mails.get(mailId);
		Mailbox box = mail == null ? null : mailboxesById.get(mail.mailboxId);
		if (box == null)
		{
			throw new IllegalArgumentException("unknown mail " + mailId);
		}
		mail.deletedOnServer = true;
		box.inbox.remove(mail);
		if (!box.waiting.remove(mail))
		{
			box.deletedPending.add(mail);
		}
	}

	public synchronized Sid getSid(int number)
	{
		return sidsByNumber.get(number);
	}

	public synchronized Sid getSid(String name)
	{
		return name == null ? null : sidsByName.get(name.trim().toLowerCase());
	}

	public synchronized Mailbox getMailbox(String address)
	{
		return mailbox(address);
	}

	public synchronized Mailbox getMailbox(int accountId)
	{
		return mailboxesById.get(accountId);
	}

	public synchronized StoredMail getMail(int mailId)
	{
		return mails.get(mailId);
	}

	public synchronized Attachment getAttachment(int attachmentId)
	{
		return attachments.get(attachmentId);
	}

	public synchronized App getApp(int appId)
	{
		return apps.get(appId);
	}

	public synchronized Set<Integer> getAppIds()
	{
		return new HashSet<Integer>(apps.keySet());
	}

	public synchronized List<String> getLogs()
	{
		return new ArrayList<String>(logs);
	}

	/** "<address> <SID name>" for each SID reminder sent by isAccountValid. */
	public synchronized List<String> getSidReminders()
	{
		return Collections.unmodifiableList(new ArrayList<String>(sidReminders));
	}
}
