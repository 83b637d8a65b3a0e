/*
 * Rebuilds a legacy v4 model as a v5 Serialized model. The public fromLegacy(Serialized, legacy
 * Serialized) entry point first loads v5 defaults, then runs one converter per record family, each
 * a private fromLegacy overload chosen by its argument types. The order is fixed because later
 * steps read what earlier ones produced: particles feed materials and sprinklers, simulation
 * parameters feed the active reaction, devices and the heat detector map feed obstruction events,
 * surfaces feed obstructions, and obstructions and grids feed particle clouds. Obstruction and
 * vent conversion records each event source pin and the input pins it drives in d_ctrlMap, and
 * createControls turns that map into control bridges only at the very end. Most problems that
 * cannot be carried over become entries in the shared warning report rather than exceptions, and
 * parsed sprinkler files are cached by make name for the life of the instance.
 */
package eltabex.io.eltabexV4V5;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2006_2.DirectionVector;
import eltabex.legacy_2006_2.UnitBox3D;
import eltabex.legacy_2006_2.domain.AUnalignedFDSObject;
import eltabex.legacy_2006_2.domain.Activatable;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.BufferModelImage;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSConvexPoly;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.FileModelImage;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatActivationEvent;
import eltabex.legacy_2006_2.domain.HeatActivationEventList;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.Hole;
import eltabex.legacy_2006_2.domain.IsofList;
import eltabex.legacy_2006_2.domain.IsofRecord;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.MaterialProfile;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PartList;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.Ramp;
import eltabex.legacy_2006_2.domain.RampRecord;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.Slab;
import eltabex.legacy_2006_2.domain.SlcfList;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.domain.SolidPhaseQuantitiesList;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.Texture;
import eltabex.legacy_2006_2.domain.TextureInfo;
import eltabex.legacy_2006_2.domain.ThcpList;
import eltabex.legacy_2006_2.domain.ThcpRecord;
import eltabex.legacy_2006_2.domain.TimeActivationEvent;
import eltabex.legacy_2006_2.domain.TimeActivationEventList;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.domain.Wall;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.FloorManager;
import eltabex.legacy_2012_1.domain.GeomUtil;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.GridList;
import eltabex.legacy_2012_1.domain.IHeatBasedValue;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.SimParams;
import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.domain.boundcond.surf.Backing;
import eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection;
import eltabex.legacy_2012_1.domain.boundcond.surf.PredefSurf;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.domain.boundcond.surf.TempRegulation;
import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.domain.controls.ControlMgr;
import eltabex.legacy_2012_1.domain.controls.CustomCtrl;
import eltabex.legacy_2012_1.domain.controls.LatchCtrl;
import eltabex.legacy_2012_1.domain.controls.NotOp;
import eltabex.legacy_2012_1.domain.controls.OrOp;
import eltabex.legacy_2012_1.domain.controls.Util;
import eltabex.legacy_2012_1.domain.devices.DeviceManager;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.devices.measurers.AABoxMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.devices.measurers.FlowMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.GasPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.Thermocouple;
import eltabex.legacy_2012_1.domain.devices.sprayers.DryPipe;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModelMgr;
import eltabex.legacy_2012_1.domain.devices.sprayers.Sprinkler;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.geom.PartCloud;
import eltabex.legacy_2012_1.domain.output.Boundaries;
import eltabex.legacy_2012_1.domain.output.Isosurface;
import eltabex.legacy_2012_1.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.output.PlanarSlice;
import eltabex.legacy_2012_1.domain.output.Plot3d;
import eltabex.legacy_2012_1.domain.output.SliceList;
import eltabex.legacy_2012_1.domain.particle.ConstColoring;
import eltabex.legacy_2012_1.domain.particle.DropletColoring;
import eltabex.legacy_2012_1.domain.particle.FuelPartDesc;
import eltabex.legacy_2012_1.domain.particle.FuelPyrolysis;
import eltabex.legacy_2012_1.domain.particle.GenericPartDesc;
import eltabex.legacy_2012_1.domain.particle.IColoring;
import eltabex.legacy_2012_1.domain.particle.IParticleDesc;
import eltabex.legacy_2012_1.domain.particle.Output;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.particle.ParticleList;
import eltabex.legacy_2012_1.domain.particle.Pyrolysis;
import eltabex.legacy_2012_1.domain.particle.SizeDistribution;
import eltabex.legacy_2012_1.domain.particle.ThermalProps;
import eltabex.legacy_2012_1.domain.particle.TracerPartDesc;
import eltabex.legacy_2012_1.domain.particle.WaterPartDesc;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.ObjectQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.StaticQuantity;
import eltabex.legacy_2012_1.domain.ramp.IRampInput;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.legacy_2012_1.domain.reaction.Byproducts;
import eltabex.legacy_2012_1.domain.reaction.FireSuppression;
import eltabex.legacy_2012_1.domain.reaction.Fuel;
import eltabex.legacy_2012_1.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.reaction.Soot;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.tasks.FillGridsWithPartsTask;
import eltabex.legacy_2012_1.domain.texture.ModelImage;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.io.fds.SPKReader;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BGImageXform;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.ExtrudedPoly;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.NGon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Quad;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Triangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.WallGeom;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.image.ImageManager;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint2D;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.IHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Sets;
import eltabex.legacy_2012_1.thunderheadeng.util.theHashMap;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;

import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * This will convert v4 data into the v5 format
 */
public class Convert {
	/** Warnings issued during the conversion */
	private WarningReport<Warning> d_warnings;

	/** Mapping of output pins to ctrl/device inputs */
	private Map<IOutPin,List<IInPin>> d_ctrlMap = new LinkedHashMap<IOutPin,List<IInPin>>();

	/** Directory containing the database files */
	private final File d_dbDir;


	/**
	 * Creates a V4 converter
	 * @param dbDir	 directory with the eltabex db files
	 * @param warnings warning list for conversion
	 */
	public Convert(File dbDir, WarningReport<Warning> warnings) {
		// dbDir may be null; sprinkler conversion checks for null and for existence before looking
		// for .spk files in it, and falls back to default sprinkler properties otherwise.
		d_dbDir = dbDir;
		// Every converter step appends to this same report, so the caller sees all warnings of one
		// conversion in one place.
		d_warnings = warnings;
	}

	/**
	 * Converts the legacy data into new serialized record.
	 * @param ser  serialized to write to
	 * @param lgcy serialized to convert from
	 * @return <CODE>ser</CODE> filled with the data converted from <CODE>lgcy</CODE>.
	 */
	public Serialized fromLegacy(Serialized ser, eltabex.legacy_2006_2.Serialized lgcy) {

		// initialize all default data ...
		ser.initDefaults();

		// now overwrite with converted data.
		fromLegacy(ser.simParams,lgcy.d_headRecord);

		// The textures are converted before the surfaces that use them. Keys in the texture db
		// that the legacy data does not name are left untouched.
		fromLegacy(ser.textures,lgcy.d_textures);

		// convert all grid related data ...
		fromLegacy(ser.grids,lgcy.d_grids,lgcy.d_synchronized);

		// convert floors
		fromLegacy(ser.floors,lgcy.d_floors);

		// convert particles (needed by materials)
		fromLegacy(ser.particles,lgcy.d_partList,lgcy.d_partDtpar);

		// convert SimParams ...
		fromLegacy(ser.simParams,lgcy);
		// <NOTE> make sure this goes after simParams
		fromLegacy(ser.reactions,lgcy.d_reactions,lgcy.d_reaction,ser.simParams.getRadiTransport());

		// convert all devices ...
		Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> heatDetectorMap =
			new IdentityHashMap<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector>();
		// Returns null when the legacy pipe has no positive delay. The result is held here because
		// the sprinkler step below attaches it to every sprinkler it creates.
		DryPipe dryPipe = fromLegacy(ser.devices,lgcy.d_pipeRecord);
		// Smoke detectors reuse or extend the link model manager, so models shared between
		// detectors end up as one entry.
		fromLegacy(ser.devices,ser.smokeLinkModels,lgcy.d_smodList);
		// The whole ser is passed because gas phase quantities such as droplet fluxes are built
		// per particle from ser.particles, which already hold the converted particles.
		fromLegacy(ser.devices,ser,lgcy.d_thcpList);
		// Fills heatDetectorMap with legacy detector to new detector pairs; obstruction and vent
		// event conversion later looks detectors up there by identity.
		fromLegacy(ser.devices,heatDetectorMap,ser.heatLinkModels,lgcy.d_heatDetectors);
		// <NOTE> needs devices, hd link models, dry pipe, particles
		fromLegacy(ser.devices,ser.particles,ser.sprkLinkModels,ser.sprayModels,dryPipe,lgcy.d_sprkList);

		// convert all animators ...
		fromLegacy(ser.boundaryOutput,ser,lgcy.d_bndfList);
		// Plot3D, isosurface and slice conversion all resolve legacy quantity names through the
		// same gas phase lookup, which may need the particle list.
		fromLegacy(ser.plot3d,ser,lgcy.d_pl3dRecord);
		// Isosurfaces are appended to the manager, not replacing existing entries.
		fromLegacy(ser.isosurfaces,ser,lgcy.d_isofList);
		// Slices are appended as well; one legacy slice can give several slices when its quantity
		// expands per particle.
		fromLegacy(ser.slices,ser,lgcy.d_slcfList);

		// The unconverted records are carried over as the same list object, not rebuilt.
		ser.unprocessedRecords = lgcy.d_unprocessedRecords;

		// take care of all object related data ...
		fromLegacy(ser.surfmgr,ser.matmgr,ser.particles,lgcy.d_materials);
		// Surfaces must exist before this line because each face looks up its surface by material
		// name. This step also creates event logic and fills d_ctrlMap.
		ModelComposite walls = fromLegacy(lgcy.d_walls,ser.devices,heatDetectorMap,lgcy.d_materials,ser.surfmgr);
		// The converted walls become the v5 obstruction tree as a whole.
		ser.obstructions = walls;
		// <NOTE>extractParticleClouds needs to come after walls so that intersections can be calculated
		//		 it needs to be after grids so the grids can be filled
		extractParticleClouds(ser.particles,lgcy.d_partList,walls,ser.grids);

		// createControls must be called after all devices and
		//   event pins are created.
		createControls(ser.controls);

		// The same object passed in is returned, now holding defaults overwritten by the converted
		// data.
		return ser;
	}

	/**
	 * Converts a legacy UnitDouble to a v5 UnitDouble.
	 * @param d			UnitDouble to convert
	 * @param unitType  Type of units expected for this variable
	 * @return The converted value as a UnitDouble.
	 */
	public static UnitDouble fromLegacy(
			eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble d, int unitType) {
		// A null legacy value converts to null, so callers that need a value must supply their own
		// default, as nonNull does.
		if (d == null) {
			return null;
		}
		// The expected unit comes from the v5 unit table for this unit type; it is used for the
		// compatibility test and as a fallback label.
		Unit ud = SIUS.unit(unitType);

		// No arithmetic conversion happens in any branch: the raw number is kept and only the unit
		// attached to it can change.
		if (d.getUnit() != null) {
			// A compatible legacy unit is kept as is, so a value stored in a non-SI but compatible
			// unit stays in that unit.
			if (ud.isCompatible(d.getUnit())) {
				return new UnitDouble(d.getValueNoUnit(), d.getUnit());
			} else {
				// An incompatible unit is reported on standard error only, not in the warning
				// report.
				System.err.println("Trying to convert to an incompatible unit:" +
								   d.getUnit() + "->" + ud);
				// The number is relabelled with the expected unit. For example, 5 in an
				// incompatible unit becomes 5 in the expected unit.
				return new UnitDouble(d.getValueNoUnit(), ud);
			}
		} else {
			// A missing unit is likewise treated as the expected unit without scaling.
			System.err.println("Assuming unit of " + ud);
			// The raw value is read without any unit, so whatever number was stored is taken as
			// is.
			return new UnitDouble(d.getValueNoUnit(), ud);
		}
	}

	/**
	 * Converts an array of legacy UnitDoubles to v5 UnitDoubles.
	 * @param uds	an array of UnitDoubles
	 * @param unitType  Type of units expected for this variable
	 * @return The converted values as a UnitDouble array.
	 */
	public static UnitDouble[] fromLegacy(
			eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble[] uds, int unitType) {
		// A null array gives null rather than an empty array.
		if (uds == null) {
			return null;
		}
		// The result keeps the same length and order as the input array.
		UnitDouble[] result = new UnitDouble[uds.length];

		for (int i = 0; i < result.length; i++) {
			// Each element goes through the scalar converter, so a null element stays null in the
			// result.
			result[i] = fromLegacy(uds[i], unitType);
		}
		return result;
	}

	/**
	 * Converts an array of legacy UnitPoint3Ds to v5 UnitPoint3Ds.
	 * @param legacy	an array of UnitPoint3Ds
	 * @param unitType  Type of units expected for this variable
	 * @return The converted values as a UnitPoint3D array.
	 */
	private static UnitPoint3D[] fromLegacy(eltabex.legacy_2006_2.UnitPoint3D[] legacy,
								 int unitType) {
		// Same null rule as the UnitDouble array overload.
		if (legacy == null) {
			return null;
		}
		// The result keeps the input length and order.
		UnitPoint3D[] result = new UnitPoint3D[legacy.length];

		for (int i = 0; i < result.length; i++) {
			// Elements are converted one by one; null elements remain null.
			result[i] = fromLegacy(legacy[i], unitType);
		}
		return result;
	}

	/**
	 * Converts a UnitPoint3D as of FDF file format v4 to a UnitPoint3D in
	 * v5 format.<P>
	 * @param legacy	a UnitPoint3D in the FDF file format v4
	 * @param unitType  Type of units expected for this variable
	 * @return a UnitPoint3D in the FDF file format v5
	 */
	private static UnitPoint3D fromLegacy(eltabex.legacy_2006_2.UnitPoint3D legacy,
								 int unitType) {
		// Null points convert to null.
		if (legacy == null) {
			return null;
		}

		// The expected unit serves as the fallback label when the legacy unit is missing or
		// incompatible.
		Unit ud = SIUS.unit(unitType);
		// The point's own unit decides what the coordinates are read in.
		Unit legacyUnit = legacy.getUnit();
		// Only the label is replaced here; unlike the scalar and 2D converters nothing is printed.
		if (legacyUnit == null || !legacyUnit.isCompatible(ud)) {
			legacyUnit = ud;
		}
		// Coordinates are read in the point's own unit, so the numbers are not scaled even when
		// the label changes.
		Point3d p = legacy.getPoint3dValue(legacy.getUnit());
		// Pairs the raw coordinates with the chosen unit.
		return new UnitPoint3D(p, legacyUnit);
	}

	/**
	 * Converts a UnitPoint2D as of FDF file format v4 to a UnitPoint2D in
	 * v5 format.<P>
	 * @param legacy	a UnitPoint2D in the FDF file format v4
	 * @param unitType  Type of units expected for this variable
	 * @return a UnitPoint2D in the FDF file format v5
	 */
	private static UnitPoint2D fromLegacy(eltabex.legacy_2006_2.UnitPoint2D legacy,
								 int unitType) {
		// Null points convert to null.
		if (legacy == null) {
			return null;
		}

		// Expected unit used as the fallback label.
		Unit ud = SIUS.unit(unitType);
		// The x component's unit stands for the whole point; the y unit is not checked.
		Unit legacyUnit = legacy.x.getUnit();
		// A missing or incompatible unit is reported on standard error and then replaced.
		if (legacyUnit == null || !legacyUnit.isCompatible(ud)) {
			// The message goes to standard error only, not to the warning report.
			System.err.println("Trying to convert to an incompatible unit:" +
					  legacyUnit + "->" + ud);
			// Only the label changes; the coordinates keep their numbers.
			legacyUnit = ud;
		}
		// Coordinates are read in the x component's unit, matching the check above.
		Point2d p = legacy.getP2dValue(legacy.x.getUnit());
		// Builds the v5 point from the raw coordinates and the chosen unit.
		return new UnitPoint2D(p, legacyUnit);
	}

	/**
	 * Converts a grid as of FDF file format v4 to a grid in
	 * FDF v5 format.<P>
	 * @param lgcyGrid	a grid in the FDF file format v4
	 * @return a grid in the FDF file format v5
	 */
	public static Grid fromLegacy(eltabex.legacy_2006_2.domain.Grid lgcyGrid) {
		// A null grid converts to null.
		if (lgcyGrid == null)  {
			return null;
		}

		// Corner points and division arrays are all converted with unit type 0.
		UnitPoint3D min = fromLegacy(lgcyGrid.getMinPoint(),0);
		UnitPoint3D max = fromLegacy(lgcyGrid.getMaxPoint(),0);

		// The grid keeps its legacy name, so later lookups by name still find it.
		return new Grid(lgcyGrid.getName(),min,max,
						fromLegacy(lgcyGrid.getXDivisions(),0),
						fromLegacy(lgcyGrid.getYDivisions(),0),
						fromLegacy(lgcyGrid.getZDivisions(),0));
	}

	/**
	 * Converts all grids as of FDF file format v4 to FDF file format v5,
	 * storing them in the <CODE>grids</CODE> manager specified.
	 * Any data already in the grid manager is removed.<P>
	 * @param grids GridList to store the converted grids in
	 * @param lgcyGrids Grids to convert, in v4 format
	 * @param sync True if grids are syncronized
	 * @return Returns <CODE>grids</CODE>, which will have data from <CODE>lgcyGrids</CODE>.
	 */
	private GridList fromLegacy(GridList grids, Vector<eltabex.legacy_2006_2.domain.Grid> lgcyGrids,boolean sync) {
		// Clears any grids loaded by the defaults so only the legacy grids remain.
		grids.clear();

		// Grid order in the list follows the legacy vector order.
		for (eltabex.legacy_2006_2.domain.Grid lgcyGrid : lgcyGrids) {
			// Each grid is converted on its own; the corners and divisions do not depend on other
			// grids.
			Grid grid = fromLegacy(lgcyGrid);
			// The single legacy synchronized flag is copied onto every grid.
			grid.setSyncTimeStep(sync);
			// The grid is added after its flag is set.
			grids.add(grid);
		}

		// Returns the same manager it was given, now filled.
		return grids;
	}

	/**
	 * Converts an image into v5 image format.
	 * @param id ID of the image to convert to.
	 * @param image Image to convert.
	 * @return Converted image.
	 */
	private Image fromLegacy(String id, eltabex.legacy_2006_2.thunderheadeng.scene3d.nativebuffered.Image image) {
		// Rebuilds the image from the legacy pixel buffer, passing its size, row pitch and per
		// channel byte offsets.
		Image img3 = Image.load(id, image.d_bytes, image.d_width,
								image.d_height, image.d_pitch, image.d_redOffset,
								image.d_greenOffset, image.d_blueOffset);
		// When the buffer cannot be decoded, the image is loaded by id instead.
		if (img3 == null) {
			// The uncached load bypasses the image manager.
			img3 = Image.loadUncached(id);
		}
		// May still be whatever loadUncached returns for an unknown id.
		return img3;
	}

