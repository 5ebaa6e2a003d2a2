package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract base of every item drawn on an ActiveScreen: position and size, an optional label shown
 * above the content, style, focus, item commands and the key/pointer hooks a container calls.
 * Subclasses compute their content size in layout(firstLineWidth, availWidth, availHeight) (either
 * in width/height or in contentWidth/contentHeight) and draw it in paint(x, y, left, right, g).
 */
public abstract class Component
{
   /** Full size of the item after layoutItem (label and padding included). */
   public int width, height;
   /** Absolute screen position of the item at its last paint. */
   public int x, y;
   public Component parent;
   public FormStyle style;
   public FormStyle baseStyle;
   public FormStyle overrideStyle;
   public boolean styleApplied;
   public boolean focused;
   public int contentWidth, contentHeight;
   /**
    * padding applies above and below the content, and paddingLeft and paddingRight apply at the
    * sides.
    */
   public int padding = 2;
   public int paddingLeft = 2, paddingRight = 2;
   public int boundsWidth;
   public int lineSpacing;
   public int layoutJustify;
   public int layoutFlags;
   public int itemKind;
   public int appearanceMode;
   /** Position relative to the parent's content area. */
   public int childX, childY;
   /** Offset of the content inside the item (below the label, inside the padding). */
   public int offsetX, offsetY;
   public AppCommand defaultCommand;
   public Component owner;
   /** The component that accepts commands for this one (see AppCommand.dispatch). */
   public Component commandFilter;
   /** The label drawn above the content, or null. */
   public Component labelItem;

   // dead-code support (ScrollBar, CustomItemBase, ClippedItemContainer)
   public Object listener;
   public Component wrapper;
   public int wrapperWidth;
   public Component scrollPane;
   public int pageHeight;
   public boolean sizeKnown;
   public int lastViewSize;
   public int scrollOffset;
   public int barWidth, trackHeight;
   public int topMargin, bottomMargin, topPadding, bottomPadding;
   public int traverseX, traverseY, traverseW, traverseH;
   public int relativeX, relativeY;
   public int itemWidth, itemHeight;

   protected Vector commands;
   protected ItemStateListener stateListener;
   protected boolean visible = true;
   protected boolean enabled = true;
   protected boolean layoutValid;

   public Component()
   {
      this(null, 0, 0, null);
   }

   public Component(FormStyle style)
   {
      this(null, 0, 0, style);
   }

