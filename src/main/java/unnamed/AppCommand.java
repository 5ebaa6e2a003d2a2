/*
 * Extends a platform Command and keeps its label, long label, type and priority in its own fields,
 * plus an optional style. dispatch routes the command: first through the navigator to the first
 * component in a wrapper chain whose filter accepts it, otherwise to the listener with the default
 * screen. Equality rests on label, type and priority.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class AppCommand extends Command
{
   private String label;
   private String longLabel;
   private int commandType;
   private int priority;
   private int leftMargin = 5;
   private int rightMargin = 5;
   private FormStyle style;

   private CommandHandler navigator;
   private CommandListener listener;

   public AppCommand( String label, int commandType, int priority )
   {
      this( label, label, commandType, priority, null );
   }

   public AppCommand( String label, String longLabel, int commandType, int priority )
   {
      this( label, longLabel, commandType, priority, null );
   }

   public AppCommand( String label, String longLabel, int commandType, int priority, FormStyle style )
   {
      super( label, longLabel, commandType, priority );
      this.label = label;
      this.longLabel = longLabel;
      this.commandType = commandType;
      this.priority = priority;
      this.style = style;
   }

   public String getLabel()
   {
      return this.label;
   }

   public String getLongLabel()
   {
      return this.longLabel;
   }

   public int getCommandType()
   {
      return commandType;
   }

   public int getPriority()
   {
      return priority;
   }

   public boolean equals(Object o)
   {
      if( !( o instanceof AppCommand ) )
         return false;

      final AppCommand c = (AppCommand)o;

      // The long label and the style play no part, so two commands that differ only there are
      // equal.
      return ( c.priority == priority && c.commandType == commandType && c.label.equals( this.label ) );
   }

   public int hashCode()
   {
      // Built from the same three fields as equals, so equal commands share a hash.
      return label.hashCode() | priority | ( commandType << 3 );
   }

   /* routes the command to the first component that accepts it, or else to the listener: */
   public boolean dispatch( Component component, final DisplayableView defaultScreen )
   {
      // first, try the handlers
      if( component != null && navigator != null )
      {
         // fast-forwarding to the first component that accepts the command:
         while( component instanceof Wrapper && ( component.commandFilter == null || !component.commandFilter.accepts( this ) ) )
             component = ( ( Wrapper )component ).getWrappedComponent();
         
         // The loop stops at an accepting component, at a non-wrapper, or at null; this check
         // excludes the last two.
         if( component != null && component.commandFilter != null && component.commandFilter.accepts( this ) )
         {
            navigator.handleCommand( this, component );
            return true;
         }
      }
      // fall back to the listener
      if( defaultScreen != null && listener != null )
      {
         // Reached when no component accepted. The method returns false only when neither route is
         // available.
         listener.commandAction( this, defaultScreen );
         return true;
      }
      
      return false;
   }
   
   public FormStyle getStyle()
   {
      return style;
   }

}
