package eltabex.mv.tools.popupmenu;

import eltabex.gui.MenuBuilder;
import eltabex.mv.tools.IPyroTool;

/**
 * Adds a tool's items to the popup menu of the model view (such as the
 * choice of the constraint of the points it picks).
 */
public interface IPopupMenuBuilder {
	/**
	 * The items act on the tool passed in, such as setting its constraint generator.
	 */
	void buildMenu(IPyroTool tool, MenuBuilder menu);
}
