/*
 * Asks the user how to resolve a pasted material or reaction whose name matches one already in the
 * model, offering keep, overwrite or rename. The constructor builds three grouped radio buttons
 * and a name field, with texts chosen by the type argument. A shared item listener records the
 * choice in d_choice and enables the field only for rename. When the dialog is confirmed,
 * validateData checks that a rename target is not already taken in the matching model list. After
 * the dialog closes, callers read getChoice and getName.
 */
package eltabex.gui;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;

/**
 * A dialog used for choosing the action to be taken when pasting a
 * surface/reaction with the same name as an existing one.
 */
public class KeepOverwriteDlg extends guiDialog
{
    private static final long serialVersionUID = -4831590492032909584L;

    /** The possible object types for this dialog */
    public static final int TYPE_MATERIAL = 0;
    public static final int TYPE_REACTION = 1;

    /** Values returned by getChoice for each option */
    public static final int KEEP      = 0;
    public static final int OVERWRITE = 1;
    public static final int RENAME    = 2;

    /** The currently selected option */
    private int  d_choice = KEEP;

    /**
     * Prefilled with the clipboard object's original name, so getName returns that name unchanged
     * unless the user edits it while rename is chosen.
     */
    private guiTextField d_name;
    private guiRadioButton d_keepRB, d_overRB, d_nameRB;
    private String d_origName;
    /**
     * Holds TYPE_MATERIAL or TYPE_REACTION; it picks the texts built here and which model list
     * validateData searches.
     */
    private int    d_type;

    /** The class constructor. */
    public KeepOverwriteDlg(JFrame parent, String name, int type)
    {
        super(parent, "", 1);

        String tstr = "";

        // Any type other than TYPE_MATERIAL gets the reaction texts. For example, type 5 shows the
        // reaction wording, but validateData then checks neither list for a rename.
        if (type == TYPE_MATERIAL)
            tstr = Intl.intl("Surface");
        else
            tstr = "Reaction";

        this.setTitle("Duplicate " + tstr + " Name");

        d_type = type;
        d_origName = name;

        // a text field for the name, only enabled when renaming
        d_name = new guiTextField(d_origName);
        d_name.setEnabled(false);

        guiPanel pane = getDialogPane();

        MultiLineLabel summary = null;

        if (d_type == TYPE_MATERIAL)
        {
            summary = new MultiLineLabel(
                "A material being pasted has the same name as a material " +
                "existing in the model, but the two have different " +
                "properties. Obstructions on the clipboard may reference " +
                "the clipboard version of the material. What would you like " +
                "to do?");

            d_keepRB = new guiRadioButton("<html><B>Keep</B> model version " +
                                          "(change clipboard references)",
                                          true);
            d_overRB = new guiRadioButton("<html><B>Overwrite</B> model version " +
                                          "with material on the clipboard",
                                          false);
            d_nameRB = new guiRadioButton("<html><B>Rename</B> and paste the " +
                                          "clipboard material:");
        }
        else
        {
            summary = new MultiLineLabel(
                "A reaction being pasted has the same name as a reaction " +
                "existing in the model, but the two have different " +
                "properties. What would you like to do?");

            d_keepRB = new guiRadioButton("<html><B>Keep</B> model version", true);
            d_overRB = new guiRadioButton("<html><B>Overwrite</B> model version " +
                                          "with reaction on the clipboard", false);
            d_nameRB = new guiRadioButton("<html><B>Rename</B> and paste the " +
                                          "clipboard reaction:");
        }

        //
        // group the radio buttons, add listeners
        //
        ButtonGroup bg = new ButtonGroup();
        // Grouping makes the three buttons mutually exclusive, so one option is selected at a
        // time, starting with keep.
        bg.add(d_keepRB);
        bg.add(d_overRB);
        bg.add(d_nameRB);

        // One listener instance serves all three buttons and tells them apart by event source.
        RBListen rbl = new RBListen();
        d_keepRB.addItemListener(rbl);
        d_overRB.addItemListener(rbl);
        d_nameRB.addItemListener(rbl);

        //
        // build the panel
        //
        pane.setLayout(new java.awt.GridBagLayout());

        GridBagUtil.add(pane, summary,  0,0,2,1, 0, 0, 6, 0);
        GridBagUtil.add(pane, d_keepRB, 0,1,2,1, 0, 0, 6, 0);
        GridBagUtil.add(pane, d_overRB, 0,2,2,1, 0, 0, 6, 0);
        GridBagUtil.add(pane, d_nameRB, 0,3,1,1, 0, 0, 6, 12);

        GridBagUtil.add(pane, d_name,   1,3,1,1, 0, 0, 0, 0);

        pack();
    }

    /** Rejects a rename to a name that already exists in the model */
    @Override
    public boolean validateData(boolean showErr, boolean redraw)
    {
        // The base checks run first, and a failure there returns before the name check.
        if (super.validateData(showErr, redraw) == false)
            return false;

        // Only rename needs a uniqueness check; keep and overwrite pass here without looking at
        // the field.
        if (d_nameRB.isSelected())
        {
            PyroMod m = ((EltaBex) Application.getApp()).getMediator();

            if (d_type == TYPE_MATERIAL)
            {
                // A non-null lookup means the typed name already exists. For example, leaving the
                // field at the original name, which is taken in the model, is rejected and the
                // dialog stays open.
                if (m.getSurfaceMgr().get(d_name.getValue()) != null)
                {
                JOptionPane.showMessageDialog(this,
                                  Intl.intl("Please enter a unique name for the new material or choose another option."),
                                  Intl.intl("Illegal Name"), JOptionPane.ERROR_MESSAGE);
                return false;
                }
            }
           else if (d_type == TYPE_REACTION)
           {
              // Same rule as for materials, but searched in the model's reaction list.
              if (m.getReactions().get(d_name.getValue()) != null)
              {
               JOptionPane.showMessageDialog(this,
                  Intl.intl("Please enter a unique name for the new reaction or choose another option."),
                  Intl.intl("Illegal Name"), JOptionPane.ERROR_MESSAGE);
               return false;
              }
           }
        }

        return true;
    }

    /** After the dialog is dismissed, this gives the selected option. */
    public int getChoice() { return d_choice; }

    /** After the dialog is dismissed, this gives the value of the field. */
    @Override
    public String getName()  { return d_name.getValue(); }

    /** Small test */
    public static void main(String[] args)
    {
        // Shows a material-type dialog with a sample name so its layout and behaviour can be
        // checked by hand.
        new KeepOverwriteDlg(null, "Morgan", TYPE_MATERIAL).doModal();
    }

    /**
     * Listener for the radio buttons.
     */
    private class RBListen implements ItemListener
    {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
           // Each branch assigns the choice for its button and sets whether the name field is
           // enabled, which is true only for rename, so the text can be edited just for that
           // option.
           if (e.getSource() == d_keepRB)
           {
              d_choice = KEEP;
              d_name.setEnabled(false);
           }
           else if (e.getSource() == d_overRB)
           {
              d_choice = OVERWRITE;
              d_name.setEnabled(false);
           }
           else if (e.getSource() == d_nameRB)
           {
              d_choice = RENAME;
              d_name.setEnabled(true);
           }
        }
    }

}
