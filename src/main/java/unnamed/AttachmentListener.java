package unnamed;

import java.util.Hashtable;

/**
 * A screen that takes a file attached from the FileBrowser (FileAccess.attachFile): the compose
 * form, ComposeScreen.
 */
public interface AttachmentListener
{
	/**
	 * Called with the attached file described as a Hashtable.
	 */
	public void addAttachment(Hashtable attachment);
}
