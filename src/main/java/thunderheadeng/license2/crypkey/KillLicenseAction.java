/*
 * A menu action that opens a KillLicenseDlg, which is built once in the constructor and reused on
 * every invocation, and quits the application when that dialog reports the license was killed.
 */
package thunderheadeng.license2.crypkey;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import eltabex.Intl;
import thunderheadeng.gui.guiAction;

import thunderheadeng.gui.Application;

//////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Class:      KillLicenseAction
//
/*! \class     KillLicenseAction
 *  \brief     guiAction to invoke KillLicenseDlg
 *
 */
//
//////////////////////////////////////////////////////////////////////////////////////////////////////
public class KillLicenseAction extends guiAction {

	private static final long serialVersionUID = -1184410107362303099L;

	private KillLicenseDlg d_dlg;
	
public KillLicenseAction(JFrame parent, CrypKeyLM lm) {
	super(Intl.intl("Kill License") + "...");
	d_dlg = new KillLicenseDlg(parent, lm);
}

public void actionPerformed(ActionEvent evt) {
	d_dlg.doModal();

	// Cancelling the dialog leaves the application running.
	if(d_dlg.isKilled()) {
		Application.getApp().quit(false);
	}
	
}

}
