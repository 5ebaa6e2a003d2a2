package unnamed;

/**
 * Receives the commands of the toolkit's screens (AppCommand), with the screen they came from.
 */
public interface CommandListener {

	/**
	 * The source is the screen that issued the command.
	 */
	public void commandAction(AppCommand command, DisplayableView source);
}
