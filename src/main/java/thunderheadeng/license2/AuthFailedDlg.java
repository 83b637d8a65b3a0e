/*
 * Shows a given licensing error text with Register, Details and Quit buttons, which all act
 * through the given license manager. Register sets the dialog's status to 1 and hides it only when
 * registration succeeds. Details shows the manager's error while it is not authorized, and Quit
 * ends the license manager and exits the JVM.
 */
package thunderheadeng.license2;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;

//////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Class:      AuthFailedDlg
//
/*! \class     AuthFailedDlg
 *  \brief     Dialog to show authorization error with options
 */
//
//////////////////////////////////////////////////////////////////////////////////////////////////////
public class AuthFailedDlg extends guiDialog {

	
	private static final long serialVersionUID = -7350646726446952074L;
	
	private LicenseManager	d_lm;
	private JButton			d_registerBtn;
	private JButton			d_detailsBtn;
	private JButton			d_quitBtn;
	
public AuthFailedDlg(JFrame frame, LicenseManager lm, String errStr) {
	super(frame, "Access Denied");

	d_lm	= lm;

	d_registerBtn = new JButton(Intl.intl("Register") + "...");
	d_registerBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// A failed registration leaves this dialog open for another try.
			if(d_lm.register()) {
				d_status = 1;
				AuthFailedDlg.this.setVisible(false);
			}
		}
		});

	d_detailsBtn = new JButton(Intl.intl("Details") + "...");
	d_detailsBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
            // When the manager reports that it is authorized, the button does nothing.
            if(!d_lm.isAuthorized())
                JOptionPane.showMessageDialog(null, d_lm.getError(),
                    "License Details", JOptionPane.INFORMATION_MESSAGE);

		}
		});

	d_quitBtn = new JButton(Intl.intl("Quit"));
	d_quitBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The license manager is ended before the exit, since System.exit does not return.
			d_lm.endLicenseManager();
            System.exit(0);
		}
		});

    setButtons(new JComponent[] {d_registerBtn, d_detailsBtn, d_quitBtn});
	MultiLineLabel l = new MultiLineLabel(errStr);
	l.setPreferredSize(new Dimension(200, 50));
	getDialogPane().add(l);
}

}
