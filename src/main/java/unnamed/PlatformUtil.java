/*
 * Static helpers that classify the device from system properties, size the title and menu bars to
 * match, and probe once whether translucent RGB drawing works. The platform code is recomputed on
 * every call, while the alpha result is cached in two static flags.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class PlatformUtil {

	private PlatformUtil() {
		
	}
	
	public static int getPlatform() {
		// Stays -1 when no rule matches. A missing property counts as an empty name, and the name
		// "j2me" gives 5 only when a device.model property exists.
		int platform = -1;
		String name = System.getProperty("microedition.platform");
		
		if(name == null) {
			name = "";
		} else {
			name = name.toLowerCase();
		}
		
		if("j2me".equals(name)) {
			if((System.getProperty("device.model")) != null) {
				platform = 5;
			}
		}
		else if(name.startsWith("nokia")) {
			platform = 1;
		}
		else if(name.startsWith("sonyericsson")) {
			platform = 4;
		}
		else if(name.startsWith("samsung")) {
			platform = 2;
		}
		else if(name.startsWith("lg")) {
			platform = 3;
		}
		else if(name.startsWith("zte")) {
			platform = 6;
		}
		else if(name.startsWith("blackberry")) {
			platform = 9;
		} 
		else if((System.getProperty("device.model")) != null) {
			platform = 2;
		}
		
		return platform;
	}
	
	public static int getTitleHeight() {
		int height = 35;
		int pf = PlatformUtil.getPlatform();
		// Codes 4 and 2 get a taller title bar (42 rather than 35) but a shorter menu bar (35
		// rather than 48).
		if(pf == 4 || pf == 2) {
			height = 42;
		}

		return height;
	}
	
	public static int getMenuHeight() {
		int height = 48;
		int pf = PlatformUtil.getPlatform();
		if(pf == 4 || pf == 2){
			height = 35;
		}

		return height;
	}
	
	private static boolean alphaUnsupported;
	private static boolean alphaChecked;
	
	/**
	 * The probe runs once and the result is cached. True
	 * means alpha is not supported.
	 */
	public static boolean lacksAlpha() {
		
		if(!alphaChecked) {
			int[] pixels = new int[10];
			
			for(int i = 0; i < pixels.length; i++) {
				// black with partial alpha
				pixels[i] = 0x99000000;
			}
			
			try {
				// Draws translucent black over a fresh 10x10 image and reads back row 7. Any
				// exception during the probe also counts as unsupported.
				Image image = Image.createImage(10, 10);
				image.getGraphics().drawRGB(pixels, 0 , 0, 0, 0, 10, 10, true);
				
				image.getRGB(pixels, 0, 10, 0, 7, 10, 1);
				
				// pixel still plain white: the translucent draw had no effect
				if(pixels[4] == 0xFFFFFFFF) {
					alphaUnsupported = true;
				}
			}
			catch(Exception e) {
				
				alphaUnsupported = true;
			}
			
			alphaChecked = true;
		}
		
		return alphaUnsupported;
	}
}
