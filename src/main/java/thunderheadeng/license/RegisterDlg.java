/*
 * Shows the site code for the user to pass on and takes the site key they receive, which
 * validateData hands to the license manager. doModal builds the layout and enters the base
 * dialog's modal loop, returning its result; the failed-authorization dialog treats a result of 1
 * as a successful registration. validateData returns false for any key the manager rejects.
 */
package thunderheadeng.license;

import java.awt.Container;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTFWithButton;

import thunderheadeng.gui.Application;

/**
 *  Dialog which allows the user to register.  ***This is where they enter the site key***
 */
public class RegisterDlg extends guiDialog
{
   private static final long serialVersionUID = 8232741808484962813L;

   /**
    * Read-only field with a copy button, showing the site code from the license manager.
    */
   private guiTFWithButton d_siteCodeField;
   /**
    * Editable field with a paste button, where the site key is entered.
    */
   private guiTFWithButton d_siteKeyField;
   private LicenseManager d_ck;

   /**
    *  Creates dialog.
    */
   public RegisterDlg(LicenseManager ck)
   {
      super((JFrame)null, Intl.intl("Register"),
            9 |
            (Application.getApp().getDocument() == null ? 0 : 32));
      setHelpIDString("site_key");
      d_ck = ck;
   } // ctor

   /**
    * Each call adds all the components again, so it should be called once per instance.
    */
   public int doModal()
   {
      Container parent = getDialogPane();
      parent.setLayout(new GridBagLayout());
      int i=0;

      GridBagUtil.add(parent,new MultiLineLabel(d_ck.getLicenseDesc()),
                      0,i++,3,1,6,0,0,0);   

      GridBagUtil.add(parent,new guiLabel("To Register EltaBex:"),0,i++,3,1,
                      12,0,0,0);


      GridBagUtil.add(parent,new guiLabel("1) Contact Acme Labs " +
                      "with the Site Code shown below."),0,i++,3,1,
                      6,18,0,0);
   
      GridBagUtil.add(parent,new guiLabel("2) Enter the provided Site Key."), 0, 
                      i++,3,1,6,18,0,0);

      GridBagUtil.add(parent,new guiLabel("3) Click OK to activate the license."),
                      0,i++,3, 1,6,18,0,0);

      // Site Code text field
      GridBagUtil.add(parent,new guiLabel(Intl.intl("Site Code")),0,i,1,1,
                      12,0,0,0,0,0.0,0.0,17);
      d_siteCodeField = new 
         guiTFWithButton(new ClipboardTextArea(d_ck.getSiteCode()));
      // The site code can only be copied out, not edited.
      d_siteCodeField.getTextField().setEditable(false);
      d_siteCodeField.setButtonCommand(
         new guiTFWithButton.CopyCmd(d_siteCodeField.getTextField()));
      GridBagUtil.add(parent,d_siteCodeField,1,i++,2,1,
                      12,12,0,0,2,
                      1.0,1.0);

      // Site Key text field
      GridBagUtil.add(parent,new guiLabel(Intl.intl("Site Key")),0,i,1,1,
                      12,0,0,0,0,0.0,0.0,17);
      d_siteKeyField = new guiTFWithButton(new ClipboardTextArea());
      d_siteKeyField.setButtonCommand(
         new guiTFWithButton.PasteCmd(d_siteKeyField.getTextField()));
      GridBagUtil.add(parent,d_siteKeyField,1,i,1,1,12,
         12,0,0,2,1.0,1.0, 17);

      pack();
      return super.doModal();

   } // doModal()

   /** Saves the entered Site Key and returns true if it was accepted.
    */
   public boolean validateData(boolean calledFromOK, boolean doCommit)
   {
      // The base validation runs first, but its result is ignored; acceptance depends only on the
      // license manager.
      super.validateData(calledFromOK, doCommit);

      // saveSiteKey returns 0 when it accepts the key; any other value is an error code, which
      // explainErr turns into text.
      int ret = d_ck.saveSiteKey(d_siteKeyField.getTextField().getValue());

      // no return means everything's ok, else, error
      if (ret != 0)
      {
         // The error is shown only when validation comes from the OK button; other callers just
         // get false.
         if (calledFromOK)
         {
            String msg = d_ck.explainErr(3,ret);
            JOptionPane.showMessageDialog(null,"Software Licensing Error (" +
               ret + ").\n" + msg, "Access Denied", 
               JOptionPane.ERROR_MESSAGE);
         }
         return false;
      }

      return true;
   } // validateData 
}
