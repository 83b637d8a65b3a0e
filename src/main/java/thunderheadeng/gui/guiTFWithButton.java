package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Panel with text field and button.
 *
 * To add a button to the right:
 * 1) Implement a command that extends the AbstractCommand class and will be
 *    executed by the button.
 * 2) Optionally implement an action listener to handle any asynchronous tasks
 *    triggered by the button.
 * 3) Call the setButtonCommand() method, passing in the command you created in
 *    Step 1.
 *
 */
public class guiTFWithButton extends guiPanel
{
   private static final long serialVersionUID = -2208971231613252686L;
   private guiTextField d_tf;
   private CmdButton d_btn;

   public guiTFWithButton() {
      this(new guiTextField());
   }
   public guiTFWithButton(String txt) {
      this(new guiTextField(txt));
   }
   /**
    * The text field takes column 0 with horizontal fill and weight 1.0, so it absorbs spare width.
    * setButtonCommand puts the button in column 1.
    */
   public guiTFWithButton(guiTextField tf) {
      super();
      d_tf = tf;
      setLayout(new GridBagLayout());
      GridBagUtil.add(
         this, d_tf, 0, 0, 1, 1, 1, 0, 0, 0, 
         GridBagConstraints.HORIZONTAL, 1.0, 1.0, GridBagConstraints.WEST);
   }
   public guiTextField getTextField() {
      return d_tf;
   }
   /**
    * A field that should not be validated counts as valid.
    */
   public boolean validateData(boolean showMsg, boolean storeValue) {
      return (d_tf.shouldValidate()) ? 
         d_tf.validateData(showMsg, storeValue) : true;
   }
   public boolean isModified() {
      return d_tf.isModified();
   }
   public void setModified(boolean flag) {
      d_tf.setModified(flag);
   }

   /**
    * Create a button in the GUI and set its command.
    *
    * The JButton that gets created is actually a custom button
    * (CmdButton) that executes the provided command when it is
    * pressed.
    *
    * This method assumes the text field has already been added to the panel.
    *
    * @param cmd - The command that should be executed when the button is
    *               pressed.
    */
   public void setButtonCommand(Command cmd) {
      d_btn = new CmdButton(cmd);
      // Both sizes derive from the field's height before it is changed. A height of 20 gives the
      // field 22 and the button 24.
      final int height = (int)d_tf.getPreferredSize().getHeight();
      d_tf.setPreferredSize(new Dimension(height+2, height+2));
      d_btn.setPreferredSize(new Dimension(height+4, height+4));
      GridBagUtil.add(
         this, d_btn, 1, 0, 1, 1, 1, 6, 0, 0, 0,
         0.0, 1.0, GridBagConstraints.EAST);
   }

   public static class PasteCmd extends AbstractCommand
   {
      private guiTextField d_target;
      public PasteCmd(guiTextField target) {
         super("", "graphics/Paste16.gif");
         d_target = target;
      }
      public String helpText() {
         return "Paste from clipboard";
      }
      public void execute() {
         d_target.paste();
      }
   }

   public static class CopyCmd extends AbstractCommand
   {
      private guiTextField d_target;
      public CopyCmd(guiTextField target) {
         super("", "graphics/Copy16.gif");
         d_target = target;
      }
      public String helpText() {
         return "Copy to clipboard";
      }
      public void execute() {
         d_target.copy();
      }
   }

   public static class BrowseFileCmd extends AbstractCommand
   {
      protected guiTextField d_target;
      protected guiFileChooser d_chooser;
      public BrowseFileCmd(guiTextField target, guiFileChooser ch) {
         super("", "/thunderheadeng/gui/graphics/Open16.gif");
         d_target = target;
         d_chooser = ch;
      }
      public String helpText() {
         return "Browse for file";
      }
      public void execute() {
         // Empty text skips preselection, and the chooser keeps whatever selection it already has.
         if (!d_target.getText().isEmpty()) {
            d_chooser.setSelectedFile(new File(d_target.getText()));
         }
         final int rst = d_chooser.showDialog(
            d_target.getParent(), d_chooser.getApproveButtonText());
         // Any result other than approve leaves the text unchanged.
         if (rst == JFileChooser.APPROVE_OPTION) {
            commitFilename();
         }
      }
      public void commitFilename() {
         // Goes through guiTextField.setValue. It throws IllegalArgumentException when range
         // checking is on and the filename length is out of bounds.
         d_target.setText(d_chooser.getFilename());
      }
   }
}
