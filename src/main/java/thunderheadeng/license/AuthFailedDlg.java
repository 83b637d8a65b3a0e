/*
 * Shows a modal "Access Denied" dialog that offers to register, to explain the licensing problem
 * or to quit, and reports through doModal which choice closed it. The three commands are inner
 * classes that share the dialog's license manager and its status field. Quitting and a successful
 * registration each set the status and hide the dialog, which ends the modal wait so that doModal
 * can return that status. Details only queries the license manager and shows a message, leaving
 * the dialog open.
 */
package thunderheadeng.license;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.CmdButton;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;

public class AuthFailedDlg extends guiDialog
{
   private static final long serialVersionUID = -6547469819430291668L;
   
   // dialog return values
   public final static int QUIT = 10;
   
   /**
    * Shared by all three commands; Details queries it for authorization, trial, version and level,
    * and Register hands it to the registration dialog.
    */
   private LicenseManager d_ck; // license manager object
   private CmdButton d_registerBtn; // register command button
   private CmdButton d_quitBtn; // quit command button
   private int d_status;  // dialog return status

   public AuthFailedDlg(JFrame parentFrame, LicenseManager ck)
   {
      super(parentFrame, "Access Denied");
      d_ck = ck;
      // Starts at QUIT so that closing the dialog in any way other than a successful registration
      // reports quitting.
      d_status = QUIT;  
      setHelpIDString("site_key");
      d_registerBtn = new CmdButton(new RegisterCmd());
      d_quitBtn = new CmdButton(new QuitCmd());
      JComponent arrBtns[] =
         { d_registerBtn, new CmdButton(new DetailsCmd()), d_quitBtn };
      setButtons(arrBtns);

      MultiLineLabel label = new MultiLineLabel("To continue using " +
         "PetraSim you must register your Site Code with Acme Labs.  " +
         "Click 'Register' to register now.");
      label.setPreferredSize(new Dimension(200,50));
      getDialogPane().add(label);
   }
   
   /**
    * Blocks in the base dialog's modal loop until the dialog is hidden, then returns whatever
    * status the commands left: QUIT, or 1 after an accepted registration.
    */
   public int doModal()
   {
      super.doModal();

      return d_status;
   }

   class QuitCmd extends AbstractCommand
   {
      public QuitCmd()
      {
         super("Quit", "");
      }

      public boolean isEnabled()
      {
         return true;
      }

      public void execute()
      {
         d_status = QUIT;
         // Hiding the dialog ends the modal wait in doModal, which then returns the status set
         // just before.
         AuthFailedDlg.this.setVisible(false);
      }
   } // class QuitCmd
   
   
   class DetailsCmd extends AbstractCommand
   {
      public DetailsCmd()
      {
         super("Details", "");
      }

      public boolean isEnabled()
      {
         return true;
      }

      /**
       * Builds one message from the license manager's checks and shows it; the branches are tried
       * in order, so only the first matching problem is reported, and if none matches the default
       * unknown-error text stays.
       */
      public void execute()
      {
         String msg = "Unknown Software Licensing Error.";
         
         // determine whether they're authorized for anything whatsoever
         int authorErr = 0;
      
         // See if there is an authorization (no ret val means everything was ok)
         authorErr = d_ck.getAuthorization(0);

         // Check Trial status if it's the right authorization problem
         int trialErr = 0;
         // The trial check runs only when authorization failed; otherwise trialErr stays 0.
         if (authorErr != 0)
            trialErr = d_ck.readyToTryDays(-125829120, (short) 5,
                                           (short) 2, (short) 1); 

         // Check for versions error if there's no other problem
         int avVersion = d_ck.getVersion();
         int avLevel = d_ck.getLevel();
         // Example: authorization succeeds (0), so trialErr is 0; with version 1 and level 3 the
         // license description is shown. With version 2 and level 0 this test fails, authorErr is
         // 0 and the level is neither 1 nor 2, so the newer-version message is chosen. A failed
         // authorization with a working trial and a fitting version still shows the description.
         if ((trialErr == 0) && (avVersion <= 1) && (avVersion >= 0) &&
             ((avLevel == 0) || (avLevel == 3)))
         {
            // No problem found, show the license description
            msg = d_ck.getLicenseDesc();
         }
         else if (authorErr != 0)
         {
            // Both error codes are explained and put into one message, so the user sees why
            // authorization failed and why the trial could not start.
            String s1Msg = d_ck.explainErr(1, authorErr);
            String s5Msg = d_ck.explainErr(9, trialErr);
            msg = "Software Licensing Error (" + authorErr + ").\n" + s1Msg +
                  "\n\nCouldn't establish trial license (" + trialErr +
                  ")\n" + s5Msg;
         }
         else if ((avLevel == 1) || (avLevel == 2))
         {
            msg = "Software Licensing Error.\n\nThis license is for an " +
               "Educational or Research version of PetraSim.\n" +
               "Please install the correct version and run again.";
         }
         else if (avVersion > 1)
         {
            msg = "Software Licensing Error.\n\nThis license is for a newer " +
               "version of PetraSim.\nPlease install the latest version and " +
               "run again.";
         }
         else if (avVersion < 0)
         {
            msg = "Software Licensing Error.\n\nThis license is for an older " +
               "version of PetraSim. Please contact\n" +
               "Acme Labs for a new Site Key and run again.";
         }

         JOptionPane.showMessageDialog(null, msg, "License Details",
                                       JOptionPane.INFORMATION_MESSAGE);
      }
   } 

   class RegisterCmd extends AbstractCommand
   {
      public RegisterCmd()
      {
         super(Intl.intl("Register"),"");
      }

      public boolean isEnabled()
      {
         return true;
      }

      /**
       * Opens the registration dialog; only when it returns 1 are the status set and this dialog
       * hidden, otherwise the user stays here to try again or quit.
       */
      public void execute()
      {
         RegisterDlg dlg = new RegisterDlg(d_ck);
         if (dlg.doModal() == 1)
         {
            d_status = 1;
            AuthFailedDlg.this.setVisible(false);  
         }
      } 
   } // class RegisterCmd

}
