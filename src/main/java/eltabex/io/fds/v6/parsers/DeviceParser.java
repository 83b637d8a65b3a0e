/*
 * Turns each FDS DEVC record into one or more device objects in the parse container, sending
 * records it cannot map back as additional records with a warning. processDevc reads the PROP and
 * QUANTITY, then picks a device kind in a fixed order: a PROP with PART_ID first, then exact
 * quantity-name matches, then the parsed quantity. The chosen private parse method builds the
 * location, model and SETPOINT alarm. Devices are then registered with the PinConnParser as signal
 * sources or sinks, split into one copy per point for POINTS arrays, and recorded per source
 * record. Two shared lists carry state across calls: done() links aspiration samplers to their
 * aspirators once every record has been seen, and postProcess() reads d_parsedDevices to cut
 * cyclic activation inputs.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.IDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.ASprayer;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.Util;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.common.GeomUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;

/**
 * Parser for DEVC records.
 *
 */
public class DeviceParser extends AFDS6Parser {

    /**
     * Pin connection parser
     */
    private final PinConnParser d_pinConns;

    /**
     * Prop parser
     */
    private final PropParser d_propParser;

    /**
     * List of all ASPI DEVC records that must be tied to DEVC IDs that are yet to be defined.
     */
    private final List<FDSParseRecord> d_aspSamplerRecs = new ArrayList<>();

    /**
     * Map from devc records to parsed devices
     */
    private final Map<FDSParseRecord, Set<IDevice>> d_parsedDevices = new LinkedHashMap<>();

    /**
     * Keeps both collaborators for the whole parse: the PinConnParser receives output names and
     * the inputs marked for retrieval, and the PropParser resolves PROP_ID references and builds
     * link and spray models from PROP records.
     */
    public DeviceParser(FDS6ParsingInfo info, PinConnParser pinConns, PropParser propParser){
        super(info);
        d_pinConns = pinConns;
        d_propParser = propParser;
    }

    @Override
    public void getRecordTypes(Set<String> recordTypesToPopulate) {
        // DEVC is the only record type this parser asks to receive.
        recordTypesToPopulate.add("DEVC");
    }

    @Override
    public void getUnsupportedFields(String recordType, Map<String, String> fieldsToPopulate) {
        // Delegates to the static method so that the same field list can be filled without a
        // parser instance.
        getUnsupported(recordType, fieldsToPopulate);
    }

    /**
     * recordType is ignored, so every call puts the same 21 field names with the value
     * "UNSUPPORTED". Because Map.put is used, any value already stored for one of these keys is
     * replaced.
     */
    public static void getUnsupported(String recordType, Map<String, String> fields){
        fields.put("CONVERSION_FACTOR", "UNSUPPORTED");
        fields.put("COORD_FACTOR", "UNSUPPORTED");
        fields.put("DRY", "UNSUPPORTED");
        fields.put("EVACUATION", "UNSUPPORTED");
        fields.put("HIDE_COORDINATES", "UNSUPPORTED");
        fields.put("INIT_ID", "UNSUPPORTED");
        fields.put("OUTPUT", "UNSUPPORTED");
        fields.put("PIPE_INDEX", "UNSUPPORTED");
        fields.put("QUANTITY2", "UNSUPPORTED");
        fields.put("SMOOTHING_FACTOR", "UNSUPPORTED");
        fields.put("STATISTICS_START", "UNSUPPORTED");
        fields.put("TIME_AVERAGED", "UNSUPPORTED");
        fields.put("UNITS", "UNSUPPORTED");
        fields.put("VELO_INDEX", "UNSUPPORTED");
        fields.put("X_ID", "UNSUPPORTED");
        fields.put("Y_ID", "UNSUPPORTED");
        fields.put("Z_ID", "UNSUPPORTED");
        fields.put("CABLE_MASS_PER_LENGTH", "UNSUPPORTED");
        fields.put("CABLE_DIAMETER", "UNSUPPORTED");
        fields.put("CABLE_FAILURE_TEMPERATURE", "UNSUPPORTED");
        fields.put("CABLE_JACKET_THICKNESS", "UNSUPPORTED");
    }

    @Override
    protected boolean process(FDSParseRecord record) throws FDSRecordFormatException {
        // True means the record was consumed, even when no device came of it; false leaves it for
        // the additional records section.
        return processDevc(record);
    }

    @Override
    protected void done() throws FDSRecordFormatException {
        // Runs only after all records are processed, because a sampler's DEVC_ID may name an
        // aspirator whose record comes later in the input. Records are visited in the order
        // parseAspiratorSampler queued them.
        for (FDSParseRecord rec : d_aspSamplerRecs){

            // Skip records without an aspirator reference
            String aspiDEVC = rec.get("DEVC_ID");
            if (aspiDEVC == null)
                continue;

            // Retrieve properties of aspirator
            String iD = rec.get("ID");
            // The flow rate and delay come from the sampler record itself, not from the aspirator
            // record.
            UnitDouble flowrate = rec.get("FLOWRATE", true);
            UnitDouble delay = rec.get("DELAY", true);

            // Retrieve parsed devices
            AspiratorSampler sampler = getContainer().getDevices().get(iD);
            // Both devices are fetched by name from the container, which processDevc has already
            // filled.
            Aspirator aspirator = getContainer().getDevices().get(aspiDEVC);

            // Confirm aspirator is defined
            if (aspirator == null) {
                // The first missing aspirator aborts done() with an exception, so later sampler
                // records in the list are not linked.
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find aspirator: %s"), aspiDEVC));
            }

            // Set the aspirator properties
            aspirator.setSamplerLine(new Aspirator.SamplerLine(sampler, flowrate, delay));
        }
    }

