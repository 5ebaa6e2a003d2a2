package unnamed;

import javax.microedition.lcdui.Image;

import org.torsatix.main.PushEmail;

/**
 * Like ZoomInTask, except the viewer is shown only after a zoomed image is built; at zero zoom
 * the image is set without changing the display.
 */
class ZoomOutTask extends Thread {
	final AttachmentViewer owner;

	ZoomOutTask(AttachmentViewer viewer) {
		this.owner = viewer;
	}

	public void run() {
		if (AttachmentViewer.getZoom(this.owner) < 0) {
			this.owner.deleteAll();
			this.owner.appendImage(
					this.owner.shrinkImage(this.owner.data));
			PushEmail.display.setCurrent(this.owner);
		} else if (AttachmentViewer.getZoom(this.owner) > 0) {
			this.owner.deleteAll();
			this.owner.appendImage(
					this.owner.zoomImage(this.owner.data));
			PushEmail.display.setCurrent(this.owner);
		} else {
			// At zero zoom the full-size image is rebuilt, but unlike the zoomed branches the
			// viewer is not made current here.
			this.owner.deleteAll();
			this.owner.appendImage(Image.createImage(this.owner.data, 0,
					this.owner.data.length));
		}
	}
}
