/*
 * Turns HVAC domain objects (ducts, fans, filters, air coils, leaks and nodes) into FDS "HVAC"
 * records. The batch entry point first gathers the ducts and duct-loss objects from its input, so
 * that node records can list their connected ducts and build per-duct-pair loss matrices. It then
 * sends each component to a type-specific helper that fills one record. Nodes, filters and leaks
 * go straight to the output. Ducts, fans and air coils instead register their record and control
 * input with the pin connection renderer. Ramps that components refer to are collected in a shared
 * map and written once, in doneRendering, after every component.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacUtil;
import eltabex.domain.ramp.Ramp;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

/**
 * Renders HVAC records for FDS.
 */
public class HvacRenderer extends AFDS6Renderer {
	/**
	 * Ramps referenced by rendered components, keyed by their generated unique ID. A second ramp
	 * under the same ID replaces the first. Entries are written out only by doneRendering.
	 */
	private final Map<String, Ramp> d_rampsUsed;

	private final FDSNameMap d_uniqueNameMap;

	/**
	 * Every duct loss seen by the batch render method. getLossList searches it, so it must be
	 * filled before any node is rendered. The list only grows, so losses from earlier calls stay
	 * in it.
	 */
	private final List<HvacDuctLoss> d_ductLosses;

	/**
	 * Every duct seen by the batch render method, used by renderNode to find the ducts connected
	 * to a node. Like d_ductLosses, it keeps entries from earlier calls.
	 */
	private final List<HvacDuct> d_ducts;

	private final PinConnectionRenderer d_pinConnRenderer;

	/**
	 * Unique vent names, preferred over display names when nodes and leaks refer to a vent.
	 */
	private final Map<Vent, String> d_ventNames;

	/**
	 * Written as a leak's vent ID when that side of the leak has no vent.
	 */
	private static final String LEAK_AMBIENT="AMBIENT";

	/**
	 * Constructs the renderer while providing needed functors.
	 * 
	 * @param uniqueNameMap unique naming agent
	 * @param pcr pin reference collector
	 * @param ventNames assigned names where display string may not be sufficient
	 */
	public HvacRenderer(final FDSNameMap uniqueNameMap, final PinConnectionRenderer pcr, final Map<Vent, String> ventNames) {
		d_uniqueNameMap=uniqueNameMap;
		d_pinConnRenderer=pcr;
		d_ventNames=ventNames;

		d_rampsUsed=new HashMap<String, Ramp>();

		d_ductLosses=new ArrayList<HvacDuctLoss>();

		d_ducts=new ArrayList<HvacDuct>();
	}

	@Override
	public void getPyroTypes(final Set<Class<? extends IPyroObject>> objs) {
		objs.add(HvacComponent.class);
		objs.add(HvacDuctLoss.class);
	}

	@Override
	public boolean render(final IFDSRecordRenderer rc, final Collection<? extends IPyroObject> objs) {
		// Ducts and losses are gathered from the whole collection before the loop, because a node
		// may come before the ducts it connects to.
		d_ductLosses.addAll(theUtil.filter(objs, HvacDuctLoss.class));
		d_ducts.addAll(theUtil.filter(objs, HvacDuct.class));

		boolean ret=false;
		for(final HvacComponent hc:theUtil.filter(objs, HvacComponent.class)) {
			// The result is true if at least one component reports that it rendered.
			ret|=render(rc, hc);
		}

		// finish off by rendering Ramps
		doneRendering(rc);
		return ret;
	}

