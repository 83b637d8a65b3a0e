/*
 * A push button with a drop-down arrow drawn at its right end. Clicks left of the arrow area fire
 * the normal action, while clicks in it toggle an attached popup menu. processMouseEvent records
 * the click point while the superclass dispatches the event, so fireActionPerformed can tell which
 * part was hit. Painting draws the ordinary button first, then the arrow, and a vertical separator
 * while the pointer hovers. The preferred size adds the separator and arrow widths to the plain
 * button width, minus the same 3-pixel overlaps the painting uses.
 */
package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

public class SplitButton extends JButton {
	private static final long serialVersionUID = -8868284652560095900L;
	
	private JPopupMenu dropDownMenu;
	private int d_orient;
	/**
	 * Set by the enter/exit listener and read by paintComponent, which draws the separator only
	 * while this is true.
	 */
	private boolean d_mouseInside = false;
	/**
	 * Non-null only while processMouseEvent runs. An action fired at any other time, such as from
	 * the keyboard, sees null and is treated as a click on the main part.
	 */
	private Point d_mouseEvtLoc = null;
	
	public SplitButton() {
		this(" ");
	}
	
	public SplitButton(String text) {
		this(text, SwingConstants.SOUTH);
	}
	
	public SplitButton(String text, int arrowOrient) {
		super(text);
		this.d_orient = arrowOrient;
		setHorizontalAlignment(SwingConstants.LEFT);
		
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				d_mouseInside = true;
				repaint();
			}
			
			public void mouseExited(MouseEvent e) {
				d_mouseInside = false;
				repaint();
			}
		});
	}
	
	public void setArrowOrient(int d_orient) {
		this.d_orient = d_orient;
	}
	
	public int getArrowOrient() {
		return this.d_orient;
	}
	
	public void setMenu(JPopupMenu menu) {
		this.dropDownMenu = menu;
	}
	
	public JPopupMenu getMenu() {
		return this.dropDownMenu;
	}
	
	//***************************** Event Methods ******************************
	protected void processMouseEvent(MouseEvent e) {
		d_mouseEvtLoc = e.getPoint();
		super.processMouseEvent(e);
		d_mouseEvtLoc = null;
	}
	
	protected void fireActionPerformed(ActionEvent e) {
		// A click past the main part toggles the menu instead of notifying action listeners. With
		// no menu set, such a click does nothing.
		if(isOverDropdownBtn(d_mouseEvtLoc)) {
			if(dropDownMenu == null) return;
			
			if(!dropDownMenu.isVisible()) {
				int x = 0;
				// Shows the menu just under the button, at its left edge.
				int y = getPreferredSize().height;
				dropDownMenu.show(this, x, y);
			} else {
				dropDownMenu.setVisible(false);
			}
			
			return;
		}
		
		super.fireActionPerformed(e);
	}
	
	private boolean isOverDropdownBtn(Point loc) {
		if(d_mouseEvtLoc == null) return false;
		
		Dimension actionBtnSize = getActionPreferredSize();
		// The dropdown area starts 3 pixels before the plain button width. With a plain width of
		// 60, an x of 58 or more hits the arrow.
		return loc.x > actionBtnSize.width - 3;
	}
	
	public void addActionListener(ActionListener listener) {
		super.addActionListener(listener);
	}
	
	//************************** Painting Methods ******************************
	private static class CustomArrow extends BasicArrowButton {
		private static final long serialVersionUID = 4360551273472906899L;

		public CustomArrow(int direction) {
			super(direction);
		}

		@Override
		public void paintComponent(Graphics g) {
			// The extra 2 pixels shift the arrow's centre to the right. For a 16x24 size, width
			// becomes 18 and the size is min((24-4)/3, (18-4)/3) = min(6, 4) = 4, giving a 4-pixel
			// triangle at (7, 10).
			int width = getSize().width + 2;
			int height = getSize().height;
			
			int minSize = Math.min((height-4)/3,(width - 4)/3);
			int arrowSize = Math.max(minSize, 2);
			int arrowX = (width - arrowSize) / 2;
			int arrowY = (height - arrowSize) / 2;
			paintTriangle(g, arrowX, arrowY, arrowSize, direction, isEnabled());
		}
	}
	
	private static class CustomSep extends JSeparator {
		private static final long serialVersionUID = -3599408847522726590L;

		public CustomSep() {
			super(SwingConstants.VERTICAL);		
		}
		
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
		}
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// Works on a copy so the translations below don't move the caller's Graphics. The copy is
		// disposed at the end.
		var gClone = g.create();
		super.paintComponent(gClone);

		var actionBtnSize = getActionPreferredSize();		
		gClone.translate(actionBtnSize.width - 3, 0);
		
		var separator = new CustomSep();
		var sepPrefSize = separator.getPreferredSize();
		// The arrow starts at plain width minus 3 plus separator width minus 3. This is the same
		// 6-pixel overlap that getPreferredSize subtracts.
		gClone.translate(sepPrefSize.width - 3, 0);
		
		var arrowBtn = new CustomArrow(d_orient);
		arrowBtn.setEnabled(isEnabled());
		arrowBtn.setSize(new Dimension(arrowBtn.getPreferredSize().width, getSize().height));
		arrowBtn.paintComponent(gClone);
		
		if(d_mouseInside) {
			// Steps back to the separator's position, which sits 3 pixels before the end of the
			// main part.
			gClone.translate(-(sepPrefSize.width - 3), 0);
			
			int height = getSize().height - getInsets().top - getInsets().bottom;
			separator.setSize(new Dimension(sepPrefSize.width, height + 1));
			separator.setEnabled(isEnabled());
			
			int y = getInsets().top - 1;
			gClone.translate(0, y);
			separator.paintComponent(gClone);
			gClone.translate(0, -y);			
		}
		
		gClone.dispose();
	}
	
	//**************************** Sizing Methods ******************************
	private Dimension getActionPreferredSize() {
		// The superclass size covers only the text and icon, because getPreferredSize here is
		// overridden to add the arrow.
		return super.getPreferredSize();
	}
	
	public Dimension getPreferredSize() {
		var actionBtnDim = getActionPreferredSize();
		var separator = new JSeparator(SwingConstants.VERTICAL);
		var separatorDim = separator.getPreferredSize();
		
		var arrow = new BasicArrowButton(d_orient);
		var arrowDim = arrow.getPreferredSize();
		
		// For example, a plain width of 60, a separator of 2 and an arrow of 16 give 60 + 2 + 16 -
		// 6 = 72.
		int sumWidth = actionBtnDim.width + separatorDim.width + arrowDim.width - 6;
		int sumHeight = actionBtnDim.height;
		
		return new Dimension(sumWidth, sumHeight);
	}
	
	public Dimension getMinimumSize() {
		// Unless a size was set explicitly, the minimum and maximum equal the preferred size, so
		// layouts neither squeeze nor stretch the button.
		if(isMinimumSizeSet())
			return super.getMinimumSize();
		
		return getPreferredSize();
	}
	
	public Dimension getMaximumSize() {
		if(isMaximumSizeSet())
			return super.getMaximumSize();
		
		return getPreferredSize();
	}
}
