package eltabex.io.fds.v6.parsers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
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
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;

/**
 * Parser for CTRL records, and the connections of the signal inputs of the model.
 * <p>
 * Each CTRL record becomes a named control ({@link ControlBridge}) driven by the unnamed controls
 * its FUNCTION_TYPE makes: the bridge follows, through a {@link NotOp} when INITIAL_STATE is
 * .TRUE. and a {@link LatchCtrl} when LATCH is (FDS's default), the operation on the INPUT_IDs
 * (ANY an {@link OrOp}, ALL an {@link AndOp}, TIME_DELAY a {@link TimeDelayCtrl}, SUM a
 * {@link MathOp}, ...). ANY and ALL of a single input follow that input directly. The math and
 * PID controls give numbers: they are neither latched nor inverted.
 * <p>
 * The other parsers name the outputs of the signal sources they make ({@link #addOutputName}:
 * the pins of a DEVC) and mark the inputs that refer to sources by ID
 * ({@link #markInputForRetrieval}: an OBST's DEVC_ID or CTRL_ID, a DEVC's NO_UPDATE_DEVC_ID,
 * ...). Once all records are read ({@link #postProcess()}, which runs before that of the other
 * parsers), the controls are built and every input is connected to the first output of the ID
 * that it takes: an on/off state for the inputs of objects and logical controls, a value for
 * those of math controls. The model is written with the named controls that drive its objects
 * (see {@link eltabex.io.fds.FDSRenderer}): a CTRL record that drives none of the marked inputs,
 * directly or through other controls, stays an additional record.
 */
public class PinConnParser extends AFDS6Parser
{
	/** The logical FUNCTION_TYPEs, whose state LATCH and INITIAL_STATE change. */
	private static final Set<String> s_logicTypes = new HashSet<String>(Arrays.asList(
			"ANY", "ALL", "ONLY", "AT_LEAST", "TIME_DELAY", "KILL", "RESTART", "DEADBAND", "CUSTOM"));

	/** The INPUT_ID that stands for the CONSTANT of a math control. */
	private static final String CONSTANT = "CONSTANT";

	/** The output pins of the signal sources other parsers made, by ID. */
	private final Map<String, List<IOutPin>> d_outputs = new HashMap<String, List<IOutPin>>();

	/** The named controls, by the ID of their CTRL record (the first of an ID). */
	private final Map<String, ControlBridge> d_controls = new HashMap<String, ControlBridge>();

	/** The CTRL record of each named control, in file order. */
	private final Map<ControlBridge, FDSParseRecord> d_ctrlRecs = new LinkedHashMap<ControlBridge, FDSParseRecord>();

	/** The values of the RAMP of each CUSTOM control (T, F). */
	private final Map<FDSParseRecord, Ramp> d_customRamps = new HashMap<FDSParseRecord, Ramp>();

	/** The inputs marked by the other parsers, in the order marked. */
	private final List<Request> d_requests = new ArrayList<Request>();

	/** An input to connect to the outputs of the IDs. */
	private static class Request
	{
		/**
		 * One input and the IDs it is to be connected to, with the record for the warnings.
		 */
		Request(FDSParseRecord rec, IInPin pin, List<String> ids)
		{
			this.rec = rec;
			this.pin = pin;
			this.ids = ids;
		}

		final FDSParseRecord rec;
		final IInPin pin;
		final List<String> ids;
	}

	public PinConnParser(FDS6ParsingInfo info)
	{ super(info); }

	@Override
	public void getRecordTypes(Set<String> recordTypes)
	{ recordTypes.add("CTRL"); }

	//
	// Signal sources and sinks
	//

	/** Names an output of a signal source: the inputs that refer to the ID may take it. */
	public void addOutputName(IOutPin pin, String name)
	{ d_outputs.computeIfAbsent(name, k -> new ArrayList<IOutPin>()).add(pin); }

	/**
	 * Marks an input that the record connects to the outputs of the IDs (of DEVC or CTRL
	 * records): it is connected once all records are read.
	 */
	public void markInputForRetrieval(FDSParseRecord rec, IInPin pin, List<String> ids)
	{ d_requests.add(new Request(rec, pin, new ArrayList<String>(ids))); }