	/**
	 * Convert a bg image to v5 format.
	 * @param legacy bg image to convert
	 * @return converted image or null if <CODE>legacy</CODE> was null.
	 */
	private ModelImage fromLegacy(eltabex.legacy_2006_2.domain.ModelImage legacy) {
		// A null background image converts to null, so floors without one stay without one.
		if (legacy == null) {
			return null;
		}

		// Set by exactly one of the two branches below.
		Image img;

		// Buffer images carry their own pixels; any other subtype is taken to be a file image.
		if (legacy instanceof BufferModelImage) {
			// The cast is safe because of the instanceof test.
			BufferModelImage buf = (BufferModelImage) legacy;
			// The pixel data is rebuilt under the image's own id.
			img = fromLegacy(buf.getID(), buf.getBaseImage());
		} else {
			// FileModelImage.
			FileModelImage fi = (FileModelImage)legacy;

			// File images are resolved through the image manager's cache first.
			img = ImageManager.getImage(fi.getID());
			// A cache miss falls back to loading the image by id.
			if (img == null) {
				// If the image isn't found, just try to load it.
				img = Image.loadUncached(fi.getID());
			}
		}

		// The anchor, the A to B distance and the elevation are read in metres below.
		UnitPoint2D anchor = fromLegacy(legacy.getAnchorModel(),0);
		// The model space distance between image points A and B, used to scale the image.
		UnitDouble abd = fromLegacy(legacy.getDistABModel(),0);
		// The anchor's z value comes from this separate elevation, not from the 2D anchor.
		UnitDouble zLoc = fromLegacy(legacy.getZLocationModel(),0);

		// Combines the image anchor and the two image reference points with their model positions
		// to place the image in 3D.
		BGImageXform xform = new BGImageXform(legacy.getAnchorImage(),
											  new Point3d(anchor.x.getValue(SI.METER), anchor.y.getValue(SI.METER), zLoc.getValue(SI.METER)),
											  legacy.getAImage(), legacy.getBImage(), abd.getValue(SI.METER), Double.NaN);

		// Opacity is copied unchanged.
		return new ModelImage(img,xform,legacy.getOpacity());
	}


	/**
	 * Converts all the floors from v4 to v5 format.
	 * @param floors The floor manager to store data in.
	 * @param legacyFloors The legacy floors.
	 * @return The input floor manager.
	 */
	private FloorManager fromLegacy(FloorManager floors,
									Map<String, Floor> legacyFloors) {
		// Removes default floors before adding the legacy ones.
		floors.clear();
		// Floor order follows the iteration order of the legacy map.
		for (String key : legacyFloors.keySet()) {
			// Keys are the map's own keys, so each floor is visited once.
			Floor legacy = legacyFloors.get(key);

			// Both elevations convert with unit type 0 and must be non-null, since they are
			// compared next.
			UnitDouble bot = fromLegacy(legacy.getBottom(),0);
			// The top is converted the same way as the bottom.
			UnitDouble top = fromLegacy(legacy.getTop(),0);

			// need to swap top/bottom if top is below bottom
			if (bot.compareTo(top) > 0) {
				// For example, bottom 3 m and top 0 m become bottom 0 m and top 3 m.
				UnitDouble temp = bot;
				bot = top;
				top = temp;
			}

			// With the values ordered, the thickness is top minus bottom; in the example above it
			// is 3 m.
			UnitDouble thick = top.sub(bot).abs();

			// The new floor stores the lower elevation, a zero metre value, the computed thickness
			// and the converted background image.
			floors.add(new eltabex.legacy_2012_1.domain.Floor(
					legacy.getName(),
					bot,
					new UnitDouble(0,SI.METER),
					thick,
					fromLegacy(legacy.getBgImage())));
		}

		// The manager passed in is returned.
		return floors;
	}

	/**
	 * Converts all the textures from v4 to v5 format.
	 * @param newTexs The texture db to store data in.
	 * @param legacyTexs The legacy textures.
	 * @return The input texture db.
	 */
	private TextureDB fromLegacy(TextureDB newTexs,
								 eltabex.legacy_2006_2.TextureDB legacyTexs) {
		// The target db is not cleared, so textures already present under other names stay, and a
		// name shared with the legacy db is overwritten.
		for (String key : legacyTexs.names()) {

			// The texture image and its default sizing are looked up under the same name.
			Texture lt = legacyTexs.getTexture(key);
			// The default info may be null, in which case none is stored.
			TextureInfo legacy = legacyTexs.getDefaultInfo(key);

			// Conversion never fails outright; see the static texture converter's fallback.
			eltabex.legacy_2012_1.domain.texture.Texture ti = fromLegacy(lt);
			// Stays null when the legacy texture has no default info.
			eltabex.legacy_2012_1.domain.texture.TextureInfo ti2 = null;

			// Width and height are set only when a legacy info exists.
			if (legacy != null) {
				// The legacy texture id is kept so faces that refer to it still match.
				ti2 = new eltabex.legacy_2012_1.domain.texture.TextureInfo(
					legacy.getTexID());
				// The width converts with unit type 0.
				ti2.setWidth(fromLegacy(legacy.getWidth(),0));
				// The height converts the same way as the width.
				ti2.setHeight(fromLegacy(legacy.getHeight(),0));
			}

			// Texture and info are stored under the legacy name.
			newTexs.setTexture(key,ti);
			// A null info is stored as null rather than skipped.
			newTexs.setDefaultInfo(key,ti2);
		}

		// Returns the db passed in.
		return newTexs;
	}

	/**
	 * Converts a legacy texture to a new texture.
	 * @param legacy Texture to convert.
	 * @return New texture representing <CODE>legacy</CODE>.
	 */
	private static eltabex.legacy_2012_1.domain.texture.Texture fromLegacy(Texture legacy) {
		// Any exception in the re-encoding path is swallowed so a single texture cannot stop the
		// whole conversion.
		try {
			// The image is encoded to memory, not to disk.
			ByteArrayOutputStream bos= new ByteArrayOutputStream();

			// ImageIO returns false when it has no JPEG writer for this image, which skips to the
			// fallback below.
			if (ImageIO.write(legacy.getImage(), "jpg", bos)) {

				// The encoded JPEG bytes feed the v5 image loader.
				byte[] bytes = bos.toByteArray();
				// Loads the image under the legacy image id so texture references still resolve.
				Image img2 = Image.load(legacy.getImageID(), bytes);

				// A null load also falls through to the id based fallback.
				if (img2 != null) {
					// Success path: the texture reuses the legacy id.
					return new eltabex.legacy_2012_1.domain.texture.Texture(legacy.getImageID(),img2);
				}
			}
		}
		catch (Exception e) {
			// at least don't allow an exception to prevent a convert.
		}
		// if unable to get the image from the buffered image,
		//   then get the unloaded raw data.
		return new eltabex.legacy_2012_1.domain.texture.Texture(legacy.getImageID(),
				Image.loadUncached(legacy.getImageID()));
	}


	/**
	 * Converts a unit double to v5 units if <CODE>ud</CODE> is non-null, using
	 * <CODE>def</CODE> instead.
	 * @param ud			UnitDouble to convert
	 * @param def    default value
	 * @param unitType  type of unit
	 * @return The value in the new coordinate system as a
	 * UnitDouble.
	 */
	private static UnitDouble nonNull(eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble ud,
									  UnitDouble def, int unitType) {
		// Unlike fromLegacy, a null input yields the given default instead of null.
		return (ud != null) ? fromLegacy(ud,unitType) : def;
	}

	/**
	 * Maps each legacy particle coloring name to a v5 coloring. "none" is mapped to null on
	 * purpose, so it and any unknown name both give no coloring.
	 */
	private static final Map<String,IColoring> getParticleColoringMap() {
		// A fresh map with fresh coloring objects is built on every call.
		Map<String,IColoring> map = new HashMap<String,IColoring>();

		// An explicit null entry; lookups of "none" return null exactly like unknown names.
		map.put("none",null);
		// The three droplet quantities map to DropletColoring with different indices.
		map.put("VELOCITY",new DropletColoring(2));
		map.put("TEMPERATURE",new DropletColoring(0));
		map.put("DIAMETER",new DropletColoring(1));
		// Named colours become constant colorings with the matching AWT colour.
		map.put("RED",new ConstColoring(Color.RED));
		map.put("BLUE",new ConstColoring(Color.BLUE));
		map.put("BLACK",new ConstColoring(Color.BLACK));
		map.put("YELLOW",new ConstColoring(Color.YELLOW));
		map.put("GREEN",new ConstColoring(Color.GREEN));
		map.put("MAGENTA",new ConstColoring(Color.MAGENTA));
		map.put("WHITE",new ConstColoring(Color.WHITE));
		map.put("CYAN",new ConstColoring(Color.CYAN));

		// Callers share this one map across all particles of one conversion.
		return map;
	}

	/**
	 * Builds the v5 particle description from one legacy particle record. Massless records become
	 * tracers; all others get size, thermal and pyrolysis data, with fuel taking precedence over
	 * water.
	 */
	private IParticleDesc extractParticleDesc(PartRecord pr,
			eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble legacyDTInsert, Map<String,IColoring> colorMap) {

		// A sample of -1 means unset. For example a massless record with -1 gets 1, a massive
		// record with -1 gets 10, and an explicit 5 stays 5.
		int defaultSample = pr.getMassless() ? 1 : 10;
		// The default depends on the massless flag.
		int sample = pr.getSample() == -1 ? defaultSample : pr.getSample();

		/* <NOTE>  The default sampling value for massless tracers is 1.
		   It is 10 for normal particles.  A sampling value that was set
		   explicitly in the original file is kept.
		*/

		Output outDefaults = new Output();

		// Age and insertion interval fall back to the v5 Output defaults. The interval comes from
		// the single global legacy value, not from the record.
		Output o = new Output(nonNull(pr.getAge(),outDefaults.d_age,2),
						   legacyDTInsert != null ? fromLegacy(legacyDTInsert,2) : outDefaults.d_dtInsert,
						   sample);

		// Assigned in every branch below.
		IParticleDesc desc;

		// Tracers carry no size, thermal or coloring data and are given a null colour.
		if (pr.getMassless()) {
			// Only the output settings are passed for a tracer.
			desc = new TracerPartDesc(null,o);
		} else {
			// The defaults supply values for any field the legacy record left null.
			SizeDistribution defSDist = new SizeDistribution();
			// The median diameter defaults when missing; the record's gamma becomes a
			// Rosin-Rammler spread parameter.
			SizeDistribution sDist = new SizeDistribution(
				nonNull(pr.getDiameter(),defSDist.d_medianDiameter,0),
				new SizeDistribution.RosinRammler(pr.getGamma()));

			// Thermal defaults for density, specific heat and initial temperature.
			ThermalProps defTP = new ThermalProps();

			// The initial temperature is taken from the record only when its flag says it was set,
			// otherwise the v5 default is used.
			UnitDouble initTemp = pr.getInitTempFDS() ?
								fromLegacy(pr.getInitTemp(),1) :
								defTP.d_initTemp;

			// Density and specific heat fall back to defaults when null.
			ThermalProps tProps = new ThermalProps(
				nonNull(pr.getDensity(),defTP.d_density,4),
				nonNull(pr.getSpecificHeat(),defTP.d_specificHeat,11),initTemp);

			// Coloring is found by the record's quantity name; unknown names give null.
			IColoring coloring = colorMap.get(pr.getQuantity());

			// The drop count is copied as stored.
			int drops = pr.getDropSec();

			// Pyrolysis defaults supply missing melting and vaporization values.
			Pyrolysis defPyro = new Pyrolysis();

			// Melting temperature with its default.
			UnitDouble melt = nonNull(pr.getMeltTemp(),defPyro.d_meltingTemp,1);
			// Vaporization temperature with its default.
			UnitDouble vap = nonNull(pr.getVapTemp(),defPyro.d_vapTemp,1);

			// Heat of vaporization with its default.
			UnitDouble heatVap = nonNull(pr.getHeatVap(),defPyro.d_heatOfVap,46);

			// The fuel flag is checked before the water flag, so a record with both becomes a fuel
			// particle.
			if (pr.getFuel()) {
				// Default for the heat of combustion when the record has none.
				FuelPyrolysis defFP = new FuelPyrolysis();

				// Fuel particles add the heat of combustion to the shared pyrolysis values.
				FuelPyrolysis fuel = new FuelPyrolysis(melt,vap,heatVap,
					nonNull(pr.getHeatCombust(),defFP.d_heatOfCombustion,48));

				// Fuel particle description.
				desc = new FuelPartDesc(tProps,fuel,sDist,o,coloring,drops);
			} else if (pr.getWater()) {
				// Water particles use evaporating pyrolysis with no further option.
				Pyrolysis pyro = Pyrolysis.evapOn(melt,vap,heatVap,null);

				// Water particle description.
				desc = new WaterPartDesc(tProps,pyro,sDist,o,coloring,drops);
			} else {
				// All other massive particles use the same evaporating pyrolysis as water.
				Pyrolysis pyro = Pyrolysis.evapOn(melt,vap,heatVap,null);

				// Generic particle description.
				desc = new GenericPartDesc(tProps,pyro,sDist,o,coloring,drops);
			}
		}

		// Never null: every branch assigns a description.
		return desc;
	}

	/**
	 * Adds one particle per legacy record, keyed by the record id; the list is not cleared first.
	 */
	private ParticleList fromLegacy(ParticleList newList, PartList list,
			eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble legacyDTInsert) {
		// Built once per call so all particles share the coloring objects.
		Map<String,IColoring> coloring = getParticleColoringMap();

		// Record order becomes particle list order.
		for (PartRecord p : list) {
			// The legacy id is used unchanged as the particle name, which extractParticleClouds
			// relies on to look the particle up again.
			newList.add(new Particle(p.getID(),
				extractParticleDesc(p,legacyDTInsert,coloring)));
		}

		// The same list is returned.
		return newList;
	}

	/**
	 * This should be run AFTER grids are init'd and converted.  It will add
	 * PartClouds to grids using INIT records in the specified list.
	 * @param particles List of particles for INIT lookup
	 * @param initList List of INIT records.
	 * @param comp Composite used to get intersections
	 * @param grids List of grids that init fill.
	 */
	private void extractParticleClouds(ParticleList particles, PartList initList, ModelComposite comp,
									   GridList grids) {
		// The same legacy records are read a second time, now for their INIT data.
		for(PartRecord init : initList) {
			// Only records whose initial drop count was set produce a cloud.
			if (init.getInitDropFDS()) {
				// Number of droplets to place, passed as a constant count.
				int drops = init.getInitDrop();
				// Found by the same id under which the particle list step stored it.
				Particle p = particles.get(init.getID());

				// normally use the mass/vol of the record.
				UnitDouble massvol = nonNull(init.getMassVol(),
					SIUS.newud(1.0,4),
					4);

				// The record's static flag is handed to the fill task unchanged.
				boolean sxap = init.getStatic();

				// Fills every flattened grid with the particle, using the walls composite so
				// intersections with obstructions can be computed.
				FillGridsWithPartsTask task =
					new FillGridsWithPartsTask(
						null,comp,null,
						grids.flatten(),p,
						new PartCloud.ConstDropletCount(drops),
						new PartCloud.InsertOnce(massvol),
						sxap,false);

				// Runs synchronously here, so each cloud is in place before the next record is
				// processed.
				task.run();
			}
		}
	}

	/**
	 * A null texture info converts to null.
	 */
	private eltabex.legacy_2012_1.domain.texture.TextureInfo fromLegacy(TextureInfo i) {
		if (i == null) {
			return null;
		}

		// Keeps the texture id and converts width and height with unit type 0.
		return new eltabex.legacy_2012_1.domain.texture.TextureInfo(
			i.getTexID(),
			fromLegacy(i.getWidth(),0),
			fromLegacy(i.getHeight(),0));
	}

	// ************************ CvtSolid Conversions *******************************

	public static UnitDouble getUD(Material mat, String key) {
		// Without a default, an unset key with no material default yields null.
		return getUD(mat,key,null);
	}

	public static UnitDouble getUD(Material mat, String key, UnitDouble def) {

		// Goes through the value, then the material default; the null default only applies when
		// both are missing.
		eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble ud = getMatVal(mat,key,null);

		// Only a found value is converted; its unit type comes from the key, mapped through
		// fromLegacyUnitType.
		if (ud != null) {
			// For example a key whose legacy unit type is 14 is converted with unit type 50.
			return fromLegacy(ud,
				fromLegacyUnitType((Material.getUnitType(key))));
		} else {
			// Returns the caller's default unchanged, with no conversion.
			return def;
		}
	}

	/**
	 * The stored value must be a Double; another type throws ClassCastException here.
	 */
	public static double getD(Material m, String key, double def) {
		// The caller's default is autoboxed, so it passes the cast when used.
		return ((Double)getMatVal(m,key,def)).doubleValue();
	}

	/**
	 * Same lookup; the stored value must be a Boolean.
	 */
	public static boolean getB(Material m, String key, boolean def) {
		// Unboxes the found or default Boolean.
		return ((Boolean)getMatVal(m,key,def)).booleanValue();
	}

	/**
	 * Same lookup; the stored value must be an Integer.
	 */
	public static int getI(Material m, String key, int def) {
		// Unboxes the found or default Integer.
		return ((Integer)getMatVal(m,key,def)).intValue();
	}

	/**
	 * Same lookup for string values.
	 */
	public static String getS(Material m, String key, String def) {
		// The cast to String happens where the result is returned.
		return getMatVal(m,key,def);
	}

	/**
	 * The unchecked cast means a wrong type only fails where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getMatVal(Material m, String key, T def) {
		// First choice: the value set on this material.
		Object value = m.getValue(key);

		// A set value wins even if it equals the default.
		if (value != null) {
			// Unchecked cast; no type test is made here.
			return (T)value;
		}

		// Second choice: the legacy default registered for the key.
		value = Material.getDefaultValue(key);

		// The registered default is preferred over the caller's default.
		if (value != null) {
			// Also an unchecked cast.
			return (T)value;
		} else {
			// Last choice: the caller's default, which may itself be null.
			return def;
		}
	}

	/** Gets a vector of unitdoubles for a vector key */
	@SuppressWarnings("unchecked")
	public static Vector<UnitDouble> getVUD(Material m, String key) {
		// Unlike getMatVal there is no default fallback: only an explicitly set vector is used.
		Vector<eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble> ud =
			(Vector<eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble>)
				m.getValue(key);

		// An unset key gives null, not an empty vector.
		if (ud == null) return null;

		// The result is a new vector in the same order.
		Vector<UnitDouble> result = new Vector<UnitDouble>();

		// One unit type, derived from the key, is used for every element.
		int unitType =
			fromLegacyUnitType((Material.getUnitType(key)));

		// Each element converts separately, so null elements stay null.
		for (int i = 0; i < ud.size(); i++) {
			// Appended in source order.
			result.add(fromLegacy(ud.get(i),unitType));
		}

		// Returns the converted copy; the material is not changed.
		return result;
	}

	/**
	 * Builds a temperature dependent value from a material: a ramp under rampDef takes precedence
	 * over a constant under cnstDef.
	 */
	public static IHeatBasedValue hbvFromMaterial(Material mat, String cnstDef, String rampDef) {
		// Only the ramp's presence is tested here; the constant is not read when the ramp is set.
		if (mat.isDefined(rampDef)) {
			// The stored ramp must be a legacy Ramp; another type throws.
			Ramp convRamp = (Ramp)mat.getValue(rampDef);

			// Entries keep the legacy record order.
			List<eltabex.legacy_2012_1.domain.ramp.Ramp.Entry> entries =
				new ArrayList<eltabex.legacy_2012_1.domain.ramp.Ramp.Entry>();
			// Stays 0 for an empty ramp.
			int dataUnitType = 0;
			// The unit type is overwritten on each record, so the last record decides the ramp's
			// data unit type.
			for (RampRecord record : convRamp.getRecords()) {
				// The record's own F unit goes through the v4 to v5 unit type mapping.
				dataUnitType = fromLegacyUnitType(record.getFUnit());

				// T values use the unit type of the HEAT ramp input; F values use the record's
				// unit.
				entries.add(new eltabex.legacy_2012_1.domain.ramp.Ramp.Entry(
							fromLegacy(record.getT(),RampInputs.HEAT.getUnitType()),
	  						fromLegacy(record.getF(),dataUnitType)));
			}

			// The ramp is keyed on the HEAT input with the data unit type found above.
			eltabex.legacy_2012_1.domain.ramp.Ramp ramp = new eltabex.legacy_2012_1.domain.ramp.Ramp(entries,RampInputs.HEAT,
										dataUnitType);

			// Wrapped as a custom, ramp based value.
			return new IHeatBasedValue.Custom(ramp);

		} else {
			// May be null when neither the material nor the material defaults set the constant,
			// giving a Constant holding null.
			UnitDouble consistent = getUD(mat,cnstDef);

			// Wrapped as a constant value.
			return new IHeatBasedValue.Constant(consistent);
		}
	}

