package unnamed;

import javax.microedition.lcdui.Image;

/**
 * On dismiss, returns to the screen that was current before it was shown. With a timeout set it
 * dismisses itself.
 */
public class Alert extends ActiveScreen implements CommandListener {
    public static final AppCommand dismissCommand=Resources.dismissCommand;

    /**
     * -2 means no timeout, and update() auto-dismisses only when timeout is not -2.
     */
    private int timeout=javax.microedition.lcdui.Alert.FOREVER;
    private long shownAt;
    private FormItem messageItem;
    private Gauge indicator;
    protected DisplayableView previousScreen;
    private boolean autoDismiss=true;
    private int showCount;
    private FormStyle style;
    private int level;
    /** Set while showMenuCommand adds a command, so addCommand does not route it back to showMenuCommand. */
    private boolean showing;

    /**
     * Creates a new alert with the given title, alert message, icon and type.
     * @param title the title string
     * @param alertText the alert content
     * @param image the alert icon, may be null
     * @param type the alert type
     */
    public Alert(String title, String alertText, Image image, AlertType type){
        this(title, alertText, image, type, Resources.alertStyle);
    }
    /**
     * Creates a new alert  with the given title, alert message, icon, type and properties.
     * @param title the title string.
     * @param alertText the content of the alert.
     * @param image the icon for the alert
     * @param type the alert type
     * @param properties the alert properties
     */
    public Alert(String title, String alertText, Image image, AlertType type, FormStyle properties){
        super(title,properties,true);
        if (alertText!=null || image!=null) {
            setContent(alertText,image,null);
        }
        showMenuCommand(dismissCommand);
        super.setListener(this);
    }
    
    /**
     * Any shown command first hides the default dismiss command. showCount is 1 after the
     * constructor, so showing a second command resets the timeout to none and the alert waits for
     * the user.
     */
    public void showMenuCommand(AppCommand command) {
        super.hideMenuCommand(dismissCommand);
        boolean wasShowing=showing;
        showing=true;
        super.showMenuCommand(command);
        showing=wasShowing;
        showCount++;
        if (showCount>1) {
            timeout=javax.microedition.lcdui.Alert.FOREVER;
        }
    }

    /**
     * A command added by a caller is shown like showMenuCommand(AppCommand): it takes the place of the
     * dismiss command.
     */
    public void addCommand(AppCommand command) {
        if (showing || command==null || command==dismissCommand) {
            super.addCommand(command);
        } else {
            showMenuCommand(command);
        }
    }

    public void hideMenuCommand(AppCommand command) {
        super.hideMenuCommand(command);
        showCount--;
        // When the last command is hidden (the count is back to the constructor's 1), dismiss is
        // restored if auto-dismiss is on or there is no timeout.
        if (showCount==1 && (autoDismiss || timeout==javax.microedition.lcdui.Alert.FOREVER)) {
            super.showMenuCommand(dismissCommand);
        }
    }

    public void setListener(CommandListener listener){
        // A null listener falls back to this alert, which keeps the return-to-previous behaviour.
        if(listener==null){
            super.setListener(this);
        }else {
            super.setListener(listener);
        }
    }

    private void setContent(String text, Image image, FormStyle style) {
        if (style==null) {
            messageItem= new FormItem(text,image, Resources.alertTextStyle);
        }else {
            messageItem= new FormItem(text,image,style);
        }
        messageItem.anchor=0;
        content.append(messageItem);
    }

    public void setTimeout(int dt) {
        timeout=dt;
    }

    public void setText(String txt){
        updateText(txt,null);
    }

    public void updateText(String newText, FormStyle properties) {
        if(properties==null) {
            properties=style;
        }
        if(messageItem==null) {
            setContent(newText,null,properties);
        }else if(properties!=null) {
            messageItem.setStyle(properties);
        }
        messageItem.setText(newText);
    }

    public void setIndicator(Gauge newIndicator) {
        setIndicatorWithStyle(newIndicator,null);
    }

    public void setIndicatorWithStyle(Gauge newIndicator, FormStyle  properties){
        if(indicator!=null) {
            content.remove(indicator);
        }
        indicator =newIndicator;
        if(indicator!=null){
            if(properties!=null) {
                newIndicator.setStyle(properties);
            }
            content.append(indicator );
        }
    }

    /**
     * Same as setText(String).
     */
    public void setString(String txt){
        setText(txt);
    }

    /**
     * Same as setIndicator(Gauge); null removes the indicator.
     */
    public void setGauge(Gauge newIndicator){
        setIndicator(newIndicator);
    }

    /**
     * The alert stays until a command dismisses it (no timeout).
     */
    public void showForever(){
        setTimeout(javax.microedition.lcdui.Alert.FOREVER);
    }

    /**
     * Same as setTimeout(int): with 1 the alert dismisses itself at the next update.
     */
    public void setStep(int dt){
        setTimeout(dt);
    }

    /**
     * Same as setTimeout(int).
     */
    public void setProgress(int dt){
        setTimeout(dt);
    }

    /**
     * The screen shown when the alert is dismissed, instead of the one current before it.
     */
    public void setNextScreen(DisplayableView next){
        previousScreen=next;
    }

    /**
     * Withdraws the given cancel command from the alert, once the operation it cancelled is over.
     */
    public void setCancelCommand(AppCommand command){
        if(command!=null){
            super.hideMenuCommand(command);
        }
    }

    /**
     * Records the severity of the alert (ErrorLevel); it does not change how the alert looks.
     */
    public void setLevel(int level){
        this.level=level;
    }

    public int getLevel(){
        return level;
    }

    protected String getTypeName(){
        return "alert";
    }

    public void update(long now, DirtyRegion dirty) {
        super.update(now, dirty);
        if(messageItem!=null){
            messageItem.update(now,dirty);
        }
        if(indicator!=null){
            indicator.update(now,dirty);
        }
        // Timeout is in milliseconds from prepareShow. For example, shownAt 1000 and timeout 3000
        // dismiss once now exceeds 4000.
        if (timeout!=javax.microedition.lcdui.Alert.FOREVER && (now-shownAt)>timeout) {
            this.commandAction(dismissCommand,Alert.this);
        }
    }

    public void commandAction(AppCommand command,DisplayableView d) { // returns to the previous screen
        if(previousScreen == null) {
            return;
        }else {
            DisplayableView previous= previousScreen;
            // Cleared before switching, so a repeated dismiss does nothing.
            previousScreen= null;
            Resources.display.setCurrent(previous);
        }
    }

    public void prepareShow() {
        shownAt= System.currentTimeMillis();
        // With no message item, the title becomes the body text and the header is cleared.
        if(messageItem==null && getTitle()!=null){
            setText(getTitle());
            setHeaderText(null);
        }
        // Remembers the current screen only if none is stored yet, and never this alert itself.
        if(previousScreen==null){
            DisplayableView current= Resources.display.getCurrent();
            if((current!= this) && ( current !=null )){
                previousScreen=current;
            }
        }
        super.prepareShow();
    }

    public void applyStyle(FormStyle properties) {
        super.applyStyle(properties);
        // When this boolean property is present it sets autoDismiss. A false value removes the
        // dismiss command at once.
        Boolean autoDismissValue=properties.getBooleanProperty(112);
        if(autoDismissValue!=null){
            autoDismiss=autoDismissValue.booleanValue();
            if (!autoDismiss) {
                super.hideMenuCommand(dismissCommand);
            }
        }
    }
}
