/*
 * Builds messages by interleaving fixed text pieces with arguments. templates holds six arrays of
 * pieces, and format appends piece i and then argument i for each argument, then any remaining
 * pieces. argIndexes can say which argument fills each slot; where its entry is null, the
 * arguments are used in the order given.
 */
package unnamed;

public final class MessageFormatter
{
   // warning: no exceptions are catched, so use carefully!

   public static final String titleSubscription  = null;
   public static final String titleSms = null;
   public static final String titleApp = null;
   public static final String titleWeb = null;

   /**
    * Per message, the argument index placed in each slot; a null entry keeps the order given.
    */
   private static short[][] argIndexes = new short[6][];
   private static String[][] templates = new String[6][];

   static
   {
   templates[ 0 ] =
         new String[]
         {
            "Unable to save ",
            " in ",
            ". Please select another directory."
         };

   templates[ 1 ] =
         new String[]
         {
            "We detected the code ",
            " associated with your SID. Press ",
            " to go to the activation process."
         };

   templates[ 2 ] =
         new String[]
         {
            " Subscription process (",
            "/",
            ")"
         };

   templates[ 3 ] =
         new String[]
         {
            " To make your payment using SMS, follow these instructions:\n\n" +
            "    1) In the \"Step 3\" will be shown you the summary of your purchase.\n\n" +
            "   2) Send an SMS to ",
            " with the text ",
            ".\n\n" +
            "   3) Check your SMS Inbox, you should receive a SMS containing your activation code. If you do not receive the SMS, please contact support@mailclient.example.\n\n" +
            "    4) Activate your subscription using your code on the next screen or going at any time to Menu -> ",
            " from the main screen. "
         };

   templates[ 4 ] =
         new String[]
         {
            " To make your payment through ",
            ", follow these instructions: \n\n" +
            "    1) From your computer or mobile phone go to ",
            ". (Pressing \"Step 3\" will open the page in the browser) \n\n" +
            "    2) Download the application, replacing the previously installed version. \n\n" +
            " (some stores have a generic version of the application, which could make some options are not available for mobile) \n\n"
         };

   templates[ 5 ] =
         new String[]
         {
            "To make your payment via Web, follow these instructions:\n\n" +
            "    1) From your PC go to ",
            ".\n\n" +
            "    2) Login with your SID by clicking on Login.\n\n" +
            "    3) Select payment option of your choice.\n\n" +
            "    4) Make the payment. At the end you will get your activation code.\n\n" +
            "    5) Activate your subscription using your code on the next screen or going at any time to Menu -> ",
            " from the main screen. "
         };

   }

   /**
    * messageId must be 0 to 5, and there may be no more arguments than pieces. Message 2 with
    * {"1", "3"} gives " Subscription process (1/3)". Message 0 with {"a.jpg", "/photos"} gives
    * "Unable to save a.jpg in /photos. Please select another directory."
    */
   public static final String format( final int messageId, final String[] arguments )
   {
      String[] params;
      final int paramNumber;
      short[] indexes;
      
      if( ( indexes = argIndexes[ messageId ] ) != null )
      {
         paramNumber = indexes.length;
         params = new String[ paramNumber ];
         // Slot i takes arguments[indexes[i]], so a mapping can repeat or skip arguments.
         for( int i = 0; i < paramNumber; ++i )
            params[ i ] = arguments[ indexes[ i ] ];
      }
      else
      {
         params = arguments;
      }
      
      final String[] fixed = templates[ messageId ];
      final StringBuffer sb = new StringBuffer();
      
      for( int i = 0; i < params.length; ++i )
         sb.append( fixed[ i ] ).append( params[ i ] );
      
      // Pieces left over with no argument are appended as they are, such as the closing ")" of
      // message 2.
      for( int i = params.length; i < fixed.length; ++i )
         sb.append( fixed[ i ] );
       
      return sb.toString();
   }

}
