/*
 * A tristate checkbox that marks itself modified whenever it fires an action event. It can also be
 * driven by a command, which supplies its text, icon and initial selected and enabled state, and
 * which runs on each action.
 */
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Useful wrapper for TristateCheckBox
 *
 */
public class guiTristateCheckbox extends TristateCheckBox implements Modifiable
{
   private static final long serialVersionUID = 6602579370601277237L;
   private Command d_command;
   private boolean d_modified;

   public guiTristateCheckbox(Command cmd) { 
      // Chaining here first installs the font and the `ModifiedListener`. The command is stored
      // only afterwards.
      this("");
      d_command = cmd;
      setText(d_command.name());
      setIcon(d_command.icon());
      // The command's state is copied before `CmdListener` is added.
      setSelected(d_command.isSelected());
      setEnabled(d_command.isEnabled());
      addActionListener(new CmdListener());
      addChangeListener(new HelpListener());
   }
   public guiTristateCheckbox(String s) { 
      this(s, false);
   }
   public guiTristateCheckbox(String s, boolean state) { 
      super(s, state ? SELECTED : NOT_SELECTED);
      setFont();
      d_modified = false;
      addActionListener(new ModifiedListener());
   }

   // Modifiable methods

   public boolean isModified() {
      return d_modified;
   }
   public void setModified(boolean flag) {
      d_modified = flag;
   }

   /**
    * This overload takes no argument and always applies a fixed 12-point plain font with black
    * text.
    */
   private void setFont() {
      Font labelFont = new Font("Helvetica", Font.PLAIN, 12);
      setFont(labelFont);
      setForeground(Color.black);
   }

   /**
    * Update the state of the checkbox from the command that is assigned to it.
    */
   public void updateEnabled(){
      // Works only on checkboxes built with a `Command`. With the string constructors, `d_command`
      // stays null.
      d_command.updateStatus();
      setEnabled(d_command.isEnabled());
   }

   private class ModifiedListener implements ActionListener {
      public void actionPerformed(ActionEvent event) {
         d_modified = true;
      }
   }
   class CmdListener implements ActionListener {
      public void actionPerformed(ActionEvent evt) {
         ((guiTristateCheckbox)evt.getSource()).d_command.execute();
      }
   }

   // Change listener that currently takes no action.
   class HelpListener implements ChangeListener {
      public void stateChanged(ChangeEvent e) {
      }
   }
}
