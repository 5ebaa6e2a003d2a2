package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Container item: lays its items out top to bottom, keeps one of them focused (and highlights it),
 * moves the focus with UP/DOWN and passes keys and pointer events to the focused item. The root
 * container of an ActiveScreen (its content) knows its screen and holds the scroll offset.
 */
public class Wrapper extends Component
{
   /** Background of the focused item. */
   public static int FOCUS_COLOR = 0xB8D4F8;

   public UpdatableList items = new UpdatableList();
   /**
    * -1 means no focus. focusedIndex and focusedItem are changed together.
    */
   public int focusedIndex = -1;
   public Component focusedItem;
   /** Never set here; kept for ChoiceGroup. */
   public Component nestedItem;
   public int nestedOffsetY;
   public boolean labelAbove = true;
   public int labelGap, topPad, bottomPad, innerGap = 1, tailGap, upperGap, lowerGap;
   public int focusX, focusY, focusWidth, focusHeight;
   /** Offset of the content area inside the item (same as offsetX/offsetY). */
   public int originX, originY;
   public int scrollStartY;
   public boolean dragging;
   public int pendingIndex;
   public boolean hasPendingSelection;
   public FormStyle savedLabelStyle;
   /** The screen, for the root container. */
   public ActiveScreen screen;
   /** Scroll offset, used by the root container. */
   public int scrollY;
   private FormStyle previousStyle;

