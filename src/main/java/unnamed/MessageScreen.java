/*
 * Shows one mail message as a form and moves between the messages of the folder list that opened
 * it. The constructor and updateMessage split the text from getReplyTo() at the "***&&Links&&***"
 * marker into a body item and link items. As used here, getSizeHint() is the current page and
 * getEncoding() the page count; together they decide the subject suffix and whether the Previous
 * and Next items appear. navigate, showFirstUnread and reloadMessage all finish in updateMessage,
 * which rebuilds the link and page items, marks the message read, updates the inbox unread count
 * and the folder row, and selects that row. commandAction routes menu and link commands and starts
 * a NamedActionTask for page changes.
 */
package unnamed;

import java.util.Vector;

import org.torsatix.main.PushEmail;
import org.torsatix.model.MailNotFoundException;

public class MessageScreen extends BaseForm implements CommandListener {
   private LabelItem subjectItem;
   private LabelItem bodyItem;
   private LabelItem toItem;
   private LabelItem fromItem;
   private LabelItem nextItem;
   private LabelItem prevItem;
   private LabelItem attachmentsItem;
   /**
    * Form positions of the Next and Previous page items, or -1 while an item is not in the form.
    */
   private int nextIndex = -1;
   private int prevIndex = -1;
   public MailMessage message;
   private MessageListScreen folderScreen;
   /**
    * Row of the shown message in the folder's list, used to replace and select that row.
    */
   private int currentIndex = 0;
   /**
    * Only the SENT folder sets this; it is handed on to AttachmentScreen.
    */
   private boolean showAttachments = false;
   /**
    * Link strings of the form "number-url" parsed from the message text; set to null on returning
    * to the folder.
    */
   Vector links;
   String bodyText;

   public MessageScreen(MailMessage message, MessageListScreen folderScreen) {
      this(message, folderScreen, Resources.messageFormStyle);
   }

   public MessageScreen(MailMessage message, MessageListScreen folderScreen, FormStyle style) {
      super((String)null, style);
      this.message = message;
      this.folderScreen = folderScreen;
      // The shown row is taken from the list's focus when the screen opens.
      this.currentIndex = folderScreen.mailList.getFocusedIndex();
      this.links = PushEmailHelper.parseLinks(this.message.getReplyTo());
      if(this.links.size() > 0) {
         // The body is everything before the links marker; the links themselves become separate
         // items.
         this.bodyText = this.message.getReplyTo().substring(0, this.message.getReplyTo().indexOf("***&&Links&&***"));
      } else {
         this.bodyText = this.message.getReplyTo();
      }

      if(PushEmail.selectedFolderIndex == Account.SENT) {
         this.showAttachments = true;
      }

      ((ChoiceElement)this.folderScreen.mailList.getFocusedItem()).setSelected(false);
      this.buildFields();
      // Here getAttachments() is the attachment list passed to AttachmentScreen.
      boolean hasAttachments = message.getAttachments().size() >= 1;
      MenuCommands.buildFolderMenu(this, this.message, hasAttachments);
      this.setListener(this);
      this.focus(0);
   }

