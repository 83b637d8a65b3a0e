// Stand-in for Thunderhead's shared library class thunderheadeng.gui.Comm:
// tells a panel's observers that one of its controls changed.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("deprecation")
public class Comm extends Observable implements DocumentListener, ActionListener, Observer {
	/** Notifies the observers that the source changed. */
	public void touch(Object source) {
		setChanged();
		notifyObservers(source);
	}

	public void insertUpdate(DocumentEvent e) {
		touch(e.getDocument());
	}

	public void removeUpdate(DocumentEvent e) {
		touch(e.getDocument());
	}

	public void changedUpdate(DocumentEvent e) {
		touch(e.getDocument());
	}

	public void actionPerformed(ActionEvent e) {
		touch(e.getSource());
	}

	public void update(Observable o, Object arg) {
		touch(arg);
	}
}
