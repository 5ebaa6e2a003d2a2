/*
 * Declares one shared AppCommand object per menu entry and static builders that add chosen sets of
 * them to a BaseForm, ListScreen, Alert, WizardForm or FileBrowser. Several builders read global
 * state from PushEmail and SyncTask at call time: license validity, the account list, the selected
 * account and folder indexes, the sync interval and the socket status. A menu therefore reflects
 * that state only as of the call that built it. Submenus come from passing a parent command as the
 * second argument, and each parent is added before its children. Folder entries are the only
 * commands created fresh on each build; every other entry is one of the static fields.
 */
package unnamed;

import org.torsatix.main.PushEmail;

/**
 * This class defines all application command objects and factory methods
 * for creating menus for different screens.
 */
public class MenuCommands {

	/**
	 * Each field is built once when the class loads and shared by every builder that adds it.
	 * hideItem starts the main menu, hideFolderItem sits under More in buildBackMainMenu, and
	 * hideCommand appears on the last wizard step, so the three Hide entries are separate objects
	 * with different number pairs.
	 */
	public static final AppCommand hideItem = new AppCommand(" Hide", 7, 1);
	public static final AppCommand hideFolderItem = new AppCommand(" Hide", 8, 11);
	public static final AppCommand hideCommand = new AppCommand(" Hide", 2, 3);
	/**
	 * This single Exit object closes the main, mail list, back-main, exit/help, SID, wizard,
	 * step-exit and file browser menus.
	 */
	public static final AppCommand exitCommand = new AppCommand(" Exit", 7, 11);
	public static final AppCommand moreItem = new AppCommand(" More...", 8, 12);

	public static final AppCommand yesCommand = new AppCommand("Yes", 4, 1);
	public static final AppCommand noCommand = new AppCommand(" No", 3, 1);

	public static final AppCommand writeCommand = new AppCommand(" Write", 4, 2);

	/**
	 * discardCommand opens both compose builders, ahead of Send; acceptCommand is the Accept entry
	 * of buildAddressMenu.
	 */
	public static final AppCommand discardCommand = new AppCommand(" Discard", 2, 3);
	public static final AppCommand acceptCommand = new AppCommand(" Accept ", 4, 1);

	/**
	 * This is the pair used by buildConfirmMenu; it repeats the labels and numbers of yesCommand
	 * and noCommand but consists of distinct objects.
	 */
	public static final AppCommand yesConfirm = new AppCommand("Yes", 4, 1);
	public static final AppCommand noConfirm = new AppCommand(" No", 3, 1);

	/**
	 * emptyFolderItem is offered only while the deleted folder is selected and holds at least one
	 * item; yesDelete and noDelete form the buildDeleteConfirmMenu pair.
	 */
	public static final AppCommand emptyFolderItem = new AppCommand(" Empty folder", 8, 2);
	public static final AppCommand yesDelete = new AppCommand("Yes", 4, 1);
	public static final AppCommand noDelete = new AppCommand(" No", 3, 1);

	/**
	 * These two open buildSendMenu, ahead of Help.
	 */
	public static final AppCommand sendCommand = new AppCommand(" Send", 4, 1);
	public static final AppCommand backCommand = new AppCommand(" Back", 3, 2);

	/**
	 * This is the trio used by buildSendCancelMenu, which offers Send, Cancel and Back side by
	 * side.
	 */
	public static final AppCommand sendReplyCommand = new AppCommand(" Send", 4, 1);
	public static final AppCommand cancelCommand = new AppCommand(" Cancel", 3, 2);
	public static final AppCommand backAltCommand = new AppCommand(" Back", 3, 3);
	public static final AppCommand acceptAltCommand = new AppCommand(" Accept ", 4, 1);

	public static final AppCommand configureServerItem = new AppCommand(" Configure Server", 8, 1);
	/**
	 * This is the Back entry shared by the back/help, account, save, address, file, SID, file
	 * browser and save-file menus.
	 */
	public static final AppCommand backToMenuCommand = new AppCommand(" Back", 2, 11);

	public static final AppCommand backNavCommand = new AppCommand(" Back", 3, 1);
	/**
	 * cancelDialogCommand heads buildAttachmentAlertMenu, before Open and Save File.
	 */
	public static final AppCommand cancelDialogCommand = new AppCommand(" Cancel", 2, 11);

	/**
	 * cancelNavCommand and saveCommand are the two entries of buildEditMenu besides Help.
	 */
	public static final AppCommand cancelNavCommand = new AppCommand(" Cancel", 3, 1);
	public static final AppCommand saveCommand = new AppCommand(" Save", 8, 1);
	public static final AppCommand goToItem = new AppCommand(" Go to", 8, 1);
	/**
	 * backSimpleCommand leads buildBackMainMenu, and the mail list offers it only for search
	 * results.
	 */
	public static final AppCommand backSimpleCommand = new AppCommand(" Back", 3, 1);

	/**
	 * findCommand and backFindCommand make up buildFindMenu together with Help.
	 */
	public static final AppCommand findCommand = new AppCommand(" Find", 8, 1);
	public static final AppCommand backFindCommand = new AppCommand(" Back", 3, 1);