	/**
	 * Renders the hvac data to the desired output.
	 * 
	 * @param out the renderer to use
	 * @param hvac the hvac component to render
	 * @return true if the hvac was renderable
	 */
	public boolean render(final IFDSRecordRenderer out, final HvacComponent hvac) {
		// Exactly one record is built per component, and the type helpers below add keys to it.
		final FDSRenderRecord rec=FDS6Const.newRenderRecord("HVAC");

		final String objId=hvac.getName();

		rec.setValue("ID", objId);

		rec.setValue("TYPE_ID", hvac.getProp("TYPE_ID"));

		// The type checks are not exclusive. An object that is an instance of several of these
		// types has each matching helper applied to the same record. Every helper shown returns
		// true, so this method returns true unless a helper throws.
		if(hvac instanceof HvacAircoil) {
			if(!renderAircoil(out, rec, d_uniqueNameMap, d_rampsUsed, (HvacAircoil)hvac)) {
				return false;
			}
		}
		if(hvac instanceof HvacDuct) {
			if(!renderDuct(out, rec, d_uniqueNameMap, d_rampsUsed, (HvacDuct)hvac)) {
				return false;
			}
		}
		if(hvac instanceof HvacFan) {
			if(!renderFan(out, rec, d_uniqueNameMap, d_rampsUsed, (HvacFan)hvac)) {
				return false;
			}
		}
		if(hvac instanceof HvacFilter) {
			if(!renderFilter(out, rec, d_uniqueNameMap, d_rampsUsed, (HvacFilter)hvac)) {
				return false;
			}
		}
		if(hvac instanceof HvacLeak) {
			if(!renderLeak(out, rec, (HvacLeak)hvac)) {
				return false;
			}
		}
		if(hvac instanceof HvacNode) {
			if(!renderNode(out, rec, (HvacNode)hvac)) {
				return false;
			}
		}
		return true;
	}

	private boolean renderDuct(final IFDSRecordRenderer out, final FDSRenderRecord rec, final FDSNameMap uniqueNameMap, final Map<String, Ramp> rampsUsed, final HvacDuct hd) {
		// output cross-sectional area of duct
		final HvacDuct.Shape shape=(HvacDuct.Shape)hd.getProp("opt_shape");
		// Switching on a null shape throws NullPointerException. A shape outside the two cases
		// writes no size keys.
		switch(shape) {
		case CIRCULAR:
			rec.setValue("DIAMETER", hd.getProp("DIAMETER"), true);
			break;
		case NON_CIRCULAR:
			rec.setValue("AREA", hd.getProp("AREA"), true);
			rec.setValue("PERIMETER", hd.getProp("PERIMETER"), true);
			break;
		default:
			break;
		}

		// output data specific to None/Damper/Volflow/Fan/Aircoil modes
		final HvacDuct.AirflowObj type=(HvacDuct.AirflowObj)hd.getProp("opt_none_damper_fan");
		switch(type) {
		case DAMPER:
			rec.setValue("DAMPER", Boolean.valueOf(true), false);
			break;
		case VOLFLOW:
			renderTVal(rec, uniqueNameMap, rampsUsed, hd.getName(), hd.getVolflow(), "VOLUME_FLOW", "RAMP_ID", "TAU_VF", true);
			break;
		case FAN:
			rec.setValue("FAN_ID", ((NamedPyroObject)hd.getProp("FAN_ID")).getName());
			break;
		case AIRCOIL:
			rec.setValue("AIRCOIL_ID", ((NamedPyroObject)hd.getProp("AIRCOIL_ID")).getName());
			break;
		default:
			break;
		}

		@SuppressWarnings("unchecked")
		final List<UnitDouble> loss=(List<UnitDouble>)hd.getProp("LOSS");
		assert loss!=null;
		assert loss.size()==2;
		// A duct loss is a pair of values (forward and reverse flow). With size 2 there is one
		// set, so the values land at indices [0,0] and [1,0].
		rec.setValue("LOSS", convertLossListToArray(loss, 2));

		@SuppressWarnings("unchecked")
		final List<HvacNode> ductNodes=(List<HvacNode>)hd.getProp("NODE_ID");
		final List<String> ductNodeNames=new ArrayList<String>();
		// Null entries in the node slots are skipped, so NODE_ID can have fewer than two names.
		for(final HvacNode hn:ductNodes) {
			if(hn!=null) {
				ductNodeNames.add(hn.getName());
			}
		}
		rec.setValue("NODE_ID", ductNodeNames);

		rec.setValue("REVERSE", hd.getProp("REVERSE"), false);

		rec.setValue("ROUGHNESS", hd.getProp("ROUGHNESS"), false);

		rec.setValue("LENGTH", hd.getFinalLength(), false);

		renderCustomFDSProps(rec, hd);

		// The record is not passed to out.render here. It is handed to the pin connection
		// renderer, together with the keys to use for a control or device input.
		d_pinConnRenderer.markForInputRetrieval(hd.getInputPin(), rec, "CTRL_ID", "DEVC_ID");

		d_pinConnRenderer.renderConnections(out, hd);

		return true;
	}

