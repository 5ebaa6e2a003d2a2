package unnamed;

/**
 * Static helpers that forward events to screens and the display.
 */
public final class EventDispatch {
	
	private EventDispatch() { }
	
	/**
	 * Flushes the given screen.
	 *
     * @param scr the screen to flush
	 */
	public static void flush(ActiveScreen scr) {
        scr.flush();
	}

    /**
     * Passes an event to the screen's current form.
     * @param ev the component the event belongs to
     * @param scr the screen which receives the event
     * @return the form's result, or -1 when the screen has no current form
     */
     public static int dispatchEvent(Component ev, ActiveScreen scr) {
        // Returns -1 when there is no current form, so callers can tell the event was not handled.
        if (scr.currentForm != null) {
            return scr.currentForm.handleEvent(ev);
        } else {
            return -1;
        }
     }

     /** Index of the item in the screen's current form, or -1 (same as dispatchEvent). */
     public static int indexOf(Component item, ActiveScreen scr) {
        return dispatchEvent(item, scr);
     }

     /**
      * Passes a key press to the display, if there is one.
      * @param keycode
      */
     public static void forwardKey(int keycode) {
        // Skips the key when no display instance exists.
        CanvasDisplay display = CanvasDisplay.getInstance();
        if (display != null) {
            display.keyPressed(keycode);
        }
     }

}
