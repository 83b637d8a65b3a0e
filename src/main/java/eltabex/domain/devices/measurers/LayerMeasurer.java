package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.InPin;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A layer zoning device: along a vertical segment (XB), FDS estimates the
 * height of the interface between the hot upper layer and the cool lower one,
 * and the temperature of each layer. The device takes any of the three
 * measurements (LAYER HEIGHT, UPPER TEMPERATURE, LOWER TEMPERATURE), each
 * written as a DEVC record of its own, with its own alarm.
 */
public class LayerMeasurer extends ASourceDevice implements IMeasurer, IFreezable, IDirectDependent
{
	/**
	 * All three measurements are built whether taken or not, so each keeps its alarm. The flags
	 * follow the order HEIGHT, UPPER, LOWER.
	 */
	public LayerMeasurer(String name, boolean layerHeight, boolean upperTemp, boolean lowerTemp, UnitLineSeg3D lineSeg)
	{
		super(name);
		d_lineSeg = lineSeg;
		d_measures = new boolean[] { layerHeight, upperTemp, lowerTemp };
		d_infos = newInfos(this);
		d_input = new InPin(this);
	}

	/**
	 * The order must match HEIGHT, UPPER and LOWER, and the flags in d_measures.
	 */
	private static MeasureOutInfo[] newInfos(LayerMeasurer source)
	{
		return new MeasureOutInfo[] {
				new MeasureOutInfo(source, Quantity.LAYER_HEIGHT.create(), Intl.intl("Layer Height")),
				new MeasureOutInfo(source, Quantity.UPPER_TEMPERATURE.create(), Intl.intl("Upper Temperature")),
				new MeasureOutInfo(source, Quantity.LOWER_TEMPERATURE.create(), Intl.intl("Lower Temperature")) };
	}

	/** The measurement of the layer height (it is taken when {@link #measuresHeight()}). */
	public MeasureOutInfo getHeightInfo()
	{ return d_infos[HEIGHT]; }

	/** The measurement of the upper layer's temperature (taken when {@link #measuresUpperTemp()}). */
	public MeasureOutInfo getUpperTempInfo()
	{ return d_infos[UPPER]; }

	/** The measurement of the lower layer's temperature (taken when {@link #measuresLowerTemp()}). */
	public MeasureOutInfo getLowerTempInfo()
	{ return d_infos[LOWER]; }

	public boolean measuresHeight()
	{ return d_measures[HEIGHT]; }

	public boolean measuresUpperTemp()
	{ return d_measures[UPPER]; }

	public boolean measuresLowerTemp()
	{ return d_measures[LOWER]; }

	/** The measurements taken, in the order height, upper temperature, lower temperature. */
	private List<MeasureOutInfo> getTaken()
	{
		// Rebuilt on each call. With only the upper and lower temperatures taken, index 0 is the
		// upper one and index 1 the lower. With none taken the list is empty.
		List<MeasureOutInfo> ret = new ArrayList<MeasureOutInfo>();
		for(int i = 0; i < d_infos.length; i++)
			if(d_measures[i])
				ret.add(d_infos[i]);
		return ret;
	}

	/**
	 * Can be 0 when no measurement is taken.
	 */
	@Override
	public int getNumMeasurements()
	{ return getTaken().size(); }

	/** The measurement of the index among those taken. */
	@Override
	public MeasureOutInfo getMsrInfo(int index)
	{ return getTaken().get(index); }

	/** The value pin of each measurement taken, followed by its alarm pin when it has one. */
	@Override
	public List<IOutPin> getOutputPins()
	{
		// With the height and the lower temperature taken, and only the latter alarmed, this
		// gives: height value, lower value, lower alarm.
		List<IOutPin> pins = new ArrayList<IOutPin>();
		for(MeasureOutInfo info : getTaken())
			info.getOutputPins(pins);
		return pins;
	}

	/** The input that freezes the device while it is on. */
	@Override
	public InPin getInputPin()
	{ return d_input; }

	/** The vertical segment the layers are estimated along (XB). */
	public UnitLineSeg3D getLineSeg()
	{ return d_lineSeg; }

	/**
	 * Fires changedEvt so the display and listeners see the new segment.
	 */
	public void setLineSeg(UnitLineSeg3D lineSeg)
	{
		d_lineSeg = lineSeg;
		changedEvt();
	}

	/**
	 * Built in model length units by the same conversion as the beam detector.
	 */
	@Override
	public IGeomNode getGeom()
	{ return GeomNodeUtil.newNode(PathObscurationMeasurer.toGeom(d_lineSeg)); }

	/** Takes a line segment; other geometries are ignored. */
	@Override
	public void setGeom(IGeomNode node)
	{
		// Nodes that flatten to anything but a line segment leave the device unchanged.
		IGeom geom = node.flatten().getLocalGeom();
		if(geom instanceof LineSeg)
			setLineSeg(PathObscurationMeasurer.fromGeom((LineSeg)geom));
	}

	/**
	 * Drawn as an orange edge of width 2.0.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{ return new DisplayGeom(getGeom(), new IPrimProps.Edge(s_color, 2.0, IPrimProps.DEF_STIPPLE, 0)); }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!super.equals(o))
			return false;
		LayerMeasurer other = (LayerMeasurer)o;
		if(!d_lineSeg.equals(other.d_lineSeg))
			return false;
		// Alarms are compared for all three measurements, including the ones not taken.
		for(int i = 0; i < d_infos.length; i++)
			if(d_measures[i] != other.d_measures[i] ||
					!theUtil.equal(d_infos[i].getAlarmInfo(), other.d_infos[i].getAlarmInfo()))
				return false;
		return true;
	}

	/**
	 * Hashes only the superclass part, so the hash stays consistent with equals while the segment
	 * or alarms change.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	/** A copy with pins of its own, frozen by the same devices and controls. */
	@Override
	public Object clone()
	{
		// super.clone shares the arrays and pins. Without the new arrays and copyFor, the copy
		// would toggle, alarm and drive the original's pins.
		LayerMeasurer copy = (LayerMeasurer)super.clone();
		copy.d_measures = d_measures.clone();
		copy.d_infos = new MeasureOutInfo[d_infos.length];
		for(int i = 0; i < d_infos.length; i++)
			copy.d_infos[i] = d_infos[i].copyFor(copy);
		copy.d_input = d_input.copyFor(copy);
		return copy;
	}

	// =========================================================================
	// Implementation of IDirectDependent: the devices and controls freezing it
	// =========================================================================

	@Override
	public void takeDepSnapshot(DepList deps)
	{ d_input.takeDepSnapshot(deps, DLink.WEAK); }

	/**
	 * Only when dep drives the freezing input are the candidates narrowed to signal sources.
	 */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		if(d_input.isDrivenBy(dep))
			Util.keepIfNullOr(candidates, ISignalSource.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{ return d_input.taskReplaceSource(dep, replacement); }

	/**
	 * No change to a device or control freezing this one needs an update here.
	 */
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{ return EmptyTask.INSTANCE; }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final int HEIGHT = 0, UPPER = 1, LOWER = 2;

	/**
	 * Orange, the same as the thermocouple's base color.
	 */
	private static final Color s_color = Color.ORANGE;

	private UnitLineSeg3D d_lineSeg;
	/** Whether each measurement is taken: height, upper temperature, lower temperature. */
	private boolean[] d_measures;
	/**
	 * Always three entries, indexed by HEIGHT, UPPER and LOWER.
	 */
	private MeasureOutInfo[] d_infos;
	private InPin d_input;

	private static final long serialVersionUID = 1L;
}
