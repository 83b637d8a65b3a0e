package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;

/**
 * Parser for PROP records (and the TABL records of spray patterns): the properties DEVC records
 * refer to by PROP_ID. A PROP record becomes a model object only when a device uses it
 * ({@link DeviceParser} asks for it by ID): the link of heat detectors, smoke detectors and
 * sprinklers, the spray of nozzles and sprinklers (a sprinkler's PROP holds both its link and its
 * spray), or the properties of the device's own (a thermocouple's bead, ...). Until then, and
 * when no device uses it, the record is an additional record. A PROP used by several devices
 * gives them one link or spray model, named after the PROP's ID; a device without PROP_ID takes
 * the default PROP ({@link #getDefaultProp()}), whose link models have FDS's defaults.
 * <p>
 * The parameters a model doesn't hold become its custom parameters.
 */
public class PropParser extends AFDS6Parser
{
	/** The PROP of the devices without PROP_ID: no parameter given. */
	private static final FDSParseRecord s_defaultProp =
			new FDSParseRecord(FDS6Const.getRecordSpecs().get("PROP"), null);

	/** The parameters of the link of a heat detector. */
	private static final List<String> HEAT_LINK_PARAMS = Arrays.asList(
			"ID", "QUANTITY", "RTI", "ACTIVATION_TEMPERATURE", "INITIAL_TEMPERATURE", "FYI");

	/** The parameters of the link of a sprinkler. */
	private static final List<String> SPRINKLER_LINK_PARAMS = Arrays.asList(
			"ID", "QUANTITY", "RTI", "ACTIVATION_TEMPERATURE", "INITIAL_TEMPERATURE", "C_FACTOR", "FYI");

	/** The parameters of the bead of a thermocouple. */
	private static final List<String> BEAD_PARAMS = Arrays.asList(
			"ID", "QUANTITY", "BEAD_DIAMETER", "BEAD_EMISSIVITY", "BEAD_DENSITY", "BEAD_SPECIFIC_HEAT");

	/** The parameters of a heat flux gauge. */
	private static final List<String> GAUGE_PARAMS = Arrays.asList(
			"ID", "QUANTITY", "GAUGE_TEMPERATURE", "GAUGE_EMISSIVITY");

	/** The parameters of a pressure coefficient measurement. */
	private static final List<String> PRESSURE_COEFF_PARAMS = Arrays.asList(
			"ID", "QUANTITY", "CHARACTERISTIC_VELOCITY");

	/** The species FDS's smoke detectors take for smoke by default. */
	private static final String SOOT = "SOOT";

	/** The values of a row of a spray pattern table: LAT1, LAT2, LON1, LON2, VELOCITY, MASS FLOW FRACTION. */
	private static final int TABLE_ROW_LENGTH = 6;

	/** The PROP records by ID (the first of an ID). */
	private final Map<String, FDSParseRecord> d_props = new HashMap<String, FDSParseRecord>();

	/** The rows (TABL records) of each table, by ID, in file order. */
	private final Map<String, List<FDSParseRecord>> d_tables = new HashMap<String, List<FDSParseRecord>>();

	/**
	 * One model per PROP record, so the devices that share a record share its model, and it is
	 * added to the model once.
	 */
	private final Map<FDSParseRecord, HeatLinkModel> d_heatLinks = new HashMap<FDSParseRecord, HeatLinkModel>();
	private final Map<FDSParseRecord, SmokeLinkModel> d_smokeLinks = new HashMap<FDSParseRecord, SmokeLinkModel>();
	private final Map<FDSParseRecord, SprinklerLinkModel> d_sprinklerLinks = new HashMap<FDSParseRecord, SprinklerLinkModel>();
	private final Map<FDSParseRecord, SprayModel> d_sprayModels = new HashMap<FDSParseRecord, SprayModel>();

	public PropParser(FDS6ParsingInfo info)
	{ super(info); }

	@Override
	public void getRecordTypes(Set<String> recordTypes)
	{
		recordTypes.add("PROP");
		recordTypes.add("TABL");
	}

