package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One e-mail account of the phone: its server id, its address (shown as its name), its state
 * flags and its six folders (0 Inbox, 1 Outbox, 2 Sent, 3 Deleted, 4 Saved, 5 Draft), each a
 * NamedList of MailMessage, newest first. The unread count covers the Inbox only; in the Inbox a
 * message counts as read when it is flagged. Stored inside the settings (Schedule entries).
 */
public class Account implements Persistable
{
	/**
	 * These constants are positions in the folders vector, so they must match the order in which
	 * the constructor adds the folders.
	 */
	public static final int INBOX = 0;
	public static final int OUTBOX = 1;
	public static final int SENT = 2;
	public static final int DELETED = 3;
	public static final int SAVED = 4;
	public static final int DRAFT = 5;

	private int id;
	/** The address; the code shows it as the account's name too. */
	private String address = "";
	/** 1 active on this phone (an account this phone creates or signs in to), -1 registered on another device. */
	private int status = 1;
	private boolean enabled = true;
	private boolean syncEnabled = true;
	private boolean registered;
	private boolean synced;
	private boolean passwordChanged;
	private int unreadCount;
	private Vector folders;

	public Account()
	{
		// The six folders are added in the order of the INBOX..DRAFT constants, because every
		// folder argument is used directly as an index into this vector.
		folders = new Vector();
		folders.addElement(new NamedList(" Inbox"));
		folders.addElement(new NamedList(" Outbox"));
		folders.addElement(new NamedList(" Sent"));
		folders.addElement(new NamedList(" Deleted"));
		folders.addElement(new NamedList(" Saved"));
		folders.addElement(new NamedList(" Draft"));
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	/** The key the server knows this account by for unlinkAccount: its id. */
	public int getAccountKey()
	{
		return id;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	/** Same as getAddress. */
	public String getName()
	{
		return address;
	}

	/** Same as setAddress. */
	public void setName(String name)
	{
		this.address = name;
	}

	/** Same as getAddress. */
	public String getEmail()
	{
		return address;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/** Same as getStatus: 1 means the account is active on this phone. */
	public int getConnectionType()
	{
		return status;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isSyncEnabled()
	{
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled)
	{
		this.syncEnabled = syncEnabled;
	}

	public boolean isRegistered()
	{
		return registered;
	}

	public void setRegistered(boolean registered)
	{
		this.registered = registered;
	}

	public boolean isSynced()
	{
		return synced;
	}

	public void setSynced(boolean synced)
	{
		this.synced = synced;
	}

	public boolean isPasswordChanged()
	{
		return passwordChanged;
	}

	public void setPasswordChanged(boolean passwordChanged)
	{
		this.passwordChanged = passwordChanged;
	}

	public Vector getFolders()
	{
		return folders;
	}

	private Vector itemsOf(int folder)
	{
		return ((NamedList) folders.elementAt(folder)).getItems();
	}

	public int getUnreadCount()
	{
		return unreadCount;
	}

	/** Same as getUnreadCount. */
	public int getNewMailCount()
	{
		return unreadCount;
	}

	public void incrementUnreadCount()
	{
		unreadCount++;
	}

	public void decrementUnreadCount()
	{
		// The count never goes below zero, even when more unread mails are removed than were
		// counted, for example after readFrom restored a smaller count.
		if (unreadCount > 0)
		{
			unreadCount--;
		}
	}

	/**
	 * Puts the mail at the top of the folder. An unread mail added to the Inbox raises the
	 * unread count.
	 */
	public void addMail(MailMessage mail, int folder)
	{
		if (mail == null)
		{
			return;
		}
		Vector items = itemsOf(folder);
		// All changes to a folder lock its item Vector, the same lock that removeMail and
		// clearMails take.
		synchronized (items)
		{
			items.insertElementAt(mail, 0);
		}
		// A flagged mail counts as read, so only unflagged Inbox mail raises the count. Mail added
		// to any other folder never does.
		if (folder == INBOX && !mail.isFlagged())
		{
			incrementUnreadCount();
		}
	}

	/** Same as addMail: stores a new or edited mail at the top of the folder. */
	public void storeMail(MailMessage mail, int folder)
	{
		addMail(mail, folder);
	}

	/**
	 * Takes this very mail object out of the folder. Removing an unread mail from the Inbox
	 * lowers the unread count. Returns whether it was there.
	 */
	public boolean removeMail(MailMessage mail, int folder)
	{
		if (mail == null)
		{
			return false;
		}
		Vector items = itemsOf(folder);
		boolean removed;
		synchronized (items)
		{
			removed = items.removeElement(mail);
		}
		// The flag is read at removal time, not when the mail was added. The count stays right
		// only if flag changes made while the mail is in the Inbox also adjust it.
		if (removed && folder == INBOX && !mail.isFlagged())
		{
			decrementUnreadCount();
		}
		return removed;
	}

	/**
	 * Same as removeMail: the mail leaves the folder it was in (an edited draft or Outbox mail
	 * once its new version is stored).
	 */
	public void moveMail(MailMessage mail, int folder)
	{
		// This only removes the mail, and the folder is the one it leaves. Storing the new version
		// is a separate call.
		removeMail(mail, folder);
	}

	/**
	 * Removes the mail from the folder and, when toDeleted is true and the folder is not the
	 * Deleted folder itself, puts it in the Deleted folder.
	 */
	public void deleteMail(MailMessage mail, int folder, boolean toDeleted)
	{
		// Only a mail that was really in the folder goes to Deleted. Deleting from Deleted itself
		// just drops the mail, and a Deleted mail never counts as unread.
		if (removeMail(mail, folder) && toDeleted && folder != DELETED)
		{
			addMail(mail, DELETED);
		}
	}

	/** Same as removeMail. */
	public void removeMessage(MailMessage mail, int folder)
	{
		removeMail(mail, folder);
	}

	/** Same as deleteMail. */
	public void removeMessage(MailMessage mail, int folder, boolean toDeleted)
	{
		deleteMail(mail, folder, toDeleted);
	}

	/** Empties the folder; emptying the Inbox resets the unread count. */
	public void clearMails(int folder)
	{
		Vector items = itemsOf(folder);
		synchronized (items)
		{
			items.removeAllElements();
		}
		if (folder == INBOX)
		{
			// The count is reset to 0 whatever it was, since the Inbox is now empty.
			unreadCount = 0;
		}
	}

	public void readFrom(DataInputStream in) throws IOException
	{
		// Fields are read in exactly the order writeTo writes them. The stream has no field tags,
		// so both methods must change together.
		id = in.readInt();
		address = (String) Serializer.readObject(in);
		status = in.readInt();
		enabled = in.readBoolean();
		syncEnabled = in.readBoolean();
		registered = in.readBoolean();
		synced = in.readBoolean();
		passwordChanged = in.readBoolean();
		// The unread count is taken from the stream, not recounted from the Inbox.
		unreadCount = in.readInt();
		Vector stored = (Vector) Serializer.readObject(in);
		// A null folder vector in the stream keeps the six empty folders made by the constructor.
		if (stored != null)
		{
			folders = stored;
		}
	}

	public void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(id);
		Serializer.writeObject(address, out);
		out.writeInt(status);
		out.writeBoolean(enabled);
		out.writeBoolean(syncEnabled);
		out.writeBoolean(registered);
		out.writeBoolean(synced);
		out.writeBoolean(passwordChanged);
		out.writeInt(unreadCount);
		Serializer.writeObject(folders, out);
	}
}
