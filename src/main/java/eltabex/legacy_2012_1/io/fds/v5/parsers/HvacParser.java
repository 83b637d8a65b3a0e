/*
 * Turns HVAC input records into HVAC components and adds them to the container's HvacList. process
 * checks each record, dispatches on TYPE_ID to a per-type parser that validates fields and copies
 * them into component properties, and registers the result in a per-type map keyed by its source
 * record. done then replaces the string references held by ducts and nodes with the components
 * found in those maps. postProcess resolves node VENT_IDs against the vent parser's map and
 * applies deferred renames for duplicate IDs. Lookups only see components already in the maps, so
 * they need every record to have gone through process first.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.hvac.HvacAircoil;
import eltabex.legacy_2012_1.domain.hvac.HvacComponent;
import eltabex.legacy_2012_1.domain.hvac.HvacDuct;
import eltabex.legacy_2012_1.domain.hvac.HvacFan;
import eltabex.legacy_2012_1.domain.hvac.HvacFilter;
import eltabex.legacy_2012_1.domain.hvac.HvacList;
import eltabex.legacy_2012_1.domain.hvac.HvacNode;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

public class HvacParser extends AFDS5Parser {
	private PinConnParser d_pinConns;
	private VentParser d_ventParser;
	/**
	 * The per-type maps are keyed by the source record so that findById can match on the record's
	 * own ID field; filters get no map because nothing here looks them up.
	 */
	private Map<FDSParseRecord, HvacAircoil> d_aircoilMap = new HashMap<FDSParseRecord, HvacAircoil>();
	private Map<FDSParseRecord, HvacDuct> d_ductMap = new HashMap<FDSParseRecord, HvacDuct>();
	private Map<FDSParseRecord, HvacFan> d_fanMap = new HashMap<FDSParseRecord, HvacFan>();
	private Map<FDSParseRecord, HvacNode> d_nodeMap = new HashMap<FDSParseRecord, HvacNode>();
	/**
	 * Holds only nodes whose record has VENT_ID, so postProcess can resolve them once the vent map
	 * is available.
	 */
	private Map<FDSParseRecord, HvacNode> d_nodesWithVents = new HashMap<FDSParseRecord, HvacNode>();
	/**
	 * Components whose ID clashed with an existing list entry, mapped to their new name; the
	 * rename is applied in postProcess, not at insertion time.
	 */
	private Map<HvacComponent, String> d_renames = new HashMap<HvacComponent, String>();
	
	/**
	 * The pin-connection parser is handed to the input-retrieval helper for aircoils and ducts,
	 * and the vent parser supplies the vent map read in postProcess.
	 */
	public HvacParser(FDS5ParsingInfo fdsInfo, PinConnParser pinConns, VentParser ventParser) {
		super(fdsInfo);
		d_pinConns = pinConns;
		d_ventParser = ventParser;
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// Unless the JVM system property HVAC is set, every HVAC record is rejected here with a
		// warning and returns false.
		if (System.getProperty("HVAC") == null) {
			addWarning(rec, Intl.intl("HVAC not supported"), Intl.intl("Added to Additional Records"));
			return false;
		}
		if (!rec.contains("TYPE_ID")) {
			addWarning(rec, Intl.intl("Unable to process HVAC record: Type ID missing"), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		if (!rec.contains("ID")) {
			addWarning(rec, Intl.intl("Unable to process HVAC record: ID missing"), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		HvacList list = getContainer().getHvacList();
		String type = rec.getString("TYPE_ID");
		String id = rec.getString("ID");
		HvacComponent hvac;
		// Each per-type helper returns false on a fatal validation error; the new component is
		// then dropped without entering any map or the list.
		if (type.equals("AIRCOIL")) {
			hvac = new HvacAircoil(id);
			if (!parseAircoil(rec, hvac))
				return false;
			d_aircoilMap.put(rec, (HvacAircoil) hvac);
		} else if (type.equals("DUCT")) {
			hvac = new HvacDuct(id);
			if (!parseDuct(rec, hvac))
				return false;
			d_ductMap.put(rec, (HvacDuct) hvac);
		} else if (type.equals("FAN")) {
			hvac = new HvacFan(id);
			if (!parseFan(rec, hvac))
				return false;
			d_fanMap.put(rec, (HvacFan) hvac);
		} else if (type.equals("FILTER")) {
			hvac = new HvacFilter(id);
			if (!parseFilter(rec, hvac))
				return false;
		} else if (type.equals("NODE")) {
			hvac = new HvacNode(id);
			if (!parseNode(rec, hvac))
				return false;
			d_nodeMap.put(rec, (HvacNode) hvac);
		} else {
			addWarning(rec, Intl.intl("Unable to process HVAC record: Invalid type"), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		// For a clash the candidates are tried in order: type "DUCT" with ID "D1" first tries
		// "duct-D1", then "duct-D1-0", "duct-D1-1" and so on, since count++ yields 0 on the first
		// pass.
		if (list.get(id) != null) {
			int count;
			String base = String.format("%s-%s", type.toLowerCase(), id);
			String name = base;
			for (count = 0; list.get(name) != null; name = String.format("%s-%s", base, count++))
				;
			addWarning(rec, Intl.intl("Duplicate ID in HVAC Record"),
					String.format(Intl.intl("HVAC record ID changed to %s."), name));
			// Only the new name is recorded; the component is still added under its original ID,
			// and done resolves references by the record's original ID.
			d_renames.put(hvac, name);
		}
		list.add(hvac);
		flagObjectAdded(hvac);
		return true;
	}
	
	private boolean parseAircoil(FDSParseRecord rec, HvacComponent hvac) {
		// Counts how many of the four coolant properties are present, since they must be all or
		// none.
		int paramCountSingle = 0;

		if (rec.contains("COOLANT_CP")) {
			hvac.setProp("COOLANT_CP", rec.getUnitDouble("COOLANT_CP"));
			paramCountSingle++;
		}
		if (rec.contains("COOLANT_MDOT")) {
			hvac.setProp("COOLANT_MDOT", rec.getUnitDouble("COOLANT_MDOT"));
			paramCountSingle++;
		}
		if (rec.contains("COOLANT_TEMPERATURE")) {
			hvac.setProp("COOLANT_TEMPERATURE", rec.getUnitDouble("COOLANT_TEMPERATURE"));
			paramCountSingle++;
		}
		if (rec.contains("EFFICIENCY")) {
			hvac.setProp("EFFICIENCY", rec.getUnitDouble("EFFICIENCY"));
			paramCountSingle++;
		}
		// Example: COOLANT_CP and EFFICIENCY alone give a count of 2, which rejects the record;
		// zero or four pass this check.
		if (paramCountSingle > 0 && paramCountSingle < 4) {
			addWarning(rec, Intl.intl("Unable to process HVAC record: COOLANT_CP, COOLANT_MDOT, COOLANT_TEMPERATURE, and EFFICIENTY must be defined."),
					Intl.intl("HVAC Record Ignored"));
			return false;
		}
		// Coolant properties and FIXED_Q are mutually exclusive; with neither present the aircoil
		// is accepted with no model option set.
		if (paramCountSingle > 0 && rec.contains("FIXED_Q")) {
			addWarning(rec, Intl.intl("Unable to process HVAC record: Only one of FIXED_Q and COOLANT properies may be defined."),
					Intl.intl("HVAC Record Ignored"));
			return false;
		}

		if (rec.contains("FIXED_Q")) {
			hvac.setProp("FIXED_Q", rec.getUnitDouble("FIXED_Q"));
			hvac.setProp("opt_aircoil_model", HvacAircoil.AIRCOIL_MODEL_FIXEDQ);
		}
		
		markSingleInputForRetrieval(rec, (HvacAircoil) hvac, d_pinConns, "DEVC_ID", "CTRL_ID");
		return true;
	}
	
	private boolean parseDuct(FDSParseRecord rec, HvacComponent hvac) {
		if (rec.contains("AIRCOIL_ID")) {
			hvac.setProp("AIRCOIL_ID", rec.getString("AIRCOIL_ID"));
		}
		// AREA wins over DIAMETER when both are given, and one of them is required.
		if (rec.contains("AREA")) {
			hvac.setProp("AREA", rec.getUnitDouble("AREA"));
			hvac.setProp("opt_area_diameter", "AREA");
		} else if (rec.contains("DIAMETER")) {
			hvac.setProp("DIAMETER", rec.getUnitDouble("DIAMETER"));
			hvac.setProp("opt_area_diameter", "DIAMETER");
		} else {
			addWarning(rec, Intl.intl("Unable to process HVAC record: Either area or diameter must be defined."), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		// DAMPER with FAN_ID is fatal, while FAN_ID with VOLUME_FLOW only warns and leaves
		// VOLUME_FLOW unstored; with DAMPER set, VOLUME_FLOW is not read at all.
		if (rec.contains("DAMPER") && rec.contains("FAN_ID")) {
			addWarning(rec, Intl.intl("Unable to process HVAC record: Only one of DAMPER and FAN_ID can be defined."),
					Intl.intl("HVAC Record Ignored"));
			return false;
		} else if (rec.contains("DAMPER")) {
			hvac.setProp("DAMPER", rec.getBoolean("DAMPER"));
			hvac.setProp("opt_none_damper_fan", "airflow_damper");
		} else if (rec.contains("FAN_ID")) {
			hvac.setProp("FAN_ID", rec.getString("FAN_ID"));
			hvac.setProp("opt_none_damper_fan", "airflow_fan");
			if (rec.contains("VOLUME_FLOW")) {
				addWarning(rec, Intl.intl("Unable to process HVAC record: VOLUME_FLOW cannot be used with FAN_ID."),
						Intl.intl("Ignoring VOLUME_FLOW"));
			}
		} else if (rec.contains("VOLUME_FLOW")) {
			hvac.setProp("VOLUME_FLOW", rec.getUnitDouble("VOLUME_FLOW"));
			// RAMP_ID and TAU_VF are read even when absent, and parseTimeFunction builds the
			// duct's time function from the same two fields.
			hvac.setProp("RAMP_ID", rec.getString("RAMP_ID"));
			hvac.setProp("TAU_VF", rec.getUnitDouble("TAU_VF"));
			((HvacDuct) hvac).d_func = parseTimeFunction(rec, "TAU_VF", "RAMP_ID");
		}
		// This warning depends only on VOLUME_FLOW being absent, regardless of which airflow
		// option was chosen.
		if (!rec.contains("VOLUME_FLOW") && rec.contains("TAU_VF")) {
			addWarning(rec, Intl.intl("Invalid HVAC record: TAU_VF can only be used with VOLUME_FLOW."), Intl.intl("Ignoring TAU_VF"));
		}
		if (rec.contains("LENGTH")) {
			hvac.setProp("use_length", true);
			hvac.setProp("LENGTH", rec.getUnitDouble("LENGTH"));
		}
		if (rec.contains("LOSS")) {
			// Entry (0,0) is the coefficient and (1,0) the second value. Given only one, e.g.
			// LOSS=0.5, the result is [0.5, 0.5], the second a new UnitDouble with the same value
			// and unit. Given neither, LOSS is left unset.
			FDSArray array = (FDSArray) rec.get("LOSS");
			UnitDouble coefficient = (UnitDouble) array.get(0, 0);
			UnitDouble leveledCoeff = (UnitDouble) array.get(1, 0);
			if (coefficient != null && leveledCoeff != null) {
				hvac.setProp("LOSS", Arrays.asList(new UnitDouble[] { coefficient,
						leveledCoeff }));
			} else if (coefficient != null && leveledCoeff == null) {
				addWarning(rec, Intl.intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."), Intl.intl("Using first entry for both values."));
				hvac.setProp("LOSS", Arrays.asList(new UnitDouble[] {
						coefficient, new UnitDouble(coefficient.getValueNoUnit(), coefficient.getUnit()) }));
			} else {
				addWarning(rec, Intl.intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."), Intl.intl("Using default values."));
			}
		}
		// Only the first two node IDs are kept as strings, the second being null when just one is
		// given; done turns them into node objects.
		if (rec.contains("NODE_ID")) {
			List<String> ids = rec.getList("NODE_ID", false);
			((HvacDuct) hvac).d_n1 = ids.get(0);
			((HvacDuct) hvac).d_n2 = ids.size() > 1 ? ids.get(1) : null;
		}
		if (rec.contains("REVERSE")) {
			hvac.setProp("REVERSE", rec.getBoolean("REVERSE"));
		}
		if (rec.contains("ROUGHNESS")) {
			hvac.setProp("ROUGHNESS", rec.getUnitDouble("ROUGHNESS"));
		}
		
		markSingleInputForRetrieval(rec, (HvacDuct) hvac, d_pinConns, "DEVC_ID", "CTRL_ID");
		return true;
	}
	
	private boolean parseFan(FDSParseRecord rec, HvacComponent hvac) {
		// TAU_FAN is stored both as a raw value and as the curve built by parseTCurve, kept on the
		// fan itself.
		if (rec.contains("TAU_FAN")) {
			hvac.setProp("TAU_FAN", rec.getUnitDouble("TAU_FAN"));
			((HvacFan) hvac).d_tauFunc = parseTCurve(rec, "TAU_FAN");
		}
		if (rec.contains("LOSS")) {
			FDSArray array = (FDSArray) rec.get("LOSS");
			UnitDouble coefficient = (UnitDouble) array.get(0, 0);
			if (coefficient != null) {
				hvac.setProp("LOSS", Arrays.asList(new UnitDouble[] { coefficient }));
			} else {
				addWarning(rec, Intl.intl("Invalid HVAC entry: FAN LOSS"), Intl.intl("Using default."));
			}
		}
		// Counts the flow models present: fixed volume flow, quadratic (needs both MAX_FLOW and
		// MAX_PRESSURE; either alone is silently ignored) and ramp-based pressure drop. More than
		// one rejects the record; none is accepted.
		int fanModel = 0;
		if (rec.contains("VOLUME_FLOW")) {
			hvac.setProp("VOLUME_FLOW", rec.getUnitDouble("VOLUME_FLOW"));
			hvac.setProp("opt_fan_model", HvacFan.FAN_MODEL_VOLFLOW);
			fanModel++;
		}
		if (rec.contains("MAX_FLOW") && rec.contains("MAX_PRESSURE")) {
			hvac.setProp("MAX_FLOW", rec.getUnitDouble("MAX_FLOW"));
			hvac.setProp("MAX_PRESSURE", rec.getUnitDouble("MAX_PRESSURE"));
			hvac.setProp("opt_fan_model", HvacFan.FAN_MODEL_QUADRATIC);
			fanModel++;
		}
		if (rec.contains("RAMP_ID")) {
			// The ramp is fetched through the shared parsing info as a pressure-input ramp and
			// kept on the fan, while the RAMP_ID string is also stored as a property.
			Ramp ramp = getParsingInfo().getRamp(rec.getString("RAMP_ID"), RampInputs.PRESSURE, 24, true);
			((HvacFan) hvac).d_fanRamp = ramp;
			hvac.setProp("RAMP_ID", rec.getString("RAMP_ID"));
			hvac.setProp("opt_fan_model", HvacFan.FAN_MODEL_PRESDROP);
			fanModel++;
		}
		if (fanModel > 1) {
			addWarning(rec, Intl.intl("Unable to process HVAC FAN record: Only one of VOLUME_FLOW, MAX_FLOW + MAX_PRESSURE, and RAMP_ID can be defined"),
					Intl.intl("HVAC Record Ignored"));
			return false;
		}
		return true;
	}
	
	private boolean parseFilter(FDSParseRecord rec, HvacComponent hvac) {
		if (rec.contains("CLEAN_LOSS")) {
			hvac.setProp("CLEAN_LOSS", rec.getUnitDouble("CLEAN_LOSS"));
		}
		if (rec.contains("EFFICIENCY")) {
			hvac.setProp("EFFICIENCY", rec.getArray("EFFICIENCY", false));
		}
		if (rec.contains("LOADING")) {
			hvac.setProp("LOADING", rec.getList("LOADING", false));
		}
		if (rec.contains("LOADING_MULTIPLIER")) {
			hvac.setProp("LOADING_MULTIPLIER", rec.getList("LOADING_MULTIPLIER", false));
		}
		if (rec.contains("SPEC_ID")) {
			hvac.setProp("SPEC_ID", Arrays.asList(new String[] { rec.getString("SPEC_ID") }));
		}
		// LOSS and RAMP_ID are exclusive; the loss option is set to LOSS even when its coefficient
		// is missing and only a warning is given.
		if (rec.contains("LOSS") && rec.contains("RAMP_ID")) {
			addWarning(rec, Intl.intl("Unable to process HVAC record: Only one of LOSS and RAMP_ID may be specified"),
					Intl.intl("HVAC Record Ignored"));
			return false;
		}
		if (rec.contains("LOSS")) {
			FDSArray array = (FDSArray) rec.get("LOSS");
			UnitDouble coefficient = (UnitDouble) array.get(0, 0);
			if (coefficient != null) {
				hvac.setProp("LOSS", Arrays.asList(new UnitDouble[] { coefficient }));
			} else {
				addWarning(rec, Intl.intl("Invalid HVAC entry: FILTER LOSS"), Intl.intl("Using default."));
			}
			hvac.setProp("opt_loss_ramp", "LOSS");
		} else if (rec.contains("RAMP_ID")) {
			hvac.setProp("RAMP_ID", rec.getString("RAMP_ID"));
			hvac.setProp("opt_loss_ramp", "RAMP_ID");
		}
		return true;
	}
	
	private boolean parseNode(FDSParseRecord rec, HvacComponent hvac) {
		if (rec.contains("AMBIENT")) {
			hvac.setProp("AMBIENT", rec.getBoolean("AMBIENT"));
		}
		int vents = 0;
		new ArrayList<Object>();
		if (rec.contains("DUCT_ID")) {
			List<String> ids = (List<String>) rec.get("DUCT_ID");
			// Up to 9 duct IDs are kept; a list of 10 or more is cut to its first 9, so 12 IDs
			// keep indices 0 through 8.
			if (ids.size() < 10) {
				hvac.setProp("DUCT_ID", ids);
			} else {
				addWarning(rec, Intl.intl("List exceeds limit: DUCT_ID"), Intl.intl("Ignoring tailing entries"));
				hvac.setProp("DUCT_ID", ids.subList(0, 9));
			}
		}
		if (rec.contains("LOSS")) {
			FDSArray array = (FDSArray) rec.get("LOSS");
			if (array != null) {
				// The loss array is flattened into a single list of all its entries, whatever its
				// shape.
				hvac.setProp("LOSS", Arrays.asList((UnitDouble[]) array.toFlatArray(new UnitDouble[array.getTotalLength()])));
			} else {
				addWarning(rec, Intl.intl("Invalid HVAC entry: NODE LOSS"), Intl.intl("Using default."));
			}
		}
		UnitPoint3D xyz = null;
		if (rec.contains("VENT_ID") && rec.contains("XYZ")) {
			addWarning(rec, Intl.intl("Invalid HVAC record: Only one of VENT_ID and XYZ may be specified"),
					Intl.intl("XYZ will be ignored."));
		}
		// VENT_ID takes precedence over XYZ; the vent itself is looked up in postProcess, once the
		// vent parser's map can be read.
		if (rec.contains("VENT_ID")) {
			d_nodesWithVents.put(rec, (HvacNode) hvac);
			hvac.setProp("opt_vent_xyz", "VENT_ID");
		} else if (rec.contains("XYZ")) {
			FDSArray array = rec.getArray("XYZ", false);
			// The unit of the first coordinate is used for the whole point.
			xyz = new UnitPoint3D(((UnitDouble) array.get(0)).getValueNoUnit(), ((UnitDouble) array.get(1)).getValueNoUnit(),
					((UnitDouble) array.get(2)).getValueNoUnit(), ((UnitDouble) array.get(0)).getUnit());
			hvac.setProp("XYZ", xyz);
			hvac.setProp("opt_vent_xyz", "XYZ");
		} else {
			// No XYZ property is set in this case; the node record is still accepted, as this
			// method always returns true.
			addWarning(rec, Intl.intl("Invalid HVAC record: NODE XYZ not specified"), Intl.intl("Using default location (0,0,0)"));
		}
		return true;
	}
	
	/**
	 * Linear scan matching each key record's ID field against the given ID; a null id matches
	 * nothing and gives null. If two records share an ID, which one is returned follows the map's
	 * iteration order.
	 */
	private static final <T> T findById(Map<FDSParseRecord, T> map, String id) {
		for (FDSParseRecord key : map.keySet()) {
			if (key.contains("ID") && key.getString("ID").equals(id)) {
				return map.get(key);
			}
		}
		return null;
	}

	/**
	 * First pass turns each duct's node, fan and aircoil ID strings into components; second pass
	 * turns each node's duct ID list into ducts. Unresolved IDs become null entries with a
	 * warning, so list positions are kept and NODE_ID always holds two entries.
	 */
	@Override
	public void done() {
		HvacNode nodes[];
		for (FDSParseRecord rec : d_ductMap.keySet()) {
			HvacDuct duct = d_ductMap.get(rec);
			nodes = new HvacNode[] { null, null };
			// A duct without NODE_ID has null for both IDs, which findById resolves to null, so
			// both warnings report "null".
			String id = duct.d_n1, id2 = duct.d_n2;
			nodes[0] = findById(d_nodeMap, id);
			nodes[1] = findById(d_nodeMap, id2);
			if (nodes[0] == null) {
				addWarning(rec, String.format(Intl.intl("Unable to find NODE for DUCT (NODE_ID=%s)."), id),
						Intl.intl("Creating invalid HVAC DUCT"));
			}
			if (nodes[1] == null) {
				addWarning(rec, String.format(Intl.intl("Unable to find NODE for DUCT (NODE_ID=%s)."), id2),
						Intl.intl("Creating invalid HVAC DUCT."));
			}
			duct.setProp("NODE_ID", Arrays.asList(nodes));
			id = (String) duct.getProp("FAN_ID");
			if (id != null) {
				HvacFan fan = findById(d_fanMap, id);
				if (fan == null) {
					addWarning(rec, String.format(Intl.intl("Unable to find FAN for DUCT (FAN_ID=%s)."), id),
							Intl.intl("Creating invalid HVAC DUCT."));
				}
				// The FAN_ID property changes from a String to an HvacFan, or to null when no fan
				// record carries that ID.
				duct.setProp("FAN_ID", fan);
			}
			id = (String) duct.getProp("AIRCOIL_ID");
			if (id != null) {
				HvacAircoil aircoil = findById(d_aircoilMap, id);
				if (aircoil == null) {
					addWarning(rec, String.format(Intl.intl("Unable to find AIRCOIL for DUCT (AIRCOIL_ID=%s)."), id),
							Intl.intl("Creating invalid HVAC DUCT."));
				}
				duct.setProp("AIRCOIL_ID", aircoil);
			}
		}
		for (FDSParseRecord rec : d_nodeMap.keySet()) {
			HvacNode node = d_nodeMap.get(rec);
			List<String> ductIds = (List<String>) node.getProp("DUCT_ID");
			if (ductIds != null) {
				List<HvacDuct> stuff = new ArrayList<HvacDuct>(10);
				HvacDuct duct;
				for (int i = 0; i < ductIds.size(); i++) {
					duct = findById(d_ductMap, ductIds.get(i));
					if (duct == null) {
						addWarning(rec, String.format(Intl.intl("Unable to find DUCT for NODE (DUCT_ID=%s)."), ductIds.get(i)),
								Intl.intl("Missing DUCT record will be ignored."));
					}
					// A missing duct is still added as null so the list stays aligned with the
					// original DUCT_ID order.
					stuff.add(duct);
				}
				node.setProp("DUCT_ID", stuff);
			}
		}
	}
	
	@Override
	public void postProcess() {
		// Vents are looked up by their source record's ID, through the same findById used for the
		// HVAC maps.
		Map<FDSParseRecord, Vent> vents = d_ventParser.getVentMap();
		for (FDSParseRecord rec : d_nodesWithVents.keySet()) {
			if (!rec.contains("VENT_ID"))
				continue;
			String ventName = rec.getString("VENT_ID");
			if (ventName == null)
				continue;
			Vent vent = findById(vents, ventName);
			HvacNode node = d_nodesWithVents.get(rec);
			if (vent != null) {
				node.setProp("VENT_ID", vent);
			} else {
				// The property is explicitly cleared so a node whose vent is missing holds no
				// reference.
				node.setProp("VENT_ID", null);
				addWarning(rec, String.format(Intl.intl("VENT id=%s not found."), ventName), Intl.intl("VENT_ID will not be set."));
			}
		}
		// Renames are applied after all ID-based lookups, which use the records' original IDs
		// rather than component names.
		for (HvacComponent hvac : d_renames.keySet()) {
			hvac.setName(d_renames.get(hvac));
		}
	}

	/**
	 * Registers HVAC as the only record type this parser handles.
	 */
	@Override
	public void getRecordTypes(Set<String> typesOut) {
		typesOut.add("HVAC");
	}

	/**
	 * Adds nothing, so no HVAC field is reported as unsupported.
	 */
	@Override
	public void getUnsupportedFields(String type, Set<String> blacklistOut) {
		
	}
}