	/**
	 * These are the Unselect submenu and its children, filled in by addUnselectSubmenu; their
	 * Select counterparts are selectItem and thisMailItem through allMailItem further down, which
	 * carry different second numbers.
	 */
	public static final AppCommand unselectItem = new AppCommand(" Unselect", 8, 11);
	public static final AppCommand thisItem = new AppCommand(" This", 8, 11);
	public static final AppCommand previousItem = new AppCommand(" Previous", 8, 11);
	public static final AppCommand nextItem = new AppCommand(" Next", 8, 11);
	public static final AppCommand allItem = new AppCommand(" All", 8, 11);
	/**
	 * These, together with the disable, activate, validate and activate-on-device items, are
	 * picked by buildAccountMenu from the account's state.
	 */
	public static final AppCommand editPasswordItem = new AppCommand(" Edit password ", 8, 11);
	public static final AppCommand removeAccountItem = new AppCommand(" Remove account", 8, 11);
	public static final AppCommand retryCommand = new AppCommand("Retry", 8, 11);
	public static final AppCommand acceptNavCommand = new AppCommand(" Accept ", 4, 1);

	public static final AppCommand disableAccountItem = new AppCommand(" Disable account", 8, 11);
	public static final AppCommand activateAccountItem = new AppCommand(" Activate account", 8, 11);
	public static final AppCommand addAddressItem = new AppCommand(" Add address", 4, 8);
	public static final AppCommand searchCommand = new AppCommand(" Find", 4, 2);
	/**
	 * recentContactsItem sits between Accept and Help in buildAddressMenu.
	 */
	public static final AppCommand recentContactsItem = new AppCommand(" Recent contacs", 8, 2);
	public static final AppCommand yesAltCommand = new AppCommand("Yes", 4, 2);
	public static final AppCommand noAltCommand = new AppCommand(" No", 7, 2);

	public static final AppCommand viewLogsItem = new AppCommand(" View Logs", 1, 2);
	public static final AppCommand validateAccountItem = new AppCommand(" Validate account", 8, 11);
	/**
	 * sendAltCommand and rememberSidItem appear in both SID menus, while createSidCommand appears
	 * only in buildSidMenu.
	 */
	public static final AppCommand createSidCommand = new AppCommand(" Create SID", 3, 3);
	public static final AppCommand rememberSidItem = new AppCommand(" remember SID", 8, 3);
	public static final AppCommand sendAltCommand = new AppCommand(" Send", 4, 2);

	public static final AppCommand whatIsSidItem = new AppCommand(" What is SID", 8, 11);
	public static final AppCommand updateAppItem = new AppCommand(" Update Application", 8, 1);
	public static final AppCommand activateOnDeviceItem = new AppCommand(" Activate on device", 8, 11);
	public static final AppCommand updateItem = new AppCommand(" Update", 8, 11);
	/**
	 * step2Command and step4Command are the pair added by buildStepsMenu.
	 */
	public static final AppCommand step2Command = new AppCommand(" Step 2", 8, 11);
	public static final AppCommand step4Command = new AppCommand(" Step 4", 3, 3);
	/**
	 * On the last wizard step, finishCommand is also made the soft-key default when the wizard has
	 * soft keys.
	 */
	public static final AppCommand finishCommand = new AppCommand(" Finish", 8, 1);
	public static final AppCommand addAttachmentItem = new AppCommand(" Add attachment", 8, 5);
	public static final AppCommand takePictureItem = new AppCommand(" Take picture", 4, 1);

	public static final AppCommand viewAttachmentItem = new AppCommand(" View attachment", 8, 5);
	public static final AppCommand zoomInItem = new AppCommand(" Zoom in", 1, 11);
	public static final AppCommand zoomOutItem = new AppCommand(" Zoom out", 1, 11);
	public static final AppCommand goToDoveItem = new AppCommand(" Go to Dove Smart", 8, 1);
	public static final AppCommand continueCommand = new AppCommand(" Continue", 3, 1);

	public static final AppCommand logInCommand = new AppCommand(" LogIn", 4, 1);
	public static final AppCommand activateSubscriptionCommand = new AppCommand(" Activate subscription", 4, 2);
	public static final AppCommand continueAltCommand = new AppCommand(" Continue", 3, 2);
	public static final AppCommand subscribeCommand = new AppCommand(" Subscribe", 3, 1);
	public static final AppCommand acceptSecondCommand = new AppCommand(" Accept ", 3, 2);
	/**
	 * attachItem and openItem are the alternative default commands of the file browser;
	 * buildFileBrowserMenu looks each one up to decide whether to clear the browser first.
	 */
	public static final AppCommand attachItem = new AppCommand(" Attach", 8, 1);
	public static final AppCommand openItem = new AppCommand(" Open", 8, 1);
	public static final AppCommand attachFileItem = new AppCommand(" Attach File", 8, 1);
	/**
	 * saveFileCommand is shared by the file menu, the file browser in directory mode, the
	 * save-file menu and the attachment alert.
	 */
	public static final AppCommand saveFileCommand = new AppCommand(" Save File", 8, 1);
	public static final AppCommand addPictureItem = new AppCommand(" Add new picture", 8, 1);
	public static final AppCommand wapPaymentItem = new AppCommand(" Wap Payment", 8, 4);

