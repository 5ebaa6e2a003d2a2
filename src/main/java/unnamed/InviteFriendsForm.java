/*
 * Shows the invite-friends instructions with the number of bonus days and runs the invite on
 * request. Invite opens a connecting alert with a cancel command and starts a NamedActionTask
 * named "inviteafriend"; PaymentStep2.inviteRunning blocks a second start. Cancel clears the flags
 * and shows this form again. Back clears PushEmail.paymentWizardActive, which the constructor
 * sets, and then either exits when PushEmail.expired is set or shows the stored return screen.
 */
package unnamed;

import org.torsatix.main.PushEmail;

public class InviteFriendsForm extends BaseForm implements CommandListener {
   /**
    * This field is static, so each new form replaces the screen that every instance returns to.
    */
   private static DisplayableView returnScreen;
   String days = "30";
   static Alert connectingAlert;

   public InviteFriendsForm(String days, DisplayableView returnScreen) {
      this(days, returnScreen, Resources.inviteFormStyle);
   }

   public InviteFriendsForm(String days, DisplayableView returnScreen, FormStyle style) {
      super(" Invite Friends", style);
      PushEmail.paymentWizardActive = true;
      InviteFriendsForm.returnScreen = returnScreen;
      this.days = days;
      this.buildText();
   }

   private void buildText() {
      this.appendText("To invite friends, follow this instructions:\n\n    1) Press \"Invite\" and your friends will be invited automatically\n\n    2) You will get " + this.days + " extra days on your license.\n\n    Important: When you press \"Invite\" you authorize Smart Mail to send an invitation on your behalf to each one of your contacts.\n\n    * Smart Mail will not use your contacts information for any other purpose not authorized by you.", Resources.textStyle);
      MenuCommands.buildInviteMenu(this);
      this.setListener((CommandListener)this);
   }

   public void commandAction(AppCommand command, DisplayableView source) {
      // Commands from the connecting alert arrive here because startInvite makes this form the
      // alert's listener.
      if(source == connectingAlert) {
         if(command == MenuCommands.cancelDialogCommand) {
            PaymentStep2.inviteRunning = false;
            PaymentStep2.inviteRetry = false;
            PushEmail.display.setCurrent((DisplayableView)this);
         }
      } else if(command == MenuCommands.backItem) {
         PushEmail.paymentWizardActive = false;
         // With PushEmail.expired set, Back stops the app and exits instead of returning.
         if(PushEmail.expired) {
            PushEmail.started = false;
            PushEmail.pushEmail.exitPushEmail();
         } else {
            PushEmail.display.setCurrent(returnScreen);
         }
      } else if(command == MenuCommands.inviteCommand) {
         this.startInvite();
      }

   }

   /**
    * A tap in the command bar while the menu is hidden fires backItem, the command shown there.
    * Any exception still counts the press as handled.
    */
   public boolean handlePress(int x, int y) {
      boolean handled;
      try {
         System.out.println("++++ PaymentStep2 ++++ Invoice es Null");
         if(this.isInCommandBar(x, y) && !this.isMenuShown()) {
            this.fireCommand(MenuCommands.backItem);
            handled = true;
         } else {
            handled = super.handlePress(x, y);
         }
      } catch (Exception e) {
         if(this.isInCommandBar(x, y) && !this.isMenuShown()) {
            this.fireCommand(MenuCommands.backItem);
         }

         handled = true;
      }

      return handled;
   }

   void startInvite() {
      // A press while inviteRunning is true does nothing.
      if(!PaymentStep2.inviteRunning) {
         PaymentStep2.inviteRunning = true;
         PaymentStep2.inviteRetry = true;
         connectingAlert = new Alert("", "", null, AlertType.DEFAULT);
         connectingAlert = new Alert(" Connecting", " Processing, please wait...", null, AlertType.DEFAULT, Resources.alertStyle);
         Gauge gauge = new Gauge("", false, -1, 2, Resources.gaugeStyle);
         connectingAlert.setIndicator(gauge);
         connectingAlert.setListener(this);
         connectingAlert.addCommandItem(MenuCommands.cancelDialogCommand);
         PushEmail.display.setCurrent((DisplayableView)connectingAlert);
         // The days value is handed to PaymentStep2 before the task starts.
         PaymentStep2.setInviteMessage(this.days);
         NamedActionTask task = new NamedActionTask("inviteafriend");
         task.start();
      }

   }
}
