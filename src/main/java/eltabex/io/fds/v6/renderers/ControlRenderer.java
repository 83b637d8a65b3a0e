package eltabex.io.fds.v6.renderers;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Renders the named controls ({@link ControlBridge}) as CTRL records: the operation driving the
 * control's input is written as the record's FUNCTION_TYPE, INPUT_ID, LATCH, INITIAL_STATE, ...
 * (see {@link PinConnectionRenderer#fillControl}), the unnamed controls among its inputs as CTRL
 * records of their own. Also writes, for the other renderers, CTRL records of unnamed controls.
 */
public class ControlRenderer extends AFDS6Renderer
{
	private final FDSNameMap d_nameMap;
	private final PinConnectionRenderer d_pinConns;

	public ControlRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
	{
		d_nameMap = nameMap;
		d_pinConns = pinConns;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{ types.add(ControlBridge.class); }

	/**
	 * Takes the controls' names as the IDs of their records before any record is written: the
	 * IDs made up for other records are others.
	 */
	@Override
	public void fillSingletonRecords(SingletonRecords singletons, Collection<? extends IPyroObject> objs)
	{
		// Names are reserved before any record is rendered so that no ID made up for another
		// record takes one; each control is also registered with the pin connections.
		for(IPyroObject obj : objs)
		{
			if(obj instanceof ControlBridge)
			{
				d_nameMap.generateName(PinConnectionRenderer.ID_SPACE, ((ControlBridge)obj).getName());
				d_pinConns.addControl((ControlBridge)obj);
			}
		}
	}

	@Override
	protected boolean render(IFDSRecordRenderer recRend, IPyroObject pyroObj)
	{
		ControlBridge bridge = (ControlBridge)pyroObj;

		FDSRenderRecord rec = FDS6Const.newRenderRecord("CTRL");
		rec.setValue("ID", bridge.getName());

		Collection<IOutPin> input = bridge.getInputPin().getConnections();
		// Only the first connection of the input pin drives the control; an unconnected input
		// passes null.
		d_pinConns.fillControl(recRend, rec, input.isEmpty() ? null : input.iterator().next(), bridge);

		// Custom parameters are added after the fields the operation fills.
		renderCustomFDSProps(rec, bridge);
		recRend.render(rec, bridge);
		return true;
	}

	/**
	 * Writes a CTRL record (the first time) whose state follows the output of an unnamed control.
	 *
	 * @param baseName what the record's ID is made from
	 * @param owner the object the record is written for
	 * @return the record's ID
	 */
	public String renderControl(IFDSRecordRenderer recRend, String baseName, IOutPin pin, IPyroObject owner)
	{ return d_pinConns.getControlID(recRend, pin, owner, baseName); }
}