	//
	// CTRL records
	//

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		String id = rec.getString("ID");
		String type = getFunctionType(rec);

		// An unsupported FUNCTION_TYPE leaves the record as text, and no control is made for it.
		if(type != null && !s_logicTypes.contains(type) && !type.equals("PID") && getMathFunction(type) == null)
		{
			addWarning(rec, String.format(Intl.intl("Unsupported FUNCTION_TYPE: %s"), type),
					Intl.intl("Adding control to additional records section."));
			return false;
		}
		// A record without FUNCTION_TYPE still gets a named control, with no inputs; its
		// parameters are kept as custom ones.
		if(type == null)
		{
			addWarning(rec, String.format(Intl.intl("CTRL %s has no FUNCTION_TYPE."), id),
					Intl.intl("The control is not connected."));
		}

		if(type != null && type.equals("CUSTOM"))
		{
			String rampID = rec.getString("RAMP_ID");
			Ramp ramp = rampID == null ? null : getParsingInfo().getRamp(rampID, RampInputs.TIME, 28, false);
			// A CUSTOM control needs a ramp with at least one point; newCustomCtrl reads its first
			// point.
			if(ramp == null || ramp.getRecords().isEmpty())
			{
				addWarning(rec, String.format(Intl.intl("Ramp %s could not be found."), rampID),
						Intl.intl("Adding control to additional records section."));
				return false;
			}
			d_customRamps.put(rec, ramp);
		}

		ControlBridge bridge = new ControlBridge(parseName(rec, "ID", ControlBridge.class, NAMEOPT_WARN_EMPTY));
		getContainer().getControls().add(bridge);
		flagObjectAdded(bridge);