    /**
     * Parse a quantity from a device record
     * @param devc Record containing specification of device quantity
     * @param prop Record of device PROP attached to device
     * @param devcMsg Message to send when if the parser fails
     * @param allowInvalidDEVC Whether an invalid DEVC quantity is tolerated
     * @param forRetrieval Flag to output quantities for retrieval or output
     * @return IQuantity
     * @throws FDSRecordFormatException
     */
    private IQuantity parseQuantity(FDSParseRecord devc, FDSParseRecord prop, String devcMsg,
                                    boolean allowInvalidDEVC, boolean forRetrieval) throws FDSRecordFormatException {
        // The six local strings hold field names, not values; they tell the shared parseQuantity
        // which fields of the chosen record to read.
        String quantity;
        String partid;
        String specid;
        String matlid;
        String ductid;
        String nodeid;

        FDSParseRecord rec;

        // The DEVC's QUANTITY wins. Only when it is absent is the PROP used, as both the source of
        // the quantity and the record whose fields are read. With neither present, null is
        // returned.
        String quantityName = devc.get("QUANTITY", false);
        if (quantityName == null) {
            rec = prop;
            quantityName = prop.get("QUANTITY", false);
            if (quantityName == null)
                return null;
        } else
            rec = devc;

        // A PROP record gets null for the MATL_ID, DUCT_ID and NODE_ID field names, so a quantity
        // taken from a PROP can only be qualified by PART_ID or SPEC_ID.
        if (rec.getType().equals("DEVC")) {
            quantity = "QUANTITY";
            partid = "PART_ID";
            specid = "SPEC_ID";
            matlid = "MATL_ID";
            ductid = "DUCT_ID";
            nodeid = "NODE_ID";
        } else {
            quantity = "QUANTITY";
            partid = "PART_ID";
            specid = "SPEC_ID";
            matlid = null;
            ductid = null;
            nodeid = null;
        }

        // The base-class parser receives index 0 together with the caller's message and flags.
        // allowInvalidDEVC is true from processDevc and false from parseMeasuringNozzle.
        return parseQuantity(rec, quantity, partid, specid, matlid, ductid, nodeid, 0, devcMsg, allowInvalidDEVC, forRetrieval);
    }

