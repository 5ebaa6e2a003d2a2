package unnamed;

import javax.microedition.lcdui.Image;

import org.torsatix.main.PushEmail;

/**
 * Like ImageLoadTask, except the viewer is shown only after a zoomed image is built; at zero zoom
 * the image is set without changing the display.
 */
class ImageLoadAndShowTask extends Thread {
	final AttachmentViewer owner;

	ImageLoadAndShowTask(AttachmentViewer viewer) {
		this.owner = viewer;
	}

	public void run() {
		if (AttachmentViewer.getZoomDirection(this.owner) < 0) {
			this.owner.resetView();
			this.owner.setImage(
					this.owner.createZoomedOutImage(this.owner.imageData));
			PushEmail.display.setCurrent(this.owner);
		} else if (AttachmentViewer.getZoomDirection(this.owner) > 0) {
			this.owner.resetView();
			this.owner.setImage(
					this.owner.createZoomedInImage(this.owner.imageData));
			PushEmail.display.setCurrent(this.owner);
		} else {
			this.owner.resetView();
			this.owner.setImage(Image.createImage(this.owner.imageData, 0,
					this.owner.imageData.length));
		}
	}
}
