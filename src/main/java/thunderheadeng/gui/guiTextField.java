package thunderheadeng.gui;

import javax.swing.JTextField;

import eltabex.Intl;

/**
 * Useful wrapper for JTextFields
 *
 */
public class guiTextField extends guiField
{
   private static final long serialVersionUID = -6437890900648627242L;
   /**
    * Last accepted value. It can differ from getText() until validateData stores the text.
    */
   private String d_value;
   private int d_minChars;
   private int d_maxChars;
   private boolean d_rangeCheck;
   private boolean d_modified;

   public guiTextField() { 
      init();
      setValue("");
   }
   public guiTextField(String start) { 
      init();
      setValue(start);
   }
   private void init() {
      d_value = "";
      d_minChars = 0;
      // Range checking is off by default, and 0 to Integer.MAX_VALUE allows any length.
      d_maxChars = Integer.MAX_VALUE;
      d_rangeCheck = false;
      d_modified = false;
      setHorizontalAlignment(JTextField.LEFT);
   }

   /**
    * Set the text field to a new value. The value will not actually be stored
    * anywhere until you call validateData().
    *
    * @param newText - the new string value for this text field.
    */
   public void setValue(String newText) {
      // Null String will cause problems when passed into other objects. Make
      // sure it gets converted to an empty string here.
      if (newText == null) {
         newText = "";
      }
      // Null has already become "", so with a positive minimum it fails the length check.
      if (d_rangeCheck && !rangeCheck(newText)) {
         throw new IllegalArgumentException(
            "Value out of range in guiTextField.setValue()");
      }
      // super.setText avoids this class's setText, which would call setValue again.
      super.setText(newText); // Superclass method
      d_value = newText;
   }
   public void setText(String newText) {
      // Overrides superclass method
      setValue(newText);
   }

   /**
    * Get the stored value of the text field.
    * NOTE: This is NOT necessarily the same as getText().
    *
    * @return the stored value. (You must call validateData() before this value
    *         is updated.)
    */
   public String getValue() {
      return d_value;
   }

   /**
    * Validates the current value in the text field.
    * 
    * If the current text is not valid, optionally display a message box and
    * focus on the invalid text field.
    *
    * @param displayMsgBox - Display a message box on error?
    *
    * @return true if the value is valid.  False otherwise.
    */
   public boolean validateData(boolean displayMsgBox, boolean storeValue) {
      if (!shouldValidate()) {
         return true;
      }
      try {
         final String text = getText();
         // The throw only reaches the shared error branch. Any exception from getText also ends
         // there.
         if ((d_rangeCheck && !rangeCheck(text))) {
            throw new Exception();
         }
         else {
            // Update stored value & modified flag ON SUCCESS.
            if (storeValue) {
               // Storing a changed value sets the modified flag. Storing never clears it.
               if (!d_value.equals(text)) {
                  d_modified = true;
               }
               d_value = text;
            }
            return true;
         }
      }
      catch (Exception e) {
         if (displayMsgBox) {
            String msg = Intl.intl("The entry ") +
               "\"" + getText() + "\"" + Intl.intl("is invalid.");
            // The length hint is shown only when range checking is on.
            if (d_rangeCheck) {
               msg += "\nPlease enter an expression containing " +
                  d_minChars + " to " + d_maxChars + " characters.";
            }
            showMessageBox(msg);
            requestFocusHack();
         }
         return false;
      }
   }

   /**
    * Both bounds are inclusive. With min 1 and max 8, "abc" passes, while "" and a 9-character
    * text fail. If min exceeds max, every text fails.
    */
   private boolean rangeCheck(String text) {
      if (text.length() >= d_minChars &&
          text.length() <= d_maxChars) {
         return true;
      }
      else {  
         return false;
      }
   }
   
   // Modifiable methods

   public boolean isModified() {
      // If d_modified has been set to true then return true.
      // There are cases where this is required since typing into a textfield
      // then deleting what was typed will cause the field to be considered not 
      // modified. If the flag is true, this method will still return true.
      if (d_modified)  {
         return true;
      }
      final String oldText = d_value;
      final String newText = getText();
      if (oldText.equals(newText)) {
         return false;
      }
      else {
         return true;
      }
   }
   public void setModified(boolean flag) {
      d_modified = flag;
   }
   /**
    * Changing a bound does not recheck the current text. It takes effect at the next setValue or
    * validateData.
    */
   public void setMinChars(int min) {
      d_minChars = min;
   }
   public void setMaxChars(int max) {
      d_maxChars = max;
   }
   /**
    * Turning checking on does not validate the text already in the field.
    */
   public void setRangeCheck(boolean flag) {
      d_rangeCheck = flag;
   }
}
