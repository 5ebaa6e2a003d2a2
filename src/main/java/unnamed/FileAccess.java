/*
 * Lists the device's file roots and directories in a FileBrowser, reads a chosen file into an
 * attachment table, and writes byte arrays to files through the FileConnection API. The static
 * fields FileBrowser.currentDirectory and FileBrowser.selectedEntry hold the browsing state, and
 * file URLs are built by joining the file: prefix, currentDirectory and an entry name.
 * openSelected moves one level up or down, then either reloads the roots or lists a directory.
 * Failures in browsing and attaching show an error Alert, while saveFile rethrows.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import org.torsatix.main.PushEmail;

public class FileAccess {

	public static Image directoryIcon = null;
	public static Image fileIcon = null;
	public static Image upDirectoryIcon = null;
	public static Image directoryUpIcon = null;
	public static final String separator = (System.getProperty("file.separator") != null) ? System.getProperty("file.separator") : "/";
	private static final String rootUrlPrefix = new StringBuffer().append("file:").append(separator).append(separator).toString();
	
	static{
		// The images load in order, so if one fails, it and the ones after it stay null.
		try {
			fileIcon = Image.createImage("/file.png");
			directoryIcon = Image.createImage("/directory.png");
			directoryUpIcon = Image.createImage("/directory_up.png");
			upDirectoryIcon = Image.createImage("/up_directory.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void loadRoots(FileBrowser browser) {
		Enumeration roots = FileSystemRegistry.listRoots();
		browser.clearItems();
		while (roots.hasMoreElements()) {
			String root = (String) roots.nextElement();
			browser.appendItem(new StringBuffer().append(" ").append(root).toString(), directoryIcon);
		}

		// currentDirectory is not changed here; openSelected sets it before calling this method.
		browser.setTitle(separator);
		PushEmail.display.show(browser);
	}

	private static void openDirectory(FileBrowser browser, String path) {
		FileConnection fileConnection = null;
		try {
			fileConnection = (FileConnection)Connector.open(new StringBuffer().append(rootUrlPrefix).append(path).toString(), Connector.READ);
			Enumeration files = fileConnection.list("*", false);
			browser.clearItems();
			browser.appendItem(" ..", directoryUpIcon);
			while (files.hasMoreElements()) {
				String fileName = (String) files.nextElement();
				// FileConnection.list ends directory names with a separator, which is how they are
				// told apart from files.
				if (fileName.endsWith(separator)){
					// directories are inserted right after the ".." entry
					browser.insertItem(1, new StringBuffer().append(" ").append(fileName).toString(), directoryIcon);
				}
				else if (!FileBrowser.directoryMode) {
					browser.appendItem(new StringBuffer().append(" ").append(fileName).toString(), fileIcon);
				}
			}
			
			fileConnection.close();
			browser.setTitle(path);
			PushEmail.display.show(browser);
			// The current directory is updated only after listing succeeds. On failure the browser keeps
			// its previous location.
			FileBrowser.currentDirectory = path.trim();
		} catch (Exception ex) {
			// The connection is closed here because an exception skips the close in the try block.
			try {
				if (fileConnection != null)
					fileConnection.close();
			} catch (IOException closeError) {
			}
			showMessage("Unable to open the selected directory. ", true);
		}
	}

	public static void openSelected(FileBrowser browser) {
		String path = FileBrowser.currentDirectory;
		String fileName = FileBrowser.selectedEntry;
		String newPath;
		if (fileName.equals("..")) {
			// The search starts at length - 2 to skip the trailing separator. For example,
			// "/E:/docs/" (length 9) finds '/' at index 3 and gives "/E:/", and "/E:/" finds index
			// 0 and gives "/".
			newPath = path.substring(0, path.lastIndexOf(separator.charAt(0), path.length() - 2) + 1);
		} else {
			newPath = new StringBuffer().append(path).append(fileName).toString();
		}
		newPath = newPath.trim();
		// A length of 1 means only the separator is left, which is the root level, so the roots
		// are listed instead of opening a connection.
		if (newPath.length() == 1) {
			FileBrowser.currentDirectory = newPath;
			loadRoots(browser);
		} else 
			openDirectory(browser, newPath);
	}
	
	public static void attachFile(){
		Hashtable attachment = new Hashtable();
		byte[] data = new byte[0];
		int blockSize = 1024;
		FileConnection fileConnection = null;
		InputStream is = null;
		try{
			fileConnection = (FileConnection)Connector.open(new StringBuffer().append(rootUrlPrefix).append(FileBrowser.currentDirectory).append(FileBrowser.selectedEntry).toString(), Connector.READ);
			is = fileConnection.openInputStream();
			long size = fileConnection.fileSize();
			int actualBlockSize;
			// The buffer is rebuilt after each read by copying all earlier bytes into a larger
			// array. If each read returns a full block, a 2500-byte file grows through 1024, 2048
			// and then 2500 bytes.
			for (int index = 0; index < size; index += actualBlockSize){
				byte[] lastBuffer = new byte[blockSize];
				actualBlockSize = is.read(lastBuffer, 0, blockSize);
				
				byte[] tmp = new byte[index + actualBlockSize];
				System.arraycopy(data, 0, tmp, 0, index);
				System.arraycopy(lastBuffer, 0, tmp, index, actualBlockSize);
				
				data = tmp;
			}
			is.close();
			fileConnection.close();
			
			attachment.put("name", FileBrowser.selectedEntry);
			attachment.put("data", data);
			attachment.put("width", new Integer(0));
			attachment.put("height", new Integer(0));
			attachment.put("isNew", "true");
			
			// The cast requires the parent screen to implement AttachmentListener.
			if (FileBrowser.attaching)
				((AttachmentListener) FileBrowser.parentScreen).addAttachment(attachment);
		}
		catch (Exception e){
			try {
				if (is != null)
					is.close();
				if (fileConnection != null)
					fileConnection.close();
			} catch (IOException closeError) {
			}
			showMessage("Unable to attach the selected file. ", true);
		}
	}
	
	public static boolean saveFile(String filename, byte[] data){
		try {
			FileConnection fileConnection = null;
			OutputStream os = null;
			
			try {
				
				fileConnection = (FileConnection)Connector.open(new StringBuffer().append(rootUrlPrefix).append(FileBrowser.currentDirectory).append(filename).toString(), Connector.READ_WRITE);
				// Existing files are truncated to zero so that older, longer content does not
				// remain after the shorter data.
				if (!fileConnection.exists())
					fileConnection.create();
				else {
					fileConnection.truncate(0);
				}
				os = fileConnection.openOutputStream(); 
				os.write(data );
				os.flush();
				// The finally block still closes the stream and connection after this return.
				return true;
			}
			finally {
				try {
					if (os != null)
						os.close();
					if (fileConnection != null)
						fileConnection.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable t) {
			// passes checked exceptions on without declaring them
			throw sneakyThrow(t);
		}
	}


	/**
	 * Success and failure differ only in the title, and both use the same alert type and colours.
	 */
	public static void showMessage(String message, boolean isError) {
		String title = " Success";
		if (isError)
			title = " Error";
		
		Alert alert = new Alert(title,message, null, AlertType.standardType, Resources.alertColors);
		PushEmail.display.show(alert);
	}

	/**
	 * The cast is to an erased type parameter, so it is not checked and the original throwable
	 * passes through as it is. Returning RuntimeException lets callers write "throw" to satisfy
	 * the compiler.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