    @SneakyThrows
    protected boolean processDevc(FDSParseRecord rec) throws FDSRecordFormatException {

        // Skip statistics devices and point arrays without time history
        if (rec.get("STATISTICS", false) != null)
            return true;

        // Returning true counts these records as handled although no device is built, so they are
        // neither added to the container nor moved to the additional records.
        Integer linearDeviceCount = rec.getInteger("POINTS", false);
        boolean hasTimeHist = rec.<Boolean>getOptional("TIME_HISTORY").orElse(false);
        if (linearDeviceCount != null && !hasTimeHist)
            return true;

        // A missing or blank ID gets a generated device name. nameGen then records this so that
        // such devices are not registered as signal sources further down.
        String name = rec.get("ID");

        // Create unspecified name
        boolean nameGen = false;
        if (name == null || name.trim().equals("")) {
            name = getNames(IDevice.class).generateName();
            nameGen = true;
        }

        FDSParseRecord prop;
        // Without PROP_ID the shared default PROP stands in, so later code can always read from
        // prop. A PROP_ID that the PropParser does not know throws instead of falling back.
        String propid = rec.get("PROP_ID");
        if (propid == null)
            prop = PropParser.getDefaultProp();
        else {
            prop = d_propParser.getProp(propid);
            if (prop == null) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("PROP record, %s, could not be found."), propid));
            }
        }

        // This raw QUANTITY string drives the first round of matching. Unlike parseQuantity, it is
        // only compared as text here.
        String typeName = rec.get("QUANTITY", false);
        if (typeName == null) {
            typeName = prop.get("QUANTITY", false);
            if (typeName == null) {
                addWarning(rec, Intl.intl("The device type could not be determined from the DEVC or PROP record."), Intl.intl("Adding device to additional records section."));
                return false;
            }
        }

        // The branches are tested in order and the first match wins. Any PROP with PART_ID makes a
        // sprayer even when the quantity is SPRINKLER LINK TEMPERATURE, and every comparison
        // except ASPIRATION is case-sensitive.
        IDevice device = null;

        if (prop.contains("PART_ID")) { // Sprayer
            device = parseSprayer(rec, prop, name, typeName);
        } else if (typeName.equals("SPRINKLER LINK TEMPERATURE")) {
            device = parseSprinklerLink(rec, prop, name);
        } else if (typeName.equals("LINK TEMPERATURE")) {
            device = parseHeatDetector(rec, prop, name);
        } else if (typeName.equals("spot obscuration")
                 || typeName.equals("CHAMBER OBSCURATION")) {
            device = parseSmokeDetector(rec, prop, name);
        } else if (typeName.equalsIgnoreCase("ASPIRATION")) {
            device = parseAspirator(rec, prop, name);
        } else if (typeName.equals("CABLE TEMPERATURE")) {
                // CABLE TEMPERATURE leaves device null on purpose, so the record falls into the
                // unknown-device warning below and goes to the additional records.
                device = null;
        } else if (typeName.startsWith("MASS FLOW")
                   || typeName.startsWith("HEAT FLOW")
                   || typeName.startsWith("VOLUME FLOW")) {
            // Prefix matching lets names with a trailing sign, such as "MASS FLOW +", reach
            // parseFlowMeasurer, which strips the sign and turns it into a direction.
            device = parseFlowMeasurer(rec, prop, name, typeName);
        } else {

            // All other names are resolved to a typed quantity. A null result means the quantity
            // could not be resolved, and the record goes to the additional records without the
            // unknown-device warning.
            IQuantity quantity = parseQuantity(rec, prop, Intl.intl("Adding to additional records section."), true, false);
            if (quantity == null)
                return false;

            // Soot density is compared as a whole IQuantity, species included. The checks after it
            // compare only the base Quantity or use each device class's quantity filter, and the
            // first test that passes picks the device.
            Quantity quantityDef = quantity.get();
            if (quantity.equals(Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT"))))
                device = parseSootDensityDevice(rec, prop, name);
            else if (quantityDef.equals(Quantity.PATH_OBSCURATION))
                device = parsePathObscurationMeasurer(rec, prop, name);
            else if (quantityDef.equals(Quantity.LAYER_HEIGHT))
                device = parseLayerInfoMeasurer(rec, prop, name, true, false, false);
            else if (quantityDef.equals(Quantity.UPPER_TEMPERATURE))
                device = parseLayerInfoMeasurer(rec, prop, name, false, true, false);
            else if (quantityDef.equals(Quantity.LOWER_TEMPERATURE))
                device = parseLayerInfoMeasurer(rec, prop, name, false, false, true);
            else if (quantityDef.equals(Quantity.TIME))
                device = parseClock(rec, prop, name);
            else if (GasPointMeasurer.getQuantityFilter().test(quantity.get()))
                device = parseGasPointMeasurer(rec, prop, name, quantity);
            else if (SolidPointMeasurer.getQuantityFilter().test(quantity.get()))
                device = parseSolidPointMeasurer(rec, prop, name, quantity);
            else if (AABoxMeasurer.getQuantityFilter().test(quantity.get()))
                device =  parseAABoxMeasurer(rec, prop, name, quantity);
            else if (HvacDevice.isValidQuantity(quantity))
                device = parseHvacDevc(typeName, rec, quantity, name);
        }

        // If the device was not successfully created, add it to additional records
        if (device == null) {
            // This also catches kinds whose parse method returned null, such as a measuring nozzle
            // without SETPOINT or an HVAC quantity needing neither a duct nor a node.
            addWarning(rec, Intl.intl("Unknown device type encountered."), Intl.intl("Adding device to additional records section."));
            return false;
        }

        // Determine whether the device should be automatically marked as signal source
        boolean isSignalSrc = false;
        // Only devices with a name from the input become signal sources, because the output pins
        // are registered under the device name.
        if (!nameGen && device instanceof ISignalSource){
            isSignalSrc = true;
        }

        // Determine whether the device should be automatically marked as signal sink
        boolean markAsSink = false;
        // Every plain TIME record without a SETPOINT resolves to the one shared Clock instance.
        // The only effect is that this record's name is registered for the clock's pin: nothing is
        // added to the container and no props are handled, yet the method still returns true.
        if (device == Clock.INSTANCE) {
            d_pinConns.addOutputName(Clock.INSTANCE.getMsrInfo().getPin(), name);
        } else {
            // Timers should not automatically be marked for retrieval, all others should
            if (!(device instanceof Timer) && device instanceof ISignalSink)
                markAsSink = true;

            // Custom fields on the DEVC record are copied onto the device first, so the PROP_ID
            // merge below starts from them.
            parseCustomFDSProps(device, rec);
            // Check if any props can be added to the device
            if (propid != null && !prop.empty() && getResult().unparsedRecords.contains(prop)) { // Check if a valid non-default PROP is specified

                // First check if custom props can be assigned, if not, add props to the device
                if (!d_propParser.parseCustomFDSProps(device, prop)) {

                    // Get existing device properties
                    Map<String, String> properties = new HashMap<>(device.getCustomFDSProps("DEVC").getProps());

                    // Assign PROP_ID value as a new property
                    properties.put("PROP_ID", "'" + propid + "'");

                    // Replace new device properties
                    device.setCustomFDSProps("DEVC", CustomFDSProps.get(properties));
                }
            }

            // Add the device and post in the message log
            int result = existsStatus(rec, device, IDevice.class);
            if (result != 0)
                return convertToReturn(result);

            // Split the device into linear steps
            List<IDevice> devices = new ArrayList<>();

            // The record is split only when POINTS is above 1 and XB is present. Otherwise the
            // single device is kept, even for a POINTS array that has TIME_HISTORY.
            Integer pointCount = rec.getInteger("POINTS", false);
            if (pointCount != null && pointCount > 1 && rec.contains("XB")) {

                UnitLineSeg3D lineSeg = parseLineSeg3D(rec, "DEVC", "XB", true);
                // splitLineSeg returns exactly pointCount points, so indexing with i up to
                // pointCount-1 stays in range.
                List<UnitPoint3D> points = splitLineSeg(lineSeg, pointCount);

                for (int i=0; i<pointCount; i++) {
                    // Each point gets its own clone, with its geometry replaced by a point node
                    // and the name suffixed with a 1-based index. Example: ID TC with POINTS=3
                    // gives TC-01, TC-02 and TC-03.
                    IDevice subDevice = (IDevice) device.clone();
                    subDevice.setGeom(GeomNodeUtil.newNode(new Point(points.get(i).getPoint3dValue(Geometry.LU))));
                    subDevice.setName(formatLinearDeviceArrayName(name, i+1));

                    // Marking happens per clone, after renaming, because output names and
                    // retrieval inputs are registered under each clone's own name.
                    if (isSignalSrc) {
                        markSignalSource(subDevice, d_pinConns);
                    }
                    if (markAsSink)
                        markSignalSink(rec, subDevice, d_pinConns);

                    devices.add(subDevice);
                }

            } else {
                if (isSignalSrc) {
                    markSignalSource(device, d_pinConns);
                }
                if (markAsSink)
                    markSignalSink(rec, device, d_pinConns);

                devices.add(device);
            }

            // Each device is added to the container and also grouped under its source record, so
            // postProcess can later report cycles against that record.
            for (IDevice subDevice : devices) {
                getContainer().getDevices().add(subDevice);
                flagObjectAdded(subDevice);
                // getOrDefault returns a fresh set on the first device of a record, and put then
                // stores it. Later clones from the same record land in that same set.
                Set<IDevice> cont = d_parsedDevices.getOrDefault(rec, new HashSet<>());
                cont.add(subDevice);
                d_parsedDevices.put(rec, cont);
            }
        }

        return true;
    }

    /**
     * Split Line Seg 3D by amount of points
     * @param lineseg Line segment
     * @param points Number of points
     * @return List of line points 3D
     */
    private static List<UnitPoint3D> splitLineSeg(UnitLineSeg3D lineseg, int points){
        // The step is (P1 − P2)/(points − 1), so the walk runs from P2 toward P1. The caller only
        // passes points > 1, which keeps the divisor non-zero.
        Point3d step = lineseg.getP1().sub(lineseg.getP2()).getValue(Geometry.LU);
        step.scale(1.0 / (points - 1));

        List<UnitPoint3D> result = new ArrayList<>(points);
        // Both end points are the segment's own points, not the result of summing steps. Example:
        // P2=(0,0,0), P1=(0,0,3) and points=4 give z values 0, 1, 2 and 3.
        result.add(lineseg.getP2());
        UnitPoint3D current = lineseg.getP2();
        for (int i=1; i<points-1; i++){
            UnitPoint3D p = new UnitPoint3D(current.x() + step.x, current.y() + step.y,
                    current.z() + step.z, current.getUnit());
            result.add(p);
            current = p;
        }
        result.add(lineseg.getP1());
        return result;
    }

    /**
     * Format linear device array name
     * @param name Device name
     * @param index Linear device number
     * @return Formatted linear device name
     */
    private static String formatLinearDeviceArrayName(String name, int index) {
        // Indices up to 9 get a leading zero and larger ones are used as they are. Example: ("HD",
        // 7) gives "HD-07" and ("HD", 12) gives "HD-12".
        String indexFmt = index <= 9 ? "0" + index : "" + index;
        return name + "-" + indexFmt;
    }

    /**
     * Initialize the device as a signal source
     * @param device
     */
    private static void markSignalSource(IDevice device, PinConnParser parser){
        // Each output pin is registered under the device's name. A Timer's name is also bound to
        // the shared clock pin, so references to the timer can reach the clock signal.
        for (IOutPin p : ((ISignalSource)device).getOutputPins())
            parser.addOutputName(p, device.getName());
        if (device instanceof Timer)
            parser.addOutputName(Clock.INSTANCE.getMsrInfo().getPin(), device.getName());
    }

    /**
     * Initialize the device as a signal sink
     * @param devc Device record
     * @param device Device
     */
    private static void markSignalSink(FDSParseRecord devc, IDevice device, PinConnParser parser) {
        // Freezable devices take their input from the NO_UPDATE_DEVC_ID / NO_UPDATE_CTRL_ID
        // fields. All other sinks use DEVC_ID / CTRL_ID. The chosen pair is handed to the
        // base-class retrieval marker.
        String diKey;
        String ciKey;
        if (device instanceof IFreezable){
            diKey = "NO_UPDATE_DEVC_ID";
            ciKey = "NO_UPDATE_CTRL_ID";
        } else {
            diKey = "DEVC_ID";
            ciKey = "CTRL_ID";
        }
        markSingleInputForRetrieval(devc, (ISignalSink)device, parser, diKey, ciKey);
    }

    /**
     * Parse latched logic
     * @param rec Devc record
     * @param initialState Initial state pin
     * @return Pin after latched transformation
     */
    private IOutPin parseLatch(FDSParseRecord rec, IOutPin initialState) {
        // Returns the pin unchanged when LATCH is false. Otherwise it feeds the pin into a new
        // LatchCtrl and returns the latch's first output.
        if (!rec.getBoolean("LATCH", true))
            return initialState;

        LatchCtrl latch = new LatchCtrl();
        // If the latch input cannot accept this pin type, the pin is returned as it is, so the
        // latch is dropped rather than raising an error.
        if (!latch.getInputPin().canConnect(initialState))
            return initialState;

        latch.getInputPin().connect(initialState);
        return latch.getOutputPins().get(0);
    }

    /**
     * Parse logic inversion
     * @param rec Record
     * @param pin Input pin
     * @return Logic output pin
     */
    private IOutPin parseInvert(FDSParseRecord rec, IOutPin pin) {
        // Returns the pin unchanged when INITIAL_STATE is false. Otherwise it routes the pin
        // through a NotOp, and leaves it unchanged if the NotOp input cannot accept it.
        if (!rec.getBoolean("INITIAL_STATE", true))
            return pin;

        NotOp not = new NotOp();
        if (!not.getInputPin().canConnect(pin))
            return pin;

        not.getInputPin().connect(pin);
        return not.getOutputPins().get(0);
    }

    /**
     * Parse AABox measurer
     * @param devc DEVC record
     * @param prop PROP record
     * @param name Name of the measurer
     * @param quantity Measured quantity
     * @return AABox measurer
     * @throws FDSRecordFormatException
     */
    private IDevice parseAABoxMeasurer(FDSParseRecord devc, FDSParseRecord prop, String name, IQuantity quantity) throws FDSRecordFormatException {
        // The box comes from XB. The alarm's unit type is taken from the measurer's own quantity,
        // so the SETPOINT is read in that quantity's SI unit.
        UnitAABox aaBox = parseAABox(devc, "DEVC", "XB", true);
        AABoxMeasurer measurer = new AABoxMeasurer(name, quantity, aaBox);

        measurer.getMsrInfo().setAlarmInfo(parseAlarm(devc, measurer.getQuantity().get()));

        return measurer;
    }

    /**
     * Parse flow measurer
     * @param devc DEVC record
     * @param prop PROP record
     * @param name Name of the measurer
     * @param typeName Measured quantity type name
     * @return Flow measurer
     * @throws FDSRecordFormatException
     */
    private FlowMeasurer parseFlowMeasurer(FDSParseRecord devc, FDSParseRecord prop, String name, String typeName) throws FDSRecordFormatException {

        // Direction: 0 = positive, 1 = negative, 2 = absolute
        int direction;
        // The name is trimmed first, so a trailing sign is found even when followed by spaces.
        // Example: "HEAT FLOW -" gives direction 1 and the name "HEAT FLOW".
        typeName = typeName.trim();
        switch (typeName.charAt(typeName.length() - 1)) { // Check sign character in quantity name
            case '+':
                direction = 0;
                typeName = typeName.substring(0, typeName.length() - 1).trim();
                break;
            case '-':
                direction = 1;
                typeName = typeName.substring(0, typeName.length() - 1).trim();
                break;
            default:
                direction = 2;
                break;
        }

        // The name without its sign must map to a quantity that passes the flow filter. Otherwise
        // an exception is thrown, whose message speaks of the flow direction.
        Quantity quantity = this.getQuantityMap().getQuantity(typeName);
        if (quantity == null || !FlowMeasurer.getQuantityFilter().test(quantity))
            throw new FDSRecordFormatException(devc, Intl.intl("Invalid flow direction specified."));

        // For solid quantities, IOR replaces the direction taken from the sign. Negative values
        // from -3 to -1 give 1, 0 gives 2, and 1 to 3 give 0. Any other IOR value, or none, keeps
        // the sign-based direction.
        if (quantity.quantityType == QuantityType.SOLID){ // Only solid surface options override direction
            Integer ior = devc.get("IOR");
            if (ior != null){
                switch (ior){
                    case -3:
                    case -2:
                    case -1:
                        direction = 1;
                        break;
                    case 0:
                        direction = 2;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        direction = 0;
                        break;
                }
            }
        }

        // XB must be a plane. parseAARectangle decides which axis the plane is normal to.
        AARectangle rect = parseAARectangle(devc);
        FlowMeasurer measurer = new FlowMeasurer(name, quantity.create(), rect, direction);

        measurer.getMsrInfo().setAlarmInfo(parseAlarm(devc, measurer.getQuantity().get()));

        return measurer;
    }

    /**
     * Parse layer info measurers
     * @param devc DEVC record
     * @param prop PROP record
     * @param name Name of the measurer
     * @param layerHeight Layer height measuring flag.
     * @param upperTemp Upper layer temperature measuring flag.
     * @param lowerTemp Lower layer temperature measuring flag.
     * @return LayerMeasurer
     * @throws FDSRecordFormatException
     */
    private IDevice parseLayerInfoMeasurer(FDSParseRecord devc, FDSParseRecord prop, String name, boolean layerHeight, boolean upperTemp, boolean lowerTemp) throws FDSRecordFormatException {

        // The caller sets exactly one flag, so only the matching pin receives an alarm. The same
        // SETPOINT and trip flags would be applied to every enabled pin.
        UnitLineSeg3D lineSeg = parseLineSeg3D(devc, "DEVC", "XB", true);
        LayerMeasurer measurer = new LayerMeasurer(name, layerHeight, upperTemp, lowerTemp, lineSeg);

        if (layerHeight)
            measurer.getHeightInfo().setAlarmInfo(parseAlarm(devc, measurer.getHeightInfo().getPin()));
        if (upperTemp)
            measurer.getUpperTempInfo().setAlarmInfo(parseAlarm(devc, measurer.getUpperTempInfo().getPin()));
        if (lowerTemp)
            measurer.getLowerTempInfo().setAlarmInfo(parseAlarm(devc, measurer.getLowerTempInfo().getPin()));

        return measurer;
    }

    /**
     * Parse path obscuration measurers
     * @param devc DEVC record
     * @param prop PROP record
     * @param name Name of the measurer
     * @return PathObscurationMeasurer
     * @throws FDSRecordFormatException
     */
    private PathObscurationMeasurer parsePathObscurationMeasurer(FDSParseRecord devc, FDSParseRecord prop, String name) throws FDSRecordFormatException {
        // The path runs along the XB segment, and the alarm uses the measurer's fixed quantity.
        UnitLineSeg3D lineSeg = parseLineSeg3D(devc, "DEVC", "XB", true);
        PathObscurationMeasurer measurer = new PathObscurationMeasurer(name, lineSeg);
        measurer.getMsrInfo().setAlarmInfo(parseAlarm(devc, measurer.getQuantity().get()));
        return measurer;
    }

    /**
     * Parse alarm from an IDoubleOutPin
     * @param record Parse record
     * @param outPin IDoubleOutPin
     * @return AlarmInfo
     */
    private static AlarmInfo parseAlarm(FDSParseRecord record, IDoubleOutPin outPin) {
        // Only the pin's unit type is used, so the alarm follows the pin's unit rather than the
        // device's main quantity.
        return parseAlarm(record, outPin.getUnitType());
    }

    /**
     * Parse alarm from a Quantity
     * @param record Parse record
     * @param quantity Quantity
     * @return AlarmInfo
     */
    private static AlarmInfo parseAlarm(FDSParseRecord record, Quantity quantity) {
        return parseAlarm(record, quantity.unitType);
    }

    /**
     * Parse alarm
     * @param record Parse record
     * @param unitType Quantity unit type
     * @return AlarmInfo
     */
    private static AlarmInfo parseAlarm(FDSParseRecord record, int unitType) {

        // Without SETPOINT the result is null, meaning no alarm. Callers pass this straight to
        // setAlarmInfo.
        Double setpoint = record.getDouble("SETPOINT", false);
        if (setpoint == null)
            return null;

        // The raw number is read as a value in the SI unit for this unit type. Example: a
        // temperature SETPOINT of 74 is stored as 74 in the SI temperature unit.
        Unit unit = SIUS.unit(unitType);
        UnitDouble setpointValue = new UnitDouble(setpoint, unit);

        return new AlarmInfo(setpointValue, parseTripFlags(record));
    }

    /**
     * INITIAL_STATE sets bit value 2 and LATCH sets bit value 1, so both together give 3 and
     * neither gives 0. Detectors and alarms share this encoding.
     */
    private static int parseTripFlags(FDSParseRecord record) {
        int tripFlags = 0;
        if (record.getBoolean("INITIAL_STATE", true))
            tripFlags |= 2;
        if (record.getBoolean("LATCH", true))
            tripFlags |= 1;
        return tripFlags;
    }

    /**
     * Parse Aspirator
     * @param devc Devc record
     * @param prop PROP record
     * @param name Name of device
     * @return Aspirator
     * @throws FDSRecordFormatException
     */
    private Aspirator parseAspirator(FDSParseRecord devc, FDSParseRecord prop, String name) throws FDSRecordFormatException {
        // The aspirator is placed by XYZ, or by the start of XB, through parseFreePointLoc. Its
        // sampler lines are attached only later, in done().
        UnitDouble bypassFlowRate = devc.get("BYPASS_FLOWRATE", true);
        FreePointLoc loc = parseFreePointLoc(devc);
        Aspirator aspirator = new Aspirator(name, bypassFlowRate, loc);
        aspirator.getMsrInfo().setAlarmInfo(parseAlarm(devc, aspirator.getQuantity().get()));
        return aspirator;
    }

    /**
     * The record is queued so that done() can link this sampler to the aspirator named by its
     * DEVC_ID once all devices exist.
     */
    private AspiratorSampler parseAspiratorSampler(FDSParseRecord devc, FDSParseRecord prop, String name) throws FDSRecordFormatException {
        FreePointLoc loc = parseFreePointLoc(devc);
        AspiratorSampler sampler = new AspiratorSampler(name, loc);
        sampler.getMsrInfo().setAlarmInfo(parseAlarm(devc, sampler.getQuantity().get()));
        d_aspSamplerRecs.add(devc);

        return sampler;
    }

    /**
     * Parse a default soot density device
     * @param devc DEVC record
     * @param prop PROP record
     * @param name Device name
     * @return Soot density device
     * @throws FDSRecordFormatException
     */
    private IDevice parseSootDensityDevice(FDSParseRecord devc, FDSParseRecord prop, String name) throws FDSRecordFormatException {
        // A soot-density record with any of FLOWRATE, DELAY or DEVC_ID becomes an aspiration
        // sampler. Otherwise it is an ordinary gas point measurer of soot density.
        if (devc.contains("FLOWRATE") || devc.contains("DELAY") || devc.contains("DEVC_ID"))
            return parseAspiratorSampler(devc, prop, name);
        else
            return parseGasPointMeasurer(devc, prop, name, Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT")));
    }

    /**
     * Parse a clock
     * @return Clock device
     */
    private IDevice parseClock(FDSParseRecord devc, FDSParseRecord prop, String name) throws FDSRecordFormatException {
        // The SETPOINT is parsed in time units before choosing. Custom fields, a non-default PROP
        // or a NO_UPDATE input turns the record into a general TIME measurer; otherwise it is the
        // shared Clock without a SETPOINT, or a Timer with one.
        AlarmInfo info = parseAlarm(devc, Quantity.TIME);
        if (getCustomVals(devc) != CustomFDSProps.EMPTY || !PropParser.isDefaultProp(prop)
                || devc.getString("NO_UPDATE_CTRL_ID") != null || devc.getString("NO_UPDATE_DEVC_ID") != null) {
            return parseGasPointMeasurer(devc, prop, name, Quantity.TIME.create());

        } else if (info == null) {
            return Clock.INSTANCE;

        } else {
            // The Timer gets the setpoint together with the initial-on state derived from the
            // INITIAL_STATE bit of the trip flags.
            return new Timer(name, info.setpoint, TripFlags.initiallyOn(info.tripFlags));
        }
    }

    /**
     * Consume properties from a prop record
     * @param dev Device
     * @param prop Prop parse record
     */
    private void consumeProps(IDevice dev, FDSParseRecord prop){
        // The default PROP is never consumed. A real PROP is applied to the device and removed
        // from the unparsed records, which keeps processDevc from attaching it again as a raw
        // PROP_ID property.
        if (!PropParser.isDefaultProp(prop)) {
            boolean s = d_propParser.parseCustomFDSProps(dev, prop);
            // The success flag is checked only when Java assertions are enabled. Otherwise a
            // failed parse still removes the PROP from the unparsed records.
            assert s;
            getResult().unparsedRecords.remove(prop);
        }
    }

    /**
     * Parse a gas point measurer
     * @param devc DEVC record
     * @param prop PROP record
     * @param name Name of the measurer
     * @param quantity Measured quantity
     * @return Gas measurer
     * @throws FDSRecordFormatException
     */
    private IDevice parseGasPointMeasurer(FDSParseRecord devc, FDSParseRecord prop, String name, IQuantity quantity) throws FDSRecordFormatException {

        // All gas point measurers use a free point location: XYZ, or the XB start point as a
        // fallback.
        FreePointLoc loc = parseFreePointLoc(devc);

        // Special case to handle thermocouples
        if (quantity.get().equals(Quantity.THERMOCOUPLE)) {

            // Bead size, emissivity, density and specific heat are read from the PROP record, not
            // the DEVC. The PROP is then consumed, so it is not re-added as a PROP_ID custom
            // property.
            Thermocouple thermoCouple = new Thermocouple(
                    name,
                    prop.getUnitDouble("BEAD_DIAMETER", true),
                    prop.getDouble("BEAD_EMISSIVITY", true),
                    prop.getUnitDouble("BEAD_DENSITY", true),
                    prop.getUnitDouble("BEAD_SPECIFIC_HEAT", true),
                    loc
            );

            // Add thermocouple to the parse results
            thermoCouple.getMsrInfo().setAlarmInfo(parseAlarm(devc, thermoCouple.getQuantity().get()));
            consumeProps(thermoCouple, prop);

            return thermoCouple;

        } else {
            // Every other gas quantity keeps the IQuantity it was given, including any species or
            // part qualifier.
            GasPointMeasurer measurer = new GasPointMeasurer(name, quantity, loc);

            measurer.getMsrInfo().setAlarmInfo(parseAlarm(devc, measurer.getQuantity().get()));

            return measurer;
        }
    }

    /**
     * Parse a solid point measurer
     * @param devc DEVC record
     * @param prop PROP record
     * @param name Name of the measurer
     * @param quantity Measured quantity
     * @return Solid measurer
     * @throws FDSRecordFormatException
     */
    private IDevice parseSolidPointMeasurer(FDSParseRecord devc, FDSParseRecord prop, String name, IQuantity quantity) throws FDSRecordFormatException {

        // Solid point devices need XYZ, and their orientation comes from IOR when IOR is given.
        AttachedPointLoc loc = parseAttachedPointLoc(devc);

        SolidPointMeasurer measurer;
        // Special handling for solid
        if (quantity.get().equals(Quantity.INSIDE_WALL_TEMPERATURE)) {
            // DEPTH comes from the DEVC record for wall-interior temperature. For pressure
            // coefficient and gauge heat flux, the settings come from the PROP, which is then
            // consumed.
            measurer = new InnerTempMeasurer(
                name,
                devc.getUnitDouble("DEPTH", true),
                loc
            );
        } else if (quantity.get().equals(Quantity.PRESSURE_COEFFICIENT)){
            measurer = new PressureCoeffMeasurer(
                    name,
                    prop.getUnitDouble("CHARACTERISTIC_VELOCITY", true),
                    loc
            );
            consumeProps(measurer, prop);
        } else if (quantity.get().equals(Quantity.GAUGE_HEAT_FLUX)){
            measurer = new GaugeHeatFluxMeasurer(
                    name,
                    prop.getUnitDouble("GAUGE_TEMPERATURE", true),
                    prop.getDouble("GAUGE_EMISSIVITY", true),
                    loc
            );
            consumeProps(measurer, prop);

        } else if (SolidDensityMeasurer.getQuantityFilter().test(quantity.get())){
            // Quantities that pass the solid-density filter are cast to ObjectQuantity, so this
            // branch relies on that filter only accepting object-valued quantities.
            measurer = new SolidDensityMeasurer(
                    name, (ObjectQuantity)quantity, devc.getUnitDouble("DEPTH", true), loc);
        } else {
            measurer = new SolidPointMeasurer(name, quantity, loc);
        }

        // The alarm is attached for every branch above, using each measurer's own quantity.
        measurer.getMsrInfo().setAlarmInfo(parseAlarm(devc, measurer.getQuantity().get()));

        return measurer;
    }

    private ASprayer parseSprayer(FDSParseRecord devc, FDSParseRecord prop, String name, String typeName) throws FDSRecordFormatException {
        // The quantity name selects the sprayer kind. Any name other than these two goes to the
        // measuring nozzle, which can return null.
        if (typeName.equals("SPRINKLER LINK TEMPERATURE")) {
            return parseSprinkler(devc, prop, name);
        } else if(typeName.equals("CONTROL")) {
            return parseGenericNozzle(devc, prop, name);
        } else {
            return parseMeasuringNozzle(devc, prop, name);
        }
    }

    private Sprinkler parseSprinkler(FDSParseRecord devc, FDSParseRecord prop, String name) throws FDSRecordFormatException {

        // Both models come from the same PROP: the link model decides when the sprinkler activates
        // and the spray model describes its discharge.
        SprinklerLinkModel linkModel = d_propParser.parseSprinklerLinkModel(prop);
        SprayModel sprayModel = d_propParser.parseSprayModel(prop);
        FreePointLoc loc = parseFreePointLoc(devc);

        // INITIAL_STATE and LATCH are stored on the traditional model as booleans rather than
        // being packed into trip flags.
        Sprinkler.TraditionalModel tradModel =
                new Sprinkler.TraditionalModel(linkModel, devc.getBoolean("INITIAL_STATE", true), devc.getBoolean("LATCH", true));

        return new Sprinkler(name, sprayModel, tradModel, loc);
    }

    private Nozzle parseGenericNozzle(FDSParseRecord devc, FDSParseRecord prop, String name) throws FDSRecordFormatException {
        // A CONTROL nozzle has no model of its own for activation; it keeps only its spray model
        // and location.
        SprayModel sprayModel = d_propParser.parseSprayModel(prop);
        FreePointLoc loc = parseFreePointLoc(devc);
        return new Nozzle(name, sprayModel, loc);
    }

    private ASprayer parseMeasuringNozzle(FDSParseRecord devc, FDSParseRecord prop, String name) throws FDSRecordFormatException {

        // Get spray model
        SprayModel sprayModel = d_propParser.parseSprayModel(prop);

        // Parse quantity
        IQuantity quantity = parseQuantity(devc, prop, "", false, false);
        // The quantity must resolve and be accepted by the sprinkler quantity model. Otherwise
        // null is returned and processDevc reports an unknown device type.
        if (quantity == null || !Sprinkler.QuantityModel.getQuantityFilter().test(quantity.get()))
            return null;

        // Parse setpoint
        Double setPoint = devc.get("SETPOINT", true);
        // Without SETPOINT there is nothing to trigger on, so null is returned and the record goes
        // to the additional records.
        if (setPoint == null)
            return null; // Must specify set point for measuring nozzles
        // As in parseAlarm, the setpoint is read in the SI unit of the quantity's unit type.
        UnitDouble setPointValue = new UnitDouble(setPoint, SIUS.unit(quantity.get().unitType));

        // Parse point location
        FreePointLoc loc = parseFreePointLoc(devc);

        Sprinkler.QuantityModel quantityModel = new Sprinkler.QuantityModel(
                quantity,
                setPointValue,
                devc.getBoolean("INITIAL_STATE", true),
                devc.getBoolean("LATCH", true));

        return new Sprinkler(name, sprayModel, quantityModel, loc);
    }

    private SprinklerLink parseSprinklerLink(FDSParseRecord devc, FDSParseRecord prop, String name) throws FDSRecordFormatException {
        // The link's response model comes from the PROP. Its INITIAL_STATE and LATCH bits go to
        // setTripFlags.
        SprinklerLinkModel linkModel = d_propParser.parseSprinklerLinkModel(prop);
        FreePointLoc loc = parseFreePointLoc(devc);

        SprinklerLink link = new SprinklerLink(name, linkModel, loc);
        link.setTripFlags(parseTripFlags(devc));

        return link;
    }

    private IDetector parseSmokeDetector(FDSParseRecord devc, FDSParseRecord prop, String name) throws FDSRecordFormatException {

        // The smoke link model comes from the PROP, and the detector's trip flags use the same bit
        // values as in parseTripFlags.
        SmokeLinkModel linkModel = d_propParser.parseSmokeLinkModel(prop);
        FreePointLoc loc = parseFreePointLoc(devc);

        IDetector detector = new SmokeDetector(name, linkModel, loc);
        detector.setTripFlags(parseTripFlags(devc));

        return detector;
    }

    private IDetector parseHeatDetector(FDSParseRecord devc, FDSParseRecord prop, String name) throws FDSRecordFormatException {

        // The heat link model comes from the PROP, and the detector's trip flags use the same bit
        // values as in parseTripFlags.
        HeatLinkModel linkModel = d_propParser.parseHeatLinkModel(prop);
        FreePointLoc loc = parseFreePointLoc(devc);

        IDetector detector = new HeatDetector(name, linkModel, loc);
        detector.setTripFlags(parseTripFlags(devc));

        return detector;
    }

    private IDevice parseHvacDevc(String typeName, FDSParseRecord record, IQuantity quantity, String name)
            throws  FDSRecordFormatException {

        // The quantity's required object types decide the device. A duct requirement wins over a
        // node requirement, and with neither present null is returned, which processDevc reports
        // as an unknown device type.
        boolean duc = false;
        boolean node = false;
        for (Class<?> reqType : quantity.get().requiredTypes){
            if (HvacDuct.class.isAssignableFrom(reqType)) duc = true;
            if (HvacNode.class.isAssignableFrom(reqType)) node = true;
        }
        if (duc)
            return new DuctDevice(name, quantity);
        else if (node)
            return new NodeDevice(name, quantity);
        else
            return null;
    }


    private AARectangle parseAARectangle(FDSParseRecord devc) throws FDSRecordFormatException {
        // The first axis on which both XB corners agree gives the plane's normal, tested in x, y,
        // z order. Example: x1=x2=2 gives axis 0 at x=2, spanning y and z.
        UnitPoint3D[] pts = parseXB(devc, "DEVC", "XB", true);
        if (pts[0].x() == pts[1].x()) {
            return new AARectangle((byte) 0, pts[0].x(), pts[0].y(),pts[0].z(), pts[1].y(), pts[1].z(), false);
        } else if (pts[0].y() == pts[1].y()) {
            return new AARectangle((byte) 1, pts[0].y(), pts[0].x(), pts[0].z(), pts[1].x(), pts[1].z(), false);
        } else if (pts[0].z() == pts[1].z()) {
            return new AARectangle((byte) 2, pts[0].z(), pts[0].x(), pts[0].y(), pts[1].x(), pts[1].y(), false);
        } else {
            // No equal coordinate means XB describes a volume rather than a plane, so the record
            // is rejected.
            throw new FDSRecordFormatException(devc, Intl.intl("XB must specify a plane."));
        }
    }

    private FreePointLoc parseFreePointLoc(FDSParseRecord devc) throws FDSRecordFormatException {
        // Check location
        UnitPoint3D pt = parseLoc(devc, "DEVC", "XYZ", false, false);

        // Check XB if XYZ does not work
        if (pt == null) {
            // When XYZ is absent, the device is placed at the first point of the XB segment.
            UnitLineSeg3D ls = parseLineSeg3D(devc, "DEVC", "XB", true);
            pt = ls.getP1();
        }

        Point loc = new Point(pt.getPoint3dValue(Geometry.LU));

        // Check for rotation and orientation
        UnitDouble rotation = devc.get("ROTATION", true);

        // All three ORIENTATION entries are cast to Double, so the array must contain at least
        // three numeric values.
        FDSArray arr = devc.getArray("ORIENTATION", true);
        Vector3d orientation = new Vector3d(
            (Double)arr.get(0),
            (Double)arr.get(1),
            (Double)arr.get(2)
        );

        return new FreePointLoc(loc, orientation, rotation);
    }

    private AttachedPointLoc parseAttachedPointLoc(FDSParseRecord devc) throws FDSRecordFormatException {
        // Get location
        UnitPoint3D pt = parseLoc(devc, "DEVC", "XYZ", true);

        // Check for rotation
        UnitDouble rotation = devc.get("ROTATION", true);

        Vector3d orientation = null;
        // Check orientation IOR
        Integer ior = devc.get("IOR");
        // Without IOR the explicit ORIENTATION vector is used. With IOR, GeomUtil converts the
        // index into a world-axis vector.
        if (ior == null) { // Use explicit orientation
            FDSArray arr = devc.getArray("ORIENTATION", true);
            orientation = new Vector3d(
                (Double)arr.get(0),
                (Double)arr.get(1),
                (Double)arr.get(2)
            );
        } else {
            orientation = GeomUtil.toWorldVec(ior);
        }

        return new AttachedPointLoc(pt, orientation, rotation);
    }

    @Override
    public void postProcess() throws FDSRecordFormatException {
        // Devices are checked in record order, and each device that feeds its own activation gets
        // a warning and loses all of its input connections. The device itself stays in the
        // container.
        for (Map.Entry<FDSParseRecord, Set<IDevice>> entry : d_parsedDevices.entrySet()){
            FDSParseRecord rec = entry.getKey();
            for (IDevice device : entry.getValue()){
                if (device instanceof ISignalSink && Util.isCycle((ISignalSink)device)) {
                    addWarning(new FDSParseWarning(rec, Intl.intl("Device activation includes a cyclic definition."), String.format(Intl.intl("Activation inputs removed from device %s."), device.getName())));
                    ((ISignalSink) device).getInputPin().disconnectAll();
                }
            }
        }
    }
}
