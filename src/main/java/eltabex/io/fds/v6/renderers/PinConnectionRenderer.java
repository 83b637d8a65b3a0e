package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.AtLeastOp;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.KillCtrl;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.MathOp;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OnlyOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.PidCtrl;
import eltabex.domain.controls.RestartCtrl;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IdentityHashSet;

/**
 * Writes the signal connections of the objects: how a renderer gives the DEVC_ID or CTRL_ID
 * of what drives an object's input. A renderer fills the record of an object, marks the input
 * ({@link #markForInputRetrieval}), then has the record written ({@link #renderConnections}):
 * the input's source is named in the record, a device by DEVC_ID, a named control
 * ({@link ControlBridge}) by CTRL_ID; the unnamed controls in between (an AND, a NOT of a
 * device, ...) are written as CTRL records of their own, with IDs made up from the object's name,
 * before the record.
 * <p>
 * It also fills the CTRL records of the named controls for the {@link ControlRenderer}, writes
 * those of the named controls no renderer writes (made while the file is written, as when
 * obstructions are cut by holes), and the DEVC of the simulation time when a control takes the
 * clock. DEVC and CTRL IDs share one name space (an INPUT_ID names either): the renderers of
 * devices and controls reserve theirs before any record is written.
 */
public class PinConnectionRenderer extends AFDS6Renderer
{
	/** The name space of the IDs of DEVC and CTRL records in the file's name map. */
	static final String ID_SPACE = "DEVC";

	private final FDSNameMap d_nameMap;

	/** The records marked, waiting to be written. */
	private final List<Mark> d_marks = new ArrayList<Mark>();

	/** The IDs of outputs that are not their source's name (a measurement of a device with several). */
	private final Map<IOutPin, String> d_outputIDs = new IdentityHashMap<IOutPin, String>();

	/** The CTRL records written for outputs of unnamed controls. */
	private final Map<IOutPin, String> d_controlIDs = new IdentityHashMap<IOutPin, String>();

	/** The named controls whose records are written: by the control renderer, or here. */
	private final Set<ControlBridge> d_controls = new IdentityHashSet<ControlBridge>();

	/** The ID of the DEVC of the simulation time, once written. */
	private String d_clockID;

	/** A record whose input is to be named. */
	private static class Mark
	{
		Mark(IInPin pin, FDSRenderRecord rec, String ctrlParam, String devcParam)
		{
			this.pin = pin;
			this.rec = rec;
			this.ctrlParam = ctrlParam;
			this.devcParam = devcParam;
		}

		final IInPin pin;
		final FDSRenderRecord rec;
		final String ctrlParam;
		final String devcParam;
	}

	public PinConnectionRenderer(FDSNameMap nameMap)
	{ d_nameMap = nameMap; }

	/** It writes the records of the objects of the other renderers: no objects of its own. */
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{ }

	//
	// The inputs of objects
	//

	/**
	 * Marks the record's input: when the record is written ({@link #renderConnections}), its
	 * source is named in the parameter of its kind.
	 *
	 * @param ctrlParam the parameter naming a control (CTRL_ID), or null when the record names
	 *        none: a device is then named by devcParam
	 * @param devcParam the parameter naming a device (DEVC_ID), or null when the record names
	 *        none: a device is then named through a control of its own
	 */
	public void markForInputRetrieval(IInPin pin, FDSRenderRecord rec, String ctrlParam, String devcParam)
	{ d_marks.add(new Mark(pin, rec, ctrlParam, devcParam)); }