   public Wrapper(String label, boolean focusFirst, FormStyle style, int layout)
   {
      super(label, layout, 0, style);
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // items

   public void addItem(Component c)
   {
      insertItem(items.size(), c);
   }

   public int append(Component c)
   {
      addItem(c);
      return items.size() - 1;
   }

   public void insertItem(int index, Component c)
   {
      c.parent = this;
      // An index at or beyond size() appends.
      if (index >= items.size())
         items.add(c);
      else
      {
         // Shifts by hand: the last element is copied to a new end slot, then each moves up one.
         // [A,B,C] with X at 1 gives [A,B,C,C], then [A,B,B,C], then [A,X,B,C].
         items.add(items.get(items.size() - 1));
         for (int i = items.size() - 2; i > index; i--)
            items.set(i, items.get(i - 1));
         items.set(index, c);
         // The focus index follows the focused item when it is shifted up.
         if (focusedIndex >= index)
            focusedIndex++;
      }
      // For ChoiceElement, an out-of-range index is stored as the last position.
      if (index < 0 || index >= items.size())
         index = items.size() - 1;
      if (c instanceof ChoiceElement)
         ((ChoiceElement) c).index = index;
      requestLayout();
   }

   public void removeItem(int index)
   {
      if (index < 0 || index >= items.size())
         return;
      Component c = (Component) items.get(index);
      items.remove(index);
      // The item is detached before it loses its parent.
      c.detach();
      if (c.parent == this)
         c.parent = null;
      // Removing the focused item clears focus. If this container has the focus, it goes to the
      // next focusable item from the removed slot downward, which is the one that moved into it.
      if (index == focusedIndex)
      {
         focusedIndex = -1;
         focusedItem = null;
         c.unfocus(null);
         if (focused)
            focusNext(index - 1, 1);
      }
      else if (index < focusedIndex)
         focusedIndex--;
      requestLayout();
   }

   public boolean remove(Component c)
   {
      int i = indexOf(c);
      if (i >= 0)
         removeItem(i);
      return i >= 0;
   }

   public void clear()
   {
      // Removing from the end avoids shifting. Each item is detached and unparented.
      while (items.size() > 0)
         removeItem(items.size() - 1);
      focusedIndex = -1;
      focusedItem = null;
      scrollY = 0;
      requestLayout();
   }

   public void clearItem(int index)
   {
      removeItem(index);
   }

   public void setItem(int index, Component c)
   {
      Component old = getItemAt(index);
      if (old != null)
         old.parent = null;
      c.parent = this;
      items.set(index, c);
      if (index == focusedIndex)
      {
         // A replacement in the focused slot takes the focus at once.
         focusedItem = c;
         c.navigate(c.getFocusedStyle(), 0);
      }
      requestLayout();
   }

   public void setItems(UpdatableList list)
   {
      // Existing items are removed first. Every element of list must be a Component.
      clear();
      for (int i = 0; i < list.size(); i++)
         addItem((Component) list.get(i));
   }

   public Component getItemAt(int index)
   {
      return index >= 0 && index < items.size() ? (Component) items.get(index) : null;
   }

   public Component[] getItems()
   {
      Component[] a = new Component[items.size()];
      for (int i = 0; i < a.length; i++)
         a[i] = (Component) items.get(i);
      return a;
   }

   public int size()
   {
      return items.size();
   }

   public int indexOf(Component c)
   {
      // Compares by identity, unlike UpdatableList, which uses equals().
      for (int i = 0; i < items.size(); i++)
         if (items.get(i) == c)
            return i;
      return -1;
   }

   /** The index of the item, or -1. */
   public int handleEvent(Component c)
   {
      return indexOf(c);
   }

   public Component getWrappedComponent()
   {
      return focusedItem;
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // focus

   public int getFocusedIndex()
   {
      return focusedIndex;
   }

   public Component getFocusedItem()
   {
      return focusedItem;
   }

   public void setFocusedIndex(int index)
   {
      setFocus(index, 0);
   }

   /** Moves the focus to the item at index (-1 for none). */
   void setFocus(int index, int direction)
   {
      Component c = getItemAt(index);
      // Computed before any field changes, so only a real change reaches BaseForm.focusChanged().
      boolean changed = c != focusedItem;
      if (focusedItem != null && focusedItem != c)
      {
         // The old item gets back the style saved when it was focused.
         focusedItem.unfocus(previousStyle);
         previousStyle = null;
      }
      // An out-of-range index clears the focus after unfocusing the old item.
      if (c == null)
      {
         focusedIndex = -1;
         focusedItem = null;
         return;
      }
      // navigate runs only for a new item or one that lost focus. Its returned style is kept to
      // restore on unfocus.
      if (c != focusedItem || !c.focused)
         previousStyle = c.navigate(c.getFocusedStyle(), direction);
      focusedIndex = index;
      focusedItem = c;
      // The focus rectangle is copied from the item's current layout.
      focusX = c.childX;
      focusY = c.childY;
      focusWidth = c.width;
      focusHeight = c.height;
      requestRepaint();
      if (changed && getScreen() instanceof BaseForm)
         ((BaseForm) getScreen()).focusChanged();
   }

   /** The next focusable index after from in the direction (+1/-1), or -1. */
   int nextFocusable(int from, int dir)
   {
      // Starts one step past from: from -1 with dir 1 begins at 0, and from size() with -1 begins
      // at the last item.
      for (int i = from + dir; i >= 0 && i < items.size(); i += dir)
         if (((Component) items.get(i)).isFocusable())
            return i;
      return -1;
   }

   /** Focuses the next focusable item after from; false when there is none. */
   boolean focusNext(int from, int dir)
   {
      int i = nextFocusable(from, dir);
      if (i < 0)
         return false;
      // The direction lets a nested Wrapper enter at its first or last item.
      setFocus(i, dir > 0 ? Canvas.DOWN : Canvas.UP);
      return true;
   }

   public boolean isFocusable()
   {
      // A container is focusable when it is interactive itself or holds any focusable item.
      return visible && (appearanceMode != 0 || nextFocusable(-1, 1) >= 0);
   }

   protected FormStyle navigate(FormStyle focusStyle, int direction)
   {
      return resolveStyle(focusStyle, direction);
   }

   protected FormStyle resolveStyle(FormStyle focusStyle, int direction)
   {
      // The container takes focus first, then one of its items.
      FormStyle old = focusSelf(focusStyle);
      // entered from below: the last item; from above: the first; otherwise the one it had
      if (direction == Canvas.UP)
         focusNext(items.size(), -1);
      else if (direction == Canvas.DOWN || focusedIndex < 0 || focusedItem == null)
         focusNext(-1, 1);
      else if (!focusedItem.focused)
         setFocus(focusedIndex, direction);
      return old;
   }

   protected void unfocus(FormStyle s)
   {
      super.unfocus(s);
      // The inner item is unfocused too, but focusedIndex is kept, so entering again with no
      // direction returns to it.
      if (focusedItem != null && focusedItem.focused)
      {
         focusedItem.unfocus(previousStyle);
         previousStyle = null;
      }
   }

   /** Sets the scroll offset (root container). */
   public void setScrollY(int value, boolean smooth)
   {
      scrollY = value;
      requestRepaint();
   }

   public int getScrollY()
   {
      // Only the root keeps a scroll offset. A nested container asks its parent.
      if (screen == null && parent instanceof Wrapper)
         return ((Wrapper) parent).getScrollY();
      return scrollY;
   }

   public void childChanged(Component c)
   {
      requestLayout();
   }

   public void refreshItem(int index, Component c, int flags, boolean repaint)
   {
      if (repaint)
         requestRepaint();
   }

   /** Whether the content-relative point lies on the item. */
   public boolean isInside(int px, int py, Component c)
   {
      // Right and bottom edges are outside: an item at 0 with width 10 covers 0 to 9.
      return c != null && px >= c.childX && py >= c.childY && px < c.childX + c.width && py < c.childY + c.height;
   }

   public int headHeight()
   {
      return labelItem != null ? labelItem.height : 0;
   }

   public int tailHeight()
   {
      return 0;
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // layout and paint

   protected void layout(int firstLineWidth, int availWidth, int availHeight)
   {
      int yy = 0, w = 0;
      for (int i = 0; i < items.size(); i++)
      {
         Component c = (Component) items.get(i);
         // Hidden items get zero size and keep their old position. paint and itemAt skip them.
         if (!c.isVisible())
         {
            c.width = c.height = 0;
            continue;
         }
         c.layoutItem(availWidth);
         c.childX = 0;
         c.childY = yy;
         // innerGap follows every item, the last too: three items of 10 with gap 1 give 33.
         yy += c.height + innerGap;
         if (c.width > w)
            w = c.width;
      }
      contentWidth = w;
      contentHeight = yy;
      // The focus rectangle is refreshed from the new layout.
      if (focusedItem != null)
      {
         focusX = focusedItem.childX;
         focusY = focusedItem.childY;
         focusWidth = focusedItem.width;
         focusHeight = focusedItem.height;
      }
   }

   public void layout(int a, int b, int w, int h, int flags, boolean now)
   {
      layoutItem(w);
   }

   public int getLayout()
   {
      return layoutFlags;
   }

   public void layoutItem(int availWidth)
   {
      super.layoutItem(availWidth);
      // originX and originY turn pointer coordinates into content coordinates.
      originX = offsetX;
      originY = offsetY;
   }

   public void paint(int px, int py, int left, int right, Graphics g)
   {
      int clipY = g.getClipY(), clipH = g.getClipHeight();
      for (int i = 0; i < items.size(); i++)
      {
         Component c = (Component) items.get(i);
         if (!c.isVisible())
            continue;
         int cy = py + c.childY;
         // Items outside the clip are not painted, but their screen position is still updated.
         if (cy > clipY + clipH || cy + c.height < clipY)
         {
            c.x = px + c.childX;
            c.y = cy;
            continue;
         }
         // The highlight covers the whole row from left to right and is drawn before the item, so
         // the item paints over it.
         if (c == focusedItem && focused && showsFocus(c))
         {
            g.setColor(FOCUS_COLOR);
            g.fillRect(left, cy, right - left, c.height);
         }
         c.paintItem(px + c.childX, cy, g);
      }
   }

   /** The focused item gets the highlight unless it is a container showing a focused item. */
   private boolean showsFocus(Component c)
   {
      if (c instanceof Wrapper)
      {
         Wrapper w = (Wrapper) c;
         // A nested container with a visible focused item gets no row highlight; its inner item is
         // highlighted instead.
         return w.focusedItem == null || !w.focusedItem.isVisible();
      }
      return true;
   }

   public void animate(long now, DirtyRegion region)
   {
      for (int i = 0; i < items.size(); i++)
      {
         Component c = (Component) items.get(i);
         if (c.isVisible())
            c.animate(now, region);
      }
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // input

   protected boolean handleKeyPress(int keyCode, int gameAction)
   {
      // The focused item sees keys first; only unhandled UP and DOWN move the focus. At either end
      // false is returned, so an outer container can take the key.
      if (focusedItem != null && focusedItem.handleKeyPress(keyCode, gameAction))
         return true;
      // Without focus, UP starts from the last item and DOWN from the first.
      if (gameAction == Canvas.UP)
         return focusNext(focusedIndex < 0 ? items.size() : focusedIndex, -1);
      if (gameAction == Canvas.DOWN)
         return focusNext(focusedIndex, 1);
      return false;
   }

   protected boolean handleRelease(int keyCode, int gameAction)
   {
      if (focusedItem != null && focusedItem.handleRelease(keyCode, gameAction))
         return true;
      return false;
   }

   protected boolean handleHold(int keyCode, int gameAction)
   {
      if (focusedItem != null && focusedItem.handleHold(keyCode, gameAction))
         return true;
      // A hold the item does not take is handled like a press.
      return handleKeyPress(keyCode, gameAction);
   }

   /** The index of the item under the content-relative point, or -1. */
   int itemAt(int px, int py)
   {
      for (int i = 0; i < items.size(); i++)
      {
         Component c = (Component) items.get(i);
         if (c.isVisible() && py >= c.childY && py < c.childY + c.height)
            return i;
      }
      return -1;
   }

   protected boolean handlePress(int px, int py)
   {
      // The scroll start is noted even when the press hits no item.
      scrollStartY = getScrollY();
      dragging = true;
      int i = itemAt(px - originX, py - originY);
      if (i < 0)
         return false;
      Component c = (Component) items.get(i);
      if (!c.isFocusable())
         return false;
      if (i != focusedIndex || !c.focused)
         setFocus(i, 0);
      // The item gets the point relative to its own top-left corner.
      c.handlePress(px - originX - c.childX, py - originY - c.childY);
      return true;
   }

   protected boolean handlePointerUp(int px, int py)
   {
      boolean wasDragging = dragging;
      dragging = false;
      // A drag that scrolled more than 20 px (e.g. from 100 to 130) is not a tap.
      if (wasDragging && Math.abs(getScrollY() - scrollStartY) > 20)
         return false;
      Component c = focusedItem;
      if (c == null)
         return false;
      int rx = px - originX - c.childX, ry = py - originY - c.childY;
      // A release outside the focused item is ignored.
      if (!c.contains(rx, ry))
         return false;
      return c.handlePointerUp(rx, ry);
   }

   public boolean handlePointer(int px, int py)
   {
      return false;
   }
}
