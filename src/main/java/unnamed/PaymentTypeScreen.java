/*
 * Runs the first step of a payment wizard on one form. The user picks a country, then a payment
 * type, category, provider and, for SMS payments, a mobile operator, each list filled from the
 * nested table passed in. Lookups chain by key: the type key gives a category vector,
 * "type_category" a provider vector, and "type_category_provider" a details table, such as
 * "sms_web_X". A change to any list clears the form and rebuilds only the lists below it, with the
 * chosen indices kept in fields. The step command turns those indices into an Invoice for the next
 * screen, and a change of country starts a "country" task.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import org.torsatix.main.PushEmail;

public class PaymentTypeScreen extends BaseForm implements CommandListener, ItemStateListener {

    /**
     * root data structure
     */
    private Hashtable data;

    /**
     * payment details subset
     */
    private Hashtable paymentDetails;

    /**
     * country names in display order
     */
    private Vector orderedCountries;

    /**
     * current payment types
     */
    private Vector paymentTypes;

    /**
     * current categories
     */
    private Vector categories;

    /**
     *  current providers
     */
    private Vector providers;

    /**
     * current operators
     */
    private Vector operators;

    /**
     * country name to country id
     */
    private Hashtable countryMap;

    /**
     * item chooser for country selection
     */
    private ChoiceGroup countryList;

    /**
     * current payment type selection
     */
    private ChoiceGroup paymentTypeList;

    /**
     * current category selection
     */
    private ChoiceGroup categoryList;

    /**
     * current provider selection
     */
    private ChoiceGroup providerList;

    /**
     * current operator selection
     */
    private ChoiceGroup operatorList;

    /**
     * selected country index
     */
    private int selectedCountryIndex = -1;

    /**
     * selected payment type index
     */
    private int selectedPaymentIndex = -1;

    /**
     * selected category index
     */
    private int selectedCategoryIndex = -1;

    /**
     * selected provider index
     */
    private int selectedProviderIndex = -1;

    /**
     * selected operator index
     */
    private int selectedOperatorIndex = -1;

    /**
     * intro label component
     */
    private LabelItem introLabel;

    /**
     * country label component
     */
    private LabelItem countryLabel;

    /**
     * payment type label component
     */
    private LabelItem paymentTypeLabel;

    /**
     * category label component
     */
    private LabelItem categoryLabel;

    /**
     * provider label component
     */
    private LabelItem providerLabel;

    /**
     * operator label component
     */
    private LabelItem operatorLabel;


    //SELECTED VALUES
    String selectedPaymentType = "N/D";
    /**
     * These fields hold the placeholder "N/D" until buildPaymentInfo fills them from the details
     * table; it sets unused or absent ones back to "N/D".
     */
    String selectedPaymentKey = "N/D";
    String selectedProvider = "N/D";
    String selectedOperator = "N/D";
    String cost = "N/D";
    String currency = "N/D";
    String url = "N/D";
    String duration = "N/D";
    String phone = "N/D";
    String billedMessages = "N/D";
    String keyword = "N/D";
    String selectedKeywordKey = "N/D";
    /**
     * Payment-kind flags set by buildPaymentInfo. allOperators is also set by initOperators, and
     * buildPaymentInfo can keep that earlier value.
     */
    boolean isSms = false;
    boolean isTdc = false;
    boolean isWap = false;
    boolean isWeb = false;
    boolean allOperators = false;
    /**
     * Static so other classes can read the chosen country. selectCountry stores the country id as
     * text, so id 7 becomes "7", and a name missing from countryMap gives "null".
     */
    public static String selectedCountry = "";
    /**
     * The alert this form showed last. commandAction tells its commands apart by comparing the
     * displayable with this field.
     */
    Alert alertScreen;

    public PaymentTypeScreen(Hashtable paymentData) {
        this(paymentData, Resources.paymentFormStyle);
    }

    public PaymentTypeScreen(Hashtable paymentData, FormStyle style) {
        super("Payment Type", style);
        // mark the flag to let the Push able to differentiate the screens
        PushEmail.paymentWizardActive = true;
        // The table is kept by reference, and initPaymentTypes removes entries from its
        // "tipo_pago" vector in place.
        this.data = paymentData;

        //Intro label
        String args[] = {"1", "4"};
        // applyPaymentFilter later rewrites this label by fetching item 0, so it must stay the
        // first item appended to the form.
        introLabel = new LabelItem(null, MessageFormatter.format(2, args), Resources.introLabelStyle);
        appendItem(introLabel);

        // add a line break
        appendText("\nPlease select your country and payment type.\n", Resources.introTextStyle);

        // Order matters: each init method reads the selection of the list built before it to form
        // its lookup key. Each also appends its items, so these calls also fix the on-screen
        // order.
        initCountries();
        initPaymentTypes();
        initCategories();
        initProviders();
        initOperators();
        // The size is taken after initPaymentTypes may have removed entries from this same vector,
        // so the flag is false when no listed type is left.
        MenuCommands.buildStepExitMenu(this, ((Vector)paymentData.get("tipo_pago")).size() > 0);
        // The form listens to item changes, and each list also registers this form in its init
        // method; both routes lead to itemStateChanged.
        setItemStateListener((ItemStateListener)this);
        setListener((CommandListener)this);
    }

    /**
     * Build the countries item and select the default one if possible
     */
    private void initCountries() {
        // Country names come from "orderedList" in display order. "countries" maps each name to an
        // Integer id used by selectCountry and buildPaymentInfo.
        orderedCountries = (Vector) data.get("orderedList");
        countryMap = (Hashtable) data.get("countries");

        countryLabel = new LabelItem(null, " You are in:", Resources.sectionLabelStyle);
        appendItem(countryLabel);

        countryList = new ChoiceGroup("", 3, new String[0], null, Resources.listStyle, true);
        for (int i = 0; i < orderedCountries.size(); i++) {
            String countryName = (String) orderedCountries.elementAt(i);
            countryList.append(countryName, null, Resources.listItemStyle);
        }

        //default selected country
        if (data.get("defaultIndex") != null && ((Integer) data.get("defaultIndex")).intValue() != -1) {
            // A stored default other than -1 is selected directly. Without one, the list's own
            // current selection is kept, and if that is negative selectCountry asks the user for a
            // country.
            selectedCountryIndex = ((Integer) data.get("defaultIndex")).intValue();
            countryList.setSelectedIndex(selectedCountryIndex, true);
        } else {
            selectedCountryIndex = countryList.getSelectedIndex();
        }

        appendItem(countryList);
        countryList.setItemStateListener(this);
    }

    /**
     * Build the payment types item and select the default one if possible
     */
    private void initPaymentTypes() {
        paymentTypes = (Vector) data.get("tipo_pago");
        paymentTypeLabel = new LabelItem(null, " Payment Type:", Resources.sectionLabelStyle);
        appendItem(paymentTypeLabel);
        paymentTypeList = new ChoiceGroup("", 4, Resources.titledListStyle);
        // Example: with types [sms, advise, tdc] and invite-friends off, advise is removed at i=1
        // and i drops back to 0. The next pass reads tdc at index 1, and the list shows Sms and
        // Credit Cards.
        for (int i=0; i < paymentTypes.size(); i++) {
            String payment = (String) paymentTypes.elementAt(i);            
            // An "advise" entry is listed only when invite-friends is enabled. The match ignores
            // case. An entry not listed leaves the types, so each list position stays its type.
            if (!payment.toLowerCase().equals("advise") || PushEmail.inviteFriendsEnabled)
                paymentTypeList.append(getPaymentTypeTitle(payment), null, Resources.titledItemStyle);
            else
                paymentTypes.removeElementAt(i--);
        }

        // initCategories then indexes paymentTypes with this same list selection.
        selectedPaymentIndex = paymentTypeList.getSelectedIndex();

        appendItem(paymentTypeList);
        paymentTypeList.setItemStateListener(this);
    }

    /**
     * Subtitle filters for the payments
     * @param selected current selected payment type
     */
    private void applyPaymentFilter(String selected){
        // Item 0 is the intro label because both the constructor and onSelectionChanged append it
        // first.
        LabelItem labelWidget = (LabelItem) getItem(0);
        String message = "";
        String tokens[] = new String[2];
        // The caller passes the key in lower case. sms gets the same arguments as the
        // constructor's intro text; store and every other type get their own pair.
        if (selected.equals("sms")) {
            tokens[0] = "1";
            tokens[1] = "4";
        } else if (selected.equals("store")) {
            tokens[0] = "1";
            tokens[1] = "2";
        } else {
            tokens[0] = "1";
            tokens[1] = "3";
        }
        labelWidget.setText(MessageFormatter.format(2, tokens));
    }

    /**
     * Build the categories item list and select the default if possible
     */
    private void initCategories() {
        // The raw payment type key is itself the lookup key for its category vector. The tdc label
        // check ignores case, while the table lookup does not.
        categories = (Vector) data.get(paymentTypes.elementAt(paymentTypeList.getSelectedIndex()));
        if (((String)paymentTypes.elementAt(paymentTypeList.getSelectedIndex())).toLowerCase().equals("tdc")) {
            categoryLabel = new LabelItem(null, " From:", Resources.sectionLabelStyle);
        } else {
            categoryLabel = new LabelItem(null, " Category:", Resources.sectionLabelStyle);
        }
        
        
        appendItem(categoryLabel);

        // A new list is built on each call, so a rebuild after a type change does not carry the
        // old category selection over.
        categoryList = new ChoiceGroup("", 4, Resources.titledListStyle);
        for (int i=0; i < categories.size(); i++) {
            String category = (String) categories.elementAt(i);
            categoryList.append(getCategoryTitle(category), null, Resources.titledItemStyle);
        }

        selectedCategoryIndex = categoryList.getSelectedIndex();
        // With one category or none, the list and its label are hidden but still appended. The
        // selection read above is still used by initProviders and buildPaymentInfo.
        if (categoryList.size() <= 1) {
            categoryLabel.setVisible(false);
            categoryList.setVisible(false);
        } else {
            categoryLabel.setVisible(true);
            categoryList.setVisible(true);
        }
        appendItem(categoryList);
        categoryList.setItemStateListener(this);
    }

    /**
     * Build the provider items and select the default if possible
     */
    private void initProviders() {

        // Providers are stored under "type_category", for example "tdc_web". The key uses the raw
        // strings from the vectors, not the display titles.
        providers = (Vector) data.get(((String)paymentTypes.elementAt(paymentTypeList.getSelectedIndex())) + "_" + ((String)categories.elementAt(categoryList.getSelectedIndex())));

        providerLabel = new LabelItem(null, " Service Provider:", Resources.sectionLabelStyle);
        appendItem(providerLabel);
        providerList = new ChoiceGroup("", 4, Resources.listStyle);
        for (int i=0; i < providers.size(); i++) {
            String provider = (String) providers.elementAt(i);
            providerList.append(provider, null, Resources.listItemStyle);
        }
       
        selectedProviderIndex = providerList.getSelectedIndex();
        // A category containing "store" in any case always shows the provider list, relabelled "
        // Store:", even with a single entry. Other categories hide a list of one entry or fewer.
        if (providerList.size() <= 1 && ((String)categories.elementAt(categoryList.getSelectedIndex())).toLowerCase().indexOf("store") == -1) {
            providerLabel.setVisible(false);
            providerList.setVisible(false);
        } else {
            providerLabel.setVisible(true);
            providerList.setVisible(true);
        }

        if (((String)categories.elementAt(categoryList.getSelectedIndex())).toLowerCase().indexOf("store") != -1){
            providerLabel.setText(" Store:");
        }

        appendItem(providerList);
        providerList.setItemStateListener(this);
    }

    /**
     * Build the operators items and select the default if possible
     */
    private void initOperators() {

        // The details table sits under "type_category_provider". Only an entry whose isSms is true
        // and whose allOperators key is present and false gets an operator list.
        paymentDetails = (Hashtable) data.get(((String)paymentTypes.elementAt(paymentTypeList.getSelectedIndex())) + "_" + ((String)categories.elementAt(categoryList.getSelectedIndex())) + "_" + ((String)providers.elementAt(providerList.getSelectedIndex())));

        if (paymentDetails.containsKey("isSms") && ((Boolean)paymentDetails.get("isSms")).booleanValue()) {
            if (paymentDetails.containsKey("allOperators")) {
                allOperators = ((Boolean) paymentDetails.get("allOperators")).booleanValue();
                if (!allOperators){
                    operators = (Vector) paymentDetails.get("operators");
                    operatorLabel = new LabelItem(null, " Mobile Operator:", Resources.sectionLabelStyle);
                    appendItem(operatorLabel);
                    operatorList = new ChoiceGroup("", 4, Resources.listStyle);
                    for (int i=0; i < operators.size(); i++) {
                        String operator = (String) operators.elementAt(i);
                        operatorList.append(operator, null, Resources.listItemStyle);
                    }

                    selectedOperatorIndex = operatorList.getSelectedIndex();
                    // The list is hidden, though still appended, when it has at most one operator
                    // or nothing is selected; the index read above is kept either way.
                    if (operatorList.size() <= 1 || selectedOperatorIndex == -1) {
                        operatorLabel.setVisible(false);
                        operatorList.setVisible(false);
                    } else {
                        operatorLabel.setVisible(true);
                        operatorList.setVisible(true);                    
                    }
                    appendItem(operatorList);
                    operatorList.setItemStateListener(this);
                } else {
                    selectedOperatorIndex = -1;
                }
            } else {
                // On these paths operatorList keeps any list built by an earlier call, but
                // onSelectionChanged has already removed that list from the form.
                allOperators = false;
                selectedOperatorIndex = -1;
            }
        } else {
            allOperators = false;
            selectedOperatorIndex = -1;
        }

    }


    /**
     * Rebuilds the lists that depend on the changed item
     * @param item the list whose selection changed
     */
    private void onSelectionChanged(Component item) {
        // Everything is removed and the fixed head re-appended, so the items the init methods
        // build land after it in order. The instruction text appended by the constructor is not
        // re-added.
        this.removeAllItems();
        appendItem(introLabel);
        appendItem(countryLabel);
        appendItem(countryList);
        appendItem(paymentTypeLabel);
        appendItem(paymentTypeList);
        selectedPaymentIndex = paymentTypeList.getSelectedIndex();
        // Lists above the changed one are reused as they are, and the ones below are rebuilt. A
        // type change rebuilds categories and providers, a category change only providers, and a
        // provider change neither; operators are rebuilt in every case.
        if (item.equals(paymentTypeList)) {
            // This runs after introLabel is back at item 0, which applyPaymentFilter reads.
            applyPaymentFilter(((String)paymentTypes.elementAt(paymentTypeList.getSelectedIndex())).toLowerCase());
            initCategories();
            initProviders();
        }
        else if (item.equals(categoryList)) {
            appendItem(categoryLabel);
            appendItem(categoryList);
            selectedCategoryIndex = categoryList.getSelectedIndex();
            initProviders();
        }
        else if (item.equals(providerList)) {
            appendItem(categoryLabel);
            appendItem(categoryList);
            selectedCategoryIndex = categoryList.getSelectedIndex();
            appendItem(providerLabel);
            appendItem(providerList);
            selectedProviderIndex = providerList.getSelectedIndex();
        }
        initOperators();
    }

    /**
     * Builds the invoice from the selected items
     */
    private Invoice buildPaymentInfo() {

        // Reads the stored indices, not the lists, so each must be kept current by an init method
        // or itemStateChanged. A -1 index makes elementAt throw ArrayIndexOutOfBoundsException.
        selectedPaymentType = (String)paymentTypes.elementAt(selectedPaymentIndex);
        selectedPaymentKey = selectedPaymentType + "_" + (String)categories.elementAt(selectedCategoryIndex);

        selectedProvider = (String)providers.elementAt(selectedProviderIndex);

        paymentDetails = (Hashtable) data.get(selectedPaymentKey + "_" + selectedProvider);

        //check the method of payment
        if (paymentDetails.containsKey("isSms")){
            isSms = ((Boolean)paymentDetails.get("isSms")).booleanValue();
            isTdc = false;
        } else  {
            if (paymentDetails.containsKey("isTdc")) {
                isTdc = ((Boolean)paymentDetails.get("isTdc")).booleanValue();
                isSms = false;
            } else {
                System.out.println("++++ "+ "Tipo de pago distinto de TDC y de SMS = ");
                isSms = false;
                isTdc = false;
            }
        }

        // Only the first present key of "isWap", "isWeb" and "allOperators" is read, and it resets
        // the other two, except that "allOperators" is read wherever present, as initOperators
        // read it. If none is present, all three keep their earlier values.
        if (paymentDetails.containsKey("isWap")){
            isWap = ((Boolean)paymentDetails.get("isWap")).booleanValue();
            isWeb = false;
            allOperators = paymentDetails.containsKey("allOperators") && ((Boolean)paymentDetails.get("allOperators")).booleanValue();
        } else if (paymentDetails.containsKey("isWeb")){
            isWeb = ((Boolean)paymentDetails.get("isWeb")).booleanValue();
            isWap = false;
            allOperators = paymentDetails.containsKey("allOperators") && ((Boolean)paymentDetails.get("allOperators")).booleanValue();
        } else if (paymentDetails.containsKey("allOperators")) {
            allOperators = ((Boolean)paymentDetails.get("allOperators")).booleanValue();
            isWeb = false;
            isWap = false;
        }

        if (isSms) {
            if (!allOperators) {
                // For a chosen operator, operatorsRelation maps the operator name to the key of
                // its keyword table.
                operators = (Vector) paymentDetails.get("operators");
                selectedOperator = (String)operators.elementAt(selectedOperatorIndex);
                selectedKeywordKey = (String)((Hashtable)paymentDetails.get("operatorsRelation")).get(selectedOperator);
            } else {
                selectedOperator = "Todas";
                selectedKeywordKey = "keyword1";

                // Example: with allOperators and a keywords count of 3 the key becomes "keyword0";
                // with a count of 0 it stays "keyword1".
                int numOfKeywords = ((Integer) paymentDetails.get("keywords")).intValue();
                // only the first keyword is taken when there is any
                int i = 0;
                if (i < numOfKeywords) {
                    selectedKeywordKey = "keyword" + i;
                }
            }
            
            // The keyword table must exist under the chosen key, since phone, message count and
            // keyword all come from it.
            phone = (String)((Hashtable)paymentDetails.get(selectedKeywordKey)).get("telefono");
            billedMessages = (String)((Hashtable)paymentDetails.get(selectedKeywordKey)).get("billedMessages");
            keyword = (String)((Hashtable)paymentDetails.get(selectedKeywordKey)).get("keyword");

        } else {
            // Non-SMS payments set every SMS field back to "N/D", so values from an earlier SMS
            // choice do not reach the invoice.
            allOperators = false;
            selectedOperator = "N/D";
            selectedKeywordKey = "N/D";
            phone = "N/D";
            billedMessages = "N/D";
            keyword = "N/D";
        }

        // Each optional detail falls back to "N/D" when its key is absent.
        if(paymentDetails.containsKey("duracion"))
            duration = ((String)paymentDetails.get("duracion"));
        else
            duration = "N/D";

        if(paymentDetails.containsKey("url"))
            url = ((String)paymentDetails.get("url"));
        else
            url = "N/D";

        if(paymentDetails.containsKey("costo"))
            cost = ((String)paymentDetails.get("costo"));
        else
            cost = "N/D";

        if(paymentDetails.containsKey("moneda"))
            currency = ((String)paymentDetails.get("moneda"));
        else
            currency = "N/D";

        // The country name comes from the stored country index, and its id in countryMap must be
        // an Integer. The invoice gets both the display titles and the raw keys.
        String theCountry = (String) orderedCountries.elementAt(selectedCountryIndex);
        Invoice theInvoice = new Invoice(theCountry, getPaymentTypeTitle(selectedPaymentType), getCategoryTitle((String)categories.elementAt(selectedCategoryIndex)),
        selectedPaymentType, (String)categories.elementAt(selectedCategoryIndex), selectedProvider, selectedOperator, cost, 
        currency, url, duration, phone, keyword, billedMessages, isSms, isTdc, isWeb, isWap, allOperators, ((Integer) countryMap.get(theCountry)).intValue());

        return theInvoice;
    }

    /**
     * Starts the country task for the selected country, or warns when none is selected.
     */
    public void selectCountry() {
        // A negative index means no country is chosen. The warning Alert keeps itself as listener,
        // so dismissing it returns to the screen that was current when it was shown.
        if (selectedCountryIndex < 0){
            alertScreen = new Alert(" Select your country", "You have not selected any country, please select one to continue.", null, AlertType.DEFAULT, Resources.warningAlertStyle);
            PushEmail.display.setCurrent((DisplayableView)alertScreen);
            return;
        }
        // waitingForServer, shared with MessageListScreen, stops a second country task from
        // starting while it is set. This method sets it but never clears it.
        if (!MessageListScreen.waitingForServer) {
            MessageListScreen.waitingForServer = true;
            String country = (String) orderedCountries.elementAt(selectedCountryIndex);
            selectedCountry = String.valueOf(countryMap.get(country));
            System.out.println("Seleccionó " + country + " con obj " + selectedCountry);
            System.out.println(" +++++++++++++++++ **************** objCountry " + selectedCountry);
            NamedActionTask enterTask = new NamedActionTask("country");
            enterTask.setCountryChooser(this);
            enterTask.start();

        } else {
            System.out.println(" +++++++++++++++++ **************** activePayment " + MessageListScreen.waitingForServer);
        }
    }

    //Component's ItemState Changed
    public void itemStateChanged(Component item) {
        // selection changes here 
        if (item instanceof ChoiceGroup && item != countryList) {
            // Type, category and provider changes rebuild the lists that depend on them. An
            // operator change only records the index, since no list depends on it.
            if (item.equals(paymentTypeList) || item.equals(categoryList) || item.equals(providerList)) {
                onSelectionChanged(item);
            } else if (item.equals(operatorList)) {
                selectedOperatorIndex = operatorList.getSelectedIndex();
            }
        } else if (item instanceof ChoiceGroup) {
            if (item.equals(countryList)) {
                // Only a real change of country calls selectCountry, so picking the current
                // country again sends nothing. The index is stored first because selectCountry
                // reads it.
                int currentSelected = countryList.getSelectedIndex();
                if (selectedCountryIndex != currentSelected) {                    
                    selectedCountryIndex = currentSelected;
                    selectCountry();
               }
            }
        }
    }

    public void commandAction(AppCommand c, DisplayableView d) {
        // Commands from this form's alert are handled apart: only cancelDialogCommand returns to
        // this form, and other commands from the alert are ignored here.
        if (d == alertScreen) {
            if (c == MenuCommands.cancelDialogCommand){
                PushEmail.display.setCurrent((DisplayableView) this);
            }
        }
        else
        if (c == MenuCommands.step2AltCommand){            
            System.out.println("++++++++ "+ "Generando Invoice y seteando la pantalla de Step2");
            // The invoice is built from the stored selections and passed on to PaymentStep2
            // together with this form.
            Invoice theInvoice = buildPaymentInfo();
            PaymentStep2 step2 = new PaymentStep2(theInvoice, this);
            PushEmail.display.setCurrent((DisplayableView) step2);
            System.out.println("++++++++ "+ "la pantalla de Step2 se seteo ...");
        }else if(c == MenuCommands.exitCommand){
            // Leaving clears the wizard flag set in the constructor. If the expired flag is set
            // the application exits; otherwise the main form is shown.
            PushEmail.paymentWizardActive = false;
            if (PushEmail.expired) {
                PushEmail.started = false;
                PushEmail.pushEmail.exitPushEmail();
            }else {
                PushEmail.display.setCurrent((DisplayableView)PushEmail.mainForm);
            }
        }
    }

    public void showConnecting(){
        alertScreen = new Alert("", "", null, AlertType.DEFAULT);
        alertScreen = new Alert(" Connecting", " Processing, please wait...", null, AlertType.DEFAULT, Resources.progressAlertStyle);
        Gauge indicator = new Gauge("", false, -1, 2, Resources.progressGaugeStyle);
        alertScreen.setIndicator(indicator);
        // In Alert, adding this second command hides the dismiss command and sets the timeout to
        // FOREVER, so the alert stays until it is cancelled or replaced.
        alertScreen.showMenuCommand(MenuCommands.cancelDialogCommand);
        // Routing the alert's commands here makes cancel reach commandAction with d equal to
        // alertScreen.
        alertScreen.setListener(this);
        PushEmail.display.setCurrent((DisplayableView)alertScreen);
    }

    public String getPaymentTypeTitle(String payment) {
        String paymentTitle = "";
        // Keys are matched in lower case and mapped to display titles with a leading space. An
        // unknown key is shown as given, so "promo2" stays "promo2".
        if (payment.toLowerCase().equals("sms")) {
            paymentTitle = " Sms";
        } else if (payment.toLowerCase().equals("tdc")) {
            paymentTitle = " Credit Cards";
        } else if (payment.toLowerCase().equals("store")) {
            paymentTitle = " Stores";
        } else if (payment.toLowerCase().equals("promo")) {
            paymentTitle = " Promotions";
        } else if (payment.toLowerCase().equals("advise")) {
            paymentTitle = " Invite a Friend";
        } else {
            paymentTitle = payment;
        }

        return paymentTitle;
    }

    public String getCategoryTitle(String category) {
        String categoryTitle = "";
        // Same scheme as getPaymentTypeTitle. These titles only label the list and the invoice;
        // lookups keep the raw key.
        if (category.toLowerCase().equals("sms")) {
            categoryTitle = " Sms";
        } else if (category.toLowerCase().equals("web")) {
            categoryTitle = " Computer ";
        } else if (category.toLowerCase().equals("wap")) {
            categoryTitle = " Mobile";
        } else if (category.toLowerCase().equals("promo")) {
            categoryTitle = " Promotion";
        } else if (category.toLowerCase().equals("store")) {
            categoryTitle = " Store";
        } else {
            categoryTitle = category;
        }

        return categoryTitle;
    }
}
