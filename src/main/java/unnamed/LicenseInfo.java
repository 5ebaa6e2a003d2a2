package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LicenseInfo implements Persistable {

	private String text;

	private boolean flag;

	/**
	 * Starts at "0", so a new info counts as modified against any other non-null baseline.
	 */
	private String baseline = "0";

	/**
	 * Creates a new empty info
	 */
	public LicenseInfo() {
		this.text = "";
		this.flag = false;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * @return the flag
	 */
	public boolean isFlag() {
		return this.flag;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * @param flag the flag to set
	 */
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	
	/**
	 * @param baseline
	 *            the baseline to set
	 */
	public void setBaseline(String baseline) {
		this.baseline = baseline;
	}

	/** The licence serial; same as getText. */
	public String getSerial() {
		return getText();
	}

	/** Same as setText. */
	public void setSerial(String serial) {
		setText(serial);
	}

	/** True when the licence is valid (premium); same as isFlag. */
	public boolean isValid() {
		return isFlag();
	}

	/** Same as isValid: the value sent as Keep-Serial in update URLs. */
	public boolean isKeepSerial() {
		return isFlag();
	}

	/** Same as setFlag. */
	public void setValid(boolean valid) {
		setFlag(valid);
	}

	/** Same as setFlag: the version check reports a full (premium) or a free version. */
	public void setFullVersion(boolean fullVersion) {
		setFlag(fullVersion);
	}

	/** Same as setFlag: a payment answer marks the licence active. */
	public void setActive(boolean active) {
		setFlag(active);
	}

	/** Same as setFlag: an accepted subscription code marks the licence paid. */
	public void setPaid(boolean paid) {
		setFlag(paid);
	}

	/** Same as isModified: true when the given Build-Id differs from the stored one. */
	public boolean isBuildChanged(String buildId) {
		return isModified(buildId);
	}

	/** Same as setBaseline: stores the Build-Id last seen. */
	public void saveBuildId(String buildId) {
		setBaseline(buildId);
	}

	/**
	 * Checks if this object has been modified compared to the given baseline
	 * 
	 * @param newBaseline
	 *            the new baseline
	 * @return true when this info is modified in comparison to the given
	 *         baseline.
	 */
	public boolean isModified(String newBaseline) {
		// A null baseline never counts as a change.
		if (newBaseline == null) {
			return false;
		}
		if (newBaseline.equals(this.baseline)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Restores this object from the serialized state.
	 * 
	 * @param in
	 *            the data stream
	 */
	public void readFrom(DataInputStream in) throws IOException {
		// The field order must stay baseline, flag, text to match writeTo.
		this.baseline = (String) Serializer.read(in);
		this.flag = in.readBoolean();
		this.text = (String) Serializer.read(in);
	}
	
	/**
	 * Serializes this object.
	 * 
	 * @param out
	 *            the stream to which this object should be written.
	 * @throws java.io.IOException
	 *             when writing failed
	 */
	public void writeTo(DataOutputStream out) throws IOException {
		Serializer.write(this.baseline, out);
		out.writeBoolean(this.flag);
		Serializer.write( this.text, out );
	}

}
