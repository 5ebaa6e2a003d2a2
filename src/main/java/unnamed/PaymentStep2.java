/*
 * Builds the second screen of a payment wizard. It picks a header and instructions by looking for
 * the substrings sms, tdc, store, advise or promo in the invoice's primary and secondary type,
 * attaches the step 3 menu and listens to its own commands. Step 3 routes by invoice state: to
 * OrderSummary, to the browser for URL payments, to the activation screen, or into the invite
 * flow. That flow has two halves: the instance method startInvite shows a progress alert and
 * starts a named task, and the static runInvite makes the server call and reports the result. The
 * two halves share static fields (back target, invite text, alert, running and retry flags), which
 * also keep only one invite running at a time.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import org.torsatix.main.PushEmail;

/**
 * This class show the wizard to guide trough the payment process
 * showing the message appropiated for each scenario. For scenarios
 * that doesn extra processing the class makes possible a fixed history
 * of step1 -> step2 -> step3 -> step4. For payments that need extra processing
 * the step3 button execute actions according to the action/type of payment
 */
public class PaymentStep2 extends BaseForm implements CommandListener
{
    /**
     * Static, so step 1 on any instance returns to the back target of the most recently
     * constructed PaymentStep2.
     */
    private static DisplayableView previousScreen;

    /** Set by the constructor; selects the SMS instructions that are shown */
    private boolean constructed = false;

    /**
     * When null, loadStep2Components adds no content and no menu and only shows the empty form.
     */
    private Invoice invoice;

    /**
     * Days text that runInvite passes to the activation screen as extra days; it is copied from
     * the invoice duration on step 3 or set through setInviteMessage.
     */
    private static String inviteMessage = "";

    /**
     * When set, runInvite updates the alert held by InviteFriendsForm instead of this class's
     * alert; startInvite clears it.
     */
    public static boolean inviteRetry = false;

    /**
     * Progress alert of the invite flow; commandAction compares the issuing screen against it by
     * identity to tell dialog commands from menu commands.
     */
    static Alert connectingAlert;

    /** Flag used to set just one action in progress */
    static boolean inviteRunning = false;


    /**
     * Create and initialize the full screen intended to show
     * the purchase process wizard, using the default style.
     * @param invoice - contains the data required to process the payment
     * @param previousScreen - screen to display if back button is pressed
     */
    public PaymentStep2(Invoice invoice, DisplayableView previousScreen)
    {
        this(invoice, previousScreen, Resources.defaultStyle);
    }

    public PaymentStep2(Invoice invoice, DisplayableView ps, FormStyle style)
    {
        super(" Purchase the Code", style);
        // Marks the wizard as active in shared application state before any content is built.
        PushEmail.paymentWizardActive = true;
        previousScreen = ps;
        this.invoice = invoice;
        // Must be set before loading, because loadStep2Components reads it to choose the SMS
        // instructions.
        constructed = true;
        // Runs last because it reads the invoice and the flag, then shows the form and registers
        // the listener.
        loadStep2Components();
    }

