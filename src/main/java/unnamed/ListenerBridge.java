package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Adapts a toolkit CommandListener to lcdui's: commands of a native screen reach the toolkit
 * listener as AppCommands, with the given view as their source.
 */
public class ListenerBridge implements javax.microedition.lcdui.CommandListener {

	private final CommandListener listener;
	private final DisplayableView view;

	public ListenerBridge(CommandListener listener, DisplayableView view) {
		this.listener = listener;
		this.view = view;
	}

	public void commandAction(Command command, Displayable displayable) {
		// Without a toolkit listener the command is dropped.
		if (listener == null) {
			return;
		}
		AppCommand appCommand;
		if (command instanceof AppCommand) {
			appCommand = (AppCommand) command;
		} else {
			// A plain lcdui Command becomes a new AppCommand on every call, so it never matches an
			// AppCommand constant by ==.
			appCommand = new AppCommand(command.getLabel(), command.getCommandType(), command.getPriority());
		}
		listener.commandAction(appCommand, view);
	}
}
