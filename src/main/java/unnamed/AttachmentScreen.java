/*
 * Lists a message's attachments and lets the user open, page through or save the selected one. The
 * constructor turns the attachment table into list rows and records each row's key in
 * attachmentIds, so a row index always maps back to its table entry. Menu commands start the work:
 * opening goes through a prompt, and fetching runs in NamedActionTask threads that call back into
 * openAttachment, showAttachment, downloadAttachment or downloadPage. Those methods share the
 * downloading, saveRequested and saveName flags with the cancel command. A result is shown only if
 * downloading is still set, so a cancelled fetch never replaces the screen the user went back to.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;

import org.torsatix.main.PushEmail;
import org.torsatix.model.MailNotFoundException;

public class AttachmentScreen extends ListScreen implements CommandListener {

    /**
     * Screen that backToMenuCommand returns to.
     */
    MessageScreen previousForm;
    private Alert downloadAlert;
    private Gauge progressGauge;
    /**
     * Maps an attachment key to that attachment's own Hashtable, read here through the keys
     * "name", "size", "data", "tipo" and "isNew". The constructor replaces this empty default with
     * the table it is given.
     */
    private Hashtable attachmentInfo = new Hashtable();
    private Hashtable response = new Hashtable();
    private byte[] attachmentData = null;
    /**
     * Used up by the constructor's loop; it is not read again after construction.
     */
    private Enumeration attachmentKeys;
    /**
     * Holds the key for each list row in row order, so elementAt(getSelectedIndex()) gives the
     * selected row's key.
     */
    private Vector attachmentIds = new Vector();
    /**
     * Set by showDownloadDialog and cleared on completion or by cancelDialogCommand; the fetch
     * methods return early or drop their result depending on it.
     */
    private boolean downloading = false;
    /**
     * Set together with saveName by saveAs; downloadAttachment then writes the fetched bytes to
     * saveName instead of showing them.
     */
    private boolean saveRequested = false;
    private String saveName = "";
    /**
     * The screen that was current when the download alert went up; cancel and a failed save return
     * to it.
     */
    private DisplayableView previousScreen = null;
    /**
     * The screen that was current when the " Open File" prompt went up; a cancel on that prompt
     * returns to it.
     */
    private DisplayableView openPromptReturn = null;
    /**
     * Static, so each constructor call sets it for every instance.
     */
    private static boolean viewMode = false;
    /**
     * Page number that openAttachment asks downloadPage for; it starts at 1.
     */
    public int currentPage = 1;

    public AttachmentScreen(String title, MessageScreen previousForm, Hashtable AttachmentInfo, boolean ViewMode) {

        this(title, previousForm, AttachmentInfo, ViewMode,
                Resources.screenStyle);
    }

    public AttachmentScreen(String title, MessageScreen previousForm, Hashtable AttachmentInfo, boolean ViewMode, FormStyle style) {

        super(title, Choice.IMPLICIT, style);

        this.previousForm = previousForm;

        attachmentInfo = AttachmentInfo;
        // Hashtable key order is unspecified, so rows appear in whatever order this enumeration
        // gives.
        attachmentKeys = attachmentInfo.keys();
        viewMode = ViewMode;
        // All three loops below build the rows the same way; only the key enumeration they walk is
        // shared.
        if (viewMode) {
            if (PushEmail.socketStatus != 0) {
                for (Enumeration e = attachmentKeys; e.hasMoreElements();) {
                    String k = (String) e.nextElement();
                    String attachmentName = (String) ((Hashtable) attachmentInfo.get(k)).get("name");
                    String attachmentSize = "N/A";
                    // A "size" value is shown as given; otherwise the size is taken from the local
                    // "data" bytes; with neither, no suffix is added.
                    if (((Hashtable) attachmentInfo.get(k)).get("size") != null) {
                        attachmentSize = " (" + ((Hashtable) attachmentInfo.get(k)).get("size") + ")";
                    } else if (((Hashtable) attachmentInfo.get(k)).get("data") != null) {
                        // Integer division by 1024: 3000 bytes gives " (2 KB)", and anything under
                        // 1024 bytes gives " (0 KB)".
                        attachmentSize = " (" + ((byte[]) ((Hashtable) attachmentInfo.get(k)).get("data")).length / 1024 + " KB)";
                    } else {
                        attachmentSize = "";
                    }
                    // The row and its key are added in the same iteration, which keeps row i and
                    // attachmentIds element i together.
                    append(attachmentName + attachmentSize, null, Resources.listItemStyle);
                    attachmentIds.addElement(k);
                }
            } else {
                for (Enumeration e = attachmentKeys; e.hasMoreElements();) {
                    String k = (String) e.nextElement();
                    String attachmentName = (String) ((Hashtable) attachmentInfo.get(k)).get("name");
                    String attachmentSize = "N/A";
                    if (((Hashtable) attachmentInfo.get(k)).get("size") != null) {
                        attachmentSize = " (" + ((Hashtable) attachmentInfo.get(k)).get("size") + ")";
                    } else if (((Hashtable) attachmentInfo.get(k)).get("data") != null) {
                        attachmentSize = " (" + ((byte[]) ((Hashtable) attachmentInfo.get(k)).get("data")).length / 1024 + " KB)";
                    } else {
                        attachmentSize = "";
                    }
                    append(attachmentName + attachmentSize, null, Resources.listItemStyle);
                    attachmentIds.addElement(k);
                }

            }
        } else {
            for (Enumeration e = attachmentKeys; e.hasMoreElements();) {
                String k = (String) e.nextElement();
                String attachmentName = (String) ((Hashtable) attachmentInfo.get(k)).get("name");
                String attachmentSize = "N/A";
                if (((Hashtable) attachmentInfo.get(k)).get("size") != null) {
                    attachmentSize = " (" + ((Hashtable) attachmentInfo.get(k)).get("size") + ")";
                } else if (((Hashtable) attachmentInfo.get(k)).get("data") != null) {
                    attachmentSize = " (" + ((byte[]) ((Hashtable) attachmentInfo.get(k)).get("data")).length / 1024 + " KB)";
                } else {
                    attachmentSize = "";
                }
                append(attachmentName + attachmentSize, null, Resources.listItemStyle);
                attachmentIds.addElement(k);
            }
        }

        // Adds this screen's menu commands; the listener set next receives them.
        MenuCommands.buildFileMenu(this);
        this.setCommandListener(this);

    }

    /**
     * Chooses how to fetch the selected attachment from its "tipo" value. Both fetch paths raise
     * the download alert first, because the fetch methods act only while downloading is set.
     */
    public void openAttachment() {

        // The key is read before the busy check, so an empty selection fails here even while a
        // download is running.
        String attachmentId = (String) attachmentIds.elementAt(getSelectedIndex());

        if (downloading) {
            return;
        }

        // Images and pending saves fetch the whole attachment; documents are fetched page by page
        if (isImage(attachmentId) || (!isImage(attachmentId) && saveRequested)) {
            // The condition reduces to isImage or saveRequested, so a pending save takes the
            // whole-file path whatever the type.
            showDownloadDialog();
            downloadAttachment();
        } else if (isTextDocument(attachmentId)) {
            showDownloadDialog();
            downloadPage(currentPage);
        } else {
            // Reached for types that are neither image nor document when no save is pending.
            Alert errorAlert = new Alert(
                    " Error",
                    "Unable to open this attachment.",
                    null,
                    AlertType.DEFAULT,
                    Resources.errorAlertStyle);

            PushEmail.display.setCurrent(errorAlert);
        }
    }

    /**
     * Fetches the selected attachment through mergeMailHeaders and opens a viewer. Images use the
     * bytes already held in the attachment's own table; other types use the page bytes and page
     * counts from the response.
     */
    public void showAttachment() {

        if (downloading) {
            return;
        }

        showDownloadDialog();

        Hashtable info = null;
        String id = (String) attachmentIds.elementAt(getSelectedIndex());

        // An id of null or "-1", or one missing from the table, means the row has to be found by
        // its caption instead.
        if (id == null || id.equals("-1") || !attachmentInfo.containsKey(id)) {
            // Fall back to the item caption without its " (n KB)" size suffix
            String selectedItemCaption = ((LabelItem) this.getSelectedItem()).getText();
            // For "Report (12 KB)" the suffix is found, '(' is at index 7, and substring(0, 6)
            // gives "Report", dropping the space as well.
            int sizeSuffixIndex = selectedItemCaption.indexOf(" KB)");
            if (sizeSuffixIndex != -1) {
                int wordPosition = selectedItemCaption.lastIndexOf('(');
                if (wordPosition != -1) {
                    selectedItemCaption = selectedItemCaption.substring(0, wordPosition - 1);
                }
            }
            // The stripped caption is used as a table key; if no entry has that key, info is null.
            info = (Hashtable) attachmentInfo.get(selectedItemCaption);
        } else {
            info = (Hashtable) attachmentInfo.get(id);
        }

        try {
            // The response is read through "isAllowed", "isImage", "currentPage", "totalPages" and
            // "data".
            Hashtable attachmentResponse = PushEmail.pushEmail.server.mergeMailHeaders(info, 1);

            if (attachmentResponse.get("isAllowed") != null
                    && attachmentResponse.get("isAllowed").equals("true")) {
                AttachmentViewer viewer = null;

                if (attachmentResponse.get("isImage") != null
                        && attachmentResponse.get("isImage").equals("true")) {
                    // The image viewer takes "data" from info, not from the response.
                    viewer = new AttachmentViewer(
                            ((LabelItem) this.getSelectedItem()).getText(),
                            (byte[]) info.get("data"),
                            this);
                } else {

                    int currentPage = ((Integer) attachmentResponse.get("currentPage"));
                    int TotalPages = ((Integer) attachmentResponse.get("totalPages"));
                    String Page = "";

                    // The suffix is left out only for page 1 of 1; page 2 of 5 gives " (2 / 5)".
                    if (currentPage != TotalPages || TotalPages != 1) {
                        Page += " (" + currentPage + " / " + TotalPages + ")";
                    }


                    viewer = new AttachmentViewer(
                            ((LabelItem) this.getSelectedItem()).getText() + Page,
                            (byte[]) attachmentResponse.get("data"),
                            2,
                            currentPage,
                            TotalPages,
                            this);
                }

                // If cancel cleared downloading in the meantime, the viewer is built but never
                // shown.
                if (downloading) {
                    PushEmail.display.setCurrent(viewer);
                    downloading = false;
                }

            } else {

                // Cleared here whether or not the user had already cancelled.
                downloading = false;
                Alert errorAlert = new Alert(
                        " Error",
                        "Unable to open this attachment.",
                        null,
                        AlertType.DEFAULT,
                        Resources.errorAlertStyle);

                PushEmail.display.setCurrent(errorAlert);
            }
        } catch (MailNotFoundException mne) {

            // The not-found alert appears only if the download was not cancelled.
            if (downloading) {
                downloading = false;
                PushEmail.pushEmail.showMailNotFoundErrorAlert(0, mne.getMailId());
            }

            // Drops the response reference before the collection is requested.
            response = null;
            System.gc();
        } catch (PushException pe) {
            // downloading stays set here, so later open calls return early until the user presses
            // cancel on this alert, which clears it.
            if (downloading) {

                downloadAlert = new Alert(
                        " Download",
                        " Failed to download.\nData services unavailable,\nPlease try again later. For more information click on the Help option of the Menu.",
                        null,
                        AlertType.DEFAULT,
                        Resources.alertStyle);

                downloadAlert.addCommand(MenuCommands.cancelDialogCommand);
                downloadAlert.setCommandListener(this);
                PushEmail.display.setCurrent(downloadAlert);
            }

            response = null;
            System.gc();
        } catch (OutOfMemoryError OutMemEx) {
            // Unlike the other failures, this alert is shown even after a cancel.
            downloadAlert = new Alert(
                    " Download",
                    " Failed to download.\nImage too big. For more information click on the Help option of the Menu.",
                    null,
                    AlertType.DEFAULT,
                    Resources.alertStyle);

            downloadAlert.addCommand(MenuCommands.cancelDialogCommand);
            downloadAlert.setCommandListener(this);
            PushEmail.display.setCurrent(downloadAlert);

            response = null;
            System.gc();

        }

    }

    /**
     * Marks a download as running and shows an alert with a cancel command and a running gauge.
     */
    private void showDownloadDialog() {
        downloading = true;
        // Must be read before setCurrent below; otherwise it would record the alert itself.
        previousScreen = PushEmail.display.getCurrent();

        downloadAlert = new Alert(
                " Download",
                " Processing, please wait...",
                null,
                AlertType.DEFAULT,
                Resources.alertStyle);

        downloadAlert.addCommand(MenuCommands.cancelDialogCommand);
        // An indefinite, continuously running gauge, since no progress amount is known.
        progressGauge = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, Resources.gaugeStyle);
        downloadAlert.setIndicator(progressGauge);
        downloadAlert.setCommandListener(this);
        PushEmail.display.setCurrent(downloadAlert);
    }

    /**
     * True for "tipo" equal to "img" or "imgrgb", or containing "image/"; false for null, "-1" or
     * unknown keys.
     */
    private boolean isImage(String attachmentId) {
        if (attachmentId != null && !attachmentId.equals("-1") && attachmentInfo.containsKey(attachmentId)) {
            String type = (String) ((Hashtable) attachmentInfo.get(attachmentId)).get("tipo");
            // Containment matching, so "image/png" and "image/jpeg" both count.
            return (type.equals("img") || type.equals("imgrgb") || type.indexOf("image/") != -1);
        } else {
            return false;
        }
    }

    /**
     * True when "tipo" contains one of the listed text, PDF, XML or spreadsheet and
     * word-processing MIME types; parameters such as "text/plain; charset=utf-8" still match.
     */
    private boolean isTextDocument(String attachmentId) {
        if (attachmentId != null && !attachmentId.equals("-1") && attachmentInfo.containsKey(attachmentId)) {
            String type = (String) ((Hashtable) attachmentInfo.get(attachmentId)).get("tipo");
            return (type.indexOf("text/") != -1
                    || type.indexOf("application/pdf") != -1
                    || type.indexOf("application/xml") != -1
                    || type.indexOf("application/excel") != -1
                    || type.indexOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document") != -1
                    || type.indexOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") != -1
                    || type.indexOf("application/vnd.ms-excel") != -1);
        } else {
            return false;
        }
    }

    /**
     * Fetches the whole selected attachment with getMailProperties. It then saves it, or opens it
     * in a viewer chosen by type.
     */
    public void downloadAttachment() {
        int selectedIndex = this.getSelectedIndex();
        String id = (String) attachmentIds.elementAt(selectedIndex);


        String attachmentName = getAttachmentName(id);

        if (attachmentName == null || attachmentName.trim().equals("")) {
            // Falls back to the row label when the table has no usable name.
            attachmentName = getItemLabel(selectedIndex);
        }

        try {
            // id must be a decimal string, or Integer.valueOf throws NumberFormatException, which
            // none of the catches below handle.
            response = PushEmail.pushEmail.server.getMailProperties(Integer.valueOf(id), PushEmail.identifier);
            attachmentData = (byte[]) response.get("data");

            if (downloading) {

                // A pending save takes precedence, so an image fetched for saving is written out
                // and not displayed.
                if (saveRequested) {
                    saveToFile(saveName, attachmentData);
                } else if (isImage(id)) {
                    PushEmail.display.setCurrent(new AttachmentViewer(
                            attachmentName,
                            attachmentData,
                            1,
                            this));
                } else if (isTextDocument(id)) {
                    PushEmail.display.setCurrent(new AttachmentViewer(
                            attachmentName,
                            attachmentData,
                            2,
                            this));
                }
                // Both flags are cleared only when the result was used; after a cancel,
                // cancelDialogCommand has already cleared them.
                downloading = false;
                saveRequested = false;
            }

            // Drops the response table, which holds the file bytes, before asking for a
            // collection.
            response = null;
            System.gc();

        } catch (MailNotFoundException mne) {

            if (downloading) {
                downloading = false;
                PushEmail.pushEmail.showMailNotFoundErrorAlert(0, mne.getMailId());
            }

            response = null;
            System.gc();
        } catch (PushException pe) {

            if (downloading) {
                downloadAlert = new Alert(
                        " Download",
                        " Failed to download.\nData services unavailable,\nPlease try again later. For more information click on the Help option of the Menu.",
                        null,
                        AlertType.DEFAULT,
                        Resources.alertStyle);

                downloadAlert.addCommand(MenuCommands.cancelDialogCommand);
                downloadAlert.setCommandListener(this);
                PushEmail.display.setCurrent(downloadAlert);
            }
            response = null;
            System.gc();
        } catch (OutOfMemoryError OutMemEx) {
            downloadAlert = new Alert(
                    " Download",
                    " Failed to download.\nImage too big. For more information click on the Help option of the Menu.",
                    null,
                    AlertType.DEFAULT,
                    Resources.alertStyle);

            downloadAlert.addCommand(MenuCommands.cancelDialogCommand);
            downloadAlert.setCommandListener(this);
            PushEmail.display.setCurrent(downloadAlert);

            response = null;
            System.gc();
        }


    }

    /**
     * Fetches one page of a document with getMailHeaders and shows it in a viewer titled with the
     * page position.
     */
    public void downloadPage(int PageNumber) {
        int selectedIndex = this.getSelectedIndex();
        String id = (String) attachmentIds.elementAt(selectedIndex);


        String attachmentName = getAttachmentName(id);

        if (attachmentName == null || attachmentName.trim().equals("")) {
            attachmentName = getItemLabel(selectedIndex);
        }

        try {

            // Unlike downloadAttachment, the id is passed here as an int.
            response = PushEmail.pushEmail.server.getMailHeaders(Integer.valueOf(id).intValue(), PageNumber);
            attachmentData = (byte[]) response.get("data");

            if (downloading) {

                // A missing "isAllowed" throws NullPointerException here. When it is not "true",
                // an error is shown, and downloading is cleared either way.
                if (((String) response.get("isAllowed")).equals("true")) {

                    int currentPage = ((Integer) response.get("currentPage"));
                    int TotalPages = ((Integer) response.get("totalPages"));
                    String Page = "";

                    // Same rule as in showAttachment: only page 1 of 1 has no suffix.
                    if (currentPage != TotalPages || TotalPages != 1) {
                        Page += " (" + currentPage + " / " + TotalPages + ")";
                    }


                    // Mode 2 is the same value downloadAttachment passes for text documents; this
                    // constructor also takes the page counts.
                    PushEmail.display.setCurrent(new AttachmentViewer(
                            attachmentName + Page,
                            attachmentData,
                            2,
                            currentPage,
                            TotalPages,
                            this));

                } else {
                    PushEmail.display.setCurrent(new Alert(" Error", "Unable to open this attachment.", null, AlertType.DEFAULT, Resources.errorAlertStyle));
                }

                downloading = false;
            }


            response = null;
            System.gc();

        } catch (MailNotFoundException mne) {

            if (downloading) {
                downloading = false;
                PushEmail.pushEmail.showMailNotFoundErrorAlert(0, mne.getMailId());
            }

            response = null;
            System.gc();
        } catch (PushException pe) {

            if (downloading) {
                downloadAlert = new Alert(
                        " Download",
                        " Failed to download.\nData services unavailable,\nPlease try again later. For more information click on the Help option of the Menu.",
                        null,
                        AlertType.DEFAULT,
                        Resources.alertStyle);

                downloadAlert.addCommand(MenuCommands.cancelDialogCommand);
                downloadAlert.setCommandListener(this);
                PushEmail.display.setCurrent(downloadAlert);
            }
            response = null;
            System.gc();
        } catch (OutOfMemoryError OutMemEx) {
            downloadAlert = new Alert(
                    " Download",
                    " Failed to download.\nImage too big. For more information click on the Help option of the Menu.",
                    null,
                    AlertType.DEFAULT,
                    Resources.alertStyle);

            downloadAlert.addCommand(MenuCommands.cancelDialogCommand);
            downloadAlert.setCommandListener(this);
            PushEmail.display.setCurrent(downloadAlert);

            response = null;
            System.gc();
        }

    }

    /**
     * Handles commands from the list menu and from every alert this class registers itself on.
     * Those alerts are the download, failure and " Open File" alerts.
     */
    public void commandAction(AppCommand c, DisplayableView d) {

        if (c == MenuCommands.backToMenuCommand) {
            // Returns to the message screen passed to the constructor.
            PushEmail.display.setCurrent(previousForm);
        } else if (c == ListScreen.openCommand) {
            // With feature 2 unavailable, the command does nothing.
            if (PushEmail.isFeatureAvailable(2)) {
                // Saved so a cancel on the prompt can return here; cancel tells the prompt apart
                // by its title.
                this.openPromptReturn = PushEmail.display.getCurrent();
                String attachmentName = getAttachmentName(
                        (String) attachmentIds.elementAt(getSelectedIndex()));

                if (attachmentName == null || attachmentName.trim().equals("")) {
                    // Unlike getDisplayName, this fallback keeps the size suffix, so the prompt
                    // may show "Report (12 KB)".
                    attachmentName = ((LabelItem) this.getSelectedItem()).getText();
                }

                downloadAlert = new Alert(
                        " Open File",
                        "Would you like open or download the file:\n"
                        + attachmentName + " ?",
                        null,
                        AlertType.DEFAULT,
                        Resources.alertStyle);

                // The prompt's own commands come from buildAttachmentAlertMenu and are handled in
                // this method.
                MenuCommands.buildAttachmentAlertMenu(downloadAlert);

                downloadAlert.setCommandListener(this);
                PushEmail.display.setCurrent(downloadAlert);
            }
        } else if (c == MenuCommands.cancelDialogCommand) {
            // Clearing these flags stops any running fetch from showing its result or saving.
            downloading = false;
            saveRequested = false;
            saveName = "";

            // A cancelled open prompt returns to the screen it was raised from
            if (openPromptReturn != null
                    && PushEmail.display.getCurrent().getTitle().equals(" Open File")) {
                PushEmail.display.setCurrent(openPromptReturn);
                openPromptReturn = null;
            } else {
                // Used for the download and failure alerts; previousScreen is null if
                // showDownloadDialog has not run.
                PushEmail.display.setCurrent(previousScreen);
                previousScreen = null;
            }
        } else if (c == MenuCommands.helpItem) {
            MessageListScreen.openHelp();
        } else if (c == MenuCommands.saveFileCommand) {
            // The file browser is given this screen as well as the true flag.
            if (PushEmail.isFeatureAvailable(2)) {
                PushEmail.display.setCurrent(
                        new FileBrowser("Select File ", this, true));
            }
        } else if (c == MenuCommands.openAltItem) {

            if (!PushEmail.isFeatureAvailable(2)) {
                return;
            }

            // In view mode, the row lookup matches showAttachment, including the caption fallback.
            if (viewMode) {
                Hashtable info = null;
                String id = (String) attachmentIds.elementAt(this.getSelectedIndex());

                if (id == null || id.equals("-1") || !attachmentInfo.containsKey(id)) {
                    String selectedItemCaption = ((LabelItem) this.getSelectedItem()).getText();
                    int sizeSuffixIndex = selectedItemCaption.indexOf(" KB)");
                    if (sizeSuffixIndex != -1) {
                        int wordPosition = selectedItemCaption.lastIndexOf('(');
                        if (wordPosition != -1) {
                            selectedItemCaption = selectedItemCaption.substring(0, wordPosition - 1);
                        }
                    }
                    info = (Hashtable) attachmentInfo.get(selectedItemCaption);
                } else {
                    info = (Hashtable) attachmentInfo.get(id);
                }

                // Entries marked "isNew" go to the "viewattachment" task; all other found entries
                // go to "getattachment".
                if (info != null && info.get("isNew") != null
                        && info.get("isNew").equals("true")) {
                    new NamedActionTask("viewattachment", this).start();
                } else if (info != null) {
                    new NamedActionTask("getattachment", this).start();
                } else {
                    Alert errorAlert = new Alert(
                            " Error",
                            "Unable to open this attachment.",
                            null,
                            AlertType.DEFAULT,
                            Resources.errorAlertStyle);

                    PushEmail.display.setCurrent(errorAlert);
                }
            } else {
                // Outside view mode, no lookup is done and every open goes to "getattachment".
                new NamedActionTask("getattachment", this).start();
            }
        }

    }

    /**
     * Saves the selected attachment under fileName, either at once from local bytes or later
     * through a fetch.
     */
    public void saveAs(String fileName) {
        if (viewMode) {
            Hashtable info = new Hashtable();
            String id = (String) attachmentIds.elementAt(this.getSelectedIndex());

            if (id == null || id.equals("-1") || !attachmentInfo.containsKey(id)) {
                String selectedItemCaption = ((LabelItem) this.getSelectedItem()).getText();
                int sizeSuffixIndex = selectedItemCaption.indexOf(" KB)");
                if (sizeSuffixIndex != -1) {
                    int wordPosition = selectedItemCaption.lastIndexOf('(');
                    if (wordPosition != -1) {
                        selectedItemCaption = selectedItemCaption.substring(0, wordPosition - 1);
                    }
                }
                info = (Hashtable) attachmentInfo.get(selectedItemCaption);
            } else {
                info = (Hashtable) attachmentInfo.get(id);
            }

            // New attachments already hold their data locally
            if (info != null && info.get("isNew") != null
                    && info.get("isNew").equals("true")) {
                // Written straight from the bytes in the table, with no download alert and no
                // network call.
                saveToFile(fileName, (byte[]) info.get("data"));
            } else {
                // downloadAttachment reads saveName and saveRequested when the fetch finishes.
                this.saveName = fileName;
                saveRequested = true;
                new NamedActionTask("getattachment", this).start();
            }
        } else {
            this.saveName = fileName;
            saveRequested = true;
            new NamedActionTask("getattachment", this).start();
        }
    }

    /**
     * Writes data to fileName and reports the result with FileAccess.showMessage.
     */
    private void saveToFile(String fileName, byte[] data) {
        try {
            FileAccess.saveFile(fileName, data);
            // The screen switch comes before the message, so the message appears over this list.
            PushEmail.display.setCurrent(this);

            FileAccess.showMessage("The file was saved successfully. ", false);
        } catch (Exception e) {

            // Message 0 is filled with the file name and the browser's current directory.
            String mssg = MessageFormatter.format(
                    0,
                    new String[]{fileName, FileBrowser.currentDirectory});

            // After a failure the display goes back to the screen current before the download
            // alert.
            PushEmail.display.setCurrent(previousScreen);
            FileAccess.showMessage(mssg, true);
        }
    }

    /**
     * Returns the "name" value, or null when the id is null, "-1" or not a table key.
     */
    private String getAttachmentName(String attachmentId) {
        String attachmentName = null;
        if (attachmentId != null && !attachmentId.equals("-1") && attachmentInfo.containsKey(attachmentId)) {
            attachmentName = (String) ((Hashtable) attachmentInfo.get(attachmentId)).get("name");
        }
        return attachmentName;
    }

    /**
     * Name for the selected row. It uses the table's "name" when it is not blank, otherwise the
     * row caption without its size suffix.
     */
    public String getDisplayName() {

        String fileDisplayName = getAttachmentName(
                (String) attachmentIds.elementAt(getSelectedIndex()));

        if (fileDisplayName == null || fileDisplayName.trim().equals("")) {

            // For "Report (12 KB)" the stripping below yields "Report".
            fileDisplayName = ((LabelItem) this.getSelectedItem()).getText();

            int sizeSuffixIndex = fileDisplayName.indexOf(" KB)");
            if (sizeSuffixIndex != -1) {
                int wordPosition = fileDisplayName.lastIndexOf('(');
                if (wordPosition != -1) {
                    fileDisplayName = fileDisplayName.substring(0, wordPosition - 1);
                }
            }
        }

        return fileDisplayName;
    }
}
