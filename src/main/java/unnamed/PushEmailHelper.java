/*
 * Static helpers for a mobile mail client. They cover new-mail alerts (vibration and a MIDI tone),
 * error and notification alerts, and a space-separated line protocol: encodeMessage frames
 * outgoing commands and parseMessage splits incoming lines into source, command and parameters.
 * They also cover settings persistence, timezone and date arithmetic, link extraction from mail
 * bodies, and SMS sending. Most methods read and write public static fields of PushEmail, so state
 * is shared with that class. Settings move in a fixed order: loadSettings unpacks the AppData
 * vector into PushEmail fields, and saveSettings packs them back through collectSettings and
 * writeStoredData, where handleStorageError retries a failed put while storedData is still set.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.torsatix.main.PushEmail;

/**
 * Only playAlertSound creates instances, each registered as the listener of one Player; every
 * other member is static.
 */
public final class PushEmailHelper implements PlayerListener {

	/**
	 * Result of the last saveSettings. writeStoredData has a local of the same name, so only
	 * saveSettings assigns this field.
	 */
	private static boolean saveSucceeded = true;
	
	/**
	 * The current alert Player and its volume control; each playAlertSound replaces them and
	 * playerUpdate clears them on CLOSED.
	 */
	private static Player player = null;
	private static VolumeControl volumeControl = null;
	/**
	 * Vector written under key AppData. It starts empty, is filled by saveSettings and set to null
	 * once the write returns, so handleStorageError can only retry with it during a save.
	 */
	private static Vector storedData = new Vector();

	
	/**
	 * Built once at class load by openStorage; every read and write of AppData goes through this
	 * map.
	 */
	public static final RecordStoreMap storage = openStorage();
	/**
	 * Last Schedule built by collectSettings; saveSettings sets it back to null. loadSettings uses
	 * a local of the same name and leaves this field untouched.
	 */
	private static Schedule settings;
	/**
	 * Kept so showReceivedNotification can update the alert while it is on screen instead of
	 * stacking new ones.
	 */
	public static Alert receivedAlert;


	public static void alertNewMail() {
		// Any value of defaultNewMailAlert other than 0, 1 or 2 gives no alert at all.
		switch (PushEmail.defaultNewMailAlert) {
		case 0: // sound and vibration
			vibrate();
			playAlertSound();
			break;
		case 1: // vibration only
			vibrate();
			break;
		case 2: // sound only
			playAlertSound();
			break;
		}
	}

	public static void vibrate() {
		// Vibrates for 1000 ms, and only where the device reports support.
		if (Vibration.isSupported()) {
			Vibration.vibrate(1000);
		}
	}

	public static void playAlertSound() {
		// IO and media errors are swallowed, so a failure just leaves the alert silent.
		try {
			// The media stream is opened lazily on first use and closed again by playerUpdate once
			// the player reports CLOSED.
			if (PushEmail.pushEmail.mediaStream == null) PushEmail.pushEmail.openMediaStream();
			
			player = Manager.createPlayer(PushEmail.pushEmail.mediaStream, "audio/midi");
			player.addPlayerListener( new PushEmailHelper() );
			// realize must come before getControl, since a player's controls are only available
			// once it is realized; prefetch and start then play the tone.
			player.realize();
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			if ( volumeControl != null) {
				// 100 is the top of the VolumeControl range, so the tone plays at full volume.
				volumeControl.setLevel(100);
			}
			player.prefetch();
			player.start();
		} catch (IOException ioe) {
		} catch (MediaException me) {
		}
	}

	public static void showSyncError(String title, String errorText) {
		Alert alert = new Alert(
		        title, errorText,
		        null, AlertType.ERROR, Resources.ERROR);

		alert.setLevel( ErrorLevel.ERROR );
		
		// Tags the alert as "synchError" in PushEmail.object2flag and makes PushEmail.pushEmail
		// its listener, so the handler there receives this alert with that tag.
		PushEmail.object2flag.put(alert, "synchError");
		
		alert.setListener(PushEmail.pushEmail);
		
		PushEmail.display.show(alert);
	}

	/**
	 * Frames a command as the two bytes "PM", a two-byte length and the bytes of "command arg1
	 * arg2 ...". Example: command "PNG" with no parameters gives P M 0x00 0x03 P N G.
	 */
	public static ByteArrayOutputStream encodeMessage(PushMessage msg) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos  = new DataOutputStream(baos);

