package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The one full-screen Canvas every screen is painted on. setCurrent makes a screen current (its
 * commands are drawn by the screen itself, so the native command calls are ignored); paint, key and
 * pointer events go to the current BaseScreen. A view that is a native lcdui Displayable (a TextBox)
 * is shown on the MIDlet's Display instead.
 */
public class CanvasDisplay extends Canvas
{
   private static CanvasDisplay instance;
   /**
    * This is static so only one UpdateThread starts per VM, even when a new instance is made for
    * another MIDlet.
    */
   private static boolean updating;

   /** The screen now shown, or null. */
   public BaseScreen currentScreen;
   private DisplayableView current;
   private final MIDlet midlet;
   private final Display nativeDisplay;
   private CommandListener listener;
   private final Object lock = new Object();
   private int workerState;
   private boolean workerActive;
   private long aliveUntil;
   /** The screen that got the last key or pointer press; releases go only to it. */
   private BaseScreen pressedScreen;

   private CanvasDisplay(MIDlet midlet)
   {
      this.midlet = midlet;
      this.nativeDisplay = Display.getDisplay(midlet);
      // Full-screen mode is never left: setFullScreenMode and showNotify force it back on, because
      // the screens draw their own commands.
      super.setFullScreenMode(true);
      // The newest instance replaces the static one, and getDisplay() returns it from then on.
      instance = this;
      Resources.display = this;
      // drives ActiveScreen.update (alert timeouts, animations); one for the VM
      if (!updating)
      {
         updating = true;
         new UpdateThread().start();
      }
   }

   public static CanvasDisplay getDisplay()
   {
      return instance;
   }

   public static CanvasDisplay getInstance()
   {
      return instance;
   }

   /** The display of the MIDlet, created on its first call (a MIDlet started again in the same VM gets its own). */
   public static synchronized CanvasDisplay getDisplay(MIDlet midlet)
   {
      // A different MIDlet gets a new instance, and the old one is no longer returned.
      if (instance == null || instance.midlet != midlet)
         new CanvasDisplay(midlet);
      return instance;
   }

   /** The MIDlet's native Display (for native screens such as a TextBox). */
   public Display getNativeDisplay()
   {
      return nativeDisplay;
   }

