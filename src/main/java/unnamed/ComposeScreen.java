/*
 * Builds and drives a mail-composition form with an account choice, To, Cc, Bcc, subject and body
 * fields, and a block of attachment labels that is inserted between the subject and the message
 * label. Each constructor only seeds state (source mail, forward, reply or draft flags, prefilled
 * texts) and then calls init, which builds the items and the menu and copies the source mail's
 * attachments when forwarding or editing a draft. commandAction handles menu commands from this
 * form and from the alerts it shows. Sending and saving a draft both pass validation and then go
 * through sendMessage with a folder number. Attachments live in two shared tables that viewing,
 * renaming and removing resolve from the shown label text, and a downloading flag decides whether
 * a finished download is still shown.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.torsatix.main.PushEmail;
import org.torsatix.model.MailNotFoundException;

/**
 * Registers itself in init as its own command listener and focus listener, so its menu commands
 * reach commandAction and focus moves reach onItemChanged; most alerts it shows also report back
 * to commandAction.
 */
public class ComposeScreen extends BaseForm implements CommandListener, FocusChangeListener, AttachmentListener {

   /**
    * Holds one entry per element of PushEmail.accounts, in the same order, so its selected index
    * is used directly as an index into that vector in sendMessage.
    */
   public ChoiceGroup accountChoice;
   private TextField toField;
   private TextField ccField;
   private TextField bccField;
   private TextField subjectField;
   private LabelItem messageLabel;
   /**
    * Created disabled and carrying the write command; sendMessage stores its text with setReplyTo,
    * and the draft constructor reads it back through getReplyTo.
    */
   public TextField bodyField;
   private Alert alertScreen; 
   /**
    * The attachment label most recently created, focused or being renamed; commitRename, the
    * remove command and addAttachment act on whatever label this holds, so it must point at the
    * right one before they run.
    */
   public LabelItem attachmentItem;
   public LabelItem attachmentLabel;
   /**
    * Temporary field that takes the place of an attachment label while it is renamed; it holds the
    * name without its extension.
    */
   public TextField renameField;   
   /**
    * Label text of the attachment at the moment renaming started; the accept command uses it as
    * the lookup key into attachments.
    */
   private String renamingKey = "";
   private boolean renaming = false;
   /**
    * Maps an attachment key to a table with entries such as name, data, tipo, isNew and size. Keys
    * come from the source mail (loadAttachments) or are the file name (addAttachment). sendMessage
    * sets this to null once the message is stored.
    */
   private Hashtable attachments = new Hashtable();
   /**
    * Maps a displayed attachment name to its key in attachments; for attachments added on this
    * screen, key and name are the same string.
    */
   private Hashtable attachmentKeys = new Hashtable();
   /**
    * subjectText, bodyText and toText are seeds that initFields copies into the fields; the empty
    * string means no seed.
    */
   private String subjectText = "";
   private String bodyText = "";
   private String toText = "";
   /**
    * Length limit given to every text field on the form.
    */
   private final int maxInputLength = 1200;
   /**
    * Static, so it is shared by all instances: building another ComposeScreen changes the screen
    * that any existing instance returns to.
    */
   private static BaseForm previousScreen;
   /**
    * forward and reply are set as opposites only by the mail-and-isForward constructor; draft is
    * set only by the draft constructor. Together they decide how initFields prefills the address
    * fields and how attachments are viewed.
    */
   private boolean forward = false;
   private boolean reply = false;   
   private boolean draft = false;      
   /**
    * Chooses which text and which accept command showConfirmDialog uses; showConfirmDialog clears
    * it every time, so the discard command must set it right before each call.
    */
   private boolean leaveConfirm = false;   
   /**
    * onItemChanged compares this with the current index so that its work runs only when the focus
    * actually moves.
    */
   private int lastFocusIndex = 0;
   private MailMessage sourceMail = null;
   /**
    * Set true by showProcessingAlert; downloads show their result only while it is still true, and
    * each of their exit paths clears it.
    */
   private boolean downloading = false;
   /**
    * When the replace-attachment dialog is accepted, true opens the camera form and false opens
    * the file browser.
    */
   private boolean addPhotoMode = false;
   /**
    * Copied into the outgoing message with setArchived in sendMessage.
    */
   private boolean saveCopy = false;
   /**
    * Passed as the request mode to downloadAttachment by openAttachment.
    */
   public int viewMode = 1;
   
   /**
    * Blank message with the default form style and without the invitation text.
    */
   public ComposeScreen(MessageListScreen previous) {
      this(false,previous,Resources.formStyle);
   }
   
   public ComposeScreen(boolean isInvitation, MessageListScreen previous,FormStyle style) {
      super(null,style);      
      
      previousScreen = previous;
      
      // For an invitation the copy flag is set, and the subject and body are prefilled with the
      // invitation text naming the currently selected account. Both fields start out as the empty
      // string, so both checks pass here.
      if (isInvitation) {
         setSaveCopy(isInvitation);
      	 Account acc = (Account)PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex);
         String messageText = " "+acc.getName()+" has invited you to download MailApp for Mobile";
         if (subjectText.equals("")) {
            subjectText = messageText; messageText = null;
         }
         if (bodyText.equals("")) {
            bodyText = " I've been using MailApp and thought you might like to try it out. To download it go to: http://m.mailapp.example";   
         }      
      }   
      
