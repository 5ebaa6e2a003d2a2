package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen painted on CanvasDisplay: a title bar, the content (a Wrapper of items, scrolled so the
 * focused item stays visible) and a soft-key bar. The left soft key runs the default or first
 * command; the right soft key opens a menu of all commands (child commands as submenus).
 */
public class ActiveScreen extends BaseScreen
{
   /**
    * Colours are 0xRRGGBB values for Graphics.setColor.
    */
   private static final int TITLE_BG = 0x1F4E8C, BAR_BG = 0x303030, MENU_BG = 0xF0F0F0, SCROLL_FG = 0x808080;

   /** The items of the screen. */
   public Wrapper content;
   /** The container events are looked up in (the same as content). */
   public Wrapper currentForm;
   /** Last key, pointer or show time; UpdateThread animates only recently used screens. */
   public long lastActivityMillis = System.currentTimeMillis();

   protected FormStyle screenStyle;
   protected String headerText;
   protected AppCommand defaultCommand;
   /** Commands shown instead of the screen's own until one of them runs (see setCommands). */
   protected AppCommand[] tempCommands;
   protected Hashtable children = new Hashtable();
   protected final boolean popup;

   /**
    * layoutDirty makes the next paint lay the items out again. focusMoved makes the next paint
    * scroll the focused item into view once.
    */
   private boolean layoutDirty = true, focusMoved = true, styleDone;
   private int lastWidth = -1;
   /** Open menu levels: each an Object[] { Vector entries, int[] { selected, firstVisible } }. */
   private Vector menu = new Vector();
   private boolean pressHandled, dragged;
   /** The last key press went to the command menu: its release is not the items'. */
   private boolean menuPress;
   /** The key pressed last: only its release acts, not that of a key still held from before. */
   private int pressedKey;
   private int pressY, pressScroll;

