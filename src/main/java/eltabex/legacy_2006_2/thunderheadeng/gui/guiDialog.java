/*
 * Base dialog with a content pane above a right-aligned row of standard buttons chosen by bit
 * flags. init builds the panels, routes Escape and window closing to one cancel handler, and
 * creates the requested buttons; subclasses fill getDialogPane. doModal shows the dialog, blocks
 * until it is hidden, and returns d_status. beginShowing resets d_status to CANCEL, and the OK,
 * Apply, Close and Cancel handlers set it before notifying DlgListeners. OK and Apply run
 * validateData first. OK, Close and Cancel hide the dialog, which also disposes it by default.
 */
package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class guiDialog extends javax.swing.JDialog implements Modifiable {
    private static final long serialVersionUID = -9121253956771601671L;

    /**
     * Each flag is a distinct bit, so flags can be OR-ed into options and also serve as d_status
     * values and getButton IDs.
     */
    public static final int OK = 0x01;

    public static final int APPLY = 0x02;

    public static final int RESET = 0x04;

    public static final int CANCEL = 0x08;

    public static final int CLOSE = 0x10;

    public static final int HELP = 0x20;
	
    private JPanel d_btnPanel;

    private guiPanel d_dialogPane;

    /**
     * Reset to CANCEL on every show, so it holds the outcome of the latest show only.
     */
    protected int d_status;

    private java.awt.Window d_owner = null;

    /**
     * Holds DlgListener objects, notified in the order they were added.
     */
    private java.util.Vector d_listeners = new java.util.Vector();

    private JButton d_helpButton;

    private JButton d_okButton;

    private JButton d_cancelButton;

    private JButton d_closeButton;

    private JButton d_resetButton;

    private JButton d_applyButton;

    protected CancelListener d_cancelListener;

    private boolean d_minimumSizeEnabled = false;

    private boolean d_disposeAfterModal = true;

    public guiDialog(final javax.swing.JFrame parent) {
        this(parent, "");
    }

    public guiDialog(final javax.swing.JFrame parent, final String title) {
        this(parent, title, 0);
    }

    public guiDialog(final javax.swing.JDialog parent, final String title,
            final int options) {
        super(parent, title);

        init(parent, options);
    }

    public guiDialog(final javax.swing.JFrame parent, final String title,
            final int options) {
        super(parent, title);

        init(parent, options);
    }

    private void init(final java.awt.Window parent, final int options) {
        d_owner = parent;

        // Dialogs start modal and fixed-size; doModeless turns modality off for that show.
        setResizable(false);
        setModal(true);

        // Create the button panel.
        JPanel btnPanel = new JPanel(new java.awt.FlowLayout(
                java.awt.FlowLayout.RIGHT, 0, 0));
        // The inner grid gives every button the same width with 5-pixel gaps. The outer
        // right-aligned FlowLayout keeps the row at its preferred size.
        d_btnPanel = new JPanel(new java.awt.GridLayout(1, 0, 5, 5));
        btnPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 11, 11));
        btnPanel.add(d_btnPanel);

        d_dialogPane = new guiPanel(new java.awt.BorderLayout());
        d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));
        getContentPane().add(d_dialogPane, java.awt.BorderLayout.CENTER);
        getContentPane().add(btnPanel, java.awt.BorderLayout.SOUTH);

        // Create the listener that handles Escape and window closing.
        d_cancelListener = new CancelListener();

        // Attach listeners to the dialog.
        getRootPane().registerKeyboardAction(d_cancelListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(d_cancelListener);

        // APPLY is checked before OK, so when both are requested OK ends up as the default button.
        // Buttons appear in the order Apply, OK, Reset, Cancel, Close, Help.
        if ((options & APPLY) != 0) {
            d_applyButton = new ApplyBtn(this);
            addButton(d_applyButton);
            getRootPane().setDefaultButton(d_applyButton);
        }

        if ((options & OK) != 0) {
            d_okButton = new OkBtn(this);
            addButton(d_okButton);
            getRootPane().setDefaultButton(d_okButton);
        }

        if ((options & RESET) != 0) {
            d_resetButton = new ResetBtn(this);
            addButton(d_resetButton);
        }

        if ((options & CANCEL) != 0) {
            // CancelBtn attaches d_cancelListener in its constructor, so that listener must be
            // created earlier in init.
            d_cancelButton = new CancelBtn(this);
            addButton(d_cancelButton);
        }

        if ((options & CLOSE) != 0) {
            d_closeButton = new CloseBtn(this);
            addButton(d_closeButton);
        }

        if ((options & HELP) != 0) {
            d_helpButton = new HelpBtn(this);
            addButton(d_helpButton);
        }

        // A zero size makes beginShowing pack the dialog on its first show.
        setSize(0, 0);
    }

    /**
     * Expects a single flag; a combined value such as OK | CANCEL gives null, as does a button
     * that was not requested.
     */
    public JButton getButton(int iID) {
        switch (iID) {
        case OK:
            return d_okButton;

        case APPLY:
            return d_applyButton;

        case RESET:
            return d_resetButton;

        case CANCEL:
            return d_cancelButton;

        case CLOSE:
            return d_closeButton;

        case HELP:
            return d_helpButton;

        default:
            // Could not identify passed button ID.
            return null;
        }
    }

    public void setButtons(final JComponent[] buttons) {
        // Only the panel contents change; the button fields and getButton still refer to the
        // buttons made in init.
        d_btnPanel.removeAll();
        for (int iIndex = 0; iIndex < buttons.length; iIndex++) {
            addButton(buttons[iIndex]);
        }
    }

    public void addButton(final JComponent component) {
        // The preferred size of a throwaway "Cancel" button is the minimum width, so short labels
        // like "OK" match it; wider components keep their own size.
        JButton dummyBtn = new JButton("Cancel");
        Dimension preferred = dummyBtn.getPreferredSize();
        if (component.getPreferredSize().getWidth() < preferred.width)
            component.setPreferredSize(preferred);

        d_btnPanel.add(component);
    }

    public guiPanel getDialogPane() {
        return d_dialogPane;
    }

    public void setHelpIDString(final String sHelpID) {
    }

    /**
     * Centres on the owner, pushing back by any overlap with the screen's right or bottom edge,
     * then clamps at 0. For example, an owner at (100,100) sized 800x600 has its centre at
     * (500,400), so a 300x200 dialog goes to (350,300).
     */
    public void center() {
        java.awt.Dimension dlgSize = getSize();

        // Uses the dialog's current size, so beginShowing calls this only after packing or
        // restoring the size.
        if (d_owner == null) {
            // No owner window provided.  Center within screen.

            java.awt.Dimension desktopSize = java.awt.Toolkit
                    .getDefaultToolkit().getScreenSize();
            java.awt.Point desktopLocation = new java.awt.Point(0, 0);

            setLocation(desktopLocation.x + desktopSize.width / 2 - dlgSize.width
                    / 2, desktopLocation.y + desktopSize.height / 2
                    - dlgSize.height / 2);
        } else {
            // Owner exists.  Center relative to owner.

            java.awt.Dimension ownerSize = d_owner.getSize();
            java.awt.Point ownerLocation = d_owner.getLocation();

            int iDestCenterX = ownerLocation.x + ownerSize.width / 2;
            int iDestCenterY = ownerLocation.y + ownerSize.height / 2;

            java.awt.Dimension desktopSize = java.awt.Toolkit
                    .getDefaultToolkit().getScreenSize();

            int iOverlapRight = iDestCenterX + dlgSize.width / 2
                    - desktopSize.width;
            int iOverlapBottom = iDestCenterY + dlgSize.height / 2
                    - desktopSize.height;

            int iDestX = Math.min(iDestCenterX - dlgSize.width / 2,
                    iDestCenterX - dlgSize.width / 2 - iOverlapRight);
            int iDestY = Math.min(iDestCenterY - dlgSize.height / 2,
                    iDestCenterY - dlgSize.height / 2 - iOverlapBottom);

            // Apply limit:  can't move above or to left of upper-left
            // corner of desktop.
            setLocation(Math.max(0, iDestX), Math.max(0, iDestY));
        }
    }

    private void beginShowing() {
        d_status = CANCEL;

        java.awt.Dimension oldSize;
        oldSize = getSize();

        // Packs when no size is set yet, and always when minimum sizing is on, so getPreferredSize
        // reflects the contents before becoming the minimum.
        if ((oldSize.width == 0 || oldSize.height == 0 || d_minimumSizeEnabled))
            pack();

        if (d_minimumSizeEnabled)
            setMinimumSize(getPreferredSize());

        // Restore the previously set size if there was one.
        if (oldSize.width != 0 && oldSize.height != 0)
            setSize(oldSize);

        center();

        // Show the dialog.
        setVisible(true);
    }

    public boolean doModeless() {
        // A dialog that is already visible is left alone, and false is returned.
        if (isVisible()) {
            return false;
        }

        setModal(false);
        beginShowing();
        return true;
    }

    /**
     * On a modal dialog setVisible(true) blocks until the dialog is hidden, so the d_status read
     * afterwards is the outcome set by a button or the cancel handler.
     */
    public int doModal() {
        setModal(true);
        beginShowing();
        return d_status;
    }

    /**
     * Specify whether or not the dialog should be disposed after being shown
     * modally. If are planning to access dialog data after doModal() has
     * returned then setDisposeAfterModal(false) should be called before
     * doModal(). By default the dialog is disposed after a modal usage.
     */
    public void setDisposeAfterModal(final boolean dispose) {
        d_disposeAfterModal = dispose;
    }

    public void setMinimumSizeEnabled(final boolean enabled) {
        if (enabled)
            enableEvents(101L);
        else
            disableEvents(101L);

        d_minimumSizeEnabled = enabled;
    }

    protected void processComponentEvent(final ComponentEvent e) {
        super.processComponentEvent(e);

        // Every component event grows the size back up to getMinimumSize, enforcing the minimum
        // set in beginShowing.
        java.awt.Dimension newSize = getSize();
        java.awt.Dimension minSize = getMinimumSize();

        // Check for minimum x/y sizes.
        if (newSize.width < minSize.width)
            newSize.width = minSize.width;
        if (newSize.height < minSize.height)
            newSize.height = minSize.height;

        setSize(newSize);
    }

    /**
     * Returns the value of custom data member d_status. d_status is set when
     * the dialog is shown modally based on which button is clicked.
     */
    public int getStatus() {
        return d_status;
    }

    public boolean validateData() {
        return d_dialogPane.validateData();
    }

    public boolean isModified() {
        return d_dialogPane.isModified();
    }

    public void setModified(final boolean flag) {
        d_dialogPane.setModified(flag);
    }

    public void addDlgListener(final DlgListener listener) {
        d_listeners.add(listener);
    }

    public void removeDlgListener(final DlgListener listener) {
        d_listeners.remove(listener);
    }

    /**
     * A status that is not one of the six flags notifies no listener.
     */
    protected void fireButtonPressed(final int iStatus) {
        for (int iIndex = 0; iIndex < d_listeners.size(); ++iIndex) {
            DlgListener listener = (DlgListener) d_listeners.get(iIndex);
            switch (iStatus) {
            case OK:
                listener.okPressed();
                break;

            case APPLY:
                listener.applyPressed();
                break;

            case RESET:
                listener.resetPressed();
                break;

            case CANCEL:
                listener.cancelPressed();
                break;

            case CLOSE:
                listener.closePressed();
                break;

            case HELP:
                listener.helpPressed();
                break;
            }
        }
    }

    public void setVisible(final boolean visible) {
        super.setVisible(visible);

        // Modeless hides dispose too, not only hides after doModal.
        if (!visible) {
            if (d_disposeAfterModal) {
                dispose();
            }
        }
    }

    protected void showMessageBox(final String sMessage) {
        showInvalidEntryMessage(this, sMessage);
    }

    public static void showInvalidEntryMessage(final java.awt.Component comp,
            final String message) {
        javax.swing.JOptionPane.showMessageDialog(comp, message,
                "Invalid Entry", javax.swing.JOptionPane.WARNING_MESSAGE);
    }

    protected void requestFocusHack() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                guiDialog.this.requestFocus();
            }
        });
    }

    public static class HelpBtn extends JButton {
        private static final long serialVersionUID = 208177938893573209L;
        private guiDialog d_dlg;

        public HelpBtn(final guiDialog dlg) {
            super("Help");
            d_dlg = dlg;

            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    d_dlg.fireButtonPressed(HELP);
                }
            });
        }
    }

    public static class CloseBtn extends JButton {
        private static final long serialVersionUID = -5503470940940567407L;
        private guiDialog d_dlg;

        public CloseBtn(final guiDialog dlg) {
            super("Close");
            d_dlg = dlg;

            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Set status to "close", notify listeners, and close dialog.
                    d_dlg.d_status = CLOSE;
                    // Status is set before listeners run so they can read it through getStatus,
                    // and hiding comes last.
                    d_dlg.fireButtonPressed(CLOSE);
                    d_dlg.setVisible(false);
                }
            });
        }
    }

    public static class CancelBtn extends JButton {
        private static final long serialVersionUID = -2693966101802036331L;
        private guiDialog d_dlg;

        public CancelBtn(final guiDialog dlg) {
            super("Cancel");
            d_dlg = dlg;

            addActionListener(d_dlg.d_cancelListener);
        }
    }

    public static class ResetBtn extends JButton {
        private static final long serialVersionUID = -1747371388125153307L;
        private guiDialog d_dlg;

        public ResetBtn(final guiDialog dlg) {
            super("Reset");
            d_dlg = dlg;

            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Notify listeners.
                    d_dlg.fireButtonPressed(RESET);
                }
            });
        }
    }

    public static class ApplyBtn extends JButton {
        private static final long serialVersionUID = 8450936287931651030L;

        private guiDialog d_dlg;

        public ApplyBtn(final guiDialog dlg) {
            super("Apply");
            d_dlg = dlg;

            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Failed validation leaves d_status unchanged. Apply never hides the dialog,
                    // even on success.
                    if (!d_dlg.validateData()) {
                        // Data validation failed.  Do nothing.
                        return;
                    }

                    // Set status and notify listeners.
                    d_dlg.d_status = APPLY;
                    d_dlg.fireButtonPressed(APPLY);
                }
            });
        }
    }

    public static class OkBtn extends JButton {
        private static final long serialVersionUID = -1186375968506063135L;

        private guiDialog d_dlg;

        public OkBtn(final guiDialog dlg) {
            super("OK");
            d_dlg = dlg;

            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Failed validation keeps the dialog open with d_status unchanged.
                    if (!d_dlg.validateData()) {
                        // Data validation failed.  Do nothing.
                        return;
                    }

                    // Set status, notify listeners, and close dialog.
                    d_dlg.d_status = OK;
                    d_dlg.fireButtonPressed(OK);
                    d_dlg.setVisible(false);
                }
            });
        }
    }

    /**
     * One instance serves Escape, the window close box and the Cancel button, so all three set
     * CANCEL, notify listeners and hide.
     */
    private class CancelListener extends WindowAdapter implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            cancel();
        }

        public void windowClosing(WindowEvent e) {
            cancel();
        }

        private void cancel() {
            // Set status, notify listeners, and close dialog.
            d_status = CANCEL;
            fireButtonPressed(CANCEL);
            setVisible(false);
        }
    }
}
