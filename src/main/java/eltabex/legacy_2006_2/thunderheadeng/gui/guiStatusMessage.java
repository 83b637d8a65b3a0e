/*
 * A plain text document that holds one status message and replaces it as a whole. After each
 * replacement, every registered listener gets the old and the new text.
 * guiStatusBar.setStatusMessage registers the bar here, and the bar then shows the new text in its
 * first pane.
 */
package eltabex.legacy_2006_2.thunderheadeng.gui;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import eltabex.legacy_2006_2.thunderheadeng.util.WeakHashSet;

public class guiStatusMessage extends PlainDocument
{
    private static final long serialVersionUID = -3390780791164567347L;

    private final WeakHashSet<guiStatusMessageListener> d_listeners;

    public guiStatusMessage()
    {
        d_listeners = new WeakHashSet<guiStatusMessageListener>();
    }

    public void setMessage(String text)
    {
        try {
            // The old text is read, removed and replaced under one write lock, so readers never
            // see the document half cleared.
            writeLock();
            String oldText = getText(0, getLength());
            remove(0, getLength());
            insertString(0, text, null);
            writeUnlock();

            // Send event to listeners of the message change
            for (guiStatusMessageListener listener : d_listeners) {
                listener.statusMessageChanged(oldText, text);
            }
        } catch (BadLocationException e) {
            System.out.println(e.offsetRequested());
            e.printStackTrace();
            assert(false);
        }
    }

    public void addStatusListener(guiStatusMessageListener listener)
    {
        d_listeners.add(listener);
    }

    public void removeStatusListener(guiStatusMessageListener listener)
    {
        d_listeners.remove(listener);
    }
}
