package unnamed;

import java.util.Vector;

/**
 * One message of the push channel: a command word ("INI", "PNG", "SYN", ...), its parameters
 * as Strings, and for received messages an optional source token that came before the command.
 */
public class PushMessage
{
	private String command;
	/**
	 * Command and source stay null until set. The parameters start empty.
	 */
	private Vector parameters = new Vector();
	private String source;

	public PushMessage()
	{
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	/** The parameters in order; never null, callers add to it directly. */
	public Vector getParameters()
	{
		// The field itself is returned, so additions by callers become part of this message.
		return parameters;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}
}
