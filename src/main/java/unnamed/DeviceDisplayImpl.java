/*
 * Implements DeviceDisplay by forwarding each call to the MIDP Display obtained once for the
 * MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DeviceDisplayImpl implements DeviceDisplay {
    Display display;

    protected DeviceDisplayImpl(MIDlet midlet) {
        this.display = Display.getDisplay(midlet);
    }
    public boolean flashBacklight(int duration) {
        return this.display.flashBacklight(duration);
    }
    public int getColor(int colorSpecifier) {
        return this.display.getColor(colorSpecifier);
    }
    public void setScreen(CanvasDisplay screen) {
        this.display.setCurrent(screen);
    }
    public void setDisplayable(DisplayableView displayable) {
        // The view must also be a Displayable, or the cast throws ClassCastException.
        this.display.setCurrent((Displayable)displayable);
    }
    public void showDisplayable(Displayable displayable) {
        this.display.setCurrent(displayable);
    }
    public boolean vibrate(int duration) {
        return this.display.vibrate(duration);
    }
    /**
     * The factory is the public way to build one, since the constructor is protected.
     */
    public static DeviceDisplayImpl create(MIDlet midlet) {
        return new DeviceDisplayImpl(midlet);
    }
}
