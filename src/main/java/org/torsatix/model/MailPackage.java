/*
 * Holds one mail message: its addresses, subject, body, flags, paging numbers, attachment tables
 * and links. writeTo and readFrom turn it into a binary stream and back. Strings and collections
 * go through Serializer, and primitives are written directly. Both methods handle every field in
 * the same fixed order, so a change to one must be made in the other. equals, hashCode and
 * toString also cover every field, so changing any field, including the live attachment table,
 * changes equality and the hash.
 */
package org.torsatix.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Serializer;
import unnamed.Persistable;

public class MailPackage implements Persistable
{
	private int mailId;
	private int accountId;
	private int type;
	private String uid;
	private String fromResponse;
	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String text;
	private boolean read;
	private int priority;
	private boolean saved;
	private boolean synched;
	private int status;
	private boolean found;
	private long offset;

	/**
	 * Only the constructors and readFrom assign this; both constructors set "empty", and it still
	 * takes part in equality and the stream.
	 */
	private String empty;
	private String dateString;
	private boolean createdOnPhone;
	/**
	 * Starts at 1 in both constructors and has no setter, so only readFrom can give it another
	 * value.
	 */
	private int validAccount;
	/**
	 * The two tables start empty and so does the links Vector; setAttachments may replace
	 * attachments with any table, and the null checks in equals, hashCode and toString cover that.
	 */
	private Hashtable attachments;
	private Hashtable newAttachments;
	private Vector links;

	private int currentPage;
	private int totalPages;
	private boolean forward;

	/**
	 * Leaves every field not set here at null, 0 or false; readFrom overwrites all of them,
	 * including the defaults set here.
	 */
	public MailPackage()
	{
		super();
		empty = "empty";
		dateString = "";
		validAccount = 1;
		attachments = new Hashtable();
		newAttachments = new Hashtable();
		links = new Vector();
		forward = false;

	}

	/**
	 * The page argument goes into currentPage. saved and synched have no parameter and always
	 * start false.
	 */
	public MailPackage(String account, int type, String uid, String from,
						String fromResponse, String to, String cc,
						String bcc, String subject, String text,
						boolean read, int priority, int status, boolean found,
						int mailId, boolean createdOnPhone, long offset,
						int page, int totalPages, String dateString,
						int accountId)
	{
		super();
		empty = "empty";
		// Overwritten by the dateString argument further down, so a null argument still leaves the
		// field null.
		this.dateString = "";
		validAccount = 1;
		attachments = new Hashtable();
		newAttachments = new Hashtable();
		links = new Vector();
		forward = false;

		this.mailId = mailId;
		this.account = account;
		this.type = type;
		this.uid = uid;
		this.from = from;
		this.fromResponse = fromResponse;
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
		this.subject = subject;
		this.text = text;
		this.read = read;
		this.priority = priority;
		this.saved = false;
		this.synched = false;
		this.status = status;
		this.found = found;
		this.createdOnPhone = createdOnPhone;
		this.offset= offset;
		this.currentPage = page;
		this.totalPages = totalPages;
		this.dateString = dateString;
		this.accountId = accountId;
	}

	public String getTo()
	{
		return to;
	}

	public String getCc()
	{
		return cc;
	}

