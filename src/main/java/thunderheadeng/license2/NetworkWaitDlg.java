/*
 * Shows a modal wait dialog while a network license is unavailable, and closes it once the
 * LicenseManager reports authorization. The Retry button and a one-minute timer both check the
 * same authorization state and hide the dialog on success. Quit ends the license manager and exits
 * the process instead.
 */
package thunderheadeng.license2;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;

//////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Class:      NetworkWaitDlg
//
/*! \class     NetworkWaitDlg
 *  \brief     Modal dialog that waits for a network license
 */
//
//////////////////////////////////////////////////////////////////////////////////////////////////////
public class NetworkWaitDlg extends guiDialog {

	private static final long serialVersionUID = 1042888788197876355L;

	private LicenseManager	d_lm;
	private JButton			d_detailsBtn;
	private JButton			d_quitBtn;

public NetworkWaitDlg(JFrame frame, LicenseManager lm) {
	super(frame, "Network License");

	d_lm = lm;

	// The Retry button checks at once rather than waiting for the timer: if still unauthorized it
	// shows the manager's error text, otherwise it hides this dialog.
	d_detailsBtn = new JButton("Retry...");
	d_detailsBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
            if(!d_lm.isAuthorized())
                JOptionPane.showMessageDialog(null,
                    d_lm.getError(),
                    "License Details",
                    JOptionPane.INFORMATION_MESSAGE);
            else
                NetworkWaitDlg.this.setVisible(false);
        }
	});

	d_quitBtn = new JButton("Quit");
	d_quitBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The license manager is ended before System.exit so it gets a chance to shut down.
			d_lm.endLicenseManager();
            System.exit(0);
		}
		});

    setButtons(new JComponent[] {d_detailsBtn, d_quitBtn});
	MultiLineLabel l = new MultiLineLabel("Waiting for network license.\nWill retry automatically in 1 minute.");
	l.setPreferredSize(new Dimension(200, 50));
	getDialogPane().add(l);
}

public int doModal() {
	// Create a timer
	Timer timer = new Timer(60000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if(d_lm.isAuthorized())
				NetworkWaitDlg.this.setVisible(false);
	        }
		});
	timer.setRepeats(true);
	timer.start();
	int retCode = super.doModal();
	System.out.println("(@*$)  Stopping timer...  (*&$%");
	// The timer is stopped once the modal call returns, so it cannot keep checking and hiding a
	// dialog that is no longer in use.
	timer.stop();
	return retCode;
}

}