	/**
	 * Converts a time function from a MATL cmd.
	 * @param m MATL command holding data
	 * @param tauDef Name of tau.
	 * @param rampDef Name of ramp used by time function.
	 * @return Time function representing <CODE>m</CODE>.
	 */
	public static TimeFunction tfFromMaterial(Material m, String tauDef, String rampDef) {
		// Read even when unused; it decides between default and ramp below.
		Ramp convRamp = (Ramp)m.getValue(rampDef);

		// Assigned in each of the three branches.
		TimeFunction matTf;

		// A tau setting takes precedence over any ramp.
		if (m.isDefined(tauDef)) {
			// Converted with the key's unit type.
			UnitDouble consistent = getUD(m,tauDef);

			// The sign chooses the curve: zero or positive tau gives TanH; negative tau gives
			// TSquared with the sign removed.
			if (consistent.getValueNoUnit() >= 0) {
				// Tanh ramp up with this time constant.
				matTf = new TimeFunction.TanH(consistent);
			} else {
				// For example tau -30 gives TSquared with 30.
				matTf = new TimeFunction.TSquared(consistent.negate());
			}

		} else if (convRamp == null || convRamp.getRecords().isEmpty()) {
			// No tau and no usable ramp records: the v5 default time function.
			matTf = TimeFunction.newDefault();
		} else {
			// matTf will be time function using the ramp of the material.
			List<eltabex.legacy_2012_1.domain.ramp.Ramp.Entry> entries =
				new ArrayList<eltabex.legacy_2012_1.domain.ramp.Ramp.Entry>();

			// Stays 0 only if the loop does not run, which the test above rules out.
			int dataUnitType = 0;

			// Record order is kept, as in hbvFromMaterial.
			for (RampRecord record: convRamp.getRecords()) {
				// The last record's unit type becomes the ramp's data unit type.
				dataUnitType = fromLegacyUnitType(record.getFUnit());

				// T values use the TIME ramp input's unit type.
				entries.add(new eltabex.legacy_2012_1.domain.ramp.Ramp.Entry(
					fromLegacy(record.getT(),RampInputs.TIME.getUnitType()),
		  			fromLegacy(record.getF(),dataUnitType)));
			}

			// The ramp is keyed on TIME.
			eltabex.legacy_2012_1.domain.ramp.Ramp timeRamp = new eltabex.legacy_2012_1.domain.ramp.Ramp(
				entries,RampInputs.TIME,dataUnitType);

			// Wrapped as a custom time function.
			matTf = new TimeFunction.Custom(timeRamp);
		}

		// Never null.
		return matTf;
	}

	/**
	 * Maps 1 to HEAT and 2 to TIME. Any other value trips the assertion when assertions are on;
	 * with them off, the default label falls through to the TIME case.
	 */
	private static IRampInput toRampInput(int type) {
		switch (type) {
			default:
				assert false;
			case 2:
				return RampInputs.TIME;
			case 1:
				return RampInputs.HEAT;
		}
	}

	/**
	 * Builds the particle injection for a surface from its PARTICLES and PART_ID settings, or
	 * returns null when neither is set.
	 */
	public static ParticleInjection getPartInj(Material mat, ParticleList particles) {
		// Read as a String before the PARTICLES flag may override it.
		String partID = (String)mat.getValue("PART_ID");

		// PARTICLES set means injection of the standard tracer particle.
		if (getB(mat,"PARTICLES",false)) {
			// Looks up any existing entry under the tracer name.
			Particle p = particles.get(ParticleList.TRACER);

			// A tracer is created when none exists or when the existing one has mass.
			if (p == null || !p.isMassless()) {
				// The new tracer is black and uses an Output built with 1.
				particles.add(new Particle(
					ParticleList.TRACER,
					new TracerPartDesc(Color.BLACK,new Output(1))));
			}

			// PARTICLES and PART_ID are expected not to be used together; the tracer then replaces
			// any PART_ID.
			assert partID == null;
			// From here on the injection uses the tracer.
			partID =  ParticleList.TRACER;
		}

		// No particle named means no injection.
		if (partID != null) {
			// The named particle must exist in the list, since its description is read next.
			Particle particle = particles.get(partID);
			// The insertion interval of the injection comes from the particle's own output
			// settings.
			Output out = particle.getDescription().getOutput();
			// Particles per cell default to 1.
			int nppc = getI(mat,"NPPC",1);

			// Source of the default mass flux.
			ParticleInjection def = new ParticleInjection();

			// Massless particles get no mass flux; massive ones get the default.
			TimeBasedValue mf = particle.isMassless() ? null :
										def.getMassFlux();

			 // Combines particle, count, mass flux and insertion interval.
			 return new ParticleInjection(particle,nppc,mf,out.d_dtInsert);
		} else {
			// Callers must handle a null injection.
			return null;
		}
	}

	/**
	 * Removes <CODE>key</CODE> from <CODE>s</CODE> if material value for
	 * <CODE>key</CODE> is equal to the default value.
	 */
	public static void removeIfDefault(Material mat, Set<String> s, String key) {
		// Keys not in the set are ignored.
		if (s.contains(key)) {
			// The key is dropped only when the material's value equals its registered default.
			if (theUtil.equal(mat.getValue(key),Material.getDefaultValue(key))) {
				// Removes from the caller's set in place.
				s.remove(key);
			}
		}
	}

	/**
	 * Converts a burner style material: a heat release rate per area with its time function,
	 * temperature regulation and optional particle injection. Other non-default fields are
	 * reported as dropped.
	 */
	public ISurfDesc cvtMatBurnerFire(Material m, MaterialManager matmgr, ParticleList particles, WarningReport report) {
		// The HRR time function comes from tau or ramp, tau first.
		TimeFunction qTf = tfFromMaterial(m,"TAU_Q","RAMP_Q");

		// HRRPUA and E_COEFFICIENT convert with their keys' unit types and may be null.
		UnitDouble qSS = getUD(m,"HRRPUA");
		UnitDouble fouEff = getUD(m,"E_COEFFICIENT");

		// Pairs the steady HRR with its time function.
		HeatRelease.HRRType qt = new HeatRelease.HRRType(qSS,qTf);
		// The E_COEFFICIENT value is given to the heat release along with the HRR type.
		HeatRelease q = new HeatRelease(qt,fouEff);

		// get the temperature regulation
		TempRegulation tr = CvtSolid.getTempRegulation(m,report);
		// May add a tracer particle to the list as a side effect.
		ParticleInjection pi = getPartInj(m,particles);

		// These keys count as used; any other key on the material that differs from its default is
		// reported as a dropped record.
		checkForUnusedMatFieldsFromUsed(m,report,
			"HRRPUA",
			"E_COEFFICIENT","TAU_Q","RAMP_Q", "PARTICLES",
			"PART_ID","NPPC","PHASE","TMPWAL",
			"HEAT_FLUX","TAU_Q","RAMP_Q",
			EMISSIVITY);

		// The burner description combines regulation, heat release and injection.
		return new BurnerSurfDesc(tr,q,pi);
	}

	/**
	 * Checks only the given keys and reports those set to a non-default value.
	 */
	public static void checkForUnusedMatFieldsFromUnused(Material m, WarningReport report, String... keys) {
		// Starts from the listed keys; duplicates collapse in the set.
		Set<String> notUsed = Sets.fromArrayHS(keys);
		// The explicit iterator allows removal while walking.
		for (Iterator<String> i = notUsed.iterator(); i.hasNext();) {
			// Each key is tested on its own.
			String key = i.next();
			// An unset key counts as unused.
			Object val = m.getValue(key);
			// Set keys that merely restate the default are dropped too.
			if (val == null || theUtil.equal(val,Material.getDefaultValue(key))) {
				// Removed through the iterator to avoid concurrent modification.
				i.remove();
			}
		}

		// Whatever remains is reported as dropped.
		checkUnusedMatFields(m,report,notUsed);
	}

	/**
	 * Reports every key the material used apart from the listed ones, when it differs from the
	 * default.
	 */
	public static void checkForUnusedMatFieldsFromUsed(Material m, WarningReport report, String... keys) {
		// A TreeSet, so the dropped keys appear in alphabetical order in the warning.
		TreeSet<String> notUsed = new TreeSet<String>(m.getUsedKeysC());

		// Listed keys count as converted.
		for (String key : keys) {
			// Removing an absent key is harmless.
			notUsed.remove(key);
		}

		// Iterates the remaining keys.
		for (Iterator<String> i = notUsed.iterator(); i.hasNext();) {
			// Each remaining key is tested against its default.
			String key = i.next();
			// A value equal to the default is not worth a warning.
			if (theUtil.equal(m.getValue(key),Material.getDefaultValue(key))) {
				// Removed through the iterator.
				i.remove();
			}
		}

		// Whatever remains is reported as dropped.
		checkUnusedMatFields(m,report,notUsed);
	}

	/**
	 * Adds one warning per material listing all unused keys; nothing is added when the set is
	 * empty.
	 */
	private static void checkUnusedMatFields(Material m, WarningReport report, Set<String> notUsed) {
		// The empty check also guards the substring below, which would fail on an empty buffer.
		if (!notUsed.isEmpty()) {
			// Collects keys separated by commas.
			StringBuffer b = new StringBuffer();
			// Iterates in the set's own order.
			for (String key : notUsed) {
				// Each key is followed by a comma.
				b.append(key + ",");
			}

			// Cuts the trailing comma, so {A,B} gives "A,B".
			String keys = b.substring(0,b.length()-1);

			// The warning is labelled "type:name" of the material.
			report.addWarning(new Warning(m.getFDSType() + ":" + m.getName(),
				  Intl.intl("Dropped Record(s): ") + keys));
		}
	}

	/**
	 * Compared ignoring case, so "insulated" also matches.
	 */
	public static Backing getBacking(String type) {
		// A null type falls through to the air gap default.
		if (type != null && type.equalsIgnoreCase("INSULATED")) {
			// Insulated backing.
			return new Backing.Insulated();
		} else if (type != null && type.equalsIgnoreCase("EXPOSED")) {
			// Exposed backing.
			return new Backing.Exposed();
		} else {
			// Null and any other text give an air gap backing.
			return new Backing.AirGap();
		}
	}

	/**
	 * Reduces a temperature dependent value to one number: a ramp's last entry, or the constant
	 * itself.
	 */
	private static UnitDouble getSteadyStateVal(IHeatBasedValue hbv) {
		// Anything that is not a Custom is cast to Constant below.
		if (hbv instanceof IHeatBasedValue.Custom) {

			// The ramp inside the custom value.
			eltabex.legacy_2012_1.domain.ramp.Ramp ramp = ((IHeatBasedValue.Custom)hbv).value;

			// steady state is last entry.
			if (ramp.getRecords().isEmpty()) {
				// An empty ramp gives zero in the ramp's data unit type.
				return SIUS.newud(0,ramp.getFUnitType());
			} else {
				// The last F value is used. For ramp entries 20→500 and 100→800, the result is
				// 800.
				return ((eltabex.legacy_2012_1.domain.ramp.Ramp.Entry)ramp.getRecords()
						.get(ramp.getRecords().size() - 1)).f;
			}

		} else {
			// The constant's value, which may be null.
			return ((IHeatBasedValue.Constant)hbv).value;
		}
	}

	/**
	 * Maps a key's legacy unit type to the v5 unit type.
	 */
	private static int getMatUnitType(String key) {
		// Same mapping as fromLegacyUnitType.
		return fromLegacyUnitType(Material.getUnitType(key));
	}

	/**
	 * Material keys read by the thermal property conversion below.
	 */
	private static final String EMISSIVITY = "EMISSIVITY";
	private static final String KS = "KS";
	private static final String KS_CHAR = "KS_CHAR";
	private static final String RAMP_KS = "RAMP_KS";
	private static final String RAMP_KS_CHAR = "RAMP_KS_CHAR";
	private static final String C_P = "C_P";
	private static final String C_P_CHAR = "C_P_CHAR";
	private static final String RAMP_C_P = "RAMP_C_P";
	private static final String RAMP_C_P_CHAR = "RAMP_C_P_CHAR";
	private static final String DELTA = "DELTA";
	private static final String DENSITY = "DENSITY";
	private static final String CHAR_DENSITY = "CHAR_DENSITY";
	private static final String ALPHA = "ALPHA";
	private static final String C_DELTA_RHO = "C_DELTA_RHO";

	/**
	 * Pairs converted thermal properties with the layer thickness found during conversion.
	 */
	public static class ThermalThickness {
		/**
		 * Final so the pair stays fixed once built.
		 */
		public final eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps d_thermalProps;
		/**
		 * May differ from the material's DELTA when thickness was derived or defaulted.
		 */
		public final UnitDouble d_thickness;

		/**
		 * Plain holder; values are stored as given.
		 */
		public ThermalThickness(eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps tp,
								UnitDouble thickness) {
			// The thermal properties.
			d_thermalProps = tp;
			// The thickness.
			d_thickness = thickness;
		}
	}

	/**
	 * Converts the thermal props defined in a MATL cmd to the new
	 * ThermalProps.  <B>NOTE</B> In FDS4, a C_DELTA_RHO was defined
	 * instead of a c_p and delta.  This method takes care of this
	 * "feature".
	 * @param m material cmd to use for conversion
	 * @param thickBC <CODE>true</CODE> if boundary conditions use
	 * thermally thick.
	 * @param report Report to add warnings to.
	 * @return a ThermalProps
	 */
	public static ThermalThickness getThermalProps(Material m, boolean thickBC, WarningReport report) {
		// Uses the main material keys with no absorptivity override, so EMISSIVITY decides it.
		return getThermalProps(m,thickBC,
			KS,RAMP_KS,C_P,RAMP_C_P,DENSITY,null,
			report);
	}

	/**
	 * Uses the char keys with absorptivity fixed at 1.0 and discards the thickness.
	 */
	public static eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps getThermalPropsOfChar(Material m, boolean thickBC, WarningReport report) {
		// Only the properties part of the pair is returned.
		return getThermalProps(m,thickBC,
			KS_CHAR,RAMP_KS_CHAR,C_P_CHAR,RAMP_C_P_CHAR,
			CHAR_DENSITY,1.0,
			report).d_thermalProps;
	}

	/**
	 * Converts conductivity, specific heat, density and thickness. When only the product
	 * C_DELTA_RHO is known, the missing factors are defaulted or solved from it.
	 */
	public static ThermalThickness getThermalProps(Material m, boolean thickBC, String condKey, String condRampKey,
											 String capKey, String capRampKey, String rhoKey, Double defAbsorb,
			WarningReport report) {
		// Default properties supply fallback conductivity, specific heat and absorption
		// coefficient.
		eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps d = new eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps();

		// Thermally thick conditions use DELTA (or its registered default); otherwise a fixed
		// 0.001 m is used as the fallback thickness.
		UnitDouble thickness = thickBC ? getUD(m,DELTA) : new UnitDouble(0.001,SI.METER);

		// A given absorptivity overrides EMISSIVITY, which otherwise defaults to 0.0.
		double absorb = defAbsorb != null ? defAbsorb
				: getD(m,EMISSIVITY,0.0);

		// These four start null and are set only from explicitly defined keys, so null means "not
		// given".
		UnitDouble density = null;
		IHeatBasedValue tc = null;
		IHeatBasedValue spHeat = null;
		UnitDouble deltaMat = null;

		// Either the constant or the ramp key counts as defined.
		if (m.isDefined(condKey) || m.isDefined(condRampKey)) {
			// A ramp wins over the constant.
			tc = hbvFromMaterial(m,condKey,condRampKey);
		}

		// Same rule for specific heat.
		if (m.isDefined(capKey) || m.isDefined(capRampKey)) {
			// A ramp wins over the constant.
			spHeat = hbvFromMaterial(m,capKey,capRampKey);
		}

		// Density has no ramp form.
		if (m.isDefined(rhoKey)) {
			// Converted with the density key's unit type.
			density = getUD(m,rhoKey);
		}

		// DELTA is read from the material even when thickBC is false.
		if (m.isDefined(DELTA)) {
			// Converted with DELTA's unit type.
			deltaMat = getUD(m,DELTA);
		}

		// All four given: no derivation is needed.
		if (tc != null && spHeat != null && density != null && deltaMat != null) {
			// Uses the default absorption coefficient and the material's own thickness.
			return new ThermalThickness(new eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps(
					tc,density,spHeat,absorb,d.d_absorptionCoeff),
			    deltaMat);

		} else if (m.isDefined(C_DELTA_RHO)) {
			// handle the FDS4 case where C * DELTA * RHO are defined.
			if (tc == null) {
				// Conductivity cannot be derived from the product, so the default is used.
				tc = d.d_conductivity;

				// The warning is only raised for boundary conditions that are not thermally thick.
				if (!thickBC) {
					// Label shows the material name with a _MATL suffix.
					String l = String.format(Intl.intl("MATL: %s_MATL"),
							  m.getName());

					// The description shows the default used.
					String desc = String.format(
							  Intl.intl("Conductivity set to default of %s."),
							  tc.toString());

					// Added to the report passed in, not the instance report.
					report.addWarning(new Warning(l,desc));
				}
			}

			// The product of specific heat, thickness and density.
			UnitDouble cdr = getUD(m,C_DELTA_RHO);

			// deltaMissing = true if the thickness is set to its default.
			// cpMissing = true if the specific heat is set to its default.
			boolean deltaMissing = false;
			// Each flag marks one factor to be replaced by a default before solving for the last
			// one.
			boolean cpMissing = false;

			// With all three missing, thickness and specific heat are defaulted and density is
			// solved.
			if (deltaMat == null && density == null && spHeat == null) {
				// Thickness defaulted.
				deltaMissing = true;
				// Specific heat defaulted.
				cpMissing = true;
			} else if (deltaMat == null && density == null) {
				// Thickness defaulted, then density is solved below.
				deltaMissing = true;
			} else if (deltaMat == null && spHeat == null) {
				// Thickness defaulted, then specific heat is solved below.
				deltaMissing = true;
			} else if (density == null && spHeat == null) {
				// Specific heat defaulted, then density is solved below.
				cpMissing = true;
			}

			// When exactly one factor is missing no flag is set and that factor is solved
			// directly.
			if (deltaMissing) {
				// The fallback thickness chosen at the start of the method.
				deltaMat = thickness;
				// The warning is labelled as a SURF.
				report.addWarning(new Warning(
						  String.format(Intl.intl("SURF: %s"),
						  m.getName()),
						  String.format(Intl.intl(
						  "Thickness set to default of %s."),
						  thickness.toString())));
			}

			// Default specific heat when two factors including it were missing.
			if (cpMissing) {
				// The default properties' specific heat.
				spHeat = d.d_specificHeat;

				// The warning shows the default used.
				report.addWarning(new Warning(
						  String.format(Intl.intl("MATL: %s_MATL"),
						  m.getName()),
						  String.format(Intl.intl(
						  "Specific heat set to default of %s."),
						  spHeat.toString())));
			}

			// The product and each factor are read in the units of their keys, so the division
			// below works in one consistent unit set.
			double cdrVal = cdr.getValue(SIUS.unit(getMatUnitType(C_DELTA_RHO)));

			// Unit of the specific heat key.
			Unit cpUnit = SIUS.unit(getMatUnitType(capKey));
			// Unit of DELTA.
			Unit deltaUnit = SIUS.unit(getMatUnitType(DELTA));
			// Unit of the density key.
			Unit rhoUnit = SIUS.unit(getMatUnitType(rhoKey));

			// The checks run in this order, so density is solved whenever it is missing, even if
			// another factor was just defaulted.
			if (density == null) {
				// c * delta * rho = c * delta * rho -> rho = c*delta*rho/(c*delta)
				UnitDouble density2 = new UnitDouble(
						  cdrVal / getSteadyStateVal(spHeat).getValue(cpUnit) /
						  deltaMat.getValue(deltaUnit),
						  rhoUnit);

				// For example a product of 2000 with specific heat 1000 and thickness 0.01 gives
				// density 2000 / 1000 / 0.01 = 200.
				density = density2;
			} else if (deltaMat == null) {
				// Thickness is the product divided by specific heat and density; a ramp's specific
				// heat uses its last entry.
				deltaMat = new UnitDouble(
						  cdrVal / getSteadyStateVal(spHeat).getValue(cpUnit) /
						  density.getValue(rhoUnit),
						  deltaUnit);
			} else if (spHeat == null) {
				// Density read in its key's unit.
				double rho = density.getValue(rhoUnit);
				// Thickness read in DELTA's unit.
				double delta = deltaMat.getValue(deltaUnit);

				// The solved specific heat is a constant even if conductivity is a ramp.
				spHeat = new IHeatBasedValue.Constant(
						  new UnitDouble(cdrVal/delta/rho,cpUnit));
			}
		} else {
			// use the default delta if not specified
			if (density == null) {
				// Without the product, missing values fall back to the material defaults via
				// getUD.
				density = getUD(m,rhoKey);
			}

			if (tc == null) {
				// The same ramp or constant rule, now reaching the registered defaults.
				tc = hbvFromMaterial(m,condKey,condRampKey);
			}
			if (spHeat == null) {
				// Specific heat falls back the same way.
				spHeat = hbvFromMaterial(m,capKey,capRampKey);
			}

			if (deltaMat == null) {
				// The fallback thickness chosen at the start.
				deltaMat = thickness;
			}
		}

		// All paths except the four-given case end here.
		return new ThermalThickness(
				new eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps(tc,density,spHeat,absorb,d.d_absorptionCoeff),
		  		deltaMat);
	}

