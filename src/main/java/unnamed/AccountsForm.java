/*
 * Shows one row per account in PushEmail.accounts, in vector order, so a row index is also an
 * account index. The command menu follows the enabled, status and registered flags of the focused
 * account. Commands arrive in commandAction. Reactivation and deletion run on NamedActionTask
 * threads: each shows a progress alert, calls MailSynchronizer and stores the server code in
 * resultCode, which the accept command on the result alert then reads. The cancel command sets
 * cancelled so the running call discards its result. Deletion first passes through confirmDelete,
 * whose yes or no answer sets removeFromSid before the task starts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;

import org.torsatix.main.PushEmail;

public class AccountsForm extends ListScreen implements CommandListener, FocusChangeListener
{
   /**
    * Screen shown again by the back command.
    */
   ListScreen parent;
   /**
    * Server code of the last reactivation or deletion; "100" marks success, and accept resets it
    * to empty.
    */
   private String resultCode = "";
   /**
    * One alert shows first the progress gauge and then, on the same instance, the server's
    * message.
    */
   private Alert progressAlert;
   private Alert confirmAlert;
   private Gauge progressGauge;
   /**
    * Set by the cancel command while an operation runs; that operation then drops its result and
    * resets the flag to false.
    */
   boolean cancelled = false;
   /**
    * Chosen on the confirmation alert; when true, a successful deletion also unlinks the account
    * from PushEmail.SID.
    */
   public boolean removeFromSid = false;

   public AccountsForm( String title, ListScreen parent )
   {
      this( title, parent, Resources.defaultStyle );
   }

   public AccountsForm( String title, ListScreen parent, FormStyle style )
   {
      super( title, Choice.IMPLICIT, style );
      setSelectCommand( null );
      this.parent = parent;
      this.cancelled = false;

      // With no accounts the list holds only a notice row plus the back and add-account commands,
      // so no account is read here.
      if( PushEmail.accounts.size() > 0 )
      {
         for( int i = 0; i < PushEmail.accounts.size(); i++ )
         {
            this.appendItem( ( (Account)PushEmail.accounts.elementAt( i ) ).getEmail(), null, Resources.itemIcon );
         }

         // The menu is built for the focused row, or for the first account when no row is selected
         // yet.
         if( getSelectedIndex() >= 0 )
         {
            MenuCommands.buildAccountMenu( this, ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .isEnabled(), ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .getStatus(), ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .isRegistered() );
         }
         else
         {
            MenuCommands.buildAccountMenu( this, ( (Account)PushEmail.accounts.elementAt( 0 ) ).isEnabled(),
                  ( (Account)PushEmail.accounts.elementAt( 0 ) ).getStatus(),
                  ( (Account)PushEmail.accounts.elementAt( 0 ) ).isRegistered() );
         }
      }
      else
      {
         appendItem( " You have no account registered. To register one go to Menu -> Create account", null,
               Resources.noticeStyle );
         addCommand( MenuCommands.backToMenuCommand );
         addCommand( MenuCommands.addAccountItem );
      }
      setCommandListener( this );
      setFocusChangeListener( this );
   }

   /**
    * Synchronized on this form, so it never runs at the same time as deleteAccount.
    */
   public synchronized void reactivateAccount()
   {
      String msg = "";
      progressAlert = new Alert( " Reactivating account", " Processing, please wait...", null, AlertType.INFO,
            Resources.alertIcon );
      progressGauge = new Gauge( "", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, Resources.progressStyle );
      progressAlert.setIndicator( progressGauge );

      // The progress alert stays up while MailSynchronizer blocks; the returned Vector holds the
      // code at index 0 and an optional message at index 1.
      PushEmail.display.setCurrent( progressAlert );
      
      final Vector result = MailSynchronizer.reactivateAccount( PushEmail.pushEmail, ( (Account)PushEmail.accounts
            .elementAt( getSelectedIndex() ) ).getEmail() );

      // If the user cancelled in the meantime, the result is ignored and the flag is reset for the
      // next operation.
      if( !cancelled )
      {
         if( result.elementAt( 1 ) != null )
            msg = result.elementAt( 1 ).toString();

         progressAlert.setIndicator( null );
         progressAlert.setString( msg );
         // showForever keeps the alert until accept, whose handler then acts on resultCode.
         progressAlert.showForever();
         progressAlert.addCommand( MenuCommands.acceptCommand );
         progressAlert.setCommandListener( this );

         // Only code "100" changes local state: the account at the selected row is enabled and
         // registered again.
         if( ( (String)result.elementAt( 0 ) ).equals( "100" ) )
         {
            resultCode = "100";
            ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) ).setEnabled( true );
            ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) ).setRegistered( true );
         }
         else
         {
            resultCode = (String)result.elementAt( 0 );
         }
      }
      else
         cancelled = false;
   }

   /**
    * Runs with removeFromSid already set by the answer on the confirmation alert.
    */
   public synchronized void deleteAccount()
   {
      String msg = "";
      progressAlert = new Alert( " Deleting account", " Processing, please wait...", null, AlertType.INFO,
            Resources.alertIcon );
      progressGauge = new Gauge( "", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, Resources.progressStyle );
      progressAlert.setIndicator( progressGauge );

      PushEmail.display.setCurrent( progressAlert );

      final Vector result = MailSynchronizer.deleteAccount( PushEmail.pushEmail, ( (Account)PushEmail.accounts
            .elementAt( getSelectedIndex() ) ).getEmail() );

      if( !cancelled )
      {
         if( result.elementAt( 1 ) != null )
            msg = result.elementAt( 1 ).toString();

         // Codes "100" and "601" both count as success and are stored as "100", so the accept
         // handler treats them alike.
         if( ( (String)result.elementAt( 0 ) ).equals( "100" ) || result.elementAt( 0 ).equals( "601" ) )
         {
            resultCode = "100";
            if( removeFromSid )
            {
               try
               {
                  // The unlink must run before the removal below, while the selected row still
                  // indexes this account.
                  PushEmail.pushEmail.server.unlinkAccount( ((Account)PushEmail.accounts.elementAt( getSelectedIndex() )).getAccountKey(), PushEmail.SID );
               }
               catch( PushException e )
               {
                  // failed removing account from the SID.
                  e.printStackTrace();
                  // A failed unlink still deletes the account locally, but it replaces the server
                  // message shown to the user.
                  msg = "No se pudo desafiliar la cuenta del SID";
               }
            }

            progressAlert.setIndicator( null );
            progressAlert.setString( msg );
            progressAlert.showForever();
            progressAlert.addCommand( MenuCommands.acceptCommand );
            progressAlert.setCommandListener( this );

            // The index is read before removal, because removing shifts every later account down
            // by one.
            final int delIndex = getSelectedIndex();
            PushEmail.accounts.removeElementAt( delIndex );

            setSelectedIndex( getSelectedIndex() );

            // Keeps PushEmail.selectedAccountIndex on the same account, or on the one before when
            // the open account is deleted. With three accounts and 2 open, deleting 1 gives 1, and
            // deleting 2 also gives 1. Index 0 never goes below 0.
            if( PushEmail.selectedAccountIndex >= delIndex && PushEmail.selectedAccountIndex != 0 )
            {
               PushEmail.selectedAccountIndex--;
            }
         }
         else
         {
            progressAlert.setIndicator( null );
            progressAlert.setString( msg );
            progressAlert.showForever();
            progressAlert.addCommand( MenuCommands.acceptCommand );
            progressAlert.setCommandListener( this );
            resultCode = (String)result.elementAt( 0 );
         }
      }
      else
         cancelled = false;
   }

   /**
    * Commands are matched by identity with the shared MenuCommands instances, not with equals.
    */
   public void commandAction( final AppCommand cmd,
         final DisplayableView s )
   {
      if( cmd == MenuCommands.backToMenuCommand )
      {
         // This action returns to the screen which has created this form.
         PushEmail.display.setCurrent( parent );
      }
      
      else if( cmd == MenuCommands.removeAccountItem )
      {
         confirmDelete();
      }
      
      else if( cmd == MenuCommands.editPasswordItem )
      {
         // The account is looked up by the name of the row's account.
         final Account account = PushEmail.getAccount( getAccountNameAt( getSelectedIndex() ) );
         PushEmail.display.setCurrent( new ChangePasswordForm( account, this ) );
      }
      
      else if( cmd == MenuCommands.acceptCommand )
      {
         // After a successful operation a new main message list is built, because the set of
         // accounts or their state changed.
         if( resultCode.equals( "100" ) )
         {
            String lastFolderName = " SmartMail";
            // When the last account was deleted, no folder is read and the default title stays.
            if( PushEmail.accounts.size() > 0 )
            {
               lastFolderName = ( (NamedList)( (Account)PushEmail.accounts
                     .elementAt( PushEmail.selectedAccountIndex ) ).getFolders().elementAt( PushEmail.selectedFolderIndex ) )
                     .getTitle();
               
               // The new-mail count is appended only while the inbox is the selected folder; a
               // count of 3 gives the title followed by "(3)".
               if( ( (Account)PushEmail.accounts.elementAt( PushEmail.selectedAccountIndex ) )
                     .getNewMailCount() > 0 && PushEmail.selectedFolderIndex == Account.INBOX )
               {
                  lastFolderName = lastFolderName + "("
                        + ( (Account)PushEmail.accounts.elementAt( PushEmail.selectedAccountIndex ) )
                              .getNewMailCount() + ")";
               }
            }

            // The current main form's animation is restarted before that form is replaced by a
            // fresh MessageListScreen.
            PushEmail.mainForm.restartAnimation();
            PushEmail.mainForm = new MessageListScreen( lastFolderName );
            PushEmail.mainForm.refreshScreen();
            PushEmail.display.setCurrent( PushEmail.mainForm );
            resultCode = "";
         }

         else if( resultCode.equals( "604" ) )
         {
            // This branch and the two below act the same way: they return to this list and clear
            // the code for the next operation.
            PushEmail.display.setCurrent( this );
            resultCode = "";
         }

         else if( resultCode.equals( "605" ) )
         {
            PushEmail.display.setCurrent( this );
            resultCode = "";
         }
         else
         {
            PushEmail.display.setCurrent( this );
            resultCode = "";
         }
      }
      
      else if( cmd == MenuCommands.disableAccountItem )
      {
         // disabling account.
         PushEmail.getAccount( getAccountNameAt( getSelectedIndex() ) ).setEnabled( false );
         // rebuildItems also empties the menu, so it must run before buildAccountMenu rebuilds the
         // menu for the new enabled flag.
         rebuildItems();
         if( getSelectedIndex() >= 0 )
         {
            MenuCommands.buildAccountMenu( this, ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .isEnabled(), ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .getStatus(), ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .isRegistered() );
         }
         else
         {
            MenuCommands.buildAccountMenu( this, ( (Account)PushEmail.accounts.elementAt( 0 ) ).isEnabled(),
                  ( (Account)PushEmail.accounts.elementAt( 0 ) ).getStatus(),
                  ( (Account)PushEmail.accounts.elementAt( 0 ) ).isRegistered() );
         }
      }

      else if( cmd == MenuCommands.activateAccountItem )
      {
         // activating account.
         PushEmail.getAccount( getAccountNameAt( getSelectedIndex() ) ).setEnabled( true );
         rebuildItems();
         if( getSelectedIndex() >= 0 )
         {
            MenuCommands.buildAccountMenu( this, ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .isEnabled(), ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .getStatus(), ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .isRegistered() );
         }
         else
         {
            MenuCommands.buildAccountMenu( this, ( (Account)PushEmail.accounts.elementAt( 0 ) ).isEnabled(),
                  ( (Account)PushEmail.accounts.elementAt( 0 ) ).getStatus(),
                  ( (Account)PushEmail.accounts.elementAt( 0 ) ).isRegistered() );
         }
      }

      else if( cmd == MenuCommands.validateAccountItem )
      {
         new NamedActionTask( "reactivateAccount", this ).start();
      }

      else if( cmd == MenuCommands.cancelNavCommand )
      {
         // The running operation reads this flag when its server call returns and then discards
         // the result.
         cancelled = true;
         PushEmail.display.setCurrent( this );
      }

      else if( cmd == MenuCommands.addAccountItem )
      {
         PushEmail.pushEmail.newAccountForm();
      }

      else if( cmd == MenuCommands.yesAltCommand )
      {
         // Both answers start the same deletion task; they differ only in removeFromSid.
         removeFromSid = true;
         PushEmail.display.setCurrent( this );
         new NamedActionTask( "removeAccount", this ).start();
      }

      else if( cmd == MenuCommands.noAltCommand )
      {
         removeFromSid = false;
         PushEmail.display.setCurrent( this );
         new NamedActionTask( "removeAccount", this ).start();
      }

      else if( cmd == MenuCommands.activateOnDeviceItem )
      {
         PushEmail.display.setCurrent( new SidLoginForm( " Reactivate Accounts", true ) );
      }

      else if( cmd == MenuCommands.helpItem )
      {
         MessageListScreen.openHelp();
      }

   }

   /**
    * Called when focus moves, so the rows and the commands follow the newly focused account. With
    * no accounts nothing changes, and the notice row stays.
    */
   public void onItemChanged( ActiveScreen activeScreen )
   {
      if( PushEmail.accounts.size() > 0 )
      {
         rebuildItems();
         if( getSelectedIndex() >= 0 )
         {
            MenuCommands.buildAccountMenu( this, ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .isEnabled(), ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .getStatus(), ( (Account)PushEmail.accounts.elementAt( getSelectedIndex() ) )
                  .isRegistered() );
         }
         else
         {
            MenuCommands.buildAccountMenu( this, ( (Account)PushEmail.accounts.elementAt( 0 ) ).isEnabled(),
                  ( (Account)PushEmail.accounts.elementAt( 0 ) ).getStatus(),
                  ( (Account)PushEmail.accounts.elementAt( 0 ) ).isRegistered() );
         }
      }
   }
   
   
   public void confirmDelete()
   {
      // When connectionStatus is 2, the alert reports that mails are being synchronized and offers
      // only the back command, so no deletion can start.
      if( PushEmail.connectionStatus != 2 )
      {
         confirmAlert = new Alert( " Deleting account", " Do you also wish to remove this account from your SID?",
               null, AlertType.INFO, Resources.alertIcon );
         confirmAlert.addCommand( MenuCommands.yesAltCommand );
         confirmAlert.addCommand( MenuCommands.noAltCommand );
      }
      else
      {
         confirmAlert = new Alert( " Deleting account",
               " The application is synchronizing mails right now, try again later", null, AlertType.INFO,
               Resources.alertIcon );
         confirmAlert.addCommand( MenuCommands.backToMenuCommand );
      }
      // The yes, no and back commands of this alert come back to commandAction.
      confirmAlert.setCommandListener( this );
      PushEmail.display.setCurrent( confirmAlert );
   }

   /**
    * The name of the account at a list row; the rows follow PushEmail.accounts.
    */
   private String getAccountNameAt( int index )
   {
      return ( (Account)PushEmail.accounts.elementAt( index ) ).getName();
   }

   /**
    * Rebuilds the rows from PushEmail.accounts and empties the menu, which the callers then build
    * again for the selected account. The selected row is kept.
    */
   private void rebuildItems()
   {
      // The selection is saved before the rows are cleared, and it is restored only if it is still
      // inside the rebuilt list.
      int selected = getSelectedIndex();
      clearMenu();
      clearItems();
      for( int i = 0; i < PushEmail.accounts.size(); i++ )
      {
         this.appendItem( ( (Account)PushEmail.accounts.elementAt( i ) ).getEmail(), null, Resources.itemIcon );
      }
      if( selected >= 0 && selected < size() )
      {
         setSelectedIndex( selected );
      }
   }
}