   private void buildFields() {
      // A message of more than one page shows its subject with "(page/pages)" after it, so page 2
      // of 3 gives " (2/3)".
      if(this.message.getEncoding() > 1) {
         this.subjectItem = new LabelItem(" Subject:".trim(), this.message.getAttachmentName() + " (" + this.message.getSizeHint() + "/" + this.message.getEncoding() + ")", Resources.subjectStyle);
      } else {
         this.subjectItem = new LabelItem(" Subject:".trim(), this.message.getAttachmentName(), Resources.subjectStyle);
      }

      this.attachmentsItem = new LabelItem("", " View attachment files", Resources.attachmentLinkStyle);
      this.attachmentsItem.setAppearanceMode(2);
      this.attachmentsItem.setDefaultCommand(MenuCommands.viewAttachmentFilesItem);
      this.toItem = new LabelItem("", this.message.getCc(), Resources.textStyle);
      // Folders 1, 2 and 5, and folder 3 when isSaved(), show the recipient as "To:". All others
      // show the sender from getSubject() as "From:".
      if(PushEmail.selectedFolderIndex != Account.OUTBOX && PushEmail.selectedFolderIndex != Account.SENT && PushEmail.selectedFolderIndex != Account.DRAFT && (PushEmail.selectedFolderIndex != Account.DELETED || !this.message.isSaved())) {
         this.fromItem = new LabelItem(" From:".trim(), this.extractName(this.message.getSubject()), Resources.textStyle);
      } else {
         this.fromItem = new LabelItem(" To:".trim(), this.extractName(this.message.getRecipient()), Resources.textStyle);
      }

      this.append(this.toItem);
      this.append(this.fromItem);
      this.append(this.subjectItem);
      // The attachments link lands at index 3, after the to, from and subject items, which is also
      // where updateMessage later inserts it.
      if(this.message.getAttachments().size() >= 1) {
         this.append(this.attachmentsItem);
      }

      this.bodyItem = new LabelItem("", this.bodyText, Resources.bodyStyle);
      this.append(this.bodyItem);
      this.prevItem = new LabelItem("", " <<Previous", Resources.pageLinkStyle);
      this.prevItem.setAppearanceMode(2);
      this.prevItem.setDefaultCommand(MenuCommands.previousPageAltItem);
      this.nextItem = new LabelItem("", " Next>>", Resources.pageLinkStyle);
      this.nextItem.setAppearanceMode(2);
      this.nextItem.setDefaultCommand(MenuCommands.nextPageAltItem);
      if(this.links.size() > 0) {
         // Links go right after the body, ahead of the page items appended below.
         this.appendLinks(this.size(), this.links);
      }

      if(this.message.getSizeHint() > 1) {
         // append returns the new index. Previous is added only past page 1 and Next only before
         // the last page, so page 1 of 1 gets neither.
         this.prevIndex = this.append(this.prevItem);
      }

      if(this.message.getSizeHint() < this.message.getEncoding()) {
         this.nextIndex = this.append(this.nextItem);
      }

   }