	/**
	 * Maps the PP profile names to their values so that we can get the PP of a material
	 * just by calling {@link #getPP getPP}.
	 */
	private Map<String,Integer> PP_LOOKUP = getPPLookup();

	/**
	 * Codes for the "Surface Type" profile names, compared in getSurfDesc.
	 */
	private static final int PP_INERT = 0;
	private static final int PP_ADIABATIC = 1;
	private static final int PP_BURNER = 2;
	private static final int PP_FANWIND = 3;
	private static final int PP_FLAM_SOLID = 4;
	private static final int PP_FLAM_SOLID_CONST = 5;
	private static final int PP_NON_FLAM_SOLID = 6;
	private static final int PP_LIQ_FUEL = 7;
	private static final int PP_CHAR_FUEL = 8;
	private static final int PP_LIQ_THERMOPLASTIC = 9;
	private static final int PP_CHAR_THERMOPLASTIC = 10;

	/**
	 * Returned when the material has no surface type or an unlisted one.
	 */
	private static final int PP_UNKNOWN = -1;

	/**
	 * Profile name to surface type code; names must match exactly, including case.
	 */
	private Map<String,Integer> getPPLookup() {
		// A new map per instance.
		Map<String,Integer> lookup = new HashMap<String,Integer>();

		lookup.put("Inert",Integer.valueOf(PP_INERT));
		lookup.put("Adiabatic",Integer.valueOf(PP_ADIABATIC));
		lookup.put("Burner Fire",Integer.valueOf(PP_BURNER));
		lookup.put("Fan/Wind",Integer.valueOf(PP_FANWIND));
		lookup.put("Flammable Solid",Integer.valueOf(PP_FLAM_SOLID));
		lookup.put("Flammable Solid (Constant HRR)",Integer.valueOf(PP_FLAM_SOLID_CONST));
		lookup.put("Non-Flammable Solid",Integer.valueOf(PP_NON_FLAM_SOLID));
		lookup.put("Liquid Fuel",Integer.valueOf(PP_LIQ_FUEL));
		lookup.put("Charring Fuel",Integer.valueOf(PP_CHAR_FUEL));
		lookup.put("Liquid Thermoplastic",Integer.valueOf(PP_LIQ_THERMOPLASTIC));
		lookup.put("Charring Thermoplastic",Integer.valueOf(PP_CHAR_THERMOPLASTIC));

		// Used as the instance lookup table.
		return lookup;
	}

	/**
	 * Reads the surface type from the material's profile path.
	 */
	private int getPP(Material m) {

		// Root of the material's profile path.
		MaterialProfile.ProfilePath stPath = m.getProfilePath();

		// The "Surface Type" entry among the root's list paths.
		MaterialProfile.ProfilePath surfType =
			(MaterialProfile.ProfilePath)stPath.getListPaths().get(
				"Surface Type");

		// No surface type path means unknown.
		if (surfType != null) {
			// The profile name of the chosen surface type is the lookup key.
			Integer  type = PP_LOOKUP.get(surfType.getProfileName());

			// Unlisted names fall through to unknown.
			if (type != null) {
				// Auto-unboxed to int.
				return type;
			}
		}

		// the surface type could not be classified
		return PP_UNKNOWN;
	}

	/**
	 * Maps the BC from the MatProfile for a material to a util class so that
	 * we can get the BC by calling {@link #getBC getBC}.
	 */
	private static final int BC_FIXED_TEMP = 0;
	/**
	 * Codes for the "Boundary Type" profile names, compared in getSurfDesc.
	 */
	private static final int BC_FIXED_FLUX = 1;
	private static final int BC_THERM_THICK = 2;
	private static final int BC_THERM_THIN = 3;

	/**
	 * Returned when any step of the profile path is missing or the name is unlisted.
	 */
	private static final int BC_UNDEFINED = -1;

	/**
	 * Built per instance from the static factory.
	 */
	private Map<String,Integer> d_bcMap = getBCMap();

	/**
	 * Boundary type names to codes; exact matches only.
	 */
	private static Map<String,Integer> getBCMap() {
		// A new map per call.
		Map<String,Integer> lookup = new HashMap<String,Integer>();

		lookup.put("Thermally Thick",Integer.valueOf(BC_THERM_THICK));
		lookup.put("Thermally Thin",Integer.valueOf(BC_THERM_THIN));
		lookup.put("Fixed Temperature",Integer.valueOf(BC_FIXED_TEMP));
		lookup.put("Fixed Heat Flux",Integer.valueOf(BC_FIXED_FLUX));

		// Returned to the instance field.
		return lookup;
	}

	/**
	 * Walks Surface Type, then the "Boundary Conditions" group, then the "Boundary Type" list to
	 * find the boundary name.
	 */
	private int getBC(Material m) {
		// Stays null if any level of the path is missing.
		String bcType = null;

		// Root profile path.
		MaterialProfile.ProfilePath stPath = m.getProfilePath();

		// Same "Surface Type" lookup as getPP.
		MaterialProfile.ProfilePath surfType =
			(MaterialProfile.ProfilePath)stPath.getListPaths().get(
				"Surface Type");


		// Each level is checked for null before going deeper.
		if (surfType != null) {
			// boundary condition
			MaterialProfile.ProfilePath bc =
				(MaterialProfile.ProfilePath)surfType.
					getGroupPaths().get("Boundary Conditions");

			// The boundary conditions group may be absent.
			if (bc != null) {
				// The boundary type list under that group.
				MaterialProfile.ProfilePath bt =
						(MaterialProfile.ProfilePath)bc.getListPaths().get(
							"Boundary Type");

				// The profile name is the boundary type label.
				if (bt != null) {
					// Lookup key into d_bcMap.
					bcType = bt.getProfileName();
				}
			}
		}

		// Nothing found on the path.
		if (bcType == null) {
			// Undefined code.
			return BC_UNDEFINED;
		} else {
			// Exact name match.
			Integer  bcVal = d_bcMap.get(bcType);

			// A known name gives its code.
			if (bcVal != null) {
				// Auto-unboxed.
				return bcVal;
			} else {
				// Unlisted names are undefined too.
				return BC_UNDEFINED;
			}
		}
	}

	/**
	 * Gets a surface desc from a material.  If a material record is needed, use
	 * {@link #fromLegacy fromLegacy}.
	 * @param surfMgr Surface manager containing the predefined surfaces (unused unless material key name
	 *  is a predefined surface)
	 * @param matmgr Material manager converting surf.
	 * @param particles List of particles the record might reference (unused unless record uses particle injection)
	 * @param m Material to convert.
	 * @return New surface descriptor.
	 */
	private ISurfDesc getSurfDesc(SurfaceManager surfMgr, MaterialManager matmgr,ParticleList particles, Material m) {
		// The material name doubles as the surface name.
		String key = m.getName();

		// Predefined materials reuse the already built predefined surface's description.
		if (Material.isPredefinedMaterial(key)) {
			// The predefined surface must be in the manager.
			return surfMgr.get(key).getSurfDesc();
		}

		// Surface types that do not depend on the boundary condition are handled first.
		int pp = getPP(m);

		// Inert.
		if (pp == PP_INERT) {
			// Inert description.
			return new SurfDescStatic.Inert();
		}
		// Adiabatic.
		if (pp == PP_ADIABATIC) {
			// Adiabatic description.
			return new SurfDescStatic.Adiabatic();
		}
		// Burner.
		if (pp == PP_BURNER) {
			// Converted with the instance warning report.
			return cvtMatBurnerFire(m,matmgr,particles,d_warnings);
		}
		// Fan or wind.
		if (pp == PP_FANWIND) {
			// Converted by the fan/wind helper.
			return CvtFanWind.cvtFanWind(m,matmgr,particles,d_warnings);
		}

		// Charring fuel.
		if (pp == PP_CHAR_FUEL) {
			// The particle injection is built before the charring fuel call.
			return CvtSolid.getDescCharringFuel(m,matmgr,
					getPartInj(m,particles),d_warnings);
		}

		// Liquid fuel and liquid thermoplastic share one converter.
		if (pp == PP_LIQ_FUEL || pp == PP_LIQ_THERMOPLASTIC) {
			// The particle injection is built first here as well.
			return CvtLiquid.getDescLiqFuel(m,matmgr,
					getPartInj(m,particles),d_warnings);
		}

		// From here on the boundary type matters.
		int bc = getBC(m);

		// A constant-HRR solid with a fixed temperature or flux is treated as a burner.
		if (pp == PP_FLAM_SOLID_CONST && (bc == BC_FIXED_TEMP || bc == BC_FIXED_FLUX)) {
			// Same burner conversion as above.
			return cvtMatBurnerFire(m,matmgr,particles,d_warnings);
		}

		// Built before the boundary dispatch, so it may add a tracer particle even for unknown
		// surface types.
		ParticleInjection pi = getPartInj(m,particles);

		// Fixed temperature and fixed flux both go to the heater converter, whatever the surface
		// type, including unknown.
		if (bc == BC_FIXED_TEMP) {
			// Heater description.
			return CvtSolid.getDescHeater(m,pi,d_warnings);
		}
		// Same call as the fixed temperature case.
		if (bc == BC_FIXED_FLUX) {
			// Heater description.
			return CvtSolid.getDescHeater(m,pi,d_warnings);
		}

		// Thermally thin and undefined boundaries are both passed as not thick.
		boolean thermThick = bc == BC_THERM_THICK;

		// Constant HRR solid with a non-fixed boundary.
		if (pp == PP_FLAM_SOLID_CONST) {
			// Forced HRR description.
			return CvtSolid.getDescForcedHRR(
					m,matmgr,pi,thermThick,d_warnings);
		}

		// Non-flammable solid.
		if (pp == PP_NON_FLAM_SOLID) {
			// Non-flammable description.
			return CvtSolid.getDescNonFlammable(
					m,matmgr,pi,thermThick,d_warnings);
		}

		// Flammable solid and charring thermoplastic share the thermoplastic converter.
		if (pp == PP_FLAM_SOLID || pp == PP_CHAR_THERMOPLASTIC) {
			// Thermoplastic description.
			return CvtSolid.getDescThermoplastic(
					m,matmgr,pi,thermThick,d_warnings);
		}

		// any surfaces not recognized are transformed into inert surfaces.
		d_warnings.addWarning(new Warning(
				Intl.intl("Unable to convert SURF: I wasn't able to classify that material."),
				  String.format(Intl.intl("Converted to Inert: %s"), m.getName())));

		// Unclassified materials become inert after the warning above.
		return new SurfDescStatic.Inert();
	}

	/**
	 * Null materials give null surfaces.
	 */
	private Surface fromLegacy(SurfaceManager surfMgr, MaterialManager matmgr, ParticleList particles, Material m) {
		if (m == null) {
			return null;
		}

		// Name, colour and texture info are copied; the description comes from the classification
		// above.
		return new Surface(m.getName(),
						m.getColor(),
						fromLegacy(m.getTextureInfo()),
						getSurfDesc(surfMgr,matmgr,particles,m));
	}

	/**
	 * Converts every legacy material, but keeps only surfaces whose name is not already present.
	 */
	private SurfaceManager fromLegacy(SurfaceManager surfMgr, MaterialManager matmgr, ParticleList particles,
									  MaterialList materials) {
		// Material list order.
		for (Material m : materials) {
			// The description is computed, and any warnings raised, before the name check.
			Surface s = fromLegacy(surfMgr,matmgr,particles,m);

			// Predefined and earlier surfaces of the same name win; the new one is discarded.
			if (surfMgr.get(s.getName()) == null) {
				// Added under the material's name.
				surfMgr.add(s);
			}
		}

		// Returns the manager passed in.
		return surfMgr;
	}

	private IPyroObject fromLegacy(FDSObject obj, DeviceManager devmgt,
		Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> map,
		MaterialList mats, SurfaceManager surfMgr) {
		// Composites are tested first and recurse back through this dispatcher for their children.
		if (obj instanceof FDSComposite) {
			// Composite conversion.
			return fromLegacy((FDSComposite)obj,devmgt,map,mats,surfMgr);
		}

		// The tests run in this order, so AlignedHole is matched before Hole.
		if (obj instanceof FDSConvexPoly) {
			// Convex polygon.
			return fromLegacy((FDSConvexPoly)obj,devmgt,map,mats,surfMgr);
		}
		// Slab.
		if (obj instanceof Slab) {
			// Slab conversion.
			return fromLegacy((Slab)obj,devmgt,map,mats,surfMgr);
		}
		// Vent.
		if (obj instanceof Vent) {
			// Vent conversion.
			return fromLegacy((Vent)obj,devmgt,map,mats,surfMgr);
		}
		// Aligned block.
		if (obj instanceof AlignedBlock) {
			// Aligned block conversion.
			return fromLegacy((AlignedBlock)obj,devmgt,map,mats,surfMgr);
		}
		// Aligned hole.
		if (obj instanceof AlignedHole) {
			// Aligned hole conversion.
			return fromLegacy((AlignedHole)obj,devmgt,map,mats,surfMgr);
		}
		// Hole.
		if (obj instanceof Hole) {
			// Hole conversion.
			return fromLegacy((Hole)obj,devmgt,map,mats,surfMgr);
		}
		// Wall.
		if (obj instanceof Wall) {
			// Wall conversion.
			return fromLegacy((Wall)obj,devmgt,map,mats,surfMgr);
		}

		// Unknown types trip the assertion when assertions are on.
		assert false;

		// With assertions off, null is returned and the composite converter skips it.
		return null;
	}

	/**
	 * Finds the v5 surface for one legacy face material. tempLookup holds only substituted
	 * surfaces, which setSurfs later turns into warnings.
	 */
	private Surface findSurf(MaterialList mats, SurfaceManager surfMgr, Material m, IObjectFilter<Surface> filter, Map<Material,Surface> tempLookup) {


		// A face without a material gets INERT without a warning.
		if (m == null) {
			// The predefined INERT surface.
			return surfMgr.get(PredefSurf.INERT.name());
		}

		// Substitutions are cached per material identity for the faces of one object.
		Surface s = tempLookup.get(m);

		// A cached substitution is reused.
		if (s != null) {
			// Returned without another filter test.
			return s;
		}

		// An exact name match is the normal case and is not recorded.
		s = surfMgr.get(m.getName());

		// if the material name doesn't match, then see if there was an earlier
		//   created surface that has the same properties.
		if (s == null) {

			// A clone renamed to each candidate's name lets equals compare the properties while
			// ignoring the name.
			Material temp = (Material)m.clone();

			// The first equal material in list order wins.
			for (Material inst : mats) {
				 // Only the clone is renamed; the list entry is untouched.
				 temp.taskSetName(inst.getName());

				 // Equal apart from the name.
				 if (inst.equals(temp)) {
					 // That material's surface.
					 s = surfMgr.get(inst.getName());
					 // First match wins.
					 break;
				 }
			}
			// if still not found, use inert.
			if (s == null) {
				// The INERT surface is the final fallback.
				s = surfMgr.get(PredefSurf.INERT.name());
			}

			// Recorded so a warning is issued for this material.
			tempLookup.put(m,s);
		}

		// The filter rejects surfaces the target object cannot use; for holes it rejects every
		// surface.
		if (filter.shouldFilter(s)) {
			// A rejected surface becomes INERT.
			s = surfMgr.get(PredefSurf.INERT.name());
			// Also recorded, so a warning follows.
			tempLookup.put(m,s);
		}

		assert s != null;
		// Never null when INERT is registered.
		return s;
	}

	private void setSurfs(FDSObject oldDesc, eltabex.legacy_2012_1.domain.geom.FDSObject desc,
			MaterialList mats, SurfaceManager surfMgr, IObjectFilter<Surface> filter) {
		// Only obstructions and vents take surfaces; other objects are left as built.
		if (!(desc instanceof IObstruction || desc instanceof eltabex.legacy_2012_1.domain.geom.Vent)) {
			return;
		}

		// One slot per legacy face.
		Surface[] surfs = new Surface[oldDesc.getNumFaces()];

		// Identity keyed and insertion ordered, so the warnings come out in face order.
		Map<Material,Surface> tempLookup = new LinkedIdentityHashMap<Material,Surface>();

		// Each face is resolved separately.
		for (int i = 0; i < oldDesc.getNumFaces(); i++) {
			// Through findSurf, which may substitute.
			surfs[i] = findSurf(mats,surfMgr,oldDesc.getMaterial(i),filter,tempLookup);
		}

		// comp surf set logic has an invariant that needs to be honored before setting the used
		//   surf set.
		if (surfs.length > 1 && GeomUtil.isUniform(surfs)) {
			// A uniform surface array is collapsed to a single entry before it is set.
			surfs = new Surface[] {surfs[0]};
		}

		// Obstructions take the whole array.
		if (desc instanceof IObstruction) {
			((IObstruction)desc).setSurfaces(surfs);
		} else if (desc instanceof eltabex.legacy_2012_1.domain.geom.Vent) {
			((eltabex.legacy_2012_1.domain.geom.Vent)desc).setSurface(surfs[0]);
		}

		// Each substituted material gives one warning naming the object and the replacement.
		for (Map.Entry<Material,Surface> e: tempLookup.entrySet()) {
			// Error text names the object and the material.
			String error = String.format(Intl.intl("%1$s cannot use the surface, %2$s."),
					 desc.getName(),
					 e.getKey().getName());
			// The solution text names the surface actually used.
			String solution = String.format(Intl.intl("Using the surface, %s, instead."),
					 e.getValue().getName());

			// Appended to the instance report.
			d_warnings.addWarning(new Warning(error,solution));
		}
	}

	/**
	 * Action codes compared with legacy event actions and passed to the any-detector query.
	 */
	private static final int ACTIVATE = 0;
	/**
	 * The deactivate code.
	 */
	private static final int DEACTIVATE = 1;