	public static final AppCommand openAltItem = new AppCommand(" Open", 8, 2);
	public static final AppCommand nextPageItem = new AppCommand(" Next Page", 8, 3);
	public static final AppCommand previousPageItem = new AppCommand(" Previous Page", 8, 2);
	public static final AppCommand firstPageItem = new AppCommand(" First Page", 8, 1);
	public static final AppCommand lastPageItem = new AppCommand(" Last Page", 8, 4);
	public static final AppCommand continueItem = new AppCommand(" Continue", 8, 10);
	public static final AppCommand backItem = new AppCommand(" Back", 8, 11);
	/**
	 * These are the compose-screen commands. attachMenuItem is a submenu parent holding fileItem
	 * and pictureItem, and it is used instead of attachFileAltItem when the device reports video
	 * capture support.
	 */
	public static final AppCommand sendMailItem = new AppCommand(" Send", 8, 1);
	public static final AppCommand saveDraftItem = new AppCommand(" Save draft ", 8, 11);
	public static final AppCommand addCcBccItem = new AppCommand(" Add cc and bcc", 8, 9);
	public static final AppCommand attachMenuItem = new AppCommand(" Attach", 8, 7);
	public static final AppCommand pictureItem = new AppCommand(" Picture", 8, 7);
	public static final AppCommand fileItem = new AppCommand(" File", 8, 6);
	public static final AppCommand attachFileAltItem = new AppCommand(" Attach File", 8, 7);
	/**
	 * removeAttachmentItem and changeNameItem, with viewAttachmentItem, are the entries only
	 * buildAttachMenu adds.
	 */
	public static final AppCommand removeAttachmentItem = new AppCommand(" Remove attachment", 8, 5);

	public static final AppCommand changeNameItem = new AppCommand(" Change Name", 8, 5);
	/**
	 * The main and mail list menus add subscribeItem and activateSubscriptionItem; the
	 * subscription alert pairs subscribeItem with activateSubscriptionAltItem instead.
	 */
	public static final AppCommand subscribeItem = new AppCommand(" Subscribe", 8, 3);
	public static final AppCommand activateSubscriptionItem = new AppCommand(" Activate subscription", 8, 4);
	public static final AppCommand inviteFriendsItem = new AppCommand(" Invite Friends", 8, 5);
	public static final AppCommand newMailItem = new AppCommand(" New Mail", 8, 6);
	public static final AppCommand addAccountItem = new AppCommand(" Add Account", 8, 7);
	/**
	 * viewFolderItem is the parent for one fresh AppCommand per folder, titled with the folder's
	 * title, created each time a menu with folders is built.
	 */
	public static final AppCommand viewFolderItem = new AppCommand(" View Folder...", 8, 8);
	/**
	 * connectItem and disconnectItem are alternatives: only one is added, chosen by
	 * PushEmail.socketStatus, and only when PushEmail.synchInterval is 0.
	 */
	public static final AppCommand sendReceiveItem = new AppCommand(" Send and Receive", 8, 4);
	public static final AppCommand connectItem = new AppCommand(" Connect", 8, 5);
	public static final AppCommand disconnectItem = new AppCommand(" Disconnect", 8, 5);
	/**
	 * moreMenuItem is the parent of the More submenu; contactUsItem, though listed after it, is
	 * added at top level with a separator rather than under it.
	 */
	public static final AppCommand moreMenuItem = new AppCommand(" More...", 8, 9);
	public static final AppCommand optionsItem = new AppCommand(" Options", 8, 7);
	public static final AppCommand aboutItem = new AppCommand(" About", 8, 8);
	public static final AppCommand helpItem = new AppCommand(" Help", 8, 9);
	public static final AppCommand contactUsItem = new AppCommand(" Contact Us", 8, 10);

	/**
	 * mailOptionsItem is the parent of open, save, find, mark-as and the selection submenus, and
	 * markAsItem nests readItem and notReadItem one level deeper.
	 */
	public static final AppCommand openMailItem = new AppCommand(" Open", 8, 2);
	public static final AppCommand mailOptionsItem = new AppCommand(" Mail Options", 8, 7);
	public static final AppCommand saveMailItem = new AppCommand(" Save", 8, 3);
	public static final AppCommand findMailItem = new AppCommand(" Find", 8, 4);
	public static final AppCommand markAsItem = new AppCommand(" Mark as ...", 8, 6);
	public static final AppCommand notReadItem = new AppCommand(" Not read", 8, 3);
	public static final AppCommand readItem = new AppCommand(" Read", 8, 4);
	/**
	 * selectItem is the parent that addSelectSubmenu fills with thisMailItem, previousMailItem,
	 * nextMailItem and allMailItem.
	 */
	public static final AppCommand selectItem = new AppCommand(" Select", 8, 7);
	public static final AppCommand thisMailItem = new AppCommand(" This", 8, 3);
	public static final AppCommand previousMailItem = new AppCommand(" Previous", 8, 4);
	public static final AppCommand nextMailItem = new AppCommand(" Next", 8, 5);
	public static final AppCommand allMailItem = new AppCommand(" All", 8, 6);
	public static final AppCommand deleteItem = new AppCommand(" Delete", 8, 7);
	/**
	 * These commands serve buildFolderMenu; viewItem is the parent of the page, attachment and
	 * message navigation entries.
	 */
	public static final AppCommand newMailAltItem = new AppCommand(" New Mail", 8, 2);
	public static final AppCommand backMailCommand = new AppCommand(" Back", 3, 1);
	public static final AppCommand forwardItem = new AppCommand(" Forward", 8, 3);
	public static final AppCommand replyItem = new AppCommand(" Reply", 8, 4);
	public static final AppCommand previousPageAltItem = new AppCommand(" Previous Page", 8, 2);
	public static final AppCommand nextPageAltItem = new AppCommand(" Next Page", 8, 3);
	public static final AppCommand viewItem = new AppCommand(" View ...", 8, 6);
	public static final AppCommand previousNavItem = new AppCommand(" Previous", 8, 5);