	/**
	 * Writes the records marked, for the object, each naming its input's source (and written
	 * after the CTRL records of the unnamed controls in between).
	 */
	public void renderConnections(IFDSRecordRenderer out, IPyroObject obj)
	{
		// Copied and cleared before any record is written, so marks added while this loop renders
		// land in d_marks for a later call and do not change the list being iterated.
		List<Mark> marks = new ArrayList<Mark>(d_marks);
		d_marks.clear();

		for(Mark mark : marks)
		{
			IOutPin pin = getDrivingPin(mark.pin);
			if(pin != null)
			{
				// Made-up CTRL IDs start from the object's name, or from the record type (e.g.
				// "DEVC") when the object has none.
				String base = obj instanceof INamed ? ((INamed)obj).getName() : mark.rec.getType();
				ISignalSource src = pin.getAttachedSource();
				// A control that is also a model object has a record of its own, so its ID can be
				// named directly.
				boolean namedCtrl = src instanceof IControl && src instanceof IPyroObject;
				// A device's number output is not a state, so it is not named by DEVC_ID; it falls
				// through to a CTRL that carries its value.
				boolean devc = src instanceof IDevice && !(pin instanceof IDoubleOutPin);

				// Order matters: a named control, then a device, then an unnamed CTRL. When none
				// fits, the input stays unnamed.
				if(namedCtrl && mark.ctrlParam != null)
					mark.rec.setValue(mark.ctrlParam, getOutputID(out, pin, obj, base));
				else if(devc && mark.devcParam != null)
					mark.rec.setValue(mark.devcParam, getOutputID(out, pin, obj, base));
				else if(mark.ctrlParam != null)
					mark.rec.setValue(mark.ctrlParam, getControlID(out, pin, obj, base));
			}
			// Written even without a driving pin, and always after any CTRL records the branches
			// above wrote.
			out.render(mark.rec, obj);
		}
	}

	/**
	 * The one output driving the input: its connection, or an OR of its connections when it has
	 * several; null when it has none.
	 */
	private static IOutPin getDrivingPin(IInPin in)
	{
		List<IOutPin> pins = new ArrayList<IOutPin>(in.getConnections());
		if(pins.size() <= 1)
			return pins.isEmpty() ? null : pins.get(0);

		// A new OR on each call, so its output is never found in d_controlIDs again and its CTRL
		// record is never shared between marks.
		OrOp or = new OrOp();
		// Connections the OR cannot take are left out without notice.
		for(IOutPin pin : pins)
			if(or.getInputPin().canConnect(pin))
				or.getInputPin().connect(pin);
		return or.getOutputPins().get(0);
	}

	//
	// IDs
	//

	/** Takes the ID for a DEVC or CTRL record, so that the IDs made up are others. */
	void reserveID(String id)
	{ d_nameMap.generateName(ID_SPACE, id); }

	/** A new ID for a DEVC or CTRL record, made from the base name. */
	String newID(String baseName)
	{ return d_nameMap.generateName(ID_SPACE, baseName); }

	/** Tells that the control renderer writes the named control's record. */
	void addControl(ControlBridge bridge)
	{ d_controls.add(bridge); }

	/** Names the record an output of a device is written as, when it is not the device's name. */
	void setOutputID(IOutPin pin, String id)
	{ d_outputIDs.put(pin, id); }

	/**
	 * The ID that names the output in an INPUT_ID, DEVC_ID or CTRL_ID: that of the record of
	 * its device or named control (their name, or the ID of the device's record of that
	 * measurement); for the time, that of a DEVC of the time, written the first time; for an
	 * unnamed control, that of a CTRL record of its own, written the first time.
	 *
	 * @param owner the object whose record names the output, or null
	 * @param baseName what IDs made up are made from
	 * @return the ID, or null when the output's source is written as no record
	 */
	String getOutputID(IFDSRecordRenderer out, IOutPin pin, IPyroObject owner, String baseName)
	{
		// Checked first: it holds the device measurements named by setOutputID and the controls
		// renderBridge already wrote.
		String id = d_outputIDs.get(pin);
		if(id != null)
			return id;

		ISignalSource src = pin.getAttachedSource();
		if(src == Clock.INSTANCE)
			return getClockID(out, owner);
		// Not written by the control renderer: written here, once, since renderBridge adds it to
		// d_controls.
		if(src instanceof ControlBridge && !d_controls.contains(src))
			return renderBridge(out, (ControlBridge)src);
		// Named model objects go by their own name, which their renderers reserved before any
		// record was written.
		if(src instanceof IPyroObject && src instanceof INamed)
			return ((INamed)src).getName();
		if(src instanceof IControl)
			return getControlID(out, pin, owner, baseName);
		// Null: the source is written as no record.
		return null;
	}

