/*
 * Redraws an AttachmentViewer's image on a background thread at the current zoom, then shows the
 * viewer.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import org.torsatix.main.PushEmail;

class ZoomInTask extends Thread {
	final AttachmentViewer owner;

	ZoomInTask(AttachmentViewer viewer) {
		this.owner = viewer;
	}

	public void run() {
		// A negative zoom shrinks, a positive zoom enlarges and zero decodes the raw data
		// unchanged; deleteAll runs before each append, so one image remains.
		if (AttachmentViewer.getZoom(this.owner) < 0) {
			this.owner.deleteAll();
			this.owner.appendImage(
					this.owner.shrinkImage(this.owner.data));
		} else if (AttachmentViewer.getZoom(this.owner) > 0) {
			this.owner.deleteAll();

			this.owner.appendImage(
					this.owner.zoomImage(this.owner.data));
		} else {
			this.owner.deleteAll();
			this.owner.appendImage(Image.createImage(this.owner.data, 0,
					this.owner.data.length));
		}
		PushEmail.display.setCurrent(this.owner);
	}
}
