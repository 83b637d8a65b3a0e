package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;

import eltabex.Intl;

/**
 * Base text field that selects its text on focus, can validate itself
 * when focus is lost, and offers a right-click edit menu.
 */
public abstract class guiField extends JTextField implements Modifiable, Validateable
{
	private static final long serialVersionUID = -8798676699661380879L;

	private static final String CUT="cut-to-clipboard", COPY="copy-to-clipboard", PASTE="paste-from-clipboard",
		DELETE_SELECTION="delete-selection", SELECT_ALL="select-all";


	public guiField()
	{
		super();
		// Select-all is armed for the first focus; a mouse press disarms it so a click can place
		// the caret.
		d_selectAll = true;

		// fixed preferred width, keeping the default height
		Dimension size = getPreferredSize();
		// Only the width is fixed, at 90; the look-and-feel height is kept so fields line up with
		// other controls.
		setPreferredSize(new Dimension(90, size.height));
		
		setHorizontalAlignment(LEFT);	

		// select the text on focus gained; optionally validate on focus lost
		addFocusListener(new FocusAdapter()
			{
				public void focusGained(FocusEvent e)
				{
					// select the text asynchronously, after the focus change
					// has been processed.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if (d_selectAll)
								selectAll();
						}});
				}

				/**
				 * If the object should auto-validate on focus-lost, a
				 * permanent loss of focus will generate a call to the
				 * validateData() method.
				 */
				public void focusLost(FocusEvent e)
				{
					// Temporary losses, such as switching windows, neither re-arm select-all nor
					// validate; only a real focus transfer does.
					if (!e.isTemporary())
					{
						// re-set the select-all code
						d_selectAll = true;

						if (d_validate)
							validateData();
					}
				}
			});

		addMouseListener(new MouseAdapter()
		{
				// regardless of click, set flag to false.
				public void mousePressed(MouseEvent e)
				{
					d_selectAll = false;
					// The popup trigger is checked on both press and release because platforms
					// differ on which of the two events is the trigger.
					maybeShowPopup(e);
				}				

				public void mouseReleased(MouseEvent e)
				{
					maybeShowPopup(e);
				}

				private void maybeShowPopup(MouseEvent e)
				{
					Component c = e.getComponent();
					if (c.isEnabled() && e.isPopupTrigger())
					{
						JPopupMenu menu = getRightClickMenu();
						menu.setLocation(e.getPoint());
						menu.show(c, e.getX(), e.getY());
					}
				}
		});
	}

	/**
	 * The menu and its actions are built once; enabled states are refreshed on every call to match
	 * the current text and selection.
	 */
	private JPopupMenu getRightClickMenu()
	{
		if(d_rightClickMenu == null)
		{
			d_rightClickMenu = new JPopupMenu();
			d_rightClickMenuActions = new HashMap<Object, Action>();

			Action cutA = new DefaultEditorKit.CutAction();
			cutA.putValue (Action.NAME, Intl.intl("Cut"));

			Action copyA = new DefaultEditorKit.CopyAction();
			copyA.putValue (Action.NAME, Intl.intl("Copy"));

			Action pasteA = new DefaultEditorKit.PasteAction();
			pasteA.putValue (Action.NAME, Intl.intl("Paste"));

			AbstractAction deleteA = new AbstractAction(Intl.intl("Delete")) {
				private static final long serialVersionUID = 1398582832918844675L;

				public void actionPerformed(ActionEvent ae)
				{
					replaceSelection("");
				}
			};

			AbstractAction selectAllA = new AbstractAction(Intl.intl("Select All")) {
				private static final long serialVersionUID = -5283032343778516000L;

				public void actionPerformed(ActionEvent ae)
				{
					selectAll();
				}
			};

			// put them all in a hashmap so we can easily turn them on and off as needed
			d_rightClickMenuActions.put(CUT, cutA);
			d_rightClickMenuActions.put(COPY, copyA);
			d_rightClickMenuActions.put(PASTE, pasteA);
			d_rightClickMenuActions.put(DELETE_SELECTION, deleteA);
			d_rightClickMenuActions.put(SELECT_ALL, selectAllA);

			// fill up the menu
			d_rightClickMenu.add(cutA);
			d_rightClickMenu.add(copyA);
			d_rightClickMenu.add(pasteA);
			d_rightClickMenu.add(deleteA);
			d_rightClickMenu.addSeparator();
			d_rightClickMenu.add(selectAllA);
		}

		// enable or disable actions depending on whether this component
		// is editable, and optionally something is selected
		String selectedText = getSelectedText();
		// Edit actions need the field to be both enabled and editable; Copy only needs a
		// selection.
		boolean editable = isEnabled() && isEditable();
		d_rightClickMenuActions.get(CUT).setEnabled(selectedText != null && editable);
		d_rightClickMenuActions.get(COPY).setEnabled(selectedText != null);
		d_rightClickMenuActions.get(PASTE).setEnabled(editable);
		d_rightClickMenuActions.get(DELETE_SELECTION).setEnabled(selectedText != null && editable);
		// Select All is offered only when there is text and not all of it is already selected.
		d_rightClickMenuActions.get(SELECT_ALL).setEnabled(
			getText().length()>0 && (selectedText == null || selectedText.length() < getText().length()));

		return d_rightClickMenu;
	}

	public void setAutoValidate(boolean validate)
	{
		d_validate = validate;
	}

	protected boolean shouldValidate()
	{
		return (isEnabled());
	}

	private JPopupMenu d_rightClickMenu;
	private Map<Object, Action> d_rightClickMenuActions;

	// validate when focus is lost
	private boolean d_validate = false;
	private boolean d_selectAll;

	//
	// Some short-cuts that use the validateData(boolean ...) method.
	//

	public boolean validateData()
	{
		// Shortcut to the two-flag overload with both flags set.
		return validateData(true, true);
	}

	// Helpers
	protected void showMessageBox(String title)
	{
		showMessageBox(title, false);
	}

	/**
	 * With detachFocusHandler set, every focus listener is removed while the modal dialog is up,
	 * so focus moving to the dialog and back reaches none of them. They are added back in their
	 * original order.
	 */
	protected void showMessageBox(String title, boolean detachFocusHandler)
	{
		FocusListener[] pFL = null;  // previous focus listeners

		if (detachFocusHandler)
		{
			pFL = this.getFocusListeners();		
			for (FocusListener fl : pFL)
			{
	 			removeFocusListener(fl);
			}
		}	

		JOptionPane.showMessageDialog((Window)SwingUtilities.getAncestorOfClass(Window.class, this),
			title, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);

		if (detachFocusHandler)
		{
			for (FocusListener fl : pFL)
			{
				addFocusListener(fl);
			}
		}
	}

	/**
	 * The focus request is queued, so it runs after the event that is being handled and its focus
	 * changes.
	 */
	protected void requestFocusHack()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				guiField.this.requestFocus();
			}
		});
	}
}