    /**
     * This loads the components of step2 screen
     * according to the related payment type.
     */
    private void loadStep2Components()
    {
        System.out.println("++++ PaymentStep2 ++++ Dentro de loadStep2Components en Step 2 +++++++++++++++");

        // Both types must be non-null because every branch below calls toLowerCase on them.
        if(this.invoice!=null && invoice.getPrimaryType()!=null && invoice.getSecondaryType()!=null)
        {
            /////////////////////
            // SMS SUBSCRIPTION
            /////////////////////
            if(invoice.getPrimaryType().toLowerCase().indexOf("sms")!=-1
                    || invoice.getSecondaryType().toLowerCase().indexOf("sms")!=-1 )
            {
                System.out.println("++++ PaymentStep2 ++++ Tipo de pago SMS");

                // Matching is a case-insensitive substring test on either type, and the first
                // branch that matches wins, in the order sms, tdc, store, advise, promo; e.g.
                // primary "TDC" with secondary "SMS-web" is treated as SMS because "sms-web"
                // contains "sms".
                String [] params = {"2","4"};
                append(new LabelItem(null, MessageFormatter.format(2,params), Resources.headerStyle));

                if( constructed )
                {
                    addLabel(" To make your payment using SMS, follow these instructions:\n"+
                            "\n    1) In the \"Step 3\" will be shown you the summary of your purchase."+
                            "\n\n   2) Click \"Step 4\" and SmartMail will automatically send an SMS to pay your subscription."+
                            "\n\n   3) Check your SMS Inbox, you should receive a SMS containing your activation code. "+
                            "If you do not receive the SMS, please contact support@vendor.example."+
                            "\n\n    4) Activate your subscription using your code on the next screen or going at any time to Menu -> "+
                            " Activate subscription"+
                            " from the main screen.",
                            Resources.bodyStyle);
                }
                else
                {
                    addLabel(MessageFormatter.format(3, new String[]{
                                                                     invoice.getSmsNumber(),
                                                                     invoice.getSmsText(),
                                                                     " Activate subscription" }),
                                                                     Resources.bodyStyle);
                }
            }
            else if(invoice.getPrimaryType().toLowerCase().indexOf("tdc")!=-1
                    ||invoice.getSecondaryType().toLowerCase().indexOf("tdc")!=-1 )//TDC SUBSCRIPTION
            {
                /////////////////////
                // TDC SUBSCRIPTION
                /////////////////////
                System.out.println("++++ PaymentStep2 ++++ Tipo de pago TDC");

                String [] params = {"2","3"};
                append(new LabelItem(null, MessageFormatter.format(2,params), Resources.headerStyle));

                // Only the secondary type chooses between web and wap; a tdc invoice matching
                // neither gets the header alone.
                if(invoice.getSecondaryType().toLowerCase().indexOf("web")!=-1)
                {
                    System.out.println("++++ PaymentStep2 ++++ Tipo de pago TDC WEB");
                    addLabel(MessageFormatter.format(5, new String[]{
                                                                     invoice.getUrl(),
                                                                     " Activate subscription"}),
                                                                     Resources.bodyStyle);
                }
                else if(invoice.getSecondaryType().toLowerCase().indexOf("wap")!=-1)
                {
                    addLabel("To make your payment on your mobile, follow these instructions:\n"+
                            "\n    1) Pressing \"Step 3\" will open the payment page in the browser "+
                            "\n\n    2) Follow the instructions and make the payment. At the end you will get your activation code."+
                            "\n\n    3) Activate your subscription using your code on the next screen or going at any time to Menu -> "+
                            " Activate subscription"+
                            " from the main screen.",
                            Resources.bodyStyle);
                }
            }
            else if(invoice.getPrimaryType().toLowerCase().indexOf("store")!=-1
                    ||invoice.getSecondaryType().toLowerCase().indexOf("store")!=-1 )
            {
                /////////////////////
                // STORE SUBSCRIPTION
                /////////////////////
                String [] params = {"2","2"};
                append(new LabelItem(null, MessageFormatter.format(2,params), Resources.headerStyle));
                // Store payments get only the formatted title and URL; step 3 for them falls
                // through to the invoice state checks in commandAction.
                addLabel(MessageFormatter.format(4, new String[]{
                                                                 invoice.getTitle(),
                                                                 invoice.getUrl()}),
                                                                 Resources.bodyStyle);
            }
            /////////////////////
            // INVITE A FRIEND
            /////////////////////
            else if(invoice.getPrimaryType().toLowerCase().indexOf("advise")!=-1
                    ||invoice.getSecondaryType().toLowerCase().indexOf("advise")!=-1 )
            {
                String [] params = {"2","3"};
                append(new LabelItem(null, MessageFormatter.format(2,params), Resources.headerStyle));
                // The invoice duration is shown to the user as the number of extra days the invite
                // adds.
                String days = invoice.getDuration();
                addLabel(" To Invite a friend, follow these instructions:\n"+
                                "\n    1) Press \"Step 3\" and your friends will be invited automatically"+
                                "\n\n    2) Your license will automatically join "+days+" extra days"+
                                "\n\n    Important : Pressing \"Step 3\" you authorize Smart Mail to "+
                                "send an invitation to each one of your contacts. \n\n    * Smart Mail will not " +
                                "use the Information of your contacts in other way than the authorized by you.", Resources.bodyStyle);
            }
            /////////////////////
            // PROMO
            /////////////////////
            else if(invoice.getPrimaryType().toLowerCase().indexOf("promo")!=-1
                    ||invoice.getSecondaryType().toLowerCase().indexOf("promo")!=-1 )
            {
                System.out.println("++++ PaymentStep2 ++++ Tipo de pago PROMO ==== Aun no esta manejado");
                String [] params = {"2","3"};
                append(new LabelItem(null, MessageFormatter.format(2,params), Resources.headerStyle));
            }
            else
            {
                // Unmatched types get no header or instructions, but the step 3 menu below is
                // still built.
                System.out.println("++++ PaymentStep2 ++++ Tipo de pago distinto de TDC, SMS, STORE, PROMO e INVITAR AMIGO ==== "+
                        invoice.getPrimaryType());
            }
            System.out.println("++++ PaymentStep2 ++++ Creando Menu...");
            // Built for every non-null invoice, whatever branch ran above.
            MenuCommands.buildStep3Menu(this);
        }
        else
        {
            System.out.println("++++ PaymentStep2 ++++ Invoice es Null");
        }
        // Runs on both paths, so a null invoice still shows the form and registers this listener.
        show( this );
        setCommandListener(this);
    }

