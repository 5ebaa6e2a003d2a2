/*
 * Drives animation and repainting. About every 50 ms it updates the current screen and every
 * registered Updatable into one DirtyRegion, repaints that area and flushes the frame. After three
 * minutes without user activity it only polls every 300 ms. A pending logout clears
 * Resources.currentScreen once another displayable is current, and the next pass without a screen
 * calls Resources.shutdown. Exceptions are swallowed so the loop keeps running.
 */
package unnamed;

public class UpdateThread extends Thread
{
   protected static boolean pendingLogout = false;
   /**
    * Milliseconds by which the last tick exceeded 50 ms; near zero or negative when the tick fit,
    * and -1 before the first tick.
    */
   long drift = -1;
   
   /**
    * Created on the first register.
    */
   private static UpdatableList updatables = null;

   public void run()
   {
      long fixedInterval = 50;
      long elapsed;
      long variableInterval = fixedInterval;     // time until the next update
      long beginTick;

      // the updated areas get collected here:
      DirtyRegion dirtyArea = new DirtyRegion();

      Object[] activeObjects;           // for one pass through the updatable objects
      ActiveScreen screen;

      while( true )
      {
         try
         {
            if( ( screen = Resources.currentScreen ) != null && screen.isShown() )
            {
               beginTick = System.currentTimeMillis();
               // 180000 ms is the three-minute idle limit, counted from the screen's last
               // activity.
               if( beginTick - screen.lastActivityMillis < 180000 )
               {
                  screen.update( beginTick, dirtyArea );
                  
                  if( updatables != null )
                  {
                     // Iterates a snapshot array, and a null entry ends the pass.
                     activeObjects = updatables.toArray();
                     for( int i = 0; i < activeObjects.length; ++i )
                     {
                        Updatable object = (Updatable)activeObjects[ i ];
                        if( object == null )
                           break;
                        object.update( beginTick, dirtyArea );
                     }
                  }

                  if( dirtyArea.isDirty() )
                  {
                     screen.repaintArea( dirtyArea.getX(), dirtyArea.getY(), dirtyArea.getWidth() + 1, dirtyArea.getHeight() + 1 );
                     dirtyArea.clear();
                     screen.flushFrame();
                  }

                  // when the update took the whole interval, only a short pause follows
                  if( ( elapsed = System.currentTimeMillis() - beginTick ) >= fixedInterval )
                     variableInterval = Integer.MIN_VALUE;
                  else
                     variableInterval = fixedInterval - elapsed;
               }
               else if( variableInterval != 300 )
               {
                  // no user activity for three minutes: switch to the slow interval and check again
                  variableInterval = 300;
                  // The loop restarts without sleeping. On the next pass the interval is already
                  // 300, so neither branch runs and the thread sleeps 300 ms.
                  continue;
               }

               if( pendingLogout && Resources.display.getCurrent() != screen )
                  Resources.currentScreen = null;

               // MIN_VALUE marks a tick that used the whole interval, which still sleeps 10 ms.
               // Otherwise the rest of the interval is slept: a 20 ms update leaves 30 ms.
               if( variableInterval == Integer.MIN_VALUE )
                  sleep( 10 );
               else
                  sleep( variableInterval );


               // how much this tick overran the fixed interval
               long end = System.currentTimeMillis();
               // A 20 ms update followed by a 30 ms sleep gives a drift of about 0.
               drift = end - beginTick - fixedInterval;
            }
            else
            {
               if( pendingLogout )
               {
                  Resources.shutdown();
                  pendingLogout = false;
               }
               variableInterval = 300;
               sleep( variableInterval );
            }

         }
         catch( InterruptedException e2 )
         {
         }
         catch( Throwable e )
         {
         }
      }
   }


   /*
    * registers objects to be updated on every tick:
    */

   public static void register( Updatable object )
   {
      if( updatables == null )
         updatables = new UpdatableList();

      // Each object is registered once, and duplicates are ignored.
      if( !updatables.contains( object ) )
         updatables.add( object );
   }
   
   public static void unregister( Updatable object )
   {
      if( updatables != null )
         updatables.remove( object );
   }
   
}
