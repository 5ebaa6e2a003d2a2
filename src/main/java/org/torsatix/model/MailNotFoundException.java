/*
 * An exception that carries a mail id and writes it to, or reads it from, a data stream as one
 * int; the message constructor sets the id to -1.
 */
package org.torsatix.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Persistable;

public class MailNotFoundException extends Exception implements Persistable
{
	private int mailId;

	public MailNotFoundException(String message)
	{
		super(message);
		mailId = -1;
	}

	public int getMailId()
	{
		return this.mailId;
	}

	// para persistable
	public MailNotFoundException()
	{
		// The id stays 0 here until readFrom replaces it.
		super();
	}

	public void readFrom(DataInputStream datastream) throws IOException
	{
		mailId = datastream.readInt();
	}

	public void writeTo(DataOutputStream datastream) throws IOException
	{
		datastream.writeInt(mailId);
	}
}
