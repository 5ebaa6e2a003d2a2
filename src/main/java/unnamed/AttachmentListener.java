package unnamed;

import java.util.Hashtable;

/**
 * A screen that takes a file attached from the FileBrowser (FileBrowser2.attachFile): the compose
 * form, ComposeScreen.
 */
public interface AttachmentListener
{
	public void addAttachment(Hashtable attachment);
}