	public String getBcc()
	{
		return bcc;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getText()
	{
		return text;
	}

	public boolean isRead()
	{
		return read;
	}

	public int getPriority()
	{
		return priority;
	}

	public int getStatus()
	{
		return status;
	}

	public boolean isFound()
	{
		return found;
	}

	public int getType()
	{
		return type;
	}

	public String getFrom()
	{
		return from;
	}

	public int getMailId()
	{
		return mailId;
	}

	public int getCurrentPage()
	{
		return currentPage;
	}

	public String getDateString()
	{
		return dateString;
	}

	public int getTotalPages()
	{
		return totalPages;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public int getValidAccount()
	{
		return validAccount;
	}

	/**
	 * Returns the stored table itself, so entries added through it change equals and hashCode of
	 * this package.
	 */
	public Hashtable getAttachments()
	{
		return attachments;
	}

	/**
	 * Stores the given reference as is; a null table is allowed by equals, hashCode and toString.
	 */
	public void setAttachments(Hashtable attachments)
	{
		this.attachments = attachments;
	}

	public void setForward(boolean forward)
	{
		this.forward = forward;
	}

	/**
	 * Set only by the full constructor and readFrom and has no getter; it still counts in equality
	 * and the stream.
	 */
	private String account;

	/**
	 * Builds the hash by repeatedly multiplying by 31 and adding each field's hash. A null
	 * reference adds 0, and true or false add 1231 or 1237. For example, starting from 1, a uid of
	 * "a" (hash 97) gives 31*1+97 = 128 before account is mixed in. Because it uses the same
	 * fields as equals, equal packages get equal hashes.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((uid == null) ? 0 : uid.hashCode());
		result = prime * result
				+ ((account == null) ? 0 : account.hashCode());
		result = prime * result
				+ ((attachments == null) ? 0 : attachments.hashCode());
		result = prime * result + ((cc == null) ? 0 : cc.hashCode());
		result = prime * result + ((bcc == null) ? 0 : bcc.hashCode());
		result = prime * result + (createdOnPhone ? 1231 : 1237);
		result = prime * result + currentPage;
		result = prime * result
				+ ((dateString == null) ? 0 : dateString.hashCode());
		result = prime * result
				+ ((empty == null) ? 0 : empty.hashCode());
		result = prime * result + (forward ? 1231 : 1237);
		result = prime * result + (found ? 1231 : 1237);
		result = prime * result
				+ ((from == null) ? 0 : from.hashCode());
		result = prime * result
				+ ((fromResponse == null) ? 0 : fromResponse.hashCode());
		result = prime * result
				+ ((links == null) ? 0 : links.hashCode());
		result = prime
				* result
				+ ((newAttachments == null) ? 0 : newAttachments
				.hashCode());
		result = prime * result + mailId;
		result = prime * result + accountId;
		// Folds the high 32 bits of the long into the low ones. For example, offset 4294967301
		// (2^32+5) gives 4294967301 ^ 1 = 4294967300, which is cast to int 4.
		result = prime * result + (int) (offset ^ (offset >>> 32));
		result = prime * result + priority;
		result = prime * result + (read ? 1231 : 1237);
		result = prime * result + (saved ? 1231 : 1237);
		result = prime * result + status;
		result = prime * result
				+ ((subject == null) ? 0 : subject.hashCode());
		result = prime * result + (synched ? 1231 : 1237);
		result = prime * result
				+ ((text == null) ? 0 : text.hashCode());
		result = prime * result + type;
		result = prime * result
				+ ((to == null) ? 0 : to.hashCode());
		result = prime * result + totalPages;
		result = prime * result + validAccount;
		return result;
	}

	/**
	 * Compares the same fields as hashCode, so the two stay consistent. The instanceof test lets a
	 * subclass instance compare equal to a MailPackage.
	 */
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null)
		{
			return false;
		}
		if (!(o instanceof MailPackage))
		{
			return false;
		}
		MailPackage mp = (MailPackage) o;
		// Each reference field uses this null-safe pattern: two nulls match, and a null against a
		// non-null differs.
		if (uid == null)
		{
			if (mp.uid != null)
			{
				return false;
			}
		}
		else
		{
			if (!uid.equals(mp.uid))
			{
				return false;
			}
		}
		if (account == null)
		{
			if (mp.account != null)
			{
				return false;
			}
		}
		else
		{
			if (!account.equals(mp.account))
			{
				return false;
			}
		}
		if (attachments == null)
		{
			if (mp.attachments != null)
			{
				return false;
			}
		}
		else
		{
			// Hashtable.equals compares entries, not identity, so two separate tables with the
			// same keys and values match.
			if (!attachments.equals(mp.attachments))
			{
				return false;
			}
		}
		if (cc == null)
		{
			if (mp.cc != null)
			{
				return false;
			}
		}
		else
		{
			if (!cc.equals(mp.cc))
			{
				return false;
			}
		}
		if (bcc == null)
		{
			if (mp.bcc != null)
			{
				return false;
			}
		}
		else
		{
			if (!bcc.equals(mp.bcc))
			{
				return false;
			}
		}
		if (createdOnPhone != mp.createdOnPhone)
		{
			return false;
		}
		if (currentPage != mp.currentPage)
		{
			return false;
		}
		if (dateString == null)
		{
			if (mp.dateString != null)
			{
				return false;
			}
		}
		else
		{
			if (!dateString.equals(mp.dateString))
			{
				return false;
			}
		}
		if (empty == null)
		{
			if (mp.empty != null)
			{
				return false;
			}
		}
		else
		{
			if (!empty.equals(mp.empty))
			{
				return false;
			}
		}
		if (forward != mp.forward)
		{
			return false;
		}
		if (found != mp.found)
		{
			return false;
		}
		if (from == null)
		{
			if (mp.from != null)
			{
				return false;
			}
		}
		else
		{
			if (!from.equals(mp.from))
			{
				return false;
			}
		}
		if (fromResponse == null)
		{
			if (mp.fromResponse != null)
			{
				return false;
			}
		}
		else
		{
			if (!fromResponse.equals(mp.fromResponse))
			{
				return false;
			}
		}
		if (links == null)
		{
			if (mp.links != null)
			{
				return false;
			}
		}
		else
		{
			if (!links.equals(mp.links))
			{
				return false;
			}
		}
		if (newAttachments == null)
		{
			if (mp.newAttachments != null)
			{
				return false;
			}
		}
		else
		{
			if (!newAttachments.equals(mp.newAttachments))
			{
				return false;
			}
		}
		if (mailId != mp.mailId)
		{
			return false;
		}
		if (accountId != mp.accountId)
		{
			return false;
		}
		if (offset != mp.offset)
		{
			return false;
		}
		if (priority != mp.priority)
		{
			return false;
		}
		if (read != mp.read)
		{
			return false;
		}
		if (saved != mp.saved)
		{
			return false;
		}
		if (status != mp.status)
		{
			return false;
		}
		if (subject == null)
		{
			if (mp.subject != null)
			{
				return false;
			}
		}
		else
		{
			if (!subject.equals(mp.subject))
			{
				return false;
			}
		}
		if (synched != mp.synched)
		{
			return false;
		}
		if (text == null)
		{
			if (mp.text != null)
			{
				return false;
			}
		}
		else
		{
			if (!text.equals(mp.text))
			{
				return false;
			}
		}
		if (type != mp.type)
		{
			return false;
		}
		if (to == null)
		{
			if (mp.to != null)
			{
				return false;
			}
		}
		else
		{
			if (!to.equals(mp.to))
			{
				return false;
			}
		}
		if (totalPages != mp.totalPages)
		{
			return false;
		}
		if (validAccount != mp.validAccount)
		{
			return false;
		}
		return true;
	}