	/** The ID of the DEVC of the simulation time, which is written the first time. */
	private String getClockID(IFDSRecordRenderer out, IPyroObject owner)
	{
		// At most one time DEVC per renderer, placed at the anchor of the first owner that asks
		// for it.
		if(d_clockID == null)
		{
			d_clockID = newID(Clock.INSTANCE.getName());

			FDSRenderRecord rec = FDS6Const.newRenderRecord("DEVC");
			rec.setValue("ID", d_clockID);
			rec.setValue("QUANTITY", "TIME");
			renderLoc(rec, "XYZ", getAnchor(owner));
			out.render(rec, null);
		}
		return d_clockID;
	}

	/**
	 * Writes the record of a named control that no renderer writes (one made while the file is
	 * written, say), under an ID of its own.
	 *
	 * @return the ID
	 */
	private String renderBridge(IFDSRecordRenderer out, ControlBridge bridge)
	{
		// Added to d_controls and given its ID before fillControl runs, so a signal loop that
		// leads back to this control gets the ID instead of writing a second record.
		d_controls.add(bridge);
		String id = newID(bridge.getName());
		for(IOutPin pin : bridge.getOutputPins())
			d_outputIDs.put(pin, id);

		FDSRenderRecord rec = FDS6Const.newRenderRecord("CTRL");
		rec.setValue("ID", id);
		Collection<IOutPin> input = bridge.getInputPin().getConnections();
		// Only the first input connection is written.
		fillControl(out, rec, input.isEmpty() ? null : input.iterator().next(), bridge);
		renderCustomFDSProps(rec, bridge);
		out.render(rec, bridge);
		return id;
	}

	/**
	 * The ID of the CTRL record whose state follows the output, written the first time.
	 *
	 * @param owner the object that takes the output, or null
	 * @param baseName what the ID is made from
	 */
	String getControlID(IFDSRecordRenderer out, IOutPin pin, IPyroObject owner, String baseName)
	{
		String id = d_controlIDs.get(pin);
		if(id != null)
			return id;

		// Put into the map before fillControl writes the inputs' records, so a loop back to this
		// output reuses the ID. Those records are written before this one.
		id = newID(baseName);
		d_controlIDs.put(pin, id);

		FDSRenderRecord rec = FDS6Const.newRenderRecord("CTRL");
		rec.setValue("ID", id);
		fillControl(out, rec, pin, owner);
		out.render(rec, owner);
		return id;
	}

	//
	// CTRL records
	//