	/**
	 * Creates device triggers from the legacy device.  Requires that all devices and
	 * model devices are converted already.
	 * @param name Name of device
	 * @param openCloses True if device toggles the open state of a vent.
	 * @param obj Legacy device
	 * @param instPin	input pin to set triggers on.
	 * @param dmgr Device manager used to get legacy heat detectors.
	 * @param detMap Map of legacy detectors to new detectors.
	 */
	private void convertEvents(String name, boolean openCloses, Activatable obj,IInPin instPin,
		DeviceManager dmgr, Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> detMap) {

		// ACTIVATE == OPEN state.
		boolean hdActivate = obj.getCanBeTriggeredByAnyHeatDetector(ACTIVATE);

		// DEACTIVATE == CLOSED state.
		boolean hdDeactivate = obj.getCanBeTriggeredByAnyHeatDetector(DEACTIVATE);

		// The two event lists fetched with 0 and 1 are cast to time and heat detector event lists.
		TimeActivationEventList oldTimeEvents = (TimeActivationEventList)
								 obj.getEventsOfType(0);
		// Heat detector events.
		HeatActivationEventList oldHDEvents = (HeatActivationEventList)
								   obj.getEventsOfType(1);

		// Objects with no events and no any-detector triggers are left without any control logic.
		if ((oldTimeEvents != null && !oldTimeEvents.getAllEvents().isEmpty()) ||
			(oldHDEvents != null && !oldHDEvents.getAllEvents().isEmpty()) ||
			hdActivate ||
			hdDeactivate) {

			// All trigger sources feed this one OR.
			OrOp eventOr = new OrOp();

			// create the timer activation logic based on the old time criteria...
			if (oldTimeEvents != null && !oldTimeEvents.getAllEvents().isEmpty()) {
				// A sorted set of times: sorting orders them by time and drops duplicates.
				SortedSet<UnitDouble> criteria = new TreeSet<UnitDouble>();

				// Walks the events in list order.
				Iterator eventItem = oldTimeEvents.getAllEvents().iterator();

				// The first event is always included.
				TimeActivationEvent currEvent = (TimeActivationEvent)eventItem.next();

				// if the current action = DEACTIVATE, then we WILL use the logical
				//   complement of criteria in the conditional.
				boolean useLogicalComplement = currEvent.getAction() == DEACTIVATE;

				// The first event's time is always a criterion.
				criteria.add(fromLegacy(
					(eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble)currEvent.getCriteria(),2));

				// Adds a time only where the action differs from the previous event. For example
				// ACTIVATE 10, ACTIVATE 20, DEACTIVATE 30 gives {10, 30}.
				while (eventItem.hasNext()) {
					// The next event in list order.
					TimeActivationEvent nextEvent = (TimeActivationEvent)eventItem.next();
					// only add a criterion if the action changes
					if (currEvent.getAction() != nextEvent.getAction()) {
						// The time at which the state changes.
						criteria.add(fromLegacy(
							(eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble)nextEvent.getCriteria(),2));
					}
					// Compared against the previous event, not the first.
					currEvent = nextEvent;
				}

				// One change time needs only a timer.
				if (criteria.size() == 1) {
					// use a timer
					Timer timer = new Timer(criteria.first(),useLogicalComplement);

					// The timer output feeds the OR.
					IOutPin outPin = (IOutPin)timer.getOutputPins().get(0);
					// Connected to the OR input.
					eventOr.getInputPin().connect(outPin);

				} else if (criteria.size() > 1) {
					// use a control...
					CustomCtrl ctrl = new CustomCtrl(useLogicalComplement,criteria);

					// A multi-time control is driven by the clock device's output.
					IOutPin ctrlInPin = (IOutPin)Clock.INSTANCE.getOutputPins().get(0);
					// Clock to control input.
					ctrl.getInputPin().connect(ctrlInPin);

					// Control output.
					IOutPin outPin = (IOutPin)ctrl.getOutputPins().get(0);

					// Feeds the OR.
					eventOr.getInputPin().connect(outPin);
				}
			}

			// Every converted heat detector in the device manager, used for the any-detector flags
			// and the mixed case.
			Collection<eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> allDetectors = (Collection)
			dmgr.flatten(eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector.class);

			// Identity and insertion ordered, so each detector appears once and wiring order stays
			// stable.
			Set<eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> openSet =
				new LinkedIdentityHashSet<eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector>();

			// Detectors that close the object.
			Set<eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> closeSet =
				new LinkedIdentityHashSet<eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector>();

			// Any detector can open.
			if (hdActivate) {
				// all detectors trigger an open event.
				openSet.addAll(allDetectors);
			}

			// Any detector can close.
			if (hdDeactivate) {
				// all detectors trigger a closed event.
				closeSet.addAll(allDetectors);
			}

			// Per-detector events add to the sets built so far.
			if (oldHDEvents != null && !oldHDEvents.getAllEvents().isEmpty()) {

				// Event list order.
				Iterator eventItem = oldHDEvents.getAllEvents().iterator();

				// Each heat event is handled on its own.
				while (eventItem.hasNext()) {
					// One event.
					HeatActivationEvent e = (HeatActivationEvent)eventItem.next();

					// The criterion of a heat event is the legacy detector.
					HeatDetector old =(HeatDetector)e.getCriteria();

					// Actions other than activate and deactivate are ignored.
					boolean op = e.getAction() == ACTIVATE;
					// Close event.
					boolean cl = e.getAction() == DEACTIVATE;

					// Skips events with other actions.
					if (op || cl) {

						// Translated through the map filled when heat detectors were converted.
						eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector det = detMap.get(old);

						// Open event.
						if (op) {
							// Added to the open set.
							openSet.add(det);
						} else if (cl) {
							// Added to the close set.
							closeSet.add(det);
						}
					}
				}
			}
			// Construct the FDS 5 logic for heat detectors from the sets, grouping
			//  the detectors by how the controls are linked to them.
			if (!openSet.isEmpty() || !closeSet.isEmpty()) {

				// ORs the chosen detector signals.
				OrOp allHDs = new OrOp();
				// Whether the OR output is latched.
				boolean useLatchInput;
				// Whether the result is then negated.
				boolean useNotInput;

				// Only opening detectors: latch(A or B or C), so the object stays open once any
				// fires.
				if (closeSet.isEmpty()) {
					// use latch(A or B or C)
					useLatchInput = true;
					// Not negated.
					useNotInput = false;

					// Open set order.
					Iterator it = openSet.iterator();

					// Each opening detector.
					while (it.hasNext()) {
						// The detector.
						eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector d = (eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector)it.next();
						// Its first output pin feeds the OR.
						allHDs.getInputPin().connect((IOutPin)d.getOutputPins().get(0));
					}
				} else if (openSet.isEmpty()) {
					// use not(latch(A or B or C))
					useLatchInput = true;
					// Negated after the latch.
					useNotInput = true;

					// Close set order.
					Iterator it = closeSet.iterator();

					// Each closing detector.
					while (it.hasNext()) {
						// The detector.
						eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector d = (eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector)it.next();
						// Connected to the OR.
						allHDs.getInputPin().connect((IOutPin)d.getOutputPins().get(0));
					}
				} else {
					// need to use the complex not
					useLatchInput = false;
					// No outer negation.
					useNotInput = false;
					// Iterates all detectors so the device manager's order decides the wiring.
					Iterator it = allDetectors.iterator();

					// Each detector.
					while (it.hasNext()) {
						// The detector.
						eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector d = (eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector)it.next();
						// Membership in the open set.
						boolean open = openSet.contains(d);
						// Membership in the close set.
						boolean close = closeSet.contains(d);

						// Detectors in neither set are skipped.
						if (!open && !close) {
							// Skip.
							continue;
						}

						// Builds the per-detector chain for this role.
						IOutPin out = convertHDEvent(d,open,close);

						// The chain's output feeds the OR.
						allHDs.getInputPin().connect(out);
					}
				}

				// The OR output before any latch or not.
				IOutPin hdOut = (IOutPin)allHDs.getOutputPins().get(0);

				// The latch wraps the OR.
				if (useLatchInput) {
					// New latch.
					LatchCtrl latch = new LatchCtrl();
					// OR into the latch.
					latch.getInputPin().connect(hdOut);
					// Latch output.
					hdOut = (IOutPin)latch.getOutputPins().get(0);
				}

				// The not wraps the latched signal.
				if (useNotInput) {
					// New not.
					NotOp not = new NotOp();
					// Latch into the not.
					not.getInputPin().connect(hdOut);
					// Not output.
					hdOut = (IOutPin)not.getOutputPins().get(0);
				}

				// The detector logic joins the time logic in the outer OR.
				eventOr.getInputPin().connect(hdOut);
			}

			// done converting the vent trigger logic.  Now connect the Or output
			//   and let the no-op removal simplify the chain.

			instPin.connect((IOutPin)eventOr.getOutputPins().get(0));

			// let the util function do all the dirty work ...
			Util.deleteNoops(instPin);

			// instPin now has the proper connection, so plumb that connection as needed.

			if (!instPin.getConnections().isEmpty()) {

				// A non-OPEN object: its simplified source is kept for a control bridge.
				if (openCloses) {
					// After simplification a single source pin is expected; only the first
					// connection is used.
					IOutPin out = (IOutPin)instPin.getConnections().iterator().next();

					// Inputs are grouped by source pin, so objects driven by the same logic share
					// one bridge.
					List<IInPin> connects = d_ctrlMap.get(out);

					// The first input for this source.
					if (connects == null) {
						// New group.
						connects = new ArrayList<IInPin>();
						// Insertion order later decides the bridge order.
						d_ctrlMap.put(out,connects);
					}

					// The object's input pin joins the group.
					connects.add(instPin);
				} else {
					// This is an open vent, so its events are ignored.
					d_warnings.addWarning(new Warning(
					   Intl.intl("OPEN vents may not be created or removed."),
					   String.format(Intl.intl("Ignoring events specified for \"%s.\""),name)));
				}

				// The direct link is removed; createControls reconnects it through a bridge, and
				// OPEN vents stay unconnected.
				instPin.disconnectAll();
			}
		}
	}

	/**
	 * Builds one detector's signal for the mixed case: raw when it both opens and closes,
	 * not(latch) when it only closes, latch when it only opens.
	 */
	private IOutPin convertHDEvent(eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector d,
		boolean open, boolean close) {

		// Set in every branch below.
		boolean useLatch;
		// Set in every branch below.
		boolean useNot;

		// Both roles: the raw detector output toggles the state.
		if (open && close) {
			// No latch.
			useLatch = false;
			// No not.
			useNot = false;
		} else if (!open && close) {
			// Close only: latched and negated.
			useLatch = true;
			// Negated.
			useNot = true;
		} else {
			// Open only, and the unused neither case: latched.
			useLatch = true;
			// Not negated.
			useNot = false;
		}

		// The detector's first output.
		IOutPin out = (IOutPin)d.getOutputPins().get(0);

		// The latch wraps the detector.
		if (useLatch) {
			// New latch.
			LatchCtrl latch = new LatchCtrl();
			// Detector into the latch.
			latch.getInputPin().connect(out);
			// Latch output.
			out = (IOutPin)latch.getOutputPins().get(0);
		}

		// The not wraps the latch.
		if (useNot) {
			// New not.
			NotOp not = new NotOp();
			// Latch into the not.
			not.getInputPin().connect(out);
			// Not output.
			out = (IOutPin)not.getOutputPins().get(0);
		}

		// End of the chain.
		return out;
	}

	/**
	 * Converts the old control pin connections map into ControlBridges.
	 * @param cmgr mgr to store bridges in.
	 */
	private void createControls(ControlMgr cmgr) {
		// One bridge per distinct source pin, in the order convertEvents first recorded them.
		for (Map.Entry<IOutPin,List<IInPin>> e : d_ctrlMap.entrySet()) {

			// Every bridge starts from the same base name.
			ControlBridge control = new ControlBridge(Intl.intl("CTRL"));
			// Renamed against the existing controls so names stay unique, before it is added.
			eltabex.legacy_2012_1.domain.managers.Util.autoRename(cmgr, control);

			// connect up the control to the out pin ...
			control.getInputPin().connect(e.getKey());

			// The bridge output.
			IOutPin cOut = (IOutPin)control.getOutputPins().get(0);

			// All inputs grouped under this source.
			for (IInPin inPin : e.getValue()) {
				// Each object's input is driven by the bridge.
				inPin.connect(cOut);
			}

			// Added after renaming.
			cmgr.add(control);
		}
	}

	private void setFDSProps(FDSObject prevRec, eltabex.legacy_2012_1.domain.geom.FDSObject fdsObj,
		DeviceManager devMgr, Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> map,
		MaterialList matls, SurfaceManager surfMgr, IObjectFilter<Surface> filter) {

		// The name is set first because setSurfs and convertEvents use it in their warnings.
		fdsObj.setName(prevRec.getName());
		// Colour copied.
		fdsObj.setColors(prevRec.getColor());
		// Visibility copied.
		fdsObj.setVisible(prevRec.isVisible());

		// Surfaces are set before openCloses is computed, since that reads the vent's surface.
		setSurfs(prevRec,fdsObj,matls,surfMgr,filter);

		// True here only for vents whose surface is the predefined OPEN surface.
		boolean openCloses = fdsObj instanceof eltabex.legacy_2012_1.domain.geom.Vent &&
			((eltabex.legacy_2012_1.domain.geom.Vent)fdsObj).getSurface().equals(
				surfMgr.get(PredefSurf.OPEN.name()));

		// anything but an OPEN vent may be created/removed by a control ...
		openCloses = !openCloses;


		// Hooks the object's input pin to its converted events.
		convertEvents(fdsObj.getName(),openCloses,prevRec,fdsObj.getInputPin(),devMgr,map);
	}

	private ModelComposite fromLegacy(FDSComposite orig,
									  DeviceManager devmgt,
									  Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> map,
									  MaterialList matls,
									  SurfaceManager surfMgr) {
		// Keeps the legacy composite's name.
		ModelComposite nc = new ModelComposite(orig.getName());

		// Index order keeps child order.
		for (int i = 0; i < orig.size(); i++) {
			// Recursive dispatch.
			IPyroObject obj = fromLegacy(orig.get(i),devmgt,map,matls,surfMgr);

			// Null results from unknown types are skipped.
			if (obj != null) {
				// Added in order.
				nc.add(obj);
			}
		}

		// The new composite.
		return nc;
	}

	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(
			FDSConvexPoly poly,
			DeviceManager device,
			Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> map,
			MaterialList matls,
			SurfaceManager surfMgr) {

		// Placeholder surface; setSurfs replaces it from the face materials.
		Surface s = surfMgr.get(PredefSurf.INERT.name());

		// Points convert with unit type 0.
		UnitPoint3D[] upts = fromLegacy(poly.getPoints(),0);

		// Plain coordinates for the geometry classes.
		Point3d[] pts = new Point3d[upts.length];

		// Each point is read in the geometry length unit.
		for (int i = 0; i < upts.length; i++) {
			// Same index.
			pts[i] = upts[i].getPoint3dValue(Geometry.LU);
		}

		 // Set in one of three branches.
		 AFace f;

		 // Three points give a triangle.
		 if (pts.length == 3) {
			// Triangle.
			f = new Triangle(pts[0],pts[1],pts[2]);
		 } else if (pts.length == 4) {
			// Four points give a quad.
			f = new Quad(pts[0],pts[1],pts[2],pts[3]);
		 } else {
			// Any other count gives a general polygon.
			f = new NGon(pts);
		 }

		 // A single placeholder surface.
		 Obstruction obst = new Obstruction(poly.getName(),f,new Surface[] {s});

		 // The obstruction filter limits which surfaces it can take.
		 setFDSProps(poly,obst,device,map,matls,surfMgr,Obstruction.getSurfaceFilter());

		 // The converted obstruction.
		 return obst;
	}

	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(Slab slab,
																   DeviceManager device,
																   Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> map,
																   MaterialList matls,
																   SurfaceManager surfMgr) {

		// Placeholder surface, replaced by setSurfs.
		Surface s = surfMgr.get(PredefSurf.INERT.name());

		// The slab's three points.
		UnitPoint3D[] upts = fromLegacy(slab.getPoints(),0);

		// Coordinates for the geometry.
		Point3d[] pts = new Point3d[upts.length];

		// Each point in the geometry length unit.
		for (int i = 0; i < upts.length; i++) {
			// Same index.
			pts[i] = upts[i].getPoint3dValue(Geometry.LU);
		}

		// a slab is defined by exactly 3 points
		assert pts.length == 3;

		// Normal of the triangle; null for degenerate points.
		Vector3d norm = Util3D.simplePolygonNormal(Arrays.asList(pts));

		// Degenerate triangles fall back to +z.
		if (norm == null) {
			// Unit z.
			norm = new Vector3d(0.0,0.0,1.0);
		}

		// Thickness in the geometry length unit.
		double thick = fromLegacy(slab.getThickness(),0).getValue(Geometry.LU);

		// Extrudes against the normal. For example normal (0,0,1) and thickness 0.2 give
		// (0,0,-0.2).
		norm.scale(-thick);

		// The profile uses the same three points.
		Triangle prof = new Triangle(pts[0],pts[1],pts[2]);

		// The profile swept along the scaled normal.
		ExtrudedPoly geom = new ExtrudedPoly(prof,norm);
		// Placeholder surface until setSurfs.
		Obstruction obst = new Obstruction(slab.getName(),geom,new Surface[] {s});

		// The legacy sawtooth flag is stored inverted under option 2.
		obst.setOptions(2,!slab.isSawtoothed());
		// Thickened flag copied.
		obst.setOptions(1,slab.isThickened());
		// Hole permission copied.
		obst.setOptions(4,slab.permitsHole());

		// Name, colour, surfaces and events.
		setFDSProps(slab,obst,device,map,matls,surfMgr,Obstruction.getSurfaceFilter());

		// The converted slab.
		return obst;
	}

	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(Vent v,
														DeviceManager device,
														Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> map,
														MaterialList matls,
														SurfaceManager surfMgr) {

		// Placeholder surface, replaced by setSurfs.
		Surface s = surfMgr.get(PredefSurf.INERT.name());

		// Corners convert with unit type 0.
		UnitPoint3D minpt = fromLegacy(v.getMinPoint(),0);
		// Max corner.
		UnitPoint3D maxpt = fromLegacy(v.getMaxPoint(),0);

		// The rectangle is built from the two corners in the geometry length unit.
		AARectangle r = AARectangle.construct(
				minpt.getPoint3dValue(Geometry.LU),
				maxpt.getPoint3dValue(Geometry.LU));

		// The vent starts with the placeholder surface.
		eltabex.legacy_2012_1.domain.geom.Vent nv = new eltabex.legacy_2012_1.domain.geom.Vent(v.getName(),s,r);

		// Stays null when the legacy vent has no normal.
		Vector3d normal = null;

		// The normal is read like a point.
		UnitPoint3D upnorm = fromLegacy(v.getNormal(),0);

		// Only set normals are used.
		if (upnorm != null) {
			// Read in metres; the unit has no effect once normalized.
			normal = upnorm.getVector3dValue(SI.METER);
			// Made unit length.
			normal.normalize();
		}

		// A null normal is passed through as null.
		nv.setNormal(normal);

		// The vent filter limits its surfaces.
		setFDSProps(v,nv,device,map,matls,surfMgr,eltabex.legacy_2012_1.domain.geom.Vent.getSurfaceFilter());

		// The converted vent.
		return nv;
	}

