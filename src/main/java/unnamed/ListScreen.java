package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A form whose rows are list entries; the focused entry is the selected one, and FIRE (or a tap)
 * on an entry runs the screen's default command, or else the select command.
 */
public class ListScreen extends BaseForm
{
   /** The select command of implicit lists (one command under three names). */
   public static final AppCommand DEFAULT_COMMAND = new AppCommand(" Select", Command.ITEM, 0);
   /**
    * Both names refer to DEFAULT_COMMAND itself, so a listener comparing with == matches whichever
    * name it uses.
    */
   public static final AppCommand openCommand = DEFAULT_COMMAND;
   public static final AppCommand selectCommand = DEFAULT_COMMAND;

   protected final int listType;
   private AppCommand selectCmd = DEFAULT_COMMAND;

   public ListScreen(String title, int listType, FormStyle style)
   {
      super(title, style);
      this.listType = listType;
   }

   /** Sets the command FIRE on an entry runs (null for none), like List.setSelectCommand. */
   public void setSelectCommand(AppCommand c)
   {
      selectCmd = c;
   }

   protected void fireDefault()
   {
      // A default or temporary command takes precedence. The select command fires only when
      // neither is set and an entry is focused, so an empty list, or a select command set to null,
      // fires nothing.
      if (defaultCommand != null || tempCommands != null)
         super.fireDefault();
      else if (selectCmd != null && getSelectedIndex() >= 0)
         dispatchCommand(selectCmd, null);
   }

   public int getSelectedIndex()
   {
      return content.focusedIndex;
   }

   public void setSelectedIndex(int index)
   {
      setFocusIndex(index);
   }

   public Component getSelectedItem()
   {
      return content.focusedItem;
   }

   public String getItemLabel(int index)
   {
      Component c = getItem(index);
      // Entries that are not LabelItems have no label and give null.
      return c instanceof LabelItem ? ((LabelItem) c).getText() : null;
   }

   public String getItemText(int index)
   {
      return getItemLabel(index);
   }

   /** Appends an entry; returns its index. */
   public int append(String text, Image image, FormStyle style)
   {
      return append(new ChoiceElement(text, image, listType, style));
   }

   public int appendItem(String text, Image image, FormStyle style)
   {
      return append(text, image, style);
   }

   public int addListItem(String text, Image image, FormStyle style)
   {
      return append(text, image, style);
   }

   public void insertItem(int index, String text, Image image)
   {
      // Inserted entries get no style (null), unlike appended ones.
      insert(index, new ChoiceElement(text, image, listType, null));
   }

   public void clearItems()
   {
      deleteAll();
   }
}