	private boolean renderFan(final IFDSRecordRenderer out, final FDSRenderRecord rec, final FDSNameMap uniqueNameMap, final Map<String, Ramp> rampsUsed, final HvacFan hf) {
		@SuppressWarnings("unchecked")
		final List<UnitDouble> loss=(List<UnitDouble>)hf.getProp("LOSS");
		// With size 1, every loss entry becomes its own set: entry k goes to index [0,k].
		rec.setValue("LOSS", convertLossListToArray(loss, 1));

		renderTimeFunc(rec, uniqueNameMap, rampsUsed, hf.getName(), hf.getTauFunc(), null, "TAU_FAN");

		// The fan model selects which flow parameters are written. A model matching none of the
		// three constants writes none.
		final int fanModel=((Integer)hf.getProp("opt_fan_model")).intValue();
		// output parameter(s) relative to the unique fan model parameters
		if(fanModel==HvacFan.FAN_MODEL_QUADRATIC.intValue()) {
			rec.setValue("MAX_FLOW", hf.getProp("MAX_FLOW"));
			rec.setValue("MAX_PRESSURE", hf.getProp("MAX_PRESSURE"));
		} else if(fanModel==HvacFan.FAN_MODEL_PRESDROP.intValue()) {
			renderVariant(out, rec, uniqueNameMap, rampsUsed, hf.getName(), hf.getPressureFlow(), null, "RAMP_ID");
		} else if(fanModel==HvacFan.FAN_MODEL_VOLFLOW.intValue()) {
			rec.setValue("VOLUME_FLOW", hf.getProp("VOLUME_FLOW"));
		}

		renderCustomFDSProps(rec, hf);

		d_pinConnRenderer.markForInputRetrieval(hf.getInputPin(), rec, "CTRL_ID", "DEVC_ID");

		d_pinConnRenderer.renderConnections(out, hf);

		return true;
	}

	private boolean renderNode(final IFDSRecordRenderer out, final FDSRenderRecord rec, final HvacNode hn) {
		// get DUCT_IDs
		final Collection<HvacDuct> ducts=theUtil.filter(d_ducts, HvacUtil.getConnectedDuctsFilter(hn));
		final List<String> ductNames=new ArrayList<String>();
		for(final HvacDuct hd:ducts) {
			if(hd!=null) {
				ductNames.add(hd.getName());
			}
		}
		rec.setValue("DUCT_ID", ductNames);

		// the final node type decides between AMBIENT, VENT_ID or neither
		final HvacNode.NodeType nt=hn.getFinalNodeType(ducts.size());
		switch(nt) {
		case AMBIENT:
			rec.setValue("AMBIENT", Boolean.valueOf(true), true);
			break;
		case VENT:
			final Vent vent=hn.getVent();
			assert vent!=null;
			// fetch assigned name instead of display name from map
			final String ventAssignName=d_ventNames.get(vent);
			final String ventName;
			if(ventAssignName==null) {
				// A missing unique name is reported on stderr, and the display name is used
				// instead.
				System.err.printf("HVAC Vent not assigned a unique name: %s%n", vent.getName());
				ventName=vent.getName();
			} else {
				ventName=ventAssignName;
			}
			rec.setValue("VENT_ID", ventName);
			break;
		default:
			break;
		}

		// render XYZ only in case object is not a VENT
		if(nt!=HvacNode.NodeType.VENT) {
			final UnitPoint3D p=(UnitPoint3D)hn.getProp("XYZ");
			assert p!=null;
			renderLoc(rec, "XYZ", p);
		}

		// add filter if present
		final HvacFilter hf=hn.getFilter();
		if(hf!=null) {
			rec.setValue("FILTER_ID", hf.getName());
		}

		// add loss if present
		if(nt.terminal) {
			// get terminal loss info
			rec.setValue("LOSS", convertLossListToArray(hn.getTerminalLoss(), 2), false);
		} else {
			// For n connected ducts, this is an n×n list, or null when every pair's loss is null
			// or near zero; in that case LOSS is omitted.
			final List<UnitDouble> loss=getLossList(hn, ducts);
			// filter a list full of null's or otherwise nothing-distinct from null losses
			if(loss!=null&&loss.size()>0) {
				// Grouping by ducts.size() makes a square matrix. With 3 ducts, list entry k goes
				// to [k%3, k/3], that is [index of duct1, index of duct2].
				rec.setValue("LOSS", convertLossListToArray(loss, ducts.size()), false);
			}
		}

		renderCustomFDSProps(rec, hn);

		out.render(rec, hn);

		return true;
	}