	/**
	 * Reference fields that are null are left out, label included, while primitives are always
	 * printed. Some labels differ from field names: cco, from_resp, obj_correo, obj_cuenta and
	 * tipo. The last entry closes with "]" and has no trailing comma.
	 */
	public String toString()
	{
		StringBuffer text1 = new StringBuffer();
		text1.append("MailPackage [");
		// With uid null this adds nothing, so the text then begins "MailPackage [account=" if
		// account is set.
		text1.append(uid == null ? "" : "UID=" + uid + ", ");
		text1.append(account == null ? "" : "account=" + account + ", ");
		text1.append(attachments == null ? "" : "attachments=" + attachments
				+ ", ");
		text1.append(cc == null ? "" : "cc=" + cc + ", ");
		text1.append(bcc == null ? "" : "cco=" + bcc + ", ");
		text1.append("createdOnPhone=" + createdOnPhone + ", ");
		text1.append("currentPage=" + currentPage + ", ");
		text1.append(dateString == null ? "" : "dateString=" + dateString
				+ ", ");
		text1.append(empty == null ? "" : "empty=" + empty + ", ");
		text1.append("forward=" + forward + ", found=" + found + ", ");
		text1.append(from == null ? "" : "from=" + from + ", ");
		text1.append(fromResponse == null ? "" : "from_resp=" + fromResponse
				+ ", ");
		text1.append(links == null ? "" : "links=" + links + ", ");
		text1.append(newAttachments == null ? "" : "newAttachments="
				+ newAttachments + ", ");
		text1.append("obj_correo=" + mailId + ", ");
		text1.append("obj_cuenta=" + accountId + ", ");
		text1.append("offset=" + offset + ", ");
		text1.append("priority=" + priority + ", ");
		text1.append("read=" + read + ", ");
		text1.append("saved=" + saved + ", ");
		text1.append("status=" + status + ", ");
		text1.append(subject == null ? "" : "subject=" + subject + ", ");
		text1.append("synched=" + synched + ", ");
		text1.append(text == null ? "" : "text=" + text + ", ");
		text1.append("tipo=" + type + ", ");
		text1.append(to == null ? "" : "to=" + to + ", ");
		text1.append("totalPages=" + totalPages + ", ");
		text1.append("validAccount=" + validAccount + "]");
		return text1.toString();
	}