    /**
     * Listener for form commands.
     * @param command - constant to identify the user request
     * @param next - the screen that issued the command
     */
    public void commandAction( AppCommand command, DisplayableView next )
    {
        // Dialog commands are handled first so they are not mistaken for the step commands below.
        if (next == connectingAlert)
        {
            // Only cancel acts here; it clears the running flag so a later step 3 can start a new
            // invite, and returns to this form. Retry is ignored.
            if (command != MenuCommands.retryCommand && command == MenuCommands.cancelDialogCommand)
            {
                inviteRunning = false;
                PushEmail.display.show(this);
            }
        }
        else if( command == MenuCommands.step1Command )
        {
            PushEmail.display.show( previousScreen );
        }
        else if( command == MenuCommands.step3Command )
        {
            // The order of checks sets precedence: completed beats URL payment, which beats
            // pending activation, then the invite types, then the default summary.
            if(invoice.isPaymentCompleted())
            {
                PushEmail.display.show(new OrderSummary(invoice, this));
            }
            else if(invoice.isUrlPayment())
            {
                openPaymentPage();
            }
            else if(invoice.isActivationPending())
            {
                // Passes the summary screen that OrderSummary last stored in its static field as
                // the activation screen's third argument.
                PushEmail.display.show( new SubscriptionActivation(true, false, OrderSummary.orderSummary) );
            }
            else if(invoice.getPrimaryType().toLowerCase().indexOf("advise")!=-1
                    ||invoice.getSecondaryType().toLowerCase().indexOf("advise")!=-1 ) //Invite a Friend
            {
                // Copied into the static field so the static runInvite, run from the named task,
                // can read it.
                inviteMessage = invoice.getDuration();
                startInvite();
            }
            else
            {
                PushEmail.display.show(new OrderSummary(invoice, this));
            }
        }
    }