   /**
    * @param title the title, or null
    * @param style the screen style (applied when first shown)
    * @param popup true for alerts
    */
   public ActiveScreen(String title, FormStyle style, boolean popup)
   {
      this.title = title;
      this.headerText = title;
      this.screenStyle = style;
      this.popup = popup;
      content = new Wrapper(null, false, null, 0);
      content.screen = this;
      content.focused = true;
      content.padding = 0;
      currentForm = content;
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // commands

   public void addCommand(AppCommand c)
   {
      // A command already present is not added twice, but the screen still repaints.
      if (c != null && (commands == null || !commands.contains(c)))
         addScreenCommand(c);
      repaintScreen();
   }

   public void addCommand(AppCommand c, FormStyle style)
   {
      addCommand(c);
   }

   /** Adds child to the submenu of parent. */
   public void addCommand(AppCommand child, AppCommand parent)
   {
      Vector v = (Vector) children.get(parent);
      if (v == null)
         children.put(parent, v = new Vector());
      if (!v.contains(child))
         v.addElement(child);
      repaintScreen();
   }

   public void addCommand(AppCommand child, AppCommand parent, FormStyle style)
   {
      addCommand(child, parent);
   }

   public void addCommandItem(AppCommand c)
   {
      addCommand(c);
   }

   public void removeCommand(AppCommand c)
   {
      // Every copy is removed, so a command added more than once disappears completely.
      while (commands != null && commands.contains(c))
         removeScreenCommand(c);
      // Both the command's own submenu and its entries in other submenus are dropped.
      children.remove(c);
      for (java.util.Enumeration e = children.elements(); e.hasMoreElements();)
         ((Vector) e.nextElement()).removeElement(c);
      if (c == defaultCommand)
         defaultCommand = null;
      repaintScreen();
   }

   public void removeCommandItem(AppCommand c)
   {
      removeCommand(c);
   }

   public void showMenuCommand(AppCommand c)
   {
      addCommand(c);
   }

   public void hideMenuCommand(AppCommand c)
   {
      removeCommand(c);
   }

   /** Runs the command as if chosen by the user. */
   public void setCommand(AppCommand c)
   {
      dispatchCommand(c, null);
   }

   /** Shows only these commands until one of them runs. */
   public void setCommands(AppCommand[] cmds)
   {
      tempCommands = cmds;
      closeMenu();
      repaintScreen();
   }

   /** The screen's command equal to c, or null. */
   public AppCommand getCommand(AppCommand c)
   {
      Object[] a = getCommands();
      // The loop stops at the first null slot of the command array.
      for (int i = 0; a != null && i < a.length && a[i] != null; i++)
         if (a[i] == c || a[i].equals(c))
            return (AppCommand) a[i];
      return null;
   }

   public void clearCommands()
   {
      Object[] a = getCommands();
      for (int i = a == null ? -1 : a.length - 1; i >= 0; i--)
         if (a[i] != null)
            removeCommand((AppCommand) a[i]);
      children.clear();
      defaultCommand = null;
      tempCommands = null;
      closeMenu();
   }

   public void setDefaultCommand(AppCommand c)
   {
      defaultCommand = c;
      if (c != null)
         addCommand(c);
   }

   public void setCommandListener(CommandListener l)
   {
      setListener(l);
   }

   /**
    * Delivers a command: first to the source and the focused items that own it, then to the
    * screen's listener.
    */
   public void dispatchCommand(AppCommand c, Component source)
   {
      if (c == null)
         return;
      boolean temp = false;
      // Running one of the temporary commands ends the temporary set, so the screen's own commands
      // show again.
      if (tempCommands != null)
      {
         for (int i = 0; i < tempCommands.length; i++)
            temp |= tempCommands[i] == c;
         if (temp)
            tempCommands = null;
      }
      repaintScreen();
      // Delivery order is the source, then the focused items from outermost to innermost, then the
      // listener. The first handler returning true stops it. A temporary command is offered to
      // every focused item, even one that does not accept it.
      if (source != null && source.accepts(c) && source.onCommand(c))
         return;
      for (Component i = content.focusedItem; i != null; i = i instanceof Wrapper ? ((Wrapper) i).focusedItem : null)
         if (i != source && (temp || i.accepts(c)) && i.onCommand(c))
            return;
      CommandListener l = getListener();
      if (l != null)
         l.commandAction(c, this);
   }

   /** The commands the screen shows now: focused items' commands, then its own. */
   protected Vector visibleCommands()
   {
      Vector v = new Vector();
      // Temporary commands replace all others, including the focused items' commands.
      if (tempCommands != null)
      {
         for (int i = 0; i < tempCommands.length; i++)
            v.addElement(tempCommands[i]);
         return v;
      }
      for (Component i = content.focusedItem; i != null; i = i instanceof Wrapper ? ((Wrapper) i).focusedItem : null)
      {
         Vector ic = i.getItemCommands();
         for (int k = 0; k < ic.size(); k++)
            if (!v.contains(ic.elementAt(k)))
               v.addElement(ic.elementAt(k));
      }
      Object[] a = getCommands();
      for (int i = 0; a != null && i < a.length && a[i] != null; i++)
         if (!v.contains(a[i]))
            v.addElement(a[i]);
      return v;
   }

   /** The command of the left soft key: the default command, or the first one. */
   protected AppCommand leftCommand(Vector cmds)
   {
      // The default command wins only while no temporary set is shown. Next comes the screen's
      // first own command, then the first visible command, which may belong to an item.
      if (tempCommands == null && defaultCommand != null)
         return defaultCommand;
      Object[] own = getCommands();
      if (tempCommands == null && own != null && own.length > 0 && own[0] != null)
         return (AppCommand) own[0];
      return cmds.size() > 0 ? (AppCommand) cmds.elementAt(0) : null;
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // display

   public void setTitle(String t)
   {
      setScreenTitle(t);
      headerText = t;
      repaintScreen();
   }

   public void setHeaderText(String t)
   {
      headerText = t;
      refreshLayout();
   }

   /** Called by the display just before the screen becomes current. */
   public void prepareShow()
   {
      lastActivityMillis = System.currentTimeMillis();
      if (!styleDone && screenStyle != null)
      {
         styleDone = true;
         applyStyle(screenStyle);
      }
      if (content.focusedItem == null)
         content.focusNext(-1, 1);
      layoutDirty = true;
      focusMoved = true;
   }

   public void applyStyle(FormStyle style)
   {
      screenStyle = style;
   }

   public void update(long now, DirtyRegion region)
   {
      content.animate(now, region);
   }

   public void repaintArea(int x, int y, int w, int h)
   {
      CanvasDisplay d = CanvasDisplay.getDisplay();
      if (d != null && d.currentScreen == this)
         d.repaint(x, y, w, h);
   }

   public void flush()
   {
      repaintScreen();
   }

   public void flushFrame()
   {
      CanvasDisplay d = CanvasDisplay.getDisplay();
      if (d != null && d.currentScreen == this)
         d.serviceRepaints();
   }

   /** Drops commands set by setCommands (an expanded popup closing) and repaints. */
   public void refresh()
   {
      tempCommands = null;
      repaintScreen();
   }

   /** Repaints the screen if it is shown. */
   public void repaintScreen()
   {
      CanvasDisplay d = CanvasDisplay.getDisplay();
      if (d != null && d.currentScreen == this)
         d.repaint();
   }

   /** Lays the screen out again before the next paint. */
   public void refreshLayout()
   {
      layoutDirty = true;
      repaintScreen();
   }

   public void notifyChange(Component c)
   {
      refreshLayout();
   }

   /** Whether the key is FIRE (not a soft key). */
   public boolean isFireKey(int keyCode, int gameAction)
   {
      return gameAction == Canvas.FIRE && softKey(keyCode) == 0;
   }

   public int getHeight()
   {
      return CanvasDisplay.getDisplay().getHeight();
   }

   public int screenWidth()
   {
      return CanvasDisplay.getDisplay().getWidth();
   }

   public int screenHeight()
   {
      return getHeight();
   }

   public void sizeChanged(int w, int h)
   {
      refreshLayout();
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // geometry and painting

   static Font font()
   {
      return Font.getDefaultFont();
   }

   static Font boldFont()
   {
      return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   }

   protected int titleHeight()
   {
      // With a null or blank header there is no title bar, and the content starts at the top.
      return headerText != null && headerText.trim().length() > 0 ? boldFont().getHeight() + 4 : 0;
   }

   protected int barHeight()
   {
      return boldFont().getHeight() + 4;
   }

   protected int viewHeight()
   {
      return CanvasDisplay.getDisplay().getHeight() - titleHeight() - barHeight();
   }

   protected void paint(Graphics g)
   {
      CanvasDisplay d = CanvasDisplay.getDisplay();
      int w = d.getWidth(), h = d.getHeight();
      // Layout runs only when marked or when the width changed, for example after rotation. Three
      // pixels are kept free on the right for the scroll bar.
      if (layoutDirty || w != lastWidth)
      {
         layoutDirty = false;
         lastWidth = w;
         content.layoutItem(w - 3);
      }
      int top = titleHeight(), bar = barHeight(), view = h - top - bar;
      // Scrolling to the focus happens once per focus change, so a pointer drag that scrolled the
      // content is not undone by the next paint.
      if (focusMoved)
      {
         focusMoved = false;
         scrollToFocus(view);
      }
      clampScroll(view);
      g.setClip(0, 0, w, h);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, w, h);
      g.setClip(0, top, w, view);
      content.paintItem(0, top - content.scrollY, g);
      if (content.height > view)
      {
         // The thumb is proportional and at least 8 px tall. With a view of 200 and content of 800
         // it is 50 px; at scrollY 300 of a maximum 600 it sits 75 px below the top.
         int th = Math.max(8, view * view / content.height);
         int ty = top + (view - th) * content.scrollY / Math.max(1, content.height - view);
         g.setColor(SCROLL_FG);
         g.fillRect(w - 3, ty, 3, th);
      }
      g.setClip(0, 0, w, h);
      Font bf = boldFont();
      g.setFont(bf);
      if (top > 0)
      {
         g.setColor(TITLE_BG);
         g.fillRect(0, 0, w, top);
         g.setColor(0xFFFFFF);
         g.drawString(headerText.trim(), w / 2, 2, Graphics.TOP | Graphics.HCENTER);
      }
      paintBar(g, w, h, bar);
      if (menu.size() > 0)
         paintMenu(g, w, top, h - bar);
   }

   private void paintBar(Graphics g, int w, int h, int bar)
   {
      String left = null, right = null;
      if (menu.size() > 0)
      {
         left = "Select";
         right = menu.size() > 1 ? "Back" : "Cancel";
      }
      else
      {
         Vector cmds = visibleCommands();
         AppCommand l = leftCommand(cmds);
         if (l != null)
            left = l.getLabel().trim();
         // "Menu" appears only when there is more than one command, or when the left command has a
         // submenu.
         if (cmds.size() > 1 || (l != null && children.get(l) != null))
            right = "Menu";
      }
      g.setColor(BAR_BG);
      g.fillRect(0, h - bar, w, bar);
      g.setColor(0xFFFFFF);
      Font f = g.getFont();
      // A label wider than half the screen plus 10 px loses three characters and gains "..", which
      // shortens it by one character per round. Labels of three characters or fewer are left
      // alone.
      while (left != null && left.length() > 3 && f.stringWidth(left) > w / 2 + 10)
         left = left.substring(0, left.length() - 3) + "..";
      if (left != null)
         g.drawString(left, 3, h - 2, Graphics.BOTTOM | Graphics.LEFT);
      if (right != null)
         g.drawString(right, w - 3, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
   }

   private void paintMenu(Graphics g, int w, int top, int bottom)
   {
      Object[] level = (Object[]) menu.lastElement();
      Vector entries = (Vector) level[0];
      int[] sel = (int[]) level[1];
      Font f = font();
      int rowH = f.getHeight() + 4, mw = w / 2;
      for (int i = 0; i < entries.size(); i++)
         mw = Math.max(mw, f.stringWidth(menuLabel((AppCommand) entries.elementAt(i))) + 12);
      mw = Math.min(mw, w);
      // At least one row is shown, and at most as many as fit between the title and the soft-key
      // bar.
      int rows = Math.max(1, Math.min(entries.size(), (bottom - top) / rowH));
      // The first visible row follows the selection so the selected entry is always inside the
      // window.
      if (sel[0] < sel[1])
         sel[1] = sel[0];
      if (sel[0] >= sel[1] + rows)
         sel[1] = sel[0] - rows + 1;
      int mx = w - mw, my = bottom - rows * rowH;
      g.setColor(MENU_BG);
      g.fillRect(mx, my, mw, rows * rowH);
      g.setColor(0);
      g.drawRect(mx, my, mw - 1, rows * rowH - 1);
      g.setFont(f);
      for (int r = 0; r < rows; r++)
      {
         int i = sel[1] + r;
         if (i >= entries.size())
            break;
         int ry = my + r * rowH;
         if (i == sel[0])
         {
            g.setColor(Wrapper.FOCUS_COLOR);
            g.fillRect(mx + 1, ry + 1, mw - 2, rowH - 2);
         }
         g.setColor(0);
         g.drawString(menuLabel((AppCommand) entries.elementAt(i)), mx + 4, ry + 2, Graphics.TOP | Graphics.LEFT);
      }
      // The menu rectangle {x, y, width, row height, rows} is kept for handlePress. Until the
      // first paint it is null, and a tap outside the bar closes the menu.
      level[2] = new int[] { mx, my, mw, rowH, rows };
   }

   private String menuLabel(AppCommand c)
   {
      String s = c.getLabel().trim();
      return children.get(c) != null ? s + " >" : s;
   }

   /** The focused leaf item's top and height in content coordinates, or null. */
   private int[] focusRect()
   {
      // The offsets of the nested wrappers are added up, so the result is the innermost visible
      // focused item in the coordinates of content.
      int base = content.originY;
      Wrapper w = content;
      int[] r = null;
      while (w.focusedItem != null && w.focusedItem.isVisible())
      {
         Component c = w.focusedItem;
         r = new int[] { base + c.childY, c.height };
         if (!(c instanceof Wrapper))
            break;
         base += c.childY + ((Wrapper) c).originY;
         w = (Wrapper) c;
      }
      return r;
   }

   private void scrollToFocus(int view)
   {
      int[] r = focusRect();
      if (r == null)
         return;
      // The bottom is aligned first and the top second, so an item taller than the view shows its
      // top.
      if (r[0] + r[1] > content.scrollY + view)
         content.scrollY = r[0] + r[1] - view;
      if (r[0] < content.scrollY)
         content.scrollY = r[0];
   }

   private void clampScroll(int view)
   {
      int max = Math.max(0, content.height - view);
      if (content.scrollY > max)
         content.scrollY = max;
      if (content.scrollY < 0)
         content.scrollY = 0;
   }

   /** Scrolls the given view by dir steps; false if nothing moved. */
   private boolean scrollStep(int dir)
   {
      int view = viewHeight(), old = content.scrollY;
      // One step is a third of the view or one line, whichever is larger. With a 240 px view that
      // is 80 px.
      content.scrollY += dir * Math.max(font().getHeight(), view / 3);
      clampScroll(view);
      return old != content.scrollY;
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // keys

   /** 1 for the left soft key, 2 for the right one, else 0. */
   static int softKey(int keyCode)
   {
      // Two key codes are accepted for each soft key.
      if (keyCode == -6 || keyCode == -21)
         return 1;
      if (keyCode == -7 || keyCode == -22)
         return 2;
      return 0;
   }

   static int gameAction(int keyCode)
   {
      try
      {
         // Key code 0, and any code the canvas rejects, gives no game action.
         return keyCode == 0 ? 0 : CanvasDisplay.getDisplay().getGameAction(keyCode);
      }
      catch (Exception e)
      {
         return 0;
      }
   }

   protected void keyPressed(int keyCode)
   {
      lastActivityMillis = System.currentTimeMillis();
      int soft = softKey(keyCode), ga = soft != 0 ? 0 : gameAction(keyCode);
      pressHandled = true;
      // The menu state and the key are recorded at press time. keyReleased then ignores a release
      // whose press went to the menu, or a release of a different key.
      menuPress = menu.size() > 0;
      pressedKey = keyCode;
      if (menu.size() > 0)
         menuKey(soft, ga);
      else if (soft == 1)
         runLeft();
      else if (soft == 2)
         openMenu();
      else
      {
         pressHandled = false;
         // Up and down scroll the page instead of moving the focus when the move would skip
         // content not yet visible. This does not happen while temporary commands are shown.
         if ((ga == Canvas.UP || ga == Canvas.DOWN) && tempCommands == null && mustScroll(ga == Canvas.DOWN ? 1 : -1))
            pressHandled = scrollStep(ga == Canvas.DOWN ? 1 : -1);
         else
         {
            pressHandled = content.handleKeyPress(keyCode, ga);
            if (pressHandled)
               focusMoved = true;
            else if (ga == Canvas.UP || ga == Canvas.DOWN)
               scrollStep(ga == Canvas.DOWN ? 1 : -1);
         }
      }
      refreshLayout();
   }

   /** Whether moving the focus in dir would skip content that is not yet shown. */
   private boolean mustScroll(int dir)
   {
      int view = viewHeight(), top = content.scrollY, bottom = top + view;
      int[] r = focusRect();
      if (r != null && (dir > 0 ? r[0] + r[1] > bottom : r[0] < top))
         return true;
      // If a focused inner wrapper can still move its own focus in this direction, that move is
      // allowed.
      if (content.focusedItem instanceof Wrapper && ((Wrapper) content.focusedItem).nextFocusable(((Wrapper) content.focusedItem).focusedIndex, dir) >= 0)
         return false;
      // With no focus, the search starts before the first item when going down and after the last
      // item when going up.
      int next = content.nextFocusable(content.focusedIndex < 0 ? (dir > 0 ? -1 : content.size()) : content.focusedIndex, dir);
      // With no further focusable item, scrolling is needed only while content remains hidden in
      // that direction.
      if (next < 0)
         return dir > 0 ? content.height > bottom : top > 0;
      Component c = content.getItemAt(next);
      return dir > 0 ? c.childY > bottom : c.childY + c.height < top;
   }

   protected void keyReleased(int keyCode)
   {
      int soft = softKey(keyCode), ga = soft != 0 ? 0 : gameAction(keyCode);
      // Only the release of the key pressed last acts, and only for a non-soft key whose press did
      // not go to the menu.
      if (soft != 0 || menu.size() > 0 || menuPress || keyCode != pressedKey)
         return;
      boolean h = content.handleRelease(keyCode, ga);
      // FIRE runs the default command only when neither the press nor the release was taken by an
      // item.
      if (ga == Canvas.FIRE && !h && !pressHandled)
         fireDefault();
      refreshLayout();
   }

   protected void keyRepeated(int keyCode)
   {
      int soft = softKey(keyCode), ga = soft != 0 ? 0 : gameAction(keyCode);
      // Auto-repeat moves only up and down, and never inside the menu.
      if (soft == 0 && menu.size() == 0 && (ga == Canvas.UP || ga == Canvas.DOWN))
         keyPressed(keyCode);
   }

   /** FIRE that no item took: the default command, if any. */
   protected void fireDefault()
   {
      if (defaultCommand != null && tempCommands == null)
         dispatchCommand(defaultCommand, null);
      else if (popup && content.focusedItem == null)
         runLeft();
   }

   private void runLeft()
   {
      Vector cmds = visibleCommands();
      AppCommand c = leftCommand(cmds);
      // A left command with a submenu opens that submenu instead of running.
      if (c != null && children.get(c) != null)
         openMenu(c);
      else
         dispatchCommand(c, null);
   }

   private void openMenu()
   {
      Vector cmds = visibleCommands();
      // A single command without a submenu is reached by the left soft key alone, so no menu opens
      // for it.
      if (cmds.size() > 1 || (cmds.size() == 1 && children.get(cmds.elementAt(0)) != null))
         pushMenu(cmds);
   }

   private void openMenu(AppCommand parent)
   {
      pushMenu((Vector) children.get(parent));
   }

   private void pushMenu(Vector entries)
   {
      if (entries != null && entries.size() > 0)
         menu.addElement(new Object[] { entries, new int[] { 0, 0 }, null });
   }

   private void closeMenu()
   {
      menu.removeAllElements();
   }

   /** Whether the command menu is open. */
   public boolean isMenuOpen()
   {
      return menu.size() > 0;
   }

   private void menuKey(int soft, int ga)
   {
      Object[] level = (Object[]) menu.lastElement();
      Vector entries = (Vector) level[0];
      int[] sel = (int[]) level[1];
      if (ga == Canvas.UP)
         sel[0] = (sel[0] + entries.size() - 1) % entries.size();
      else if (ga == Canvas.DOWN)
         sel[0] = (sel[0] + 1) % entries.size();
      else if (soft == 1 || ga == Canvas.FIRE || ga == Canvas.RIGHT)
         chooseMenu((AppCommand) entries.elementAt(sel[0]));
      else if (soft == 2 || ga == Canvas.LEFT)
         menu.removeElementAt(menu.size() - 1);
   }

   private void chooseMenu(AppCommand c)
   {
      if (children.get(c) != null)
         openMenu(c);
      else
      {
         closeMenu();
         dispatchCommand(c, null);
      }
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // pointer

   protected void pointerPressed(int px, int py)
   {
      lastActivityMillis = System.currentTimeMillis();
      dragged = false;
      pressY = py;
      pressScroll = content.scrollY;
      handlePointer(px, py);
      refreshLayout();
   }

   /** Pointer pressed at screen coordinates (see handlePress). */
   public boolean handlePointer(int px, int py)
   {
      return handlePress(px, py);
   }

   /** Pointer pressed at screen coordinates: menu, soft keys or the items. */
   public boolean handlePress(int px, int py)
   {
      CanvasDisplay d = CanvasDisplay.getDisplay();
      int h = d.getHeight(), w = d.getWidth();
      if (menu.size() > 0)
      {
         Object[] level = (Object[]) menu.lastElement();
         int[] m = (int[]) level[2];
         if (py >= h - barHeight())
            menuKey(px < w / 2 ? 1 : 2, 0);
         else if (m != null && px >= m[0] && px < m[0] + m[2] && py >= m[1] && py < m[1] + m[3] * m[4])
         {
            int[] sel = (int[]) level[1];
            // The row is counted from the first visible entry. A tap below the last entry selects
            // nothing.
            sel[0] = sel[1] + (py - m[1]) / m[3];
            if (sel[0] < ((Vector) level[0]).size())
               chooseMenu((AppCommand) ((Vector) level[0]).elementAt(sel[0]));
         }
         else
            closeMenu();
         // Marking the press as dragged keeps its release from reaching the items.
         dragged = true;
         return true;
      }
      if (py >= h - barHeight())
      {
         dragged = true;
         if (px < w / 2)
            runLeft();
         else
            openMenu();
         return true;
      }
      int top = titleHeight();
      if (py < top)
         return false;
      // Screen coordinates become content coordinates by removing the title height and adding the
      // scroll offset.
      pressHandled = content.handlePress(px, py - top + content.scrollY);
      return pressHandled;
   }

   protected void pointerDragged(int px, int py)
   {
      if (menu.size() > 0 || dragged && Math.abs(py - pressY) < 1)
         return;
      // A move under 8 px from the press point still counts as a tap, not a drag.
      if (!dragged && Math.abs(py - pressY) < 8)
         return;
      dragged = true;
      // The scroll follows the pointer from where it was at the press, so it stays under the
      // finger.
      content.scrollY = pressScroll + (pressY - py);
      clampScroll(viewHeight());
      repaintScreen();
   }

   protected void pointerReleased(int px, int py)
   {
      lastActivityMillis = System.currentTimeMillis();
      if (!dragged && py >= titleHeight() && py < CanvasDisplay.getDisplay().getHeight() - barHeight())
      {
         // A tap whose press an item took but whose release no item took runs the default command.
         if (!content.handlePointerUp(px, py - titleHeight() + content.scrollY) && pressHandled)
            fireDefault();
         refreshLayout();
      }
      // The drag state is always reset, including for a release on the title or the bar.
      content.dragging = false;
      dragged = false;
   }

   /** Whether the point is on the left soft key (the command button). */
   public boolean hitTest(int px, int py)
   {
      CanvasDisplay d = CanvasDisplay.getDisplay();
      return py >= d.getHeight() - barHeight() && px < d.getWidth() / 2;
   }

   /** Whether pointer input goes to the menu now. */
   public boolean isLocked()
   {
      return menu.size() > 0;
   }
}