	// Para Persistable

	public void readFrom(DataInputStream datastream) throws IOException
	{
		// Reads in exactly the order writeTo writes. A value of another type at a position makes
		// the cast throw ClassCastException. A stream that ends early makes DataInputStream throw
		// an EOFException, leaving the fields already read overwritten and the rest unchanged.
		uid = (String) Serializer.deserialize(datastream);
		account = (String) Serializer.deserialize(datastream);
		attachments = (Hashtable) Serializer.deserialize(datastream);
		cc = (String) Serializer.deserialize(datastream);
		bcc = (String) Serializer.deserialize(datastream);
		createdOnPhone = datastream.readBoolean();
		currentPage = datastream.readInt();
		dateString = (String) Serializer.deserialize(datastream);
		empty = (String) Serializer.deserialize(datastream);
		forward = datastream.readBoolean();
		found = datastream.readBoolean();
		from = (String) Serializer.deserialize(datastream);
		fromResponse = (String) Serializer.deserialize(datastream);
		links = (Vector) Serializer.deserialize(datastream);
		newAttachments = (Hashtable) Serializer.deserialize(datastream);
		// The id and account number are plain 4-byte ints here, not Serializer entries.
		mailId = datastream.readInt();
		accountId = datastream.readInt();
		// Read as 8 bytes to match writeLong in writeTo.
		offset = datastream.readLong();
		priority = datastream.readInt();
		read = datastream.readBoolean();
		saved = datastream.readBoolean();
		status = datastream.readInt();
		subject = (String) Serializer.deserialize(datastream);
		synched = datastream.readBoolean();
		text = (String) Serializer.deserialize(datastream);
		type = datastream.readInt();
		to = (String) Serializer.deserialize(datastream);
		totalPages = datastream.readInt();
		// Last field; anything after it in the stream is left for the caller.
		validAccount = datastream.readInt();
	}

	public void writeTo(DataOutputStream datastream) throws IOException
	{
		// Interleaves Serializer output with fixed-width primitives. Six booleans take 1 byte
		// each, eight ints 4 bytes each and one long 8 bytes, so 46 bytes plus whatever Serializer
		// writes for the thirteen reference fields.
		Serializer.serialize(uid, datastream);
		Serializer.serialize(account, datastream);
		Serializer.serialize(attachments, datastream);
		Serializer.serialize(cc, datastream);
		Serializer.serialize(bcc, datastream);
		datastream.writeBoolean(createdOnPhone);
		datastream.writeInt(currentPage);
		Serializer.serialize(dateString, datastream);
		Serializer.serialize(empty, datastream);
		datastream.writeBoolean(forward);
		datastream.writeBoolean(found);
		Serializer.serialize(from, datastream);
		Serializer.serialize(fromResponse, datastream);
		Serializer.serialize(links, datastream);
		Serializer.serialize(newAttachments, datastream);
		datastream.writeInt(mailId);
		datastream.writeInt(accountId);
		// Written as 8 bytes so the full range of the long survives the round trip.
		datastream.writeLong(offset);
		datastream.writeInt(priority);
		datastream.writeBoolean(read);
		datastream.writeBoolean(saved);
		datastream.writeInt(status);
		Serializer.serialize(subject, datastream);
		datastream.writeBoolean(synched);
		Serializer.serialize(text, datastream);
		datastream.writeInt(type);
		Serializer.serialize(to, datastream);
		datastream.writeInt(totalPages);
		// Must stay the final write, matching the last read in readFrom.
		datastream.writeInt(validAccount);
	}
}