   public MIDlet getMidlet()
   {
      return midlet;
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // current view

   /** Shows the view: a BaseScreen on this canvas, a native Displayable on the native display. */
   public void setCurrent(DisplayableView view)
   {
      // A null view is ignored and the current view stays shown.
      if (view == null)
         return;
      if (view instanceof BaseScreen)
      {
         BaseScreen s = (BaseScreen) view;
         // prepareShow runs before the lock is taken and before the old screen is hidden.
         if (s instanceof ActiveScreen)
            ((ActiveScreen) s).prepareShow();
         synchronized (lock)
         {
            BaseScreen old = currentScreen;
            current = view;
            currentScreen = s;
            // The old screen is hidden before the new one is shown. Showing the current screen
            // again does not hide it.
            if (old != null && old != s)
               old.hideScreen();
            // A screen that is already current and shown is not shown a second time.
            if (old != s || !s.isShown())
               s.showScreen();
            if (s instanceof ActiveScreen)
               Resources.currentScreen = (ActiveScreen) s;
         }
         // This brings the canvas back when a native Displayable such as a TextBox was on the
         // display.
         if (nativeDisplay.getCurrent() != this)
            nativeDisplay.setCurrent(this);
         repaint();
      }
      else if (view instanceof Displayable)
      {
         // Only current changes here; currentScreen is left as it was.
         current = view;
         nativeDisplay.setCurrent((Displayable) view);
      }
   }

   public void show(DisplayableView view)
   {
      setCurrent(view);
   }

   public void setDisplayable(DisplayableView view)
   {
      setCurrent(view);
   }

   public DisplayableView getCurrent()
   {
      return current;
   }

   /** Hides the current screen. */
   public void release()
   {
      synchronized (lock)
      {
         if (currentScreen != null)
            currentScreen.hideScreen();
         currentScreen = null;
         current = null;
      }
   }

   /** The native colour for the lcdui Display colour specifier. */
   public int resolve(int colorSpecifier)
   {
      return nativeDisplay.getColor(colorSpecifier);
   }

   /** The listener of the current screen's commands (set by BaseScreen.showScreen). */
   public void setCommandListener(CommandListener l)
   {
      listener = l;
   }

   public CommandListener getListener()
   {
      return listener;
   }

   // Commands are drawn by the screens: the native ones are not used.
   public void addCommand(Command c)
   {
      repaint();
   }

   public void removeCommand(Command c)
   {
      repaint();
   }

   public void setFullScreenMode(boolean mode)
   {
      // The mode is ignored, and the canvas always stays full screen.
      super.setFullScreenMode(true);
   }

   protected void showNotify()
   {
      super.setFullScreenMode(true);
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // events

   protected void paint(Graphics g)
   {
      // Painting holds the same lock as setCurrent, so a screen is never painted halfway through a
      // switch.
      synchronized (lock)
      {
         try
         {
            if (currentScreen != null)
               currentScreen.paint(g);
            else
            {
               // With no screen, the canvas is cleared to white.
               g.setColor(0xFFFFFF);
               g.fillRect(0, 0, getWidth(), getHeight());
            }
         }
         catch (Throwable t)
         {
            // Errors are printed and swallowed so a failing screen paint does not leave paint().
            t.printStackTrace();
         }
      }
   }

   protected void keyPressed(int keyCode)
   {
      synchronized (lock)
      {
         // The pressed screen is recorded so a release, repeat or drag after a screen switch never
         // reaches the new screen.
         pressedScreen = currentScreen;
         if (currentScreen != null)
            currentScreen.keyPressed(keyCode);
      }
   }

   protected void keyReleased(int keyCode)
   {
      synchronized (lock)
      {
         if (currentScreen != null && currentScreen == pressedScreen)
            currentScreen.keyReleased(keyCode);
      }
   }

   protected void keyRepeated(int keyCode)
   {
      synchronized (lock)
      {
         if (currentScreen != null && currentScreen == pressedScreen)
            currentScreen.keyRepeated(keyCode);
      }
   }

   protected void pointerPressed(int x, int y)
   {
      synchronized (lock)
      {
         pressedScreen = currentScreen;
         if (currentScreen != null)
            currentScreen.pointerPressed(x, y);
      }
   }

   protected void pointerReleased(int x, int y)
   {
      synchronized (lock)
      {
         if (currentScreen != null && currentScreen == pressedScreen)
            currentScreen.pointerReleased(x, y);
      }
   }

   protected void pointerDragged(int x, int y)
   {
      synchronized (lock)
      {
         if (currentScreen != null && currentScreen == pressedScreen)
            currentScreen.pointerDragged(x, y);
      }
   }

   protected void sizeChanged(int w, int h)
   {
      // This is read once into a local, so the same screen is checked and called.
      BaseScreen s = currentScreen;
      if (s != null)
         s.sizeChanged(w, h);
      repaint();
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // used only by WorkerThread, BackgroundTask and KeepAliveThread

   /** Hides the current screen and notifies the MIDlet that it is destroyed. */
   public void shutdown()
   {
      release();
      // The screen is hidden before the MIDlet reports itself destroyed.
      midlet.notifyDestroyed();
   }

   /** Runs one update pass of the current screen and repaints what changed. */
   public void update()
   {
      BaseScreen s = currentScreen;
      if (s instanceof ActiveScreen)
      {
         // A fresh region is used for each pass. The repaint is one pixel wider and taller: a
         // region at (10, 20) of 30x5 repaints 31x6.
         DirtyRegion region = new DirtyRegion();
         ((ActiveScreen) s).update(System.currentTimeMillis(), region);
         if (region.isDirty())
            repaint(region.getX(), region.getY(), region.getWidth() + 1, region.getHeight() + 1);
      }
   }

   static void setWorkerState(CanvasDisplay d, int state)
   {
      d.workerState = state;
   }

   static void setWorkerActive(CanvasDisplay d, boolean active)
   {
      // While a worker is active, isAlive is true whatever the time.
      d.workerActive = active;
   }

   /** Announces that the application stays alive for the given milliseconds. */
   public void keepAlive(int millis)
   {
      // Example: keepAlive(5000) at time T holds until T + 5000.
      aliveUntil = System.currentTimeMillis() + millis;
   }

   /** Whether the last keepAlive still holds after waiting the given milliseconds. */
   public boolean isAlive(int waitMillis)
   {
      // Example: with aliveUntil = T + 5000, isAlive(3000) is true at T and false at T + 2500.
      return System.currentTimeMillis() + waitMillis <= aliveUntil || workerActive;
   }
}