	public static final AppCommand nextNavItem = new AppCommand(" Next", 8, 6);
	public static final AppCommand nextNotReadItem = new AppCommand(" Next not read", 8, 7);
	public static final AppCommand viewAttachmentFilesItem = new AppCommand(" View attachment files", 8, 4);
	public static final AppCommand followLinkItem = new AppCommand(" Follow the Link ", 8, 5);
	public static final AppCommand helpCommand = new AppCommand(" Help", 3, 5);
	/**
	 * step1Command and step3Command form buildStep3Menu, and step2AltCommand is the optional entry
	 * of buildStepExitMenu.
	 */
	public static final AppCommand step1Command = new AppCommand(" Step 1", 8, 11);
	public static final AppCommand step2AltCommand = new AppCommand(" Step 2", 3, 2);
	public static final AppCommand step3Command = new AppCommand(" Step 3", 3, 2);
	public static final AppCommand retryAltCommand = new AppCommand("Retry", 8, 11);
	/**
	 * inviteCommand pairs with backItem in buildInviteMenu, and laterCommand closes every
	 * subscription alert.
	 */
	public static final AppCommand inviteCommand = new AppCommand(" Invite", 3, 5);
	public static final AppCommand laterCommand = new AppCommand(" Later", 3, 2);
	public static final AppCommand activateSubscriptionAltItem = new AppCommand(" Activate subscription", 8, 6);

	/**
	 * Build the main menu.
	 * 
	 * @param form
	 */
	public static void buildMainMenu(BaseForm form) {
		// Hide is the first entry of the main menu whatever the account or license state.
		form.addCommand(hideItem);
		// Because && binds tighter than ||, the subscription entries appear when the license is
		// invalid, or when SyncTask.serverPollHours is above -1 and PushEmail.oviStore is false.
		// For example, a valid license with serverPollHours 0 and oviStore false still shows them,
		// while serverPollHours -1 with a valid license hides them.
		if (!PushEmail.pushEmail.licenseInfo.isValid() || SyncTask.serverPollHours > -1
			&& !PushEmail.oviStore) {

			form.addCommand(subscribeItem);
			form.addCommand(activateSubscriptionItem);
		}
		// Invite Friends needs both the feature flag and at least one account.
		if (PushEmail.inviteFriendsEnabled) {
			if (PushEmail.accounts.size() > 0) {
				form.addCommand(inviteFriendsItem, Resources.menuSeparator);
			}
		}

		// All folder-dependent entries sit inside this size check, because the selected account is
		// fetched with elementAt, which has nothing to return on an empty list.
		if (PushEmail.accounts.size() > 0) {
			Account account = (Account) PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex);
			// Empty folder appears only when the selected folder index equals Account.DELETED and
			// the folder at that same index of the account's folder list has at least one item.
			if (PushEmail.selectedFolderIndex == Account.DELETED
				&& ((NamedList) account.getFolders().elementAt(Account.DELETED)).getItems().size() > 0) {

				form.addCommand(emptyFolderItem, Resources.menuSeparator);
			}

			form.addCommand(newMailItem, Resources.menuSeparator);
			form.addCommand(addAccountItem);
			form.addCommand(viewFolderItem, Resources.menuSeparator);

			// add each folder to the Folders menu
			for (int i = 0; i < account.getFolders().size(); i++) {
				NamedList folder = (NamedList) account.getFolders().elementAt(i);
				// Each folder becomes a new AppCommand nested under viewFolderItem, in folder-list
				// order, and is recreated on every build.
				form.addCommand(new AppCommand(folder.getTitle(), 8, 1), viewFolderItem);

			}

		} else {
			// With no accounts, Add Account is the only account entry and no folder submenu is
			// built.
			form.addCommand(addAccountItem);
		}