	/** The PROP parameters no device property holds: custom parameters of the objects made. */
	@Override
	public void getUnsupportedFields(String recordType, Map<String, String> fields)
	{
		// Only PROP has fields of this kind; TABL reports none.
		if(recordType.equals("PROP"))
		{
			fields.put("SMOKEVIEW_ID", "UNSUPPORTED");
			fields.put("OFFSET", "UNSUPPORTED");
			fields.put("PARTICLES_PER_SECOND", "UNSUPPORTED");
			fields.put("FLOW_TAU", "UNSUPPORTED");
		}
	}

	/** Keeps the records by ID: they stay additional records until a device uses them. */
	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		String id = rec.getString("ID");
		// A blank ID can't be referred to by PROP_ID or SPRAY_PATTERN_TABLE.
		if(id == null || id.trim().isEmpty())
		{
			addWarning(rec, String.format(Intl.intl("%s has no ID."), rec.getType()),
					String.format(Intl.intl("Adding %s to additional records section."), rec.getType()));
			return false;
		}

		if(rec.getType().equals("TABL"))
		{
			// A table has one TABL record per row, all under the same ID, so rows build up in file
			// order.
			d_tables.computeIfAbsent(id, k -> new ArrayList<FDSParseRecord>()).add(rec);
		}
		else if(d_props.containsKey(id))
		{
			// A later PROP with the same ID stays an additional record; the first keeps the ID.
			addWarning(rec, String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(), id),
					Intl.intl("Devices use the first PROP of that ID."));
		}
		else
		{
			d_props.put(id, rec);
		}
		// Always false: a record stays additional until a model is made from it (see addModel,
		// parseTable).
		return false;
	}

	//
	// The PROP records
	//

	/** The PROP of the devices without PROP_ID: FDS's defaults. */
	public static FDSParseRecord getDefaultProp()
	{ return s_defaultProp; }

	/** Whether the record is the PROP of the devices without PROP_ID. */
	public static boolean isDefaultProp(FDSParseRecord prop)
	{ return prop == s_defaultProp; }

	/** The PROP record of the ID, or null when the file has none. */
	public FDSParseRecord getProp(String id)
	{ return d_props.get(id); }

	/**
	 * Makes the parameters of the PROP record that the device doesn't hold its custom PROP
	 * parameters (a thermocouple holds the bead's, a heat flux gauge the gauge's, ...).
	 *
	 * @return false when the object is not written with a PROP record of its own
	 */
	@Override
	protected boolean parseCustomFDSProps(ICustomFDSPropsContainer obj, FDSParseRecord rec)
	{
		// The object carries no custom parameters of this record type.
		if(!obj.getCustomFDSTypes().contains(rec.getType()))
			return false;

		List<String> read;
		if(obj instanceof Thermocouple)
			read = BEAD_PARAMS;
		else if(obj instanceof GaugeHeatFluxMeasurer)
			read = GAUGE_PARAMS;
		else if(obj instanceof PressureCoeffMeasurer)
			read = PRESSURE_COEFF_PARAMS;
		else
			read = Arrays.asList("ID", "QUANTITY");

		// Merged with what the object already holds, so values set earlier are kept.
		obj.setCustomFDSProps(rec.getType(), CustomFDSProps.union(obj.getCustomFDSProps(rec.getType()),
				getUnreadVals(rec, read, getResult())));
		return true;
	}

	//
	// Links
	//

	/**
	 * The link of heat detectors of the PROP record (QUANTITY='LINK TEMPERATURE'): RTI,
	 * ACTIVATION_TEMPERATURE, INITIAL_TEMPERATURE. Made once per record and added to the model.
	 */
	public HeatLinkModel parseHeatLinkModel(FDSParseRecord prop) throws FDSRecordFormatException
	{
		HeatLinkModel model = d_heatLinks.get(prop);
		if(model != null)
			return model;

		model = new HeatLinkModel(
				parseName(prop, "ID", HeatLinkModel.class),
				prop.getUnitDouble("RTI", true),
				prop.getUnitDouble("INITIAL_TEMPERATURE", false),
				prop.getUnitDouble("ACTIVATION_TEMPERATURE", true));
		model.setFYI(prop.getString("FYI"));
		// Everything else given on the PROP, other than the link's parameters, becomes a custom
		// parameter of the link.
		model.setCustomFDSProps("PROP", getUnreadVals(prop, HEAT_LINK_PARAMS, getResult()));

		d_heatLinks.put(prop, model);
		addModel(getContainer().getHeatLinkModels(), model, prop);
		return model;
	}

	/**
	 * The link of smoke detectors of the PROP record (QUANTITY='CHAMBER OBSCURATION'):
	 * ACTIVATION_OBSCURATION, the smoke species (SPEC_ID), and the lag of the chamber: Cleary's
	 * model when any of ALPHA_C, BETA_C, ALPHA_E, BETA_E is given, else Heskestad's (LENGTH).
	 * Made once per record and added to the model.
	 */
	public SmokeLinkModel parseSmokeLinkModel(FDSParseRecord prop) throws FDSRecordFormatException
	{
		SmokeLinkModel model = d_smokeLinks.get(prop);
		if(model != null)
			return model;

		List<String> read = new ArrayList<String>(Arrays.asList("ID", "QUANTITY", "ACTIVATION_OBSCURATION"));

		// the smoke species; none is soot (FDS's default)
		ExSpec species = null;
		String specID = prop.getString("SPEC_ID");
		if(specID != null)
		{
			species = findObject(ExSpec.class, specID);
			// SOOT is not looked up among the predefined species: without a model species named
			// SOOT, species stays null, which means soot.
			if(species == null && !specID.equals(SOOT))
				species = ExSpecList.getPredefinedSpecies(specID);
			if(species == null && !specID.equals(SOOT))
				addWarning(prop, String.format(Intl.intl("Could not find species %s."), specID),
						Intl.intl("The detector takes soot for smoke."));
			else
				read.add("SPEC_ID");
		}

		SmokeLinkModel.ISpec spec;
		// Any one of the four selects Cleary's model. All four are marked read, so none of them
		// becomes a custom parameter.
		if(prop.contains("ALPHA_C") || prop.contains("BETA_C") || prop.contains("ALPHA_E") || prop.contains("BETA_E"))
		{
			// FDS's defaults for the parameters not given
			spec = new SmokeLinkModel.Cleary(
					valueOr(prop, "ALPHA_C", 1.8),
					valueOr(prop, "BETA_C", -1.0),
					valueOr(prop, "ALPHA_E", 0.0),
					valueOr(prop, "BETA_E", -1.0));
			read.addAll(Arrays.asList("ALPHA_C", "BETA_C", "ALPHA_E", "BETA_E"));
		}
		else
		{
			// Heskestad's LENGTH defaults to 1.8, in the FDS unit of PROP's LENGTH.
			UnitDouble length = prop.getUnitDouble("LENGTH", false);
			if(length == null)
				length = new UnitDouble(1.8, fieldUnit("PROP", "LENGTH"));
			spec = new SmokeLinkModel.Heskestad(length);
			read.add("LENGTH");
		}

		model = new SmokeLinkModel(
				parseName(prop, "ID", SmokeLinkModel.class),
				prop.getUnitDouble("ACTIVATION_OBSCURATION", true),
				species,
				spec);
		model.setCustomFDSProps("PROP", getUnreadVals(prop, read, getResult()));

		d_smokeLinks.put(prop, model);
		addModel(getContainer().getSmokeLinkModels(), model, prop);
		return model;
	}

	/**
	 * The link of sprinklers of the PROP record (QUANTITY='SPRINKLER LINK TEMPERATURE'): RTI,
	 * ACTIVATION_TEMPERATURE, INITIAL_TEMPERATURE, C_FACTOR. Made once per record and added to the
	 * model. The other parameters of a sprinkler's PROP (which also holds its spray) go to its
	 * spray model.
	 */
	public SprinklerLinkModel parseSprinklerLinkModel(FDSParseRecord prop) throws FDSRecordFormatException
	{
		SprinklerLinkModel model = d_sprinklerLinks.get(prop);
		if(model != null)
			return model;

		model = new SprinklerLinkModel(
				parseName(prop, "ID", SprinklerLinkModel.class),
				prop.getUnitDouble("RTI", true),
				prop.getUnitDouble("INITIAL_TEMPERATURE", false),
				prop.getUnitDouble("ACTIVATION_TEMPERATURE", true),
				prop.getUnitDouble("C_FACTOR", true));
		model.setFYI(prop.getString("FYI"));
		// A PROP with PART_ID also makes a spray model, whose custom parameters take the rest of
		// the record. Setting them here too would write them twice.
		if(!prop.contains("PART_ID"))
			model.setCustomFDSProps("PROP", getUnreadVals(prop, SPRINKLER_LINK_PARAMS, getResult()));

		d_sprinklerLinks.put(prop, model);
		addModel(getContainer().getSprinklerLinkModels(), model, prop);
		return model;
	}

	//
	// Sprays
	//

	/**
	 * The spray of nozzles and sprinklers of the PROP record: the particles (PART_ID), the flow
	 * (MASS_FLOW_RATE; PRESSURE_RAMP with OPERATING_PRESSURE and K_FACTOR; FLOW_RATE; or else
	 * K_FACTOR at OPERATING_PRESSURE; each with FLOW_RAMP) and the jets (SPRAY_ANGLE with
	 * PARTICLE_VELOCITY or ORIFICE_DIAMETER, or the rows of a SPRAY_PATTERN_TABLE). Made once per
	 * record and added to the model; it takes the parameters of the record that neither it nor a
	 * sprinkler link holds as custom parameters.
	 *
	 * @throws FDSRecordFormatException when the particles can't be found
	 */
	public SprayModel parseSprayModel(FDSParseRecord prop) throws FDSRecordFormatException
	{
		SprayModel model = d_sprayModels.get(prop);
		if(model != null)
			return model;

		// Starts from the sprinkler link's parameters, so a sprinkler's shared PROP doesn't repeat
		// the link's values as custom parameters of its spray.
		List<String> read = new ArrayList<String>(SPRINKLER_LINK_PARAMS);
		read.add("PART_ID");

		// Throws when the particles can't be found, so no spray model is made or cached.
		Particle particle = findObject(prop, Particle.class, prop.getString("PART_ID"), true);
		// Both calls add to read; they must run before getUnreadVals below.
		SprayModel.FlowRate flowRate = parseFlowRate(prop, read);
		List<SprayModel.Jet> jets = parseJets(prop, read);

		model = new SprayModel(parseName(prop, "ID", SprayModel.class), particle, flowRate, jets);
		model.setFYI(prop.getString("FYI"));
		model.setCustomFDSProps("PROP", getUnreadVals(prop, read, getResult()));

		d_sprayModels.put(prop, model);
		addModel(getContainer().getSprayModels(), model, prop);
		return model;
	}

	private SprayModel.FlowRate parseFlowRate(FDSParseRecord prop, List<String> read)
	{
		Ramp flowRamp = null;
		String flowRampID = prop.getString("FLOW_RAMP");
		if(flowRampID != null)
		{
			flowRamp = getParsingInfo().getRamp(flowRampID, RampInputs.TIME, 28, true);
			// A missing ramp leaves FLOW_RAMP unread, so it is kept as a custom parameter and the
			// flow is steady.
			if(flowRamp == null)
				addWarning(prop, String.format(Intl.intl("Ramp %s could not be found."), flowRampID),
						Intl.intl("The flow is steady."));
			else
				read.add("FLOW_RAMP");
		}

		// MASS_FLOW_RATE takes precedence over every other way of giving the flow.
		if(prop.contains("MASS_FLOW_RATE"))
		{
			read.add("MASS_FLOW_RATE");
			return new SprayModel.MassFlowRate(prop.getUnitDouble("MASS_FLOW_RATE"), flowRamp);
		}

		String pressureRampID = prop.getString("PRESSURE_RAMP");
		if(pressureRampID != null)
		{
			// the pipe pressure as the nozzles open: T the number of open nozzles, F the pressure
			Ramp pressureRamp = getParsingInfo().getRamp(pressureRampID, RampInputs.TIME, 12, false);
			if(pressureRamp != null)
			{
				// FLOW_RATE is marked read here even when absent, so it never becomes a custom
				// parameter of a varying flow.
				read.addAll(Arrays.asList("PRESSURE_RAMP", "OPERATING_PRESSURE", "K_FACTOR", "FLOW_RATE"));
				return new SprayModel.VaryingFlowRate(pressureRamp,
						prop.getUnitDouble("OPERATING_PRESSURE", true),
						prop.getUnitDouble("K_FACTOR", true),
						prop.getUnitDouble("FLOW_RATE", false),
						flowRamp);
			}
			// With the pressure ramp missing, the flow falls through to FLOW_RATE or to K_FACTOR
			// at OPERATING_PRESSURE.
			addWarning(prop, String.format(Intl.intl("Ramp %s could not be found."), pressureRampID),
					Intl.intl("The pipe pressure is steady."));
		}

		if(prop.contains("FLOW_RATE"))
		{
			read.add("FLOW_RATE");
			return new SprayModel.VolumeFlowRate(prop.getUnitDouble("FLOW_RATE"), flowRamp);
		}

		// Fallback when nothing above applies: K_FACTOR at OPERATING_PRESSURE.
		read.addAll(Arrays.asList("OPERATING_PRESSURE", "K_FACTOR"));
		return new SprayModel.PressurizedFlowRate(
				prop.getUnitDouble("OPERATING_PRESSURE", true),
				prop.getUnitDouble("K_FACTOR", true),
				flowRamp);
	}

	private List<SprayModel.Jet> parseJets(FDSParseRecord prop, List<String> read)
	{
		String tableID = prop.getString("SPRAY_PATTERN_TABLE");
		if(tableID != null)
		{
			List<FDSParseRecord> rows = d_tables.get(tableID);
			// A missing table, or one whose rows all fail, gives the warning below and falls back
			// to SPRAY_ANGLE.
			if(rows != null)
			{
				List<SprayModel.Jet> jets = parseTable(rows);
				if(!jets.isEmpty())
				{
					read.add("SPRAY_PATTERN_TABLE");
					return jets;
				}
			}
			addWarning(prop, String.format(Intl.intl("Could not find TABL record %s."), tableID),
					Intl.intl("Spraying as SPRAY_ANGLE says."));
		}

		read.addAll(Arrays.asList("SPRAY_ANGLE", "PARTICLE_VELOCITY", "ORIFICE_DIAMETER"));
		FDSArray<UnitDouble> angles = prop.getArray("SPRAY_ANGLE", true);
		// Only two angles are held; any beyond the second are dropped with a warning.
		if(angles.size() > 2)
			addWarning(prop, Intl.intl("Elliptical spray angles are not supported."),
					Intl.intl("Using the first two spray angles."));

		// One jet carrying the whole flow (mass flow fraction 1.0).
		return Arrays.asList(new SprayModel.Jet(
				prop.getUnitDouble("PARTICLE_VELOCITY", false),
				prop.getUnitDouble("ORIFICE_DIAMETER", false),
				1.0,
				angles.get(0),
				angles.get(1)));
	}

	/**
	 * The jets of the rows of a spray pattern table; a jet all around the axis has longitudes 0
	 * and 360. The rows used are taken from the additional records.
	 */
	private List<SprayModel.Jet> parseTable(List<FDSParseRecord> rows)
	{
		Unit angle = fieldUnit("PROP", "SPRAY_ANGLE");
		Unit velocity = fieldUnit("PROP", "PARTICLE_VELOCITY");

		List<SprayModel.Jet> jets = new ArrayList<SprayModel.Jet>();
		for(FDSParseRecord row : rows)
		{
			List<Double> data = row.getList("TABLE_DATA", false);
			// The first six values must all be present; values beyond the sixth are ignored.
			if(data.size() < TABLE_ROW_LENGTH || data.subList(0, TABLE_ROW_LENGTH).contains(null))
			{
				addWarning(row, Intl.intl("A spray pattern row needs LAT1, LAT2, LON1, LON2, VELOCITY and MASS FLOW FRACTION."),
						Intl.intl("Ignoring the row."));
				continue;
			}
			UnitDouble lon1 = null, lon2 = null;
			// Longitudes 0 to 360 mean all around the axis and are held as null. A row
			// 0,30,0,360,5,1 gives a jet with no longitudes; a row 0,30,0,90,5,1 keeps 0 and 90.
			if(data.get(2) != 0 || data.get(3) != 360)
			{
				lon1 = new UnitDouble(data.get(2), angle);
				lon2 = new UnitDouble(data.get(3), angle);
			}
			// Row order: LAT1, LAT2, LON1, LON2, VELOCITY, MASS FLOW FRACTION. The jet takes the
			// velocity, no orifice diameter, the fraction, then the longitudes and latitudes.
			jets.add(new SprayModel.Jet(new UnitDouble(data.get(4), velocity), null, data.get(5),
					lon1, lon2, new UnitDouble(data.get(0), angle), new UnitDouble(data.get(1), angle)));
			// Only rows made into jets leave the additional records; rows that fail stay there.
			getResult().unparsedRecords.remove(row);
		}
		return jets;
	}

	//
	// Helpers
	//

	/** Adds a model made of the record to its group of the model: the record is no longer additional. */
	private void addModel(Composite<?> models, IPyroObject model, FDSParseRecord prop)
	{
		models.add(model);
		flagObjectAdded(model);
		// The record is no longer written as an additional record once a model holds it.
		getResult().unparsedRecords.remove(prop);
	}

	private static double valueOr(FDSParseRecord prop, String param, double def)
	{
		Double d = prop.getDouble(param, false);
		return d == null ? def : d;
	}

	/** The FDS unit of a parameter of FDS6Const's table. */
	private static Unit fieldUnit(String type, String param)
	{
		Unit unit = FDS6Const.getRecordSpecs().get(type).fields.get(param).unit;
		// Unitless parameters get Unit.ONE, so values built with this unit always have one.
		return unit == null ? Unit.ONE : unit;
	}

	/**
	 * The parameters of the record that the object made from it doesn't hold, as custom
	 * parameters: those given but not read, and those FDS6Const doesn't know, as written. The
	 * record, less the parameters read, joins the parse result's records with custom parameters
	 * (the IDs these refer to, of RAMP records say, are kept).
	 *
	 * @param read the parameters the object holds
	 */
	static CustomFDSProps getUnreadVals(FDSParseRecord rec, Collection<String> read, FDSParseResult result)
	{
		// Without a running application, default render properties are used.
		FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
		Set<String> readSet = new HashSet<String>(read);
		// The ID is always read: it names the object and is never a custom parameter.
		readSet.add("ID");

		Map<String, String> vals = new LinkedHashMap<String, String>();
		// The copy keeps only the parameters not read. It is added to the result only when some
		// remain.
		FDSParseRecord rest = (FDSParseRecord)rec.clone();
		for(Map.Entry<String, Object> e : rec.getProperties().entrySet())
		{
			if(readSet.contains(e.getKey()))
			{
				rest.setValue(e.getKey(), null);
				continue;
			}
			FDSRecordSpec.Field field = rec.getSpec().fields.get(e.getKey());
			// Parameters FDS6Const doesn't know have no field; they are taken from the unknown
			// parameters below.
			if(field == null)
				continue;
			String text = field.render(props, e.getValue());
			// A field renders as NAME=value, split at the first '='. For example, OFFSET=0.1 gives
			// key OFFSET and value 0.1. A text with no name or no value is dropped.
			int eq = text.indexOf('=');
			if(eq > 0 && eq < text.length() - 1)
				vals.put(text.substring(0, eq), text.substring(eq + 1));
		}
		for(FDSRecord.UnknownProp unknown : rec.getUnknownProps())
			vals.put(unknown.key, unknown.renderVal());

		if(!vals.isEmpty())
			result.extractedUnsupportedRecs.add(rest);
		return CustomFDSProps.get(vals);
	}
}
