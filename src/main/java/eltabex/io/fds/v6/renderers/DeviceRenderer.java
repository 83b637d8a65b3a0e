package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.ADetector;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.AFreePointMeasurer;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IOutPin;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.io.fds.v6.common.GeomUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Renders the devices as DEVC records, with the PROP records they use: a link or spray model is
 * written once, as a PROP named after it, before the first device that uses it; a sprinkler's
 * PROP holds both its link and its spray; the properties of a device's own (a thermocouple's
 * bead, ...) are written as a PROP of its own when they are not FDS's defaults. Devices without
 * a place (timers, HVAC devices without one) are written at the center of the first mesh.
 * <p>
 * A device measuring several quantities (a layer zoning device) is written as one DEVC per
 * measurement. The clock is written where a control takes the time
 * ({@link PinConnectionRenderer}). A dry pipe is written with its sprinklers: each sprinkler as a
 * link DEVC and a nozzle DEVC, which sprays once its link has activated and the pipe's delay has
 * passed since the first link of the pipe activated (CTRL records named after the pipe).
 */
public class DeviceRenderer extends AFDS6Renderer
{
	private final FDSNameMap d_nameMap;
	private final PinConnectionRenderer d_pinConns;
	private final QuantityMap d_qmap;
	private final ControlRenderer d_ctrlRdr;

	/** Whether the IDs of the records are given out. */
	private boolean d_prepared;

	/** The IDs of the PROP records of models, and those written. */
	private final Map<PropKey, String> d_propIDs = new HashMap<PropKey, String>();
	/**
	 * IDs are given out in prepare before anything is written, so a key having an ID does not mean
	 * its PROP is written.
	 */
	private final Set<PropKey> d_propsRendered = new HashSet<PropKey>();

	/** The ramps of the spray models written, by ID. */
	private final Map<String, Ramp> d_ramps = new HashMap<String, Ramp>();

	/** The aspirator each sampler feeds, with the line. */
	private final Map<AspiratorSampler, Pair<Aspirator, Aspirator.SamplerLine>> d_samplerLines =
			new IdentityHashMap<AspiratorSampler, Pair<Aspirator, Aspirator.SamplerLine>>();

	/** The devices each sprinkler of a dry pipe is written as. */
	private final Map<Sprinkler, DrySprinkler> d_drySprinklers = new IdentityHashMap<Sprinkler, DrySprinkler>();

	/** The delayed state of each dry pipe: on once the pipe's delay has passed since the first of its links activated. */
	private final Map<DryPipe, IOutPin> d_dryPipes = new IdentityHashMap<DryPipe, IOutPin>();
	/**
	 * Several sprinklers share a pipe; this keeps the pipe's controls to one writing.
	 */
	private final Set<DryPipe> d_dryPipesRendered = Collections.newSetFromMap(new IdentityHashMap<DryPipe, Boolean>());

	/** What a PROP record is written from: a model, or a sprinkler's link and spray. */
	private static final class PropKey
	{
		/**
		 * A missing first model moves the second into its place. So PropKey(null, spray) equals
		 * PropKey(spray, null), and a sprinkler without a link model shares the PROP of a nozzle
		 * with that spray.
		 */
		PropKey(IPyroObject a, IPyroObject b)
		{
			this.a = a == null ? b : a;
			this.b = a == null ? null : b;
		}

		/** The ID the PROP is named after. */
		String getBaseName()
		{
			// Link "L" with spray "S" gives "L_S"; when both are named "K1", it gives just "K1".
			String name = ((INamed)a).getName();
			if(b == null || name.equals(((INamed)b).getName()))
				return name;
			return name + "_" + ((INamed)b).getName();
		}

		/**
		 * Equality is by identity, so two distinct models with equal values get two PROP records.
		 */
		@Override
		public boolean equals(Object o)
		{ return o instanceof PropKey && ((PropKey)o).a == a && ((PropKey)o).b == b; }

		@Override
		public int hashCode()
		{ return 31 * System.identityHashCode(a) + System.identityHashCode(b); }

		final IPyroObject a;
		final IPyroObject b;
	}

	/** A sprinkler on a dry pipe: its link, and the nozzle the pipe's water reaches. */
	private static final class DrySprinkler
	{
		DrySprinkler(IDevice link, Nozzle nozzle)
		{
			this.link = link;
			this.nozzle = nozzle;
		}

		final IDevice link;
		final Nozzle nozzle;
	}

