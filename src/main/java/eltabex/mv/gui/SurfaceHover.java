/*
 * Hover window that shows a bold title and, on request, a row describing a Surface and a row
 * naming a Color with a swatch. Each call to update rebuilds the window's contents from scratch,
 * resizes the window and shows it. It hides the window instead when neither row is wanted.
 */
package eltabex.mv.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.treeview.PyroTreeCellRenderer;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HoverWindow;
import thunderheadeng.gui.guiLabel;

public class SurfaceHover extends HoverWindow
{
	private static final long 		serialVersionUID = 6893727412437978513L;
	private Map<Color, String>				d_colorNames;

	//--------------------------------------------------------------------------
	
	public SurfaceHover(Component anc)
	{
		// The owner is the window that contains the anchor component, as found by SwingUtilities.
		this(SwingUtilities.getWindowAncestor(anc), anc);
	}

	public SurfaceHover(Window wndOwner, Component anc)
	{
		super(wndOwner, anc);
	}

	//--------------------------------------------------------------------------
	
	private Map<Color, String> mapColorNames(Object... avp)
	{
		assert (avp.length % 2)==0;
		
		Map<Color, String> mp= new HashMap<Color, String>();
		
		for (int i= 0; i < avp.length;)
		{
			Object oKey= (Object)avp[i++];
			String sVal= (String)avp[i++];
			
			mp.put((Color)oKey, sVal);
		}
		
		return mp;
	}

	//--------------------------------------------------------------------------
	
	public void update(String sTitle, boolean bShowSurface, Surface sf, boolean bShowColor, Color clr)
	{
		// With nothing to show, the window is hidden and its previous contents are left in place.
		if (!bShowSurface && !bShowColor)
		{
			setVisible(false);
			return;
		}

		// Clearing first keeps rows from earlier calls from stacking up, since each call adds its
		// rows anew.
		getContentPane().removeAll();
		
		GridBagHelper helper= new GridBagHelper(getContentPane());
		helper.d_rowSpace= 2;

		// The title is wrapped in HTML so that the label renders it in bold.
		helper.addRow(new Object[] { "<html><b>"+sTitle+"</b></html>", 0 });
		helper.indent();
		
		if (bShowSurface)
		{
			guiLabel lblSurf= new guiLabel();
			// The surface label is styled by the same decorateLabel helper that the tree cell
			// renderer uses.
			PyroTreeCellRenderer.decorateLabel(EltaBex.getApp().getMediator(), lblSurf, sf);
			helper.addRow(new Object[] { Intl.intl("Surface:"), lblSurf, 0 });
		}
		
		if (bShowColor)
		{
			String sColor= ColorUtil.format(clr);
			guiLabel lblColor= new guiLabel(sColor);
			// A null colour still gets a text row, just without the 16x16 swatch icon.
			if (clr!=null) 
			{
				lblColor.setIcon(new ColorIcon(clr, 16, 16, 3));
			}
			helper.addRow(new Object[] { Intl.intl("Color:"), lblColor, 0 });
		}

		// pack runs after finalizeRows, so the window is sized to the rebuilt rows before it is
		// shown.
		helper.finalizeRows();
		pack();

		setVisible(true);

		repaint();
	}
}
