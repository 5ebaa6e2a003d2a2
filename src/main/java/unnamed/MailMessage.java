/*
 * Holds one mail record with its flags, paging numbers, date strings and an attachment table, and
 * persists it through Serializer. Instances from the full constructors get a random non-positive
 * id, which the id-taking constructor then overwrites. getByteSize measures a text rendering of
 * most fields, while readFrom and writeTo define the stored binary layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

/**
 * Persistable mail record; readFrom and writeTo must list fields in the same order, including
 * archived, which is not part of getByteSize.
 * <p>
 * The field names do not say what the screens and the sync keep in them. As used: subject = From,
 * recipient = To, sender = Cc, body = Bcc, attachmentName = the Subject, replyTo = the body text,
 * flagged = read (Inbox), read = deletion synced with the server (Deleted folder), sizeHint /
 * encoding = current page / page count, cc = the date line of the message, bcc = the short date of
 * the list row, deleted = forwarded/replied mail, archived = keep a
 * copy, saved = not taken out of the Inbox (Deleted folder shows To when set).
 */
public class MailMessage implements Persistable {
	
	/**
	 * Priority levels kept in priority; new instances default to PRIORITY_NORMAL.
	 */
	public static int PRIORITY_LOW = 0;
	public static int PRIORITY_NORMAL = 1;
	public static int PRIORITY_HIGH = 2;

	/**
	 * Persisted as a long; getByteSize counts its decimal digits.
	 */
	private long timestamp;
	/**
	 * Stays -1 on an instance built with the no-argument constructor until readFrom or
	 * setMessageId sets it.
	 */
	private int messageId = -1;

	private String recipient;
	private boolean read;
	private String sender;
	private String subject;
	private String body;
	private boolean deleted = false;
	private boolean flagged;
	private boolean sent;
	private boolean saved;
	private int priority = PRIORITY_NORMAL;
	
	private int sizeHint;
	
	private String attachmentName;
	private String replyTo;

	/**
	 * Starts as an empty table, but the full constructors replace it with their argument, and
	 * getByteSize allows it to be null.
	 */
	private Hashtable attachments = new Hashtable();
	private String cc;
	private String bcc;
	private int encoding;
	private boolean archived = false;
	
	/**
	 * Leaves every field at its default so that readFrom can fill it.
	 */
	public MailMessage() {
		
	}
	
	/**
	 * Sets sent false, saved true, read false and replyTo empty whatever the arguments are; the
	 * attachments table passed in is kept, not copied.
	 */
	public MailMessage(String subject, String recipient, String sender, String body, String attachmentName, boolean flagged, int priority, long timestamp, int sizeHint, int encoding, String cc, String bcc, Hashtable attachments) {
		this.subject = subject;
		this.recipient = recipient;
		this.sender = sender;
		this.body = body;
		this.attachmentName = attachmentName;
		this.replyTo = "";
		this.flagged = flagged;
		this.priority = priority;
		sent = false;
		saved = true;
		read = false;
		
		this.timestamp = timestamp;
		this.sizeHint = sizeHint;
		this.encoding = encoding;
		this.cc = cc;
		this.bcc = bcc;
		
		// new messages get a non-positive random id
		int rand = new Random().nextInt();
		// For a draw of 1234 the id becomes -1234; zero and negative draws, including
		// Integer.MIN_VALUE, are kept as drawn.
		if (rand > 0) {
			messageId = rand * -1;	
		} else {
		messageId = rand;
		}
		this.attachments = attachments;
	}
	
	public MailMessage(int messageId, String subject, String recipient, String sender, String body, String attachmentName, boolean flagged, int priority, long timestamp, int sizeHint, int encoding, String cc, String bcc, Hashtable attachments) {
		this(subject, recipient, sender, body, attachmentName, flagged, priority, timestamp, sizeHint, encoding, cc, bcc, attachments);
		// Runs the full setup, including the random draw, and then overwrites messageId with the
		// given one.
		this.messageId = messageId;
	}

	public String getSubject() {
		return subject;
	}
	
	public String getRecipient() {
		return recipient;
	}
	
	public String getAttachmentName() {
		return attachmentName;
	}
	
	public String getReplyTo() {
		return replyTo;
	}
	
