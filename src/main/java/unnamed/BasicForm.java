package unnamed;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A form that can take a camera snapshot (the picture screen of the compose form).
 */
public class BasicForm extends BaseForm
{
   public BasicForm(String title, FormStyle style)
   {
      super(title, style);
   }

   /**
    * Takes a picture with the phone's camera.
    * The MMAPI subset this host compiles against has no VideoControl (the control that takes the
    * snapshot), so after the capture player is opened and found to offer no usable control this
    * throws MediaException, as it also does when the phone has no capture device.
    * @param encoding the snapshot encoding, for example "encoding=png"
    * @return the encoded image
    */
   public byte[] getSnapshot(String encoding) throws MediaException
   {
      Player player = null;
      try
      {
         // Opening the capture player already fails here on a phone with no capture device.
         player = Manager.createPlayer(VideoCaptureUtil.getCaptureUrl());
         player.realize();
         Control video = player.getControl("VideoControl");
         // Both outcomes end in MediaException; the message only tells whether the control was
         // missing.
         throw new MediaException(video == null ? "no video control" : "snapshot not supported");
      }
      catch (IOException e)
      {
         // The IOException is turned into a MediaException so callers catch one exception type.
         throw new MediaException(e.getMessage());
      }
      finally
      {
         // The player is closed on every path, including the throw above.
         if (player != null)
            player.close();
      }
   }
}
