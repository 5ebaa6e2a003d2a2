/*
 * Collects a new SID and a password typed twice, checks them, and asks the server to create the
 * SID. Send validates the fields, shows a progress alert held in statusAlert and starts a
 * NamedActionTask for createSid. createSid either rewrites that alert with the outcome or replaces
 * it on a connection error. A positive result becomes PushEmail.SID and logs the user in. The
 * accept command on a result alert returns to this form, and cancel goes back to the splash form.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import org.torsatix.main.PushEmail;

public class CreateSidForm extends BaseForm implements CommandListener
{
   // labels
   private LabelItem sidLabel;
   private LabelItem passwordLabel;
   private LabelItem confirmLabel;

   // inputs
   private TextField sidInput;
   private TextField passwordInput;
   private TextField confirmInput;
   /**
    * Shared by commandAction and createSid: createSid updates the progress alert that send put on
    * screen, so send must create that alert before the task starts.
    */
   Alert statusAlert;
   /**
    * Server reply: a positive value is the new SID, -1 means the SID already exists, and any other
    * value is an error.
    */
   int sidResult;

   // Constructor
   public CreateSidForm( String title )
   {
      this( title, Resources.defaultStyle );
   }


   public CreateSidForm( String title, FormStyle style )
   {
      super( title, style );

      buildForm();
      
   }

   private void buildForm()
   {
      sidLabel = new LabelItem( "", " Enter the SID you wish to register:", Resources.labelStyle );
      passwordLabel = new LabelItem( "", " Enter a password:", Resources.labelStyle );
      confirmLabel = new LabelItem( "", " Confirm your Password:", Resources.labelStyle );

      // The SID field holds at most 10 characters and each password field at most 20.
      sidInput = new TextField( "", "", 10, 0, Resources.fieldStyle );
      passwordInput = new TextField( "", "", 20, 65540, Resources.fieldStyle );
      confirmInput = new TextField( "", "", 20, 65540, Resources.fieldStyle );

      addItem( sidLabel );
      addItem( sidInput );
      addItem( passwordLabel );
      addItem( passwordInput );
      addItem( confirmLabel );
      addItem( confirmInput );

      addCommand( MenuCommands.sendAltCommand );
      addCommand( MenuCommands.cancelDialogCommand );
      addCommand( MenuCommands.helpItem );
      setCommandListener( this );
   }
   
   public void commandAction( final AppCommand cmd,
         final DisplayableView s )
   {
      if( cmd == MenuCommands.sendAltCommand )
      {
         // Detect the action for Send Button
         if( validateInputs() )
         {
            statusAlert = new Alert( " Creating SID", " Processing, please wait...", null, AlertType.INFO,
                  Resources.alertIcon );
            Gauge progressGauge = new Gauge( "", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, Resources.progressStyle );
            statusAlert.setIndicator( progressGauge );
            PushEmail.display.setCurrent( statusAlert );
            new NamedActionTask( "createSid", this ).start();
         }
      }

      else if( cmd == MenuCommands.cancelDialogCommand )
      {
         PushEmail.display.setCurrent( PushEmail.pushEmail.splashForm );
      }

      else if( cmd == MenuCommands.acceptCommand )
      {
         PushEmail.display.setCurrent( this );
      }
      
      else if( cmd == MenuCommands.helpItem )
      {
         MessageListScreen.openHelp();
      }
      
      else if( cmd == MenuCommands.helpCommand )
      {
         openHelpSite();
      }
      
      

   }

   /**
    * Returns true only when all three fields are non-empty and the two passwords match. Any
    * failure shows an error alert, and send then does nothing more.
    */
   private boolean validateInputs()
   {
      boolean passwordValidation = false;
      boolean fieldValidation = false;

      // Verify the content of the inputs
      if( sidInput.getContent().equals( "" ) || passwordInput.getContent().equals( "" ) ||
            confirmInput.getContent().equals( "" ))
      {
         statusAlert = new Alert( " Error creating SID", " You must fill every field.", null, AlertType.INFO,
               Resources.errorIcon );
         PushEmail.display.setCurrent( statusAlert );
      }
      else
      {
         fieldValidation = true;
      }
      
      if( fieldValidation )
      {
         // The two passwords are compared as typed, the value createSid sends.
         if( passwordInput.getValue().equals( confirmInput.getValue() ) )
         {
            passwordValidation = true;
         }
         else
         {
            statusAlert = new Alert( " Error creating SID", " The password must match in both fields.", null,
                  AlertType.INFO, Resources.errorIcon );
            PushEmail.display.setCurrent( statusAlert );
         }
      }

      return passwordValidation;
   }


   public void createSid()
   {
      
      try
      {
         sidResult = PushEmail.pushEmail.server.createSid( sidInput.getValue(), passwordInput.getValue() );
         
         // On success the SID is stored both as a number and as the typed text, the saved flag and
         // firstTime are set, and logInApp takes over.
         if( sidResult > 0 )
         {
            PushEmail.SID = sidResult;
            PushEmail.SID_str = sidInput.getValue();
            
            // Call the function for login in this SID.
            PushEmail.pushEmail.saveTask.setSaved( true );
            PushEmail.firstTime = true;
            PushEmail.pushEmail.logInApp();
         }

         else if( sidResult == -1 )
         {
            // SID allready exist.
            statusAlert.setIndicator( null );
            statusAlert.setString( " SID already exist." );
            // Accept brings this form back so the user can try another SID.
            statusAlert.addCommand( MenuCommands.acceptCommand );
            statusAlert.setCommandListener( this );
            PushEmail.display.setCurrent( statusAlert );
         }
         else
         {
            // Any other result is a failure.
            statusAlert.setIndicator( null );
            statusAlert.setString( " Error creating SID." );
            statusAlert.addCommand( MenuCommands.acceptCommand );
            statusAlert.setCommandListener( this );
            PushEmail.display.setCurrent( statusAlert );

         }
      }
      catch( Exception e )
      {
         // The progress alert gets a timeout of 1 before being replaced by an error alert that
         // also carries a help command.
         statusAlert.setTimeout( 1 );
         statusAlert = new Alert( " Creating SID",
               "Could not create your Smart ID due to connection failures.\nIf the problem persists, please contact us via:\nsupport@mailclient.example\nor visit:\nhttp://help.mailclient.example/sid\nfrom your cell phone or PC.",
               null, AlertType.INFO, Resources.connectionErrorIcon );
         statusAlert.addCommand( MenuCommands.acceptCommand );
         statusAlert.addCommand( MenuCommands.helpCommand );
         statusAlert.setCommandListener( this );
         PushEmail.display.setCurrent( statusAlert );
      }
   }
   
   
   /**
    * Asks the platform to open the help page; when platformRequest returns true, a confirmation
    * alert is set through PushEmail.setConfirmationAlert. A ConnectionNotFoundException only
    * prints its trace and leaves confirmation false.
    */
   public static void openHelpSite()
   {
      boolean confirmation = false;
      try
      {
         String url = "http://help.mailclient.example/sid";
         confirmation = PushEmail.pushEmail.platformRequest( url );
      }
      catch( ConnectionNotFoundException e )
      {
         e.printStackTrace();
      }
      if( confirmation )                            
      {
         PushEmail.setConfirmationAlert( true, true );
      }
   }

}
