/*
 * Builds a modal license reminder dialog and decides when to show its renewal form. The
 * constructor picks the message text by Type and fills a day-count progress bar from the
 * LicenseManager. It lays out an icon and link on the left, the text block on the right, and two
 * buttons below. Register runs the caller's Action and then hides the dialog; OK only hides it.
 * checkRenewPrompt checks the remaining days and the roaming state, hides any splash screen, and
 * shows the RENEW form modally.
 */
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import eltabex.Intl;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.SplashScreen;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiURLLabel;

public class LicensePrompt extends guiDialog
{
	private static final long serialVersionUID = 955315227022794786L;

	public static enum Type { PURCHASE, RENEW }

	private JProgressBar progressBar;
	private guiLabel labelImg;
	private guiURLLabel labelLink;
	private guiLabel labelHeader;
	private guiLabel labelWelcome;
	private guiLabel labelDays;
	private guiLabel labelNotice;
	private final LicenseManager d_lm;

	private JButton btnLicense;
	private JButton btnOK;

	/**
	 * Label that turns on text antialiasing before the normal paint; only the bold header uses it.
	 */
	private class SmoothLabel extends guiLabel
	{
		private static final long serialVersionUID = -7640384664587339259L;

		public SmoothLabel(String text)
		{
			super(text);
		}

		@Override
		public void paintComponent(Graphics g)
		{
			((Graphics2D)g).setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
			super.paintComponent(g);
		}
	}