	private static AABoxGeom constructGeom(eltabex.legacy_2006_2.UnitPoint3D from,
	                                       eltabex.legacy_2006_2.UnitPoint3D to) {
		// Corners convert with unit type 0.
		UnitPoint3D min = fromLegacy(from,0);
		// Max corner.
		UnitPoint3D max = fromLegacy(to,0);

		// Box from the two corners in the geometry length unit; the last argument is 0.
		return new AABoxGeom(
				min.getPoint3dValue(Geometry.LU),
				max.getPoint3dValue(Geometry.LU),
				0);
	}

	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(AlignedBlock obj,
									  							   DeviceManager device,
									  							   Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> map,
									  							   MaterialList matls,
									  							   SurfaceManager surfMgr) {

		// Placeholder surface.
		Surface s = surfMgr.get(PredefSurf.INERT.name());

		// Box from the legacy corners.
		AABoxGeom geom = constructGeom(obj.getMinPoint(),obj.getMaxPoint());

		// Placeholder surface until setSurfs.
		Obstruction obst = new Obstruction(obj.getName(),geom,new Surface[] {s});

		// Same inverted sawtooth and option mapping as slabs.
		obst.setOptions(2,!obj.isSawtoothed());
		// Thickened flag.
		obst.setOptions(1,obj.isThickened());
		// Hole permission.
		obst.setOptions(4,obj.permitsHole());

		// Obstruction filter.
		setFDSProps(obj,obst,device,map,matls,surfMgr,Obstruction.getSurfaceFilter());

		// The converted block.
		return obst;
	}

	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(AlignedHole obj,
									  DeviceManager device,
									  Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> map,
									  MaterialList matls,
									  SurfaceManager surfMgr) {

		// Box from the legacy corners.
		AABoxGeom geom = constructGeom(obj.getMinPoint(),obj.getMaxPoint());

		// Holes take no surface argument.
		eltabex.legacy_2012_1.domain.geom.Hole hole = new eltabex.legacy_2012_1.domain.geom.Hole(obj.getName(),geom);

		// With the accept-none filter, every face material is replaced by INERT and reported.
		setFDSProps(obj,hole,device,map,matls,surfMgr,ACCEPT_NONE_FILTER);

		// The converted hole.
		return hole;
	}

	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(Hole obj,
		DeviceManager device,
		Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> map,
		MaterialList matls,
		SurfaceManager surfMgr) {

		// Wall-style geometry from the legacy start, end, elevations and thickness.
		WallGeom geom = constructGeom(obj);

		// Hole with wall geometry.
		eltabex.legacy_2012_1.domain.geom.Hole hole = new eltabex.legacy_2012_1.domain.geom.Hole(obj.getName(),geom);

		// Same accept-none filter.
		setFDSProps(obj,hole,device,map,matls,surfMgr,ACCEPT_NONE_FILTER);

		// The converted hole.
		return hole;
	}

	/**
	 * Rejects every surface, so findSurf always substitutes INERT for holes.
	 */
	private final IObjectFilter<Surface> ACCEPT_NONE_FILTER = new IObjectFilter<Surface>() {
		// Called once per resolved surface.
		public boolean shouldFilter(Surface t) {
			// Always true.
			return true;
		}
	};


	/**
	 * Turns start and end points, bottom, top and thickness into a wall segment. The sign of the
	 * thickness picks the side the wall grows toward.
	 */
	private static WallGeom constructGeom(AUnalignedFDSObject obj) {
		// All values are read in the geometry length unit.
		Unit refUnit =  Geometry.LU;

		// 2D start point.
		Point2d start = fromLegacy(obj.getStartPoint(),0).getP2dValue(refUnit);
		// 2D end point.
		Point2d end = fromLegacy(obj.getEndPoint(),0).getP2dValue(refUnit);

		// Bottom elevation.
		double bottom = fromLegacy(obj.getBottom(),0).getValue(refUnit);
		// Top elevation.
		double top = fromLegacy(obj.getTop(),0).getValue(refUnit);
		// Signed thickness.
		double thickness = fromLegacy(obj.getThickness(),0).getValue(refUnit);

		// The base line lies at the bottom elevation.
		LineSeg line = new LineSeg(
				new Point3d(start.x,start.y,bottom),
				new Point3d(end.x,end.y,bottom));

		// Negative thickness gives RIGHT, otherwise LEFT.
		WallGeom.Alignment align = thickness < 0 ?
				WallGeom.Alignment.RIGHT : WallGeom.Alignment.LEFT;

		// For example thickness -0.2, bottom 0 and top 3 give a RIGHT wall 0.2 thick and 3 high.
		return new WallGeom(line,align,Math.abs(thickness),top - bottom);
	}

	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(Wall obj,
		DeviceManager device,
		Map<HeatDetector,eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> map,
		MaterialList matls,
		SurfaceManager surfMgr) {

		// Placeholder surface.
		Surface s = surfMgr.get(PredefSurf.INERT.name());

		// Shared wall geometry builder.
		WallGeom geom = constructGeom(obj);

		// Placeholder surface until setSurfs.
		Obstruction o = new Obstruction(obj.getName(),geom,new Surface[] {s});

		// Same option mapping as the other obstructions.
		o.setOptions(2,!obj.isSawtoothed());
		// Thickened flag.
		o.setOptions(1,obj.isThickened());
		// Hole permission.
		o.setOptions(4,obj.permitsHole());

		// Obstruction filter.
		setFDSProps(obj,o,device,map,matls,surfMgr,Obstruction.getSurfaceFilter());

		// The converted wall.
		return o;
	}


	// ************************ End of CvtSolid *************************************

	private static final String ANGLE_INCREMENT = "ANGLE_INCREMENT";
	/**
	 * Keys for the legacy radiation record read below.
	 */
	private static final String RADTMP = "RADTMP";
	private static final String KAPPA0 = "KAPPA0";
	private static final String CH4_BANDS = "CH4_BANDS";
	private static final String WIDE_BAND_MODEL = "WIDE_BAND_MODEL";
	private static final String NMIEANG = "NMIEANG";
	private static final String NUMBER_RADIATION_ANGLES = "NUMBER_RADIATION_ANGLES";
	private static final String PATH = "PATH";
	private static final String TIME_STEP_INCREMENT = "TIME_STEP_INCREMENT";

	/**
	 * Converts the global simulation settings from v4 to v5.
	 * @param sim simParams to update
	 * @param lgcy legacy data to convert from
	 * @return <CODE>sim</CODE>
	 */
	private SimParams fromLegacy(SimParams sim, eltabex.legacy_2006_2.Serialized lgcy) {
		// Any non-zero simulation type turns on DNS.
		sim.getCalculations().setCalcDNS(lgcy.d_simulationType != 0);
		// Isothermal flag copied.
		sim.getCalculations().setCalcIsothermal(lgcy.d_isothermal);
		// Non-zero turns on the baroclinic correction.
		sim.getCalculations().setCorrectBaroclinicTorque(lgcy.d_baroclinic != 0);
		// Smagorinsky constant copied.
		sim.getCalculations().setCsmag(lgcy.d_smag);

		// Only turns extinction on; when the flag is false the v5 default is kept.
		if (lgcy.d_useGasPhaseFireSuppression) {
			// Turns it on.
			sim.getCalculations().setGPFlameExtinction(true);
		}

		// Prandtl number copied.
		sim.getCalculations().setPrandtlNum(lgcy.d_prandtl);
		// Schmidt number copied.
		sim.getCalculations().setSchmidtNum(lgcy.d_schmidt);

		// environment
		if (lgcy.d_ambientPressure != null) {
			// Each environment value is set only when the legacy value exists, keeping the default
			// otherwise.
			sim.getEnvironment().setAmbPressure(fromLegacy(lgcy.d_ambientPressure,39));
		}
		if (lgcy.d_ambientTemp != null) {
			// Ambient temperature.
			sim.getEnvironment().setAmbTemp(fromLegacy(lgcy.d_ambientTemp,1));
		}
		if (lgcy.d_initVel != null) {
			// Initial velocity.
			sim.getEnvironment().setAmbVel(fromLegacy(lgcy.d_initVel,8));
		}
		if (lgcy.d_atmTempLapse != null) {
			// Temperature lapse rate.
			sim.getEnvironment().setAtmLapseRate(fromLegacy(lgcy.d_atmTempLapse,5));
		}
		if (lgcy.d_gvec != null) {
			// Gravity vector.
			sim.getEnvironment().setGravityAccel(fromLegacy(lgcy.d_gvec,6));
		}

		// file output intervals are taken from the first record of each kind
		BNDFList bndfs = lgcy.d_bndfList;
		// Empty lists keep the default interval.
		if (!bndfs.isEmpty()) {
			// Only the first record's interval is used.
			BNDFRecord r = (BNDFRecord)bndfs.iterator().next();
			// Boundary file interval.
			sim.getFileOutput().setDtBoundaryFile(fromLegacy(r.getDTSam(),2));
		}

		IsofList isofs = lgcy.d_isofList;
		// Same rule for isosurfaces.
		if (!isofs.isEmpty()) {
			// First record.
			IsofRecord r = (IsofRecord)isofs.iterator().next();
			// Isosurface interval.
			sim.getFileOutput().setDtIsofFiles(fromLegacy(r.getDtsam(),2));
		}

		// Particle interval when set.
		if (lgcy.d_partDtsam != null) {
			// Particle files.
			sim.getFileOutput().setDtParticleFiles(fromLegacy(lgcy.d_partDtsam,2));
		}
		// The PL3D record itself is assumed present; only its interval may be null.
		if (lgcy.d_pl3dRecord.getDTSam() != null) {
			// Plot3D interval.
			sim.getFileOutput().setDtPlot3dFile(fromLegacy(lgcy.d_pl3dRecord.getDTSam(),2));
		}
		// Restart interval when set.
		if (lgcy.d_dtcore != null) {
			// Restart files.
			sim.getFileOutput().setDtRestartFile(fromLegacy(lgcy.d_dtcore,2));
		}

		SlcfList slcfs = lgcy.d_slcfList;
		// Same first-record rule for slices.
		if (!slcfs.isEmpty()) {
			// First record.
			SlcfRecord r = (SlcfRecord)slcfs.iterator().next();
			// Slice interval.
			sim.getFileOutput().setDtSliceFiles(fromLegacy(r.getDtsam(),2));
		}

		// Frame count copied.
		sim.getFileOutput().setNumOutputFrames(lgcy.d_numFrames);
		// Inverted from the legacy smoke-off flag.
		sim.getFileOutput().setVisualize3dSmoke(!lgcy.d_smokeOff);

		// Maximum particles per mesh.
		sim.getParticles().setMaxParticlesPerMesh(lgcy.d_partMaxDrop);
		// Inverted from the legacy not-porous flag.
		sim.getParticles().setPourousFloor(!lgcy.d_notPorousFloor);

		// radiation
		sim.getRadiTransport().setAngleIncrement(lgcy.d_radi.getInt(ANGLE_INCREMENT));

		// Radiation source temperature when set.
		if (lgcy.d_radi.getUD(RADTMP) != null) {
			// Converted with unit type 1.
			sim.getRadiTransport().setAssumedRadSourceTemp(fromLegacy(lgcy.d_radi.getUD(RADTMP),1));
		}
		// Absorption coefficient when set.
		if (lgcy.d_radi.getUD(KAPPA0) != null) {
			// Converted with unit type 13.
			sim.getRadiTransport().setConstAbsorptionCoef(fromLegacy(lgcy.d_radi.getUD(KAPPA0),13));
		}

		// Extra fuel bands flag.
		sim.getRadiTransport().setIncludeExtraFuelBands(lgcy.d_radi.getBool(CH4_BANDS));
		// Non-gray assumption flag.
		sim.getRadiTransport().setNonGrayGasAssumption(lgcy.d_radi.getBool(WIDE_BAND_MODEL));
		// Polar angle count.
		sim.getRadiTransport().setNumPolarAngles(lgcy.d_radi.getInt(NMIEANG));
		// Solid angle count.
		sim.getRadiTransport().setNumSolidAngles(lgcy.d_radi.getInt(NUMBER_RADIATION_ANGLES));

		// fromLegacy passes null through, so a missing path is safe here.
		UnitDouble path = fromLegacy(lgcy.d_radi.getUD(PATH),0);
		// A zero path length is treated like no setting.
		if (path != null && path.getValueNoUnit() != 0.0) {
			// Set only when non-zero.
			sim.getRadiTransport().setRadCalcPathLen(path);
		}

		// Inverted from the legacy solver-off flag.
		sim.getRadiTransport().setRadiationOn(!lgcy.d_radSolverOff);
		// Time step increment.
		sim.getRadiTransport().setTimeStepInc(lgcy.d_radi.getInt(TIME_STEP_INCREMENT));

		// time
		if (lgcy.d_simulationEndTime != null) {
			// Stop time when set.
			sim.getTime().setStopTime(fromLegacy(lgcy.d_simulationEndTime,2));
		}
		if (lgcy.d_initialTimeStep != null) {
			// Initial time step when set.
			sim.getTime().setInitTimeStep(fromLegacy(lgcy.d_initialTimeStep,2));
		}

		// settings that can't be converted
		if (lgcy.d_incompressible) {
			// Always dropped when set.
			d_warnings.addWarning(new Warning("INCOMPRESSIBLE not supported in FDS5","Dropped"));
		}
		// Warns only when the value differs from the legacy default, so untouched defaults stay
		// silent.
		if (lgcy.d_outsideTemp != null && !lgcy.d_outsideTemp.equals(FDSInputRecord.DEF_OUTSIDE_TEMP)) {
			// Dropped.
			d_warnings.addWarning(new Warning("TMP0 (outside temp) not supported in FDS5","Dropped"));
		}
		// Same default comparison.
		if (lgcy.d_charVel != null && !lgcy.d_charVel.equals(FDSInputRecord.DEF_CHARACTERISTIC_VELOCITY)) {
			// Dropped.
			d_warnings.addWarning(new Warning("Characteristic velocity not converted","Dropped"));
		}
		// Same default comparison.
		if (lgcy.d_gaugeTemp != null && !lgcy.d_gaugeTemp.equals(FDSInputRecord.DEF_GAUGE_TEMPERATURE)) {
			// Dropped.
			d_warnings.addWarning(new Warning("Default gauge temperature not converted","Dropped"));
		}
		// Same default comparison.
		if (lgcy.d_sprkDtspar != null && !lgcy.d_sprkDtspar.equals(FDSInputRecord.DEF_DTSPAR)) {
			// Dropped.
			d_warnings.addWarning(new Warning("DTSPAR not supported in FDS5","Dropped"));
		}
		// Same default comparison.
		if (lgcy.d_partNpps != null && !lgcy.d_partNpps.equals(FDSInputRecord.DEF_NPPS)) {
			// Dropped.
			d_warnings.addWarning(new Warning("NPPS not supported in FDS5","Dropped"));
		}

		// The same object passed in.
		return sim;
	}

	/**
	 * Converts the HEAD record from v4 to v5.
	 * @param sim simParams to use for conversion
	 * @param lgcy legacy HEAD record
	 * @return Converted sim params
	 */
	private SimParams fromLegacy(SimParams sim, HeadRecord lgcy) {
		// A null title keeps the default job title.
		if (lgcy.getTitle() != null) {
			// Title copied.
			sim.setJobTitle(lgcy.getTitle());
		}

		// The same object passed in.
		return sim;
	}

	/**
	 * Converts v4 unit types to v5 unit types.
	 * @param unitType3D unit type to convert
	 * @return converted unit type
	 */
	public static int fromLegacyUnitType(int unitType3D) {
		// Maps 14 to 50 and 16 to 52; every other value passes through unchanged.
		int unitType2D;

		// unit types 14 and 16 are replaced by 50 and 52; all others are unchanged
		if (unitType3D == 14) {
			// 14 → 50.
			unitType2D = 50;
		}
		else if (unitType3D == 16) {
			// 16 → 52.
			unitType2D = 52;
		}
		else {
			// Unchanged.
			unitType2D = unitType3D;
		}

		// The v5 unit type.
		return unitType2D;
	}

	/**
	 * Lookup order: the reaction's value, then the legacy registered default, then def.
	 */
	private static UnitDouble getUnitDouble(Reaction r, String key, UnitDouble def) {
		// Stored legacy value.
		Object obj = r.getValue(key);

		// Supplies the unit type and default for the key.
		Reaction.ValueInfo info = Reaction.getValueInfo(key);

		// A set value must be a legacy UnitDouble.
		if (obj != null) {
			// Converted with the key's mapped unit type.
			return fromLegacy((eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble)obj,
				fromLegacyUnitType(info.d_unitType));
		}
		else if (info != null && info.d_defaultValue != null) {
			// The registered default converts the same way.
			return fromLegacy(info.d_defaultValue,
					fromLegacyUnitType(info.d_unitType));
		}
		else {
			// The caller's default, which may be null.
			return def;
		}
	}

	/**
	 * Reads a plain number: a Double as is, otherwise a legacy unit value's raw number, then the
	 * registered default, then def.
	 */
	private static double getDouble(Reaction r, String key, double def) {
		// Stored value.
		Object obj = r.getValue(key);

		// Doubles are used directly.
		if (obj instanceof Double) {
			// Unboxed.
			return ((Double)obj).doubleValue();
		}
		else if (obj != null) {
			// Any other set value is taken as a legacy UnitDouble and converted with unit type 28;
			// only the raw number is kept.
			return fromLegacy(
				(eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble)obj,
				28).getValueNoUnit();
		}
		else {
			// Unset: consult the registered default.
			Reaction.ValueInfo info = Reaction.getValueInfo(key);

			// A default's raw number, no unit conversion.
			if (info != null && info.d_defaultValue != null) {
				// Raw value.
				return info.d_defaultValue.getValueNoUnit();
			}
			else {
				// Caller's default.
				return def;
			}
		}
	}

	/**
	 * Converts all reactions from global and individual reactions.
	 * @param v5List Reaction list to update.
	 * @param v4List V4 reactions to convert.
	 * @param activeName Name of active reaction or null for no active reaction.
	 * @param radiSettings Radiation settings to update when converting reactions.
	 * @return v5List (which has been updated)
	 */
	private ReactionList fromLegacy(ReactionList v5List,
									  eltabex.legacy_2006_2.domain.ReactionList v4List, String activeName,
									  SimParams.RadiationTransport radiSettings) {
		// Reused for each reaction, then for the active one.
		eltabex.legacy_2012_1.domain.reaction.Reaction v5React;
		// Legacy list order.
		for (Reaction r: v4List) {
			// Keeps the legacy name so the active name below still finds it.
			v5React = new eltabex.legacy_2012_1.domain.reaction.Reaction(r.getName());

			// Suppression parameters.
			FireSuppression supp = convertReacSupp(r);
			// Fuel composition derived from the stoichiometry.
			Fuel fuel = convertReacFuel(r);
			// Byproducts need the fuel's carbon count.
			Byproducts bp = convertReacByp(r,fuel);

			// Fuel set.
			v5React.setFuel(fuel);
			// Suppression set.
			v5React.setSuppression(supp);
			// Byproducts set.
			v5React.setByproducts(bp);

			// Appended; the list is not cleared first.
			v5List.add(v5React);
		}

		// A null active name means no active reaction.
		v5React = activeName != null ?
			v5List.get(activeName) : null;

		// The task is run immediately.
		v5List.taskSetActiveReaction(v5React).run();

		// The radiative fraction is taken only from the active reaction.
		if (v5React != null) {
			// Default when the active reaction has none.
			double def = 0.0;
			// Read from the legacy reaction of the same name.
			double val = getDouble(v4List.get(activeName),
				"RADIATIVE_FRACTION",def);
			// Written into the radiation settings, which is why simulation parameters are
			// converted first.
			radiSettings.setRadiativeLossFraction(val);
		}

		// The same list passed in.
		return v5List;
	}

	private FireSuppression convertReacSupp(Reaction r) {
		// Defaults for missing values.
		FireSuppression def = new FireSuppression();

		// Limiting oxygen index.
		double x_ll = getDouble(r,"X_O2_LL",def.d_limitingOxygenIndex);
		// Critical flame temperature.
		UnitDouble critTemp = getUnitDouble(r,"CRITICAL_FLAME_TEMPERATURE",def.d_criticalFlameTemp);

		// Suppression object.
		return new FireSuppression(x_ll,critTemp);
	}