	/**
	 * Returns a list of loss values for every pair of ducts from the given collection
	 * ; will include nulls to fill out the set in the case where ducts are known but not all connections.
	 * 
	 * @param node the node from which the loss values are measured
	 * @param ducts the collection of ducts to use
	 * 
	 * @return the list of loss values, or null if no duct pair has a nonzero loss.
	 */
	protected List<UnitDouble> getLossList(final HvacNode node, final Collection<HvacDuct> ducts) {
		boolean addAtLeastOne=false;
		// The outer loop runs over duct2 and the inner loop over duct1. For ducts A and B, the
		// (duct1, duct2) order is (A,A),(B,A),(A,B),(B,B). Pairs of a duct with itself are
		// included.
		final List<UnitDouble> ret=new ArrayList<UnitDouble>(ducts.size()*ducts.size());
		for(final HvacDuct duct2:ducts) {
			for(final HvacDuct duct1:ducts) {
				final Collection<HvacDuctLoss> losses=theUtil.filter(d_ductLosses, HvacUtil.getDuctLossFilter(node, duct1, duct2));

				// Only the first matching loss object is used, and its loss is read relative to
				// duct1.
				UnitDouble ud=losses.isEmpty()?null:losses.iterator().next().getLoss(duct1);

				if(ud!=null) {
					// The loss is read as a dimensionless value. Values that theUtil.eq0 treats as
					// zero within 1e-9 count as absent.
					final double chk=ud.getValue(Unit.ONE);
					final double EPS=1e-9;
					if(theUtil.eq0(chk, EPS)) {
						ud=null;
					}
				}

				addAtLeastOne|=ud!=null;
				ret.add(ud);
			}
		}

		// Returning null lets the caller skip the LOSS key entirely rather than write an all-empty
		// matrix.
		return addAtLeastOne?ret:null;
	}

	private static FDSArray<UnitDouble> convertLossListToArray(final List<UnitDouble> loss, final int size) {
		final FDSArray<UnitDouble> ret=new FDSArray<UnitDouble>(FDS6Const.HVAC_LOSS_DIMENSIONS);
		final Iterator<UnitDouble> it=loss.iterator();
		// The list is cut into loss.size()/size sets of size entries, with entry jj of set ii
		// stored at [jj, ii]. Leftover entries, when the length is not a multiple of size, are
		// never read, and with assertions enabled the final assert then fails.
		final int nSets=loss.size()/size;
		for(int ii=0;ii<nSets;ii++) {
			for(int jj=0;jj<size;jj++) {
				UnitDouble ud=it.next();

				// filter values almost zero
				if(ud!=null) {
					final double vv=ud.getValueNoUnit();
					final double eps=1e-9;
					// Near-zero losses are stored as null, the same as missing ones.
					if(theUtil.eq0(vv, eps)) {
						ud=null;
					}
				}
				ret.set(ud, new int[] {
					jj, ii
				});
			}
		}
		assert !it.hasNext();
		return ret;
	}

	private boolean renderAircoil(final IFDSRecordRenderer out, final FDSRenderRecord rec, final FDSNameMap uniqueNameMap, final Map<String, Ramp> rampsUsed, final HvacAircoil ha) {
		final HvacAircoil.Model type=(HvacAircoil.Model)ha.getProp("opt_aircoil_model");
		switch(type) {
		case COOLANT:
			rec.setValue("COOLANT_SPECIFIC_HEAT", ha.getProp("COOLANT_SPECIFIC_HEAT"));
			rec.setValue("COOLANT_MASS_FLOW", ha.getProp("COOLANT_MASS_FLOW"));
			rec.setValue("COOLANT_TEMPERATURE", ha.getProp("COOLANT_TEMPERATURE"));
			// EFFICIENCY is written as a one-entry list
			final List<Object> efficiencies=new ArrayList<Object>();
			efficiencies.add(ha.getProp("EFFICIENCY"));
			rec.setValue("EFFICIENCY", efficiencies);
			break;
		case FIXEDQ:
			final TimeBasedValue fixedQ=ha.getFixedQ();
			// FIXED_Q may be constant or time-varying. The helper can register a ramp in rampsUsed
			// and writes TAU_AC for a tau-based value.
			renderTVal(rec, uniqueNameMap, rampsUsed, ha.getName(), fixedQ, "FIXED_Q", "RAMP_ID", "TAU_AC", false);
			break;
		default:
			break;
		}

		renderCustomFDSProps(rec, ha);

		d_pinConnRenderer.markForInputRetrieval(ha.getInputPin(), rec, "CTRL_ID", "DEVC_ID");

		d_pinConnRenderer.renderConnections(out, ha);

		return true;
	}

