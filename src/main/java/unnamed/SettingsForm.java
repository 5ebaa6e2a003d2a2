/*
 * Edits the mail synchronization schedule held in PushEmail's static fields: an interval, the
 * days, and the hours of the day. The constructor copies the current values into the saved* fields
 * and preselects every choice from them. itemStateChanged enables or disables the dependent
 * choices as the user moves in and out of the "Personalized" options. On the save command,
 * commandAction reads the time choices into the temp fields to check that start is not after end.
 * saveSettings then writes everything back to PushEmail, starts or resets the connect and
 * disconnect timers when the values differ from the copy, and requests a save. The form acts as
 * its own command and item state listener.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Choice;

import org.torsatix.main.PushEmail;

public class SettingsForm extends BaseForm implements CommandListener, ItemStateListener {

    /**
     * intervalChoice offers index 0 (as soon as possible) and index 1 (personalized).
     * intervalDetailChoice holds the eight period options and is enabled only while index 1 is
     * selected.
     */
    ChoiceGroup intervalChoice;
    ChoiceGroup intervalDetailChoice;

    /**
     * daysChoice uses index 0 for weekdays, 1 for every day and 2 for personalized. Only index 2
     * enables weekdaysChoice. hoursChoice uses 0 for 8 a.m. to 6 p.m., 1 for all day and 2 for
     * personalized, and only 2 enables the 12-hour start and end choices below.
     */
    ChoiceGroup daysChoice;
    ChoiceGroup hoursChoice;
    ChoiceGroup startHourChoice;
    ChoiceGroup startMinuteChoice;
    ChoiceGroup startAmPmChoice;
    ChoiceGroup endHourChoice;
    ChoiceGroup endMinuteChoice;
    ChoiceGroup endAmPmChoice;
    ChoiceGroup weekdaysChoice;
    LabelItem startLabel;
    LabelItem endLabel;

    /**
     * Filled only by readTimeChoices("temp") so that commandAction can validate the entered range.
     * These values are never written to PushEmail.
     */
    int tempStartHour;
    int tempStartMinute;
    int tempEndHour;
    int tempEndMinute;

    /**
     * Copy of PushEmail's settings taken in initInterval during construction, which replaces these
     * -1 initial values. saveSettings compares the new values against this copy to decide whether
     * timers must change.
     */
    int savedInterval = -1;
    int savedStartHour;
    int savedEndHour;
    int savedStartMinute;
    int savedEndMinute = -1;
    /**
     * Seven flags indexed as Calendar.DAY_OF_WEEK minus one, so Sunday is 0 and Saturday is 6.
     * This matches the order of weekdaysChoice and the lookup in saveSettings.
     */
    boolean savedDaysOfWeek[] = new boolean[7];

    public SettingsForm(String title) {
        // Uses the default form style.
        this(title, Resources.defaultFormStyle);
    }

    /**
     * Creates the settings form with the given style.
     */
    public SettingsForm(String title, FormStyle style) {
        super(title, style);
        this.setItemStateListener(this);
        initComponents();
        MenuCommands.buildEditMenu(this);
        // BaseScreen hands this listener to the display when the form is shown, so menu commands
        // reach commandAction.
        this.setListener(this);
    }

    private void initComponents() {
        // The call order sets the item order on the form: interval section, days popup, weekday
        // checklist, then the hours section. initInterval also takes the saved* copy, so it must
        // run while PushEmail still holds the stored settings.
        initInterval();
        initDaysChoice();
        initWeekdays();
        initHours();
    }

    private void initInterval() {
        addItem(new LabelItem("", " Synchronization interval", Resources.sectionLabelStyle));
        savedInterval = PushEmail.synchInterval;
        savedStartHour = PushEmail.synchHourStart;
        savedStartMinute = PushEmail.synchMinutesStart;
        savedEndHour = PushEmail.synchHourEnd;
        savedEndMinute = PushEmail.synchMinutesEnd;
        for(int i = 0; i < savedDaysOfWeek.length; i++){
            savedDaysOfWeek[i] = PushEmail.daysOfWeek[i];
        }
        intervalChoice = new ChoiceGroup("", Choice.POPUP, Resources.choiceGroupStyle);
        intervalChoice.append(" As soon as posible", null, Resources.choiceItemStyle);
        intervalChoice.append(" Personalized", null, Resources.choiceItemStyle);
        intervalDetailChoice = new ChoiceGroup("", Choice.POPUP, Resources.choiceGroupStyle);
        intervalDetailChoice.append(" 5 Minutes", null, Resources.choiceItemStyle);
        intervalDetailChoice.append(" 15 Minutes", null, Resources.choiceItemStyle);
        intervalDetailChoice.append(" Half hour", null, Resources.choiceItemStyle);
        intervalDetailChoice.append(" 1 Hour", null, Resources.choiceItemStyle);
        intervalDetailChoice.append(" 4 Hours", null, Resources.choiceItemStyle);
        intervalDetailChoice.append(" 12 Hours", null, Resources.choiceItemStyle);
        intervalDetailChoice.append(" Day", null, Resources.choiceItemStyle);
        intervalDetailChoice.append(" 2 days", null, Resources.choiceItemStyle);
        int selectedIntervalDetailPosition = 0;
        int selectedIntervalPosition = 0;
        // Maps the stored interval to the two selections. 0 means as soon as possible; 5, 15 and
        // 30 are minutes and 1, 4, 12, 24 and 48 are hours, the same encoding saveSettings writes.
        // For example, 12 gives positions 1 and 5 ("12 Hours"). Any unlisted value leaves both at
        // 0 and shows as "As soon as posible".
        switch (PushEmail.synchInterval) {
            case 0:
                selectedIntervalPosition = 0;
                selectedIntervalDetailPosition = 0;
                break;
            case 5:
                selectedIntervalPosition = 1;
                selectedIntervalDetailPosition = 0;
                break;
            case 15:
                selectedIntervalPosition = 1;
                selectedIntervalDetailPosition = 1;
                break;
            case 30:
                selectedIntervalPosition = 1;
                selectedIntervalDetailPosition = 2;
                break;
            case 1:
                selectedIntervalPosition = 1;
                selectedIntervalDetailPosition = 3;
                break;
            case 4:
                selectedIntervalPosition = 1;
                selectedIntervalDetailPosition = 4;
                break;
            case 12:
                selectedIntervalPosition = 1;
                selectedIntervalDetailPosition = 5;
                break;
            case 24:
                selectedIntervalPosition = 1;
                selectedIntervalDetailPosition = 6;
                break;
            case 48:
                selectedIntervalPosition = 1;
                selectedIntervalDetailPosition = 7;
                break;
        }
        intervalChoice.setSelectedIndex(selectedIntervalPosition, true);
        addItem(intervalChoice);
        intervalDetailChoice.setSelectedIndex(selectedIntervalDetailPosition, true);
        addItem(intervalDetailChoice);
        // The detail popup starts disabled unless the personalized interval is selected.
        // itemStateChanged keeps it that way afterwards.
        if(intervalChoice.getSelectedIndex() == 0){
            intervalDetailChoice.setEnabled(false);
        }
        else{
            intervalDetailChoice.setEnabled(true);
        }
    }

    private void initWeekdays(){
        weekdaysChoice = new ChoiceGroup("", Choice.MULTIPLE, Resources.choiceGroupStyle);
        weekdaysChoice.append(" Sunday", null, Resources.choiceItemStyle);
        weekdaysChoice.append(" Monday", null, Resources.choiceItemStyle);
        weekdaysChoice.append(" Tuesday", null, Resources.choiceItemStyle);
        weekdaysChoice.append(" Wednesday", null, Resources.choiceItemStyle);
        weekdaysChoice.append(" Thursday", null, Resources.choiceItemStyle);
        weekdaysChoice.append(" Friday", null, Resources.choiceItemStyle);
        weekdaysChoice.append(" Saturday", null, Resources.choiceItemStyle);
        // Stored day flags are loaded into the checklist only in personalized mode. Otherwise the
        // checklist stays disabled and unset until itemStateChanged loads the flags when the user
        // picks "Personalized".
        if(PushEmail.synchDays == 2){
            weekdaysChoice.setEnabled(true);
            weekdaysChoice.setSelectedFlags(PushEmail.daysOfWeek);
        }
        else{
            weekdaysChoice.setEnabled(false);
        }
        addItem(weekdaysChoice);
    }

    private void initDaysChoice() {
        addItem(new LabelItem("", " Send and receive mails:", Resources.sectionLabelStyle));
        daysChoice = new ChoiceGroup("", Choice.POPUP, Resources.choiceGroupStyle);
        daysChoice.append(" On weekdays", null, Resources.choiceItemStyle);
        daysChoice.append(" Every day", null, Resources.choiceItemStyle);
        daysChoice.append(" Personalized", null, Resources.choiceItemStyle);
        int selectedDaysPosition = 0;
        // Stored values 0, 1 and 2 map to the same popup index. Any other value leaves the
        // selection at 0, "On weekdays".
        switch (PushEmail.synchDays) {
            case 0:
                selectedDaysPosition = 0;
                break;
            case 1:
                selectedDaysPosition = 1;
                break;
            case 2:
                selectedDaysPosition = 2;
                break;
        }
        daysChoice.setSelectedIndex(selectedDaysPosition, true);
        addItem(daysChoice);
    }

    private void initHours() {
        addItem(new LabelItem("", " Synchronization Hours:", Resources.sectionLabelStyle));
        hoursChoice = new ChoiceGroup("", Choice.POPUP, Resources.choiceGroupStyle);
        hoursChoice.append(" From 8 a.m. through 6 p.m.", null, Resources.choiceItemStyle);
        hoursChoice.append(" All day", null, Resources.choiceItemStyle);
        hoursChoice.append(" Personalized", null, Resources.choiceItemStyle);
        startLabel = new LabelItem("", " From:", Resources.timeLabelStyle);
        startHourChoice = new ChoiceGroup("", Choice.POPUP, Resources.hourChoiceStyle);
        // Hour labels run from "1" to "12", so the label for hour h sits at index h - 1.
        // readTimeChoices parses the label text back into a number.
        for (int i = 1; i <= 12; i++) {
            startHourChoice.append(Integer.toString(i), null, Resources.choiceItemStyle);
        }
        startMinuteChoice = new ChoiceGroup("", Choice.POPUP, Resources.timeChoiceStyle);
        startMinuteChoice.append(":00", null, Resources.choiceItemStyle);
        startMinuteChoice.append(":15", null, Resources.choiceItemStyle);
        startMinuteChoice.append(":30", null, Resources.choiceItemStyle);
        startMinuteChoice.append(":45", null, Resources.choiceItemStyle);
        startAmPmChoice = new ChoiceGroup("", Choice.POPUP, Resources.timeChoiceStyle);
        startAmPmChoice.append("AM", null, Resources.choiceItemStyle);
        startAmPmChoice.append("PM", null, Resources.choiceItemStyle);
        endLabel = new LabelItem("", " Through:", Resources.timeLabelStyle);
        endHourChoice = new ChoiceGroup("", Choice.POPUP, Resources.hourChoiceStyle);
        for (int i = 1; i <= 12; i++) {
            endHourChoice.append(Integer.toString(i), null, Resources.choiceItemStyle);
        }
        endMinuteChoice = new ChoiceGroup("", Choice.POPUP, Resources.timeChoiceStyle);
        endMinuteChoice.append(":00", null, Resources.choiceItemStyle);
        endMinuteChoice.append(":15", null, Resources.choiceItemStyle);
        endMinuteChoice.append(":30", null, Resources.choiceItemStyle);
        endMinuteChoice.append(":45", null, Resources.choiceItemStyle);
        endAmPmChoice = new ChoiceGroup("", Choice.POPUP, Resources.timeChoiceStyle);
        endAmPmChoice.append("AM", null, Resources.choiceItemStyle);
        endAmPmChoice.append("PM", null, Resources.choiceItemStyle);

        // Start and end choices are preselected from the stored times only in personalized mode.
        // In the other modes they are left as created and stay disabled.
        switch (PushEmail.synchTime) {
            case 0:
                hoursChoice.setSelectedIndex(0, true);
                break;
            case 1:
                hoursChoice.setSelectedIndex(1, true);
                break;
            case 2:
                hoursChoice.setSelectedIndex(2, true);
                //Start values
                int selectedIndex = 0;
                //24 hours Format
                if (PushEmail.synchHourStart >= 13) {
                    // Afternoon hours 13 to 23 become a PM label. For example, 15 gives index 2
                    // (label "3") with PM.
                    selectedIndex = (PushEmail.synchHourStart - 12) - 1;
                    startAmPmChoice.setSelectedIndex(1, true);

                } else {
                    if (PushEmail.synchHourStart == 12) {
                        // Noon (12) shows as label "12" at index 11 with PM.
                        selectedIndex = PushEmail.synchHourStart - 1;
                        startAmPmChoice.setSelectedIndex(1, true);
                    } else {
                        if (PushEmail.synchHourStart == 0) {
                            // Midnight (0) shows as label "12" at index 11 with AM, the same hour
                            // index as noon but a different AM/PM choice.
                            selectedIndex = 11;
                            startAmPmChoice.setSelectedIndex(0, true);
                        } else {
                            // Hours 1 to 11 keep their number with AM. For example, 8 gives index
                            // 7.
                            selectedIndex = PushEmail.synchHourStart - 1;
                            startAmPmChoice.setSelectedIndex(0, true);
                        }
                    }
                }
                startHourChoice.setSelectedIndex(selectedIndex, true);
                // Only quarter-hour minutes have a choice. Any other stored minute is shown as
                // ":00".
                switch (PushEmail.synchMinutesStart) {
                    case 0:
                        startMinuteChoice.setSelectedIndex(0, true);
                        break;
                    case 15:
                        startMinuteChoice.setSelectedIndex(1, true);
                        break;
                    case 30:
                        startMinuteChoice.setSelectedIndex(2, true);
                        break;
                    case 45:
                        startMinuteChoice.setSelectedIndex(3, true);
                        break;
                    default:
                        startMinuteChoice.setSelectedIndex(0, true);
                        break;
                }
                //End values
                //24 hours Format
                if (PushEmail.synchHourEnd >= 13) {
                    // The same 24-to-12-hour mapping as for the start. For example, 18 gives index
                    // 5 (label "6") with PM, and 23 gives index 10 with PM.
                    selectedIndex = (PushEmail.synchHourEnd - 12) - 1;
                    endAmPmChoice.setSelectedIndex(1, true);
                } else {
                    if (PushEmail.synchHourEnd == 12) {
                        selectedIndex = PushEmail.synchHourEnd - 1;
                        endAmPmChoice.setSelectedIndex(1, true);
                    } else {
                        if (PushEmail.synchHourEnd == 0) {
                            selectedIndex = 11;
                            endAmPmChoice.setSelectedIndex(0, true);
                        } else {
                            selectedIndex = PushEmail.synchHourEnd - 1;
                            endAmPmChoice.setSelectedIndex(0, true);
                        }
                    }
                }
                endHourChoice.setSelectedIndex(selectedIndex, true);
                // As for the start, a minute value that is not a quarter hour falls back to ":00".
                switch (PushEmail.synchMinutesEnd) {
                    case 0:
                        endMinuteChoice.setSelectedIndex(0, true);
                        break;
                    case 15:
                        endMinuteChoice.setSelectedIndex(1, true);
                        break;
                    case 30:
                        endMinuteChoice.setSelectedIndex(2, true);
                        break;
                    case 45:
                        endMinuteChoice.setSelectedIndex(3, true);
                        break;
                    default:
                        endMinuteChoice.setSelectedIndex(0, true);
                        break;
                }
                break;
        }
        // The enabled state of all eight time items follows the hours mode, so they are editable
        // only in personalized mode.
        if (hoursChoice.getSelectedIndex() == 2) {
            startLabel.setEnabled(true);
            startHourChoice.setEnabled(true);
            startMinuteChoice.setEnabled(true);
            startAmPmChoice.setEnabled(true);
            endLabel.setEnabled(true);
            endHourChoice.setEnabled(true);
            endMinuteChoice.setEnabled(true);
            endAmPmChoice.setEnabled(true);
        } else {
            startLabel.setEnabled(false);
            startHourChoice.setEnabled(false);
            startMinuteChoice.setEnabled(false);
            startAmPmChoice.setEnabled(false);
            endLabel.setEnabled(false);
            endHourChoice.setEnabled(false);
            endMinuteChoice.setEnabled(false);
            endAmPmChoice.setEnabled(false);
        }
        // The time items are added whether or not they are enabled, so the form layout is the same
        // in every mode.
        addItem(hoursChoice);
        addItem(startLabel);
        addItem(startHourChoice);
        addItem(startMinuteChoice);
        addItem(startAmPmChoice);
        addItem(endLabel);
        addItem(endHourChoice);
        addItem(endMinuteChoice);
        addItem(endAmPmChoice);
    }

    /**
     * Reads the hour, minute and AM/PM choices as 24-hour values. With "temp" they are stored in the
     * temp fields, otherwise in PushEmail's synchronization start and end settings.
     */
    private void readTimeChoices(String whichValues) {
        // The hour comes from parsing the selected element's label, so it is always in 1..12.
        int startHour = Integer.parseInt(((ChoiceElement) (startHourChoice.getItem(startHourChoice.getSelectedIndex()))).getText());
        int endHour = Integer.parseInt(((ChoiceElement) (endHourChoice.getItem(endHourChoice.getSelectedIndex()))).getText());
        int startMinute = 0;
        int endMinute = 0;
        int savedStartHours = 0;
        int savedEndHours = 0;
        //24 hours Format
        if (((ChoiceElement) (startAmPmChoice.getItem(startAmPmChoice.getSelectedIndex()))).getText().equals("PM") && startHour != 12) {
            savedStartHours = startHour + 12;
        } else {
            if (((ChoiceElement) (startAmPmChoice.getItem(startAmPmChoice.getSelectedIndex()))).getText().equals("AM") && startHour == 12) {
                savedStartHours = 0;
            } else {
                savedStartHours = startHour;
            }
        }

        //Store start minutes
        switch (startMinuteChoice.getSelectedIndex()) {
            // Minute choice index i maps to 15 * i, that is 0, 15, 30 or 45. An unexpected index
            // falls back to 0.
            case 0:
                startMinute = 0;
                break;
            case 1:
                startMinute = 15;
                break;
            case 2:
                startMinute = 30;
                break;
            case 3:
                startMinute = 45;
                break;
            default:
                startMinute = 0;
                break;
        }
        //24 hours Format
        if (((ChoiceElement) (endAmPmChoice.getItem(endAmPmChoice.getSelectedIndex()))).getText().equals("PM") && endHour != 12) {
            savedEndHours = endHour + 12;
        } else {
            if (((ChoiceElement) (endAmPmChoice.getItem(endAmPmChoice.getSelectedIndex()))).getText().equals("AM") && endHour == 12) {
                savedEndHours = 0;
            } else {
                savedEndHours = endHour;
            }
        }

        //Store end minutes
        switch (endMinuteChoice.getSelectedIndex()) {
            case 0:
                endMinute = 0;
                break;
            case 1:
                endMinute = 15;
                break;
            case 2:
                endMinute = 30;
                break;
            case 3:
                endMinute = 45;
                break;
            default:
                endMinute = 0;
                break;
        }
        // Only the exact string "temp" targets the temp fields. Any other argument, such as
        // "other" from saveSettings, overwrites PushEmail's start and end settings.
        if (whichValues.equals("temp")) {
            tempStartHour = savedStartHours;
            tempStartMinute = startMinute;
            tempEndHour = savedEndHours;
            tempEndMinute = endMinute;
        } else {
            PushEmail.synchHourStart = savedStartHours;
            PushEmail.synchMinutesStart = startMinute;
            PushEmail.synchHourEnd = savedEndHours;
            PushEmail.synchMinutesEnd = endMinute;
        }
    }

    /**
     * Writes the interval, days and hours choices into PushEmail in that order. It then compares
     * the new interval with savedInterval to adjust the connect and disconnect timers, and
     * compares days and times with the saved copy to connect or disconnect against the new
     * schedule. Finally it marks the save task dirty and starts a "saveOptions" task. Callers
     * validate the time range first, as commandAction does.
     */
    private void saveSettings() {
        //1.- Save Interval: 0 = as soon as possible, otherwise 5, 15, 30 (minutes) or 1, 4, 12, 24, 48 (hours)
        switch (intervalChoice.getSelectedIndex()) {
            case 0:
                PushEmail.synchInterval = 0;
                break;
            case 1:
                // Minutes and hours share one int, so 1 means one hour. It is distinct from 0,
                // which means as soon as possible.
                switch (intervalDetailChoice.getSelectedIndex()) {
                    case 0:
                        PushEmail.synchInterval = 5;
                        break;
                    case 1:
                        PushEmail.synchInterval = 15;
                        break;
                    case 2:
                        PushEmail.synchInterval = 30;
                        break;
                    case 3:
                        PushEmail.synchInterval = 1;
                        break;
                    case 4:
                        PushEmail.synchInterval = 4;
                        break;
                    case 5:
                        PushEmail.synchInterval = 12;
                        break;
                    case 6:
                        PushEmail.synchInterval = 24;
                        break;
                    case 7:
                        PushEmail.synchInterval = 48;
                        break;
                    default:
                        PushEmail.synchInterval = 0;
                        break;
                }
                break;
            default:
                PushEmail.synchInterval = 0;
                break;
        }
        //2.- Save Days selection
        switch (daysChoice.getSelectedIndex()) {
            //0)On weekdays
            case 0:
                // On weekdays clears Sunday (0) and Saturday (6) and sets Monday through Friday (1
                // to 5).
                PushEmail.synchDays = 0;
                PushEmail.daysOfWeek[0] = false;
                PushEmail.daysOfWeek[6] = false;
                for(int i = 1; i < 6; i++){
                    PushEmail.daysOfWeek[i] = true;
                }
                break;
            //1)Every day
            case 1:
                PushEmail.synchDays = 1;
                for(int i = 0; i < 7; i++){
                    PushEmail.daysOfWeek[i] = true;
                }
                break;
            //2)Personalized
            case 2:
                PushEmail.synchDays = 2;
                // In personalized mode the checklist's flags are copied straight into
                // PushEmail.daysOfWeek.
                weekdaysChoice.getSelectedFlags(PushEmail.daysOfWeek);
                break;
        }
        //3.- Save Hour selection
        switch (hoursChoice.getSelectedIndex()) {
            //0) From 8 a.m through 6 p.m.
            case 0:
                PushEmail.synchTime = 0;
                PushEmail.synchHourStart =8;
                PushEmail.synchMinutesStart = 0;
                PushEmail.synchHourEnd = 18;
                PushEmail.synchMinutesEnd = 0;
                break;
            //1)All day
            case 1:
                PushEmail.synchTime = 1;
                PushEmail.synchHourStart =0;
                PushEmail.synchMinutesStart = 0;
                PushEmail.synchHourEnd = 23;
                PushEmail.synchMinutesEnd = 59;
                break;
            //2)Personalized
            case 2:
                PushEmail.synchTime = 2;
                // Personalized hours come from the form's start and end choices.
                readTimeChoices("other");
                break;
        }


        // Runs only when the interval changed. It reschedules synchronization, then picks one
        // timer action from the current timer and request state.
        if (PushEmail.synchInterval != savedInterval) {
            PushEmail.scheduleSynch();
            if (PushEmail.synchInterval == 0) {
                // When switching to as soon as possible: a running disconnect timer with a pending
                // disconnect request gets a connect timer with a 30000 ms delay and status 3. A
                // running disconnect timer without a request is reset with status 1. Otherwise a
                // connect timer starts at once, unless a connect is already requested.
                if (PushEmail.globalTask.isTimerActive(TimeoutMonitor.disconnectTimerKey) && TimeoutMonitor.disconnectRequested){
                    PushEmail.globalTask.startTimer(TimeoutMonitor.connectTimerKey, 30000, 30000);
                    PushEmail.connectionStatus = 3;
                    PushEmail.mainForm.refreshScreen();
                }
                else{
                    if (PushEmail.globalTask.isTimerActive(TimeoutMonitor.disconnectTimerKey) && TimeoutMonitor.disconnectRequested == false){
                        TimeoutMonitor.disconnectRequested = false;
                        PushEmail.connectionStatus = 1;
                        PushEmail.mainForm.refreshScreen();
                        PushEmail.globalTask.resetTimer(TimeoutMonitor.disconnectTimerKey);
                    }
                    else{
                        if (TimeoutMonitor.connectRequested == false) {
                            PushEmail.globalTask.startTimer(TimeoutMonitor.connectTimerKey, 0, 30000);
                            PushEmail.connectionStatus = 3;
                            PushEmail.mainForm.refreshScreen();
                        }
                    }
                }

            } else {
                // The mirror case for switching to a timed interval. A running connect timer with
                // a pending connect request gets a disconnect timer after 30000 ms. A running
                // connect timer without a request is reset. Otherwise, unless a disconnect is
                // already requested, the code flags a manual disconnection and disconnects at
                // once. Every branch that acts sets status 0.
                if (PushEmail.globalTask.isTimerActive(TimeoutMonitor.connectTimerKey) && TimeoutMonitor.connectRequested) {
                    PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 30000, 30000);
                    PushEmail.connectionStatus = 0;
                    PushEmail.mainForm.refreshScreen();
                }
                else{
                    if (PushEmail.globalTask.isTimerActive(TimeoutMonitor.connectTimerKey) && TimeoutMonitor.connectRequested == false){
                        TimeoutMonitor.connectRequested = false;
                        PushEmail.connectionStatus = 0;
                        PushEmail.mainForm.refreshScreen();
                        PushEmail.globalTask.resetTimer(TimeoutMonitor.connectTimerKey);
                    }
                    else{
                        if (TimeoutMonitor.disconnectRequested == false) {

                            PushEmail.manualDisconnection = true;
                            PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0, 30000);
                            PushEmail.connectionStatus = 0;
                            PushEmail.mainForm.refreshScreen();
                        }
                    }
                }
            }
        }
        // Detects whether any day flag changed. Together with the four time comparisons below,
        // this decides whether the current moment must be checked against the new schedule.
        boolean hasBeenOnLoop = false;
        for(int i = 0; i < savedDaysOfWeek.length; i++){
            if(savedDaysOfWeek[i] != PushEmail.daysOfWeek[i]){
                hasBeenOnLoop = true;
                break;
            }
        }
        if(hasBeenOnLoop || savedStartHour != PushEmail.synchHourStart || savedStartMinute != PushEmail.synchMinutesStart || savedEndHour != PushEmail.synchHourEnd || savedEndMinute != PushEmail.synchMinutesEnd ){
            // if inside scheduling
            Calendar now = Calendar.getInstance();
            // True when today's flag is set (DAY_OF_WEEK 1, Sunday, reads index 0) and the current
            // time lies from the start to the end, inclusive to the minute. With 8:00 to 18:00,
            // 18:00 is inside and 18:01 is outside. The range does not wrap past midnight.
            if (PushEmail.daysOfWeek[now.get(Calendar.DAY_OF_WEEK) - 1] && ((now.get(Calendar.HOUR_OF_DAY) > PushEmail.synchHourStart || (now.get(Calendar.HOUR_OF_DAY) == PushEmail.synchHourStart && now.get(Calendar.MINUTE) >= PushEmail.synchMinutesStart)) && ((now.get(Calendar.HOUR_OF_DAY) < PushEmail.synchHourEnd || (now.get(Calendar.HOUR_OF_DAY) == PushEmail.synchHourEnd && now.get(Calendar.MINUTE) <= PushEmail.synchMinutesEnd))))) {
                // Inside the window with the as-soon-as-possible interval, a connection starts at
                // once before the synchronization is rescheduled.
                if(PushEmail.synchInterval == 0){
                    PushEmail.globalTask.startTimer(TimeoutMonitor.connectTimerKey, 0, 30000);
                    PushEmail.connectionStatus = 3;
                    PushEmail.mainForm.refreshScreen();
                }
                PushEmail.scheduleSynch();
            }
            else{
                // Outside the window, the code flags a manual disconnection, disconnects at once
                // and schedules the next connection.
                PushEmail.manualDisconnection = true;
                PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0, 30000);
                PushEmail.connectionStatus = 0;
                PushEmail.mainForm.refreshScreen();
                PushEmail.scheduleNextConnection();
            }
        }

        // Persists the changed settings through the save task and the named "saveOptions" task.
        PushEmail.pushEmail.saveTask.setDirty(true);
        new NamedActionTask("saveOptions").start();
    }

    public void commandAction(AppCommand command, DisplayableView displayable) {
        if (command == MenuCommands.cancelNavCommand) {
            // Cancel returns to a new options form without touching PushEmail.
            PushEmail.display.setCurrent(new OptionsForm(" Options"));
        } else if (command == MenuCommands.saveCommand) {
            // Validation works on the temp fields, so a rejected range leaves PushEmail unchanged.
            readTimeChoices("temp");
            // Accepts when the start hour is before the end hour, or the hours are equal and the
            // start minute is not after the end minute. For example, 9:30 to 9:15 is rejected and
            // 9:15 to 9:15 is accepted.
            if (tempStartHour <= tempEndHour && (tempStartHour != tempEndHour || tempStartMinute <= tempEndMinute)) {
                //Passed validations
                saveSettings();
                PushEmail.showOptionsSavedAlert();
                PushEmail.pushEmail.saveTask.setDirty(true);
            } else {
                showError(" The synchronization's begin time\nmust not be greater than the end time");
            }
        } else if (command == MenuCommands.backToMenuCommand) {
            PushEmail.display.setCurrent(this);
        } else if (command == MenuCommands.helpItem) {
            MessageListScreen.openHelp();
        }
    }

    /**
     * Each branch changes enabled states only when they differ from the wanted state. Selection
     * changes that keep the same mode do nothing.
     */
    public void itemStateChanged(Component item) {
        if (item == intervalChoice) {
            if (intervalChoice.getSelectedIndex() == 0 && intervalDetailChoice.isEnabled()) {
                intervalDetailChoice.setEnabled(false);
            } else {
                if (intervalChoice.getSelectedIndex() == 1 && !intervalDetailChoice.isEnabled()) {
                    intervalDetailChoice.setEnabled(true);
                }
            }
        } else if (item == hoursChoice) {
            // The three start choices' enabled state stands in for all eight time items, which are
            // always toggled together.
            if (hoursChoice.getSelectedIndex() != 2 && (startHourChoice.isEnabled() && startMinuteChoice.isEnabled() && startAmPmChoice.isEnabled())) {
                startLabel.setEnabled(false);
                startHourChoice.setEnabled(false);
                startMinuteChoice.setEnabled(false);
                startAmPmChoice.setEnabled(false);
                endLabel.setEnabled(false);
                endHourChoice.setEnabled(false);
                endMinuteChoice.setEnabled(false);
                endAmPmChoice.setEnabled(false);
            } else {
                if (hoursChoice.getSelectedIndex() == 2 && (!startHourChoice.isEnabled() && !startMinuteChoice.isEnabled() && !startAmPmChoice.isEnabled())) {
                    startLabel.setEnabled(true);
                    startHourChoice.setEnabled(true);
                    startMinuteChoice.setEnabled(true);
                    startAmPmChoice.setEnabled(true);
                    endLabel.setEnabled(true);
                    endHourChoice.setEnabled(true);
                    endMinuteChoice.setEnabled(true);
                    endAmPmChoice.setEnabled(true);
                }
            }
        } else if(item == daysChoice){
            if(daysChoice.getSelectedIndex() == 2 && !weekdaysChoice.isEnabled()){
                // Reloads the stored flags when the checklist is enabled, so it shows PushEmail's
                // current days rather than earlier unsaved edits.
                weekdaysChoice.setSelectedFlags(PushEmail.daysOfWeek);
                weekdaysChoice.setEnabled(true);
            }
            else if(daysChoice.getSelectedIndex() != 2 && weekdaysChoice.isEnabled()){
                weekdaysChoice.setEnabled(false);
            }
        }
    }

    public void showError(String error_message) {
        // The back command and this form as listener send the user back here through
        // commandAction.
        Alert errorAlert = new Alert(" Error connecting", error_message, null, AlertType.ERROR, Resources.alertStyle);
        errorAlert.addCommand(MenuCommands.backToMenuCommand);
        errorAlert.setListener(this);
        PushEmail.display.setCurrent(errorAlert);
    }
}
