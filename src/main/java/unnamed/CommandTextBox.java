/*
 * Wraps the platform TextBox in the app's view interface: commands are added directly, the
 * listener is wrapped in a ListenerBridge tied to this box, and size changes are ignored.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

public class CommandTextBox extends TextBox implements DisplayableView {
   public CommandTextBox(String title, String text, int maxSize, int constraints) {
      super(title, text, maxSize, constraints);
   }

   public void addCommandItem(AppCommand command) {
      super.addCommand(command);
   }

   public void setListener(CommandListener listener) {
      super.setCommandListener(new ListenerBridge(listener, this));
   }

   public void sizeChanged(int width, int height) {
   }
}
