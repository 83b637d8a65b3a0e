/*
 * A text field whose paste and copy go through the system clipboard as plain text: paste replaces
 * the whole text with the clipboard's string, and copy puts the whole text on the clipboard.
 */
package thunderheadeng.license;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import thunderheadeng.gui.guiTextField;

public class ClipboardTextArea extends guiTextField
{
   private static final long serialVersionUID = 4690580350688265770L;

   public ClipboardTextArea()
   {
      super();
   } 
   
   public ClipboardTextArea(String str)
   {
      super(str);
   } 
   
   public void paste()
   {
      Clipboard clipboard = 
         Toolkit.getDefaultToolkit().getSystemClipboard();
      Transferable contents = clipboard.getContents(this);
      String s;
   
      // Any failure to read a string from the clipboard, such as non-text contents, leaves the
      // text unchanged.
      try
      {
         s = (String)(contents.getTransferData(DataFlavor.stringFlavor));
      }
      catch(Throwable th)
      {
         return;
      }

      setText(s);
   } // paste()

   public void copy()
   {
      Clipboard clipboard =
         Toolkit.getDefaultToolkit().getSystemClipboard();
      
      StringSelection ss = new StringSelection(getText());
      clipboard.setContents(ss, null);
   } // copy()
}