      init();
   }
   
   /**
    * The To field is prefilled from the address, so focus starts on the subject field.
    */
   public ComposeScreen(MessageListScreen previous,String address) {
      super(null,Resources.formStyle);
      
      previousScreen = previous;
      toText = address;
          
      init(); 
      setFocusItem(subjectField);
   }

   public ComposeScreen(MailMessage mail,boolean isForward,BaseForm previous) {
      this(mail,isForward,previous,Resources.mailFormStyle);
   }
   
   /**
    * The subject becomes " Fw: " or " Re: " followed by mail.getAttachmentName(), and the copy
    * flag follows mail.isArchived(). For example, with the name "Lunch" and isForward false, the
    * subject reads " Re: Lunch".
    */
   public ComposeScreen(MailMessage mail,boolean isForward,BaseForm previous,FormStyle style){
      super(null,style);      
      
      previousScreen = previous;      
      sourceMail = mail;
      setSaveCopy(mail.isArchived());
           
      forward = isForward;
      reply = !isForward;      
      
      if (forward)
         subjectText = " Fw: "+mail.getAttachmentName();	  
      else
         subjectText = " Re: "+mail.getAttachmentName();	  
      
      init();
   }

   public ComposeScreen(MailMessage mail,BaseForm previous) {
      this(mail,previous,Resources.mailFormStyle);
   }
   
   /**
    * Reopens a stored draft: the subject comes from getAttachmentName and the body from
    * getReplyTo, the same getters that sendMessage fills when it saves.
    */
   public ComposeScreen(MailMessage mail,BaseForm previous,FormStyle style) {
      super(null,style);                      
          
      draft = true;            
      sourceMail = mail; 
      setSaveCopy(mail.isArchived());
      subjectText = mail.getAttachmentName();
      bodyText = mail.getReplyTo();
      previousScreen = previous;      
            
      init();      
   }
   
   public ComposeScreen(String to, BaseForm previous) {
      this(to, previous, Resources.mailFormStyle);
   }
   
   /**
    * New message addressed to the given string; forward stays false, so only the To field is
    * prefilled.
    */
   public ComposeScreen(String to, BaseForm previous, FormStyle style) {
      super(null, style);
      
      previousScreen = previous;
      forward = false;
      toText = to;
      
      init();
   }
   
   /**
    * The account choice is appended first, so the items sit at indexes 0 account, 1 To, 2 Cc, 3
    * Bcc, 4 Subject, 5 message label, 6 body. appendText and the inserts at 5 and 6 in the
    * attachment code rely on this order.
    */
   private void init() {      
      initAccountChoice();
      initFields();      
      MenuCommands.buildComposeMenu(this);
      setCommandListener(this);
      setFocusChangeListener(this);
      
      // Attachments are copied for forwards and drafts only; a reply starts with none.
      if (sourceMail != null && (isForward() || isDraft()) && sourceMail.getAttachments().size()>0)
    	  loadAttachments();
   }   
   
   private void initFields() {
	  toField = new TextField(" To:","",maxInputLength,0,Resources.textFieldStyle);
      // Without an explicit toText, a mail that is being replied to and is not a draft fills To
      // from sourceMail.getSubject(); a draft fills it from getRecipient(). A forward or an
      // explicit address uses toText.
      if (toText == "" && sourceMail != null && !isForward()) {
    	    if (isReply() && !isDraft()) 
    	       toField.setText(sourceMail.getSubject());
    	    else	
    	      toField.setText(sourceMail.getRecipient());
      } else
    	 toField.setText(toText);

      ccField = new TextField(" Cc:","",maxInputLength,0,Resources.textFieldStyle);      
      // Cc and Bcc are prefilled only when there is a source mail that is neither a forward nor a
      // reply, which is the draft case, and they are read from getSender and getBody.
      if (sourceMail != null && !isForward() && !isReply())                     
    	 ccField.setText(sourceMail.getSender());
      
      bccField = new TextField(" Bcc:","",maxInputLength,0,Resources.textFieldStyle);
      if (sourceMail != null && !isForward() && !isReply())                     
    	 bccField.setText(sourceMail.getBody());      
      
      toField.addCommand(MenuCommands.addAddressItem);
      ccField.addCommand(MenuCommands.addAddressItem);      
      bccField.addCommand(MenuCommands.addAddressItem);

      // Cc and Bcc stay hidden while both are blank; the addCcBccItem command in commandAction
      // reveals them.
      if (ccField.getText().trim().equals("") && bccField.getText().trim().equals("")) {
    	 ccField.setVisible(false);
    	 bccField.setVisible(false);
      }                    
      
      subjectField = new TextField(" Subject:","",maxInputLength,0,Resources.textFieldStyle);
      if (!subjectText.equals(""))                     
         subjectField.setText(subjectText);
      messageLabel = new LabelItem(""," Message:",Resources.labelStyle);
      
      bodyField = new TextField("",bodyText,maxInputLength,0,Resources.textFieldStyle);      
      bodyField.setInputConstraints(4);              
      bodyField.setEnabled(false);                 
      // The write command makes commandAction forward a key event to the dispatcher instead of
      // typing into the disabled field directly.
      bodyField.addCommand(MenuCommands.writeCommand);
      
      append(toField);
      append(ccField);
      append(bccField);
      append(subjectField);
      append(messageLabel);
      append(bodyField);                  
   }      
   
   /**
    * Fills the choice in the same order as PushEmail.accounts and preselects the globally selected
    * account, so a message goes from the current account unless the user picks another.
    */
   private void initAccountChoice() {
	      
      accountChoice = new ChoiceGroup("",4,Resources.choiceGroupStyle);                       
      for (int i=0;i<PushEmail.accounts.size();i++) {       
         Account acc = (Account)PushEmail.accounts.elementAt(i);
         accountChoice.append(acc.getName(), null,Resources.choiceItemStyle);
      }
      accountChoice.setSelectedIndex(PushEmail.selectedAccountIndex,true);
            
      append(accountChoice);
   }   
	      
   /**
    * Puts an " Attachment:" label at index 5, just after the subject, and inserts every copied
    * attachment at index 6, so each one pushes the previous ones down and they show in reverse
    * enumeration order. Each entry is copied key by key into a fresh table, so later renames
    * change the copy and not the source mail's table; attachmentItem ends up on the last label
    * created.
    */
   private void loadAttachments() {			
	  Enumeration auxEnum;
     
      if (sourceMail.getAttachments().size() > 0) {
         attachmentLabel = new LabelItem("", " Attachment:", Resources.attachmentLabelStyle);
         if (EventDispatch.indexOf(attachmentLabel, this) == -1) {
    	    insert(5,attachmentLabel);
         }
         auxEnum = sourceMail.getAttachments().keys();
         while (auxEnum.hasMoreElements()) {
        	 String key = (String)auxEnum.nextElement();
             Hashtable data = (Hashtable)sourceMail.getAttachments().get(key);
             Hashtable item2 = new Hashtable();
             
             if (data.get("name") != null)   
         	   item2.put("name", data.get("name"));

         	if (data.get("data") != null) 
        	  item2.put("data", data.get("data"));

             if (data.get("width") != null)   
         	   item2.put("width", data.get("width"));

         	if (data.get("height") != null) 
        	  item2.put("height", data.get("height"));         	
        	  
        	if (data.get("tipo") != null) 
               item2.put("tipo",data.get("tipo"));
        	
         	if (data.get("isNew") != null)
               item2.put("isNew",data.get("isNew"));
         	
         	if (data.get("size") != null) 
              item2.put("size",data.get("size")); 
        	  
        	attachmentItem = new LabelItem("",(String)item2.get("name"),Resources.attachmentItemStyle);
        	attachmentItem.setLayout(2);
        	attachmentItem.setDefaultCommand(MenuCommands.viewAttachmentItem);
        	insert(6,attachmentItem);
        	// Links the displayed name to the source key so that findAttachmentKey can get from a
        	// label back to its entry.
        	attachmentKeys.put((String)item2.get("name"),key);
        	attachments.put(key,item2);
        	key = null; item2 = null;
         }   
      }
   }   

   /**
    * Counts the entries whose isNew value is the string "true"; entries without isNew do not
    * count. The add-picture and add-file commands use it to allow one local attachment at a time.
    */
   public int countNewAttachments() {
      int count = 0;
      Hashtable currentAttach = null;
      
      Enumeration auxEnum = attachments.elements();
      while (auxEnum.hasMoreElements()) {
         currentAttach = (Hashtable)auxEnum.nextElement();    	  
         if (currentAttach.get("isNew") != null)
        	 if (((String)currentAttach.get("isNew")).equals("true"))
        		 count++;         
      }
      
      return count;
   }       
   
   /**
    * Shows either the leave-without-sending prompt (yesAltCommand) or the replace-attachment
    * prompt (acceptNavCommand), both with noAltCommand. The alert is a local variable, so in
    * commandAction it does not match the alertScreen field and is handled by the branches that
    * test only the command.
    */
   private void showConfirmDialog() {
      
      String message = "";
      if (leaveConfirm)
         message = " Are you sure you want to leave this screen without sending the message?";
      else
         message = " Just one local attachment is permitted.\nDo you wish to add a new one losing the one you previously entered?";

      Alert alertScreen = new Alert(" Confirm operation",message,null,AlertType.CONFIRMATION,Resources.alertStyle);
      
      if (leaveConfirm)
         alertScreen.addCommand(MenuCommands.yesAltCommand);
      else            
         alertScreen.addCommand(MenuCommands.acceptNavCommand);  
      
      // Reset here so that the next dialog defaults to the attachment prompt unless the discard
      // command sets the flag again.
      leaveConfirm = false;      
      alertScreen.addCommand(MenuCommands.noAltCommand);
      alertScreen.setCommandListener(this);
      PushEmail.display.show(alertScreen);
   }
   
   public void setSaveCopy(boolean bval) {
	   saveCopy = bval;
   }
   
   public boolean getSaveCopy() {
	   return saveCopy;
   }
   
   private void returnToPrevious() {                  
	  PushEmail.display.show(previousScreen);           
   }

   /**
    * Accept and cancel are the commands that finish or abandon a rename in commandAction.
    */
   private void addAttachmentCommands() {
      addCommand(MenuCommands.acceptCommand);
      addCommand(MenuCommands.cancelDialogCommand);
   }
   
   /**
    * Puts the attachment label back at the rename field's index with the given text, then rebuilds
    * the menu for whatever is focused. After an accept, renaming is already false, so focus
    * returns to the label; when called from onItemChanged, renaming is still true and the focus
    * the user moved to is kept.
    */
   private void commitRename(String filename) {
      int index = EventDispatch.indexOf(renameField,this);
      
      // If the rename field is not on the form, only the address commands below are re-added.
      if (index != -1) {         
         deleteItem(index);
         attachmentItem.setText(filename);
         
         insert(index,attachmentItem);
         refreshLayout();

         if (!renaming) {
            setFocusIndex(index);   
            if (getCurrentItem() == attachmentItem)
               MenuCommands.buildAttachMenu(this);
            else
               MenuCommands.buildComposeMenu(this);
         } else
            if (getCurrentItem() == attachmentItem)
               MenuCommands.buildAttachMenu(this);
            else
               MenuCommands.buildComposeMenu(this);
      }
      
      // Runs on both paths, after any menu rebuild, so the three address fields always keep their
      // add-address command.
      toField.addCommand(MenuCommands.addAddressItem);
      ccField.addCommand(MenuCommands.addAddressItem);      
      bccField.addCommand(MenuCommands.addAddressItem);
   }
   
   /**
    * Resolves the focused label to its key, then downloads it as an image or as a paged document;
    * any other type gets an error alert. Nothing happens while another download is still flagged.
    */
   public void openAttachment() {

      String theAttach = ((LabelItem)getCurrentItem()).getText().trim();
      String attachId = null;
      
      if (!downloading) {	   

    	attachId = findAttachmentKey(theAttach);
         if (isImageAttachment(attachId)) {
      	   showProcessingAlert();
           downloadImage(attachId);         
         } else if (isDocumentAttachment(attachId)) {         
      	   showProcessingAlert();
           downloadAttachment(attachId,viewMode);
         } else {
            Alert open = new Alert(" Error","Unable to open this attachment.",null,AlertType.INFO,Resources.errorAlertStyle);
            PushEmail.display.show(open);
         }
      }
   }
      
   /**
    * Asks the server through mergeMailHeaders for the focused attachment. An allowed image is
    * shown from the locally held data bytes; anything else is shown from the returned data as a
    * paged view.
    */
   public void fetchAttachment() {
	  AttachmentViewer attach;
	  String attachId = null;
	  int currentPage = -1;
	  int totalPage = -1;
	  String pages = "";
	  
      if (!downloading) {
         showProcessingAlert();
    	 attachId = findAttachmentKey(((LabelItem)getCurrentItem()).getText().trim());
         Hashtable currentAttach = (Hashtable)attachments.get(attachId);
         
         try {
            Hashtable dataAttach = PushEmail.pushEmail.server.mergeMailHeaders(currentAttach,1);
            
            if (dataAttach.get("isAllowed") != null && dataAttach.get("isAllowed").equals("true")) {
               if (dataAttach.get("isImage") != null && dataAttach.get("isImage").equals("true"))           	
            	  attach = new AttachmentViewer(((LabelItem)getCurrentItem()).getText(),(byte[])currentAttach.get("data"),this);
               else {
            	  currentPage = ((Integer)dataAttach.get("currentPage")).intValue();
            	  totalPage = ((Integer)dataAttach.get("totalPages")).intValue();
            	  pages = "";
            	  // The page suffix is left out only for page 1 of 1. For example, page 2 of 5
            	  // gives " (2 / 5)", and page 3 of 3 still gives " (3 / 3)" because the total is
            	  // not 1.
            	  if (currentPage != totalPage || totalPage != 1)
            	     pages = " ("+currentPage+" / "+totalPage+")";

            	  attach = new AttachmentViewer(((LabelItem)getCurrentItem()).getText()+pages,(byte[])dataAttach.get("data"),2,currentPage,totalPage,this);
               }
               
               // Shows the viewer only if downloading is still set from the processing alert shown
               // at the start of this method.
               if (downloading) {
            	  PushEmail.display.show(attach); 
                  downloading = false;   
               }
            } else {
               Alert alertScreen = new Alert(" Error","Unable to open this attachment.",null,AlertType.INFO,Resources.errorAlertStyle);                 
               PushEmail.display.show(alertScreen);
               downloading = false;
            }
         } catch (MailNotFoundException e) {
        	 PushEmail.pushEmail.showMailNotFoundErrorAlert(0,e.getMailId());
        	 downloading = false;
        } catch (PushException pe) {
        	alertScreen = new Alert(" Download"," Failed to download.\nData services unavailable,\n" + "Please try again later." + " For more information click on the Help option of the Menu.",null,AlertType.INFO,Resources.alertStyle);
	        alertScreen.addCommand(MenuCommands.cancelDialogCommand);
	        alertScreen.setCommandListener(this);
	        PushEmail.display.show(alertScreen);
	  		downloading = false;
      	 } catch (OutOfMemoryError e1) {
             alertScreen = new Alert(" Download"," Failed to download.\nImage too big." + " For more information click on the Help option of the Menu.",null,AlertType.INFO,Resources.alertStyle);
             alertScreen.addCommand(MenuCommands.cancelDialogCommand);
             alertScreen.setCommandListener(this);
             PushEmail.display.show(alertScreen);
    	 	 downloading = false;
         }  
      }
   }
   
   /**
    * Looks first through attachmentKeys. If the name has no key, or the key has no entry, it scans
    * attachments for an entry whose trimmed name equals the text and whose isNew is "false". It
    * returns null when nothing matches, and the callers treat null as no attachment.
    */
   private String findAttachmentKey(String attach) {
     
      String attachId = null;    	   
      String currentKey = (String)attachmentKeys.get(attach);

      Hashtable currentAttach = null;
      
      if (currentKey != null) {
         attachId = currentKey;
         currentAttach = (Hashtable)attachments.get(currentKey);
      }
      
      if (currentAttach == null) {
         Enumeration auxEnum = attachments.keys();
         while (auxEnum.hasMoreElements()) {
        	currentKey = (String)auxEnum.nextElement();
            currentAttach = (Hashtable)attachments.get(currentKey);
            if (((String)currentAttach.get("name")).trim().equals(attach)) {
               if (currentAttach.get("isNew") != null && ((String)currentAttach.get("isNew")).equals("false")) {                
                  attachId = currentKey;
                  break;
               }
            }
         }         
      }
      return attachId;
   }
   
   /**
    * Sets downloading before showing the alert, so the download started right after it is allowed
    * to show its result.
    */
   private void showProcessingAlert() {
      downloading = true;
      Alert alertScreen = new Alert(" Download"," Processing, please wait...",null,AlertType.INFO,Resources.alertStyle);
      alertScreen.addCommand(MenuCommands.backToMenuCommand);      
      alertScreen.setIndicator(new Gauge("",false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING,Resources.gaugeStyle));
      alertScreen.setCommandListener(this);
      PushEmail.display.show(alertScreen);
   }
   
   /**
    * A null key, "-1" or a key not in the table gives false. Otherwise tipo must be "img" or
    * "imgrgb", or contain "image/"; for example "image/png" counts as an image.
    */
   private boolean isImageAttachment(String key) {
      Hashtable currentAttach;
      String tipo = null;
      
      if (key == null || key.equals("-1") || !attachments.containsKey(key)) return false;
      currentAttach = (Hashtable)attachments.get(key); 
      tipo = (String)currentAttach.get("tipo");
      return (tipo.equals("img") || tipo.equals("imgrgb") || tipo.indexOf("image/") != -1);
   }
   
   /**
    * Same key checks as isImageAttachment, then a substring test on tipo, so a value with
    * parameters such as "text/plain; charset=utf-8" still matches "text/".
    */
   private boolean isDocumentAttachment(String key) {
	   Hashtable currentAttach;
	   String tipo = null;
	   
	   if (key == null || key.equals("-1") || !attachments.containsKey(key)) return false;
	   currentAttach = (Hashtable)attachments.get(key); 
	   tipo = (String)currentAttach.get("tipo");
	   return (tipo.indexOf("text/") != -1
			  || tipo.indexOf("application/pdf") != -1
			  || tipo.indexOf("application/xml") != -1
			  || tipo.indexOf("application/excel") != -1
			  || tipo.indexOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document") != -1
			  || tipo.indexOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") != -1
			  || tipo.indexOf("application/vnd.ms-excel") != -1);	   
   }

   /**
    * The key must be a decimal number, because it is parsed with Integer.valueOf before the server
    * is asked for the data. The viewer gets mode 1 for images and mode 2 for documents, and its
    * title is the focused label's text.
    */
   public void downloadImage(String theAttach) {
	  byte[] dataImg = null;  
	  
	  if (theAttach == null || theAttach.equals("-1")) return;
	  
      try {
    	  dataImg = (byte[])PushEmail.pushEmail.server.getMailProperties(Integer.valueOf(theAttach),PushEmail.identifier).get("data");      
    	  if (downloading) {
    		  if (isImageAttachment(theAttach))
    			  PushEmail.display.show(new AttachmentViewer(((LabelItem)getCurrentItem()).getText(),dataImg,1,this));
    		  else if (isDocumentAttachment(theAttach))
                  PushEmail.display.show(new AttachmentViewer(((LabelItem)getCurrentItem()).getText(),dataImg,2,this));
    		  downloading = false;
    	  }
      } catch (MailNotFoundException e) {
          PushEmail.pushEmail.showMailNotFoundErrorAlert(0,e.getMailId());
          downloading = false;
      } catch (PushException pe) {
    	  alertScreen = new Alert(" Download"," Failed to download.\nData services unavailable,\n" + "Please try again later." + " For more information click on the Help option of the Menu.",null,AlertType.INFO,Resources.alertStyle);
		  alertScreen.addCommand(MenuCommands.cancelDialogCommand);
		  alertScreen.setCommandListener(this);
		  PushEmail.display.show(alertScreen);
		  downloading = false;
      }catch (OutOfMemoryError e1) {
          alertScreen = new Alert(" Download"," Failed to download.\nImage too big." + " For more information click on the Help option of the Menu.",null,AlertType.INFO,Resources.alertStyle);
          alertScreen.addCommand(MenuCommands.cancelDialogCommand);
          alertScreen.setCommandListener(this);
          PushEmail.display.show(alertScreen);
          downloading = false;
      }
   }
   
   /**
    * Gets the attachment with getMailHeaders(id, reqMode). When isAllowed is not "true", nothing
    * is shown and downloading is cleared without an alert. The Exception branch also catches parse
    * and cast failures and reports them as an unsupported format.
    */
   public void downloadAttachment(String theAttach,int reqMode) {
	  String pages = "";
	  int currentPage = -1;
	  int totalPage = -1;
	  
	  if (theAttach == null || theAttach.equals("-1")) return;
	  
      try {
    	 Hashtable dataAttach = PushEmail.pushEmail.server.getMailHeaders(Integer.valueOf(theAttach).intValue(),reqMode);          
         byte[] dataImg = (byte[])dataAttach.get("data");      
         
         if (downloading) {        	 
        	 if (((String)dataAttach.get("isAllowed")).equals("true")) {
        	    currentPage = ((Integer)dataAttach.get("currentPage")).intValue();
        	    totalPage = ((Integer)dataAttach.get("totalPages")).intValue();
        	    pages = "";
        	    // Same page suffix rule as fetchAttachment: page 1 of 1 shows no suffix, page 1 of
        	    // 4 shows " (1 / 4)".
        	    if (currentPage != totalPage || totalPage != 1)
        	       pages = " ("+currentPage+" / "+totalPage+")";          	
        	    PushEmail.display.show(new AttachmentViewer(((LabelItem)getCurrentItem()).getText()+pages,dataImg,2,currentPage,totalPage,this));
        	 }
        	 downloading = false;
         }
      } catch (MailNotFoundException e) {
          PushEmail.pushEmail.showMailNotFoundErrorAlert(0,e.getMailId());
          downloading = false;
      } catch (PushException pe) {
    	  alertScreen = new Alert(" Download"," Failed to download.\nData services unavailable,\n" + "Please try again later." + " For more information click on the Help option of the Menu.",null,AlertType.INFO,Resources.alertStyle);
		  alertScreen.addCommand(MenuCommands.cancelDialogCommand);
		  alertScreen.setCommandListener(this);
		  PushEmail.display.show(alertScreen);
		  downloading = false;
      } catch (Exception e1) {
          alertScreen = new Alert(" Download"," Failed to download.\nThe image format is not supported." + " For more information click on the Help option of the Menu.",null,AlertType.INFO,Resources.alertStyle);
          alertScreen.addCommand(MenuCommands.cancelDialogCommand);
          alertScreen.setCommandListener(this);
          PushEmail.display.show(alertScreen);
          downloading = false;
      } catch (OutOfMemoryError e2) {
          alertScreen = new Alert(" Download"," Failed to download.\nImage too big." + " For more information click on the Help option of the Menu.",null,AlertType.INFO,Resources.alertStyle);
          alertScreen.addCommand(MenuCommands.cancelDialogCommand);
          alertScreen.setCommandListener(this);
          PushEmail.display.show(alertScreen);
          downloading = false;
      }
   }   

   /**
    * Builds the outgoing message from the fields, with the account name as the first argument,
    * addresses lowercased and the subject as typed. The body goes into setReplyTo and the current
    * date into setBcc. folder is 1 when sending and 5 when saving a draft.
    */
   private void sendMessage(int folder) {
      Account currentacc=(Account)PushEmail.accounts.elementAt(accountChoice.getSelectedIndex());
      MailMessage message = new MailMessage(currentacc.getName(),toField.getString().toLowerCase(),ccField.getString().toLowerCase(),bccField.getString().toLowerCase(),subjectField.getString(),false,1,
                                            System.currentTimeMillis(),0,0," "," ",new Hashtable());      
      message.setReplyTo(bodyField.getString());
      message.setRead(true);
      message.setBcc(PushEmailHelper.getCurrentDate());
      message.setArchived(getSaveCopy());
      
      // A message built from a source mail keeps that mail's message id, and the source's isSaved
      // value is passed to setDeleted.
      if (sourceMail != null) {
         message.setMessageId(sourceMail.getMessageId());
         message.setDeleted(sourceMail.isSaved());
      }
      
      // An unsaved forward is marked with setDeleted(true).
      if (!message.isSaved() && isForward())
    	 message.setDeleted(isForward());

      // The screen's own attachment table is handed to the message, and the field is nulled once
      // the message is stored, so the screen must not touch attachments again after that.
      if (attachments.size()>0)
          message.setAttachments(attachments);

      // Storing needs free space above the message's byte size; otherwise one of the storage
      // errors below is shown, nothing is stored and the screen keeps its attachments.
      if (PushEmailHelper.hasStorageAbove(message.getByteSize())) {
         // Stores the message in the chosen account and folder, then drops the screen's reference
         // to the attachment table the message now holds.
         currentacc.storeMail(message,folder);      
         attachments = null;
         // The open list gets the new message only when the sending account is the selected one,
         // both the target folder and the shown folder are 1, and the previous screen is a message
         // list. Any notice item is removed first, and then the message is inserted at the top.
         if (accountChoice.getSelectedIndex()==PushEmail.selectedAccountIndex && folder == 1 && PushEmail.selectedFolderIndex == folder && previousScreen instanceof MessageListScreen) {
        	
        	if(((MessageListScreen)previousScreen).getNoticeId()!=-1){
        		((MessageListScreen)previousScreen).deleteItem( ((MessageListScreen)previousScreen).getNoticeId());
        		((MessageListScreen)previousScreen).setNoticeId(-1);
        	}
            ((MessageListScreen)previousScreen).mailList.insert(0,((MessageListScreen)previousScreen).createMessageItem(message));
         }
         // Flags the save task so that the stored change is persisted.
         PushEmail.pushEmail.saveTask.setPending(true);
      
         if(message != null || isDraft()){           
            // The move below uses the account shown in the list, not the sending account, when the
            // two differ.
            if (accountChoice.getSelectedIndex()!=PushEmail.selectedAccountIndex)
               currentacc=(Account)PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex);
            // When the list shows the draft folder, the source mail moves to folder 5 and the list
            // title is refreshed; when it shows the outbox, the source mail moves to folder 1.
            if(PushEmail.selectedFolderIndex == Account.DRAFT){
            	currentacc.moveMail(sourceMail, 5);
            	if(previousScreen instanceof MessageListScreen)
                   ((MessageListScreen)previousScreen).updateTitle();
            }else if(PushEmail.selectedFolderIndex == Account.OUTBOX){
               currentacc.moveMail(sourceMail, 1);      	
            }
         }
         
         // Returns to the previous screen before saving contacts; saveContacts still reads the
         // field objects, which remain intact.
         returnToPrevious();
         saveContacts();
         
         // Drafts (folder 5) never start a sync. For connection type 1, a connection status other
         // than 2 first marks a manual sync and a lost connection and refreshes the main form;
         // then a sync is flagged as pending.
         if (currentacc.isSyncEnabled() && folder != 5) {
        	 if (((Account)PushEmail.accounts.elementAt(accountChoice.getSelectedIndex())).getConnectionType() == 1) {
   		      	if (PushEmail.connectionStatus != 2) {
   			       PushEmail.manualSyncronization = true;
   			       MailSynchronizer.setConnectionLost();
   			       PushEmail.mainForm.refreshScreen();
   		      	}
   		      	PushEmail.synchTask.setSyncPending(true);		    			 		    		 
   		     } else {
   		 		// Any other connection type shows the reactivation prompt; PushEmail.pushEmail
   		 		// handles its answer and finds it by the "notActiveAccounts" tag in object2flag.
   		 		String msg = " The accounts  "+((Account)PushEmail.accounts.elementAt(accountChoice.getSelectedIndex())).getName()
   		    	+" have been registered in another device,\n" +
   		    	"therefore will not synchronize in this device."+
   		    	"\nDo you wish to reactivate them in the device?.";
   		    	Alert accountAlert = new Alert(" Account desactivated in the device",msg,null,AlertType.INFO,Resources.alertStyle);	    		
   		    	accountAlert.addCommand(MenuCommands.yesAltCommand);
   		    	accountAlert.addCommand(MenuCommands.noAltCommand);
   		    	PushEmail.object2flag.put(accountAlert, "notActiveAccounts");
   		    	accountAlert.setCommandListener(PushEmail.pushEmail);
   		    	PushEmail.display.show(accountAlert);		    		 
   		     }
         }
      } else {
         // When both free space and storage size report -1, the failure is passed on as a
         // record-store-full exception; otherwise the general storage error is shown.
         if (PushEmailHelper.getFreeSpace() == -1 && PushEmailHelper.getStorageSize() == -1)
            PushEmailHelper.handleStorageError(new Exception("recordstorefullexception"));
         else
            PushEmailHelper.showStorageError();
      }
   }

   /**
    * Checks run in order: at least one recipient, then valid addresses, then a subject. An empty
    * subject stores a confirmation alert in alertScreen and returns false; answering yes there
    * sets "No subject" and sends in commandAction.
    */
   private boolean validateForSend() {
      if (checkRecipients())
         if (validateAddresses())
            if (subjectField.getString().equals("")) {
         	   alertScreen = new Alert("Failed Operation","This message has no subject. Are you sure you want to send this message?",
                                       null,AlertType.INFO,Resources.alertStyle);
               MenuCommands.buildConfirmMenu(alertScreen);
               alertScreen.setCommandListener(this);
               PushEmail.display.show(alertScreen);     
               return false;
            } else {
               return true;
            }
         else
            return false;
      else
         return false;
   }
   
   /**
    * Passes when any one of To, Cc or Bcc has non-blank text.
    */
   private boolean checkRecipients() {
      if (toField.getString().trim().equals("") && ccField.getString().trim().equals("") && bccField.getString().trim().equals("")) {
    	  alertScreen = new Alert("Failed Operation","You must add at least one recipient to send the message.",null,AlertType.INFO,Resources.alertStyle);
          alertScreen.addCommand(MenuCommands.acceptCommand);
          PushEmail.display.show(alertScreen);          
          return false;
      } else
         return true;
   }   
   
   /**
    * Saving a draft is refused only when all five text fields are blank and no attachment label is
    * on the form.
    */
   private boolean checkNotEmpty() {
       boolean cont = true;
       if (toField.getString().trim().equals("") && ccField.getString().trim().equals("") && bccField.getString().trim().equals("") && subjectField.getString().trim().equals("") && bodyField.getText().trim().equals("") && EventDispatch.indexOf(attachmentItem,this) == -1){
      	  alertScreen = new Alert("Failed Operation","All the fields are empty. Can't perform the operation.",null,AlertType.INFO,Resources.alertStyle);
            alertScreen.addCommand(MenuCommands.acceptCommand);
            PushEmail.display.show(alertScreen);          
            cont =  false;
       }
       return cont;
    }

   private boolean validateAddresses() {
      Vector checkResult = PushEmailHelper.validateEmailList((toField.getString()+";"+ccField.getString()+";"+bccField.getString()).replace(',',';'));
      String dataResult = (String)checkResult.elementAt(0);
      String address, reason;

      if (dataResult.equals("true"))
         return true;
      else {
    	 address = (String)checkResult.elementAt(1);
         reason = "Unable to send the message. The recipient '"+address+"' is not a valid email address. Correct the address and"
                  +" try again. Remember to separate each address using';'.";
      	 alertScreen = new Alert("Failed Operation",reason,null,AlertType.INFO,Resources.alertStyle);
         alertScreen.addCommand(MenuCommands.acceptCommand);
         PushEmail.display.show(alertScreen);          
         return false;
      }
   }

   /**
    * Adds every address from Bcc, then Cc, then To, to the contact list, after trimming and
    * lowercasing each field. Each step splits at the first ';' and falls back to ',' only when no
    * ';' is left. For "a;b,c" the loop adds "a", then "b", and "c" is added after the loop.
    */
   private void saveContacts() {
      int fromStr = 0;
      String oneAddr = null;

      String addresses = bccField.getString().trim().toLowerCase();
      int index = addresses.indexOf(';');
      if (index == -1)
    	 index = addresses.indexOf(',');
      
      while (index != -1) {
         oneAddr = addresses.substring(0,index);
         fromStr = index + 1;
         if (fromStr < addresses.length())
            addresses = addresses.substring(fromStr);
         else
            addresses = "";

         PushEmail.contactList.addContact(oneAddr);
         oneAddr = null;
         
         index = addresses.indexOf(';');
         if (index == -1)
        	index = addresses.indexOf(',');
      }
      if (!addresses.equals(""))
         PushEmail.contactList.addContact(addresses);
      
      addresses = ccField.getString().trim().toLowerCase();
      index = addresses.indexOf(';');
      if (index == -1)
         index = addresses.indexOf(',');
      
      while (index != -1) {
         oneAddr = addresses.substring(0,index);
         fromStr = index + 1;
         if (fromStr < addresses.length())
            addresses = addresses.substring(fromStr);
         else
            addresses = "";

         PushEmail.contactList.addContact(oneAddr);
         oneAddr = null;
         
         index = addresses.indexOf(';');
         if (index == -1)
            index = addresses.indexOf(',');         
      }
      
      if (!addresses.equals(""))
         PushEmail.contactList.addContact(addresses);

      addresses = toField.getString().trim().toLowerCase();
      index = addresses.indexOf(';');
      if (index == -1)
         index = addresses.indexOf(',');

      while (index != -1) {
         oneAddr = addresses.substring(0,index);
         fromStr = index + 1;
         if (fromStr < addresses.length())
            addresses = addresses.substring(fromStr);
         else
            addresses = "";

         PushEmail.contactList.addContact(oneAddr);
         oneAddr = null;
         index = addresses.indexOf(';');
         if (index == -1)
            index = addresses.indexOf(',');
      }
      if (!addresses.equals(""))
         PushEmail.contactList.addContact(addresses);
   }
         
   public void setLastFocusIndex(int focus) {
      lastFocusIndex = focus;
   }
   
   public boolean isDraft() {
      return draft;
   }
   
   /**
    * Only one local attachment is kept. With no new one present, the table is added under its
    * name, which also serves as its key. Otherwise the current label and attachmentItem are
    * removed from the form, and the tables drop entries keyed by that label text before the new
    * one is added. For example, adding "pic.jpg" while "old.jpg" is new removes "old.jpg".
    */
   public void addAttachment(Hashtable toAdd) {
      try {
         if (countNewAttachments() == 0) {
        	attachments.put((String)toAdd.get("name"),toAdd);
        	attachmentKeys.put((String)toAdd.get("name"),(String)toAdd.get("name"));
         } else {
            if (countNewAttachments() > 0) {            		
               deleteItem(EventDispatch.indexOf(attachmentLabel,this));
               
               int index = EventDispatch.indexOf(attachmentItem,this);
               if (index == -1)
                  index = EventDispatch.indexOf(attachmentItem,this);

               deleteItem(index);
               
               attachments.remove(attachmentItem.getText());            		
               attachmentKeys.remove(attachmentItem.getText());            		
            		
               attachments.put((String)toAdd.get("name"),toAdd);
               attachmentKeys.put((String)toAdd.get("name"),(String)toAdd.get("name"));
            }
         }
      } catch (RuntimeException e) {}

      attachmentItem = new LabelItem("",(String)toAdd.get("name"),Resources.attachmentItemStyle);
      attachmentItem.setLayout(2);
      attachmentItem.setDefaultCommand(MenuCommands.viewAttachmentItem);
      
      // The " Attachment:" label is inserted at 5 only when it is missing, and the new item always
      // goes to 6, directly under it.
      if (EventDispatch.indexOf(attachmentLabel, this) < 0) {
    	 attachmentLabel = new LabelItem("", " Attachment:", Resources.attachmentLabelStyle);
         insert(5,attachmentLabel);
      }

      insert(6,attachmentItem);
      attachmentItem.addCommand(MenuCommands.deleteItem);
      
      // Remembers the body's index when it has focus so that the focus check in onItemChanged
      // starts from it once this form is shown again.
      if (getCurrentItem() == bodyField)
         setLastFocusIndex(EventDispatch.indexOf(bodyField,this));
      PushEmail.display.show(this);

   }
   
   public void appendText(String text,boolean replaceText) {
      String finalText = null;
      
      switch (getCurrentIndex()) {
         case 1: 
            if (replaceText)
               finalText = text;
            else 
               finalText = toField.getString()+text;
            toField.setText(finalText);
            break;
         case 2: 
            if (replaceText)
               finalText = text;
            else
               finalText = ccField.getString()+text;
            ccField.setText(finalText);
            break;
         case 3: 
            if (replaceText)
               finalText = text;
            else
               finalText = bccField.getString()+text;
            bccField.setText(finalText);
            break;
      }           
   }
      
   public boolean isForward() {
      return forward;
   }
   
   public boolean isReply() {
	      return reply;
   }   
   
   /**
    * Returns the live table this screen works on, not a copy; after a successful send it returns
    * null.
    */
   public Hashtable getAttachments() {
      return attachments;
   }

   public Hashtable getAttachmentKeys() {
      return attachmentKeys;
   }
   
   /**
    * Handles three kinds of events: commands on this form, answers to the alert currently held in
    * alertScreen, and commands from other screens and local alerts, which are recognised by the
    * command alone.
    */
   public void commandAction(AppCommand command,DisplayableView displayable) {
      if (displayable == this) {
         // Send stands outside the else-if chain below; after it runs, that chain is still checked
         // but matches nothing for this command.
         if (command == MenuCommands.sendMailItem) {
            if (validateForSend())
               sendMessage(1);
         }

         if (command == MenuCommands.writeCommand) {
            // Forwards key code 48 to the dispatcher, which is how the disabled body field is
            // entered.
            EventDispatch.forwardKey(48);
         } else if (command == MenuCommands.discardCommand) {
        	leaveConfirm = true;
        	showConfirmDialog();
         } else if (command == MenuCommands.saveDraftItem) {
        	if(checkNotEmpty())
               sendMessage(5);
         } else if (command == MenuCommands.addAddressItem) {
            // The focused field's text is the search start unless it contains '@', in which case
            // the search starts empty.
            String searchText = ((TextField)getCurrentItem()).getString();
            if (searchText.indexOf('@') != -1)
               searchText = "";
            PushEmail.display.show(new AddressSearchForm("Add addresses",this,searchText));
         } else if (command == MenuCommands.addCcBccItem) {
        	// Removes its own command, since Cc and Bcc stay visible from then on.
        	removeCommand(MenuCommands.addCcBccItem);        	
        	ccField.setVisible(true);
        	bccField.setVisible(true);             
         } else if (command == MenuCommands.pictureItem || command == MenuCommands.addPictureItem) { 
        	// Every attachment action runs only when PushEmail.isFeatureAvailable(2) is true.
        	if (PushEmail.isFeatureAvailable(2)) { 	 	
        	   // With a local attachment already present, the replace dialog comes first, and
        	   // addPhotoMode makes its accept open the camera.
        	   if (countNewAttachments() > 0)	{
        		  addPhotoMode = true; 
        		  showConfirmDialog();
        	   } else {    	
                  try {
        	         PushEmail.display.show(new CameraForm(" take picture to add",this));	         
                  } catch (Exception e) {
                	  Alert screen = new Alert("Error al crear screen",e.getMessage(),null,AlertType.INFO,Resources.errorAlertStyle);
                	  PushEmail.object2flag.put(screen, "mailAlert");
                	  PushEmail.display.show(screen);
                  }
               }
        	}
         } else if (command == MenuCommands.removeAttachmentItem) {
            if (PushEmail.isFeatureAvailable(2)) {
               String attachId = findAttachmentKey(((LabelItem)getCurrentItem()).getText().trim());
               // Removes the entry under the resolved key from both tables; for an attachment
               // added on this screen the key equals its name, so both entries go. The menu is
               // rebuilt before the label is taken off the form.
               attachments.remove(attachId);
               attachmentKeys.remove(attachId);
               refreshLayout();
               MenuCommands.buildComposeMenu(this);
               deleteItem(EventDispatch.indexOf(attachmentItem,this));            
            }
         } else if (command == MenuCommands.changeNameItem) {
            if (PushEmail.isFeatureAvailable(2)) {
               // Swaps the focused label for a text field holding the name up to its last dot, so
               // "report.final.pdf" is edited as "report.final", and adds accept and cancel to
               // finish the rename.
               renaming = true;
               String name = "";
                            
               attachmentItem = (LabelItem)getCurrentItem();
               renamingKey = attachmentItem.getText();
               int currentIndex = EventDispatch.indexOf(attachmentItem,this);

               int index = renamingKey.lastIndexOf('.');
               name = "";
               if (index != -1 )
                  name = renamingKey.substring(0,index);
               else 
                  name = renamingKey;
               renameField = new TextField("",name,maxInputLength,0,Resources.textFieldStyle);

               deleteItem(currentIndex);
               insert(currentIndex,renameField);
               
               setFocusIndex(currentIndex);
               refreshLayout();
               addAttachmentCommands();
            }
         } else if (command == MenuCommands.viewAttachmentItem) {
            if (PushEmail.isFeatureAvailable(2)) { 	            

               Hashtable currentAttach = null;
               String keyAux2 = findAttachmentKey(((LabelItem)getCurrentItem()).getText().trim());

               // Drafts and forwards start the viewattachmentFromMail task for attachments added
               // on this screen (isNew "true") and getAttachmentFromViewMail otherwise; a draft
               // with no attachments starts neither. Any other message always uses
               // viewattachmentFromMail.
               if (draft) {
                  if ((currentAttach = (Hashtable)attachments.get(keyAux2)) != null && 
                      currentAttach.get("isNew") != null && 
                      currentAttach.get("isNew").equals("true"))
                      new NamedActionTask("viewattachmentFromMail",this).start();
                  else if (attachments.size()>0)
                      new NamedActionTask("getAttachmentFromViewMail",this).start();
                  
               } else if (!forward) {
            	   new NamedActionTask("viewattachmentFromMail",this).start();
               } else {
            	   if ((currentAttach = (Hashtable)attachments.get(keyAux2)) != null && 
                       currentAttach.get("isNew") != null && 
                       currentAttach.get("isNew").equals("true"))	
                       new NamedActionTask("viewattachmentFromMail",this).start();
            	   else
                       new NamedActionTask("getAttachmentFromViewMail",this).start();
            	   
               }            	   
                               
            }
         } else if (command == MenuCommands.acceptCommand) {
            // Accepting a rename keeps the old extension. For example, with renamingKey
            // "report.pdf" and "summary" typed, the stored name becomes "summary.pdf", while the
            // table keys and the label use "summary". When renamingKey is not a key in
            // attachments, a throwaway table is used, both tables stay as they are and only the
            // label text changes.
            renaming = false;
            String itemName = renameField.getString();
            Hashtable dataAttach = new Hashtable();
            if (attachments.get(renamingKey) != null)
               dataAttach = (Hashtable)attachments.get(renamingKey);

            String textData = (String)dataAttach.get("name");
            String ext = "";
            if (textData != null && !textData.trim().equals("")) {
               int index2 = textData.lastIndexOf('.');
               if (index2 != -1)
                  ext = renamingKey.substring(index2);
            }

            dataAttach.put("name",itemName+ext);
            if (attachments.get(renamingKey) != null){
               attachments.remove(renamingKey);
               attachmentKeys.remove(renamingKey);
               attachments.put(itemName,dataAttach);
               attachmentKeys.put(itemName,itemName);
            }
            
            commitRename(itemName);
         } else if (command == MenuCommands.cancelDialogCommand) {
            // Cancel puts the label back with its unchanged text.
            if(attachments.size()>0)
               commitRename(attachmentItem.getText());
        } else if (command == MenuCommands.fileItem || command == MenuCommands.attachFileAltItem) {
                         
            if (PushEmail.isFeatureAvailable(2)) {
               // Same one-local-attachment rule as the picture command; addPhotoMode false makes
               // an accepted dialog open the file browser.
               if (countNewAttachments() > 0) {
                  addPhotoMode = false; 
                  showConfirmDialog();
               } else
                  PushEmail.display.show(new FileBrowser("Select File ",this));               
            }
         } else if (command == MenuCommands.helpItem) {
        	 MessageListScreen.openHelp();
         }
      } else if (displayable == alertScreen) {         
      	if (command == MenuCommands.yesConfirm) {
            subjectField.setText("No subject");
            sendMessage(1);
         } else {
            PushEmail.display.show(this);
         }
      } else if (command == MenuCommands.backToMenuCommand) {
          PushEmail.display.show(this);
      } else if (command == MenuCommands.discardCommand) {
         returnToPrevious();
      } else if (command == MenuCommands.acceptNavCommand) {
    	 if (addPhotoMode) {
    		 PushEmail.display.show(new CameraForm(" take picture to add",this));
    		 addPhotoMode = false;
    	 } else {    	 
             PushEmail.display.show(new FileBrowser("Select File ",this));
             addPhotoMode = false;
    	 }
      } else if (command == MenuCommands.yesAltCommand) {
         returnToPrevious();
      } else if (command == MenuCommands.noAltCommand) {
         PushEmail.display.show(this);
      }
   }
   
   /**
    * Does its work only when the focus index has changed. An open rename is closed with the
    * label's old text, so moving away abandons the typed name; only the accept command applies it.
    */
   public void onItemChanged(ActiveScreen screen) {
      Hashtable currentAttach = null;
      int index;
               
      if (getCurrentIndex() != lastFocusIndex) {
         if (renaming) {
            commitRename(attachmentItem.getText());		      
            renaming = false;
         }
                 
         // A focused address field is removed and put back at the same index with the add-address
         // command and without accept, and then focus is set back on it.
         if (getCurrentIndex() == EventDispatch.indexOf(toField,this) || getCurrentItem() == toField) {
        	index = EventDispatch.indexOf(toField,this);
        	deleteItem(index);
	 	    removeCommand(MenuCommands.acceptCommand);
	 	    toField.addCommand(MenuCommands.addAddressItem);        	
            insert(index,toField);
            setFocusIndex(index);            
         } else if (getCurrentIndex() == EventDispatch.indexOf(ccField,this) || getCurrentItem() == ccField) {
        	index = EventDispatch.indexOf(ccField,this);
        	deleteItem(index);
	 	    removeCommand(MenuCommands.acceptCommand);
	 	    ccField.addCommand(MenuCommands.addAddressItem);        		    	
            insert(index,ccField);
            setFocusIndex(index);            
         } else if (getCurrentIndex() == EventDispatch.indexOf(bccField,this) || getCurrentItem() == bccField) {
        	index = EventDispatch.indexOf(bccField,this);
        	deleteItem(index);
	 	    removeCommand(MenuCommands.acceptCommand);
	 	    bccField.addCommand(MenuCommands.addAddressItem);
            insert(index,bccField);
            setFocusIndex(index);            
         } else 
            if (getCurrentIndex()>EventDispatch.indexOf(subjectField,this) && getCurrentIndex() < EventDispatch.indexOf(messageLabel,this)) {
               attachmentItem = (LabelItem)getCurrentItem();
               currentAttach = (Hashtable)attachments.get(attachmentItem.getText());
               
               if (currentAttach == null) {
            	  String keyAux = (String)attachmentKeys.get(attachmentItem.getText());
            	  currentAttach = (Hashtable)attachments.get(keyAux);
               }
               
               refreshLayout();            
               // A new attachment gets the rename commands when its row is a text field and the
               // attachment menu when it is a label; stored attachments and all other items get
               // the compose menu.
               if (currentAttach!=null && currentAttach.get("isNew").equals("true")){            	   
            	  refreshLayout();
                  if (getCurrentItem() instanceof TextField)
                     addAttachmentCommands();
                  else if (getCurrentItem() instanceof LabelItem)
                     MenuCommands.buildAttachMenu(this);
               } else if (currentAttach!=null && currentAttach.get("isNew").equals("false")){
            	  refreshLayout();
            	  MenuCommands.buildComposeMenu(this);    
               } else {
            	   refreshLayout();
            	   MenuCommands.buildComposeMenu(this);  
               }
            } else{ 
               refreshLayout();
               MenuCommands.buildComposeMenu(this);
            }
      }
      // Recorded on every call, so the next call compares against the index focused now.
      lastFocusIndex = getCurrentIndex();
   }
}