	/**
	 * Fills the CTRL record whose state (or value) follows the output: an inverted (INITIAL_STATE)
	 * and latched (LATCH) operation on the inputs (FUNCTION_TYPE, INPUT_ID, ...), the inputs
	 * written first when they are unnamed controls. An output that is no operation is written as
	 * the ANY of it (or as its SUM with 0, for a number). Nothing is filled for no output.
	 *
	 * @param pin the output, or null
	 * @param owner the object the record is written for, or null
	 */
	void fillControl(IFDSRecordRenderer out, FDSRenderRecord rec, IOutPin pin, IPyroObject owner)
	{
		if(pin == null)
			return;
		// Made-up IDs of unnamed inputs are based on this record's ID.
		String id = rec.getString("ID");

		// NOT (LATCH (operation))
		IOutPin p = pin;
		// Only an outer NOT and a LATCH directly under it fold into INITIAL_STATE and LATCH. A NOT
		// under a LATCH, or a second NOT, is written as a CTRL of its own.
		boolean invert = false, latch = false;
		if(p.getAttachedSource() instanceof NotOp)
		{
			invert = true;
			p = getInput(p);
		}
		if(p != null && p.getAttachedSource() instanceof LatchCtrl)
		{
			latch = true;
			p = getInput(p);
		}
		ISignalSource op = p == null ? null : p.getAttachedSource();
		// Math, PID and number values cannot take INITIAL_STATE or LATCH. When inverted or latched
		// they fall to the ANY branch, which names them through a CTRL of their own.
		boolean plain = !invert && !latch;

		if(plain && op instanceof MathOp)
		{
			MathOp math = (MathOp)op;
			List<String> inputs = getInputIDs(out, math, owner, id);
			if(math.getConstant() != null)
				inputs.add(math.isConstantFirst() ? 0 : inputs.size(), "CONSTANT");
			rec.setValue("FUNCTION_TYPE", math.getFunction().name());
			rec.setValue("INPUT_ID", inputs);
			if(math.getConstant() != null)
				rec.setValue("CONSTANT", math.getConstant());
			return;
		}
		if(plain && op instanceof PidCtrl)
		{
			PidCtrl pid = (PidCtrl)op;
			rec.setValue("FUNCTION_TYPE", "PID");
			rec.setValue("INPUT_ID", getInputIDs(out, pid, owner, id));
			rec.setValue("TARGET_VALUE", pid.getTargetValue());
			rec.setValue("PROPORTIONAL_GAIN", pid.getProportionalGain());
			rec.setValue("INTEGRAL_GAIN", pid.getIntegralGain());
			rec.setValue("DIFFERENTIAL_GAIN", pid.getDifferentialGain());
			return;
		}
		// A number output becomes a CTRL whose value is its SUM with a constant of 0.
		if(plain && p instanceof IDoubleOutPin)
		{
			// the value itself
			rec.setValue("FUNCTION_TYPE", "SUM");
			rec.setValue("INPUT_ID", Arrays.asList(getOutputID(out, p, owner, id), "CONSTANT"));
			rec.setValue("CONSTANT", Double.valueOf(0));
			return;
		}

		if(op instanceof OrOp || op instanceof AndOp || op instanceof OnlyOp || op instanceof AtLeastOp)
		{
			rec.setValue("FUNCTION_TYPE", op instanceof OrOp ? "ANY" : op instanceof AndOp ? "ALL" :
					op instanceof OnlyOp ? "ONLY" : "AT_LEAST");
			rec.setValue("INPUT_ID", getInputIDs(out, (IControl)op, owner, id));
			if(op instanceof AtLeastOp)
				rec.setValue("N", ((AtLeastOp)op).getN(), false);
		}
		else if(op instanceof TimeDelayCtrl)
		{
			rec.setValue("FUNCTION_TYPE", "TIME_DELAY");
			rec.setValue("INPUT_ID", getInputIDs(out, (IControl)op, owner, id));
			rec.setValue("DELAY", ((TimeDelayCtrl)op).getTimeDelay(), false);
		}
		else if(op instanceof KillCtrl || op instanceof RestartCtrl)
		{
			rec.setValue("FUNCTION_TYPE", op instanceof KillCtrl ? "KILL" : "RESTART");
			rec.setValue("INPUT_ID", getInputIDs(out, (IControl)op, owner, id));
		}
		else if(op instanceof DeadbandCtrl)
		{
			DeadbandCtrl db = (DeadbandCtrl)op;
			IOutPin in = getInput(p);
			rec.setValue("FUNCTION_TYPE", "DEADBAND");
			rec.setValue("INPUT_ID", getInputIDs(out, db, owner, id));
			// The setpoints are in the unit of the input's values, e.g. a temperature in the unit
			// SIUS gives that unit type.
			rec.setValue("SETPOINT", Arrays.asList(valueIn(db.getLowerSetpoint(), in), valueIn(db.getUpperSetpoint(), in)));
			rec.setValue("ON_BOUND", db.isOnUpper() ? "UPPER" : "LOWER", false);
		}
		else if(op instanceof CustomCtrl)
		{
			CustomCtrl custom = (CustomCtrl)op;
			rec.setValue("FUNCTION_TYPE", "CUSTOM");
			rec.setValue("INPUT_ID", getInputIDs(out, custom, owner, id));
			rec.setValue("RAMP_ID", renderCustomRamp(out, custom, getInput(p), id));
		}
		else
		{
			// a device's or a control's state
			rec.setValue("FUNCTION_TYPE", "ANY");
			// p is null when the NOT or LATCH has no input: an ANY without INPUT_ID is written.
			if(p != null)
				rec.setValue("INPUT_ID", Arrays.asList(getOutputID(out, p, owner, id)));
		}

		rec.setValue("INITIAL_STATE", Boolean.valueOf(invert), false);
		rec.setValue("LATCH", Boolean.valueOf(latch), false);
	}

	/** The IDs of the inputs of the control, in the order connected (those that have one). */
	private List<String> getInputIDs(IFDSRecordRenderer out, IControl ctrl, IPyroObject owner, String baseName)
	{
		List<String> ids = new ArrayList<String>();
		for(IOutPin pin : ctrl.getInputPin().getConnections())
		{
			// Inputs whose source has no record are left out, so INPUT_ID can be shorter than the
			// connections.
			String id = getOutputID(out, pin, owner, baseName);
			if(id != null)
				ids.add(id);
		}
		return ids;
	}