   public void commandAction(AppCommand command, DisplayableView source) {
      // Hide commands leave the screen: when PushEmailHelper.isNokiaDevice() holds, the current
      // displayable is cleared, and otherwise the app is paused.
      if(command != MenuCommands.hideItem && command != MenuCommands.hideFolderItem) {
         if(command != MenuCommands.backMailCommand && command != MenuCommands.acceptCommand) {
            if(command == MenuCommands.nextNavItem) {
               this.navigate(true);
            } else if(command == MenuCommands.previousNavItem) {
               this.navigate(false);
            } else if(command == MenuCommands.nextNotReadItem) {
               this.showFirstUnread();
            } else if(command == MenuCommands.acceptAltCommand) {
               PushEmail.display.setCurrent(this);
            } else if(command == MenuCommands.sendReceiveItem) {
               // When connectionStatus is not 2, the connection is marked lost and the main screen
               // redrawn before the sync request; the request is made in either case.
               if(PushEmail.connectionStatus != 2) {
                  PushEmail.manualSyncronization = true;
                  MailSynchronizer.setConnectionLost();
                  PushEmail.mainForm.refreshScreen();
               }

               PushEmail.synchTask.setSyncPending(true);
            } else if(command == MenuCommands.replyItem) {
               this.folderScreen.openMessageView(false);
            } else if(command == MenuCommands.forwardItem) {
               this.folderScreen.openMessageView(true);
            } else if(command == MenuCommands.newMailAltItem) {
               this.folderScreen.composeNewMail();
            } else if(command == MenuCommands.addAccountItem) {
               PushEmail.pushEmail.newAccountForm();
            } else if(command == MenuCommands.nextPageAltItem) {
               // Page changes run in a NamedActionTask named "nextpage" or "previouspage", with
               // this screen passed along.
               NamedActionTask task = new NamedActionTask("nextpage", this);
               task.start();
            } else if(command == MenuCommands.previousPageAltItem) {
               NamedActionTask task = new NamedActionTask("previouspage", this);
               task.start();
            } else if(command == MenuCommands.optionsItem) {
               PushEmail.display.setCurrent(new OptionsForm(" Options"));
            } else if(command == MenuCommands.moreMenuItem) {
               PushEmail.display.setCurrent(new AboutForm(" About " + "SmartMail"));
            } else if(command == MenuCommands.viewAttachmentFilesItem) {
               PushEmail.display.setCurrent(new AttachmentScreen("Archivos adjuntos", this, this.message.getAttachments(), this.showAttachments));
            } else if(command == MenuCommands.followLinkItem) {
               // A link whose text contains "mailto:" opens a compose screen; any other link goes
               // to platformRequest.
               if(((LabelItem)this.getCurrentItem()).getText().indexOf("mailto:") == -1) {
                  try {
                     boolean mustExit = PushEmail.pushEmail.platformRequest(((LabelItem)this.getCurrentItem()).getText());
                     // The save is scheduled before platformRequest's answer is acted on; true
                     // means the app must exit first, so a confirmation alert is raised.
                     PushEmail.pushEmail.saveTask.schedule(true);
                     if(mustExit) {
                        PushEmail.setConfirmationAlert(true, true);
                     }
                  } catch (Exception e) {
                     // Any exception while opening the URL is shown as an error alert.
                     Alert alert = new Alert(" Invalid version", " unable to understand the url", null, AlertType.DEFAULT, Resources.errorAlertStyle);
                     PushEmail.display.setCurrent(alert);
                  }
               } else {
                  // substring(7) drops the seven characters of "mailto:", so "mailto:x@y" gives
                  // "x@y".
                  String address = ((LabelItem)this.getCurrentItem()).getText().substring(7);
                  ComposeScreen composeScreen = new ComposeScreen(address, this);
                  PushEmail.display.setCurrent(composeScreen);
               }
            } else if(command == MenuCommands.aboutItem) {
               PushEmail.display.setCurrent(new AboutForm(" About " + "SmartMail"));
            } else if(command == MenuCommands.helpItem) {
               MessageListScreen.openHelp();
            }
         } else {
            // Going back drops the links and body text, which the next view rebuilds.
            this.showFolder();
            this.links = null;
            this.bodyText = null;
         }
      } else if(PushEmailHelper.isNokiaDevice()) {
         PushEmail.display.setCurrent(null);
      } else {
         PushEmail.pushEmail.notifyPaused();
      }

   }

   public void reloadMessage(short direction) {
      // The page before loading is kept because the checks below compare it with the page after
      // loading.
      int oldPage = this.message.getSizeHint();

      try {
         MailSynchronizer.loadMailPackage(PushEmail.pushEmail, this.message, direction);
         this.links = PushEmailHelper.parseLinks(this.message.getReplyTo());
         if(this.links.size() > 0) {
            this.bodyText = this.message.getReplyTo().substring(0, this.message.getReplyTo().indexOf("***&&Links&&***"));
         } else {
            this.bodyText = this.message.getReplyTo();
         }

         PushEmail.pushEmail.saveTask.schedule(true);
         // Leaving page 1, Previous is inserted at Next's index, pushing Next up by one, and Next
         // is removed if the new page is the last. Example with 2 pages and Next at 6: Previous
         // takes 6, Next moves to 7, and index 7 is then deleted.
         if(oldPage == 1) {
            this.insert(this.nextIndex, this.prevItem);
            this.prevIndex = this.nextIndex;
            ++this.nextIndex;
            this.addCommandItem(MenuCommands.previousPageAltItem);
            if(this.message.getSizeHint() == this.message.getEncoding()) {
               this.delete(this.nextIndex);
               this.removeCommandItem(MenuCommands.nextPageAltItem);
            }
         } else if(oldPage == this.message.getEncoding()) {
            this.nextIndex = this.append(this.nextItem);
            this.addCommandItem(MenuCommands.nextPageAltItem);
            if(this.message.getSizeHint() == 1) {
               this.delete(this.prevIndex);
               --this.nextIndex;
               this.removeCommandItem(MenuCommands.previousPageAltItem);
            }
         } else if(this.message.getSizeHint() == this.message.getEncoding()) {
            this.delete(this.nextIndex);
            this.removeCommandItem(MenuCommands.nextPageAltItem);
         } else if(this.message.getSizeHint() == 1) {
            this.delete(this.prevIndex);
            --this.nextIndex;
            this.removeCommandItem(MenuCommands.previousPageAltItem);
         }

         // updateMessage gets the same message, so it keeps the links and body set above.
         this.updateMessage(this.message);
      } catch (MailNotFoundException e) {
         // A missing mail shows an error alert, and the form keeps what it had.
         PushEmail.pushEmail.showMailNotFoundErrorAlert(0, e.getMailId());
         System.gc();
      }

   }

