/*
 * Builds, in its constructor, a dialog with the license description, a warning, a Remove Now
 * button and a read-only field for the confirmation code. Pressing the button asks for
 * confirmation and then removes the license through static API calls. It then shows the returned
 * confirmation code and appends it, with the date, to a file. isKilled tells the caller afterwards
 * whether the user confirmed the removal.
 */
package thunderheadeng.license2.crypkey;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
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
//  Class:      KillLicenseDlg
//
/*! \class     KillLicenseDlg
 *  \brief     Dialog to allow "Delete License"
 */
//
//////////////////////////////////////////////////////////////////////////////////////////////////////
public class KillLicenseDlg extends guiDialog {

	private static final long serialVersionUID = -4402425739609123126L;

	private CrypKeyLM d_ck;

	private guiTFWithButton d_confCode;
	/**
	 * The last confirmation code received, kept after it is shown.
	 */
	private String d_confirmationCode;
	/**
	 * True once the user has confirmed the removal; the button is then disabled, so the value
	 * stays true.
	 */
	private boolean d_killed;

	public KillLicenseDlg(JFrame frame, CrypKeyLM ck) {
		super(frame, Intl.intl("Remove License"), 16);

		d_ck = ck;
		Container dialogPane = getDialogPane();
		dialogPane.setLayout( new GridBagLayout() );
		// Grid row counter; each full-width item takes a row, and the label and the code field
		// share the last one.
		int y = 0;

		//
		// License Description
		//
		MultiLineLabel infoLabel = new MultiLineLabel( ck.getLicenseDesc() );
		GridBagUtil.add(dialogPane, infoLabel,
				0,y++, 2,1, 6,0,0,0 );

		//
		// Info
		//
		MultiLineLabel infoStr = new MultiLineLabel(
				Intl.intl("ATTENTION! Clicking 'Remove Now' will destroy the " +
					"license on this computer.  You will not be able to run the " +
					"program again until you obtain a new license from " +
					"Thunderhead Engineering Consultants. You MUST provide " +
					"Thunderhead with the Confirmation Code (shown after " +
					"removing the license) to receive a new Site Key."));
		GridBagUtil.add(dialogPane, infoStr,
				0,y++, 2,1, 12,0,0,0);

		//
		// Kill Button
		//
		JButton b = new JButton(Intl.intl("Remove Now") + "...");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The button is disabled only when killPressed returns true, so the removal cannot
				// be started twice; a declined prompt leaves it enabled.
				d_killed = killPressed();
				if(d_killed)
					((JButton)(evt.getSource())).setEnabled( false );
			}
		});
		GridBagUtil.add(dialogPane, b,
				0,y++, 3,1, 18,0,0,0, 0, 0.0,0.0, 10);

		//
		// Show Confirmation Code on success
		//
		GridBagUtil.add(dialogPane, new guiLabel(Intl.intl("Confirmation Code")),
				0,y, 1,1, 18,0,0,0, 3, 0.0,1.0,
				17);
		d_confCode = new guiTFWithButton( new ClipboardTextArea() );
		// No edit... Can only copy
		d_confCode.getTextField().setEditable(false);
		d_confCode.setButtonCommand(
				new guiTFWithButton.CopyCmd( d_confCode.getTextField() ) );
		// Only the width is set; the height stays the field's own preferred height.
		int h = (int)d_confCode.getPreferredSize().getHeight();
		d_confCode.setPreferredSize( new Dimension(300, h) );
		GridBagUtil.add(dialogPane, d_confCode,
				1,y, 1,1, 18,12,0,0, 2, 1.0,0.0, 17);

		pack();
		pack();
	}

	/**
	 * Asks for confirmation, removes the license and reports the result to the user. It returns
	 * false only when the user declines the prompt, and true once the removal was attempted,
	 * whether or not it succeeded.
	 */
	private boolean killPressed() {

		int u = JOptionPane.showConfirmDialog(this,
			Intl.intl("Are you sure you want to terminate this license and Exit?"),
			Intl.intl("Remove License"),
			JOptionPane.YES_NO_OPTION);
		if (u != JOptionPane.YES_OPTION)
			return false;

		// The authorization is fetched again right after the removal; its result is not used.
		LMReturn lmr = CrypKeyAPI.killLicense();
		// re-authorize
		CrypKeyAPI.getAuthorization2(0);
    	// A success with no message is handled like a failure, since there would be no code to
    	// show or save.
    	if (lmr.success() && lmr.getMessage() != null) {
    		d_confirmationCode = lmr.getMessage();
    		d_confCode.getTextField().setText(d_confirmationCode);

    		// Write the Confirmation Number to file
    		try {
    			// Appends one line with the short-format date and the code to KillConf.txt in the
    			// working directory, so earlier lines are kept; if writing fails, the code is
    			// shown in a warning instead.
    			FileWriter fw = new FileWriter("KillConf.txt", true);
    			Date date = new Date();
    			String dateStr = DateFormat.getDateInstance(
    					DateFormat.SHORT).format(date);
    			fw.write("License Killed. Date: " +
    					dateStr + " Confirmation Code: " + d_confirmationCode +
    					"\n");
    			fw.close();
    		}
    		catch (IOException ex) {
                JOptionPane.showMessageDialog(this,
                		Intl.intl(
                		"WARNING: Failed to write Confirmation Code to a file, so BE\n" +
                		"SURE TO WRITE IT DOWN. Thunderhead Engineering cannot issue\n" +
                		"you a replacement Site Key if you don't provide the correct\n" +
                		"Confirmation Number.\n\nConfirmation Code:") + d_confirmationCode,
            		Intl.intl("Important"),
                    JOptionPane.WARNING_MESSAGE);
    		}
        } else {
            JOptionPane.showMessageDialog(this,
                    Intl.intl("Error removing license") + " (" + lmr.getError() + ")\n" + lmr.getMessage(),
            		Intl.intl("Couldn't Kill License"),
                    JOptionPane.ERROR_MESSAGE);
        }
    	return true;
	}

	/**
	 * True once the user has confirmed the removal in this dialog.
	 */
	public boolean isKilled() { return d_killed; }
}
