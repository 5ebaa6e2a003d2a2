package unnamed;

/**
 * The payment wizard's choice (PaymentTypeScreen builds it, PaymentStep2 and OrderSummary read
 * it): country, payment type and category, provider, operator, cost, URL, duration, the SMS
 * number and text, and how the payment proceeds. Never stored or sent.
 */
public class Invoice
{
	private final String country;
	private final String paymentTypeTitle;
	private final String categoryTitle;
	private final String paymentType;
	private final String category;
	private final String provider;
	private final String operator;
	/**
	 * Cost and currency are kept as text; getCost joins them and never parses or rounds the
	 * amount.
	 */
	private final String cost;
	private final String currency;
	private final String url;
	private final String duration;
	private final String phone;
	private final String keyword;
	private final String billedMessages;
	/**
	 * The four payment flags are independent constructor values. Nothing here makes them
	 * exclusive, so each getter reports its own flag even when others are set too.
	 */
	private final boolean isSms;
	private final boolean isTdc;
	private final boolean isWeb;
	private final boolean isWap;
	private final boolean allOperators;
	private final int countryId;

	/**
	 * Stores every argument as given, with no checks. Any string may be null, and its getter then
	 * returns null.
	 */
	public Invoice(String country, String paymentTypeTitle, String categoryTitle, String paymentType,
			String category, String provider, String operator, String cost, String currency, String url,
			String duration, String phone, String keyword, String billedMessages, boolean isSms,
			boolean isTdc, boolean isWeb, boolean isWap, boolean allOperators, int countryId)
	{
		this.country = country;
		this.paymentTypeTitle = paymentTypeTitle;
		this.categoryTitle = categoryTitle;
		this.paymentType = paymentType;
		this.category = category;
		this.provider = provider;
		this.operator = operator;
		this.cost = cost;
		this.currency = currency;
		this.url = url;
		this.duration = duration;
		this.phone = phone;
		this.keyword = keyword;
		this.billedMessages = billedMessages;
		this.isSms = isSms;
		this.isTdc = isTdc;
		this.isWeb = isWeb;
		this.isWap = isWap;
		this.allOperators = allOperators;
		this.countryId = countryId;
	}

	/** The country name. */
	public String getLocation()
	{
		return country;
	}

	/** The display title of the payment type. */
	public String getPaymentTypeName()
	{
		return paymentTypeTitle;
	}

	/** The display title of the category. */
	public String getTitle()
	{
		return categoryTitle;
	}

	/** The payment type key ("sms", "tdc", "store", "advise", "promo", ...). */
	public String getPrimaryType()
	{
		return paymentType;
	}

	/** The category key (for card payments it tells "web" from "wap"). */
	public String getSecondaryType()
	{
		return category;
	}

	public String getProvider()
	{
		return provider;
	}

	public String getMobileOperator()
	{
		return operator;
	}

	/** The cost followed by its currency. */
	public String getCost()
	{
		// A null currency or the marker "N/D" leaves the cost alone. Otherwise one space joins
		// them, e.g. cost "2.50" with currency "EUR" gives "2.50 EUR".
		if (currency == null || currency.equals("N/D"))
		{
			return cost;
		}
		return cost + " " + currency;
	}

	public String getUrl()
	{
		return url;
	}

	public String getDuration()
	{
		return duration;
	}

	/** The number the payment SMS goes to. */
	public String getSmsNumber()
	{
		return phone;
	}

	/** The text (keyword) of the payment SMS. */
	public String getSmsText()
	{
		return keyword;
	}

	public String getBilledMessages()
	{
		return billedMessages;
	}

	/** The id of the chosen country. */
	public int getServiceId()
	{
		return countryId;
	}

	/** SMS payments go on to the order summary, which sends the SMS. */
	public boolean isPaymentCompleted()
	{
		// Reports the isSms flag alone; the card, web and WAP flags do not affect it.
		return isSms;
	}

	/** Payments on the phone's browser (WAP) open the payment page. */
	public boolean isUrlPayment()
	{
		return isWap;
	}

	/** Payments on the web are made elsewhere; the user then enters the activation code. */
	public boolean isActivationPending()
	{
		return isWeb;
	}

	public boolean isCardPayment()
	{
		return isTdc;
	}

	public boolean isAllOperators()
	{
		return allOperators;
	}
}
