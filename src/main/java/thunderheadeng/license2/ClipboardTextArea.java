/*
 * A text field that pastes and copies its whole text through the system clipboard as plain
 * strings; paste replaces the text rather than inserting it at the caret.
 */
package thunderheadeng.license2;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import thunderheadeng.gui.guiTextField;

//////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Class:      ClipboardTextArea
//
/*! \class     ClipboardTextArea
 *  \brief     Text field that copies and pastes through the system clipboard
 *
 */
//
//////////////////////////////////////////////////////////////////////////////////////////////////////
public class ClipboardTextArea extends guiTextField {

	
	private static final long serialVersionUID = 7366029252697080415L;

	
	public ClipboardTextArea() {
	}

	public ClipboardTextArea(String s) {
		super(s);
	}

	public void paste() {

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable clipData = clipboard.getContents(this);
        String s;

        // Reading the clipboard may fail when it holds no text or cannot be reached; any Throwable
        // is swallowed and the text stays as it was.
        try {
            s = (String) clipData.getTransferData(DataFlavor.stringFlavor);
        } catch (Throwable ex) {
            return;
        }

        setText(s);
	}
	
	public void copy() {

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // No clipboard owner is given, so the field gets no notice when other content replaces the
        // copied text.
        clipboard.setContents(new StringSelection(getText()), null);

	}

}
