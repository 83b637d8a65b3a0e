/*
 * A named composite whose children are restricted to IBridgeObj; the no-argument constructor gives
 * it an empty name.
 */
package eltabex.domain.bridge;

import eltabex.domain.Composite;

public class BridgeList extends Composite<IBridgeObj>
{
	public BridgeList()
	{ this(""); }
	
	public BridgeList(String name)
	{ super(name, IBridgeObj.class); }
	
	// =========================================================================
	// Member Data
	// =========================================================================

	private static final long serialVersionUID = -2945554963811910431L;
}