		d_ctrlRecs.put(bridge, rec);
		// The first record of an ID wins. A later record with the same ID can't be found by an
		// input, so it always ends up an additional record.
		if(id != null && !d_controls.containsKey(id))
			d_controls.put(id, bridge);
		return true;
	}

	/**
	 * Builds the controls, then connects the inputs the other parsers marked. The controls that
	 * drive none of these inputs, directly or through other controls (a KILL control, say), are
	 * taken out of the model again: the model is written with the controls its objects use, so
	 * their CTRL records stay additional records.
	 */
	@Override
	public void postProcess() throws FDSRecordFormatException
	{
		// All named controls exist before any is built, so an INPUT_ID can name a control whose
		// record comes later in the file.
		for(Map.Entry<ControlBridge, FDSParseRecord> e : d_ctrlRecs.entrySet())
			buildControl(e.getKey(), e.getValue());

		for(Request req : d_requests)
		{
			for(String id : req.ids)
			{
				// Each ID of the request is tried in turn; an ID with no output the input takes
				// only gives a warning.
				IOutPin pin = findPin(req.rec, id, req.pin::canConnect);
				if(pin != null)
					req.pin.connect(pin);
			}
		}

		// The used controls are found only after every input is connected.
		Set<ControlBridge> used = getUsedControls();
		for(Map.Entry<ControlBridge, FDSParseRecord> e : d_ctrlRecs.entrySet())
		{
			if(used.contains(e.getKey()))
				continue;
			// An unused control leaves the model and the extracted objects, and its record is
			// written back as text.
			getContainer().getControls().remove(e.getKey());
			getResult().extractedObjs.remove(e.getKey());
			getResult().unparsedRecords.add(e.getValue());
		}
	}

	/** The named controls driving the marked inputs, directly or through other controls. */
	private Set<ControlBridge> getUsedControls()
	{
		// Pins and controls are compared by identity, not by equals.
		Set<ControlBridge> used = new IdentityHashSet<ControlBridge>();
		Set<IInPin> seen = new IdentityHashSet<IInPin>();
		Deque<IInPin> work = new ArrayDeque<IInPin>();
		for(Request req : d_requests)
			work.push(req.pin);
		while(!work.isEmpty())
		{
			IInPin in = work.pop();
			// The seen set keeps a loop of controls from being walked forever.
			if(!seen.add(in))
				continue;
			for(ISignalSource src : in.getConnectedSources())
			{
				if(src instanceof ControlBridge)
					used.add((ControlBridge)src);
				if(src instanceof IControl)
					work.push(((IControl)src).getInputPin());
			}
		}
		return used;
	}

	/** The FUNCTION_TYPE of the record (upper case), or null. */
	private static String getFunctionType(FDSParseRecord rec)
	{
		String type = rec.getString("FUNCTION_TYPE");
		// A blank FUNCTION_TYPE counts as none.
		return type == null || type.trim().isEmpty() ? null : type.trim().toUpperCase();
	}

	private static MathOp.Function getMathFunction(String type)
	{
		for(MathOp.Function f : MathOp.Function.values())
			if(f.name().equals(type))
				return f;
		return null;
	}

	/**
	 * Makes the unnamed controls the record gives the named control and connects them to their
	 * inputs; the parameters the controls don't hold become custom parameters of the named one.
	 */
	private void buildControl(ControlBridge bridge, FDSParseRecord rec)
	{
		String type = getFunctionType(rec);
		List<String> read = new ArrayList<String>(Arrays.asList("ID"));

		if(type == null)
		{
			bridge.setCustomFDSProps("CTRL", PropParser.getUnreadVals(rec, read, getResult()));
			return;
		}
		read.addAll(Arrays.asList("FUNCTION_TYPE", "INPUT_ID"));

		List<String> inputs = new ArrayList<String>();
		// Null entries of INPUT_ID are skipped.
		for(Object o : rec.getList("INPUT_ID", false))
			if(o != null)
				inputs.add(o.toString());

		if(s_logicTypes.contains(type))
		{
			read.addAll(Arrays.asList("LATCH", "INITIAL_STATE"));

			// the bridge follows NOT (LATCH (operation))
			IInPin top = bridge.getInputPin();
			// NOT is chained first, so it sits right under the bridge and the latch is below it:
			// the bridge shows NOT(LATCH(operation)).
			if(rec.getBoolean("INITIAL_STATE", true))
				top = chain(top, new NotOp());
			if(rec.getBoolean("LATCH", true))
				top = chain(top, new LatchCtrl());

			IControl op = newLogicOp(rec, type, inputs, read);
			if(op == null)
			{
				// ANY or ALL of one input: the input itself
				connectInputs(rec, top, inputs, pin -> !(pin instanceof IDoubleOutPin));
			}
			else
			{
				chain(top, op);
				connectInputs(rec, op.getInputPin(), inputs, op.getInputPin()::canConnect);
			}
		}
		else if(type.equals("PID"))
		{
			read.addAll(Arrays.asList("TARGET_VALUE", "PROPORTIONAL_GAIN", "INTEGRAL_GAIN", "DIFFERENTIAL_GAIN"));
			// FDS's defaults: a proportional controller to 0
			PidCtrl pid = new PidCtrl(
					valueOr(rec, "TARGET_VALUE", 0.0),
					valueOr(rec, "PROPORTIONAL_GAIN", 1.0),
					valueOr(rec, "INTEGRAL_GAIN", 0.0),
					valueOr(rec, "DIFFERENTIAL_GAIN", 0.0));
			chain(bridge.getInputPin(), pid);
			connectInputs(rec, pid.getInputPin(), inputs, pid.getInputPin()::canConnect);
		}
		else
		{
			MathOp.Function function = getMathFunction(type);
			// Only the first CONSTANT is replaced by the value. constIx == 0 tells the MathOp that
			// the constant came first among the inputs.
			int constIx = inputs.indexOf(CONSTANT);
			Double constant = null;
			if(constIx >= 0)
			{
				read.add("CONSTANT");
				constant = rec.getDouble("CONSTANT", false);
				if(constant == null)
				{
					addWarning(rec, String.format(Intl.intl("CTRL %s has no CONSTANT."), rec.getString("ID")),
							Intl.intl("Using a constant of 0."));
					// A missing CONSTANT value counts as 0, with a warning.
					constant = 0.0;
				}
				inputs.remove(constIx);
			}
			MathOp math = new MathOp(function, constant, constIx == 0);
			chain(bridge.getInputPin(), math);
			connectInputs(rec, math.getInputPin(), inputs, math.getInputPin()::canConnect);
		}

		bridge.setCustomFDSProps("CTRL", PropParser.getUnreadVals(rec, read, getResult()));
	}

	/**
	 * The operation of a logical control, or null for ANY and ALL of one input (which is the
	 * input) or none.
	 */
	private IControl newLogicOp(FDSParseRecord rec, String type, List<String> inputs, List<String> read)
	{
		switch(type)
		{
		case "ANY":
			return inputs.size() <= 1 ? null : new OrOp();
		case "ALL":
			return inputs.size() <= 1 ? null : new AndOp();
		case "ONLY":
			return new OnlyOp();
		case "AT_LEAST":
			read.add("N");
			return new AtLeastOp(rec.getInteger("N", true));
		case "TIME_DELAY":
			read.add("DELAY");
			return new TimeDelayCtrl(rec.getUnitDouble("DELAY", true));
		case "KILL":
			return new KillCtrl();
		case "RESTART":
			return new RestartCtrl();
		case "DEADBAND":
		{
			read.addAll(Arrays.asList("SETPOINT", "ON_BOUND"));
			Unit unit = getInputUnit(rec, inputs);
			List<Double> setpoints = rec.getList("SETPOINT", false);
			// A missing SETPOINT gives bounds of 0. A single SETPOINT of 20 gives a lower and an
			// upper bound of 20.
			double lower = setpoints.size() > 0 && setpoints.get(0) != null ? setpoints.get(0) : 0;
			double upper = setpoints.size() > 1 && setpoints.get(1) != null ? setpoints.get(1) : lower;
			String bound = rec.getString("ON_BOUND", true);
			// Only an ON_BOUND of UPPER, in any case, selects the upper bound; none or any other
			// value gives false.
			return new DeadbandCtrl(new UnitDouble(lower, unit), new UnitDouble(upper, unit),
					"UPPER".equalsIgnoreCase(bound == null ? null : bound.trim()));
		}
		case "CUSTOM":
		{
			read.add("RAMP_ID");
			// The ramp was stored in process(), which leaves a CUSTOM record without a usable ramp
			// as text.
			return newCustomCtrl(d_customRamps.get(rec), getInputUnit(rec, inputs));
		}
		default:
			throw new IllegalArgumentException(type);
		}
	}

	/**
	 * The control of a CUSTOM ramp: on where the ramp is above 0. It starts as the ramp's first
	 * value says, and changes where the ramp crosses 0 (a point of value 0 is off).
	 */
	private static CustomCtrl newCustomCtrl(Ramp ramp, Unit unit)
	{
		List<Ramp.Entry> points = ramp.getRecords();
		SortedSet<UnitDouble> trips = new TreeSet<UnitDouble>();
		// Consecutive points are paired; a ramp of one point gives no trips.
		for(int i = 0; i + 1 < points.size(); i++)
		{
			double t0 = points.get(i).t.getValueNoUnit(), f0 = points.get(i).f.getValueNoUnit();
			double t1 = points.get(i + 1).t.getValueNoUnit(), f1 = points.get(i + 1).f.getValueNoUnit();
			// Only a value above 0 is on; a value of exactly 0 is off.
			boolean on0 = f0 > 0, on1 = f1 > 0;
			if(on0 == on1)
				continue;
			double trip;
			if(on0 && f1 == 0)
				trip = t1;
			else if(on1 && f0 == 0)
				trip = t0;
			else
				trip = t0 + (0 - f0) * (t1 - t0) / (f1 - f0);
			// Trips of the same time collapse into one in the sorted set.
			trips.add(new UnitDouble(trip, unit));
		}
		return new CustomCtrl(points.get(0).f.getValueNoUnit() > 0, trips);
	}

	/** Connects the output of the control to the input, and gives the control's input. */
	private static IInPin chain(IInPin in, IControl control)
	{
		// Only the control's first output drives the input.
		in.connect(control.getOutputPins().get(0));
		return control.getInputPin();
	}

	/** The unit of the value of the first input (a pure number when it has none). */
	private Unit getInputUnit(FDSParseRecord rec, List<String> inputs)
	{
		if(!inputs.isEmpty())
		{
			// With no record given, no warning is added while looking for the pin.
			IOutPin pin = findPin(null, inputs.get(0), p -> p instanceof IDoubleOutPin);
			if(pin != null)
			{
				try
				{
					// A unit type SIUS can't turn into a unit is caught here, and the value counts
					// as a pure number.
					return SIUS.unit(((IDoubleOutPin)pin).getUnitType());
				}
				catch(IllegalArgumentException e)
				{
					// no unit of its own
				}
			}
		}
		return Unit.ONE;
	}

	private void connectInputs(FDSParseRecord rec, IInPin in, List<String> ids, Predicate<IOutPin> accept)
	{
		for(String id : ids)
		{
			// The pin must pass both the caller's test and the input's own.
			IOutPin pin = findPin(rec, id, p -> accept.test(p) && in.canConnect(p));
			if(pin != null)
				in.connect(pin);
		}
	}

	private static double valueOr(FDSParseRecord rec, String param, double def)
	{
		Double d = rec.getDouble(param, false);
		return d == null ? def : d;
	}

	//
	// Finding outputs
	//

	/**
	 * The first output of the ID that the input takes. An ID the record gives in a parameter
	 * naming a DEVC (DEVC_ID, NO_UPDATE_DEVC_ID, ...) is that of a device, in one naming a CTRL
	 * that of a named control; an INPUT_ID names either, a control first.
	 *
	 * @param rec the record referring to the ID, for the warnings; null for none
	 * @return the output, or null (with a warning) when the ID has none the input takes
	 */
	private IOutPin findPin(FDSParseRecord rec, String id, Predicate<IOutPin> accept)
	{
		boolean devc = true, ctrl = true;
		if(rec != null)
		{
			// The search is limited to devices or to controls only when exactly one kind of
			// parameter names the ID. INPUT_ID holds neither word, so both kinds are searched.
			boolean byDevc = givenAs(rec, id, "DEVC"), byCtrl = givenAs(rec, id, "CTRL");
			if(byDevc != byCtrl)
			{
				devc = byDevc;
				ctrl = byCtrl;
			}
		}

		List<IOutPin> candidates = new ArrayList<IOutPin>();
		// Control outputs come before device outputs, so an ID naming both resolves to the
		// control.
		ControlBridge bridge = d_controls.get(id);
		if(ctrl && bridge != null)
			candidates.addAll(bridge.getOutputPins());
		if(devc && d_outputs.containsKey(id))
			candidates.addAll(d_outputs.get(id));

		for(IOutPin pin : candidates)
			if(accept.test(pin))
				return pin;

		if(rec != null)
		{
			if(candidates.isEmpty())
				addWarning(rec, String.format(!ctrl ? Intl.intl("Could not find DEVC %s.") :
						!devc ? Intl.intl("Could not find CTRL %s.") : Intl.intl("Could not find DEVC or CTRL %s."), id),
						Intl.intl("Ignoring the input."));
			else
				addWarning(rec, String.format(Intl.intl("%s has no output this input can take."), id),
						Intl.intl("Ignoring the input (a device needs a SETPOINT to be on or off; inputs may not make a loop)."));
		}
		return null;
	}

	/** Whether the record gives the ID in a parameter whose name holds the word (DEVC_ID, CTRL_ID, ...). */
	private static boolean givenAs(FDSParseRecord rec, String id, String word)
	{
		for(Map.Entry<String, Object> e : rec.getProperties().entrySet())
			if(e.getKey().contains(word) && id.equals(e.getValue()))
				return true;
		return false;
	}
}
