/*
 * Turns HVAC records into HVAC component objects (aircoil, duct, fan, filter, node, leak) and
 * links them to each other, to vents and to species. The work runs in three phases: process builds
 * one component per record and stores it in a per-type map keyed by its record; done resolves
 * links between HVAC records (duct to nodes, fan and aircoil, node to ducts, losses and filter);
 * postProcess resolves links to vents and species. Links are stored as raw IDs at first and
 * swapped for objects later, so every record must be processed before done or postProcess runs.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.ExSpecList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.TriConsumer;

public class HvacParser extends AFDS6Parser {
	/**
	 * Maps from each accepted record to the component built from it. LinkedHashMap keeps file
	 * order, so later phases walk records in input order and findById returns the first record
	 * with a matching ID.
	 */
	private Map<FDSParseRecord,HvacAircoil> d_aircoilMap;
	private Map<FDSParseRecord,HvacDuct> d_ductMap;
	private Map<FDSParseRecord,HvacFan> d_fanMap;
	private Map<FDSParseRecord,HvacFilter> d_filterMap;
	private Map<FDSParseRecord,HvacNode> d_nodeMap;
	/**
	 * Nodes that gave a VENT_ID and are not ambient; their node type is left unset until
	 * postProcessVentNodes resolves the vent.
	 */
	private Map<FDSParseRecord,HvacNode> d_nodesWithVents;
	private Map<FDSParseRecord,HvacLeak> d_leakMap;
	/**
	 * Used by parseDuct to queue DEVC_ID and CTRL_ID for later retrieval.
	 */
	private PinConnParser d_pinConns;
	/**
	 * Supplies the vent map read in postProcess, so its vents must be parsed before then.
	 */
	private VentParser d_ventParser;
	
	public HvacParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns, VentParser ventParser) {
		super(parsingInfo);
		d_aircoilMap = new LinkedHashMap<FDSParseRecord,HvacAircoil>();
		d_ductMap = new LinkedHashMap<FDSParseRecord,HvacDuct>();
		d_fanMap = new LinkedHashMap<FDSParseRecord,HvacFan>();
		d_filterMap = new LinkedHashMap<FDSParseRecord,HvacFilter>();
		d_nodeMap = new LinkedHashMap<FDSParseRecord,HvacNode>();
		d_nodesWithVents = new LinkedHashMap<FDSParseRecord,HvacNode>();
		d_leakMap = new LinkedHashMap<FDSParseRecord,HvacLeak>();
		d_pinConns = pinConns;
		d_ventParser = ventParser;
	}
	
	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("HVAC");
	}

	@Override
	public void getUnsupportedFields(String recordType, Map<String,String> unsupportedFields) {
		// Registered whatever recordType is passed in.
		unsupportedFields.put("MASS_FLOW", "UNSUPPORTED");
	}
	
	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		HvacComponent obj;
		
		if (!rec.contains("TYPE_ID")) {
			addWarning(rec, Intl.intl("Unable to process HVAC record: Type ID missing"), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		
		String s = rec.getString("TYPE_ID");
		if (s.equals("AIRCOIL")) {
			String id = parseName(rec, "ID", HvacAircoil.class, 1);
			HvacAircoil aircoil = new HvacAircoil(id);
			obj = aircoil;
			if (!parseAircoil(rec, aircoil))
				return false;
			d_aircoilMap.put(rec, aircoil);
		} else if (s.equals("DUCT")) {
			String id = parseName(rec, "ID", HvacDuct.class, 0);
			HvacDuct duct = new HvacDuct(id);
			obj = duct;
			if (!parseDuct(rec, duct))
				return false;
			d_ductMap.put(rec, duct);
		} else if (s.equals("FAN")) {
			String id = parseName(rec, "ID", HvacFan.class, 1);
			HvacFan fan = new HvacFan(id);
			obj = fan;
			if (!parseFan(rec, fan))
				return false;
			d_fanMap.put(rec, fan);
		} else if (s.equals("FILTER")) {
			String id = parseName(rec, "ID", HvacFilter.class, 1);
			HvacFilter filter = new HvacFilter(id);
			obj = filter;
			if (!parseFilter(rec, filter))
				return false;
			d_filterMap.put(rec, filter);
		} else if (s.equals("NODE")) {
			String id = parseName(rec, "ID", HvacNode.class, 1);
			HvacNode node = new HvacNode(id);
			obj = node;
			if (!parseNode(rec, node))
				return false;
			d_nodeMap.put(rec, node);
		} else if (s.equals("LEAK")) {
			String id = parseName(rec, "ID", HvacLeak.class, 1);
			HvacLeak leak = new HvacLeak(id);
			obj = leak;
			if (!parseLeak(rec, leak))
				return false;
			d_leakMap.put(rec, leak);
		} else {
			addWarning(rec, Intl.intl("Unable to process HVAC record: Invalid type"), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		
		// Applied only after type-specific parsing, and only to components that accept custom
		// properties.
		if (obj instanceof ICustomFDSPropsContainer)
			parseCustomFDSProps((ICustomFDSPropsContainer)obj, rec);

		// Model objects go into a group named "HVAC" under the obstructions root. The group is
		// created and flagged as added only the first time it is needed, then reused.
		if (obj instanceof IModelObj) {
			ModelComposite root = getContainer().getObstructions();
			Composite g = root.find(Intl.intl("HVAC"), Composite.class, false);
			if (g == null) { 
				g = root.newGroup(Intl.intl("HVAC"));
				root.add(g);
				flagObjectAdded(g);
			}
			g.add((IModelObj)obj);
		} else {
			// Components that are not model objects go into the container's flat HVAC list
			// instead.
			assert obj instanceof IHvacObject;
			getContainer().getHvacList().add((IHvacObject)obj);
		}
		flagObjectAdded(obj);
		
		return true;
	}

	/**
	 * Only the first LOSS entry is kept. A missing or null first entry leaves the leak's loss
	 * unset, with no warning.
	 */
	private boolean parseLeak(FDSParseRecord rec, HvacLeak leak) {
		if (rec.contains("AREA"))
			leak.setLeakArea(rec.getUnitDouble("AREA"));
		
		if (rec.contains("LOSS")) {
			FDSArray<UnitDouble> loss = rec.get("LOSS");
			UnitDouble xf = loss.get(0,0);
			if (xf != null)
				leak.setProp("LOSS", Arrays.asList(xf));
		}
		leak.setEnthalpy(rec.getBoolean("LEAK_ENTHALPY", true));
		
		return true;
	}

	/**
	 * Counts the four coolant fields in n. Only a full set of four selects the COOLANT model.
	 * Example: COOLANT_SPECIFIC_HEAT and COOLANT_TEMPERATURE alone give n=2, and the record is
	 * rejected. With n=0, FIXED_Q selects FIXEDQ. With neither, no model is set.
	 */
	private boolean parseAircoil(FDSParseRecord rec, HvacAircoil aircoil) {
		int n=0;
		if (rec.contains("COOLANT_SPECIFIC_HEAT")) {
			aircoil.setProp("COOLANT_SPECIFIC_HEAT", rec.getUnitDouble("COOLANT_SPECIFIC_HEAT"));
			n++;
		}
		if (rec.contains("COOLANT_MASS_FLOW")) {
			aircoil.setProp("COOLANT_MASS_FLOW", rec.getUnitDouble("COOLANT_MASS_FLOW"));
			n++;
		}
		if (rec.contains("COOLANT_TEMPERATURE")) {
			aircoil.setProp("COOLANT_TEMPERATURE", rec.getUnitDouble("COOLANT_TEMPERATURE"));
			n++;
		}
		if (rec.contains("EFFICIENCY")) {
			// EFFICIENCY counts toward n only when its first list entry is present and non-null.
			List<UnitDouble> eff = rec.getList("EFFICIENCY", false);
			if (eff.size() > 0 && eff.get(0) != null) {
				aircoil.setProp("EFFICIENCY", eff.get(0));
				n++;
			}
		}
		
		if (n > 0 && n < 4) {
			addWarning(rec, Intl.intl("Unable to process HVAC record: COOLANT_CP, COOLANT_MDOT, COOLANT_TEMPERATURE, and EFFICIENTY must be defined."), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		// Coolant fields and FIXED_Q together are rejected even when all four coolant fields are
		// given.
		if (n > 0 && rec.contains("FIXED_Q")) {
			addWarning(rec, Intl.intl("Unable to process HVAC record: Only one of FIXED_Q and COOLANT properies may be defined."), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		
		if (n==4) {
			aircoil.setProp("opt_aircoil_model", HvacAircoil.Model.COOLANT);
		} else {
			if (rec.contains("FIXED_Q")) {
				aircoil.setProp("opt_aircoil_model", HvacAircoil.Model.FIXEDQ);
				UnitDouble q = rec.getUnitDouble("FIXED_Q");
				TimeFunction eff = parseTimeFunction(rec, "TAU_AC", "RAMP_ID");
				aircoil.setFixedQ(new TimeBasedValue<UnitDouble>(q, eff));
			}
			// CTRL_ID and DEVC_ID are only warned about and dropped; the aircoil is still
			// accepted.
			if (rec.contains("CTRL_ID"))
				addWarning(rec, Intl.intl("CTRL_ID invalid for HVAC Aircoil components"), String.format(Intl.intl("CTRL_ID dropped from aircoil %s."), aircoil.getName()));
			if (rec.contains("DEVC_ID"))
				addWarning(rec, Intl.intl("DEVC_ID invalid for HVAC Aircoil components"), String.format(Intl.intl("DEVC_ID dropped from aircoil %s."), aircoil.getName()));
		}
		
		return true;
	}
	
	/**
	 * Shape and airflow checks run first, and either can reject the duct before any other property
	 * is set.
	 */
	private boolean parseDuct(FDSParseRecord rec, HvacDuct duct) {
		if (!parseDuctShape(rec, duct))
			return false;

		if (!parseDuctAirflowObj(rec, duct))
			return false;

		duct.setProp("LENGTH", rec.getUnitDouble("LENGTH", true));

		// LOSS is a forward/reverse pair. Example: LOSS=2.0 alone copies 2.0 into a second
		// UnitDouble, giving (2.0, 2.0). If the first entry is missing, the defaults are kept even
		// when the second entry is present.
		if (rec.contains("LOSS")) {
			FDSArray<UnitDouble> loss = rec.get("LOSS");
			UnitDouble xf01 = loss.get(0,0);
			UnitDouble xf10 = loss.get(1,0);
			if (xf01 != null && xf10 != null)
				duct.setProp("LOSS", Arrays.asList(xf01, xf10));
			else if (xf01 != null && xf10 == null) {
				addWarning(rec, Intl.intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."), Intl.intl("Using first entry for both values."));
				duct.setProp("LOSS", Arrays.asList(xf01, new UnitDouble(xf01.getValueNoUnit(), xf01.getUnit())));
			} else
				addWarning(rec, Intl.intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."), Intl.intl("Using default values."));
		}

		// Node IDs are stored as raw strings and resolved in finalizeDuct. The list is expected to
		// hold at least two entries.
		if (rec.contains("NODE_ID")) {
			List<String> s = rec.getList("NODE_ID", false);
			duct.d_n1 = s.get(0);
			duct.d_n2 = s.get(1);
		}
		
		if (rec.contains("REVERSE"))
			duct.setProp("REVERSE", rec.getBoolean("REVERSE"));
		
		if (rec.contains("ROUGHNESS"))
			duct.setProp("ROUGHNESS", rec.getUnitDouble("ROUGHNESS"));
		
		markSingleInputForRetrieval(rec, duct, d_pinConns, "DEVC_ID", "CTRL_ID");

		return true;
	}
	
	/**
	 * DIAMETER alone gives a circular duct. AREA with PERIMETER gives a non-circular duct. AREA
	 * alone is turned into an equivalent circular diameter. PERIMETER without AREA is rejected, as
	 * is DIAMETER with PERIMETER. With DIAMETER and AREA both given, DIAMETER wins and AREA is
	 * ignored.
	 */
	private boolean parseDuctShape(FDSParseRecord rec, HvacDuct duct) {
		UnitDouble diam = rec.getUnitDouble("DIAMETER");
		UnitDouble area = rec.getUnitDouble("AREA");
		UnitDouble perim = rec.getUnitDouble("PERIMETER");
		
		if (diam == null && area == null && perim == null) {
			addWarning(rec, String.format(Intl.intl("Unable to process HVAC duct: %1$s or %2$s must be specified, and %3$s can optionally be specified."), "DIAMETER", "AREA", "PERIMETER"), Intl.intl("HVAC Record Ignored")); //$NON-NLS-3$
			return false;
		}
		
		if (diam != null) {
			if (perim != null) {
				addWarning(rec, String.format(Intl.intl("Unable to process HVAC duct: %1$s and %2$s cannot both be specified."), "DIAMETER", "PERIMETER"), Intl.intl("HVAC Record Ignored")); //$NON-NLS-2$
				return false;
			}
			duct.setProp("opt_shape", HvacDuct.Shape.CIRCULAR);
			duct.setProp("DIAMETER", diam);
		} else if (area != null) {
			if (perim != null) {
				duct.setProp("opt_shape", HvacDuct.Shape.NON_CIRCULAR);
				duct.setProp("AREA", area);
				duct.setProp("PERIMETER", perim);
			} else {
				duct.setProp("opt_shape", HvacDuct.Shape.CIRCULAR);
				// Equivalent diameter from area: d = 2·sqrt(A/π). Example: A = 0.5 m² gives
				// 2·sqrt(0.159) ≈ 0.798 m. The area is read in square metres first, so the result
				// is in metres.
				double diamVal = 2*Math.sqrt(area.getValue(SI.METER.pow(2))/Math.PI);
				duct.setProp("DIAMETER", new UnitDouble(diamVal, SI.METER));
			}
		} else {
			assert perim != null;
			addWarning(rec, String.format(Intl.intl("Unable to process HVAC duct: Cannot specify %1$s without %2$s."), "PERIMETER", "AREA"), Intl.intl("HVAC Record Ignored")); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;
	}

	private boolean parseDuctAirflowObj(FDSParseRecord rec, HvacDuct duct) {
		HvacDuct.AirflowObj ae = HvacDuct.AirflowObj.NONE;
		
		// This rejection fires only when all four keys are present. With two or three, the first
		// match in the chain below wins: DAMPER, then FAN_ID, then AIRCOIL_ID, then VOLUME_FLOW.
		if (rec.contains("DAMPER") &&
			rec.contains("FAN_ID") &&
			rec.contains("AIRCOIL_ID") &&
			rec.contains("VOLUME_FLOW")) {
			addWarning(rec, String.format(Intl.intl("Unable to process HVAC record: Only one of %1$s, %2$s, %3$s, or %4$s, may be specified."), "DAMPER", "FAN_ID", "AIRCOIL_ID", "VOLUME_FLOW"), Intl.intl("HVAC Record Ignored")); //$NON-NLS-5$
			return false;
		}
		
		if (rec.contains("DAMPER")) {
			ae = HvacDuct.AirflowObj.DAMPER;
		} else if (rec.contains("FAN_ID")) {
			ae = HvacDuct.AirflowObj.FAN;
			// Stored as an ID string; finalizeDuct swaps it for the HvacFan or null.
			duct.setProp("FAN_ID", rec.getString("FAN_ID"));
		} else if (rec.contains("AIRCOIL_ID")) {
			ae = HvacDuct.AirflowObj.AIRCOIL;
			duct.setProp("AIRCOIL_ID", rec.getString("AIRCOIL_ID"));
		} else if (rec.contains("VOLUME_FLOW")) {
			ae = HvacDuct.AirflowObj.VOLFLOW;
			UnitDouble q = rec.getUnitDouble("VOLUME_FLOW");
			// The volume flow is paired with a time function built from TAU_VF or RAMP_ID.
			TimeFunction effect = parseTimeFunction(rec, "TAU_VF", "RAMP_ID");
			duct.setVolflow(new TimeBasedValue<UnitDouble>(q, effect));
		}
		duct.setProp("opt_none_damper_fan", ae);
		return true;
	}
	
	/**
	 * The fan model is chosen by which inputs are present, and n counts them. More than one model
	 * rejects the record. None leaves opt_fan_model unset.
	 */
	private boolean parseFan(FDSParseRecord rec, HvacFan fan) {
		if (rec.contains("TAU_FAN")) {
			fan.setProp("TAU_FAN", rec.getUnitDouble("TAU_FAN"));
			// TAU_FAN is kept both as a raw value and as a parsed time curve.
			fan.setTauFunc(AFDS6Parser.parseTCurve(rec, "TAU_FAN"));
		}

		if (rec.contains("LOSS")) {
			FDSArray<UnitDouble> loss = rec.get("LOSS");
			UnitDouble l = loss.get(0,0);
			if (l != null)
				fan.setProp("LOSS", Arrays.asList(l));
			else
				addWarning(rec, Intl.intl("Invalid HVAC entry: FAN LOSS"), Intl.intl("Using default."));
		}
		
		int n = 0;
		if (rec.contains("VOLUME_FLOW")) {
			fan.setProp("VOLUME_FLOW", rec.getUnitDouble("VOLUME_FLOW"));
			fan.setProp("opt_fan_model", HvacFan.FAN_MODEL_VOLFLOW);
			n++;
		}
		// MAX_FLOW or MAX_PRESSURE given on its own is silently ignored; both are needed for the
		// quadratic model.
		if (rec.contains("MAX_FLOW") && rec.contains("MAX_PRESSURE")) {
			fan.setProp("MAX_FLOW", rec.getUnitDouble("MAX_FLOW"));
			fan.setProp("MAX_PRESSURE", rec.getUnitDouble("MAX_PRESSURE"));
			fan.setProp("opt_fan_model", HvacFan.FAN_MODEL_QUADRATIC);
			n++;
		}
		if (rec.contains("RAMP_ID")) {
			fan.setPressureFlow(Variant.ramp(getParsingInfo().getRamp(rec.getString("RAMP_ID"), RampInputs.PRESSURE, 24, true)));
			fan.setProp("RAMP_ID", rec.getString("RAMP_ID"));
			fan.setProp("opt_fan_model", HvacFan.FAN_MODEL_PRESDROP);
			n++;
		}
		
		if (n > 1) {
			addWarning(rec, Intl.intl("Unable to process HVAC FAN record: Only one of VOLUME_FLOW, MAX_FLOW + MAX_PRESSURE, and RAMP_ID can be defined"), Intl.intl("HVAC Record ignored."));
			return false;
		}

		if (rec.contains("CTRL_ID"))
			addWarning(rec, Intl.intl("CTRL_ID invalid for HVAC Aircoil components"), String.format(Intl.intl("CTRL_ID dropped from aircoil %s."), fan.getName()));
		if (rec.contains("DEVC_ID"))
			addWarning(rec, Intl.intl("DEVC_ID invalid for HVAC Aircoil components"), String.format(Intl.intl("DEVC_ID dropped from aircoil %s."), fan.getName()));

		return true;
	}
	
	/**
	 * The list properties are stored as read. SPEC_ID holds ID strings until postProcessFilters
	 * swaps them for species objects and pads LOADING.
	 */
	private boolean parseFilter(FDSParseRecord rec, HvacFilter filter) {
		if (rec.contains("CLEAN_LOSS"))
			filter.setProp("CLEAN_LOSS", rec.getUnitDouble("CLEAN_LOSS"));
		
		if (rec.contains("EFFICIENCY"))
			filter.setProp("EFFICIENCY", rec.getList("EFFICIENCY", false));
		if (rec.contains("LOADING"))
			filter.setProp("LOADING", rec.getList("LOADING", false));
		if (rec.contains("LOADING_MULTIPLIER"))
			filter.setProp("LOADING_MULTIPLIER", rec.getList("LOADING_MULTIPLIER", false));
		if (rec.contains("SPEC_ID"))
			filter.setProp("SPEC_ID", rec.getList("SPEC_ID", false));
		
		// LOSS and RAMP_ID are exclusive. LOSS keeps only its first entry under the LINEAR model,
		// while RAMP_ID gives the CUSTOM model.
		if (rec.contains("LOSS") && rec.contains("RAMP_ID")) {
			addWarning(rec, Intl.intl("Unable to process HVAC record: Only one of LOSS and RAMP_ID may be specified"), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		if (rec.contains("LOSS")) {
			filter.setProp("opt_loss_ramp", HvacFilter.LossModel.LINEAR);
			FDSArray<UnitDouble> loss = rec.get("LOSS");
			UnitDouble l = loss.get(0,0);
			if (l != null)
				filter.setProp("LOSS", Arrays.asList(l));
			else
				addWarning(rec, Intl.intl("Invalid HVAC entry: FILTER LOSS"), Intl.intl("Using default."));
		} else if (rec.contains("RAMP_ID")) {
			filter.setProp("opt_loss_ramp", HvacFilter.LossModel.CUSTOM);
			filter.setCustomLoss(Variant.ramp(getParsingInfo().getRamp(rec.getString("RAMP_ID"), RampInputs.MASS, 28, true)));
		}
		
		return true;
	}

	/**
	 * AMBIENT and VENT_ID are exclusive. An ambient node becomes AMBIENT, a node with neither
	 * becomes INTERNAL, and a vent node is queued in d_nodesWithVents, where postProcessVentNodes
	 * later sets its vent or falls back to AMBIENT.
	 */
	private boolean parseNode(FDSParseRecord rec, HvacNode node) throws FDSRecordFormatException {
		boolean ambient = rec.getBoolean("AMBIENT", true);
		String vent = rec.getString("VENT_ID");
		if (ambient && vent != null) {
			addWarning(rec, String.format(Intl.intl("Invalid HVAC NODE: Only one of %1$s and %2$s may be specified."), "AMBIENT", "VENT_ID"), Intl.intl("HVAC Record Ignored."));
			return false;
		}
		if (ambient)
			node.setNodeType(HvacNode.NodeType.AMBIENT);
		else if (vent == null)
			node.setNodeType(HvacNode.NodeType.INTERNAL);
		else
			d_nodesWithVents.put(rec, node);

		// The last argument to parseLoc is true only when no VENT_ID was given. When parseLoc
		// returns null, XYZ stays unset.
		UnitPoint3D pt = parseLoc(rec, "HVAC", "XYZ", true, vent==null);
		if (pt != null) {
			node.setProp("XYZ", pt);
		}
		
		return true;
	}

	/**
	 * Linear scan over the map's records in insertion order, returning the component of the first
	 * record whose ID equals id, or null when none matches. Each call is O(n), so resolving all
	 * links costs time quadratic in the record count.
	 */
	private final static <T> T findById(Map<FDSParseRecord,T> map, String id) {
		for (FDSParseRecord rec : map.keySet()) {
			if (rec.contains("ID") && rec.getString("ID").equals(id))
				return map.get(rec);
		}
		return null;
	}

	@Override
	public void done() {
		for (FDSParseRecord rec : d_ductMap.keySet()) {
			HvacDuct duct = d_ductMap.get(rec);
			finalizeDuct(rec, duct);
		}
		for (FDSParseRecord rec : d_nodeMap.keySet()) {
			HvacNode node = d_nodeMap.get(rec);
			finalizeNode(rec, node);
		}
	}

	private void finalizeDuct(FDSParseRecord rec, HvacDuct duct) {
		// When NODE_ID was absent both IDs are null, match no record, and produce two warnings.
		String[] nodeID = new String[]{duct.d_n1, duct.d_n2};

		if (nodeID != null) {
			HvacNode node0 = findById(d_nodeMap, nodeID[0]);
			HvacNode node1 = findById(d_nodeMap, nodeID[1]);
			if (node0 == null) {
				addWarning(rec, String.format(Intl.intl("Unable to find NODE for DUCT (NODE_ID=%s)."), nodeID[0]), Intl.intl("Creating invalid HVAC DUCT"));
			}
			if (node1 == null) {
				addWarning(rec, String.format(Intl.intl("Unable to find NODE for DUCT (NODE_ID=%s)."), nodeID[1]), Intl.intl("Creating invalid HVAC DUCT."));
			}
			// Unresolved ends are stored as null, so the duct is kept with an invalid connection
			// rather than being dropped.
			duct.setProp("NODE_ID", Arrays.asList(node0, node1));
		}
		// The String cast expects the raw ID from parseDuct, so this step must run once per duct;
		// afterwards the property holds the HvacFan or null.
		String fan = (String)duct.getProp("FAN_ID");
		if (fan != null) {
			HvacFan hf = findById(d_fanMap, fan);
			if (hf == null) {
				addWarning(rec, String.format(Intl.intl("Unable to find FAN for DUCT (FAN_ID=%s)."), fan), Intl.intl("Turned off airflow for duct."));
				// A missing fan or aircoil switches the duct's airflow object to NONE, and the
				// property is set to null.
				duct.setProp("opt_none_damper_fan", HvacDuct.AirflowObj.NONE);
			}
			duct.setProp("FAN_ID", hf);
		}
		String aircoil = (String)duct.getProp("AIRCOIL_ID");
		if (aircoil != null) {
			HvacAircoil ha = findById(d_aircoilMap, aircoil);
			if (ha == null) {
				addWarning(rec, String.format(Intl.intl("Unable to find AIRCOIL for DUCT (AIRCOIL_ID=%s)."), aircoil), Intl.intl("Turned off airflow for duct."));
				duct.setProp("opt_none_damper_fan", HvacDuct.AirflowObj.NONE);
			}
			duct.setProp("AIRCOIL_ID", ha);
		}
	}

	/**
	 * Builds the node's duct list, then applies LOSS and FILTER_ID. Unresolved or inconsistent
	 * ducts stay in the list as null placeholders, so list index i still matches LOSS row/column
	 * i.
	 */
	private void finalizeNode(FDSParseRecord rec, HvacNode node) {
		List<HvacDuct> ducts = Collections.emptyList();
		if (rec.contains("DUCT_ID")) {
			List<String> ids = rec.get("DUCT_ID");
			// A DUCT_ID list of ten or more entries is cut to its first nine.
			if (ids.size() >= 10) {
				addWarning(rec, Intl.intl("List exceeds limit: DUCT_ID"), Intl.intl("Ignoring tailing entries"));
				ids = ids.subList(0, 9);
			}
			ducts = new ArrayList<HvacDuct>(ids.size());
			for (String ductID : ids) {
				HvacDuct duct = findById(d_ductMap, ductID);
				if (duct == null) {
					addWarning(rec, String.format(Intl.intl("Unable to find DUCT for NODE (DUCT_ID=%s)."), ductID), Intl.intl("Missing DUCT record will be ignored."));
				} else if (!duct.getNodes().contains(node)) {
					addWarning(rec, String.format(Intl.intl("Inconsistent connection: DUCT, \"%1$s,\" does not specify connection to NODE, \"%2$s.\""), ductID, node.getName()), Intl.intl("Ignoring connection.")); //$NON-NLS-1$ //$NON-NLS-2$
					duct = null;
				}
				ducts.add(duct);
			}
		}
		
		if (rec.contains("LOSS")) {
			FDSArray<UnitDouble> loss = rec.get("LOSS");
			if (loss == null) {
				addWarning(rec, Intl.intl("Invalid HVAC entry: NODE LOSS"), Intl.intl("Using default."));
			} else {
				// A node with VENT_ID counts as VENT here even though its type is only set later
				// in postProcessVentNodes.
				HvacNode.NodeType nt = rec.getString("VENT_ID")!=null ? HvacNode.NodeType.VENT : node.getNodeType();
				// Terminal node types take an entering/exiting pair from LOSS(0,0) and LOSS(1,0),
				// and a missing value becomes dimensionless 0.
				if (nt.terminal) {
					UnitDouble x = loss.get(0,0);
					UnitDouble y = loss.get(1,0);
					if (x == null) x = new UnitDouble(0, Unit.ONE);
					if (y == null) y = new UnitDouble(0, Unit.ONE);
					node.setTerminalLoss(x, y);
				} else {
					// For non-terminal nodes, each pair i<j of resolved ducts reads LOSS(j,i) and
					// LOSS(i,j). Example: three ducts visit the pairs (0,1), (0,2) and (1,2); for
					// (0,2), x=LOSS(2,0) and y=LOSS(0,2).
					for (int i=0; i < ducts.size(); ++i) {
						HvacDuct duct1 = ducts.get(i);
						if (duct1 == null)
							continue;
						for (int j=i+1; j < ducts.size(); ++j) {
							HvacDuct duct2 = ducts.get(j);
							if (duct2 == null)
								continue;
							UnitDouble x = loss.get(j, i);
							UnitDouble y = loss.get(i, j);
							// A loss object is made only when at least one direction is non-zero,
							// and a missing side is stored as 0.
							if (isLoss(x) || isLoss(y)) {
								HvacDuctLoss dl = new HvacDuctLoss(node, duct2, duct1, finalizeLoss(x), finalizeLoss(y));
								getContainer().getBridges().add(dl);
								flagObjectAdded(dl);
							}
						}
					}
				}
			}
		}

		String f = rec.getString("FILTER_ID", true);
		if (f != null) {
			HvacFilter filter = findById(d_filterMap, f);
			// Set before the check, so an unresolved filter leaves FILTER_ID as null.
			node.setProp("FILTER_ID", filter);
			if (filter == null) {
				addWarning(rec, String.format(Intl.intl("Unable to find FILTER for NODE (FILTER_ID=%s)."), f), Intl.intl("Ignoring filter."));
			} else if (ducts.size() > 2) {
				addWarning(rec, String.format(Intl.intl("Filtered node connected to %d ducts. Maximum allowed with filters=2."), ducts.size()), Intl.intl("Node will be invalid until fixed."));
			}	
		}
	}
	
	/**
	 * Null and exact zero both count as no loss.
	 */
	private static boolean isLoss(UnitDouble xf) {
		if (xf == null)
			return false;
		return xf.getValueNoUnit() != 0;
	}
	
	/**
	 * Null becomes dimensionless 0, so HvacDuctLoss always receives two values.
	 */
	private static UnitDouble finalizeLoss(UnitDouble xf) {
		if (xf == null) return new UnitDouble(0, Unit.ONE);
		else return xf;
	}
	
	@Override
	public void postProcess() {
		postProcessFilters(d_filterMap, getContainer().getExSpecList());
		Map<FDSParseRecord,Vent> vents = d_ventParser.getVentMap();
		postProcessLeaks(d_leakMap, vents);
		postProcessVentNodes(d_nodesWithVents, vents, (rec, warning, recommendation) -> addWarning(rec, warning, recommendation));
	}
	
	/**
	 * Each leak's two vents are set to the matching Vent, or null. A missing vent produces no
	 * warning.
	 */
	private static void postProcessLeaks(Map<FDSParseRecord,HvacLeak> map, Map<FDSParseRecord,Vent> vents) {
		for (Map.Entry<FDSParseRecord,HvacLeak> entry : map.entrySet()) {
			FDSParseRecord rec = entry.getKey();
			HvacLeak leak = entry.getValue();
			String ven1 = rec.getString("VENT_ID");
			String ven2 = rec.getString("VENT2_ID");
			leak.setVent1(findById(vents, ven1));
			leak.setVent2(findById(vents, ven2));
		}
	}
	
	/**
	 * Swaps the SPEC_ID strings for whatever exSpecs.get returns, then makes sure LOADING has at
	 * least one entry per species. Example: three SPEC_IDs with LOADING=(0.1 kg) gets two 0 kg
	 * entries appended, and with no LOADING at all gets three 0 kg entries.
	 */
	private static void postProcessFilters(Map<FDSParseRecord,HvacFilter> map, ExSpecList exSpecs) {
		for (Map.Entry<FDSParseRecord,HvacFilter> entry : map.entrySet()) {
			if (!entry.getKey().contains("SPEC_ID"))
				continue;
			// The cast relies on parseFilter having stored the raw string list, so this runs once
			// per filter.
			List<String> specIDs = (List<String>)entry.getValue().getProp("SPEC_ID");
			List<Object> specs = new ArrayList<Object>();
			for (String id : specIDs)
				specs.add(exSpecs.get(id));
			entry.getValue().setProp("SPEC_ID", specs);
			if (!entry.getKey().contains("LOADING")) {
				List<UnitDouble> loading = new ArrayList<UnitDouble>();
				for (int i=0; i < specIDs.size(); ++i)
					loading.add(new UnitDouble(0, SI.KILOGRAM));
				entry.getValue().setProp("LOADING", loading);
			} else if (entry.getKey().getList("LOADING", false).size() < specIDs.size()) {
				List<UnitDouble> loading = entry.getKey().getList("LOADING", false);
				for (int i=loading.size(); i < specIDs.size(); ++i)
					loading.add(new UnitDouble(0, SI.KILOGRAM));
				entry.getValue().setProp("LOADING", loading);
			}
		}
	}

	/**
	 * For each queued vent node, a missing vent or one whose surface is not the predefined HVAC
	 * surface is signalled by a thrown exception. The catch turns the node into an AMBIENT node
	 * and reports the exception's message through the consumer.
	 */
	private static void postProcessVentNodes(Map<FDSParseRecord,HvacNode> nodes, Map<FDSParseRecord,Vent> vents, TriConsumer<FDSParseRecord,String,String> consumer) {
		for (Map.Entry<FDSParseRecord,HvacNode> entry : nodes.entrySet()) {
			FDSParseRecord rec = entry.getKey();
			if (!rec.contains("VENT_ID"))
				continue;
			String ventID = rec.getString("VENT_ID");
			if (ventID == null)
				continue;
			HvacNode node = entry.getValue();
			Vent vent = findById(vents, ventID);
			try {
				if (vent == null)
					throw new Exception(String.format(Intl.intl("VENT id=%s not found."), ventID));
				
				if (!vent.getSurface().isPredefined(PredefSurf.HVAC))
					throw new Exception(String.format(Intl.intl("VENT referenced by HVAC NODE uses SURF, \"%s\", but must use SURF, \"HVAC\", instead."), vent.getSurface().getName()));

				node.setVent(vent);
			} catch (Exception e) {
				node.setNodeType(HvacNode.NodeType.AMBIENT);
				consumer.accept(rec, e.getLocalizedMessage(), Intl.intl("Set node type to AMBIENT.")); //$NON-NLS-1$
			}
		}
	}
}
