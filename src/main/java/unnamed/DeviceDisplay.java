package unnamed;

public interface DeviceDisplay {
    public int getColor(int i);

    public void setDisplayable(DisplayableView displayableView);

    public void setScreen(CanvasDisplay display2);

    public boolean flashBacklight(int i);

    public boolean vibrate(int i);
}
