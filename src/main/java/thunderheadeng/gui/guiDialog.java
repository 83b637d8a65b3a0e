package thunderheadeng.gui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import eltabex.Intl;

import thunderheadeng.gui.Application;

/**
 * The base class for dialogs.  It is modal by default ({@link #doModal()}),
 * but can also be shown modeless ({@link #doModeless()}).
 * <p>
 * Subclasses add their components to the dialog pane
 * ({@link #getDialogPane()}, {@link #setDialogComponent(JComponent)} or
 * {@link #setDialogComponents(JComponent[], String[])}).  The constructor takes
 * a combination of button flags ({@link #OK}, {@link #APPLY}, {@link #RESET},
 * {@link #CANCEL}, {@link #CLOSE}, {@link #HELP}) that selects which buttons
 * appear.  {@link #doModal()} returns the flag of the button that closed the dialog.
 * Listeners registered with {@link #addDlgListener(DlgListener)} are told
 * which button was pressed.
 */
public class guiDialog extends JDialog implements Modifiable, Validateable
{
	private static final long serialVersionUID = -5778852173570800106L;

	// types of buttons are defined here: these are also return values from
	//  doModal().
	public static final int OK = 1;
	public static final int APPLY = 2;
	public static final int RESET = 4;
	public static final int CANCEL = 8;
	public static final int CLOSE = 16;
	public static final int HELP = 32;

	public guiDialog(Window parent)
	{
		// A zero bitmap adds no buttons; the dialog is then left through Escape or the window
		// close box.
		this(parent, "", 0);
	}

	public guiDialog(Window parent, String title)
	{
            this(parent, title, 0);
	}

	/**
	 * guiDialog constructor (attached to a frame or dialog)
	 * @param parent (Window) the parent of this dialog (dialog or frame)
	 * @param title (String) the title of the dialog
	 * @param buttons (int) a bitmap denoting which buttons should appear on the dialog.
	 */
	public guiDialog(Window parent, String title, int buttons)
	{
		// create the parent dialog
		super(parent, title);

		// initialize the dialog controls
		init(parent, buttons);

		// create the wait cursor manager.
		d_waitCursorMgr = new WaitCursorMgr(this);
	}

	// maintain the parent of this dialog, whether a frame or dialog.
	private Window d_owner = null;