	private Fuel convertReacFuel(Reaction r) {
		// Stoichiometric coefficients, each 0.0 when absent.
		double o2Nu = getDouble(r,"NU_O2",0.0);
		// CO2 coefficient.
		double co2Nu = getDouble(r,"NU_CO2",0.0);
		// H2O coefficient.
		double h2oNu = getDouble(r,"NU_H2O",0.0);

		// derive the fuel composition from the legacy stoichiometric coefficients
		double hydrogen = 2 * h2oNu;
		// The oxygen atoms balance O2 consumed against CO2 and H2O produced. For NU_O2 2, NU_CO2 1
		// and NU_H2O 2: H = 4, C = 1, O = 2*(1 - 2 + 1) = 0.
		double carbon = co2Nu;
		// Oxygen atoms.
		double oxygen = 2* (carbon - o2Nu + hydrogen/4.0);

		// Nitrogen atoms.
		double nitrogen = 2 * getDouble(r,"FUEL_N2",0.0);

		// Ambient oxygen mass fraction.
		double o2i = getDouble(r,"Y_O2_INFTY",0.0);
		// Inlet fuel mass fraction.
		double yfi = getDouble(r,"Y_F_INLET",0.0);

		// MW_FUEL must resolve to a value, from the reaction or its registered default, since it
		// is read next.
		UnitDouble muNit = getUnitDouble(r,"MW_FUEL",null);
		// Molecular weight in g/mol.
		double mu = muNit.getValue(SI.GRAM.divide(SI.MOLE));

		// check that the derived composition adds up to the molecular weight
		double diff = Math.abs(hydrogen * 1.0 +
			carbon * 12.0 +
			oxygen * 16.0 +
			nitrogen * 14.0 - mu);

		// For the example above, 4*1 + 1*12 = 16, matching a weight of 16 with no warning; larger
		// gaps than 0.1 are reported.
		if (diff > 0.1) {
			// Labelled with the reaction name.
			d_warnings.addWarning(new Warning(
					  String.format(Intl.intl("REAC:%1$s"),r.getName()),
					  String.format(Intl.intl("Converted stoichiometry does not add to molecular weight of %1$g."),mu)));
		}

		// Fuel soot content is fixed at 0.0.
		double soot = 0.0;

		// The fuel with the derived atom counts and both mass fractions.
		return new Fuel(carbon,hydrogen,oxygen,nitrogen,soot,null,o2i,yfi);
	}

	private Byproducts convertReacByp(Reaction r, Fuel fuel) {

		// Soot yield, 0.0 when absent.
		double sootYield = getDouble(r,"SOOT_YIELD",0.0);

		// Set in one of two branches.
		double carbonMonoxideYield;

		// An explicit CO yield is used as is.
		if (r.isDefined("CO_YIELD")) {
			// Explicit value.
			carbonMonoxideYield = getDouble(r,"CO_YIELD",0.0);
		} else {
			// Otherwise the yield is estimated from fuel carbon, molecular weight, fuel
			// coefficient and soot yield.
			double mu = getUnitDouble(r,"MW_FUEL",null).getValue(
				SI.GRAM.divide(SI.MOLE));
			// Fuel coefficient.
			double fuelNu = getDouble(r,"NU_FUEL",0.0);

			// For C 1, weight 16, coefficient 1 and soot 0.01: 12/16*0.0014 + 0.37*0.01 = 0.00475.
			carbonMonoxideYield = 12.0 * fuel.d_carbon / (mu * fuelNu) * 0.0014 + 0.37 * sootYield;
		}

		// Soot defaults.
		Soot soot0 = new Soot();

		// Stays null when there is no soot yield.
		Soot newSoot = null;
		// Soot properties only when soot is produced.
		if (sootYield > 0.0) {
			// Mass extinction coefficient.
			UnitDouble me = getUnitDouble(r,"MASS_EXTINCTION_COEFFICIENT",
				soot0.d_massExtCoeff);
			// Visibility factor.
			double visFact = getDouble(r,"VISIBILITY_FACTOR",soot0.d_visFactor);
			// Maximum visibility.
			UnitDouble maxVis = getUnitDouble(r,"MAXIMUM_VISIBILITY",soot0.d_maxVisibility);

			// The hydrogen fraction comes from the soot defaults.
			newSoot = new Soot(soot0.d_hydrogenFrac,maxVis,me,visFact);
		}

		// EPUMO2 with the default from a fresh OxygenEnergy.
		UnitDouble epumo2 = getUnitDouble(r,"EPUMO2",
			new Byproducts.OxygenEnergy().d_epumo2);

		// Supplies the default H2 yield.
		Byproducts def = new Byproducts();

		// Byproducts built from the yields, soot and oxygen energy.
		return new Byproducts(carbonMonoxideYield,def.d_h2Yield,
							sootYield,newSoot,
							new Byproducts.OxygenEnergy(epumo2,true));
	}

	// ************************ Visual Stuff *************************************


	private Map<String,IQuantity> getGasPhaseMap() {
		// Maps legacy gas phase quantity names, matched exactly, to v5 quantities.
		Map<String,IQuantity> map = new HashMap<String,IQuantity>();

		// Plain quantities.
		map.put("DENSITY",newQuant(Quantity.DENSITY));
		map.put("TEMPERATURE",newQuant(Quantity.TEMPERATURE));
		map.put("THERMOCOUPLE",newQuant(Quantity.THERMOCOUPLE));
		map.put("U-VELOCITY",newQuant(Quantity.U_VELOCITY));
		map.put("V-VELOCITY",newQuant(Quantity.V_VELOCITY));
		map.put("W-VELOCITY",newQuant(Quantity.W_VELOCITY));
		map.put("VELOCITY",newQuant(Quantity.VELOCITY));
		map.put("PRESSURE",newQuant(Quantity.PRESSURE));
		map.put("H",newQuant(Quantity.H));
		map.put("HRRPUV",newQuant(Quantity.HRRPUV));
		map.put("MIXTURE_FRACTION",newQuant(Quantity.MIXTURE_FRACTION));
		map.put("DYNAMIC_VISCOSITY",newQuant(Quantity.VISCOSITY));
		map.put("DIVERGENCE",newQuant(Quantity.DIVERGENCE));
		// Upper case "WATER VAPOR" gives a mass fraction, while lower case "water vapor" below
		// gives a volume fraction.
		map.put("WATER VAPOR",getSpecMsr(ExSpecList.MixFrac.WATER_VAPOR,Quantity.SPEC_MASS_FRACTION));
		map.put("ABSORPTION_COEFFICIENT",newQuant(Quantity.ABSORPTION_COEFFICIENT));


		// Species quantities, mostly as volume fractions.
		map.put("oxygen",getSpecMsr(ExSpecList.MixFrac.OXYGEN,Quantity.SPEC_VOLUME_FRACTION));
		map.put("oxygen mass friction",getSpecMsr(ExSpecList.MixFrac.OXYGEN,Quantity.SPEC_MASS_FRACTION));
		map.put("fuel",getSpecMsr(ExSpecList.MixFrac.FUEL,Quantity.SPEC_VOLUME_FRACTION));
		map.put("nitrogen",getSpecMsr(ExSpecList.MixFrac.NITROGEN,Quantity.SPEC_VOLUME_FRACTION));
		map.put("water vapor",getSpecMsr(ExSpecList.MixFrac.WATER_VAPOR,Quantity.SPEC_VOLUME_FRACTION));
		map.put("carbon dioxide",getSpecMsr(ExSpecList.MixFrac.CARBON_DIOXIDE,Quantity.SPEC_VOLUME_FRACTION));
		map.put("carbon monoxide",getSpecMsr(ExSpecList.MixFrac.CARBON_MONOXIDE,Quantity.SPEC_VOLUME_FRACTION));
		map.put("soot volume fraction",getSpecMsr(ExSpecList.MixFrac.SOOT,Quantity.SPEC_VOLUME_FRACTION));
		map.put("soot density",getSpecMsr(ExSpecList.MixFrac.SOOT,Quantity.SPEC_DENSITY));

		// Optical quantities.
		map.put("extinction coefficient",newQuant(Quantity.EXTINCTION_COEFFICIENT));
		map.put("visibility",newQuant(Quantity.VISIBILITY));

		// One map per instance.
		return map;
	}

	/**
	 * Quantity bound to the species of the mixture fraction entry.
	 */
	private ObjectQuantity getSpecMsr(ExSpecList.MixFrac spec, Quantity msr) {
		return msr.create(spec.spec);
	}

	/**
	 * Quantity with no object.
	 */
	private static StaticQuantity newQuant(Quantity msr) {
		return msr.create();
	}

	/**
	 * Quantity bound to an object such as a particle.
	 */
	private static ObjectQuantity newQuant(IPyroObject obj, Quantity msr) {
		return msr.create(obj);
	}

	// singleton lookup ...
	private final Map<String,IQuantity> d_gasPhaseMap = getGasPhaseMap();

	/**
	 * Built once per instance, so each IQuantity in these maps is shared by every device, slice or
	 * isosurface that maps to its name.
	 */
	private final Map<String,IQuantity> d_intQuanMap = getIntegratedQuantities();

	/**
	 * Solid phase lookup, built the same way.
	 */
	private final Map<String,IQuantity> d_solidPhaseMap = getSolidPhaseMap();

	/**
	 * Names of the integrated flow and HRR quantities.
	 */
	private Map<String,IQuantity> getIntegratedQuantities() {
		// New map.
		Map<String,IQuantity> map = new HashMap<String,IQuantity>();

		// Volume flow.
		map.put("VOLUME FLOW",newQuant(Quantity.VOLUME_FLOW));
		map.put("MASS FLOW", newQuant(Quantity.MASS_FLOW));
		map.put("HEAT FLOW", newQuant(Quantity.HEAT_FLOW));
		map.put("HRR", newQuant(Quantity.HRR));

		// Instance lookup.
		return map;
	}

	/**
	 * Resolves a legacy gas phase name to zero, one or several quantities; some names expand to
	 * one quantity per particle.
	 */
	private List<IQuantity> getGasPhaseMsrs(String quan, eltabex.legacy_2012_1.domain.Serialized ser, String type) {
		// A direct name gives a single quantity.
		IQuantity msr = d_gasPhaseMap.get(quan);

		if (msr != null) {
			// A fixed-size list with one entry.
			return Arrays.asList(msr);
		}

		// Per-particle expansions fill this list.
		List<IQuantity> retval = new ArrayList<IQuantity>();

		// Droplet fluxes: one quantity per particle with mass.
		if (quan.equals("DROPLET_FLUX_X")) {
			// Flattened particle list.
			for (Particle p : ser.particles.flatten()) {
				// Tracers are skipped.
				if (!p.isMassless()) {
					// X flux.
					retval.add(newQuant(p,Quantity.PART_MASS_FLUX_X));
				}
			}
		} else if (quan.equals("DROPLET_FLUX_Y")) {
			// Same for Y.
			for (Particle p : ser.particles.flatten()) {
				// Only massive particles.
				if (!p.isMassless()) {
					// Y flux.
					retval.add(newQuant(p,Quantity.PART_MASS_FLUX_Y));
				}
			}
		} else if (quan.equals("DROPLET_FLUX_Z")) {
			// Same for Z.
			for (Particle p : ser.particles.flatten()) {
				// Only massive particles.
				if (!p.isMassless()) {
					// Z flux.
					retval.add(newQuant(p,Quantity.PART_MASS_FLUX_Z));
				}
			}
		} else if (quan.equals("WMPUV")) {
			// Per water particle.
			for (Particle p : ser.particles.flatten()) {
				// Only water particles.
				if (p.isWater()) {
					// Mass per volume.
					retval.add(newQuant(p,Quantity.PART_MPUV));
				}
			}
		}

		// No match, or no particle of the needed kind, gives a warning and an empty list.
		if (retval.isEmpty()) {
			// The type label names the caller.
			d_warnings.addWarning(new Warning(
				String.format(Intl.intl("Unsupported %1$s Quantity: %2$s"),type,quan),
				String.format(Intl.intl("%s quantity dropped."),type)));
		}

		// Possibly empty.
		return retval;
	}

	/**
	 * Maps legacy solid phase names to v5 quantities.
	 */
	private Map<String,IQuantity> getSolidPhaseMap() {
		// New map.
		Map<String,IQuantity> map = new HashMap<String,IQuantity>();

		map.put(SolidPhaseQuantitiesList.RADIATIVE_FLUX.getName(),newQuant(Quantity.RADIATIVE_FLUX));
		map.put(SolidPhaseQuantitiesList.CONVECTIVE_FLUX.getName(),newQuant(Quantity.CONVECTIVE_FLUX));
		map.put(SolidPhaseQuantitiesList.HEAT_FLUX.getName(),newQuant(Quantity.HEAT_FLUX));
		map.put(SolidPhaseQuantitiesList.GAUGE_HEAT_FLUX.getName(),newQuant(Quantity.GAUGE_HEAT_FLUX));
		map.put(SolidPhaseQuantitiesList.INCIDENT_HEAT_FLUX.getName(),newQuant(Quantity.INCIDENT_HEAT_FLUX));
		map.put(SolidPhaseQuantitiesList.WALL_TEMPERATURE.getName(),newQuant(Quantity.WALL_TEMPERATURE));
		map.put(SolidPhaseQuantitiesList.INSIDE_WALL_TEMPERATURE.getName(),newQuant(Quantity.INSIDE_WALL_TEMPERATURE));
		map.put(SolidPhaseQuantitiesList.BURNING_RATE.getName(),newQuant(Quantity.BURNING_RATE));
		map.put(SolidPhaseQuantitiesList.PRESSURE_COEFFICIENT.getName(),newQuant(Quantity.PRESSURE_COEFFICIENT));

		// Instance lookup.
		return map;
	}

	/**
	 * Same pattern as the gas phase version, with per-water-particle expansion for two names.
	 */
	private List<IQuantity> getSolidPhaseMsrs(String quan, eltabex.legacy_2012_1.domain.Serialized ser, String type) {
		// Direct names.
		IQuantity msr = d_solidPhaseMap.get(quan);

		if (msr != null) {
			// Fixed-size singleton.
			return Arrays.asList(msr);
		}

		// Expansion results.
		List<IQuantity> retval = new ArrayList<IQuantity>();

		// Per water particle.
		if (quan.equals(SolidPhaseQuantitiesList.WMPUA.getName())) {
			// Flattened particles.
			for (Particle p : ser.particles.flatten()) {
				// Water only.
				if (p.isWater()) {
					// Mass per area.
					retval.add(newQuant(p,Quantity.PART_MPUA));
				}
			}
		} else if (quan.equals(SolidPhaseQuantitiesList.WCPUA.getName())) {
			// Per water particle.
			for (Particle p : ser.particles.flatten()) {
				// Water only.
				if (p.isWater()) {
					// Cooling per area.
					retval.add(newQuant(p,Quantity.PART_CPUA));
				}
			}
		}

		// Unknown names warn and give an empty list.
		if (retval.isEmpty()) {
			// Same warning shape as gas phase.
			d_warnings.addWarning(new Warning(
				String.format(Intl.intl("Unsupported %1$s Quantity: %2$s"),type,quan),
				String.format(Intl.intl("%s quantity dropped."),type)));
		}

		// Possibly empty.
		return retval;
	}

	private DeviceManager fromLegacy(DeviceManager dm,
									 eltabex.legacy_2012_1.domain.Serialized ser, ThcpList thcps) {
		// Devices are collected first and renamed when added.
		List<IDevice> nl = new ArrayList<IDevice>(thcps.size());

		// Legacy order.
		for (ThcpRecord r: thcps) {

			// Label used as the device name.
			String label = r.getLabel();

			// Location in unit type 0.
			FreePointLoc loc = new FreePointLoc(fromLegacy(r.getLocation(),0));

			// Decides which device type is built.
			String quan = r.getGasPhaseQuantity();

			// Exact, case-sensitive match.
			if (quan.equals("THERMOCOUPLE")) {
				// Thermocouple at the point.
				nl.add(new Thermocouple(label,loc));
			} else if (quan.equalsIgnoreCase("VOLUME FLOW") ||
					   quan.equalsIgnoreCase("MASS FLOW") ||
					   quan.equalsIgnoreCase("HEAT FLOW")) {
				// Flow quantity from the integrated map.
				IQuantity msr = d_intQuanMap.get(quan);

				// Flow measured across the record's box turned into a rectangle.
				nl.add(new FlowMeasurer(r.getLabel(),msr,
				   box2AARect(r.d_xb),
				     2));
			} else if (quan.equalsIgnoreCase("HRR")) {
				// HRR is measured over the whole box.
				UnitBox3D b = r.d_xb;

				// Each bound converts with unit type 0.
				UnitPoint3D min =
					new UnitPoint3D(fromLegacy(b.minX,0),fromLegacy(b.minY,0),
									fromLegacy(b.minZ,0));

				// Max corner.
				UnitPoint3D max =
					new UnitPoint3D(fromLegacy(b.maxX,0),fromLegacy(b.maxY,0),
									fromLegacy(b.maxZ,0));

				// Box from the two corners.
				UnitAABox box = new UnitAABox(min,max);

				// Box HRR measurer.
				AABoxMeasurer msr = new AABoxMeasurer(
					r.getLabel(),newQuant(Quantity.HRR),box);

				// Added to the pending list.
				nl.add(msr);
			} else {
				// Gas Phase Point Measurer if any Measurable can be created ...
				List<IQuantity> msrs =
				   getGasPhaseMsrs(quan,ser,Intl.intl("Thermocouple"));

				// Several quantities give one device each, all first named label_quan; for example
				// two particles with DROPLET_FLUX_X both give "TC1_DROPLET_FLUX_X" until renamed
				// below.
				if (msrs.size() > 1) {
					// One per quantity.
					for (IQuantity msr : msrs) {
						// Same base name for each.
						String modifName = label + "_" + quan;
						// Point measurer.
						GasPointMeasurer gpm = new GasPointMeasurer(modifName,msr,loc);

						// Pending.
						nl.add(gpm);
					}
				} else if (!msrs.isEmpty()) {
					// A single quantity keeps the plain label.
					nl.add(new GasPointMeasurer(label,
						msrs.iterator().next(),loc));
				}
			}
		}

		// Names are made unique against the manager before each add.
		for (IDevice d : nl) {
			// Rename first.
			eltabex.legacy_2012_1.domain.managers.Util.autoRename(dm,d);
			// Then add.
			dm.add(d);
		}

		// The same manager.
		return dm;
	}

	/**
	 * Turns a legacy box into a rectangle from its two corners.
	 */
	private AARectangle box2AARect(UnitBox3D b) {
		// Bounds in unit type 0.
		UnitPoint3D min =
			new UnitPoint3D(fromLegacy(b.minX,0),fromLegacy(b.minY,0), fromLegacy(b.minZ,0));

		// Max corner.
		UnitPoint3D max =
			new UnitPoint3D(fromLegacy(b.maxX,0),fromLegacy(b.maxY,0), fromLegacy(b.maxZ,0));

		// In the geometry length unit.
		return AARectangle.construct(min.getPoint3dValue(Geometry.LU),
									 max.getPoint3dValue(Geometry.LU));
	}

	/**
	 * Indexes existing models by property equality through the hasher, so a new model equal in
	 * properties finds the existing one.
	 */
	private static <T extends IPyroObject> Map<T,T>
	   newModelLookup(IHasher<T> hasher, Composite<? extends T> c) {

		// Keys are compared through the hasher rather than equals.
		Map<T,T> table = new theHashMap<T,T>(hasher);

		// All existing models.
		for (T obj2 : c.flatten()) {
			@SuppressWarnings("unchecked")
			T obj = (T)obj2;
			// Each model maps to itself.
			table.put(obj,obj);
		}

		// The table.
		return table;
	}

	/**
	 * Looks up a model to see if it exists already.  If a model with the same name and
	 * properties exists, that model is used.  Otherwise, equality tests are done to see if an
	 * equal model exists.  Finally, if no equal model exists, <CODE>obj</CODE> is renamed as
	 * needed and added to <CODE>mgr</CODE>.
	 * @param obj Obj to lookup
	 * @param table Lookup table of existing models.
	 * @param mgr mgr to append obj to if obj was not equal to any existing model.
	 * @return The existing equal model, or <CODE>obj</CODE> if it was added to <CODE>mgr</CODE>.
	 */
	private static <T extends INamed> T lookupModel(T obj, Map<T,T> table, Composite<T> mgr) {

		// First choice: an existing model under the same name and equal by equals.
		INamed albModel = mgr.get(obj.getName());

		// Name match that is also equal.
		if (albModel != null && obj.equals(albModel)) {
			@SuppressWarnings("unchecked")
			T ret = (T)albModel;
			// The existing model.
			return ret;
		} else {
			// Otherwise a property match from the table.
			T d = table.get(obj);

			// For example a second detector with the same RTI and temperature gets the first
			// detector's model.
			if (d != null) {
				// Shared model.
				return d;
			}
			else {
				// No match: the new model is renamed to be unique.
				eltabex.legacy_2012_1.domain.managers.Util.autoRename(mgr,obj);
				// Added to the manager.
				mgr.add(obj);
				// Later lookups can find it.
				table.put(obj,obj);
				// The new model.
				return obj;
			}
		}
	}