    /**
     * Opens the invoice URL in the browser. If the platform request
     * is not accepted, credit card payments go to the activation screen,
     * an expired application exits and otherwise the main form is shown.
     */
    private void openPaymentPage()
    {
        //abrir el APP internet con la URL correspondiente
        try
        {
            // Only a true result shows the confirmation alert; a false result picks the next
            // screen from the invoice and application state.
            if(PushEmail.pushEmail.platformRequest(invoice.getUrl()))
            {
                PushEmail.setConfirmationAlert(true, true);
            }
            else
            {
                // Only the primary type is checked here, unlike the branch choice in
                // loadStep2Components.
                if(invoice.getPrimaryType().toLowerCase().indexOf("tdc")!=-1)
                {
                    PushEmail.display.show( new SubscriptionActivation(true, false, OrderSummary.orderSummary) );
                }
                else if (PushEmail.expired)
                {
                    // Cleared before exiting so shared state shows the application as stopped.
                    PushEmail.started = false;
                    PushEmail.pushEmail.exitPushEmail();
                }
                else
                {
                    PushEmail.display.show(PushEmail.mainForm);
                }
            }
        }
        catch (ConnectionNotFoundException e)
        {
            // The failure is only printed, so no screen change happens and the user stays on this
            // form.
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean handlePointer(int x, int y)
    {
        boolean called = false;

        try
        {
            System.out.println("++++ PaymentStep2 ++++ Invoice es Null");

            // A tap on the button runs the Step 3 command shown there unless pointer input is being
            // ignored; other taps go to the base form.
            if(isOverButton(x,y) && !isPointerIgnored())
            {
                invokeCommand(MenuCommands.step3Command);
                called = true;
            }
            else
            {
                // Any tap not on the button, or while pointer input is ignored, goes to the base
                // form's handling.
                called = super.handlePointer(x, y);
            }
        }
        catch(Exception exc )
        {
            // After any exception above, the button check is repeated, and the method then reports
            // the event as handled whatever happened, so the base form's result is lost.
            if(isOverButton(x,y) && !isPointerIgnored())
            {
                invokeCommand(MenuCommands.step3Command);
                called = true;
            }
            called = true;
        }

        return called;
    }

    /**
     * Shows an alert with a gauge and a cancel command
     * and starts the invite task, unless one is already running.
     */
    void startInvite()
    {
        // Guard that keeps a second step 3 press from starting another invite while one is
        // running.
        if( !inviteRunning)
        {
            inviteRunning = true;
            // Cleared so that runInvite updates this class's alert rather than the one held by
            // InviteFriendsForm.
            inviteRetry = false;

            // Action stage holder
            connectingAlert = new Alert(" Connecting", " Processing, please wait...", null, AlertType.alertInfo, Resources.processingIcon);

            Gauge gauge = new Gauge("", false, -1, 2, Resources.gaugeStyle);
            connectingAlert.setGauge(gauge);
            connectingAlert.setCommandListener(this);
            // Gives the user a way out of the dialog; commandAction handles it by clearing the
            // running flag and returning here.
            connectingAlert.addCommand(MenuCommands.cancelDialogCommand);

            // Shown before the task starts so the progress alert is on screen while the task runs.
            PushEmail.display.show(connectingAlert);

            // Action task holder
            (new NamedActionTask("inviteafriend")).start();
        }
    }

    /**
     * Sends the invitations and shows the result.
     */
    public static void runInvite()
    {
        // Stays false if the server call throws, so only a true reply from the server leads to the
        // success path.
        boolean result = false;
        try
        {
            // The application id is sent as a decimal string, and the server's boolean reply alone
            // decides success or failure.
            result = PushEmail.pushEmail.server.isNameAvailable(String.valueOf(PushEmail.APP_ID));

            System.out.println("++++ PaymentStep2 ++++ InviteAfriend Resultado = "+result);

            if(result)
            {
                // The result is true on this path, so this turns the invite feature off after a
                // successful invite.
                PushEmail.inviteFriendsEnabled = !result;

                // The activation screen receives the extra-days text from the static
                // inviteMessage, which step 3 or setInviteMessage sets.
                SubscriptionActivation endInvite = new SubscriptionActivation(true, true, OrderSummary.orderSummary);
                endInvite.setExtraDays(inviteMessage);

                PushEmail.display.show(endInvite);
            }
            else
            {
                //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                // Se actualiza la ventana de "Procesing por Failed"
                //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                if(PaymentStep2.inviteRetry)
                {
                    PaymentStep2.inviteRetry = false;
                    // Retry path: the flag is reset for the next run and the progress is set on
                    // InviteFriendsForm's alert.
                    InviteFriendsForm.connectingAlert.setProgress(1);
                }
                else
                {
                    // Progress is set on the current alert before the field is replaced by the
                    // error alert below.
                    PaymentStep2.connectingAlert.setProgress(1);
                }
                //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

                PaymentStep2.connectingAlert = new Alert(" Connecting",
                        " We could not process the invitations. Some service providers do not allow us access to your contacts. We apologize for the inconvenience.",
                        null, AlertType.alertError, Resources.resultIcon);
                // The static field now refers to the error alert, so later identity checks in
                // commandAction compare against it.
                PushEmail.display.show(PaymentStep2.connectingAlert);
            }
        }
        catch(PushException e)
        {
            //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            // Se actualiza la ventana de "Procesing por Failed"
            //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            if(PaymentStep2.inviteRetry)
            {
                PaymentStep2.inviteRetry = false;
                InviteFriendsForm.connectingAlert.setProgress(1);
            }
            else
            {
                // On an exception the progress is updated but no error screen is shown; only the
                // stack trace is printed.
                PaymentStep2.connectingAlert.setProgress(1);
            }
            //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            e.printStackTrace();
        }

        // Cleared on every path, including after an exception, so step 3 can start a new invite;
        // cancel in commandAction may already have cleared it.
        PaymentStep2.inviteRunning = false;
    }

    /**
     * Lets other callers set the extra-days text before runInvite runs, without going through step
     * 3.
     */
    public static void setInviteMessage(String message)
    {
        inviteMessage = message;
    }
}
