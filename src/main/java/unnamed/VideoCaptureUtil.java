/*
 * Picks a capture locator from the content types the media Manager reports for the "capture"
 * protocol, and throws MediaException when none are reported.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class VideoCaptureUtil {

	public static String getCaptureUrl() throws MediaException {
		String videoUrl = "capture://video";
		
		boolean videoSupported = false;
		
		String[] supportedTypes = Manager.getSupportedContentTypes("capture");
		
		if(supportedTypes == null || supportedTypes.length == 0)
			throw new MediaException("capture not supported");
		
		for(int i=0; i<supportedTypes.length; i++) {
			String type = supportedTypes[i];
			
			// an image capturing capability is preferred over video
			
			if(type.equals("image")) {
				videoUrl = "capture://image";
				videoSupported = true;
				break;
			}
			else if(type.startsWith("video")) {
				videoSupported = true;
			}
		}
		
		if(!videoSupported && supportedTypes.length > 0) {
			videoUrl = "capture://" + supportedTypes[0];
		}
		
		return videoUrl;
	}
}