	public DeviceRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns, QuantityMap qmap, ControlRenderer ctrlRdr)
	{
		d_nameMap = nameMap;
		d_pinConns = pinConns;
		d_qmap = qmap;
		d_ctrlRdr = ctrlRdr;
	}

	/** The devices, and the models whose PROP records they use. */
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(IDevice.class);
		types.add(HeatLinkModel.class);
		types.add(SmokeLinkModel.class);
		types.add(SprinklerLinkModel.class);
		types.add(SprayModel.class);
	}

	/**
	 * Gives out the IDs of the devices' records and of the PROP records of their models before
	 * any record is written: the records of other renderers name the devices, and the IDs made
	 * up are others.
	 */
	@Override
	public void fillSingletonRecords(SingletonRecords singletons, Collection<? extends IPyroObject> objs)
	{ prepare(theUtil.filter(objs, IDevice.class)); }

	@Override
	public boolean render(IFDSRecordRenderer recRend, Collection<? extends IPyroObject> objs)
	{
		List<IDevice> devices = theUtil.filter(objs, IDevice.class);
		// Both fillSingletonRecords and render call this, but only the first call does any work.
		// The devices of that first call are the ones given IDs.
		prepare(devices);

		// Samplers are mapped before any device is written, since a sampler may come before its
		// aspirator in the list.
		for(Aspirator aspirator : theUtil.filter(devices, Aspirator.class))
			for(Aspirator.SamplerLine line : aspirator.getSamplerLines())
				d_samplerLines.put(line.sampler, new Pair<Aspirator, Aspirator.SamplerLine>(aspirator, line));

		boolean rendered = false;
		for(IDevice device : devices)
			rendered |= renderDevice(recRend, device);

		// Spray ramps are only collected while PROPs are written, so they can be written only
		// after every device.
		doneRendering(recRend);
		return rendered;
	}

	/** Writes the ramps of the spray models written. */
	@Override
	protected void doneRendering(IFDSRecordRenderer recRend)
	{
		super.doneRendering(recRend);
		RampRenderer.render(recRend, d_ramps, d_pinConns);
	}

	//
	// IDs
	//

	private void prepare(List<IDevice> devices)
	{
		if(d_prepared)
			return;
		d_prepared = true;

		// the devices' records
		for(IDevice device : devices)
		{
			// The clock and dry pipes have no DEVC of their own, so they reserve no ID.
			if(device == Clock.INSTANCE || device instanceof DryPipe)
				continue;
			if(device instanceof IMeasurer)
			{
				IMeasurer msr = (IMeasurer)device;
				for(int i = 0; i < msr.getNumMeasurements(); i++)
				{
					String id = getMeasurementID(msr, i);
					d_pinConns.reserveID(id);
					// With several measurements, the record ID differs from the device name, e.g.
					// "L-1", "L-2" for "L". The measurement's pins are mapped to that ID so other
					// records name the right DEVC.
					if(!id.equals(device.getName()))
					{
						MeasureOutInfo info = msr.getMsrInfo(i);
						d_pinConns.setOutputID(info.getPin(), id);
						d_pinConns.setOutputID(info.getAlarmPin(), id);
					}
				}
			}
			else
			{
				d_pinConns.reserveID(device.getName());
			}
		}

		// the sprinklers of dry pipes
		Map<DryPipe, List<Sprinkler>> pipes = new LinkedIdentityHashMap<DryPipe, List<Sprinkler>>();
		for(Sprinkler sprinkler : theUtil.filter(devices, Sprinkler.class))
			if(sprinkler.getDryPipe() != null)
				pipes.computeIfAbsent(sprinkler.getDryPipe(), k -> new ArrayList<Sprinkler>()).add(sprinkler);
		// This must run before the PROP loop below: getPropKeys finds a dry sprinkler's link and
		// nozzle in d_drySprinklers.
		for(Map.Entry<DryPipe, List<Sprinkler>> e : pipes.entrySet())
			prepareDryPipe(e.getKey(), e.getValue());

		// the PROP records of the models
		for(IDevice device : devices)
			for(PropKey key : getPropKeys(device))
				if(!d_propIDs.containsKey(key))
					d_propIDs.put(key, d_nameMap.generateName("PROP", key.getBaseName()));
	}

	/**
	 * The ID of the record of a measurement of the device: the device's name, followed by the
	 * measurement's number when it takes several.
	 */
	private static String getMeasurementID(IMeasurer msr, int index)
	{
		// Zero or one measurement gives the plain name.
		if(msr.getNumMeasurements() <= 1)
			return msr.getName();
		return msr.getName() + "-" + (index + 1);
	}

	/**
	 * Makes the devices and controls a dry pipe's sprinklers are written as: each sprinkler's
	 * link, the pipe's delayed state (the TIME_DELAY of the ANY of the links), and for each
	 * sprinkler a nozzle spraying at the ALL of the delayed state and its link. The value of a
	 * sprinkler's link is that of its link device.
	 */
	private void prepareDryPipe(DryPipe pipe, List<Sprinkler> sprinklers)
	{
		// A pipe without a delay uses 0 s, so a nozzle sprays as soon as its link and any link of
		// the pipe have activated.
		UnitDouble delay = pipe.getDelay() != null ? pipe.getDelay() : new UnitDouble(0, Unit.valueOf("s"));
		OrOp anyLink = new OrOp();
		TimeDelayCtrl delayed = new TimeDelayCtrl(delay);
		delayed.getInputPin().connect(anyLink.getOutputPins().get(0));
		IOutPin pipeState = delayed.getOutputPins().get(0);

		for(Sprinkler sprinkler : sprinklers)
		{
			// The nozzle takes the sprinkler's name, so the link gets a separate ID made from the
			// name plus "_link".
			IDevice link = newLinkDevice(sprinkler, d_pinConns.newID(sprinkler.getName() + "_link"));
			IOutPin linkState = link instanceof GasPointMeasurer ?
					((GasPointMeasurer)link).getMsrInfo().getAlarmPin() : ((SprinklerLink)link).getOutputPins().get(0);
			anyLink.getInputPin().connect(linkState);

			AndOp wet = new AndOp();
			wet.getInputPin().connect(pipeState);
			wet.getInputPin().connect(linkState);

			Nozzle nozzle = new Nozzle(sprinkler.getName(), sprinkler.getSprayModel(), sprinkler.getLocation());
			nozzle.setCustomFDSProps("DEVC", sprinkler.getCustomFDSProps("DEVC"));
			nozzle.getInputPin().connect(wet.getOutputPins().get(0));

			d_drySprinklers.put(sprinkler, new DrySprinkler(link, nozzle));
			// Records naming the sprinkler's second output pin name the link DEVC instead, since
			// the sprinkler itself has no DEVC.
			d_pinConns.setOutputID(sprinkler.getOutputPins().get(1), link.getName());
		}
		d_dryPipes.put(pipe, pipeState);
	}

	/** The device activating as the sprinkler's link: a sprinkler link, or a measurement with the setpoint. */
	private static IDevice newLinkDevice(Sprinkler sprinkler, String id)
	{
		Sprinkler.ActivationModel act = sprinkler.getActivationModel();
		// Without an activation model the link latches and starts off.
		int flags = act == null ? TripFlags.LATCH :
				(act.latch ? TripFlags.LATCH : 0) | (act.initialState ? TripFlags.INITIAL_STATE : 0);

		if(act instanceof Sprinkler.QuantityModel)
		{
			Sprinkler.QuantityModel qm = (Sprinkler.QuantityModel)act;
			GasPointMeasurer msr = new GasPointMeasurer(id, qm.quantity, sprinkler.getLocation());
			msr.getMsrInfo().setAlarmInfo(new AlarmInfo(qm.setpoint, flags));
			return msr;
		}

		// A model that is neither a quantity nor a traditional one gives a link with no model.
		SprinklerLinkModel model = act instanceof Sprinkler.TraditionalModel ? ((Sprinkler.TraditionalModel)act).link : null;
		SprinklerLink link = new SprinklerLink(id, model, sprinkler.getLocation());
		link.setTripFlags(flags);
		return link;
	}

	/** The PROP records the device uses (the models'), in the order written. */
	private List<PropKey> getPropKeys(IDevice device)
	{
		List<PropKey> keys = new ArrayList<PropKey>();
		if(device instanceof ADetector)
		{
			addKey(keys, ((ADetector<?>)device).getModel(), null);
		}
		else if(device instanceof Sprinkler)
		{
			Sprinkler sprinkler = (Sprinkler)device;
			DrySprinkler dry = d_drySprinklers.get(sprinkler);
			if(dry != null)
			{
				// These are the keys of the link device and the nozzle, in the order their records
				// are written.
				keys.addAll(getPropKeys(dry.link));
				keys.addAll(getPropKeys(dry.nozzle));
			}
			else if(sprinkler.getActivationModel() instanceof Sprinkler.TraditionalModel)
			{
				// A traditional sprinkler's link and spray go into one PROP.
				addKey(keys, ((Sprinkler.TraditionalModel)sprinkler.getActivationModel()).link, sprinkler.getSprayModel());
			}
			else
			{
				addKey(keys, sprinkler.getSprayModel(), null);
			}
		}
		else if(device instanceof Nozzle)
		{
			addKey(keys, ((Nozzle)device).getSprayModel(), null);
		}
		return keys;
	}

	private static void addKey(List<PropKey> keys, IPyroObject a, IPyroObject b)
	{
		// When both are null, no PROP is used.
		if(a != null || b != null)
			keys.add(new PropKey(a, b));
	}

	//
	// DEVC records
	//

	private boolean renderDevice(IFDSRecordRenderer out, IDevice device)
	{
		// the clock is written where a control takes it; a dry pipe with its sprinklers
		if(device == Clock.INSTANCE || device instanceof DryPipe)
			return false;

		// The more specific kinds are tested first. A device matching none gets no record and
		// returns false.
		if(device instanceof Sprinkler)
		{
			DrySprinkler dry = d_drySprinklers.get(device);
			return dry != null ? renderDrySprinkler(out, (Sprinkler)device, dry) : renderSprinkler(out, (Sprinkler)device);
		}
		if(device instanceof Nozzle)
			return renderNozzle(out, (Nozzle)device);
		if(device instanceof ADetector)
			return renderDetector(out, (ADetector<?>)device);
		if(device instanceof Timer)
			return renderTimer(out, (Timer)device);
		if(device instanceof LayerMeasurer)
			return renderLayers(out, (LayerMeasurer)device);
		if(device instanceof AMeasuringDevc)
			return renderMeasurer(out, (AMeasuringDevc)device);
		if(device instanceof HvacDevice)
			return renderHvacDevice(out, (HvacDevice)device);
		return false;
	}

	private static FDSRenderRecord newDevc(String id)
	{
		FDSRenderRecord rec = FDS6Const.newRenderRecord("DEVC");
		rec.setValue("ID", id);
		return rec;
	}

	/** Writes the record with the device's custom parameters, naming what freezes it. */
	private boolean finish(IFDSRecordRenderer out, FDSRenderRecord rec, IDevice device)
	{
		renderCustomFDSProps(rec, device);
		// A freezable device's record is handed to d_pinConns with the fields that name what
		// freezes it; other records are written here.
		if(device instanceof IFreezable)
		{
			d_pinConns.markForInputRetrieval(((IFreezable)device).getInputPin(), rec, "NO_UPDATE_CTRL_ID", "NO_UPDATE_DEVC_ID");
			d_pinConns.renderConnections(out, device);
		}
		else
		{
			out.render(rec, device);
		}
		return true;
	}

	private boolean renderDetector(IFDSRecordRenderer out, ADetector<?> detector)
	{
		FDSRenderRecord rec = newDevc(detector.getName());
		if(detector instanceof HeatDetector)
			rec.setValue("QUANTITY", "LINK TEMPERATURE");
		else if(detector instanceof SmokeDetector)
			rec.setValue("QUANTITY", "CHAMBER OBSCURATION");
		else
			rec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
		if(detector.getModel() != null)
			rec.setValue("PROP_ID", ensureProp(out, new PropKey(detector.getModel(), null)));
		renderFreePoint(rec, detector.getLocation());
		renderTripFlags(rec, detector.getTripFlags());
		return finish(out, rec, detector);
	}

	private boolean renderTimer(IFDSRecordRenderer out, Timer timer)
	{
		FDSRenderRecord rec = newDevc(timer.getName());
		rec.setValue("QUANTITY", "TIME");
		renderLoc(rec, "XYZ", PinConnectionRenderer.getAnchor(timer));
		if(timer.getSetpoint() != null)
			rec.setValue("SETPOINT", valueIn(timer.getSetpoint(), 2));
		// INITIAL_STATE is left out when it is FDS's default.
		rec.setValue("INITIAL_STATE", Boolean.valueOf(timer.isInitiallyOn()), false);
		return finish(out, rec, timer);
	}

	private boolean renderSprinkler(IFDSRecordRenderer out, Sprinkler sprinkler)
	{
		FDSRenderRecord rec = newDevc(sprinkler.getName());
		Sprinkler.ActivationModel act = sprinkler.getActivationModel();
		if(act instanceof Sprinkler.QuantityModel)
		{
			Sprinkler.QuantityModel qm = (Sprinkler.QuantityModel)act;
			renderQuantity(rec, qm.quantity);
			// With a quantity model, the PROP holds only the spray, and SETPOINT is in the SI unit
			// of the quantity's unit type.
			rec.setValue("PROP_ID", ensureProp(out, new PropKey(sprinkler.getSprayModel(), null)));
			rec.setValue("SETPOINT", valueIn(qm.setpoint, qm.quantity.get().unitType));
		}
		else
		{
			SprinklerLinkModel link = act instanceof Sprinkler.TraditionalModel ? ((Sprinkler.TraditionalModel)act).link : null;
			rec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
			// With no link model, this key holds the spray alone and matches the spray's own key.
			rec.setValue("PROP_ID", ensureProp(out, new PropKey(link, sprinkler.getSprayModel())));
		}
		renderFreePoint(rec, sprinkler.getLocation());
		if(act != null)
		{
			rec.setValue("INITIAL_STATE", Boolean.valueOf(act.initialState), false);
			rec.setValue("LATCH", Boolean.valueOf(act.latch), false);
		}
		return finish(out, rec, sprinkler);
	}

	/**
	 * Writes the dry pipe's controls (the first time), the sprinkler's link and its nozzle: the
	 * records of the sprinkler.
	 */
	private boolean renderDrySprinkler(final IFDSRecordRenderer out, final Sprinkler sprinkler, final DrySprinkler dry)
	{
		DryPipe pipe = sprinkler.getDryPipe();
		// The pipe's controls are written once, before the records of its first sprinkler.
		if(d_dryPipesRendered.add(pipe))
			d_ctrlRdr.renderControl(out, pipe.getName(), d_dryPipes.get(pipe), pipe);

		// Reports the link's and nozzle's records as the sprinkler's own, since only the sprinkler
		// is in the model. PROPs and other records pass through as they are.
		IFDSRecordRenderer sprinklerOut = new IFDSRecordRenderer()
		{
			@Override
			public void render(FDSRenderRecord rec, IPyroObject obj)
			{ out.render(rec, obj == dry.link || obj == dry.nozzle ? sprinkler : obj); }

			@Override
			public void renderEmptyLine()
			{ out.renderEmptyLine(); }

			@Override
			public FDSRenderProps props()
			{ return out.props(); }
		};
		renderDevice(sprinklerOut, dry.link);
		return renderNozzle(sprinklerOut, dry.nozzle);
	}

	private boolean renderNozzle(IFDSRecordRenderer out, Nozzle nozzle)
	{
		FDSRenderRecord rec = newDevc(nozzle.getName());
		rec.setValue("QUANTITY", "CONTROL");
		if(nozzle.getSprayModel() != null)
			rec.setValue("PROP_ID", ensureProp(out, new PropKey(nozzle.getSprayModel(), null)));
		renderFreePoint(rec, nozzle.getLocation());
		renderCustomFDSProps(rec, nozzle);

		// FDS names what opens a nozzle by CTRL_ID alone
		d_pinConns.markForInputRetrieval(nozzle.getInputPin(), rec, "CTRL_ID", null);
		d_pinConns.renderConnections(out, nozzle);
		return true;
	}

	private boolean renderMeasurer(IFDSRecordRenderer out, AMeasuringDevc msr)
	{
		// This is the ID of the first measurement, the device name when there is only one.
		FDSRenderRecord rec = newDevc(getMeasurementID(msr, 0));
		renderQuantity(rec, msr.getQuantity());
		rec.setValue("PROP_ID", renderOwnProp(out, msr));

		if(msr instanceof AFreePointMeasurer)
		{
			renderFreePoint(rec, ((AFreePointMeasurer)msr).getLocation());
		}
		else if(msr instanceof SolidPointMeasurer)
		{
			renderAttachedPoint(rec, ((SolidPointMeasurer)msr).getLocation());
			if(msr instanceof InnerTempMeasurer)
				rec.setValue("DEPTH", ((InnerTempMeasurer)msr).getDepth(), false);
			else if(msr instanceof SolidDensityMeasurer)
				rec.setValue("DEPTH", ((SolidDensityMeasurer)msr).getDepth(), false);
		}
		else if(msr instanceof AABoxMeasurer)
		{
			renderAABox(rec, "XB", ((AABoxMeasurer)msr).getBox());
		}
		else if(msr instanceof FlowMeasurer)
		{
			renderFlow(rec, (FlowMeasurer)msr);
		}
		else if(msr instanceof PathObscurationMeasurer)
		{
			UnitLineSeg3D seg = ((PathObscurationMeasurer)msr).getLineSeg();
			renderXB(rec, "XB", seg.getP1(), seg.getP2());
		}

		if(msr instanceof Aspirator)
		{
			rec.setValue("BYPASS_FLOWRATE", ((Aspirator)msr).getBypassFlowRate(), false);
		}
		else if(msr instanceof AspiratorSampler)
		{
			// FLOWRATE is always written: it makes the DEVC a sampler
			Pair<Aspirator, Aspirator.SamplerLine> line = d_samplerLines.get(msr);
			if(line != null)
			{
				// The sampler names its aspirator's DEVC, and a line without a flow rate gets 0.
				rec.setValue("DEVC_ID", getMeasurementID(line.v1, 0));
				rec.setValue("FLOWRATE", line.v2.flowRate != null ? line.v2.flowRate : Double.valueOf(0));
				rec.setValue("DELAY", line.v2.delay, false);
			}
			else
			{
				// A sampler on no aspirator's line still gets FLOWRATE 0.
				rec.setValue("FLOWRATE", Double.valueOf(0));
			}
		}

		renderAlarm(rec, msr.getMsrInfo().getAlarmInfo(), msr.getQuantity().get().unitType);
		return finish(out, rec, msr);
	}

	/**
	 * The rectangle, and the direction of the flow: a sign after the quantity ('MASS FLOW +'),
	 * or for the flows into walls the orientation of the walls (IOR).
	 */
	private void renderFlow(FDSRenderRecord rec, FlowMeasurer msr)
	{
		renderAARectangle(rec, "XB", msr.getRect());
		int dir = msr.getDirection();
		if(dir == FlowMeasurer.NET)
			return;
		if(msr.getQuantity().get().quantityType == QuantityType.SOLID)
		{
			// d_plane 2 gives IOR 3 for a positive flow and -3 for a negative one.
			int axis = msr.getRect().d_plane + 1;
			rec.setValue("IOR", Integer.valueOf(dir == FlowMeasurer.POSITIVE ? axis : -axis));
		}
		else
		{
			// A gas flow gets the sign appended: "MASS FLOW" becomes "MASS FLOW +".
			rec.setValue("QUANTITY", rec.getString("QUANTITY") + (dir == FlowMeasurer.POSITIVE ? " +" : " -"));
		}
	}

	/** One record per measurement taken. */
	private boolean renderLayers(IFDSRecordRenderer out, LayerMeasurer msr)
	{
		boolean rendered = false;
		for(int i = 0; i < msr.getNumMeasurements(); i++)
		{
			MeasureOutInfo info = msr.getMsrInfo(i);
			FDSRenderRecord rec = newDevc(getMeasurementID(msr, i));
			renderQuantity(rec, info.getQuantity());
			renderXB(rec, "XB", msr.getLineSeg().getP1(), msr.getLineSeg().getP2());
			renderAlarm(rec, info.getAlarmInfo(), info.getQuantity().get().unitType);
			// Each measurement is its own DEVC over the same segment, finished separately.
			rendered |= finish(out, rec, msr);
		}
		return rendered;
	}

	private boolean renderHvacDevice(IFDSRecordRenderer out, HvacDevice device)
	{
		FDSRenderRecord rec = newDevc(device.getName());
		renderQuantity(rec, device.getQuantity());
		IGeom geom = device.getGeom().getLocalGeom();
		// A device at a point is written there; otherwise it goes at PinConnectionRenderer's
		// anchor.
		if(geom instanceof Point)
			renderLoc(rec, "XYZ", new UnitPoint3D(((Point)geom).loc, Geometry.LU));
		else
			renderLoc(rec, "XYZ", PinConnectionRenderer.getAnchor(device));
		return finish(out, rec, device);
	}

	private void renderQuantity(FDSRenderRecord rec, IQuantity quantity)
	{ d_qmap.renderQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", "DUCT_ID", "NODE_ID", quantity); }

	/** XYZ, and ORIENTATION and ROTATION when they aren't FDS's defaults. */
	private static void renderFreePoint(FDSRenderRecord rec, FreePointLoc loc)
	{
		// A location that is not a point is written at the center of its bounding box.
		Point3d pt = loc.d_geom instanceof Point ? ((Point)loc.d_geom).loc : loc.d_geom.getBoundingBox(new AABox()).getCenter();
		renderLoc(rec, "XYZ", new UnitPoint3D(pt, Geometry.LU));
		if(loc.d_orientation != null)
			rec.setValue("ORIENTATION", toArray(loc.d_orientation), false);
		rec.setValue("ROTATION", loc.d_rotation, false);
	}

	/** XYZ, and the face's normal: IOR when it is along an axis, else ORIENTATION. */
	private static void renderAttachedPoint(FDSRenderRecord rec, AttachedPointLoc loc)
	{
		renderLoc(rec, "XYZ", loc.d_location);
		Vector3d normal = loc.d_faceNormal;
		if(normal != null)
		{
			int ior = GeomUtil.toFDSVec(normal);
			// IOR is used only when the normal maps back exactly to an axis vector. A slanted
			// normal, or one mapped to 0, is written as ORIENTATION.
			if(ior != 0 && GeomUtil.toWorldVec(ior).equals(normal))
				rec.setValue("IOR", Integer.valueOf(ior));
			else
				rec.setValue("ORIENTATION", toArray(normal));
		}
		rec.setValue("ROTATION", loc.d_rotation, false);
	}

	private static FDSArray<Double> toArray(Vector3d v)
	{ return new FDSArray<Double>(Double.valueOf(v.x), Double.valueOf(v.y), Double.valueOf(v.z)); }

	/** SETPOINT (in the unit of the unit type), and the trip flags. */
	private static void renderAlarm(FDSRenderRecord rec, AlarmInfo alarm, int unitType)
	{
		if(alarm == null)
			return;
		rec.setValue("SETPOINT", valueIn(alarm.setpoint, unitType));
		renderTripFlags(rec, alarm.tripFlags);
	}

	/** INITIAL_STATE and LATCH, when they aren't FDS's defaults. */
	private static void renderTripFlags(FDSRenderRecord rec, int tripFlags)
	{
		rec.setValue("INITIAL_STATE", Boolean.valueOf(TripFlags.initiallyOn(tripFlags)), false);
		rec.setValue("LATCH", Boolean.valueOf(TripFlags.latched(tripFlags)), false);
	}

	/** The value in the SI unit of the unit type, or as it is when it can't be. */
	private static Double valueIn(UnitDouble value, int unitType)
	{
		// SIUS.unit throws for a unit type with no unit. Such values, and incompatible ones, are
		// written as their bare number.
		try
		{
			Unit unit = SIUS.unit(unitType);
			if(value.isCompatible(unit))
				return Double.valueOf(value.getValue(unit));
		}
		catch(IllegalArgumentException e)
		{
			// a unit type of no unit
		}
		return Double.valueOf(value.getValueNoUnit());
	}

	//
	// PROP records
	//

	/** The ID of the PROP record of the model(s), which is written (before its first user) the first time. */
	private String ensureProp(IFDSRecordRenderer out, PropKey key)
	{
		// A key not seen in prepare gets an ID here. The PROP is written on first use, before the
		// DEVC that names it.
		String id = d_propIDs.get(key);
		if(id == null)
		{
			id = d_nameMap.generateName("PROP", key.getBaseName());
			d_propIDs.put(key, id);
		}
		if(d_propsRendered.add(key))
			renderProp(out, key, id);
		return id;
	}

	private void renderProp(IFDSRecordRenderer out, PropKey key, String id)
	{
		FDSRenderRecord rec = FDS6Const.newRenderRecord("PROP");
		rec.setValue("ID", id);

		// The spray may be either model of the key, and its FYI is the default.
		SprayModel spray = key.a instanceof SprayModel ? (SprayModel)key.a :
				key.b instanceof SprayModel ? (SprayModel)key.b : null;
		String fyi = spray != null ? spray.getFYI() : "";
		CustomFDSProps custom = CustomFDSProps.EMPTY;

		if(key.a instanceof HeatLinkModel)
		{
			HeatLinkModel link = (HeatLinkModel)key.a;
			rec.setValue("QUANTITY", "LINK TEMPERATURE");
			rec.setValue("RTI", link.getRti(), false);
			rec.setValue("ACTIVATION_TEMPERATURE", link.getActivationTemp(), false);
			rec.setValue("INITIAL_TEMPERATURE", link.getInitialTemp());
			// A heat link's FYI replaces the spray's; a sprinkler link's is used only when the
			// spray has none.
			fyi = link.getFYI();
			custom = link.getCustomFDSProps("PROP");
		}
		else if(key.a instanceof SmokeLinkModel)
		{
			SmokeLinkModel link = (SmokeLinkModel)key.a;
			rec.setValue("QUANTITY", "CHAMBER OBSCURATION");
			rec.setValue("ACTIVATION_OBSCURATION", link.getActivationObscuration(), false);
			if(link.getSpecies() != null)
				rec.setValue("SPEC_ID", link.getSpecies().getName());
			renderLag(rec, link);
			custom = link.getCustomFDSProps("PROP");
		}
		else if(key.a instanceof SprinklerLinkModel)
		{
			SprinklerLinkModel link = (SprinklerLinkModel)key.a;
			rec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
			rec.setValue("RTI", link.getRti(), false);
			rec.setValue("ACTIVATION_TEMPERATURE", link.getActivationTemp(), false);
			rec.setValue("C_FACTOR", link.getCFactor(), false);
			rec.setValue("INITIAL_TEMPERATURE", link.getInitialTemp());
			if(fyi.isEmpty())
				fyi = link.getFYI();
			custom = link.getCustomFDSProps("PROP");
		}

		if(spray != null)
		{
			renderSpray(out, rec, spray);
			// Custom parameters of the link and the spray are merged into one record.
			custom = CustomFDSProps.union(custom, spray.getCustomFDSProps("PROP"));
		}
		if(!fyi.isEmpty())
			rec.setValue("FYI", fyi);

		renderCustomFDSProps(rec, custom);
		// The record is reported as the spray's when there is one.
		out.render(rec, spray != null ? spray : key.a);
	}

	/** Cleary's model (ALPHA_C, BETA_C, ALPHA_E, BETA_E) or Heskestad's (LENGTH). */
	private static void renderLag(FDSRenderRecord rec, SmokeLinkModel link)
	{
		SmokeLinkModel.ISpec spec = link.getSpec();
		if(spec instanceof SmokeLinkModel.Cleary)
		{
			SmokeLinkModel.Cleary cleary = (SmokeLinkModel.Cleary)spec;
			rec.setValue("ALPHA_C", Double.valueOf(cleary.alphaC));
			rec.setValue("BETA_C", Double.valueOf(cleary.betaC));
			rec.setValue("ALPHA_E", Double.valueOf(cleary.alphaE));
			rec.setValue("BETA_E", Double.valueOf(cleary.betaE));
		}
		else if(spec instanceof SmokeLinkModel.Heskestad)
		{
			rec.setValue("LENGTH", ((SmokeLinkModel.Heskestad)spec).length);
		}
	}

	/** The particles, the flow and the jets of the spray (a TABL record of the jets when a single SPRAY_ANGLE can't give them). */
	private void renderSpray(IFDSRecordRenderer out, FDSRenderRecord rec, SprayModel spray)
	{
		if(spray.getParticle() != null)
			rec.setValue("PART_ID", spray.getParticle().getName());

		SprayModel.FlowRate flow = spray.getFlowRate();
		if(flow instanceof SprayModel.MassFlowRate)
		{
			rec.setValue("MASS_FLOW_RATE", ((SprayModel.MassFlowRate)flow).d_rate);
		}
		else if(flow instanceof SprayModel.VolumeFlowRate)
		{
			rec.setValue("FLOW_RATE", ((SprayModel.VolumeFlowRate)flow).d_rate);
		}
		else if(flow instanceof SprayModel.PressurizedFlowRate)
		{
			SprayModel.PressurizedFlowRate pf = (SprayModel.PressurizedFlowRate)flow;
			rec.setValue("OPERATING_PRESSURE", pf.d_opPressure);
			rec.setValue("K_FACTOR", pf.d_kFactor == null ? null : Double.valueOf(pf.d_kFactor.getValueNoUnit()));
		}
		else if(flow instanceof SprayModel.VaryingFlowRate)
		{
			SprayModel.VaryingFlowRate vf = (SprayModel.VaryingFlowRate)flow;
			rec.setValue("PRESSURE_RAMP", rampID(spray, "PRESSURE_RAMP", vf.d_pressureRamp));
			rec.setValue("OPERATING_PRESSURE", vf.d_opPressure);
			rec.setValue("K_FACTOR", vf.d_kFactor == null ? null : Double.valueOf(vf.d_kFactor.getValueNoUnit()));
			rec.setValue("FLOW_RATE", vf.d_rate);
		}
		// A flow ramp applies to every kind of flow rate.
		if(flow != null && flow.d_ramp != null)
			rec.setValue("FLOW_RAMP", rampID(spray, "FLOW_RAMP", flow.d_ramp));

		List<SprayModel.Jet> jets = spray.getJets();
		if(jets.isEmpty())
			return;
		SprayModel.Jet first = jets.get(0);
		// Only one jet with no longitudes and the whole flow fits SPRAY_ANGLE. Two jets, or one
		// with longitudes, need a table.
		if(jets.size() == 1 && first.d_long1 == null && first.d_long2 == null && first.d_flowFrac == 1.0)
		{
			rec.setValue("SPRAY_ANGLE", Arrays.asList(first.d_lat1, first.d_lat2));
			rec.setValue("PARTICLE_VELOCITY", first.d_velocity);
			rec.setValue("ORIFICE_DIAMETER", first.d_orificeDiam);
		}
		else
		{
			rec.setValue("SPRAY_PATTERN_TABLE", renderTable(out, spray));
		}
	}

	private String rampID(SprayModel spray, String param, Ramp ramp)
	{
		if(ramp == null)
			return null;
		// Ramps are kept by ID and written after all devices; the same ID again replaces the
		// earlier ramp.
		String id = RampRenderer.createID(d_nameMap, spray.getName(), param);
		d_ramps.put(id, ramp);
		return id;
	}

	/**
	 * Writes the jets of the spray as the rows of a spray pattern table (LAT1, LAT2, LON1, LON2,
	 * VELOCITY, MASS FLOW FRACTION; all around the axis is 0 to 360).
	 *
	 * @return the table's ID
	 */
	private String renderTable(IFDSRecordRenderer out, SprayModel spray)
	{
		// Table angles and velocities use the units of the PROP fields they stand in for.
		Unit angle = FDS6Const.getRecordSpecs().get("PROP").fields.get("SPRAY_ANGLE").unit;
		Unit velocity = FDS6Const.getRecordSpecs().get("PROP").fields.get("PARTICLE_VELOCITY").unit;

		// One TABL record per jet, all sharing this ID.
		String id = d_nameMap.generateName("TABL", spray.getName());
		for(SprayModel.Jet jet : spray.getJets())
		{
			FDSRenderRecord row = FDS6Const.newRenderRecord("TABL");
			row.setValue("ID", id);
			row.setValue("TABLE_DATA", Arrays.asList(
					valueIn(jet.d_lat1, angle, 0),
					valueIn(jet.d_lat2, angle, 0),
					valueIn(jet.d_long1, angle, 0),
					valueIn(jet.d_long2, angle, 360),
					valueIn(jet.d_velocity, velocity, 0),
					Double.valueOf(jet.d_flowFrac)));
			out.render(row, spray);
		}
		return id;
	}

	/** The value in the unit (as it is when it can't be), or the default for none. */
	private static Double valueIn(UnitDouble value, Unit unit, double def)
	{
		if(value == null)
			return Double.valueOf(def);
		// With no unit, or an incompatible one, the bare number is written.
		return Double.valueOf(unit != null && value.isCompatible(unit) ? value.getValue(unit) : value.getValueNoUnit());
	}

	/**
	 * Writes the PROP record of the device's own properties (a thermocouple's bead, a heat flux
	 * gauge, the velocity of a pressure coefficient) when they aren't all FDS's defaults or the
	 * record has custom parameters.
	 *
	 * @return the record's ID, or null when none is written
	 */
	private String renderOwnProp(IFDSRecordRenderer out, IDevice device)
	{
		// Scratch record: defaults are left out, so an empty one means nothing to write.
		FDSRenderRecord props = FDS6Const.newRenderRecord("PROP");
		if(device instanceof Thermocouple)
		{
			Thermocouple tc = (Thermocouple)device;
			props.setValue("BEAD_DIAMETER", tc.getBeadDiameter(), false);
			props.setValue("BEAD_EMISSIVITY", tc.getBeadEmissivity(), false);
			props.setValue("BEAD_DENSITY", tc.getBeadDensity(), false);
			props.setValue("BEAD_SPECIFIC_HEAT", tc.getBeadSpecificHeat(), false);
		}
		else if(device instanceof GaugeHeatFluxMeasurer)
		{
			GaugeHeatFluxMeasurer gauge = (GaugeHeatFluxMeasurer)device;
			props.setValue("GAUGE_TEMPERATURE", gauge.getGaugeTemperature(), false);
			props.setValue("GAUGE_EMISSIVITY", gauge.getGaugeEmissivity(), false);
		}
		else if(device instanceof PressureCoeffMeasurer)
		{
			props.setValue("CHARACTERISTIC_VELOCITY", ((PressureCoeffMeasurer)device).getCharacteristicVelocity(), false);
		}
		else
		{
			return null;
		}

		CustomFDSProps custom = device.getCustomFDSProps("PROP");
		// The ID is made only when a record is written, so no name is used up for nothing.
		if(props.empty() && custom.isEmpty())
			return null;

		String id = d_nameMap.generateName("PROP", device.getName());
		FDSRenderRecord rec = FDS6Const.newRenderRecord("PROP");
		rec.setValue("ID", id);
		for(Map.Entry<String, Object> e : props.getProperties().entrySet())
			rec.setValue(e.getKey(), e.getValue());
		renderCustomFDSProps(rec, custom);
		out.render(rec, device);
		return id;
	}
}