   /**
    * @param label the label shown above the content, or null
    * @param layout the layout flags
    * @param appearance the appearance mode: 0 plain, 1 hyperlink, 2 button, 3 interactive
    * @param style the style, applied at the first layout
    */
   public Component(String label, int layout, int appearance, FormStyle style)
   {
      this.layoutFlags = layout;
      this.appearanceMode = appearance;
      // itemKind starts equal to the appearance mode, and setAppearanceMode keeps the two equal.
      this.itemKind = appearance;
      this.style = style;
      this.baseStyle = style;
      // The label is set after the style, so it takes its style from the item's style.
      if (label != null)
         setLabel(label);
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // layout and paint

   /** Lays the item out for the given width: label, padding and content. */
   public void layoutItem(int availWidth)
   {
      // The style is applied once, at the first layout, not in the constructor.
      if (!styleApplied && style != null)
         applyStyle(style);
      // Example: availWidth 100 with side padding 2 and 2 leaves 96 for content. It is never less
      // than 1.
      int inner = availWidth - paddingLeft - paddingRight;
      if (inner < 1)
         inner = 1;
      boundsWidth = inner;
      int labelH = 0, labelW = 0;
      // The labelItem != this test keeps the item from laying out itself as its own label.
      if (labelItem != null && labelItem != this)
      {
         // The label gets the full width, without the padding taken off.
         labelItem.layoutItem(availWidth);
         labelH = labelItem.height;
         labelW = labelItem.width;
      }
      // Both size pairs are zeroed so a subclass may set either one; the larger of each is kept.
      width = height = contentWidth = contentHeight = 0;
      // The first-line and available widths are both the inner width, and the height passed is 0.
      layout(inner, inner, 0);
      int cw = Math.max(width, contentWidth);
      int ch = Math.max(height, contentHeight);
      contentWidth = cw;
      contentHeight = ch;
      offsetX = paddingLeft;
      offsetY = labelH + padding;
      // Example: a label of 50x12, content of 40x20 and padding 2 all round give width max(50, 44)
      // = 50 and height 12 + 20 + 4 = 36.
      width = Math.max(labelW, cw + paddingLeft + paddingRight);
      height = labelH + ch + 2 * padding;
      itemWidth = width;
      itemHeight = height;
      layoutValid = true;
   }

   /** Paints label and content with the item's top-left corner at (px, py). */
   public void paintItem(int px, int py, Graphics g)
   {
      // The position is stored here, so invalidate uses where the item was last painted.
      this.x = px;
      this.y = py;
      if (labelItem != null && labelItem != this)
         labelItem.paintItem(px, py, g);
      int cx = px + offsetX;
      // The content is drawn at the padding offset below the label, and it is bounded by
      // boundsWidth.
      paint(cx, py + offsetY, cx, cx + boundsWidth, g);
   }

   /** Computes the content size (width/height or contentWidth/contentHeight). */
   protected void layout(int firstLineWidth, int availWidth, int availHeight)
   {
   }

   /** Paints the content at (x, y) between the left and right borders. */
   public void paint(int x, int y, int left, int right, Graphics g)
   {
   }

   protected void ensureLayout(int cellWidth)
   {
   }

   protected void adjustLayout(int x, int y, int valueX)
   {
   }

   /** Marks the layout as outdated; the screen lays out again before its next paint. */
   public void requestLayout()
   {
      // This only sets a flag; the screen does the layout.
      layoutValid = false;
      ActiveScreen screen = getScreen();
      if (screen != null)
         screen.refreshLayout();
   }

   public void relayout(boolean now)
   {
      requestLayout();
   }

   public void requestRepaint()
   {
      ActiveScreen screen = getScreen();
      if (screen != null)
         screen.repaintScreen();
   }

   protected void notifyParent(Component item)
   {
      // Inside a Wrapper, the parent is told of the change. Otherwise the item asks its screen to
      // lay out again.
      if (parent instanceof Wrapper)
         ((Wrapper) parent).childChanged(this);
      else
         requestLayout();
   }

   protected String getTypeName()
   {
      return "item";
   }

   /** Adds the given item-relative area to the dirty region, in screen coordinates. */
   public void invalidate(DirtyRegion region, int ax, int ay, int w, int h)
   {
      // A null region is ignored. Example: an item painted at (10, 40) with offset (2, 14) marks
      // the area (0, 0, 5, 5) as (12, 54, 5, 5).
      if (region != null)
         region.add(this.x + offsetX + ax, this.y + offsetY + ay, w, h);
   }

   public void markDirty(DirtyRegion region, int ax, int ay, int w, int h)
   {
      invalidate(region, ax, ay, w, h);
   }

   public void paintTo(DirtyRegion region, int ax, int ay, int w, int h)
   {
      invalidate(region, ax, ay, w, h);
   }

   public void animate(long now, DirtyRegion region)
   {
   }

   public void update(long now, DirtyRegion region)
   {
      animate(now, region);
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // style

   /** Sets the style and applies its attributes. */
   public void applyStyle(FormStyle s)
   {
      if (s == null)
         return;
      this.style = s;
      // baseStyle keeps the first style set, so focus styles applied later do not replace it.
      if (baseStyle == null)
         baseStyle = s;
      // This is marked before setStyle so layoutItem does not apply the style a second time.
      styleApplied = true;
      setStyle(s, true);
   }

   public void applyStyle(FormStyle s, boolean current)
   {
      if (s != null)
         applyAttributes(s, current);
   }

   public void applyAttributes(FormStyle s)
   {
   }

   public void applyAttributes(FormStyle s, boolean groupOnly)
   {
   }

   public void setStyle(FormStyle s)
   {
      // This lays out again as well; applyStyle alone does not.
      applyStyle(s);
      requestLayout();
   }

   /** Applies the attributes of the style (both sets) and its data. */
   public void setStyle(FormStyle s, boolean hard)
   {
      if (s == null)
         return;
      // Both attribute sets are applied first, then the data, and then subclasses hear of the
      // change.
      applyAttributes(s);
      applyAttributes(s, hard);
      loadData(s);
      onStyleChanged(s);
   }

   /** Focuses the item (container version); by default the same as navigate. */
   protected FormStyle resolveStyle(FormStyle focusStyle, int direction)
   {
      return focusSelf(focusStyle);
   }

   public void updateStyle()
   {
      requestLayout();
   }

   protected void onStyleChanged(FormStyle s)
   {
   }

   protected void attach()
   {
   }

   protected void detach()
   {
   }

   public void loadData(FormStyle s)
   {
   }

   /** Gives the item the focus; returns the style it had before. */
   protected FormStyle navigate(FormStyle focusStyle, int direction)
   {
      return focusSelf(focusStyle);
   }

   final FormStyle focusSelf(FormStyle focusStyle)
   {
      // The previous style is returned so the caller can hand it back to unfocus.
      FormStyle old = style;
      focused = true;
      if (focusStyle != null && focusStyle != style)
         applyStyle(focusStyle);
      return old;
   }

   /** Takes the focus away and restores the given style. */
   protected void unfocus(FormStyle unfocusedStyle)
   {
      focused = false;
      if (unfocusedStyle != null && unfocusedStyle != style)
         applyStyle(unfocusedStyle);
   }

   public FormStyle getFocusedStyle()
   {
      return style != null ? style : Resources.defaultStyle;
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // commands and state

   public void addCommand(AppCommand c)
   {
      if (commands == null)
         commands = new Vector();
      // A command already on the item is not added twice.
      if (!commands.contains(c))
         commands.addElement(c);
      // Any item with a command accepts commands for itself.
      commandFilter = this;
      // A plain item that gets a command becomes interactive (3), which also makes it focusable.
      if (appearanceMode == 0)
         appearanceMode = 3;
      requestRepaint();
   }

   public void removeCommand(AppCommand c)
   {
      if (commands != null)
         commands.removeElement(c);
      if (c == defaultCommand)
         defaultCommand = null;
   }

   /** Makes c the item's command run by FIRE or a tap (a link). */
   public void setCommand(AppCommand c)
   {
      setDefaultCommand(c);
   }

   public void setDefaultCommand(AppCommand c)
   {
      // Replacing the default command drops the old one from the list. Passing null removes it
      // too.
      if (defaultCommand != null && defaultCommand != c && commands != null)
         commands.removeElement(defaultCommand);
      defaultCommand = c;
      if (c != null)
         addCommand(c);
   }

   /** The command FIRE runs on this item (the default command). */
   public void setSelectCommand(AppCommand c)
   {
      setDefaultCommand(c);
   }

   /** The item's own commands (the default command first), never null. */
   public Vector getItemCommands()
   {
      // A new Vector is made on each call, so callers may change it.
      Vector v = new Vector();
      if (defaultCommand != null)
         v.addElement(defaultCommand);
      if (commands != null)
         for (int i = 0; i < commands.size(); i++)
            if (!v.contains(commands.elementAt(i)))
               v.addElement(commands.elementAt(i));
      return v;
   }

   /** True when the command belongs to this item. */
   public boolean accepts(AppCommand c)
   {
      return c != null && (c == defaultCommand || (commands != null && commands.contains(c)));
   }

   /** Handles a command given to the focused item; false lets the screen's listener have it. */
   protected boolean onCommand(AppCommand c)
   {
      return false;
   }

   /** Whether keys and the pointer can focus this item. */
   public boolean isFocusable()
   {
      // A hidden item is never focusable. A TextField is focusable even without commands or an
      // interactive appearance.
      return visible && (appearanceMode != 0 || defaultCommand != null || (commands != null && commands.size() > 0)
            || this instanceof TextField);
   }

   public boolean isVisible()
   {
      return visible;
   }

   public void setVisible(boolean v)
   {
      // Only a real change triggers a new layout.
      if (v != visible)
      {
         visible = v;
         requestLayout();
      }
   }

   public boolean isEnabled()
   {
      return enabled;
   }

   public void setEnabled(boolean e)
   {
      enabled = e;
      requestRepaint();
   }

   public void setLayout(int layout)
   {
      layoutFlags = layout;
      requestLayout();
   }

   public void setAlignment(int align)
   {
      layoutJustify = align;
      requestLayout();
   }

   public void setAppearanceMode(int mode)
   {
      appearanceMode = mode;
      itemKind = mode;
      requestLayout();
   }

   public void setLabel(String label)
   {
      // A null or empty label removes the label item.
      if (label == null || label.length() == 0)
         labelItem = null;
      else if (labelItem instanceof LabelItem)
         ((LabelItem) labelItem).setText(label);
      else
      {
         // A new label takes its style from the item's style, and has none when the item has no
         // style.
         FormStyle ls = style != null ? (FormStyle) style.getObject(3) : null;
         labelItem = new LabelItem(null, label, ls);
         // With the item as its parent, getScreen called from the label walks up through the item.
         labelItem.parent = this;
      }
      requestLayout();
   }

   public String getLabel()
   {
      return labelItem instanceof LabelItem ? ((LabelItem) labelItem).getText() : null;
   }

   public void setMaxLines(int lines)
   {
   }

   public void setItemStateListener(ItemStateListener l)
   {
      stateListener = l;
   }

   /** Tells the item's listener, or else the form's, that the item's state changed. */
   public void fireChange()
   {
      // The item's own listener comes first. The form's itemListener is used only when the item
      // has none.
      ItemStateListener l = stateListener;
      if (l == null)
      {
         ActiveScreen screen = getScreen();
         if (screen instanceof BaseForm)
            l = ((BaseForm) screen).itemListener;
      }
      if (l != null)
         l.itemStateChanged(this);
   }

   public void commit()
   {
   }

   /** Makes the item the screen's focused one. */
   public void activate()
   {
      Component c = this;
      // Each Wrapper up the chain focuses the child that leads to this item, so nested containers
      // all point at it.
      while (c.parent instanceof Wrapper)
      {
         Wrapper w = (Wrapper) c.parent;
         int i = w.items.indexOf(c);
         if (i >= 0 && w.focusedIndex != i)
            w.setFocusedIndex(i);
         c = w;
      }
      requestRepaint();
   }

   /** The screen this item is shown on, or null. */
   public ActiveScreen getScreen()
   {
      Component c = this;
      while (c.parent != null)
         c = c.parent;
      // Only a tree topped by a Wrapper has a screen; a detached item gives null.
      return c instanceof Wrapper ? ((Wrapper) c).screen : null;
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // input: key handlers take (keyCode, gameAction), pointer handlers item-relative (x, y)

   protected boolean handleKeyPress(int keyCode, int gameAction)
   {
      return false;
   }

   /** Key released: FIRE runs the default command. */
   protected boolean handleRelease(int keyCode, int gameAction)
   {
      // FIRE counts as handled only when the item has a default command and is on a screen.
      if (gameAction == Canvas.FIRE && defaultCommand != null)
      {
         ActiveScreen screen = getScreen();
         if (screen != null)
         {
            // The item is passed as the source of the command.
            screen.dispatchCommand(defaultCommand, this);
            return true;
         }
      }
      return false;
   }

   /** Key repeated. */
   protected boolean handleHold(int keyCode, int gameAction)
   {
      return false;
   }

   /** Pointer pressed. */
   protected boolean handlePress(int px, int py)
   {
      return containsPoint(px, py) && isFocusable();
   }

   /** Pointer released: a tap inside the item acts as FIRE. */
   protected boolean handlePointerUp(int px, int py)
   {
      // Taps outside the item are not handled.
      if (!containsPoint(px, py))
         return false;
      // The press result is kept in h so the release always runs. The tap counts as handled if
      // either one was.
      boolean h = handleKeyPress(0, Canvas.FIRE);
      return handleRelease(0, Canvas.FIRE) || h;
   }

   public boolean handlePointer(int px, int py)
   {
      return false;
   }

   /** Whether the item-relative point lies in the item. */
   public boolean contains(int px, int py)
   {
      // The right and bottom edges are exclusive, so a 10-wide item contains x from 0 to 9.
      return px >= 0 && py >= 0 && px < width && py < height;
   }

   /** Whether the content-relative point lies in the content. */
   public boolean containsPoint(int px, int py)
   {
      return contains(px, py);
   }

   //////////////////////////////////////////////////////////////////////////////////////////////
   // dead-code support

   public int getItemHeight(int firstLineWidth, int availWidth, int availHeight)
   {
      // Lays out again only when the layout is outdated, using availWidth.
      if (!layoutValid)
         layoutItem(availWidth);
      return height;
   }

   public boolean isRightAligned()
   {
      // Example: layout 2 is right aligned, but 3 is not, because the low two bits must equal 2.
      return (layoutFlags & 0x3) == 2;
   }

   public boolean isVerticalCenter()
   {
      // Both 0x10 and 0x20 set means centred vertically, while 0x20 alone means bottom aligned.
      return (layoutFlags & 0x30) == 0x30;
   }

   public boolean isBottomAligned()
   {
      return (layoutFlags & 0x30) == 0x20;
   }

   public void notifyScroll(int offset, int viewHeight, int totalHeight)
   {
   }

   public int getHeaderHeight()
   {
      return labelItem != null ? labelItem.height : 0;
   }

   public int getBorderHeight()
   {
      // This is the padding above and below the content.
      return 2 * padding;
   }

   public void scrollBy(int dy)
   {
   }

   public void scrollTo(int pos, boolean smooth)
   {
   }

   protected FormStyle traverse(FormStyle s, int direction)
   {
      return navigate(s, direction);
   }

   protected void attachTo(FormStyle s)
   {
      applyStyle(s);
   }

   protected boolean handleKey(int keyCode, int gameAction)
   {
      return handleKeyPress(keyCode, gameAction);
   }

   protected boolean handleKeyRelease(int keyCode, int gameAction)
   {
      return handleRelease(keyCode, gameAction);
   }

   protected boolean handleKeyRepeat(int keyCode, int gameAction)
   {
      return handleHold(keyCode, gameAction);
   }

   protected void invalidate()
   {
      requestLayout();
   }

   protected void setBounds(int bx, int by, int w, int h)
   {
      // The position is stored relative to the parent in childX and childY. x and y are set by
      // paintItem.
      childX = bx;
      childY = by;
      width = w;
      height = h;
   }

   public boolean needsRepaint()
   {
      return !layoutValid;
   }
}
