/*
 * Loops pinging the display with a keep-alive time, then sleeps 90% of that time, so each ping
 * arrives before the previous one runs out. The first ping announces 10 s with a 9 s wait; later
 * pings announce 20 s with an 18 s wait. Pings and connection checks use separate locks, so a
 * check never waits behind a ping.
 */
package unnamed;

public class KeepAliveThread extends Thread
{

   private KeepAliveThread()
   {
   }
   private static Object sendLock = new Object();
   private static Object checkLock = new Object();
   private boolean stopped = false;
   private static boolean enabled = true;
   
   
   public void run()
   {
      int timeAfterKeepAlive = 10000; 
      // 10000 * 90 / 100 gives 9000 ms.
      long waitTime = ( timeAfterKeepAlive * 90 / 100 ); 
      boolean firstPing = true;
      
      while( !stopped )
      {
         ping( timeAfterKeepAlive ); 

         try
         {
            Thread.sleep( waitTime );
         }
         catch( final InterruptedException ie )
         {
         }

         if( firstPing )
         {
            firstPing = false;
            timeAfterKeepAlive = 20000; 
            waitTime = 18000; // 90% of 20 sec 
         }
      }
   }

   private void ping( final int aliveTime )
   {
      synchronized( sendLock )
      {
         Resources.display.keepAlive( aliveTime );
      }
      
   }
   
   public static boolean checkConnection( final int waitTime )
   {
      boolean status;
      
      synchronized( checkLock )
      {
         // Concurrent checks run one at a time on checkLock.
         status = Resources.display.isAlive( waitTime );
      }

      return status;
   }
   
   public static boolean isConnected()
   {
      boolean status;
      
      synchronized( checkLock )
      {
         status = Resources.display.isAlive( 0 );
      }

      return status;
   }


}
