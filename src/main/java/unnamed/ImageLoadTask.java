package unnamed;

import javax.microedition.lcdui.Image;

import org.torsatix.main.PushEmail;

/**
 * Rebuilds the viewer's image from its raw bytes for the current zoom direction, then shows the
 * viewer.
 */
class ImageLoadTask extends Thread {
	final AttachmentViewer owner;

	ImageLoadTask(AttachmentViewer viewer) {
		this.owner = viewer;
	}

	public void run() {
		// A negative direction zooms out, a positive one zooms in, and zero decodes the bytes at
		// full size.
		if (AttachmentViewer.getZoomDirection(this.owner) < 0) {
			this.owner.resetView();
			this.owner.setImage(
					this.owner.createZoomedOutImage(this.owner.imageData));
		} else if (AttachmentViewer.getZoomDirection(this.owner) > 0) {
			this.owner.resetView();

			this.owner.setImage(
					this.owner.createZoomedInImage(this.owner.imageData));
		} else {
			this.owner.resetView();
			this.owner.setImage(Image.createImage(this.owner.imageData, 0,
					this.owner.imageData.length));
		}
		PushEmail.display.setCurrent(this.owner);
	}
}
