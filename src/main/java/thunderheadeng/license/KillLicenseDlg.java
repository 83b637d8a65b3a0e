/*
 * Lets the user destroy the license on this computer and then shows the confirmation code that the
 * license manager returns. doModal lays out the license description, a warning, the Remove Now
 * button and a read-only, copyable code field, and then runs the modal loop. The command records
 * success in d_killed, which disables the button; once the dialog closes with result 16, doModal
 * then quits the application. The code is also appended to a file in the working directory.
 */
package thunderheadeng.license;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.CmdButton;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTFWithButton;

import thunderheadeng.gui.Application;

public class KillLicenseDlg extends guiDialog
{
   private static final long serialVersionUID = 7706245650674597916L;

   private guiTFWithButton d_confCode;
   private CmdButton d_killButton;
   private LicenseManager d_ck;
   /**
    * Set once removal succeeds and never reset, so the button stays disabled and the application
    * quits when the dialog closes.
    */
   private boolean d_killed;

   public KillLicenseDlg(LicenseManager ck)
   {
      super((JFrame)null, Intl.intl("Remove License"),
            0x10 | 
            (Application.getApp().getDocument() == null ? 0 : 32));
      setHelpIDString("kill_license");
      d_ck = ck;
      d_killed = false;
   } 
   
   /**
    * Each call adds all the components again, so it should be called once per instance.
    */
   public int doModal()
   {
      Container parent = getDialogPane();
      parent.setLayout(new GridBagLayout());
      // Grid row counter; it advances after each full-width item, while the label and the code
      // field share the last row.
      int i=0;

      // display license info
      GridBagUtil.add(parent,new MultiLineLabel(d_ck.getLicenseDesc()),
         0,i++,2,1,6,0,0,0);

      GridBagUtil.add(parent,new MultiLineLabel(Intl.intl("ATTENTION! " + 
         "Clicking 'Remove Now' will destroy the license on this computer.  " +
         "You will not be able to run the program again until you obtain a " +
         "new license from Thunderhead Engineering Consultants. You MUST " +
         "provide Thunderhead with the Confirmation Code (shown after " +
         "removing the license) to receive a new Site Key.")),
         0,i++,2,1,12,0,0,0);

      d_killButton = new CmdButton(new KillNowCmd());
      GridBagUtil.add(parent,d_killButton,0,i++,3,1,18,
         0,0,0,0,0.0,0.0,10);

      GridBagUtil.add(parent,new guiLabel(Intl.intl("Confirmation Code")),0,i,
         1,1,18, 0,0,0,3,0.0,1.0,
         17);

      d_confCode = new guiTFWithButton(new ClipboardTextArea());
      // Read-only: the code is filled in by the command and can only be copied out with the
      // field's button.
      d_confCode.getTextField().setEditable(false);
      d_confCode.setButtonCommand(
         new guiTFWithButton.CopyCmd(d_confCode.getTextField()));
      int h = (int)d_confCode.getPreferredSize().getHeight();
      d_confCode.setPreferredSize(new Dimension(250,h));
      GridBagUtil.add(parent,d_confCode,1,i,1,1,18,12,0,
         0,2,1.0,0.0,17);

      pack();

      int ret = super.doModal();

      // Quits only when the license was removed and the dialog ended with 16; any other result is
      // returned to the caller unchanged.
      if ((ret == 16) && (d_killed))
      {
         Application.getApp().quit(false);
      }

      return ret;
   } // doModal()

   class KillNowCmd extends AbstractCommand
   {
      public KillNowCmd()
      {
         super(Intl.intl("Remove Now"),"");
      }

      public String helpText()
      {
         return Intl.intl("Destroy authorization to run the software on " +
                          "this computer");
      }

      public boolean isEnabled()
      {
         return !d_killed;
      }

      public void execute()
      {
         // Asks first; cancelling or closing the prompt returns before anything is changed.
         int ok = JOptionPane.showConfirmDialog(KillLicenseDlg.this, 
                     Intl.intl("Permenantly Terminate this Installation of Petrasim?"),
                     Intl.intl("Remove License"), JOptionPane.OK_CANCEL_OPTION);
         boolean killIt = (ok == JOptionPane.OK_OPTION);
         if (!killIt)
            return;
            
         LMReturn lmr = d_ck.killLicense();

         // Authorization is queried again right after the removal; its result is not used here.
         d_ck.getAuthorization(0);
         String confCode = null;
         // On success the returned message is the confirmation code; it is shown in the field and
         // marks the license as removed.
         if (lmr.success())
         {
            confCode = lmr.getMessage();
            d_confCode.getTextField().setText(confCode);
            d_killed = true;
         }
         else
         {
            // error, so tell user
            JOptionPane.showMessageDialog(KillLicenseDlg.this, 
               Intl.intl("Error removing license") + " (" + 
               lmr.getError() +")\n" + lmr.getMessage(),
               Intl.intl("Couldn't Remove License"),
               JOptionPane.ERROR_MESSAGE);
         }

         // Write code to a results file
         if (confCode != null)
         {
            // The code is appended (the second argument is true) to KillConf.txt in the current
            // working directory, with no separator between successive codes; if writing fails, the
            // code is shown in a warning so the user can note it.
            try
            {
               FileWriter fstream = new FileWriter("KillConf.txt", true);
               fstream.write(confCode);
               fstream.close();
            }
            catch (IOException e)
            {
               JOptionPane.showMessageDialog(KillLicenseDlg.this,
                  Intl.intl("WARNING: Failed to write Confirmation Code to " +
                            "a file, so BE\nSURE TO WRITE IT DOWN. " +
                            "Thunderhead Engineering cannot issue\nyou " +
                            "a replacement Site Key if you don't provide " +
                            "the correct\nConfirmation Number.\n\n" +
                            "Confirmation Code:") + confCode,
                  Intl.intl("Important"), JOptionPane.WARNING_MESSAGE);
            }
         }

         // Re-reads isEnabled, so the button greys out once d_killed is true.
         d_killButton.updateEnabled();
      }
   } 
}
