/*
 * Shows a form with take-picture, back and help commands. Taking a picture starts an
 * ImageUploadTask for this form, and back returns to the ComposeScreen that opened it. A tap
 * inside the unlocked form triggers the take-picture command too.
 */
package unnamed;

import org.torsatix.main.PushEmail;

public class CameraForm extends BasicForm implements CommandListener
{

   ComposeScreen screen;

   public CameraForm( String title, ComposeScreen screen )
   {
      this( title, screen, Resources.defaultStyle );
   }

   public CameraForm( String title, ComposeScreen screen, FormStyle style )
   {
      super( title, style );
      this.screen = screen;
      addCommand( MenuCommands.takePictureItem );
      addCommand( MenuCommands.backToMenuCommand);
      addCommand( MenuCommands.helpItem );
      setCommandListener( this );
   }

   public void commandAction( final AppCommand cmd,
         final DisplayableView s )
   {
      if( cmd == MenuCommands.backToMenuCommand )
      {
         // This action returns to the previous screen.
         PushEmail.display.setCurrent( screen );
      }

      else if( cmd == MenuCommands.takePictureItem )
      {
         new ImageUploadTask( this ).start();
      }
      else if( cmd == MenuCommands.helpItem )
      {
         MessageListScreen.openHelp();
      }
   }


   public boolean handlePointer( int x, int y )
   {
      boolean result = false;
      try
      {
         if( hitTest( x, y ) && !isLocked())
         {
            triggerCommand( MenuCommands.takePictureItem );
            result = true;
         }
         else
            result = super.handlePointer( x, y );
      }
      catch( Exception e )
      {
         // If handling the tap throws, the hit test is repeated and the tap is reported as handled
         // either way.
         if( hitTest( x, y ) && !isLocked())
         {
            triggerCommand( MenuCommands.takePictureItem );
         }
         result = true;
      }

      return result;
   }
}