		// The More parent is added here, before any child is attached to it.
		form.addCommand(moreMenuItem, Resources.menuSeparator);
		if (PushEmail.accounts.size() > 0) {
			// Send and Receive needs an account in this builder, and it is placed ahead of the
			// connection toggle.
			form.addCommand(sendReceiveItem, moreMenuItem);
		}
		// The connection toggle needs PushEmail.synchInterval to be 0; a socketStatus of 0 yields
		// Connect, and any other value yields Disconnect.
		if (PushEmail.synchInterval == 0) {
			if (PushEmail.socketStatus == 0) {
				form.addCommand(connectItem, moreMenuItem, Resources.menuSeparator);
			} else {
				form.addCommand(disconnectItem, moreMenuItem, Resources.menuSeparator);
			}
		}
		form.addCommand(optionsItem, moreMenuItem);
		form.addCommand(aboutItem, moreMenuItem);
		form.addCommand(helpItem, moreMenuItem);
		// Contact Us and Exit are top-level entries that close the menu.
		form.addCommand(contactUsItem, Resources.menuSeparator);
		form.addCommand(exitCommand);
	}

	/**
	 * Build the compose menu.
	 * 
	 * @param form
	 */
	public static void buildComposeMenu(BaseForm form) {
	form.addCommand(discardCommand);
		form.addCommand(sendMailItem, Resources.menuSeparator);
		// System.getProperty returns null when the property is absent, so calling equals on the
		// literal makes that case false and falls through to the single Attach File entry.
		if ("true".equals(System.getProperty("supports.video.capture"))) {
			form.addCommand(attachMenuItem);
			// fileItem and pictureItem become children of attachMenuItem, which is added just
			// before them.
			form.addCommand(fileItem, attachMenuItem);
			form.addCommand(pictureItem, attachMenuItem);

		} else {
			form.addCommand(attachFileAltItem);
		}
		// Add cc and bcc, then Save draft, close the menu.
		form.addCommand(addCcBccItem, Resources.menuSeparator);
		form.addCommand(saveDraftItem);
	}

	/**
	 * Build the compose menu for a mail that has attachments.
	 * 
	 * @param form
	 */
	public static void buildAttachMenu(BaseForm form) {
		// This method starts exactly like buildComposeMenu, so a change to those shared entries
		// has to be made in both methods to keep the two screens alike.
		form.addCommand(discardCommand);
		form.addCommand(sendMailItem, Resources.menuSeparator);
		if ("true".equals(System.getProperty("supports.video.capture"))) {
			form.addCommand(attachMenuItem);
			form.addCommand(fileItem, attachMenuItem);
			form.addCommand(pictureItem, attachMenuItem);

		} else {
			form.addCommand(attachFileAltItem);
		}
		// Remove, view and rename attachment are the entries this menu adds over buildComposeMenu,
		// placed between the attach entries and Add cc and bcc.
		form.addCommand(removeAttachmentItem);
		form.addCommand(viewAttachmentItem);
		form.addCommand(changeNameItem);
		form.addCommand(addCcBccItem, Resources.menuSeparator);
		form.addCommand(saveDraftItem);
	}

	/**
	 * Build the confirmation menu.
	 * 
	 * @param alert
	 */
	public static void buildConfirmMenu(Alert alert) {
		// Yes is added before No.
		alert.addCommand(yesConfirm);
		alert.addCommand(noConfirm);
	}

	/**
	 * Build the menu shown while reading a mail.
	 * 
	 * @param form
	 * @param mail
	 * @param hasAttachments
	 */
	public static void buildFolderMenu(BaseForm form, MailMessage mail, boolean hasAttachments) {
		// Back, New Mail, Forward and Reply are always present, and the View submenu is built
		// after them.
		form.addCommand(backMailCommand);
		form.addCommand(newMailAltItem);
		form.addCommand(forwardItem);
		form.addCommand(replyItem, Resources.menuSeparator);
		form.addCommand(viewItem);
		// Previous Page needs getSizeHint above 1, and its separator is added only when no Next
		// Page follows, since Next Page carries its own. For example, getSizeHint 2 with
		// getEncoding 5 gives Previous and then Next with one separator, while 5 and 5 gives
		// Previous with a separator and no Next.
		if (mail.getSizeHint() > 1) {
			if (mail.getSizeHint() < mail.getEncoding()) {
				form.addCommand(previousPageAltItem, viewItem);
			} else {
				form.addCommand(previousPageAltItem, viewItem, Resources.menuSeparator);
			}
		}
		// Next Page appears while getSizeHint is below getEncoding; with both equal to 1, neither
		// page entry is added.
		if (mail.getSizeHint() < mail.getEncoding()) {
			form.addCommand(nextPageAltItem, viewItem, Resources.menuSeparator);
		}
		// The attachment entry comes after the page entries and brings its own separator.
		if (hasAttachments) {
			form.addCommand(viewAttachmentFilesItem, viewItem, Resources.menuSeparator);
		}
		// Next, Next not read and Previous always end the View submenu, in that order.
		form.addCommand(nextNavItem, viewItem);
		form.addCommand(nextNotReadItem, viewItem);
		form.addCommand(previousNavItem, viewItem);
	}

	/**
	 * Build the mail list menu.
	 * 
	 * @param form
	 * @param ignoredFlag
	 * @param isSaved
	 * @param isSearchResult
	 * @param currentSelected
	 * @param position
	 * @param selectionState below 1 offers Select, above -1 offers Unselect
	 */
	public static void buildMailListMenu(BaseForm form, boolean ignoredFlag, boolean isSaved,
		boolean isSearchResult, boolean currentSelected, int position, int selectionState) {

		// This uses the same subscription condition as buildMainMenu, with && binding tighter than
		// ||.
		if (!PushEmail.pushEmail.licenseInfo.isValid() || SyncTask.serverPollHours > -1
			&& !PushEmail.oviStore) {

			form.addCommand(subscribeItem);
			form.addCommand(activateSubscriptionItem);
		}
		if (PushEmail.inviteFriendsEnabled && PushEmail.accounts.size() > 0) {
			form.addCommand(inviteFriendsItem, Resources.menuSeparator);
		}
		// The selected account is read here without a size check, so this builder needs at least
		// one account and a valid PushEmail.selectedAccountIndex.
		Account account = (Account) PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex);
		// For search results the deleted-folder check is skipped and Back is added instead;
		// outside a search, Empty folder follows the same rule as in the main menu.
		if (!isSearchResult && PushEmail.selectedFolderIndex == Account.DELETED
			&& ((NamedList) account.getFolders().elementAt(Account.DELETED)).getItems().size() > 0) {

			form.addCommand(emptyFolderItem, Resources.menuSeparator);
		} else if (isSearchResult) {
			form.addCommand(backSimpleCommand);
		}
		form.addCommand(newMailItem);
		form.addCommand(deleteItem);
		// Outbox and draft folders get no Mail Options submenu, so open, save, find, mark-as and
		// selection are unavailable there.
		if (PushEmail.selectedFolderIndex != Account.OUTBOX && PushEmail.selectedFolderIndex != Account.DRAFT) {
			form.addCommand(mailOptionsItem, Resources.menuSeparator);
			form.addCommand(openMailItem, mailOptionsItem);
			// Save is left out when isSaved is true.
			if (!isSaved) {
				form.addCommand(saveMailItem, mailOptionsItem);
			}
			form.addCommand(findMailItem, mailOptionsItem);
			form.addCommand(markAsItem, mailOptionsItem);
			form.addCommand(readItem, markAsItem);
			form.addCommand(notReadItem, markAsItem);
			// selectionState decides which selection submenus appear: -1 gives only Select, 1
			// gives only Unselect, and 0 gives both. currentSelected and position pass through
			// unchanged.
			if (selectionState < 1) {
				addSelectSubmenu(form, currentSelected, position, mailOptionsItem);
			}
			if (selectionState > -1) {
				addUnselectSubmenu(form, currentSelected, position, mailOptionsItem);
			}
		}
		if (PushEmail.accounts.size() > 0) {
			form.addCommand(addAccountItem);
			form.addCommand(viewFolderItem, Resources.menuSeparator);

			// add each folder to the Folders menu
			for (int i = 0; i < account.getFolders().size(); i++) {
				NamedList folder = (NamedList) account.getFolders().elementAt(i);
				form.addCommand(new AppCommand(folder.getTitle(), 8, 1), viewFolderItem);
			}
		} else {
			form.addCommand(addAccountItem, Resources.menuSeparator);
		}
		// The tail matches the main menu, except that Send and Receive here follows the connection
		// toggle and is added without an account check.
		form.addCommand(moreMenuItem, Resources.menuSeparator);
		if (PushEmail.synchInterval == 0) {
			if (PushEmail.socketStatus == 0) {
				form.addCommand(connectItem, moreMenuItem, Resources.menuSeparator);
			} else {
				form.addCommand(disconnectItem, moreMenuItem, Resources.menuSeparator);
			}
		}
		form.addCommand(sendReceiveItem, moreMenuItem);
		form.addCommand(optionsItem, moreMenuItem);
		form.addCommand(aboutItem, moreMenuItem);
		form.addCommand(helpItem, moreMenuItem);
		form.addCommand(contactUsItem, Resources.menuSeparator);
		form.addCommand(exitCommand);
	}

	/**
	 * Add the Select submenu; position -1 hides Previous, 1 hides Next.
	 */
	public static void addSelectSubmenu(BaseForm form, boolean currentSelected, int position, AppCommand parent) {
		// selectItem goes under the given parent, and the rest of the entries nest under
		// selectItem.
		form.addCommand(selectItem, parent);
		// A position of -1 drops Previous and a position of 1 drops Next; any other value, such as
		// 0, keeps both.
		if (position != -1) {
			form.addCommand(previousMailItem, selectItem);
		}
		// This is offered only when the current mail is not selected; addUnselectSubmenu uses the
		// opposite test, so when both submenus are built, This appears in exactly one of them.
		if (!currentSelected) {
			form.addCommand(thisMailItem, selectItem);
		}
		if (position != 1) {
			form.addCommand(nextMailItem, selectItem);
		}
		// All is added whatever the position or selection.
		form.addCommand(allMailItem, selectItem);
	}

	/**
	 * Add the Unselect submenu; position -1 hides Previous, 1 hides Next.
	 */
	public static void addUnselectSubmenu(BaseForm form, boolean currentSelected, int position, AppCommand parent) {
		// This mirrors addSelectSubmenu using the Unselect objects.
		form.addCommand(unselectItem, parent);
		if (position != -1) {
			form.addCommand(previousItem, unselectItem);
		}
		// This is offered only when the current mail is already selected.
		if (currentSelected) {
			form.addCommand(thisItem, unselectItem);
		}
		if (position != 1) {
			form.addCommand(nextItem, unselectItem);
		}
		form.addCommand(allItem, unselectItem);
	}

	/**
	 * This uses its own Yes/No objects, separate from the confirmation pair of buildConfirmMenu.
	 */
	public static void buildDeleteConfirmMenu(Alert alert) {
		alert.addCommand(yesDelete);
		alert.addCommand(noDelete);
	}

	/**
	 * Help here is the same helpItem that other builders nest under More, added at top level.
	 */
	public static void buildSendMenu(BaseForm form) {
		form.addCommand(sendCommand);
		form.addCommand(backCommand);
		form.addCommand(helpItem);
	}

	/**
	 * Both Cancel and Back are offered, each a distinct object from the Back of buildSendMenu.
	 */
	public static void buildSendCancelMenu(BaseForm form) {
		form.addCommand(sendReplyCommand);
		form.addCommand(cancelCommand);
		form.addCommand(backAltCommand);
		form.addCommand(helpItem);
	}

	/**
	 * This menu holds only Exit and Help.
	 */
	public static void buildExitHelpMenu(BaseForm form) {
		form.addCommand(exitCommand);
		form.addCommand(helpItem);
	}

	/**
	 * This menu holds only Back and Help.
	 */
	public static void buildBackHelpMenu(ListScreen list) {
		list.addCommand(backToMenuCommand);
		list.addCommand(helpItem);
	}

	/**
	 * Build the account settings menu.
	 * 
	 * @param list
	 * @param accountEnabled
	 * @param activationState 1 when the account is active on the device
	 * @param validated
	 */
	public static void buildAccountMenu(ListScreen list, boolean accountEnabled, int activationState, boolean validated) {
		list.addCommand(backToMenuCommand);
		list.addCommand(addAccountItem);
		// An activationState of 1 shows enable/disable and password editing, and any other value
		// replaces them with Activate on device. When activationState is 1, accountEnabled picks
		// Disable if true and Activate if false; activationState 0 with accountEnabled true gives
		// Activate on device and no Disable.
		if (activationState == 1) {
			if (accountEnabled) {
				list.addCommand(disableAccountItem);
			} else {
				list.addCommand(activateAccountItem);
			}
			list.addCommand(editPasswordItem);
		} else {
			list.addCommand(activateOnDeviceItem);
		}
		// Remove account is always present, and Validate account appears only while the account is
		// not validated.
		list.addCommand(removeAccountItem);
		if (!validated) {
			list.addCommand(validateAccountItem);
		}
		list.addCommand(helpItem);
	}

	/**
	 * The saveMailItem entry here is the same object used under Mail Options in the mail list
	 * menu.
	 */
	public static void buildSaveMenu(BaseForm form) {
		form.addCommand(backToMenuCommand);
		form.addCommand(saveMailItem);
		form.addCommand(helpItem);
	}

	/**
	 * This menu holds Cancel, Save and Help.
	 */
	public static void buildEditMenu(BaseForm form) {
		form.addCommand(cancelNavCommand);
		form.addCommand(saveCommand);
		form.addCommand(helpItem);
	}

	/**
	 * This menu holds Back, Accept, Recent contacts and Help.
	 */
	public static void buildAddressMenu(BaseForm form) {
		form.addCommand(backToMenuCommand);
		form.addCommand(acceptCommand);
		form.addCommand(recentContactsItem);
		form.addCommand(helpItem);
	}

	/**
	 * Unlike the main menu, this one puts Hide under More and has no subscription, invite,
	 * empty-folder or Contact Us entries.
	 */
	public static void buildBackMainMenu(BaseForm form) {
		form.addCommand(backSimpleCommand);
		form.addCommand(newMailItem);
		if (PushEmail.accounts.size() > 0) {
			form.addCommand(addAccountItem);
			form.addCommand(viewFolderItem, Resources.menuSeparator);
			// The account is read inside the size check, so an empty account list just adds Add
			// Account with a separator.
			Account account = (Account) PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex);

			// add each folder to the Folders menu
			for (int i = 0; i < account.getFolders().size(); i++) {
				NamedList folder = (NamedList) account.getFolders().elementAt(i);
				form.addCommand(new AppCommand(folder.getTitle(), 8, 1), viewFolderItem);
			}
		} else {
			form.addCommand(addAccountItem, Resources.menuSeparator);
		}
		form.addCommand(moreMenuItem, Resources.menuSeparator);
		form.addCommand(optionsItem, moreMenuItem);
		form.addCommand(hideFolderItem, moreMenuItem);
		form.addCommand(aboutItem, moreMenuItem);
		form.addCommand(helpItem, moreMenuItem);
		if (PushEmail.synchInterval == 0) {
			if (PushEmail.socketStatus == 0) {
				form.addCommand(connectItem, moreMenuItem, Resources.menuSeparator);
			} else {
				form.addCommand(disconnectItem, moreMenuItem, Resources.menuSeparator);
			}
		}
		// Send and Receive is added here without an account check, after the connection toggle.
		form.addCommand(sendReceiveItem, moreMenuItem);
		form.addCommand(exitCommand);
	}

	/**
	 * This menu holds Find, Back and Help.
	 */
	public static void buildFindMenu(BaseForm form) {
		form.addCommand(findCommand);
		form.addCommand(backFindCommand);
		form.addCommand(helpItem);
	}

	/**
	 * The list's open command comes first, and the fixed commands follow it.
	 */
	public static void buildFileMenu(ListScreen list) {
		// ListScreen.openCommand is a static field of ListScreen, shared across screens the same
		// way as the fields here.
		list.addCommand(ListScreen.openCommand);
		list.addCommand(saveFileCommand);
		list.addCommand(openAltItem);
		list.addCommand(backToMenuCommand);
		list.addCommand(helpItem);
	}

	/**
	 * This differs from buildSidSendMenu by adding Create SID and Exit.
	 */
	public static void buildSidMenu(BaseForm form) {
		form.addCommand(sendAltCommand);
		form.addCommand(createSidCommand);
		form.addCommand(rememberSidItem);
		form.addCommand(backToMenuCommand);
		form.addCommand(exitCommand);
		form.addCommand(helpItem);
	}

	/**
	 * This menu holds Send, remember SID, Back and Help.
	 */
	public static void buildSidSendMenu(BaseForm form) {
		form.addCommand(sendAltCommand);
		form.addCommand(rememberSidItem);
		form.addCommand(backToMenuCommand);
		form.addCommand(helpItem);
	}

	/**
	 * This menu holds Step 3 and Step 1.
	 */
	public static void buildStep3Menu(BaseForm form) {
		form.addCommand(step3Command);
		form.addCommand(step1Command);
	}

	/**
	 * This menu holds Back and Invite.
	 */
	public static void buildInviteMenu(BaseForm form) {
		form.addCommand(backItem);
		form.addCommand(inviteCommand);
	}

	/**
	 * This menu holds Step 2 and Step 4.
	 */
	public static void buildStepsMenu(BaseForm form) {
		form.addCommand(step2Command);
		form.addCommand(step4Command);
	}

	/**
	 * Build the wizard menu: Finish on the last step, Continue otherwise.
	 * 
	 * @param wizard
	 */
	public static void buildWizardMenu(WizardForm wizard) {
		// On the last step, Finish is added, and it is also made the soft-key default when
		// getSoftKeys is not null, so a wizard without soft keys still gets the Finish entry.
		if (wizard.onLastStep) {
			wizard.addCommand(finishCommand);
			if (wizard.getSoftKeys() != null) {
				wizard.getSoftKeys().setDefaultCommand(finishCommand);
			}
			// Hide and Exit are added together, and only when hideExit is false; earlier steps
			// always show Exit next to Continue.
			if (!wizard.hideExit) {
				wizard.addCommand(hideCommand);
				wizard.addCommand(exitCommand);
			}
		} else {
			wizard.addCommand(continueAltCommand);
			wizard.addCommand(exitCommand);
		}
	}

	/**
	 * Step 2 is optional, and Exit is always added.
	 */
	public static void buildStepExitMenu(BaseForm form, boolean showStep2) {
		if (showStep2) {
			form.addCommand(step2AltCommand);
		}
		form.addCommand(exitCommand);
	}

	/**
	 * The one-argument form builds the browser in open mode.
	 */
	public static void buildFileBrowserMenu(FileBrowser browser) {
		buildFileBrowserMenu(browser, true);
	}

	/**
	 * Build the file browser menu, with Open as default in open mode
	 * and Attach otherwise.
	 * 
	 * @param browser
	 * @param openMode
	 */
	public static void buildFileBrowserMenu(FileBrowser browser, boolean openMode) {
		// clearCommands runs only when the other mode's default command is present. A browser that
		// already has the requested default skips re-adding it, and a fresh browser with neither
		// gets the command added without clearing.
		if (openMode) {
			if (browser.getCommand(openItem) == null) {
				if (browser.getCommand(attachItem) != null) {
					browser.clearCommands();
				}
				browser.addCommand(openItem);
				browser.setDefaultCommand(openItem);
			}
		} else if (browser.getCommand(attachItem) == null) {
			if (browser.getCommand(openItem) != null) {
				browser.clearCommands();
			}
			browser.addCommand(attachItem);
			browser.setDefaultCommand(attachItem);
		}
		// Save File is offered only when FileBrowser.directoryMode is set (the browser picks a folder to save into).
		if (FileBrowser.directoryMode) {
			browser.addCommand(saveFileCommand);
		}
		// Back and Exit end the menu in both modes.
		browser.addCommand(backToMenuCommand);
		browser.addCommand(exitCommand);
	}

	public static void buildSaveFileMenu(BaseForm form) {
		form.addCommand(backToMenuCommand);
		form.addCommand(saveFileCommand);
	}

	/**
	 * This alert offers Cancel, Open and Save File.
	 */
	public static void buildAttachmentAlertMenu(Alert alert) {
		alert.addCommand(cancelDialogCommand);
		alert.addCommand(openAltItem);
		alert.addCommand(saveFileCommand);
	}

	/**
	 * When not subscribed, the subscription items come first and Invite Friends gets a separator;
	 * when subscribed, only Invite Friends can appear, without a separator. Later is always the
	 * last entry.
	 */
	public static void buildSubscriptionMenu(Alert alert, boolean subscribed) {
		if (!subscribed) {
			alert.addCommand(subscribeItem);
			alert.addCommand(activateSubscriptionAltItem);
			if (PushEmail.inviteFriendsEnabled && PushEmail.accounts.size() > 0) {
				alert.addCommand(inviteFriendsItem, Resources.menuSeparator);
			}
		} else if (PushEmail.inviteFriendsEnabled && PushEmail.accounts.size() > 0) {
			alert.addCommand(inviteFriendsItem);
		}
		alert.addCommand(laterCommand);
	}

}