   private void showEmptyFolderAlert() {
      Alert alert = new Alert(" Empty folder", " There are no messages in this folder. The applicaction has been synchronized while you were viewing the message. Please select a different folder", null, AlertType.DEFAULT, Resources.alertStyle);
      // Accepting returns to the folder through the acceptCommand branch of commandAction.
      alert.addCommandItem(MenuCommands.acceptCommand);
      alert.setListener(this);
      PushEmail.display.setCurrent(alert);
   }

   private void navigate(boolean backwards) {
      Vector messages = this.folderScreen.currentMessages;
      int position = 0;
      synchronized(messages) {
         position = messages.indexOf(this.message);
      }

      // When the shown message is no longer in the list, stepping starts from 0, so forward lands
      // on 1 and backward on the last message. The empty-folder alert appears only when the
      // message is missing and the list is empty.
      if(position != -1 || position == -1 && messages.size() > 0) {
         if(position == -1) {
            position = 0;
         }

         if(backwards) {
            --position;
         } else {
            ++position;
         }

         // wrap around at both ends of the list
         if(position == messages.size()) {
            position = 0;
         }

         if(position < 0) {
            // Example with 5 messages: forward from 4 gives 5, which becomes 0; backward from 0
            // gives -1, which becomes 4.
            position = messages.size() - 1;
         }

         this.currentIndex = position;
         MailMessage target = (MailMessage)messages.elementAt(position);
         // An unflagged message counts as unread. Here it is flagged, the inbox count is lowered
         // and its row rebuilt, so updateMessage sees it flagged and does not count it again.
         if(!target.isFlagged()) {
            target.setFlagged(true);
            if(PushEmail.selectedFolderIndex == Account.INBOX) {
               ((Account)PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex)).decrementUnreadCount();
               PushEmail.mainForm.setNewMailIndicator(PushEmail.mainForm.hasNewMail());
            }

            ChoiceElement item = PushEmail.mainForm.createMessageItem(target);
            PushEmail.mainForm.mailList.setItem(position, item);
         }

         this.updateMessage(target);
      } else {
         this.showEmptyFolderAlert();
      }

   }

   private void showFirstUnread() {
      Vector messages = this.folderScreen.currentMessages;
      int currentPosition;
      synchronized(messages) {
         currentPosition = messages.indexOf(this.message);
      }

      // Search order: the rows above the current one, nearest first, then from the end down to the
      // row just below it. With 6 messages and the current one at 2, rows 1, 0, 5, 4, 3 are tried.
      // If the current message is not found, the first loop is skipped and the second checks every
      // row.
      int index = currentPosition - 1;
      boolean found = false;

      // search backwards from the current message first
      while(index >= 0) {
         MailMessage candidate = (MailMessage)messages.elementAt(index);
         if(!candidate.isFlagged()) {
            this.currentIndex = index;
            candidate.setFlagged(true);
            if(PushEmail.selectedFolderIndex == Account.INBOX) {
               ((Account)PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex)).decrementUnreadCount();
               PushEmail.mainForm.setNewMailIndicator(PushEmail.mainForm.hasNewMail());
            }

            ChoiceElement item = PushEmail.mainForm.createMessageItem(candidate);
            PushEmail.mainForm.mailList.setItem(index, item);
            this.updateMessage(candidate);
            found = true;
            break;
         }

         --index;
      }

      // then from the end of the list down to the current message
      if(!found) {
         for(int position = messages.size() - 1; position > currentPosition; --position) {
            MailMessage candidate = (MailMessage)messages.elementAt(position);
            if(!candidate.isFlagged()) {
               this.currentIndex = position;
               candidate.setFlagged(true);
               if(PushEmail.selectedFolderIndex == Account.INBOX) {
                  ((Account)PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex)).decrementUnreadCount();
                  PushEmail.mainForm.setNewMailIndicator(PushEmail.mainForm.hasNewMail());
               }

               ChoiceElement item = PushEmail.mainForm.createMessageItem(candidate);
               PushEmail.mainForm.mailList.setItem(position, item);
               this.updateMessage(candidate);
               found = true;
               break;
            }
         }
      }

      if(!found) {
         Alert alert = new Alert(" Not found", " No unread messages in this carpet.", null, AlertType.DEFAULT, Resources.alertStyle);
         // acceptAltCommand brings this screen back.
         alert.addCommandItem(MenuCommands.acceptAltCommand);
         alert.setListener(this);
         PushEmail.display.setCurrent(alert);
      }

   }

   private void updateMessage(MailMessage newMessage) {
      // The comparison is by reference; reloadMessage passes the current message, whose links and
      // body it has already set.
      if(newMessage != this.message) {
         // Stepping to another message shows its own body and links (reloadMessage sets a page's).
         this.links = PushEmailHelper.parseLinks(newMessage.getReplyTo());
         this.bodyText = this.links.size() > 0 ? newMessage.getReplyTo().substring(0, newMessage.getReplyTo().indexOf("***&&Links&&***")) : newMessage.getReplyTo();
      }
      int bodyPosition = EventDispatch.indexOf(this.bodyItem, this);
      int linkCount = this.links.size();
      // remove the link items that follow the body
      if(bodyPosition + 1 != this.prevIndex && bodyPosition + 1 != this.nextIndex && bodyPosition != this.size()) {
         int removeCount = this.size() - bodyPosition;
         if(this.prevIndex != -1 && this.nextIndex != -1) {
            removeCount -= 2;
         } else {
            --removeCount;
         }

         for(int i = 0; i < removeCount; ++i) {
            this.delete(bodyPosition + 1);
         }
      }

      // Both page items are then found, removed along with their menu commands, and re-added only
      // where the new message's page calls for them, always at the end of the form.
      this.prevIndex = EventDispatch.indexOf(this.prevItem, this);
      this.nextIndex = EventDispatch.indexOf(this.nextItem, this);
      if(EventDispatch.indexOf(this.prevItem, this) != -1) {
         this.delete(EventDispatch.indexOf(this.prevItem, this));
         this.removeCommandItem(MenuCommands.previousPageAltItem);
         this.prevIndex = -1;
      }

      if(EventDispatch.indexOf(this.nextItem, this) != -1) {
         this.delete(EventDispatch.indexOf(this.nextItem, this));
         this.removeCommandItem(MenuCommands.nextPageAltItem);
         this.nextIndex = -1;
      }

      if(newMessage.getEncoding() > 1 && newMessage.getSizeHint() != 1) {
         this.prevIndex = this.append(this.prevItem);
         this.addCommandItem(MenuCommands.previousPageAltItem);
      }

      if(newMessage.getEncoding() > 1 && newMessage.getSizeHint() != newMessage.getEncoding()) {
         this.nextIndex = this.append(this.nextItem);
         this.addCommandItem(MenuCommands.nextPageAltItem);
      }

      // this.message still holds the old message here, so the attachments link is added or removed
      // only when the two messages differ in having attachments.
      if(this.message.getAttachments().size() > 0 && newMessage.getAttachments().size() == 0) {
         this.delete(EventDispatch.indexOf(this.attachmentsItem, this));
      } else if(this.message.getAttachments().size() == 0 && newMessage.getAttachments().size() > 0) {
         // Index 3 is right after the to, from and subject items, matching buildFields.
         this.insert(3, this.attachmentsItem);
      }

      this.message = newMessage;
      bodyPosition = EventDispatch.indexOf(this.bodyItem, this);
      // New link items are inserted after the body, ahead of the page items that were re-appended.
      if(linkCount > 0) {
         this.appendLinks(bodyPosition + 1, this.links);
      }

      // Both indexes are read again because the inserts above shift them.
      this.nextIndex = EventDispatch.indexOf(this.nextItem, this);
      this.prevIndex = EventDispatch.indexOf(this.prevItem, this);
      if(newMessage.getEncoding() > 1) {
         this.subjectItem.setText(" " + newMessage.getAttachmentName() + " (" + newMessage.getSizeHint() + "/" + newMessage.getEncoding() + ")");
      } else {
         this.subjectItem.setText(" " + newMessage.getAttachmentName());
      }

      this.bodyItem.setText(this.bodyText);
      this.toItem.setText(newMessage.getCc());
      // The field keeps the label buildFields gave it: under "To:" the recipient.
      this.fromItem.setText(this.extractName("To:".equals(this.fromItem.getLabel()) ? newMessage.getRecipient() : newMessage.getSubject()));
      // The view scrolls back to the top on every update.
      this.scrollTo(0, true);
      // The unread count drops only if the message is still unflagged here; navigate and
      // showFirstUnread flag it first, so they skip this step.
      if(PushEmail.selectedFolderIndex == Account.INBOX && !this.message.isFlagged()) {
         ((Account)PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex)).decrementUnreadCount();
         this.folderScreen.setNewMailIndicator(this.folderScreen.hasNewMail());
      }

      if(!this.message.isFlagged()) {
         this.message.setFlagged(true);
         // The list row at currentIndex is replaced with a fresh item built from the now-flagged
         // message, and a save is scheduled.
         ChoiceElement item = this.folderScreen.createMessageItem(this.message);
         this.folderScreen.mailList.setItem(this.currentIndex, item);
         PushEmail.pushEmail.saveTask.schedule(true);
      }

      ((ChoiceElement)this.folderScreen.mailList.getFocusedItem()).setSelected(false);
      // The old focused row is deselected before currentIndex becomes the list's selection.
      this.folderScreen.mailList.setSelectedIndex(this.currentIndex);
   }

   private void showFolder() {
      PushEmail.display.setCurrent(this.folderScreen);
   }

   // each entry has the form "number-url"
   public void appendLinks(int position, Vector linkList) {
      for(int i = 0; i < linkList.size(); ++i) {
         String link = (String)linkList.elementAt(i);
         // Each entry is split at its first "-", so "3-x" gives a link item labelled 3 with text
         // x; items take consecutive positions starting at position.
         this.insert(position + i, this.buildLinkItem(Integer.parseInt(link.substring(0, link.indexOf("-"))), link.substring(link.indexOf("-") + 1)));
      }

   }

   public LabelItem buildLinkItem(int number, String url) {
      LabelItem item;
      (item = new LabelItem(Integer.toString(number), url, Resources.linkStyle)).setAppearanceMode(2);
      item.setDefaultCommand(MenuCommands.followLinkItem);
      return item;
   }

   // returns the part before "<", or the bracketed address when that part is blank
   public String extractName(String address) {
      // Example: "Ann <x@y>" returns "Ann " with its trailing space.
      int open = address.indexOf("<");
      int close = address.lastIndexOf('>');
      int at = address.indexOf("@");
      if(open != -1 && close != -1 && at != -1) {
         String name;
         // If "@" comes before "<", the prefix is returned even when blank. Otherwise a blank
         // prefix gives "x@y" from "<x@y>", the address between the brackets. Without all of "<",
         // ">" and "@", the input is returned unchanged.
         if(at < open) {
            name = address.substring(0, open);
         } else {
            name = address.substring(0, open);
            if(name.trim().equals("")) {
               name = address.substring(open + 1, close);
            }
         }

         return name;
      }

      return address;
   }
}