	/** The first output connected to the input of the output's source (a control), or null. */
	private static IOutPin getInput(IOutPin pin)
	{
		ISignalSource src = pin.getAttachedSource();
		// Only a source that is itself a sink has an input. Only its first connection is taken.
		if(!(src instanceof ISignalSink))
			return null;
		Collection<IOutPin> in = ((ISignalSink)src).getInputPin().getConnections();
		return in.isEmpty() ? null : in.iterator().next();
	}

	/** The value in the unit of the values of the input, or as it is when it has none. */
	private static double valueIn(UnitDouble value, IOutPin input)
	{
		if(input instanceof IDoubleOutPin)
		{
			try
			{
				// SIUS.unit throws IllegalArgumentException for a unit type with no unit. That
				// case, and an incompatible value, give the raw number.
				Unit unit = SIUS.unit(((IDoubleOutPin)input).getUnitType());
				if(value.isCompatible(unit))
					return value.getValue(unit);
			}
			catch(IllegalArgumentException e)
			{
				// no unit of its own
			}
		}
		return value.getValueNoUnit();
	}

	/**
	 * Writes the RAMP of a CUSTOM control: positive where the state is on, negative where it is
	 * off, 0 at each trip value (where the state changes).
	 *
	 * @return the ramp's ID
	 */
	private String renderCustomRamp(IFDSRecordRenderer out, CustomCtrl custom, IOutPin input, String ctrlID)
	{
		List<Double> trips = new ArrayList<Double>();
		for(UnitDouble t : custom.getTripValues())
			trips.add(valueIn(t, input));

		// E.g. trips [10, 20], initially on: points (0, 1), (10, 0), (15, -1), (20, 0), (30, 1).
		// With no trips the state is flat over 0..1.
		double state = custom.getInitialState() ? 1 : -1;
		List<double[]> points = new ArrayList<double[]>();
		if(trips.isEmpty())
		{
			points.add(new double[] { 0, state });
			points.add(new double[] { 1, state });
		}
		else
		{
			double first = trips.get(0), last = trips.get(trips.size() - 1);
			// With a single trip (or last not above first) the margin is 1: trip 5 gives points at
			// 4, 5 and 6.
			double margin = last > first ? last - first : 1;
			points.add(new double[] { first - margin, state });
			for(int i = 0; i < trips.size(); i++)
			{
				state = -state;
				double t = trips.get(i);
				double next = i + 1 < trips.size() ? (t + trips.get(i + 1)) / 2 : t + margin;
				points.add(new double[] { t, 0 });
				points.add(new double[] { next, state });
			}
		}

		// E.g. a CTRL "X" gives a ramp named from "X_RAMP_ID", made unique among the ramps.
		String rampID = RampRenderer.createID(d_nameMap, ctrlID, "RAMP_ID");
		for(double[] point : points)
		{
			FDSRenderRecord rec = FDS6Const.newRenderRecord("RAMP");
			rec.setValue("ID", rampID);
			rec.setValue("T", Double.valueOf(point[0]));
			rec.setValue("F", Double.valueOf(point[1]));
			out.render(rec, null);
		}
		return rampID;
	}

	//
	// Places
	//

	/**
	 * A place for the records of things that have none (the time, a timer): the center of the
	 * first mesh of the object's model, which FDS needs a device to be in; the origin when there
	 * is none.
	 */
	static UnitPoint3D getAnchor(Object obj)
	{
		// E.g. a first mesh from (0,0,0) to (2,4,6) gives (1,2,3), in Geometry.LU.
		Object domain = obj instanceof IPyroObject ? ((IPyroObject)obj).getDomain() : null;
		if(domain instanceof PyroMod)
		{
			List<Grid> grids = ((PyroMod)domain).getGridManager().flatten();
			if(!grids.isEmpty())
			{
				Point3d min = grids.get(0).getMinPoint().getPoint3dValue(Geometry.LU);
				Point3d max = grids.get(0).getMaxPoint().getPoint3dValue(Geometry.LU);
				Point3d center = new Point3d();
				center.interpolate(min, max, 0.5);
				return new UnitPoint3D(center, Geometry.LU);
			}
		}
		return Geometry.UP3D_ZERO;
	}
}
