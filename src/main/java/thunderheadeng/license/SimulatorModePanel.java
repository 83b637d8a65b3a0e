/*
 * Shows one radio button per licensed simulator mode in a vertical column and tracks which mode
 * the user picked. Button labels come from OPT_NAMES and mode values from OPTS at the same index.
 * Each button's listener stores its mode in d_mode and then calls the modeChanged hook, which
 * subclasses override to react.
 */
package thunderheadeng.license;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;

public class SimulatorModePanel extends guiPanel
{
   private static final long serialVersionUID = 5022019470042420172L;

   private LicenseManager d_ck;
   private int d_mode;

   public SimulatorModePanel(LicenseManager ck, int mode)
   {
      super();
      d_ck = ck;
      d_mode = mode;   

      String msgs[] = LicenseManager.OPT_NAMES;
      ButtonGroup bg = new ButtonGroup();
      setLayout(new GridBagLayout());

      // OPTS must have at least as many entries as OPT_NAMES, since both are read with the same
      // index.
      for (int i=0; i<msgs.length; i++)
      {
         // Make the button
         guiRadioButton rb = new guiRadioButton(msgs[i], d_mode == LicenseManager.OPTS[i]);
         bg.add(rb);
         rb.addActionListener(new ModeListener(LicenseManager.OPTS[i]));
         // A button is enabled only when the license manager reports its option as exactly 1. A
         // disabled button can still show as selected if it matches the starting mode.
         rb.setEnabled(d_ck.getOption(LicenseManager.OPTS[i]) == 1);
         GridBagUtil.add(this, rb, 0, i, 1, 1, 0, 0, 0, 0);
      }

      GridBagUtil.addGlue(this);
   } // ctor

   public int getMode() { return d_mode; }

   public void modeChanged()
   {
      // override this in subclasses
   }

   class ModeListener implements ActionListener
   {
      private int i_mode;

      public ModeListener(int mode)
      {
         i_mode = mode;
      }

      public void actionPerformed(ActionEvent e)
      {
         // The mode is stored before the hook runs, so an override calling getMode sees the new
         // value.
         d_mode = i_mode;
         modeChanged();
      }
   } // class ModeListener

}
