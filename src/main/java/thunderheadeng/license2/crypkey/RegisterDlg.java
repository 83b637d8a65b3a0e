/*
 * Builds and runs a modal registration dialog that shows the license description from the
 * CrypKeyLM passed in, the machine's site code in a read-only field with a copy button, and an
 * empty site-key field with a paste button. When the inherited modal loop returns 1, register()
 * saves the entered key through CrypKeyAPI and then asks the CrypKeyLM whether the product is now
 * authorized, showing a message box for each outcome. doModal turns a failed registration into
 * status 8 and passes any other status through unchanged.
 */
package thunderheadeng.license2.crypkey;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTFWithButton;
import thunderheadeng.license2.ClipboardTextArea;

//////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Class:      RegisterDlg
//
/*! \class	   RegisterDlg
 *  \brief     Registration dialog for the user to enter a site key for product
 *             registration.
 */
//
//////////////////////////////////////////////////////////////////////////////////////////////////////
public class RegisterDlg extends guiDialog {

	private static final long serialVersionUID = -3206296867240781625L;

	/**
	 * Both text-with-button fields are created in doModal, so register() can only run after
	 * doModal has built them.
	 */
	private guiTFWithButton d_siteCodeField;
    private guiTFWithButton d_siteKeyField;
    private CrypKeyLM d_ck;

    //------------------------------------------------------------------------------------------------
    //
    //  Constructor
    //
    //------------------------------------------------------------------------------------------------
    public RegisterDlg(JFrame frame, CrypKeyLM ck) {
        super(frame, Intl.intl("Register"), 9);
        // d_ck supplies the description label's text and, after a save, the authorization check.
        d_ck = ck;
    }

    //------------------------------------------------------------------------------------------------
    //
    //  Modal loop for the dialog
    //
    //------------------------------------------------------------------------------------------------
    public int doModal()
    {
        Container dialogPane = getDialogPane();
        dialogPane.setLayout( new GridBagLayout() );
        int y = 0;

        //
        // License Description
        //
        MultiLineLabel infoLabel = new MultiLineLabel( d_ck.getLicenseDesc() );
        // The description is read once while the dialog is built, so it shows the license state
        // from before any new key is saved.
        GridBagUtil.add(dialogPane, infoLabel,
                        0,y++, 3,1, 6,0,0,0 );

        //
        // Site Code
        //
        GridBagUtil.add(dialogPane, new guiLabel(Intl.intl("Site Code:")),
                        0,y, 1,1, 12,0,0,0, 0, 0.0,0.0, 17 );
        // The site code is fetched from CrypKeyAPI once, when the dialog opens. Its field is
        // read-only and has a copy command, so the user can pass the code on but cannot change it.
        d_siteCodeField = new guiTFWithButton( new ClipboardTextArea( CrypKeyAPI.getSiteCode2() ) );
        // No edit... Can only copy
        d_siteCodeField.getTextField().setEditable(false);
        d_siteCodeField.setButtonCommand(
                new guiTFWithButton.CopyCmd( d_siteCodeField.getTextField() ) );
        // Only the width is fixed, at 300; the height is kept at the field's own preferred height.
        d_siteCodeField.setPreferredSize( new Dimension(300,
                d_siteCodeField.getPreferredSize().height ) );
        GridBagUtil.add(dialogPane, d_siteCodeField,
                        1,y++, 2,1, 12,12,0,0, 2, 1.0,1.0);

        //
        // Site Key
        //
        GridBagUtil.add(dialogPane, new guiLabel(Intl.intl("Site Key:")),
                        0,y, 1,1, 12,0,0,0, 0, 0.0,0.0, 17 );
        d_siteKeyField = new guiTFWithButton( new ClipboardTextArea() );
        d_siteKeyField.setButtonCommand(
                new guiTFWithButton.PasteCmd( d_siteKeyField.getTextField() ) );
        // y is not advanced here because the site key is the last row.
        GridBagUtil.add(dialogPane, d_siteKeyField,
                        1,y, 1,1, 12,12,0,0, 2, 1.0,1.0, 17);

        // Wait for a dialog termination
        int status = super.doModal();

        // Only a status of 1 leads to a registration attempt. Returning 8 on failure lets the
        // caller tell a key that was entered but rejected apart from other dialog outcomes.
        if(status == 1) {
        	if (register())
        		return 1;
        	else
        		return 8;
        }

        return status;
    }

	//------------------------------------------------------------------------------------------------
    //
    //  Attempt to register a new Site Key
    //
    //------------------------------------------------------------------------------------------------
    public boolean register() {
		super.validateData(true, true);

    	// A non-zero result from saveSiteKey is an error code. explainErr turns it into text,
    	// which is shown together with the code, for example "Software Licensing Error (12)."
    	// followed by the explanation.
    	int res = CrypKeyAPI.saveSiteKey(d_siteKeyField.getTextField().getValue());
		if (res != 0) {
			String err = CrypKeyAPI.explainErr(3, res);
			JOptionPane.showMessageDialog(null,
				"Software Licensing Error ("+res+").\n" + err,
				"Access Denied", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		else {
			// See if the entered key resulted in an authorization
			if(d_ck.isAuthorized()) {
				JOptionPane.showMessageDialog(null, Intl.intl("Registration Successful.") + "\n\n" +
					d_ck.getLicenseDesc(), Intl.intl("Thank You"), JOptionPane.INFORMATION_MESSAGE);
				return true;
			}
			else  {
				// Show failed authorization reason
				JOptionPane.showMessageDialog(this, d_ck.getError(), "Access Denied",
					JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
    }
}
