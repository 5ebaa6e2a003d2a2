/*
 * Stores one set of scheduling and sync settings: start and end times, repeat and snooze counts,
 * seven day flags, a time-zone offset, recent addresses, a label and an entry Vector. The
 * no-argument constructor fills in defaults and reads the device raw offset, and the full
 * constructor stores every argument as given. readFrom and writeTo persist all fields in one fixed
 * order that both must keep.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimeZone;
import java.util.Vector;

public class Schedule implements Persistable {

	private Vector entries = new Vector();
	/**
	 * Start and end times default to 0:00, while the constructor sets maxHour and maxMinute to
	 * 23:59.
	 */
	private int startHour = 0;
	private int startMinute = 0;
	private int endHour = 0;
	private int endMinute = 0;
	private int repeatCount = 0;
	private int snoozeCount = 0;
	private int lastIndex = 0;
	private int synchronizeDeletedOnPhone = 0;
	private int synchronizeDeletedOnServer = 0;
	private int mode = 3;
	private boolean enabled = true;
	private int rawOffset = 0;
	private int repeatMode = 0;
	/**
	 * Set before the constructor body runs, so with the default of 1 the constructor marks all
	 * seven days active.
	 */
	private int dayMode = 1;

	public int version;
	public int hourOffset;
	public int minuteOffset;
	public int maxHour;
	public int maxMinute;
	/**
	 * Holds seven flags by default, but readFrom may replace the array with one of any stored
	 * length.
	 */
	public boolean[] activeDays = new boolean[7];

	private RecentList recents = new RecentList();
	/**
	 * Starts at -1 and is the first value in the persisted record.
	 */
	private int selectedIndex = -1;
	private String label = "";
	private boolean dirty = false;
	
	public Schedule() {
		super();
		
		version = 1;
		hourOffset = 0;
		minuteOffset = 0;
		maxHour = 23;
		maxMinute = 59;

		// day mode 0 leaves the first and last day inactive, day mode 1 activates every day
		if (dayMode == 0) {
			activeDays[0] = false;
			activeDays[6] = false;
			for (int i = 1; i < 6; i++) {
				activeDays[i] = true;
			}
		}
		else if (dayMode == 1) {
			for (int i = 0; i < 7; i++) {
				activeDays[i] = true;
			}
		}
		
		try {
			// TimeZone.getRawOffset gives milliseconds, so for UTC+2 this stores 7200000; any
			// exception falls back to 0.
			rawOffset = TimeZone.getDefault().getRawOffset();
		}
		catch (Exception e) {
			rawOffset = 0;
		}
	}
	
	/**
	 * Stores each reference as given, so the entries Vector, the activeDays array and the
	 * RecentList stay shared with the caller.
	 */
	public Schedule(Vector entries, int startHour, int startMinute, int endHour,
			int endMinute, int repeatCount, int snoozeCount, int lastIndex,
			int synchronizeDeletedOnPhone, int mode, boolean enabled, int rawOffset,
			int synchronizeDeletedOnServer, int repeatMode, int dayMode, int version,
			int hourOffset, int minuteOffset, int maxHour, int maxMinute,
			boolean[] activeDays, RecentList recents, int selectedIndex,
			String label, boolean dirty) {
		this.entries = entries;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
		this.repeatCount = repeatCount;
		this.snoozeCount = snoozeCount;
		this.lastIndex = lastIndex;
		this.synchronizeDeletedOnPhone = synchronizeDeletedOnPhone;
		this.synchronizeDeletedOnServer = synchronizeDeletedOnServer;
		this.mode = mode;
		this.enabled = enabled;
		this.rawOffset = rawOffset;
		this.repeatMode = repeatMode;
		this.dayMode = dayMode;
		this.version = version;
		this.hourOffset = hourOffset;
		this.minuteOffset = minuteOffset;
		this.maxHour = maxHour;
		this.maxMinute = maxMinute;
		this.activeDays = activeDays;
		this.recents = recents;
		this.selectedIndex = selectedIndex;
		this.label = label;
		this.dirty = dirty;
	}

	/**
	 * Wraps this schedule as the single element of a new Vector.
	 */
	public Vector asVector() {
		Vector v = new Vector();
		v.addElement(this);
		return v;
	}

	public Vector getEntries() {
		return entries;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public int getSnoozeCount() {
		return snoozeCount;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public int getMode() {
		return mode;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getStartHour() {
		return startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public int getRawOffset() {
		return rawOffset;
	}

	public int getSynchronizeDeletedOnPhone() {
		return synchronizeDeletedOnPhone;
	}

	public int getSynchronizeDeletedOnServer() {
		return synchronizeDeletedOnServer;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public int getRepeatMode() {
		return repeatMode;
	}

	public int getDayMode() {
		return dayMode;
	}

	public int getVersion() {
		return version;
	}

	public int getHourOffset() {
		return hourOffset;
	}

	public int getMinuteOffset() {
		return minuteOffset;
	}

	public int getMaxHour() {
		return maxHour;
	}

	public int getMaxMinute() {
		return maxMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Returns the live array, so writes through it change what writeTo persists.
	 */
	public boolean[] getActiveDays() {
		return activeDays;
	}

	public RecentList getRecents() {
		return recents;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Must read in writeTo's order, which interleaves fields (endMinute before startMinute,
	 * maxHour before hourOffset), so any change has to be made on both sides at once.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		selectedIndex = in.readInt();
		label = (String) Serializer.readObject(in);
		entries = (Vector) Serializer.readObject(in);

		lastIndex = in.readInt();
		// Read back through Serializer and cast to RecentList, matching the writeObject call in
		// writeTo.
		recents = (RecentList) Serializer.readObject(in);

		// A false flag means writeTo saw a null array; activeDays then keeps its current value
		// instead of becoming null.
		boolean hasValue = in.readBoolean();
		if (hasValue) {
			int size = in.readInt();
			// The stored length is used as written, so a record with 5 flags yields a 5-element
			// array.
			activeDays = new boolean[size];
			for (int i = 0; i < size; i++) {
				activeDays[i] = in.readBoolean();
			}
		}

		startHour = in.readInt();
		endMinute = in.readInt();
		startMinute = in.readInt();
		endHour = in.readInt();
		enabled = in.readBoolean();
		mode = in.readInt();
		rawOffset = in.readInt();
		dirty = in.readBoolean();
		repeatCount = in.readInt();
		snoozeCount = in.readInt();
		dayMode = in.readInt();
		maxHour = in.readInt();
		hourOffset = in.readInt();
		repeatMode = in.readInt();
		maxMinute = in.readInt();
		minuteOffset = in.readInt();
		version = in.readInt();
		synchronizeDeletedOnPhone = in.readInt();
		synchronizeDeletedOnServer = in.readInt();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(selectedIndex);
		Serializer.writeObject(label, out);
		Serializer.writeObject(entries, out);

		out.writeInt(lastIndex);
		Serializer.writeObject(recents, out);
		// A length prefix lets readFrom size the array; a null array is written as the single
		// false flag.
		if (activeDays != null) {
			out.writeBoolean(true);
			int length = activeDays.length;
			out.writeInt(length);
			for (int l = 0; l < length; l++) {
				out.writeBoolean(activeDays[l]);
			}
		}
		else {
			out.writeBoolean(false);
		}
		out.writeInt(startHour);
		out.writeInt(endMinute);
		out.writeInt(startMinute);
		out.writeInt(endHour);
		out.writeBoolean(enabled);
		out.writeInt(mode);
		out.writeInt(rawOffset);
		// dirty has no accessor here and travels only through the full constructor and this
		// record.
		out.writeBoolean(dirty);
		out.writeInt(repeatCount);
		out.writeInt(snoozeCount);
		out.writeInt(dayMode);
		out.writeInt(maxHour);
		out.writeInt(hourOffset);
		out.writeInt(repeatMode);
		out.writeInt(maxMinute);
		out.writeInt(minuteOffset);
		out.writeInt(version);
		out.writeInt(synchronizeDeletedOnPhone);
		out.writeInt(synchronizeDeletedOnServer);
	}
}
