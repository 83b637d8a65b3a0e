package eltabex.gui.actions;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;

public abstract class ARunFDSValidation
{
   public abstract Collection<IPyroObject> validateModel(EltaBex eltaBex, PyroMod model);
   public abstract Prompt getPrompt(Window owner, int mode);
   
   /**
    * This is the prompt that pops up when things are not right in the model file and
    * FDS is about to be run.
    */
   public static class Prompt extends guiDialog
   {
      private static final long serialVersionUID = -170226266450598831L;

      public Prompt(Window owner, String message)
      {
         super(owner, Intl.intl("Warning"), 9);
         // Resizable because the message below is not wrapped, so long lines may need a wider
         // dialog.
         setResizable(true);
         // Relabels one of the dialog's stock buttons with the localized "Ignore" text.
         getButton(8).setText(Intl.intl("Ignore"));
         
         MultiLineLabel lMessage = new MultiLineLabel(message);
         lMessage.setLineWrap(false);
         getDialogPane().add( lMessage, BorderLayout.CENTER );
      }
   }
}