	/**
	 * daysOld is the full length of the progress bar and is also printed at its right end;
	 * prodName is put into the title and the messages, and urlName feeds the link label.
	 */
	public LicensePrompt(JFrame frame, LicenseManager lm, Type type, String prodName, String urlName, int daysOld, Icon icon, final Action action)
	{
		super(frame, String.format(Intl.intl("%s License"), prodName), 0);
		guiPanel contentPane = getDialogPane();
		contentPane.setLayout(new BorderLayout());
		
		String strHeader = Intl.intl("Welcome");
		String strWelcome, strNotice; 

		// Only the welcome text differs between the two types; both branches build the same
		// notice.
		if (type == Type.PURCHASE)
		{
			strWelcome = String.format(Intl.intl("<html>Thank you for evaluating %1$s.<br><br>" +
				"If you have already purchased %1$s, please enter your site<br>" +
				"code using the <b>Register</b> button below.</html>"), prodName);
				strNotice  = String.format(Intl.intl("<html><b>NOTICE:</b>&nbsp;&nbsp;%s will stop functioning when your license expires.</html>"), prodName);
		}
		else
		{
			strWelcome = String.format(Intl.intl("<html>Thank you for using %1$s.<br><br>" +
				"To renew your %1$s license, click the <b>Register</b> button below.</html>"), prodName);
			strNotice  = String.format(Intl.intl("<html><b>NOTICE:</b>&nbsp;&nbsp;%s will stop functioning when your license expires.</html>"), prodName);
		}

		// The remaining day count is read once and used for both the bar value and the "days left"
		// caption, so the two always agree.
		int days = lm.getDaysRemaining();

		d_lm = lm;
		labelHeader = new SmoothLabel(strHeader);
		labelHeader.setFont(labelHeader.getFont().deriveFont(Font.BOLD, 18));
		btnLicense = new JButton(Intl.intl("Register"));
		labelWelcome = new guiLabel(strWelcome);
		labelNotice = new guiLabel(strNotice);
		btnLicense.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The caller's Action runs before the dialog hides, so it runs while the dialog is
				// still visible.
				action.actionPerformed(e);
				LicensePrompt.this.setVisible(false);
			}
		});
		labelImg = new guiLabel(icon);
		labelLink = new guiURLLabel(urlName);
		labelLink.setHorizontalAlignment(SwingConstants.CENTER);
		progressBar = new JProgressBar(0, daysOld);
		// The bar fills with elapsed days rather than remaining ones; for example, daysOld 30 and
		// days 12 give a value of 18, so the bar is 60% full and the caption reads "12 days left".
		progressBar.setValue(daysOld - days);
		progressBar.setStringPainted(false);
		progressBar.setForeground(Color.BLUE);

		btnOK = new JButton(Intl.intl("OK"));
		// This copies the Register button's preferred size so both buttons match, so btnLicense
		// must be built first.
		btnOK.setPreferredSize(btnLicense.getPreferredSize());
		btnOK.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				LicensePrompt.this.setVisible(false);
			}
		});

		guiPanel guiImageLabel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(guiImageLabel, labelImg,  0, 0, 1, 1, 0, 0, 12, GridBagConstraints.NONE, 0, 1.0, 0.0);
		GridBagUtil.add(guiImageLabel, labelLink, 0, 1, 1, 1, 0, 0, 12, GridBagConstraints.NONE, GridBagConstraints.HORIZONTAL, 1.0, 0.0);

		guiLabel labelProgress = new guiLabel(String.valueOf(days) + " days left");
		labelProgress.setHorizontalAlignment(SwingConstants.CENTER);
		guiPanel guiProgressPanel = new guiPanel(new GridBagLayout());
		// The row above the bar shows 0 on the left, the remaining days centred, and daysOld on
		// the right; only the middle cell takes the extra width.
		GridBagUtil.add(guiProgressPanel, new guiLabel(String.valueOf(0)), 0, 0, 1, 1, 0, 0, 0, 0);
		GridBagUtil.add(guiProgressPanel, labelProgress, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
		GridBagUtil.add(guiProgressPanel, new guiLabel(String.valueOf(daysOld)), 2, 0, 1, 1, 0, 0, 0, 0);

		guiPanel guiTextPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(guiTextPanel, labelHeader, 0, 0, 1, 1, 0, 0, 12, 0, 0, 0, 0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(guiTextPanel, labelWelcome, 0, 1, 1, 1, 0, 0, 12, 0, 0, 0, 0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(guiTextPanel, labelNotice,  0, 2, 1, 1, 0, 0, 12, 0, 0, 0, 0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(guiTextPanel, guiProgressPanel, 0, 3, 1, 1, 0, 0, 2, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.SOUTH);
		GridBagUtil.add(guiTextPanel, progressBar,      0, 4, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);
		GridBagUtil.addGlue(guiTextPanel);

		setButtons(new JButton[] { btnLicense, btnOK });
		guiPanel pDialog = new guiPanel(new GridBagLayout());
		// The image column keeps its natural size, and the text column gets all the horizontal
		// weight.
		GridBagUtil.add(pDialog, guiImageLabel, 0, 0, 1, 1, 0, 0, 0, 18, GridBagConstraints.NONE, 0, 0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(pDialog, guiTextPanel,  1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		Box content = new Box(BoxLayout.Y_AXIS);
		content.add(pDialog);
		content.add(new JSeparator(SwingConstants.HORIZONTAL));
		contentPane.add(content, BorderLayout.CENTER);
	}

	/**
	 * maxDays is both the display threshold and the bar length passed to the constructor.
	 */
	public static void checkRenewPrompt(JFrame frame, LicenseManager lm, String prodName, String url, Icon icon, Action action, int maxDays, SplashScreen ss)
	{
		boolean showBox = false;

		assert(lm.isAuthorized());

		int days = lm.getDaysRemaining();
		// showBox is still false here, so this test always passes. With maxDays 30, a count of 30
		// shows the dialog, 31 does not, and 0 does not. A negative count is not equal to 0, so it
		// also shows the dialog.
		if (!showBox)
			showBox = (days <= maxDays) && (days != 0);
		// Roaming licenses never get the prompt, whatever their day count.
		if (showBox && !lm.isRoaming())
		{
			// The splash screen is hidden only when the dialog is about to appear and a splash
			// screen was passed in.
			if ( ss!=null )
				ss.hideSplash();

			assert(lm.isAuthorized());
			new LicensePrompt(frame, lm, LicensePrompt.Type.RENEW, prodName, url, maxDays, icon, action).doModal();
		}
	}
}