	/**
	 * Blank or whitespace-only text leaves the previous value in place, so replyTo stays "" after
	 * construction until real text arrives.
	 */
	public void setReplyTo(String replyTo) {
		if (!replyTo.trim().equals("")) {
			this.replyTo = replyTo;
		}
	}
	
	public int getPriority() {
		return priority;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public boolean isSent() {
		return sent;
	}
	
	public void setSent(boolean sent) {
		this.sent = sent;
	}
	
	public boolean isSaved() {
		return saved;
	}
	
	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public String getSender() {
		return sender;
	}

	public String getBody() {
		return body;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
	
	/**
	 * Builds a string from most fields and returns its byte count in the platform default
	 * encoding, which is not the length of the writeTo record. Booleans add their words and
	 * numbers their decimal digits, so read=false adds 5 bytes and sizeHint=3 adds 1. Null strings
	 * add nothing, and the attachments table adds its toString text.
	 */
	public int getByteSize() {
		StringBuffer mb = new StringBuffer();

		if (sender != null) {
			mb.append(sender);
		}
		
		if (body != null) {
			mb.append(body);
		}

		mb.append(read);
		mb.append(sizeHint);
		mb.append(timestamp);

		if (cc != null) {
			mb.append(cc);
		}
		
		if (bcc != null) {
			mb.append(bcc);
		}

		mb.append(deleted);
		
		if (subject != null) {
			mb.append(subject);
		}
		
		if (attachments != null) {
			mb.append(attachments);
		}

		mb.append(messageId);
		mb.append(priority);
		mb.append(flagged);
		mb.append(sent);
		
		if (attachmentName != null) {
			mb.append(attachmentName);
		}
		
		mb.append(saved);
		
		if (replyTo != null) {
			mb.append(replyTo);
		}
		
		if (recipient != null) {
			mb.append(recipient);
		}

		mb.append(encoding);
		
		return mb.toString().getBytes().length;
	}		
		
	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getSizeHint() {
		return sizeHint;
	}

	public int getEncoding() {
		return encoding;
	}
	
	public void setSizeHint(int sizeHint) {
		this.sizeHint = sizeHint;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	/**
	 * Returns the live table, so changes made by callers show in the next writeTo.
	 */
	public Hashtable getAttachments() {
		return attachments;
	}

	public void setAttachments(Hashtable attachments) {
		this.attachments = attachments;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public boolean isArchived() {
		return archived;
	}

	/**
	 * Reads fields in exactly the order writeTo writes them. archived sits between subject and
	 * messageId, so moving or adding a field on one side only would shift every later value.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		attachments = (Hashtable)Serializer.readObject(in);
		sender = (String) Serializer.readObject(in);
		body = (String) Serializer.readObject(in);
		read = in.readBoolean();
		sizeHint = in.readInt();
		timestamp = in.readLong();
		cc = (String) Serializer.readObject(in);
		bcc = (String) Serializer.readObject(in);
		deleted = in.readBoolean();
		subject = (String) Serializer.readObject(in);
		archived = in.readBoolean();
		
		messageId = in.readInt();
		priority = in.readInt();
		flagged = in.readBoolean();
		sent = in.readBoolean();
		
		attachmentName = (String) Serializer.readObject(in);
		saved = in.readBoolean();
		replyTo = (String) Serializer.readObject(in);
		
		recipient = (String) Serializer.readObject(in);
		encoding = in.readInt();
	}

	/**
	 * Each Serializer.writeObject call pairs with a cast readObject in readFrom, and each
	 * primitive write pairs with the matching DataInput read of the same width.
	 */
	public void writeTo(DataOutputStream out) throws IOException {
		Serializer.writeObject(attachments, out);
		Serializer.writeObject(sender, out);
		Serializer.writeObject(body, out);
		out.writeBoolean(read);
		out.writeInt(sizeHint);
		out.writeLong(timestamp);
		Serializer.writeObject(cc, out);
		Serializer.writeObject(bcc, out);
		out.writeBoolean(deleted);
		Serializer.writeObject(subject, out);
	   	out.writeBoolean(archived);
	   	
		out.writeInt(messageId);
		out.writeInt(priority);
		out.writeBoolean(flagged);
		out.writeBoolean(sent);
		
		Serializer.writeObject(attachmentName, out);
		out.writeBoolean(saved);
		Serializer.writeObject(replyTo, out);
		
		Serializer.writeObject(recipient, out);
		out.writeInt(encoding);
	}
}