	/**
	 * Hashes and compares smoke link models by their properties.
	 */
	private static class SmokeLinkHasher implements IHasher<SmokeLinkModel> {
		/**
		 * Serialization id.
		 */
		private static final long serialVersionUID = -4675213479638304632L;

		/**
		 * Property equality.
		 */
		public boolean equal(SmokeLinkModel lhs, Object rhs) {
			// Delegates.
			return lhs.propEquals(rhs);
		}

		/**
		 * Other types use their plain hash.
		 */
		public int hash(Object o) {
			// Property hash.
			return (o instanceof SmokeLinkModel) ?
				((SmokeLinkModel)o).propHash() : o.hashCode();
		}
	}

	/**
	 * Converts smoke detectors and reuses link models equal in properties.
	 */
	private DeviceManager fromLegacy(DeviceManager dm,
		SmokeLinkModelMgr ml, SmodList sl) {

		// Seeded with the models already in the manager.
		Map<SmokeLinkModel,SmokeLinkModel> modelTable =
			newModelLookup(new SmokeLinkHasher(), ml);

		// Legacy order.
		for (SmodRecord r: sl) {
			// 0 and 1 pick the link model type.
			int type = r.getType();
			// Device name.
			String devName = r.getUniqueID();

			// Obscuration in unit type 31.
			UnitDouble obscuration = fromLegacy(r.getObscuration(),31);
			// Location.
			FreePointLoc l = new FreePointLoc(fromLegacy(r.getLocation(),0));

			// Stays null for other types.
			SmokeLinkModel.ISpec linkSpec = null;

			// Type 1: four coefficients read as plain numbers.
			if (1 == type) {
				// Raw number.
				double cAlphaC = fromLegacy(r.getCAlphaC(),28).getValueNoUnit();
				double cBetaC = fromLegacy(r.getCBetaC(),28).getValueNoUnit();
				double cAlphaE = fromLegacy(r.getCAlphaE(),28).getValueNoUnit();
				double cBetaE = fromLegacy(r.getCBetaE(),28).getValueNoUnit();

				// Cleary spec.
				linkSpec = new SmokeLinkModel.Cleary(cAlphaC,cBetaC,cAlphaE,cBetaE);
			}
			else if (0 == type) {
				// Type 0: a length.
				UnitDouble charFireDiam = fromLegacy(r.getLength(),0);

				// Heskestad spec.
				linkSpec = new SmokeLinkModel.Heskestad(charFireDiam);
			}

			// Other types trip this when assertions are on.
			assert linkSpec != null;

			// Named after the detector; a shared model keeps the first detector's name.
			String name = String.format(Intl.intl("%s Model"),devName);
			// Unset argument passed as null.
			SmokeLinkModel baseModel = new SmokeLinkModel(name,obscuration,null,linkSpec);
			// Reused or added.
			SmokeLinkModel model = lookupModel(baseModel,modelTable,ml);

			// Detector with the resolved model.
			SmokeDetector d = new SmokeDetector(devName,model,l);

			// Added without renaming, unlike thermocouples.
			dm.add(d);
		}

		// The same manager.
		return dm;
	}

	/**
	 * Hashes and compares heat link models by their properties.
	 */
	private static class HeatLinkHasher implements IHasher<HeatLinkModel> {
		/**
		 * Serialization id.
		 */
		private static final long serialVersionUID = -7409016088485187926L;

		/**
		 * Property equality.
		 */
		public boolean equal(HeatLinkModel lhs, Object rhs) {
			// Delegates.
			return lhs.propEquals(rhs);
		}

		/**
		 * Plain hash for other types.
		 */
		public int hash(Object o) {
			// Property hash.
			return (o instanceof HeatLinkModel) ?
				((HeatLinkModel)o).propHash() : o.hashCode();
		}
	}

	/**
	 * Converts heat detectors, reuses equal link models and records legacy to new detectors for
	 * event conversion.
	 */
	private DeviceManager fromLegacy(DeviceManager dm, Map<HeatDetector,
		eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> map, HeatLinkModelMgr ml,
		HeatDetectorList dl) {

		// Seeded with existing models.
		Map<HeatLinkModel,HeatLinkModel> modelTable =
			newModelLookup(new HeatLinkHasher(), ml);

		// Legacy order.
		for (HeatDetector d : dl) {
			// Device name.
			String name = d.getUniqueID();

			// RTI in unit type 3.
			UnitDouble rti = fromLegacy(d.getRTI(),3);
			// Activation temperature.
			UnitDouble actTemp = fromLegacy(d.getActivationTemp(),1);
			// Named after the detector.
			HeatLinkModel baseModel = new HeatLinkModel(name,rti,actTemp);

			// Reused or added.
			HeatLinkModel model = lookupModel(baseModel,modelTable,ml);

			// Location.
			FreePointLoc l = new FreePointLoc(fromLegacy(d.getLocation(),0));

			// New detector.
			eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector nd = new eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector(name,model,l);

			// Added without renaming.
			dm.add(nd);
			// Keyed by the legacy instance; convertEvents uses it.
			map.put(d,nd);
		}

		return dm;
	}

	/**
	 * Creates a drypipe object from a pipe record.  If the record does not
	 * specify a delay, then null is returned.
	 * @param dm device manager the pipe is added to
	 * @param p legacy pipe record
	 * @return the new dry pipe, or null if none is needed
	 */
	private DryPipe fromLegacy(DeviceManager dm,PipeRecord p) {

		// Pressure in unit type 39; may be null.
		UnitDouble pressure = fromLegacy(p.getPressure(),39);

		// A set non-zero pressure is reported and not converted.
		if (pressure != null && pressure.getValueNoUnit() != 0) {
			// pipe pressure can't be converted, so warn if it was set.
			d_warnings.addWarning(new Warning(
				"PIPE: Unable to convert pipe pressure (" + pressure.toString() + ")",
				"Pipe pressure data ignored."
			));
		}

		// The delay must be non-null, since it is read next.
		UnitDouble delay = fromLegacy(p.getDelay(),2);

		// Only a positive delay creates a pipe.
		if (delay.getValueNoUnit() > 0) {
			// One pipe, shared by all sprinklers.
			DryPipe pipe = new DryPipe(
				Intl.intl("DRYPIPE"),
				delay);

			// Added to the devices.
			dm.add(pipe);

			// Returned for the sprinkler step.
			return pipe;
		} else {
			// no need for a pipe
			return null;
		}
	}


	/**
	 * Hashes and compares sprinkler link models by their properties.
	 */
	private static class SprkLinkHasher implements IHasher<SprinklerLinkModel> {
		/**
		 * Serialization id.
		 */
		private static final long serialVersionUID = -8885859096348427403L;

		/**
		 * Property equality.
		 */
		public boolean equal(SprinklerLinkModel lhs, Object rhs) {
			// Delegates.
			return lhs.propEquals(rhs);
		}

		/**
		 * Plain hash for other types.
		 */
		public int hash(Object o) {
			// Property hash.
			return (o instanceof SprinklerLinkModel) ?
				((SprinklerLinkModel)o).propHash() : o.hashCode();
		}
	}

	/**
	 * Hashes and compares spray models by their properties.
	 */
	private static class SprayModelHasher implements IHasher<SprayModel> {
		/**
		 * Serialization id.
		 */
		private static final long serialVersionUID = 1464529085164440650L;

		/**
		 * Property equality.
		 */
		public boolean equal(SprayModel lhs, Object rhs) {
			// Delegates.
			return lhs.propEquals(rhs);
		}

		/**
		 * Plain hash for other types.
		 */
		public int hash(Object o) {
			// Property hash.
			return (o instanceof SprayModel) ?
				((SprayModel)o).propHash() : o.hashCode();
		}
	}

	/**
	 * Hashes and compares particles by their properties.
	 */
	private static class ParticleHasher implements IHasher<Particle> {
		/**
		 * Serialization id.
		 */
		private static final long serialVersionUID = -9116519426979874883L;

		/**
		 * Property equality.
		 */
		public boolean equal(Particle lhs, Object rhs) {
			// Delegates.
			return lhs.propEquals(rhs);
		}

		/**
		 * Plain hash for other types.
		 */
		public int hash(Object o) {
			// Property hash.
			return (o instanceof Particle) ?
				((Particle)o).propHash() : o.hashCode();
		}
	}

	/**
	 * Parsed sprinkler files keyed by make name, kept for the life of the converter.
	 */
	private Map<String,SPKReader.SPKResult> d_sprkParses = new HashMap<String,SPKReader.SPKResult>();

	private DeviceManager fromLegacy(DeviceManager dm, ParticleList particleList, SprinklerLinkModelMgr ml,
		SprayModelMgr mm, DryPipe pipe, SprkList sl) {

		// Link models, spray models and particles are each deduplicated against their managers.
		Map<SprinklerLinkModel,SprinklerLinkModel> linkModelTable =
			newModelLookup(new SprkLinkHasher(), ml);

		// Spray models.
		Map<SprayModel,SprayModel> sprayModelTable =
			newModelLookup(new SprayModelHasher(), mm);

		// Particles.
		Map<Particle,Particle> particleTable =
			newModelLookup(new ParticleHasher(), particleList);

		// Legacy order.
		for (SprkRecord r : sl) {
			// Sprinkler name.
			String name = r.getLabel();
			// Make name, also the .spk file base name.
			String specFile = r.getMake();
			// Optional particle id.
			String particleName = r.getPartID();

			// Looked up by name when given.
			Particle p = particleName == null ? null : particleList.get(particleName);
			// Whether the record's particle can be used.
			boolean particleFound = p != null;

			// Massless particles cannot be sprayed, so the make file's particle is used.
			if (particleFound && p.isMassless()) {
				// Warning names the particle.
				d_warnings.addWarning(new Warning(
					String.format(Intl.intl("Sprinkler particle, %s, is massless."),
						particleName),
					Intl.intl("Using particle specified in sprinkler make file.")));

				// Treated as not given.
				particleFound = false;
				// Cleared.
				p = null;
			}

			// Location.
			UnitPoint3D xyz = fromLegacy(r.getXYZ(),0);
			// Orientation vector.
			DirectionVector v = r.getOrientation();
			// Copied to a vecmath vector.
			Vector3d dir = new Vector3d(v.x,v.y,v.z);

			// Rotation in unit type 29.
			UnitDouble rotation = fromLegacy(r.getRotation(),29);

			// Location with direction and rotation.
			FreePointLoc loc = new FreePointLoc(xyz,dir,rotation);

			// Stays null until a file supplies it.
			SprayModel sprayM = null;
			// Same.
			SprinklerLinkModel linkM = null;

			// Stays null without a usable db directory.
			File f = null;

			// The directory must be set and exist.
			if (d_dbDir != null && d_dbDir.exists()) {
				// "<make>.spk" in that directory.
				f = new File(d_dbDir,specFile + ".spk");
			}

			// Only existing files are read.
			if (f != null && f.exists()) {
				// parsed sprinkler files are cached by make name.

				SPKReader.SPKResult result = d_sprkParses.get(specFile);

				// Cached makes reuse the same models.
				if (result != null) {
					// Cached spray model.
					sprayM = result.d_sprayModel;
					// Cached link model.
					linkM = result.d_linkModel;
				} else {
					// New reader per parse.
					SPKReader reader = new SPKReader();

					// Parse errors become warnings.
					try {
						// Parsed with 0.0 as the second argument.
						SPKReader.SPKResult result2 = reader.parse(f.getAbsolutePath(),0.0);

						// Spray model.
						sprayM = result2.d_sprayModel;
						// Link model.
						linkM = result2.d_linkModel;

						// The spray model takes the make name.
						sprayM.setName(specFile);

						// The record's particle is used only when valid.
						if (particleFound) {
							// Set on the parsed model.
							sprayM.setParticle(p);
						}

						// Cached only after a successful parse.
						d_sprkParses.put(specFile,result2);
					} catch (Exception ex) {
						// Warning with the file path and the message.
						d_warnings.addWarning(new Warning(
							String.format(Intl.intl("Error in sprinkler file, %1$s:  \n%2$s"),f.getAbsolutePath(),ex.getMessage()),
							Intl.intl("Using default sprinkler properties.")));
					}
				}
			} else {
				// Shows the full path when the directory existed, otherwise just the file name.
				String fileName = f != null ? f.getAbsolutePath() : specFile + ".spk";

				// Missing file warning.
				d_warnings.addWarning(new Warning(
					String.format(Intl.intl("Could not find sprinkler file, %s."),fileName),
					Intl.intl("Using default sprinkler properties.")));
			}

			// Either model missing means defaults for both.
			if (sprayM == null ||
				linkM == null) {

				// Falls back to the first water particle, then a new one.
				if (p == null) {
					// try to set to water as default
					for (Particle temp : particleList.flatten()) {
						// First water particle wins.
						if (temp.isWater()) {
							// Used.
							p = temp;
							// Stop.
							break;
						}
					}

					// None found.
					if (p == null) {
						// create a new particle to use
						p = new Particle(Intl.intl("Water"),new WaterPartDesc());
					}
				}

				// Named "<name>_SPRAY" with the chosen particle.
				sprayM = new SprayModel(
					String.format(Intl.intl("%s_SPRAY"),name),
					p);

				// Named "<name>_LINK".
				linkM = new SprinklerLinkModel(
					String.format(Intl.intl("%s_LINK"),name));
			}

			// The particle is deduplicated by properties, which may add a new particle to the
			// list.
			Particle lookupP = lookupModel(sprayM.getParticle(),particleTable,particleList);
			// The spray model points at the shared particle.
			sprayM.setParticle(lookupP);

			// Deduplicated spray model.
			SprayModel newSprayM = lookupModel(sprayM,sprayModelTable,mm);
			// Deduplicated link model.
			SprinklerLinkModel newLink = lookupModel(linkM,linkModelTable,ml);

			// Sprinkler with the traditional link model.
			Sprinkler nd = new Sprinkler(
				name,
				newSprayM,
				new Sprinkler.TraditionalModel(newLink),
				loc);

			// All sprinklers share the one pipe when it exists.
			if (pipe != null) {
				// Set.
				nd.setDryPipe(pipe);
			}

			// Added without renaming.
			dm.add(nd);
		}

		// The same manager.
		return dm;
	}

	// **************************** Visual Stuff ************************************

	private Boundaries fromLegacy(Boundaries b, eltabex.legacy_2012_1.domain.Serialized ser, BNDFList bndfs) {
		// Quantities from every boundary record, in order.
		List<IQuantity> msrs = new ArrayList<IQuantity>();

		// Legacy order.
		for (BNDFRecord r : bndfs) {
			// Expanded per water particle where needed.
			msrs.addAll(getSolidPhaseMsrs(r.getQuantity(),ser,Intl.intl("Boundary")));
		}

		// An empty result keeps the existing boundary quantities.
		if (!msrs.isEmpty()) {
			// Replaced.
			b.setQuantities(msrs);
		}

		// The same object.
		return b;
	}

	private Plot3d fromLegacy(Plot3d p, eltabex.legacy_2012_1.domain.Serialized ser, PL3DRecord r) {
		// One quantity is taken per legacy name.
		String[] quans = r.getQuantities();

		// Result list.
		List<IQuantity> msrs = new ArrayList<IQuantity>();

		// In legacy order.
		for (int i = 0; i < quans.length; i++) {
			// May expand.
			List<IQuantity> newMsrs = getGasPhaseMsrs(quans[i],ser,Intl.intl("Plot3D"));

			// Skipped when nothing matched.
			if (!newMsrs.isEmpty()) {
				// Only the first is kept.
				IQuantity newMsr = newMsrs.iterator().next();

				// Added.
				msrs.add(newMsr);

				// Extra per-particle quantities are dropped with a warning.
				if (newMsrs.size() > 1) {

					// Expanded entries are object bound.
					ObjectQuantity obj = (ObjectQuantity)newMsr;

					// The first object names the one kept.
					IPyroObject repObj = obj.objects[0];

					// Warning names the old quantity and the object kept.
					d_warnings.addWarning(new Warning(
						String.format(Intl.intl("Cannot add all new Plot3D quantities for the old quantity, %s, due to limited Plot3D size."),quans[i]),
						String.format(Intl.intl("Only adding quantity for object, \"%s.\""),eltabex.legacy_2012_1.util.Util.getName(repObj))));
				}
			}
		}

		// Always replaced, even with an empty list.
		p.setQuantities(msrs);

		// The same object.
		return p;
	}

	private IsosurfaceMgr fromLegacy(IsosurfaceMgr mgr, eltabex.legacy_2012_1.domain.Serialized ser, IsofList isofs) {

		// Collected, then appended.
		List<Isosurface> isoList = new ArrayList<Isosurface>();

		// Legacy order.
		Iterator i = isofs.iterator();
		// Each record.
		while (i.hasNext()) {
			// Cast from the raw iterator.
			IsofRecord r = (IsofRecord)i.next();

			// Quantity name.
			String type = r.getGasPhaseQuantity();
			// Legacy iso values.
			List<eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble> oldVals = r.getValues();

			// create composites for all isosurfaces of this type

			List<IQuantity> msrs = getGasPhaseMsrs(type,ser,Intl.intl("Isosurface"));

			// Unmatched names are skipped after the warning.
			if (msrs.isEmpty()) {
				// Skip.
				continue;
			}
			else {
				// Values convert with the unit type of the first quantity.
				int unitType = msrs.iterator().next().get().unitType;

				// Converted values.
				List<UnitDouble> newVals = new ArrayList<UnitDouble>();

				// In order.
				for (eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble val : oldVals) {
					// Same unit type for each.
					newVals.add(fromLegacy(val,unitType));
				}

				// Each quantity gets an isosurface sharing the same value list.
				for (IQuantity msr : msrs) {
					// New isosurface.
					isoList.add(new Isosurface(msr,newVals));
				}
			}
		}

		// Appended.
		mgr.addAll(isoList);

		// The same manager.
		return mgr;
	}

	private SliceList fromLegacy(SliceList slices,eltabex.legacy_2012_1.domain.Serialized ser,SlcfList slcfs) {
		// Collected, then appended.
		List<PlanarSlice> retVal = new ArrayList<PlanarSlice>();

		// Legacy order.
		Iterator i = slcfs.iterator();
		// Each record.
		while (i.hasNext()) {
			// Cast.
			SlcfRecord r = (SlcfRecord)i.next();

			// Quantity name.
			String quan = r.getGasPhaseQuantity();
			// Plane name.
			String plane = r.getPlane();
			// Plane position.
			eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble d = r.getValue();

			// Vector flag.
			boolean vector = r.getUseVector();

			// Set below.
			int axis;

			// PBX → 0.
			if (plane.compareTo("PBX") == 0) {
				// 0.
				axis=0;
			}
			else if (plane.compareTo("PBY") == 0) {
				// 1.
				axis=1;
			}
			else if (plane.compareTo("PBZ") == 0) {
				// 2.
				axis=2;
			}
			else {
				// Any other name falls back to 0.
				axis=0;
			}

			// the slice position is converted as a length
			UnitDouble consistUD = fromLegacy(d,0);

			// One slice per resolved quantity; unmatched names add none.
			for (IQuantity msr : getGasPhaseMsrs(quan,ser,Intl.intl("Slice"))) {
				// Slice.
				retVal.add(new PlanarSlice(axis,consistUD,msr,vector));
			}
		}

		// Appended.
		slices.addAll(retVal);

		// The same list.
		return slices;
	}
}
