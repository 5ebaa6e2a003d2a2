package unnamed;

/**
 * Interface to provide handling of commands issued by components.
 */
public interface CommandHandler
{
    public void handleCommand(AppCommand c, Component triggerer);

}