		try {
        	byte[] header = "PM".getBytes();
        	StringBuffer buffer = new StringBuffer("");
        	Vector args = msg.getParameters();

        	buffer.append(msg.getCommand());
        	for (int i = 0; i < args.size(); i++) {
        		buffer.append(" " + args.elementAt(i));
        	}
        	byte[] data = buffer.toString().getBytes();
        	// The byte count is narrowed to a short, and writeShort emits it high byte first.
        	short size = (short) data.length;

        	dos.write(header);
        	dos.writeShort(size);
        	dos.write(data);
        	// Any exception is swallowed and the stream is returned as far as it got; closing a
        	// ByteArrayOutputStream leaves its bytes readable.
        	dos.close();
		} catch(Exception e) {
		}
		return baos;
	}

	/**
	 * Turns one incoming line into a PushMessage. A one-token line is accepted only as SYN or BYE;
	 * null input or any other one-token line returns null.
	 */
	public static PushMessage parseMessage(String msg) {
		PushMessage pm = new PushMessage();
		
		if (msg == null) return null;
		
		// splitBySpace keeps empty tokens, so a leading space makes tokens[0] empty and the early
		// return below yields a message with nothing set.
		String[] tokens = splitBySpace(msg);
		
		if (tokens.length == 1) {
			if (msg.equals("SYN")) {
				pm.setCommand(msg);
			} else if (msg.equals("BYE")) {
				pm.setCommand(msg);
			} else {
				return null;
			}
			return pm;
		}
		
		// getCommandType caps how many tokens become separate parameters. Example: "NIC 0 a b c"
		// gives type 3 and 5 tokens, so limit is 3. NIC is not a keyword, so the source is NIC,
		// the command is 0, parameter a is added and "b c" becomes the last parameter.
		int commandType = getCommandType(msg);
        int limit = commandType > 0 ? Math.min(commandType, tokens.length) : tokens.length;

        if (limit > 0) {
        	String t0 = tokens[0];
            if(t0.equals("")) return pm;
            int i=1;
            // A first token outside the keyword list is taken as the sender, and the command moves
            // to the second token.
            if (!isCommandKeyword(t0)) {
                pm.setSource(t0);
                pm.setCommand(tokens[1]);
                i++;
            } else {
                pm.setCommand(t0);
            }

            for(; i<limit; i++) {
                String str = tokens[i];
                pm.getParameters().addElement(str);
            }

            // the tokens past the limit are joined into a single last argument
            if (limit < tokens.length) {
            	String argStrParts = "";
            	for(int j=limit; j<tokens.length; j++) {
            		argStrParts = argStrParts + tokens[j] + " ";
            	}
            	pm.getParameters().addElement(argStrParts.trim());
            }

        }
		return pm;
	}

	/**
	 * Returns the token limit for parseMessage, with 0 meaning no limit; the first matching test
	 * wins. Each test is a plain substring search over the whole line, so a match inside the
	 * parameters counts too.
	 */
	private static int getCommandType(String msg) {
		int commandType = 0;
		if (msg.indexOf("NIC 0") != -1) {
			commandType = 3;
		} else if (msg.indexOf("LIS 0") != -1 ||
				   msg.indexOf("LIS 4") != -1) {
			commandType = 8;
		} else if (msg.indexOf("MSG 4") != -1 ||
				   msg.indexOf("GRU 9") != -1 ||
				   msg.indexOf("GRU 10") != -1) {
			commandType = 6;
		} else if (msg.indexOf("GRU 6") != -1 ||
				   msg.indexOf("GRU 7") != -1) {
			commandType = 5;
		}
		return commandType;
	}
	
	/**
	 * Line-start keywords for which parseMessage reads the first token as the command rather than
	 * a sender.
	 */
	private static boolean isCommandKeyword(String str) {
		if (str.equals("INI") || str.equals("PNG") || str.equals("BYE") || str.equals("RDY")
				|| str.equals("PSD") || str.equals("NAK") || str.equals("CHL")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Splits on every single space, keeping empty strings between adjacent spaces; e.g. "A  B"
	 * gives "A", "", "B". The result always holds at least one element.
	 */
	private static String[] splitBySpace(String msg) {
		Vector vResult = new Vector();
		String token = " "; 
		int index = msg.indexOf(token);
		while (index >= 0) { 
			vResult.addElement(msg.substring(0, index)); 
			msg = msg.substring(index + token.length()); 
			index = msg.indexOf(token); 
		}
		vResult.addElement(msg);
		String[] vResultElements = new String[vResult.size()]; 
		if (vResult.size() > 0) {
			for (int i = 0; i < vResult.size(); i++) {
				vResultElements[i] = (String) vResult.elementAt(i);
			}
		}
		return vResultElements;
	}
	
	/**
	 * Case-insensitive substring search over subject, sender, body, attachment name, reply-to and
	 * recipient; the else-if chain adds each message at most once. folderId is a position in the
	 * account's folder vector. Only the first account with accId is searched; an unknown accId
	 * gives an empty vector, and an empty query matches every message.
	 */
	public static Vector searchMessages(String queryString, int accId, int folderId) {

		Vector matches = new Vector();

		for (int i=0; i<PushEmail.accounts.size(); i++) {
			Account acc = (Account) PushEmail.accounts.elementAt(i);
			if (acc.getId() == accId) {
				NamedList folder = (NamedList) acc.getFolders().elementAt(folderId);
				for (int j=0; j<folder.getItems().size(); j++) {
					MailMessage msg = (MailMessage) folder.getItems().elementAt(j);
					if (msg.getSubject().toLowerCase().indexOf(queryString.toLowerCase()) >= 0) {
						matches.addElement(msg);
					} else if (msg.getSender().toLowerCase().indexOf(queryString.toLowerCase()) >= 0) {
						matches.addElement(msg);
					} else if (msg.getBody().toLowerCase().indexOf(queryString.toLowerCase()) >= 0) {
						matches.addElement(msg);
					} else if (msg.getAttachmentName().toLowerCase().indexOf(queryString.toLowerCase()) >= 0) {
						matches.addElement(msg);
					} else if (msg.getReplyTo().toLowerCase().indexOf(queryString.toLowerCase()) >= 0) {
						matches.addElement(msg);
					} else if (msg.getRecipient().toLowerCase().indexOf(queryString.toLowerCase()) >= 0) {
						matches.addElement(msg);
					}
				}
				break;
			}
		}

		return matches;
	}
	
	/**
	 * Falls back to the no-argument RecordStoreMap when opening the AppData store throws
	 * IOException, so that failure still leaves storage set.
	 */
	public static final RecordStoreMap openStorage() {

		try {
			return new RecordStoreMap("AppData");
		} catch (IOException e1) {
			return new RecordStoreMap();
		}
	}
	
	/**
	 * Element 0 of the stored vector is the Schedule, element 1 the APN RecordEntry and element 2
	 * the LicenseInfo; missing trailing entries get fresh objects. For any other size, an empty
	 * vector included, a default Schedule is used and apnData and licenseInfo keep their values.
	 * Each getter feeds a PushEmail field that collectSettings passes back to the Schedule
	 * constructor, so keep both methods in step.
	 */
	public static void loadSettings() {

		Vector data = readStoredData();

		Schedule settings = new Schedule();

		if (data.size() == 1) {
			settings = (Schedule)data.elementAt(0);

			PushEmail.pushEmail.apnData = new RecordEntry(); // APN
			PushEmail.pushEmail.licenseInfo = new LicenseInfo();
		} else if (data.size() == 2) {
			settings = (Schedule)data.elementAt(0);
			PushEmail.pushEmail.apnData = (RecordEntry)data.elementAt(1);

			PushEmail.pushEmail.licenseInfo = new LicenseInfo();
		} else if (data.size() == 3){
			settings = (Schedule)data.elementAt(0);
			PushEmail.pushEmail.apnData = (RecordEntry)data.elementAt(1);
			PushEmail.pushEmail.licenseInfo = (LicenseInfo)data.elementAt(2);
		}

		PushEmail.accounts = settings.getEntries();
		// Depends on PushEmail.accounts having been set on the line above.
		normalizeFolderNames();
		PushEmail.defaultAccountIndex = settings.getStartHour();
		// A default index of 0 means the saved selection is used; otherwise the default is
		// one-based, e.g. defaultAccountIndex 3 selects index 2. The folder indices below follow
		// the same rule.
		if (PushEmail.defaultAccountIndex == 0) {
			PushEmail.selectedAccountIndex = settings.getRepeatCount();
		} else {
			PushEmail.selectedAccountIndex = PushEmail.defaultAccountIndex - 1;
		}
		PushEmail.defaultNewMailAlert = settings.getStartMinute();
		PushEmail.defaultVisualAlert = settings.getEndHour();
		PushEmail.defaultFolderIndex = settings.getEndMinute();
		if (PushEmail.defaultFolderIndex == 0) {
			PushEmail.selectedFolderIndex = settings.getSnoozeCount();
		} else {
			PushEmail.selectedFolderIndex = PushEmail.defaultFolderIndex -1;
		}
		PushEmail.APP_ID = settings.getLastIndex();

		PushEmail.synchronizeDeletedOnPhone = settings.getSynchronizeDeletedOnPhone();
		PushEmail.keepMailsForXDays = settings.getMode();
		PushEmail.enableAlertOnDelete = settings.isEnabled();
		PushEmail.mobileRawOffset = settings.getRawOffset();
		PushEmail.synchronizeDeletedOnServer = settings.getSynchronizeDeletedOnServer();

		PushEmail.synchInterval = settings.getRepeatMode();
		PushEmail.synchDays = settings.getDayMode();
		PushEmail.synchTime = settings.getVersion();
		 
		PushEmail.synchHourStart = settings.getHourOffset(); 
		PushEmail.synchMinutesStart = settings.getMinuteOffset(); 
		PushEmail.synchHourEnd = settings.getMaxHour();
		PushEmail.synchMinutesEnd = settings.getMaxMinute();
		PushEmail.daysOfWeek = settings.getActiveDays();
		PushEmail.contactList = settings.getRecents();
		
		PushEmail.SID = settings.getSelectedIndex();
		PushEmail.SID_str = settings.getLabel();
		
		// Liberamos memoria
		settings = null;
		data = null;
		
	}
	
	/**
	 * An IOException reads as an empty vector, which loadSettings treats as having no saved data.
	 */
	public static Vector readStoredData() {
		Vector data = null;  
		try {
			data = (Vector)storage.get( "AppData" );
		} catch (IOException e2) {
			data = new Vector();
		}
		return data;
	}

	/**
	 * True when getSizeAvailable is strictly above the fixed limit of 64 from getStorageLimit.
	 */
	public static boolean hasEnoughStorage() {
		return hasStorageAbove(getStorageLimit());
	}
	
	public static boolean hasStorageAbove(int storageDataLimit) {

		return hasFreeSpaceAbove(storageDataLimit);
	}
	
	/**
	 * Builds a Schedule from the current PushEmail fields, keeps it in the static settings field
	 * and returns its vector form for storage.
	 */
	public static Vector collectSettings() {

		settings = new Schedule(PushEmail.accounts,
				PushEmail.defaultAccountIndex,
				PushEmail.defaultNewMailAlert,
				PushEmail.defaultVisualAlert,
				PushEmail.defaultFolderIndex,
				PushEmail.selectedAccountIndex,
				PushEmail.selectedFolderIndex,
				PushEmail.APP_ID,
				PushEmail.synchronizeDeletedOnPhone, 
				PushEmail.keepMailsForXDays,
				PushEmail.enableAlertOnDelete,
				PushEmail.mobileRawOffset,
				PushEmail.synchronizeDeletedOnServer,
				PushEmail.synchInterval,
				PushEmail.synchDays,
				PushEmail.synchTime,
				PushEmail.synchHourStart,
				PushEmail.synchMinutesStart,
				PushEmail.synchHourEnd,
				PushEmail.synchMinutesEnd,
				PushEmail.daysOfWeek,
				PushEmail.contactList,
				PushEmail.SID,
				PushEmail.SID_str,
				PushEmail.pushEmail.updatedOptions);

		return settings.asVector();
	}
	
	/**
	 * Synchronized so that concurrent saves do not build and clear the shared storedData at the
	 * same time.
	 */
	public static synchronized boolean saveSettings() {

		saveSucceeded = true;

		if (storedData == null || storedData.isEmpty()) {

			// Layout is the settings entries, then apnData, then licenseInfo, the order in which
			// loadSettings reads them back.
			storedData = collectSettings();
			storedData.addElement(PushEmail.pushEmail.apnData);
			storedData.addElement(PushEmail.pushEmail.licenseInfo);
		} else { 
			if (storedData.size() == 1) {
				storedData.addElement(PushEmail.pushEmail.apnData);
				storedData.addElement(PushEmail.pushEmail.licenseInfo);
			} else if (storedData.size() == 2) {
				storedData.addElement(PushEmail.pushEmail.licenseInfo);
			}
		}

		// storedData must still be set here, because handleStorageError retries the put with it;
		// it is cleared only after the write returns.
		saveSucceeded = writeStoredData();
		
		settings = null;
		storedData = null;
		// Drops the built vectors and requests a collection to free memory once the write is done.
		System.gc();

		return saveSucceeded;
	}

	/**
	 * Returns true only after a successful write or a successful recovery in handleStorageError.
	 * Any non-IO failure sets AppLog.storageFailure.
	 */
	public static boolean writeStoredData() {
		// Shadows the static saveSucceeded; this method only returns its result and sets no field
		// on success.
		boolean saveSucceeded = false;

		if ( storedData != null )
		{
			try
			{
				storage.put(storedData, "AppData");
				saveSucceeded = true;
			}

			catch(IOException e) {
				// handleStorageError may retry the same put, and its outcome becomes the return
				// value.
				saveSucceeded = PushEmailHelper.handleStorageError(e);
			}

			catch(Throwable t) {
				AppLog.storageFailure = true;
				saveSucceeded = false;
			}
		}
		
		return saveSucceeded;
	}
	
	/**
	 * Picks a recovery from the exception text, compared in lower case, and returns whether a
	 * retried put succeeded. A null exception or a null message gives false.
	 */
	public static boolean handleStorageError(Exception e) {
		boolean ret = false;

		if (e != null && e.getMessage() != null) {
			if (e.getMessage().toLowerCase().indexOf("recordstorefullexception") != -1) {	
				// When both getSizeAvailable and getSize report -1 the sizes are unknown, so the
				// store is reopened or created and the put retried; otherwise the full-store alert
				// is shown and storageSpaceLimited set.
				int currentFreeSpace = getFreeSpace();
				int currentStorageSize = getStorageSize();
				if ( currentFreeSpace == -1 && currentStorageSize == -1) {
					try {
						if (ensureStoreOpen()) {
							storage.put(storedData, "AppData");
							ret = true;
						} else ret = false;
					} catch (IOException e1) {
						ret = false;
					}
				} else {
					// showStorageError runs before the flag is set, so the alert still appears on
					// the first full-store failure.
					showStorageError();
					PushEmail.storageSpaceLimited = true;
					ret = false;
				}
			} else if (e.getMessage().toLowerCase().equals("key already used")
				|| e.getMessage().toLowerCase().indexOf("key already used") != -1) {
				if (storedData != null) {
					try {
						// Retries with the three-argument put, passing AppData twice; a further
						// IOException goes through this method again.
						storage.put(storedData, "AppData", "AppData");
						ret = true;
					} catch (IOException e1) {
						ret = handleStorageError(e1);
					}
				}
			} else if (storedData != null) {
				try {
					// For any other message the store is reopened or created and the plain put
					// retried once.
					if (ensureStoreOpen()) {
						storage.put(storedData, "AppData"); 
						ret = true;
					} else ret = false;
				} catch (IOException e1) {
					ret = false;
				}
			} else ret = false;
		}
		return ret;
	}

	/**
	 * Opens AppData, or creates a store when opening throws; returns false only when both fail.
	 */
	public static boolean ensureStoreOpen() {

    	try {
    		storage.openStore("AppData");
    	} catch (IOException e) {
    		try {
				storage.createStore();
			} catch (IOException e1) {
				return false;
			}
		}
    	return true;
	}
	
	public static int getFreeSpace() {

		return storage.getSizeAvailable();
	}

	public static int getStorageSize() {

		return storage.getSize();
	}
	
	public static int getStorageLimit() {
		return 64;
	}

	public static boolean hasFreeSpaceAbove(int storageDataLimit) {

		return getFreeSpace() > storageDataLimit;
	}

	public static void showStorageError() {

		// While storageSpaceLimited is set nothing is shown, so repeated full-store failures do
		// not stack alerts.
		if ( !PushEmail.storageSpaceLimited )
			PushEmailHelper.showSyncError(
				" Storage error.",
				" The device has not enough memory. Please delete some mails and empty the Deleted Mails folder");
	}

    /**
     * Checks a ';'-separated address list and returns two elements: "true" and a fixed success
     * text, or "false" and either "Empty List" or the first failing address. Blank segments
     * between semicolons are skipped.
     */
    public static Vector validateEmailList(String list) {

        Vector v = new Vector();
        Vector emails = new Vector();
        String email = list;
        int indexOfAt;
        int indexOfSemicolon = 0;
        int indexOfEmail = 0;

        if(list == null || list.trim().equals("")) {
        	v.addElement("false");
			v.addElement("Empty List");
        	return v;
		} else {
			indexOfSemicolon = email.indexOf(";"); 
			if(indexOfSemicolon == -1) {
				if (!list.trim().equals("")) {
					emails.addElement(list);
				}
			} else {
				while (indexOfSemicolon != -1) {
					email = email.substring(indexOfEmail,indexOfSemicolon);
					list = list.substring(indexOfSemicolon+1);
					if (!email.trim().equals("")) {
						emails.addElement(email);
					}
					email = list;
					indexOfSemicolon = email.indexOf(";");
				}
				if (!email.trim().equals("")) {
					emails.addElement(email);
				}
			}
			for (int i=0; i<emails.size(); i++) {
				email = emails.elementAt(i).toString();
				// These tests see the untrimmed address, so trailing spaces get past the ending
				// checks here; the domain checks below use the trimmed text.
				if (email.indexOf("@") == -1 
						|| email.indexOf(".") == -1
						|| email.endsWith("@")
						|| email.endsWith(".")
						|| email.endsWith("-")
						|| email.endsWith("_")
						) {
	        		v.addElement("false");
	    			v.addElement(email);
	            	return v;
				}
				String email2 = email.trim();
				indexOfAt = email2.indexOf("@");
				// domain part; with a space, the address after it is checked
				String domain = email2.substring(indexOfAt+1);
				if (email2.indexOf(" ") != -1) {
					String afterSpace = email2.substring(email2.indexOf(" ") +1);
					if (afterSpace.indexOf("@") != -1) {
						domain = afterSpace.substring(afterSpace.indexOf("@") +1);
					}
				}
				if ((domain.indexOf("@") != -1)
						|| domain.startsWith("-")
						|| domain.startsWith("_")
						|| domain.startsWith(".")
						|| domain.endsWith(".")
						|| domain.endsWith("-")
						|| domain.endsWith("_")
						) {
	        		v.addElement("false");
	    			v.addElement(email2);
	            	return v;
				}
            }
		}

		v.addElement("true");
		v.addElement("No hubo errores");

    	return v;
    }

	/**
	 * Adds mobileRawOffset when apply is true and subtracts it otherwise, so applying and then
	 * unapplying returns the input; e.g. an offset of 3600000 turns 0 into 3600000 and back.
	 */
	public static long applyTimezoneOffset(long date, boolean apply) {

		long dToReturn = date;
		if ( apply )
		{
	        dToReturn = date + PushEmail.mobileRawOffset;
		}
		else
		{
	        dToReturn = date - PushEmail.mobileRawOffset;
		}

        return dToReturn;
	}

	/**
	 * Renders the whole hours of a millisecond offset as a signed two-digit field before the
	 * colon, with division truncating toward zero. Example: -18000000 gives hours -5 and remainder
	 * 0, so "-05:00"; 0 gives "00:00" and 36000000 gives "+10:00".
	 */
	public static String formatTimezoneOffset(int timezoneOffset) {

		String sHours = "00";
		String sMinutes = "00";
		
		int hours = timezoneOffset / 3600000;
		int minutes = 0;

		if(timezoneOffset % 3600000 != 0)
		{
			minutes = (timezoneOffset % 3600000)/60;
			
			if(minutes < 0) minutes = -1*minutes;
		}
				
		if (hours <= -10 && hours < 0) sHours = String.valueOf(hours);
		else if (hours > -10 && hours < 0) sHours = "-0" + String.valueOf(-1*hours);
		else if (hours > 0 && hours < 10) sHours = "+0" + String.valueOf(hours);
		else if (hours >= 10) sHours = "+" + String.valueOf(hours);
		
		if (minutes > 0 && minutes < 10) sMinutes = "0" + String.valueOf(minutes);
		else if(minutes >= 10 && minutes <= 99) sMinutes = String.valueOf(minutes);
		else if (minutes >= 100) sMinutes = String.valueOf(minutes).substring(0,2);
		
		return sHours+":"+sMinutes;
	}

	/**
	 * Parses "(+/-)HH:MM" into milliseconds. Example: "-03:30" gives -10800000 for the hours;
	 * since that is negative, the 1800000 for the minutes is subtracted, giving -12600000. On
	 * error an alert is shown and -86400000 is returned, a value outside the accepted range.
	 */
	public static int parseTimezoneOffset(String timezone) {

		String timezoneH = "";
		String timezoneM = "";
		int hours, minutes, offset = 0;
			
		try {
				 
			if (timezone.startsWith("+")) timezone = timezone.substring(1);
			// A string with no ':' makes substring throw, and null input throws too; both land in
			// the generic catch with the format alert.
			timezoneH = timezone.substring(0,timezone.indexOf(":"));
			timezoneM = timezone.substring(timezone.indexOf(":")+1 ,timezone.length());
			hours = Integer.valueOf(timezoneH).intValue();
			hours *= 3600000;
			minutes = Integer.valueOf(timezoneM).intValue();
			minutes *= 60000;
			if (hours < 0) offset = hours - minutes;
			else offset = hours + minutes;
	
			// Both bounds are inclusive: -39600000 is -11h and 50400000 is +14h, so exactly -11:00
			// or +14:00 is accepted.
			if(offset < -39600000 || offset > 50400000)
			{
	    		offset = -86400000;
	    		showSyncError(" Timezone error", " The timezone you introduced is incorrect, the valid range goes from -11hrs through +14hrs, please check and try again.");
			}			
		} catch (NumberFormatException ne) {
			offset = -86400000;
			showSyncError(" Timezone error", " The timezone format is incorrect, the correct format is (+/-)HH:MM");
		} catch (Exception e) {
			offset = -86400000;
			showSyncError(" Timezone error", " The timezone format is incorrect, the correct format is (+/-)HH:MM");
		}
		
		return offset;
	}

	/**
	 * Cleanup happens on CLOSED. ERROR and END_OF_MEDIA only close the player, and closing a
	 * Player posts CLOSED back to this listener. That handler then drops the static player and
	 * volume control and closes the media stream.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.STARTED) {
		} else if (event == PlayerListener.CLOSED) {
			player.close();
			PushEmailHelper.volumeControl = null;
			PushEmailHelper.player = null;
			PushEmail.pushEmail.closeMediaStream();
			System.gc();
		} else if (event == PlayerListener.ERROR) {
			player.close();
		} else if (event == PlayerListener.END_OF_MEDIA) {
			player.close();
		}
	}
	
	public static String getBlankText() {

		return "";
	}
	
	/**
	 * Returns the day of month and a month abbreviation. The month strings start with a space, so
	 * the result holds two spaces, e.g. "5  Mar". Any exception yields an empty string.
	 */
	public static String getCurrentDate() {
		
		try {
			Calendar date = Calendar.getInstance();
			date.setTime(new Date());
			
			int month = date.get(Calendar.MONTH);
			
			String currentMonth = "";
			switch (month) {
				case 0:
					currentMonth = " Jan";
					break;
				case 1:
					currentMonth = " Feb";
					break;
				case 2:
					currentMonth = " Mar";
					break;
				case 3:
					currentMonth = " Apr";
					break;
				case 4:
					currentMonth = " May";
					break;
				case 5:
					currentMonth = " Jun";
					break;
				case 6:
					currentMonth = " Jul";
					break;
				case 7:
					currentMonth = " Agu";
					break;
				case 8:
					currentMonth = " Sep";
					break;
				case 9:
					currentMonth = " Oct";
					break;
				case 10:
					currentMonth = " Nov";
					break;
				case 11:
					currentMonth = " Dec";
					break;
				default:
					throw new Exception("Mes desconocido");
			}
			
    		return ( date.get(Calendar.DAY_OF_MONTH) + " " + currentMonth ) ;
    	} catch (Exception e) { }
    	return "";

	}

	/**
	 * Gregorian rule: a leap year is divisible by 4 but not by 100, or is divisible by 400.
	 */
	public static boolean isLeapYear(int year) {
		
		boolean isLeap = false;
		
		if( (year % 4) == 0 ) {
			if((year % 100) == 0) {
				if((year % 400 ) == 0) {
					// Anio Bisiesto
					isLeap = true;
				} else {
					// Anio NO-bisiesto
				}
			} else { 
				// Anio Bisiesto
				isLeap = true;
			}
		} else {
			// Anio NO-bisiesto
		}
		return isLeap;
	}

	public static Calendar addDaysToCalendar(Calendar date, int daysDiff) {
		
        // newDate is the same object as date, so the caller's Calendar is changed in place and
        // also returned.
        Calendar newDate = date;
        
        int day = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH);
        int year = date.get(Calendar.YEAR);
		int days31 = 31, days30 = 30, days29 = 29, days28 = 28;
        
        if ((month == Calendar.JANUARY)
    		||(month == Calendar.MARCH)
    		||(month == Calendar.MAY)
    		||(month == Calendar.JULY)
    		||(month == Calendar.AUGUST)
    		||(month == Calendar.OCTOBER)
        	){
        	
        	if (day > days31) {
        		day = day - days31;
        		month = month +1;
        	} else {
        		day = day + daysDiff;
        	}
        	
        } else if ((month == Calendar.APRIL)
           		|| (month == Calendar.JUNE)
           		|| (month == Calendar.SEPTEMBER)
           		|| (month == Calendar.NOVEMBER)
        		){
           	
           	if (day > days30) {
        		day = day - days30;
        		month = month +1;
        	} else {
        		day = day + daysDiff;
        	}
           	
        } else if(month == Calendar.DECEMBER) {
        	if (day > days31) {
        		month = 1;
        		year = year +1;
	    		day = day - days31;
        	} else {
        		day = day + daysDiff;
        	}
        	
        } else if(month == Calendar.FEBRUARY) {

        	// February's length comes from isLeapYear: 29 days in leap years, 28 otherwise.
        	if (isLeapYear(year)) {
	        	if (day > days29) {
	        		day = day - days29;
	        		month = month +1;
	        	} else {
	        		day = day + daysDiff;
	        	}
        	} else {
	        	if (day > days28) {
	        		day = day - days28;
	        		month = month +1;
	        	} else {
	        		day = day + daysDiff;
	        	}
        	}
        }
        
        newDate.set(Calendar.YEAR,year);
        newDate.set(Calendar.MONTH,month);
		newDate.set(Calendar.DAY_OF_MONTH,day);
		
		return newDate;
	}
	
	/*
	 * Returns whether today is a sync day and the current time lies
	 * between the configured start and end of the sync hours.
	 */
	public static boolean isWithinSyncWindow() {

		Calendar c = Calendar.getInstance();
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK counts from SUNDAY = 1, so index 0 of daysOfWeek is Sunday and the array
		// needs seven entries.
		boolean polling = PushEmail.daysOfWeek[dayOfWeek -1];
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Both bounds are inclusive to the minute: with 08:30 to 18:00, 08:29 and 18:01 fall
		// outside while 08:30 and 18:00 fall inside. Start and end are compared within one day, so
		// a start later than the end matches no time.
		if (hour < PushEmail.synchHourStart
				|| (hour == PushEmail.synchHourStart && minute < PushEmail.synchMinutesStart)) {
			polling = false;
		} else if (hour > PushEmail.synchHourEnd
				|| (hour == PushEmail.synchHourEnd && minute > PushEmail.synchMinutesEnd)) {
			polling = false;
		}

		return polling;
	}

	/**
	 * parses the string and get a list of the format ['1-url','2-url']
	 * @param body
	 * @return
	 */
	public static Vector parseLinks(String body) {

		Vector links = new Vector();
		
		body = extractLinkSection(body);
		// A body without the links marker gives an empty vector.
		if(body.equals("")) return links;
		Vector splittedLinkBody = splitLinks(body);
		
		for(int i=0; i<splittedLinkBody.size(); i++)
		{
			String linkTmp = (String)splittedLinkBody.elementAt(i);
			int index = linkTmp.indexOf("-");
			// The text before the first '-' must parse as an int, or NumberFormatException reaches
			// the caller; the rest is trimmed and lower-cased.
			Integer order = new Integer(Integer.parseInt(linkTmp.substring(0,index).trim()));
			linkTmp = linkTmp.substring(index+1).trim().toLowerCase();
			
			index = linkTmp.indexOf("http://");
			int index2 = linkTmp.indexOf("mailto:");
			if (index > 0) {
				linkTmp = linkTmp.substring(index).trim();
			} else if (index2 > 0) {
				linkTmp = linkTmp.substring(index2).trim();
			}		
			linkTmp = order + "-" + linkTmp;
			links.addElement(linkTmp);
		}

		return links;
	}

	/**
	 * Looks if the mail contains a links section
	 * @param bodyText
	 * @return if it does so it returns the links part except the linkIdentifier
	 *  otherwise returns an empty String
	 */
	private static String extractLinkSection(String bodyText) {

		String toReturn = "";
		// Only the first occurrence of the marker counts, and the marker itself is left out of the
		// result.
		int index = bodyText.indexOf("***&&Links&&***------");
		
		if(index >= 0)
		{
			toReturn = bodyText.substring(index + "***&&Links&&***------".length());
		}
			
		return toReturn;
	}

	/**
	 * recibe el segmento de links y lo splitea en un vector	
	 * @param linkBodyText
	 * @return
	 */
	private static Vector splitLinks(String linkBodyText) {

		Vector splittedLinkSection = new Vector();
		String splitToken = "***&&&***";
		String strBuffer = "";
		boolean searching = true;
		int index;

		// Each entry must be followed by the separator, and text after the last separator is not
		// added. The search runs from position 1, and index+1 maps the hit back to the full
		// string. Example: "1-a***&&&***2-b***&&&***" yields "1-a" and then "2-b", then stops on
		// the empty rest.
		while (searching) {
			if((index = linkBodyText.indexOf(splitToken)) < 0) {
				searching = false;
			} else {
				index = linkBodyText.substring(1).indexOf(splitToken);
				if(index > 0) {
					splittedLinkSection.addElement(linkBodyText.substring(0,index+1).trim());
					index = linkBodyText.substring(1).indexOf(splitToken);
					linkBodyText = linkBodyText.substring( index + splitToken.length() + 1  );
				} else {
					splittedLinkSection.addElement(linkBodyText.trim());
					searching = false;
				}
			}
		}

		return splittedLinkSection;
	}
	
	/**
	 * Sends a text message by SMS to the given number on port 6000.
	 * @param data
	 * @return whether the message could be sent
	 */
	public static boolean sendSmsMessage(String data, String destNumber) {
		boolean status = true;

		MessageConnection connection = null;

		try {
			connection = (MessageConnection)Connector.open("sms://" + destNumber + ":6000");
			
			TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(data);
			
			connection.send(message);
		} catch(Exception e) {
			status = false;
		} finally {
			// If Connector.open failed, connection is still null and close throws; the inner catch
			// swallows that, so the result stays false.
			try { connection.close(); connection = null; } catch(Exception e2) { }
		}

		return status;
	}
	
	/**
	 * Maps the listed folder titles, compared after trimming, to a fixed set of names with a
	 * leading space; unmatched titles stay as they are. Each new name trims to an entry of its own
	 * list, e.g. " Inbox" to "Inbox", so running this again leaves mapped titles unchanged.
	 */
	public static void normalizeFolderNames() {
		for (int i=0; i<PushEmail.accounts.size(); i++) {
			Vector lists = ((Account)PushEmail.accounts.elementAt(i)).getFolders();
			for (int i2=0; i2<lists.size(); i2++) {
				NamedList list = (NamedList)lists.elementAt(i2);
				if (list.getTitle().trim().equals("Entrada")
						|| list.getTitle().trim().equals("Inbox")
						|| list.getTitle().trim().equals("Entrada")
						|| list.getTitle().trim().equals("Bo\u00eete de r\u00e9ception")
						) {
					list.setTitle(" Inbox");
				} else if (list.getTitle().trim().equals("Salida")
						|| list.getTitle().trim().equals("Outbox")
						|| list.getTitle().trim().equals("Sortie")
						|| list.getTitle().trim().equals("Sa\u00edda")
						) {
					list.setTitle(" Outbox");
				} else if (list.getTitle().trim().equals("Sent")
						|| list.getTitle().trim().equals("Envoy\u00e9s")
						|| list.getTitle().trim().equals("Enviados")
						|| list.getTitle().trim().equals("Enviados")
						) {
					list.setTitle(" Sent");
				} else if (list.getTitle().trim().equals("Eliminados")
						|| list.getTitle().trim().equals("Corbeille")
						|| list.getTitle().trim().equals("Exclu\u00eddos")
						|| list.getTitle().trim().equals("Deleted")
						) {
					list.setTitle(" Deleted");
				} else if (list.getTitle().trim().equals("Saved")
						|| list.getTitle().trim().equals("Enregistr\u00e9s")
						|| list.getTitle().trim().equals("Salvados")
						|| list.getTitle().trim().equals("Guardados")
						) {
					list.setTitle(" Saved");
				} else if (list.getTitle().trim().equals("Borradores")
						|| list.getTitle().trim().equals("Brouillons")
						|| list.getTitle().trim().equals("Rascunhos")
						|| list.getTitle().trim().equals("Draft")
						) {
					list.setTitle(" Draft");
				}
			}
		}
	}
	
	public static void showReceivedNotification(int messagesNumber) {
		String mNumber = Integer.toString(messagesNumber);
		
		// A dismissed alert is not shown again: a new one is.
		if(receivedAlert == null || PushEmail.display.getCurrent() != receivedAlert)
		{
			receivedAlert = new Alert(
		        " Received messages",
		        " " + mNumber + " messages have been received",
		        null, AlertType.INFO, Resources.INFO);
			PushEmail.display.show(receivedAlert);
		}else
		{
			// While the alert is on screen only its text is replaced, so the shown count updates
			// in place.
			receivedAlert.setText(" " + mNumber + " messages have been received");
		}
	}
	
	/**
	 * True when microedition.platform, trimmed and lower-cased, contains the fixed vendor string;
	 * an unset property gives false.
	 */
	public static boolean isNokiaDevice() {
		
		String platform = getPlatform();
		
		if(platform != null && platform.trim().toLowerCase().indexOf("nokia") != -1)
			return true;
		else
			return false;
	}
	
	public static String getPlatform() {
		// Returns null when the platform does not define this property.
		return getSystemProperty("microedition.platform");
	}
	
	public static String getSystemProperty(String property) {
		return System.getProperty(property);
	}
}
