/*
 * Takes a PNG snapshot from a CameraForm on its own thread and attaches it to that form's screen.
 * A progress alert is shown first, and the bytes are decoded only to read the width and height.
 * The data is then stored in a Hashtable under a generated name. If the screen already holds a new
 * attachment, the one shown is removed from both attachment tables and from the form, so the new
 * snapshot replaces it. The screen is then shown again with an attachment label and item inserted
 * at positions 5 and 6.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

import org.torsatix.main.PushEmail;

class ImageUploadTask extends Thread {
	final CameraForm source;

	ImageUploadTask(CameraForm form) {
		this.source = form;
	}

	public void run() {
		try {
			Alert alert = new Alert(" Creating image",
					" Processing, please wait...", null,
					AlertType.DEFAULT, Resources.progressAlertStyle);
			Gauge gauge = new Gauge("", false, Gauge.INDEFINITE,
					Gauge.CONTINUOUS_RUNNING, Resources.gaugeStyle);
			alert.setIndicator(gauge);
			PushEmail.display.setCurrent(alert);
			Image image = null;
			// A MediaException here skips every later step, leaving the progress alert current.
			byte[] pngData = this.source.getSnapshot("encoding=png&quality=80");
			image = Image.createImage(pngData, 0, pngData.length);
			int width = image.getWidth();
			int height = image.getHeight();
			Hashtable attachment = new Hashtable();
			Random random = new Random();
			random.setSeed(System.currentTimeMillis());
			// Java's % keeps the sign of the dividend, and the product can overflow, so the number
			// lies between -9999 and 9999.
			int attachNumber = random.nextInt() * 10000 % 10000;
			attachment.put("name", new StringBuffer().append("image")
					.append(attachNumber).append(".").append("png")
					.toString());
			attachment.put("data", pngData);

			attachment.put("width", new Integer(width));
			attachment.put("height", new Integer(height));
			attachment.put("tipo", "image/png");
			attachment.put("isNew", "true");
			PushEmail.pushEmail.saveTask.setPending(true);
			try {
				// With no new attachment yet, the image is stored under its name in the
				// attachments table, and the keys table maps the name to itself.
				if (this.source.screen.countNewAttachments() == 0) {
					this.source.screen.getAttachments().put(
							attachment.get("name"), attachment);
					this.source.screen.getAttachmentKeys().put(
							attachment.get("name"),
							attachment.get("name"));
				} else if (this.source.screen.countNewAttachments() > 0) {
					// Replace the attachment currently shown
					String originalName = (String) this.source.screen
							.getAttachmentKeys().get(
									this.source.screen.attachmentItem.getText());
					// The text of the item shown is looked up in the keys table; when no key maps
					// to it, that text itself is used as the attachments key.
					if (originalName != null) {
						this.source.screen.getAttachments().remove(originalName);
						this.source.screen.getAttachmentKeys().remove(
								originalName);
					} else {
						this.source.screen.getAttachments().remove(
								this.source.screen.attachmentItem
										.getText());
					}
					// The dispatchEvent result is used as the item's position in the form for
					// removeItem.
					int index = EventDispatch.dispatchEvent(this.source.screen
							.attachmentItem, this.source.screen);
					this.source.screen.removeItem(index);
					this.source.screen.getAttachments().put(
							attachment.get("name"), attachment);
					this.source.screen.getAttachmentKeys().put(
							attachment.get("name"),
							attachment.get("name"));
				}
			} catch (RuntimeException e) {
			}
			// Runs even if the replacement above threw a RuntimeException, so the new item is
			// still added.
			this.source.screen.attachmentItem = new LabelItem("",
					(String) attachment.get("name"), Resources.attachmentItemStyle);
			this.source.screen.attachmentItem.setLayout(
					2);
			this.source.screen.attachmentItem.setDefaultCommand(
					MenuCommands.viewAttachmentItem);
			// A negative result means the label is not in the form, so it is created and inserted
			// once; later snapshots reuse it.
			if (EventDispatch.dispatchEvent(
					this.source.screen.attachmentLabel, this.source.screen) < 0) {
				this.source.screen.attachmentLabel = new LabelItem(
						"", " Attachment:", Resources.attachmentLabelStyle);
				this.source.screen.insert(5,
						this.source.screen.attachmentLabel);
			}
			this.source.screen.insert(6,
					this.source.screen.attachmentItem);
			this.source.screen.attachmentItem.addCommand(
					MenuCommands.deleteItem);
			// When the body field has focus, its position after the inserts is recorded with
			// setLastFocusIndex.
			if (this.source.screen.getFocusedItem() == this.source.screen.bodyField) {
				this.source.screen
						.setLastFocusIndex(EventDispatch.dispatchEvent(
								this.source.screen.bodyField,
								this.source.screen));
			}
			PushEmail.display.setCurrent(this.source.screen);
		} catch (MediaException e) {
		}
		// Runs after success and after a MediaException alike.
		System.gc();
	}
}
