package thunderheadeng.gui;

import java.util.Iterator;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import thunderheadeng.util.WeakHashSet;

/**
 * guiStatusMessage is a PlainDocument object to which an observer's
 * listener can be assigned. When the status message is set,
 * the listener can be notified of the change.
 *
 */
public class guiStatusMessage extends PlainDocument {
   private static final long serialVersionUID = 8963755989068934411L;
   private final WeakHashSet<guiStatusMessageListener> d_listeners =
      new WeakHashSet<guiStatusMessageListener>();

   public guiStatusMessage() { }

   /*-----------------------------------------------------------------------
    * Sets the status message text.
    *
    * @param msg the message text
    *---------------------------------------------------------------------*/
   public void setMessage(String msg) {
      try {
         // Read, remove and insert happen under one write lock. The lock is reentrant for the
         // owning thread, so remove and insertString do not block on it. Document listeners fire
         // inside the lock.
         writeLock();
         final String oldMsg = getText(0, getLength());
         remove(0, getLength());
         insertString(0, msg, null);
         writeUnlock();
         // inform listeners
         Iterator<guiStatusMessageListener> it = d_listeners.iterator();
         while (it.hasNext()) {
            it.next().statusMessageChanged(oldMsg, msg);
         }
      } catch (BadLocationException e) { // This should never happen
         System.out.println(e.offsetRequested());
         e.printStackTrace();
         assert(false);
      }
   }

   public void addStatusListener(guiStatusMessageListener listener) {
      d_listeners.add(listener);
   }

   public void removeStatusListener(guiStatusMessageListener listener) {
      d_listeners.remove(listener);
   }
}
