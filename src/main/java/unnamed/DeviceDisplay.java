/*
 * Abstraction over the device screen: showing a view or canvas, reading theme colours, and
 * requesting backlight flashes or vibration.
 */
package unnamed;

public interface DeviceDisplay {
    public int getColor(int colorSpecifier);

    public void setDisplayable(DisplayableView displayableView);

    public void setScreen(CanvasDisplay screen);

    public boolean flashBacklight(int duration);

    public boolean vibrate(int duration);
}
