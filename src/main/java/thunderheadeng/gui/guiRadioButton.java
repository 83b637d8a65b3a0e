package thunderheadeng.gui;

import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JRadioButton;

/**
 * Useful wrapper for JRadioButtons
 *
 */
public class guiRadioButton extends JRadioButton implements Modifiable
{
   private static final long serialVersionUID = -7587698413891883842L;
   private boolean d_modified = false;
   
   public guiRadioButton() { 
      super();
      // A left inset of -2 moves the button two pixels to the left.
      setMargin(new Insets(0,-2,0,0));
      }
   public guiRadioButton(String s) { 
      super(s);
      setMargin(new Insets(0,-2,0,0));
      }
   public guiRadioButton(String s, boolean state) { 
      super(s, state);
      setMargin(new Insets(0,-2,0,0));
      }

   /**
    * Override this method to catch state changes (this would be used to flag
    * modification
    */
   protected void fireItemStateChanged(ItemEvent evt) {
      // Any state change marks the button modified, including setSelected calls and deselection by
      // a button group. Only setModified(false) clears it.
      d_modified = true;
      super.fireItemStateChanged(evt);
   }

   // Modifiable methods

   public boolean isModified() {
      return d_modified;
   }
   public void setModified(boolean flag) {
      d_modified = flag;
   }
}
