package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for screens shown through CanvasDisplay. Commands added to a screen are registered
 * with the display while the screen is shown and removed again when it is hidden.<br>
 * To handle the screen's key and pointer callbacks, override "keyPressed", "keyReleased",
 * "keyRepeated", "pointerPressed", "pointerReleased" and/or "pointerDragged".
 */
public abstract class BaseScreen implements DisplayableView {

    /**
     * Registered with the display as its command listener each time the screen is shown. If it is
     * null at that point, that null is passed on.
     */
    private CommandListener listener;

    /**
     * The related command.
     */
    public IdentityArrayList commands;

    /**
     * The displayed title.
     */
    String title;

    /**
     * The shown state
     */
    boolean shown;

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //        				Constructor.
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Default constructor.
     */
    protected BaseScreen() {
        super();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //					Public Methods.
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the platform specific keyCode associated with a generic game action.
     *
     * @param keyCode an int specifying which key the game action is associated with.
     * @return an int specifying a key associated with the indicated game action, or zero if none.
     */
    public int getKeyCode(int keyCode) {
        return CanvasDisplay.getDisplay().getKeyCode(keyCode);
    }

    /**
     * Returns the string describing a key code.
     * @param keyCode  the key code whose name should be returned.
     * @return a human-readable string representing the key code
     */
    public String getKeyName(int keyCode) {
        return CanvasDisplay.getDisplay().getKeyName(keyCode);
    }

    /**
     * Returns the game action associated with a specific key code.
     * @param keyCode an int describing the actual key code that was pressed.
     * @return returns an int describing the game action associated with the key code, or an invalid action, if none.
     */
    public int getGameAction(int keyCode) {
        return CanvasDisplay.getDisplay().getGameAction(keyCode);
    }

    /**
     * Called on the callback. This method is empty and only should be overridden.
     * @param keyCode the keycode that is invoked, might also be a game action. 
     */
    protected void keyPressed(int keyCode) {}

    /**
     * Called on the callback. This method is empty and only should be overridden.
     * @param keyCode the keycode that is invoked, might also be a game action.
     */
    protected void keyReleased(int keyCode) {}

    /**
     * Called on the callback. This method is empty and only should be overridden.
     * @param keyCode the keycode that is invoked, might also be a game action.
     */
    protected void keyRepeated(int keyCode) {}

    /**
     * Called on the callback. This method is empty and only should be overridden.
     * @param x The x coord. of the pointer
     * @param y The y coord. of the pointer
     */
    protected void pointerPressed(int x, int y) {}

    /**
     * Called on the callback. This method is empty and only should be overridden.
     * @param x The x coord. of the pointer
     * @param y The y coord. of the pointer
     */
    protected void pointerReleased(int x, int y) {}

    /**
     * Called on the callback. This method is empty and only should be overridden.
     * @param x The x coord. of the pointer
     * @param y The y coord. of the pointer
     */
    protected void pointerDragged(int x, int y) {}

    /*
    * Releases the display, if there is one.
    */
    public final void releaseDisplay() {
        CanvasDisplay display = CanvasDisplay.getDisplay();
        if (display != null) {
            display.release();
        }
    }

    /**
     * Services any pending repaint requests of the display.
     */
    public final void repaintDisplay() {
        CanvasDisplay.getDisplay().serviceRepaints();
    }

    /**
     * Called when the screen is shown.
     */
    protected void showScreen() {
        if (commands != null) {
            // The returned array can have unused trailing slots. The loop stops at the first null.
            Object[] elements = commands.getElements();
            CanvasDisplay display = CanvasDisplay.getDisplay();
            // Leaves full screen mode only when the screen has commands, so they can be displayed.
            display.setFullScreenMode(false);
            for (int i = 0; i < elements.length; ++i) {
                AppCommand currElement = (AppCommand) elements[i];
                if (currElement == null) {
                    break;
                }
                display.addCommand(currElement);
            }
            // Set after all commands are added. This is skipped when the screen never had
            // commands.
            display.setCommandListener(this.listener);
        }
        if (title != null) {
            CanvasDisplay.getDisplay().setTitle(title);
        }
        // Set before onShow so overrides already see the screen as shown.
        shown = true;
        onShow();
    }

    /**
     * Called when the screen is hidden.
     */
    protected void hideScreen() {
        if (commands != null) {
            Object[] elements = commands.getElements();
            CanvasDisplay display = CanvasDisplay.getDisplay();
            // Commands also held by the screen now current on the display are kept, so commands
            // shared between screens do not disappear from the one being shown.
            BaseScreen topScreen = display.currentScreen;
            for (int i = 0; i < elements.length; ++i) {
                AppCommand currElement = (AppCommand) elements[i];
                if (currElement == null) {
                    break;
                }
                if (topScreen != null && topScreen.commands != null) {
                    if (topScreen.commands.contains(currElement)) {
                        continue;
                    }
                }
                display.removeCommand(currElement);
            }
        }
        shown = false;
        onHide();
    }

    /**
     * Called when the screen is dismissed.
     */
    protected void dismissScreen() {
        // Hiding runs first, so commands are removed before onDismiss is called.
        hideScreen();
        onDismiss();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                  Protected Methods.
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This method is called when the screen is shown.
     */
    protected void onShow() {}

    /**
     * This method is called when the screen is hidden.
     */
    protected void onHide() {}

    /**
     * This method is called when the screen is definitively dismissed.
     */
    protected void onDismiss() {}

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                  Abstract Methods.
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Paints the screen content of this class.
     * @param g graphics.
     */
    protected abstract void paint(Graphics g);

    public void sizeChanged(int w, int h) {}

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                  Getters / Setters.
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Indicate whether or not this screen is shown.
     * @return true if the screen is shown, false otherwise.
     */
    public boolean isShown() {
        return shown;
    }

    /**
     * Return the width of the screen.
     * @return the current width of the screen.
     */
    public int getWidth() {
        return CanvasDisplay.getDisplay().getWidth();
    }

    /**
     * The listener to bind to the screen.
     * @param listener a listener to be bound to this screen.
     */
    public void setListener(CommandListener listener) {
        this.listener = listener;
    }

    public CommandListener getListener(){
        return listener;
    }

    /**
     * Add the specified command to the screen.
     * @param command the specified command to add to the screen.
     */
    public void addScreenCommand(AppCommand command) {
        if (commands == null) {
            commands = new IdentityArrayList();
        }
        // The display is told only the first time a command is added, and only while the screen is
        // shown. Otherwise showScreen registers it later.
        boolean firstOne = !commands.contains(command);
        commands.add(command);
        if (firstOne && shown) {
            CanvasDisplay.getDisplay().addCommand(command);
        }
    }

    /**
     * Remove the specified command from the screen.
     * @param command the specified command to remove from the screen.
     */
    public void removeScreenCommand(AppCommand command) {
        if (commands == null) {
            return;
        }
        // Removes one copy. The display command goes away only when the last copy is gone and the
        // screen is shown.
        commands.remove(command);
        if (shown && !commands.contains(command)) {
            CanvasDisplay.getDisplay().removeCommand(command);
        }
    }

    public Object[] getCommands(){
        // Returns null, not an empty array, when no command was ever added. The array may have
        // trailing nulls.
        if (commands == null) {
            return null;
        }
        return commands.getElements();
    }

    /**
     * Set the title for this screen.
     * @param title the title to to set for this screen.
     */
    public void setScreenTitle(String title) {
        this.title = title;
        // While hidden, only the field changes. showScreen applies it later.
        if (shown) {
            CanvasDisplay.getDisplay().setTitle(title);
        }
    }

    /**
     * Return the title of this screen.
     * @return the title of this screen.
     */
    public String getTitle() {
        return title;
    }
}
