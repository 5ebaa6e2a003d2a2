package unnamed;

import org.torsatix.main.PushEmail;

/**
 * Order summary screen of the payment wizard.
 * Shows the invoice details and, when direct sending is enabled,
 * sends the payment SMS.
 */
public class OrderSummary extends BaseForm implements CommandListener
{
    private DisplayableView previousScreen;

    private Invoice invoice;
    private boolean directSend = false;

    /**
     * Static so finishSmsSend, run on a task, can switch the alert into its retry state.
     */
    static Alert sendingAlert;

    /** Keeps track of the progress of sending/registering SMS Payment */
    static boolean smsInProgress = false;

    /**
     * Copied from the invoice when a send starts, so later tasks use the values of the send that
     * started them.
     */
    private static String smsNumber, smsText;

    private static int smsServiceCode;

    /**
     * Last constructed summary; activation screens receive it as their back target.
     */
    static BaseForm orderSummary;

    /**
     * Constructor with default screen style.
     * @param iv - contains the data required to process the payment
     * @param ps - screen to display if back button is pressed
     */
    public OrderSummary(Invoice iv, DisplayableView ps)
    {
        this(iv, ps, Resources.defaultStyle);
    }

    /**
     * Create and initialize the full screen intended to show
     * the order summary. Direct sending of the SMS is enabled,
     * so the step 4 command sends it.
     * @param iv
     * @param ps
     * @param style
     */
    public OrderSummary(Invoice iv, DisplayableView ps, FormStyle style)
    {
        super(" Order Summary ", style);
        // Always true from the constructor, so the SMS number and text fields are never listed and
        // Step 4 always sends.
        directSend = true;
        previousScreen = ps;
        invoice = iv;
        buildSummary();
        // Assigned after buildSummary has already shown the screen.
        orderSummary = this;
    }

    /**
     * Creates the basic elements required in order to construct
     * the summary and shows the screen afterwards.
     */
    private void buildSummary()
    {
        String [] params = {"3","4"};
        append(new LabelItem(null, MessageFormatter.format(2,params), Resources.headerStyle));

        appendText("\n");

        append(new LabelItem(" You are in:", invoice.getLocation(), Resources.fieldStyle));
        append(new LabelItem(" Payment Type:", invoice.getPaymentTypeName(), Resources.fieldStyle));
        append(new LabelItem(" Mobile Operator:", invoice.getMobileOperator(), Resources.fieldStyle));
        append(new LabelItem("Cost approx.:", invoice.getCost(), Resources.fieldStyle));
        String time = invoice.getDuration();
        append(new LabelItem(" Time:",time+" months of service.",Resources.fieldStyle));

        if( !directSend )
        {
            addLabel("\nPlease remember to send the SMS to make your payment.", Resources.fieldStyle);
    
            append(new LabelItem(" Number:", invoice.getSmsNumber(), Resources.fieldStyle));
    
            append(new LabelItem(" Text:", invoice.getSmsText(), Resources.fieldStyle));
        }

        MenuCommands.buildStepsMenu(this);

        show( this );
        setCommandListener(this);
    }

    /**
     * Listener for form commands (Menu).
     * @param command - constant to identify the user request
     * @param next - the screen that issued the command
     */
    public void commandAction( AppCommand command, DisplayableView next )
    {
        if (next == sendingAlert)
        {
            // Retry and cancel are attached to the alert only after a failed send.
            if( command == MenuCommands.retryCommand )
            {
                startSmsSend();
            }
            else if (command == MenuCommands.cancelDialogCommand)
            {
                smsInProgress = false;
                PushEmail.display.show(this);
            }
        }
        else if( command == MenuCommands.step2Command )
        {
            PushEmail.display.show( previousScreen );
        }
        else if( command == MenuCommands.step4Command )
        {
            if (directSend)
            {
                startSmsSend();
            }
            else
            {
                PushEmail.display.show( new SubscriptionActivation(true, false, orderSummary) );
            }
        }
    }

    /**
     * Shows an alert with a gauge and starts the SMS payment task,
     * unless one is already running.
     */
    void startSmsSend()
    {
        // A second press while sending is ignored; finishSmsSend or cancel clears the flag.
        if( !smsInProgress )
        {
            smsInProgress = true;
            smsText = invoice.getSmsText();
            smsNumber = invoice.getSmsNumber();
            smsServiceCode = invoice.getServiceId();

            sendingAlert = new Alert("", "", null, AlertType.alertInfo);

            // Action stage holder
            sendingAlert = new Alert(" Connecting", " Processing, please wait...", null, AlertType.alertInfo, Resources.processingIcon);

            Gauge gauge = new Gauge("", false, -1, 2, Resources.gaugeStyle);
            sendingAlert.setGauge(gauge);
            sendingAlert.setCommandListener(this);

            PushEmail.display.show(sendingAlert);

            // Action task holder
            (new NamedActionTask("smspayment")).start();
        }
    }

    /**
     * Runs on the "smspayment" task. On failure it keeps the alert up with retry and cancel; on
     * success it starts delivery confirmation and shows activation, then a success alert on top.
     */
    public static void finishSmsSend()
    {
        boolean result = false;

        result = PushEmailHelper.sendSmsMessage(smsText, smsNumber);

        if(!result)
        {
            sendingAlert.setGauge(null);
            sendingAlert.setText("The SMS could not be sent, try again.");
            sendingAlert.addCommand(MenuCommands.retryCommand);
            sendingAlert.addCommand(MenuCommands.cancelDialogCommand);
        }
        else
        {
            (new NamedActionTask("smsconfirmation")).start();
            PushEmail.display.show( new SubscriptionActivation(true, false, orderSummary) );
            Alert sent = new Alert(" Success",
                    " The SMS was successfully sent. Please check your SMS inbox to get your activation code.", null,
                    AlertType.alertInfo, Resources.resultIcon);
            PushEmail.display.show(sent);
        }
        // Cleared on both outcomes, so retry can start a new send.
        smsInProgress = false;
    }

    /**
     * Registers the sent SMS with the payment server.
     * We limit the attemps to 3.
     */
    public static void confirmSmsDelivery()
    {
        int tries=0;

        // At most 3 registration attempts; a false result and an exception both count as one try,
        // and the last failure is dropped silently.
        while (tries<3)
        {
            try
            {
                if (PushEmail.pushEmail.server.registerDevice(PushEmail.SID,smsNumber,smsText,smsServiceCode))
                {
                    break;
                }
            }
            catch (PushException e)
            {
                //we will retry up to three times anyway
            }
            tries++;
        }
    }
}
