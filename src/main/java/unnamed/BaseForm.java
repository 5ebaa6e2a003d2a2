package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A form: an ActiveScreen whose content is a vertical list of items, with the item, text,
 * focus and command operations under the several names its callers use.
 */
public class BaseForm extends ActiveScreen
{
   /** Notified by Component.fireChange when an item has no listener of its own. */
   protected ItemStateListener itemListener;
   /**
    * Told by focusChanged when the focused item changes.
    */
   protected FocusChangeListener focusChangeListener;

   public BaseForm(String title, FormStyle style)
   {
      super(title, style, false);
   }

   // add items

   public int append(Component item)
   {
      return content.append(item);
   }

   public int append(String text)
   {
      return append(new LabelItem(null, text, Resources.textStyle));
   }

   public int appendItem(Component item)
   {
      return append(item);
   }

   public int appendItem(String text, Image image)
   {
      return appendItem(text, image, null);
   }

   /** Appends a row of text with an image. */
   public int appendItem(String text, Image image, FormStyle style)
   {
      return append(new FormItem(text, image, style));
   }

   public void addItem(Component item)
   {
      append(item);
   }

   public void insert(int index, Component item)
   {
      content.insertItem(index, item);
   }

   // add text

   public int appendText(String text)
   {
      return append(text);
   }

   public int appendText(String text, FormStyle style)
   {
      return append(new LabelItem(null, text, style));
   }

   public int addLabel(String text, FormStyle style)
   {
      return appendText(text, style);
   }

   public int addText(String text, FormStyle style)
   {
      return appendText(text, style);
   }

   public int appendStyledText(String text, FormStyle style)
   {
      return appendText(text, style);
   }

   public int addNotice(String text, FormStyle style)
   {
      return appendText(text, style);
   }

   public int appendImage(Image image)
   {
      return append(new ImageItem(null, image, 0, null, 0));
   }

   // remove

   public void delete(int index)
   {
      content.removeItem(index);
   }

   public void deleteItem(int index)
   {
      delete(index);
   }

   public void removeItem(int index)
   {
      delete(index);
   }

   public void removeNotice(int index)
   {
      delete(index);
   }

   public void deleteAll()
   {
      content.clear();
   }

   public void removeAllItems()
   {
      deleteAll();
   }

   // focus and query

   public int size()
   {
      return content.size();
   }

   public Component getItem(int index)
   {
      return content.getItemAt(index);
   }

   public Component getCurrentItem()
   {
      return content.focusedItem;
   }

   public Component getFocusedItem()
   {
      return getCurrentItem();
   }

   public int getCurrentIndex()
   {
      return content.focusedIndex;
   }

   public void setFocusIndex(int index)
   {
      content.setFocusedIndex(index);
      // The layout is refreshed so the change of focus shows.
      refreshLayout();
   }

   public void setCurrentIndex(int index)
   {
      setFocusIndex(index);
   }

   public void focus(int index)
   {
      setFocusIndex(index);
   }

   public void setFocusItem(Component item)
   {
      setFocusIndex(content.indexOf(item));
   }

   public void scrollTo(int y, boolean smooth)
   {
      // This sets the content scroll position directly and repaints; y is taken as given.
      content.scrollY = y;
      repaintScreen();
   }

   // listeners and menu

   public void setFocusChangeListener(FocusChangeListener l)
   {
      focusChangeListener = l;
   }

   /** Tells the second listener that the focused item changed (not again for focus moves the listener makes itself). */
   void focusChanged()
   {
      // The notifying flag stops re-entry. If the listener moves the focus itself, the nested
      // focusChanged call returns at once.
      if (focusChangeListener != null && !notifying)
      {
         notifying = true;
         try
         {
            focusChangeListener.onItemChanged(this);
         }
         finally
         {
            // This is reset in finally so an exception from the listener does not switch
            // notifications off for good.
            notifying = false;
         }
      }
   }

   /**
    * True only while the focus listener runs.
    */
   private boolean notifying;

   public void setItemStateListener(ItemStateListener l)
   {
      itemListener = l;
   }

   public void clearMenu()
   {
      clearCommands();
   }

   // pointer and command bar aliases

   public boolean isOverButton(int x, int y)
   {
      // This and isInCommandBar are the same hit test under two names.
      return hitTest(x, y);
   }

   public boolean isInCommandBar(int x, int y)
   {
      return hitTest(x, y);
   }

   public boolean isPointerIgnored()
   {
      // This and isMenuShown both report the screen's lock state.
      return isLocked();
   }

   public boolean isMenuShown()
   {
      return isLocked();
   }

   /** Runs the command as if the user chose it. */
   public void triggerCommand(AppCommand c)
   {
      // The source is null because the command comes from no item.
      dispatchCommand(c, null);
   }

   public void invokeCommand(AppCommand c)
   {
      triggerCommand(c);
   }

   public void fireCommand(AppCommand c)
   {
      triggerCommand(c);
   }

   public void dispatchCommand(AppCommand c)
   {
      triggerCommand(c);
   }

   // misc

   public void setTitleText(String title)
   {
      setTitle(title);
   }

   public void setLayout(int layout)
   {
      content.setLayout(layout);
   }

   public void show(DisplayableView view)
   {
      // The view goes to the shared canvas display, the same one every screen uses.
      CanvasDisplay.getDisplay().setCurrent(view);
   }
}