	private boolean renderFilter(final IFDSRecordRenderer out, final FDSRenderRecord rec, final FDSNameMap uniqueNameMap, final Map<String, Ramp> rampsUsed, final HvacFilter hf) {
		final HvacFilter.LossModel lossModel=(HvacFilter.LossModel)hf.getProp("opt_loss_ramp");
		switch(lossModel) {
		case LINEAR:
			@SuppressWarnings("unchecked")
			final List<UnitDouble> loss=(List<UnitDouble>)hf.getProp("LOSS");
			// output linear values for LOSS & CLEAN_LOSS
			rec.setValue("LOSS", convertLossListToArray(loss, 1));
			rec.setValue("CLEAN_LOSS", hf.getProp("CLEAN_LOSS"));

			break;
		case CUSTOM:
			assert(hf.getCustomLoss().isRamp());
			// A custom loss ramp gets a unique ID derived from the filter name. It is recorded in
			// rampsUsed and written later by doneRendering.
			final String rampName=RampRenderer.createID(uniqueNameMap, hf.getName(), "RAMP_ID");
			rampsUsed.put(rampName, (Ramp)hf.getCustomLoss().val);

			rec.setValue("RAMP_ID", rampName, false);
			break;
		default:
			break;
		}

		rec.setValue("LOADING", hf.getProp("LOADING"));

		rec.setValue("LOADING_MULTIPLIER", hf.getProp("LOADING_MULTIPLIER"));

		rec.setValue("EFFICIENCY", hf.getProp("EFFICIENCY"));

		@SuppressWarnings("unchecked")
		final List<ExSpec> filterSpecs=(List<ExSpec>)hf.getProp("SPEC_ID");

		// NOTE: Do not output SPEC_ID property if list is empty.
		final List<String> specIDs=new ArrayList<String>();
		// An empty species list writes no SPEC_ID key. A null list throws NullPointerException
		// here.
		if(filterSpecs.size()>0) {
			for(final ExSpec es:filterSpecs) {
				specIDs.add(es.getName());
			}
			rec.setValue("SPEC_ID", specIDs);
		}

		renderCustomFDSProps(rec, hf);

		out.render(rec, hf);

		return true;
	}

	private boolean renderLeak(final IFDSRecordRenderer out, final FDSRenderRecord rec, final HvacLeak hl) {
		final Vent v1=hl.getVent1(), v2=hl.getVent2();
		// Either side of a leak may lack a vent, in which case it is written as AMBIENT.
		renderLeakVent(rec, v1, "VENT_ID");
		renderLeakVent(rec, v2, "VENT2_ID");

		rec.setValue("AREA", hl.getLeakArea(), false);

		rec.setValue("LEAK_ENTHALPY", Boolean.valueOf(hl.isEnthalpyCalc()), false);

		@SuppressWarnings("unchecked")
		final List<UnitDouble> loss=(List<UnitDouble>)hl.getProp("LOSS");
		// A leak loss is flattened with size 1, one value per set.
		rec.setValue("LOSS", convertLossListToArray(loss, 1), false);

		renderCustomFDSProps(rec, hl);

		out.render(rec, hl);

		return true;
	}

	private void renderLeakVent(final FDSRenderRecord rec, final Vent v, final String key) {
		// prefer the assigned unique name over the display name
		final String assignName=v==null?null:d_ventNames.get(v);
		// The order of choice is: AMBIENT when there is no vent, otherwise the assigned unique
		// name, otherwise the vent's display name.
		rec.setValue(key, v==null?LEAK_AMBIENT:(assignName!=null?assignName:v.getName()));
	}

	@Override
	public void doneRendering(final IFDSRecordRenderer out) {
		super.doneRendering(out);

		// Ramps go out only after all components, because every helper may have added to
		// d_rampsUsed. The map is not cleared here.
		RampRenderer.render(out, d_rampsUsed, d_pinConnRenderer);
	}
}