	/**
	 * in this method, we lay out the dialog pane and add the requested buttons.
	 */
	private void init(Window parent, int buttons)
	{
		// Kept so that every showing is centred on this window.
		d_owner = parent;

		setResizable(false);
		// Modal by default. doModeless turns modality off and doModal turns it back on.
		setModal(true);

		JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		// One row of equal-width cells, 5 pixels apart.
		d_btnPanel = new JPanel(new GridLayout(1, 0, 5, 5));
		buttonBar.setBorder(BorderFactory.createEmptyBorder(6, 12, 11, 11));
		buttonBar.add(d_btnPanel);

		// panel is the actual dialog pane
		d_dialogPane = new guiPanel(new BorderLayout());
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));
		getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		getContentPane().add(buttonBar, BorderLayout.SOUTH);

		// this listener handles cancel, the escape key and the window close button
		d_cancelListener = new CancelListener();

		// Escape anywhere in the window acts like the Cancel button: the status becomes CANCEL,
		// listeners are told, and the dialog is hidden.
		getRootPane().registerKeyboardAction(d_cancelListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
											 JComponent.WHEN_IN_FOCUSED_WINDOW);

		// for close buttons and such.
		this.addWindowListener(d_cancelListener);

		// Create each requested button.

		if ((buttons & APPLY) != 0)
		{
			// Buttons appear in this fixed order, whatever order the flags were combined in.
			JButton applyButton = new ApplyBtn(this);
			d_applyButton = applyButton;
			addButton(applyButton);
			getRootPane().setDefaultButton(applyButton);
		}

		if ((buttons & OK) != 0)
		{
			JButton okButton = new OkBtn(this);                                  
			d_okButton = okButton;
			addButton(okButton);
			// When APPLY was also requested, this replaces it as default, so Enter triggers OK.
			getRootPane().setDefaultButton(okButton);
		}

		if ((buttons & RESET) != 0)
		{
			JButton resetButton = new ResetBtn(this);
			d_resetButton = resetButton;
			addButton(resetButton);
		}

		if ((buttons & CANCEL) != 0)
		{
			// CancelBtn attaches d_cancelListener in its constructor, so the listener must already
			// exist at this point.
			JButton cancelButton = new CancelBtn(this);
			d_cancelButton = cancelButton;
			addButton(cancelButton);
		}

		if ((buttons & CLOSE) != 0)
		{
			JButton closeButton = new CloseBtn(this);
			d_closeButton = closeButton;
			addButton(closeButton);
		}

		if ((buttons & HELP) != 0)
		{
			JButton helpButton = new HelpBtn(this);
			d_helpButton = helpButton;
			addButton(helpButton);
		}

		// start with no size so that prepareSize() packs the dialog
		setSize(0, 0);
	}

	// wait cursor manager for this dialog
	private final WaitCursorMgr d_waitCursorMgr;

	public WaitCursorMgr getWaitCursorMgr()
	{
		return d_waitCursorMgr;
	}

	/**
	 * @see WaitCursorMgr#beginWaitCursor()
	 */
	public void beginWaitCursor()
	{
		d_waitCursorMgr.beginWaitCursor();
	}

	/**
	 * @see WaitCursorMgr#beginWaitCursor(boolean)
	 */
	public void beginWaitCursor(boolean canEscape)
	{
		d_waitCursorMgr.beginWaitCursor(canEscape);
	}

	/**
	 * @see WaitCursorMgr#beginWaitCursor(int)
	 */
	public void beginWaitCursor(int millis)
	{
		d_waitCursorMgr.beginWaitCursor(millis);
	}

	/**
	 * @see WaitCursorMgr#endWaitCursor()
	 */
	public void endWaitCursor()
	{
		d_waitCursorMgr.endWaitCursor();
	}

	/**
	 * In this function, a JComponent is put into a <code>JTabbedPane</code>,
	 * and one tab is created for each <code>JComponent</code>.  The 
	 * <code>String</code> labels are used as the tab labels.  This component
	 * is then registered as the dialog pane's content through a call to
	 * <code>setDialogComponent(JComponent)</code>.
	 */
	public void setDialogComponents(JComponent[] components, String[] labels)
	{
		assert components != null && labels != null;
		assert components.length == labels.length;
		
		JTabbedPane tabbedPane = new JTabbedPane();
		for (int i = 0; i < components.length; i++)
		{
			// wrap each component in a panel so it doesn't stretch
			// over the whole tab.
			FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT, 12, 12);
			guiPanel panel = new guiPanel(flowLayout);
			panel.add(components[i]);
			tabbedPane.add(labels[i], panel);
		}
		setDialogComponent(tabbedPane);
	}

	/**
	 * <code>setDialogComponent(JComponent)</code> allows the user to set an arbitrary
	 * component into the dialog's content area.
	 */
	public void setDialogComponent(JComponent component)
	{
		getDialogPane().add(component, BorderLayout.CENTER);
	}

	// we need to know when cancel or the window close button are used as well

	protected CancelListener d_cancelListener;

	/**
	 * One instance serves the Escape key, the Cancel button and the window close box; all three
	 * end with status CANCEL.
	 */
	private class CancelListener extends WindowAdapter implements ActionListener 
	{
		public void actionPerformed(ActionEvent e)
		{
			// For Escape and the Cancel button nothing else hides the dialog, so finish must hide
			// it here.
			finish(true);
		}

		/**
		 * Close is similar to cancel in the guiDialog class. 
		 */
		public void windowClosing(WindowEvent e)
		{
			// A JDialog's default close operation already hides the window, and that hide disposes
			// it through the overridden setVisible.
			finish(false);
		}

		private void finish(boolean setVisible)
		{
			// force the setting of the return code to be cancel
			d_status = CANCEL;

			// as always, generate a call to a registered handler
			fireButtonPressed(guiDialog.CANCEL);

			// have the dialog hide itself
			if (setVisible)
				guiDialog.this.setVisible(false);
		}
	};

	// maintain refs to each button here so they can be manipulated more easily

	private JButton d_helpButton;

	private JButton d_okButton;

	private JButton d_cancelButton;

	private JButton d_closeButton;

	private JButton d_resetButton;

	private JButton d_applyButton;

	public JButton getButton(int buttonType)
	{
		// Returns null for a flag that was not requested, for an unknown value, and for a
		// combination such as OK | CANCEL.
		JButton button = null;

		switch (buttonType)
		{
			case OK: button = d_okButton; break;
			case APPLY: button = d_applyButton; break;
			case RESET: button = d_resetButton; break;
			case CANCEL: button = d_cancelButton; break;
			case CLOSE: button = d_closeButton; break;
			case HELP: button = d_helpButton; break;
			default: break;
		}

		return button;
	}

	/**
	 * Each dimension is applied on its own, and a missing or non-numeric preference leaves that
	 * dimension unchanged. For example, width "400" with height "abc" sets only the width. Nothing
	 * happens without an application.
	 */
	public void loadPreferredSize(String widthPref, String heightPref)
	{
		if (Application.getApp() != null)
		{
			Dimension dialogSize = getSize();
			boolean changed = false;

			String width = Application.getApp().getPreference(widthPref);
			if (width != null)
			{
				try
				{
					dialogSize.width = new Integer(width).intValue();
					changed = true;
				}
				catch (Exception e)
				{
				}
			}

			String height = Application.getApp().getPreference(heightPref);
			if (height != null)
			{
				try
				{
					dialogSize.height = new Integer(height).intValue();
					changed = true;
				}
				catch (Exception e)
				{
				}
			}

			if (changed)
			{
				setSize(dialogSize);
			}
		}
	}


	public void savePreferredSize(String widthPref, String heightPref)
	{
		if (Application.getApp() != null)
		{
			Dimension dialogSize = getSize();
			// Stored as decimal strings, the form loadPreferredSize reads back.
			Application.getApp().setPreference(widthPref, (new Integer(dialogSize.width)).toString());
			Application.getApp().setPreference(heightPref, (new Integer(dialogSize.height)).toString());
		}
	}

	/**
	 * setButtons(JComponent[]) allows the subclass user to add other kinds of controls
	 * than just the provided buttons.
	 */
	public void setButtons(JComponent[] buttons)
	{
		// so the caller can re-use this method, remove any previous buttons added.
		d_btnPanel.removeAll();

		for (int i = 0; i < buttons.length; i++)
		{
			addButton(buttons[i]);
		}
	}

	/**
	 * @param button The button to add to the component.
	 */
	public void addButton(JComponent button)
	{
		// This throwaway localized Cancel button serves only as the width yardstick.
		JButton temp = new JButton(Intl.intl("Cancel"));

		Dimension cancelButtonSize = temp.getPreferredSize();

		// A narrower button takes the Cancel button's whole preferred size, height included. For
		// example, a 50-pixel button beside a 75-pixel Cancel becomes 75 wide.
		Dimension buttonSize = button.getPreferredSize();

		// make every button at least as wide as a cancel button
		if (buttonSize.getWidth() < cancelButtonSize.width)
			button.setPreferredSize(cancelButtonSize);

		d_btnPanel.add(button);
	}

	private JPanel d_btnPanel;

	public guiPanel getDialogPane()
	{
		return d_dialogPane;
	}

	private guiPanel d_dialogPane;

	/**
	 * setHelpIDString(String) does nothing in this class.
	 */
	public void setHelpIDString(String idString)
	{
	}

	/**
	 * prepareSize() is done before each time the dialog is shown,
	 * regardless of modality.
	 */
	public void prepareSize()
	{
		// A zero width or height means no size has been set yet, as after init. Any other size is
		// restored after pack, so it survives each showing.
		Dimension currentSize = getSize();

		// if the size hasn't been set, make it.  Do this even if we're 
		// setting the minimum size.
		if (currentSize.width == 0 || currentSize.height == 0 || d_minimumSizeEnabled)
			pack();

		if (d_minimumSizeEnabled)	
		{
			// The packed preferred size becomes the floor that processComponentEvent enforces.
			setMinimumSize(getPreferredSize());
		}

		// yes, again, because pack() might change them
		if (currentSize.width != 0 && currentSize.height != 0)
		{
			setSize(currentSize);
		}
	}

	/**
	 * Holds one of the button flags. It starts each showing as CANCEL and is overwritten by OK,
	 * APPLY or CLOSE.
	 */
	protected int d_status;

	/**
	 * beginShowing is a private helper function to show a dialog at the center
	 * of its parent.
	 */
	private void beginShowing()
	{
		// default return code is cancelled
		d_status = CANCEL;

		// set the size up.
		prepareSize();

		// always set location relative to the parent frame.
		setLocationRelativeTo(d_owner);

		// and now that it has its place and size, it may be seen...
		setVisible(true);
	}

	/**
	 * doModeless() displays an instance of a guiDialog modelessly.
	 * @return false if the dialog is already visible, true otherwise.
	 */
	public boolean doModeless()
	{
		if (isVisible())
		{
			return false;
		}
		else
		{
			setModal(false);
			// Returns at once; the flag of the closing button is only available afterwards through
			// getStatus.
			beginShowing();
			return true;
		}
	}

	/**
	 * @return an integer indicating the operation code,
	 * {@link #OK}, {@link #APPLY}, {@link #RESET}, {@link #CANCEL}, or 
	 * {@link #CLOSE}, indicating the button clicked that caused
	 * the dialog to exit.  The enumerated values are defined in this file,
	 * <code>guiDialog.java</code>.
	 */
	public int doModal()
	{
		// set to modal behavior
		setModal(true);

		// handle prepareSize and visibility
		beginShowing();

		// return the operation code.
		return d_status;
	}

	/**
	 * Unlike the buttons, this sets the status without telling the registered listeners. The hide
	 * also disposes unless setDisposeAfterModal(false) was called.
	 */
	protected void endModal(int returnCode)
	{
		// set the return code in the dialog.
		d_status = returnCode;

		// make the dialog disappear.
		setVisible(false);
	}

	/**
	 * Defaults to true, so every hide releases the window's resources.
	 */
	private boolean d_disposeAfterModal = true;

	/**
	 * If true, guiDialog will remove the dialog resources
	 * when it is hidden.
	 */
	public void setDisposeAfterModal(boolean b)
	{
		d_disposeAfterModal = b;
	}

	/**
	 * Turns on or off keeping the dialog at least at its minimum size.
	 */
	public void setMinimumSizeEnabled(boolean enable)
	{
		// Enabling these events lets processComponentEvent see resizes even when no component
		// listener is registered.
		if (enable == true)
			enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
					| AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
		else
			disableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
					| AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
		d_minimumSizeEnabled = enable;
	}

	private boolean d_minimumSizeEnabled = false;

	/**
	 * If the resize event comes in, constrain the dialog to its minimum size.
	 */
	protected void processComponentEvent(ComponentEvent e)
	{
		super.processComponentEvent(e);

		Dimension size = getSize();
		Dimension minimumSize = getMinimumSize();

		// For example, a 200 x 100 resize with a 300 x 80 minimum becomes 300 x 100.
		if (size.width < minimumSize.width)
			size.width = minimumSize.width;
		if (size.height < minimumSize.height)
			size.height = minimumSize.height;

		setSize(size);
	}

	public int getStatus()
	{
		return d_status;
	}

	//
	// Support for Validateable protocol (and Modifiable protocol)
	//

	/**
	 * Always throws; use validateData(boolean, boolean) instead.
	 */
	public final boolean validateData() throws Exception
	{
		throw new Exception("No. You lose.");
	}

	/**
	 * Called by the <code>OK</code> and <code>Apply</code> buttons.
	 */
	public boolean validateData(boolean showMessage, boolean goToFirstBadFld)
	{
		// pass the call on to the dialog pane
		return d_dialogPane.validateData(showMessage, goToFirstBadFld);
	}

	public boolean isModified()
	{
		// pass the "modified" call on to the dialog pane
		return d_dialogPane.isModified();
	}

	public void setModified(boolean modified)
	{
		// Pass the call to the dialog pane.
		d_dialogPane.setModified(modified);
	}

	//
	// Event handling for a guiDialog: registered DlgListeners are told
	// which button was pressed.
	//

	private Vector d_listeners = new Vector();

	public void addDlgListener(DlgListener toAdd)
	{
		d_listeners.add(toAdd);
	}

	public void removeDlgListener(DlgListener toRemove)
	{
		d_listeners.remove(toRemove);
	}

	protected void fireButtonPressed(int whichButton)
	{
		DlgListener current;
		// Listeners run in registration order. A flag that matches no case, such as a combination,
		// reaches none of them.
		for (int i = 0; i < d_listeners.size(); i++)
		{
			current = (DlgListener) d_listeners.get(i);
			switch (whichButton)
			{
				case OK:
					current.okPressed();
					break;
				case APPLY:
					current.applyPressed();
					break;
				case RESET:
					current.resetPressed();
					break;
				case CANCEL:
					current.cancelPressed();
					break;
				case CLOSE:
					current.closePressed();
					break;
				case HELP:
					current.helpPressed();
					break;
			}
		}
	}

	/**
	 * When made to disappear, the dialog is disposed unless
	 * setDisposeAfterModal(false) was called.
	 */
	public void setVisible(boolean flag)
	{
		super.setVisible(flag);
		if (!flag)
		{
			if (d_disposeAfterModal)
			{
				// Every hide disposes here, whether it comes from OK, Close, Cancel, Escape,
				// endModal or the close box. A later doModal shows the dialog again.
				dispose();
			}
		}
	}

	// 
	// some helper routines to make the error handling code at the base of validateData() more
	// compact
	//

	/**
	 * A routine to both show an error and set focus back
	 * to the field with the error.
	 *
	 * @return a bool indicating validateData() failure, used
	 * to assist in compact validate data routines.
	 */
	protected boolean invalidateFld(boolean showMessage,
								 boolean goToFirstBadFld,	
								 guiField field,
								 String message)
	{
		if (showMessage)
			showMessageBox(message);
		// Focus is requested directly here, not through requestFocusHack.
		if (goToFirstBadFld)
			field.requestFocus();
		return false;
	}

	/**
	 * As {@link #invalidateFld}, for a formatted field: shows the error and
	 * sets the focus back to the field.
	 *
	 * @return false, for validateData() to return
	 */
	protected boolean invalidateFormattedFld(boolean showMessage,
								 boolean goToFirstBadFld,
								 guiFormattedFld<?> field,
								 String message)
	{
		if (showMessage)
			showMessageBox(message);
		if (goToFirstBadFld)
			field.requestFocus();
		return false;
	}

	protected void showMessageBox(String message)
	{
		showInvalidEntryMessage(this, message);
	}

	protected void requestFocusHack()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				guiDialog.this.requestFocus();
			}
		});
	}

	public static void showInvalidEntryMessage(Component p, String str)
	{
		// The parent may be null, in which case the message box is not tied to any window.
		JOptionPane.showMessageDialog(p, str, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
	}

	public static void main(String[] args)
	{
		// Demonstration only: each doModal blocks until the dialog closes, and the dialog
		// reappears after being disposed.
		guiDialog dlg = new guiDialog((JDialog) null, "hi there", OK);
		dlg.getDialogPane().add(new JButton("Now is the time for all good men to come to the aid of their party."));
		System.out.println(dlg.doModal());
		dlg.doModal();
		dlg.doModal();
		dlg.doModal();
	}

	/**
	 * Cancel button: uses the dialog's shared cancel listener.
	 */
	public static class CancelBtn extends JButton
	{
		private static final long serialVersionUID = 5844836095025038200L;

		public CancelBtn(guiDialog dlg)
		{
			super(Intl.intl("Cancel"));
			d_dlg = dlg;

			// the shared cancel listener sets the status, notifies the
			// registered listeners and hides the dialog.
			addActionListener(d_dlg.d_cancelListener);
		}

		private guiDialog d_dlg;
	}

	/**
	 * OK button: validates the data, then notifies the listeners and
	 * hides the dialog.
	 */
	public static class OkBtn extends JButton
	{
		private static final long serialVersionUID = 6613577892314070488L;

		public OkBtn(guiDialog dlg)
		{
			super(Intl.intl("OK"));
			d_dlg = dlg;
			this.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// A failed validation leaves the dialog open, with the status unchanged
						// and no listener told. On success the status is set before the listeners
						// run, and hiding comes last.
						if (d_dlg.validateData(true, true))
						{
							// forcibly flag each type of
							//  return code
							((guiDialog)d_dlg).d_status = OK;
	
							// as always, generate a call to a registered handler
							d_dlg.fireButtonPressed(guiDialog.OK);
	
							// have the dialog hide itself
							d_dlg.setVisible(false);
						}
					}
				});
		}

		private guiDialog d_dlg;
	}

	/**
	 * Apply button: validates the data, then notifies the listeners
	 * without closing the dialog.
	 */
	public static class ApplyBtn extends JButton
	{
		private static final long serialVersionUID = -6968857708775987036L;

		public ApplyBtn(guiDialog dlg)
		{
			super(Intl.intl("Apply"));
			d_dlg = dlg;
			this.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Apply keeps the dialog open. Closing it afterwards through Cancel,
						// Escape or the close box sets the status back to CANCEL.
						if (d_dlg.validateData(true, true))
						{
							// forcibly flag each type of
							//  return code
							((guiDialog)d_dlg).d_status = APPLY;
	
							// as always, generate a call to a registered handler
							d_dlg.fireButtonPressed(guiDialog.APPLY);
						}
					}
				});
		}

		private guiDialog d_dlg;
	}

	/**
	 * Reset button: notifies the listeners.
	 */
	public static class ResetBtn extends JButton
	{
		private static final long serialVersionUID = 6299199455642133480L;

		public ResetBtn(guiDialog dlg)
		{
			super("Reset");
			d_dlg = dlg;
			// Reset neither validates nor changes the status or the visibility.
			this.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// as always, generate a call to a registered handler
						d_dlg.fireButtonPressed(guiDialog.RESET);
					}
				});
		}

		private guiDialog d_dlg;
	}

	/**
	 * Close button: notifies the listeners and hides the dialog.
	 */
	public static class CloseBtn extends JButton
	{
		private static final long serialVersionUID = 7466172221605359340L;

		public CloseBtn(guiDialog dlg)
		{
			super(Intl.intl("Close"));
			d_dlg = dlg;
			this.addActionListener(new ActionListener()
				{
					// Close skips validation; the status, listener and hide order match the OK
					// button.
					public void actionPerformed(ActionEvent e)
					{
						// forcibly flag each type of
						//  return code
						((guiDialog)d_dlg).d_status = CLOSE;

						// as always, generate a call to a registered handler
						d_dlg.fireButtonPressed(guiDialog.CLOSE);

						// have the dialog hide itself
						d_dlg.setVisible(false);
					}
				});
		}

		private guiDialog d_dlg;
	}

	/**
	 * Help button: notifies the listeners.
	 */
	public static class HelpBtn extends JButton
	{
		private static final long serialVersionUID = 5199882236744880672L;

		public HelpBtn(guiDialog dlg)
		{
			super(Intl.intl("Help"));
			d_dlg = dlg;
			this.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Only the listeners react, since setHelpIDString stores nothing for a
						// help system to use.
						d_dlg.fireButtonPressed(guiDialog.HELP);
					}
			});
		}

		private guiDialog d_dlg;
	}
}
