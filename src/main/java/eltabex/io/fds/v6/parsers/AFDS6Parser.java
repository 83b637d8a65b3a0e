package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.signals.ISignalSink;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.IFDSRecordParser;
import eltabex.io.fds.v6.FDS6Colors;
import eltabex.io.fds.v6.QuantityMap;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;

public abstract class AFDS6Parser implements IFDSRecordParser
{

	// Parse code constants
	protected static final int VALID = 0;
	protected static final int IGNORE = 1;
	protected static final int ADDITIONAL_RECORD = 2;
	
	/**
	 * This private subclass has every component zero, including alpha. It is returned for the
	 * INVISIBLE color name.
	 */
	protected static final Color INVISIBLE_COLOR = new InvsColor();
	private static class InvsColor extends Color {
		private static final long serialVersionUID = -762022996250689188L;
		public InvsColor() {
			super(0, 0, 0, 0);
		}
	}
	
	// Parse functions allow you to supply flags to alter their behavior. This
	// is a list of them.
	
	/**
	 * Checks whether the given name is empty (null or zero-length). If it is,
	 * you'll get back a warning.
	 */
	protected static final int NAMEOPT_WARN_EMPTY = 1;
	
	//
	// Variables
	//
	
	private FDS6ParsingInfo d_parsingInfo;
	
	//
	// Constructors
	//
	
	public AFDS6Parser(FDS6ParsingInfo parsingInfo)
	{
		d_parsingInfo = parsingInfo;
	}
	
	//
	// IFDSRecordParser Interface
	//
	
	@Override
	public void process(Collection<FDSParseRecord> recordsToProcess,
						Collection<FDSParseRecord> additionalRecords)
		throws FDSRecordFormatException
	{
		boolean parsed;
		
		for (FDSParseRecord rec : recordsToProcess)
		{			
			
			// Format errors pass through unchanged, and any other exception is wrapped with the
			// failing record. Either way the loop stops at that record and done() is not run.
			try
			{
				parsed = process(rec);
			}
			catch (FDSRecordFormatException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				throw new FDSRecordFormatException(rec);
			}
			
			// Records the subclass did not consume go to additionalRecords in the order they were
			// processed.
			if (!parsed)
			{
				additionalRecords.add(rec);
			}
		}
		
		done();
	}
	
	/**
	 * Processes a single record. Returns false if the record should be added to
	 * the additional records.
	 */
	protected abstract boolean process(FDSParseRecord rec)
		throws FDSRecordFormatException;
	
	/**
	 * Called after processing records. In situations where you want to do something more
	 * intricate *after* processing records (as opposed to simply processing a record as
	 * it's received), use this method to do it.
	 */
	protected void done()
		throws FDSRecordFormatException
	{
	}
	
	@Override
	public void postProcess() throws FDSRecordFormatException {
		//noop by default
	}
	
	//
	// Accessors
	//

	public PyroMod getContainer() {
		return d_parsingInfo.getContainer();
	}

	public FDS6ParsingInfo getParsingInfo() {
		return d_parsingInfo;
	}

	protected FDSParseResult getResult() {
		return d_parsingInfo.getParseResult();
	}

	//
	// Name Helpers
	//
	
	/**
	 * Checks if the specified name for the given object type group exists.
	 * 
	 * @param type class sub-type to check against
	 * @param name name to check.
	 * @return true if name is used, otherwise false.
	 */
	public boolean isNameUsed(Class<?> type, String name)
	{
		NameGenerator ng = getNames(type);
		return ng.isRegistered(name);
	}
	
	/**
	 * Retrieves the name generator object for the given group of object types
	 */
	public NameGenerator getNames(Class<?> type)
	{
		return d_parsingInfo.getNames(type);
	}
	
	public String getValidName(FDSParseRecord rec, String idProp, Class<?> type) {
		String name = rec.getString(idProp);
		// Unlike parseName, a whitespace-only ID is replaced here. An existing ID is returned
		// without a clash check or alias.
		if (name == null || name.trim().isEmpty()) {
			name = getNames(type).generateName();
		}
		return name;
	}
	
	/**
	 * Checks whether given flag is set within mask.
	 */
	private static boolean test(int mask, int flag)
	{
		// True only when every bit of flag is set in mask. A flag of 0 always tests true.
		return (mask & flag) == flag;
	}
	
	/**
	 * Checks to see whether the given name is a valid (non-null, non-zero-length
	 * string). If it isn't then this function returns a newly generated name
	 * instead. If the supplied name is valid, then it's returned.
	 * <br><br>
	 * If the name isn't valid, a warning is created for whoever called this
	 * function to figure out. Depending on the flags, this warning might have
	 * a detailed explanation.
	 * 
	 * @param rec the record being parsed
	 * @param idPropName name of the ID property to read off of {@code rec}
	 * @param type type of object that has this ID
	 * @param flags optional flags. 
	 * @return a name (either given or auto-generated) that is valid for the given
	 * object type
	 */
	protected String parseName(FDSParseRecord rec, String idPropName, Class<?> type)
	{
		return parseName(rec, idPropName, type, 0);
	}
	
	protected String parseName(FDSParseRecord rec, String idPropName, Class<?> type, int nameOpts)
	{
		String name = rec.getString(idPropName);
		
		// The name is not trimmed here, so a whitespace-only ID is kept and passed to
		// generateValidName. The returned name is not registered here; flagObjectAdded does that.
		if (name == null || name.isEmpty())
		{
			String genName = getNames(type).generateName();
			
			if (test(nameOpts, NAMEOPT_WARN_EMPTY))
			{
				addWarning(rec, String.format(Intl.intl("%s missing ID."), rec.getType()), 
						   String.format(Intl.intl("Setting ID to %s."), genName));
			}
			
			return genName;
		}
		
		String validName = getNames(type).generateValidName(name);
		
		// A different result means the ID clashed, so the original ID is recorded as an alias of
		// the new one for this type.
		if (!validName.equals(name))
		{
			getParsingInfo().addAlias(type, name, validName);
			
			addWarning(rec, 
					String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(), name), 
					String.format(Intl.intl("Renaming to \"%s\". Conflicting references now point to \"%s\"."), validName, validName));
		}
		
		return validName;
	}
	
	/**
	 * Complements the parseName() method. Useful for those random times when you
	 * get the name for an object somewhere else and *then* you find out that it
	 * needs to be updated.
	 * 
	 * @requires the type of object being renamed is correct for the given
	 * INamed instance.
	 */
	public void autoRename(INamed o) {
		String name = o.getName();
		// The name generator is chosen by the runtime class, so that class must be the key under
		// which names of this object type are registered.
		String validName = getNames(o.getClass()).generateValidName(name);
		o.setName(validName);
	}
	
	//
	// Object Registration
	//
	
	/**
	 * Adds a single object to the parse result.
	 */
	public void flagObjectAdded(IPyroObject obj)
	{
		d_parsingInfo.getParseResult().extractedObjs.add(obj);
		
		if (obj instanceof INamed)
		{
			INamed namedObj = (INamed)obj;
			
			// Names are registered under the object's runtime class, the same key used by getNames
			// and autoRename.
			getParsingInfo().getNames(obj.getClass()).registerName(namedObj.getName());
		}
	}
	
	/**
	 * Adds multiple objects to the parse result.
	 */
	public void flagObjectsAdded(Collection<? extends IPyroObject> objs)
	{
		for (IPyroObject o : objs)
		{
			flagObjectAdded(o);
		}
	}
	
	/**
	 * Tells the container that EVAC is enabled, even though there are no
	 * useful objects to add to the parse result.
	 */
	public void flagEvac() {
		getContainer().setEvacEnabled(true);
	}
	
	//
	// Misc
	//
	
	/**
	 * Quickly adds a warning to the parse result.
	 */
	public void addWarning(FDSParseWarning warning)
	{
		d_parsingInfo.addWarning(warning);
	}
	
	/**
	 * Adds a warning with the given message and details for the record.
	 */
	public void addWarning(FDSParseRecord rec, String warning, String details)
	{
		d_parsingInfo.addWarning(new FDSParseWarning(rec, warning, details));
	}
	
	/**
	 * Returns quantity map for this parser's parsing info.
	 */
	public QuantityMap getQuantityMap() {
		return d_parsingInfo.getQuantityMap();
	}
	
	/**
	 * Attempts to parse an IQuantity instance w/ the given outputFlags. Returns
	 * null if there is an issue parsing the Quantity or if the quantity cannot 
	 * be used for the desired outputs. The warningDetail parameter is used as
	 * the detail of any warning added.
	 */
	public IQuantity parseQuantity(FDSParseRecord rec, String propForString,
			String propForType, String propForUnits, String propForMin,
			String propForMax, String propForScale, int outputFlags,
			String warningDetail, boolean emptyForbidden, boolean rethrow)
			throws FDSRecordFormatException {
		try {
			IQuantity result = getQuantityMap().parseQuantity(getParsingInfo(), rec, propForString,
					propForType, propForUnits, propForMin, propForMax,
					propForScale, emptyForbidden);
			
			// A null result from the map is returned without a warning. A non-null result that
			// cannot produce all outputFlags is dropped to null with a warning.
			if (result != null) {
				if (!QuantityUtil.canOutputAll(result.get(), outputFlags)) {
					// quantity cannot be used for the desired outputs - report warning
					String msg = String.format(Intl.intl("Quantity %s is invalid for output."), rec.getString(propForString));
					addWarning(rec, msg, warningDetail);
					result = null;
				}
			}
			
			return result;
		} catch (FDSRecordFormatException frfe) {
			// With rethrow false, a format error becomes a warning and a null return, so callers
			// must handle null in every case.
			if (rethrow) {
				throw frfe;
			} else {
				addWarning(rec, frfe.getError(), warningDetail);
				return null;
			}
		}
	}
	
	protected Color parseColor(FDSParseRecord rec, String propForRGB, String propForName,
								String propForAlpha, boolean required) {
		return parseColor(getParsingInfo(), rec, propForRGB, propForName, propForAlpha, required);
	}

	/**
	 * Parses a color. If a color cannot be found, returns null (if not required) or gray (required).
	 */
	protected static Color parseColor(FDSParsingInfo parsingInfo, FDSParseRecord rec, String propForRGB, String propForName,
										String propForAlpha, boolean required) {
		Color color = null;
		
		// An RGB property takes precedence over a color name when both are present. The elements
		// are cast to Double, so each must hold a plain number.
		if (propForRGB != null && rec.contains(propForRGB)) {
			FDSArray arr = rec.getArray(propForRGB, false);
			color = interpColor(parsingInfo, rec, (Double)arr.get(0), (Double)arr.get(1), (Double)arr.get(2));
		} else if (propForName != null && rec.contains(propForName)) {
			String colorName = (String)rec.get(propForName);
			
			// The shared constant is returned as it is, before the alpha step, so its alpha stays
			// 0.
			if (colorName.equals("INVISIBLE")) {
				return INVISIBLE_COLOR;
			}
			
			color = FDS6Colors.getColor(colorName);
			
			if (color == null) {
				String warning = String.format(Intl.intl("%s is not a valid FDS color name."), colorName);
				String deets = String.format(Intl.intl("Using default color."));
				parsingInfo.addWarning(rec, warning, deets);
			}
		}
		
		// An unknown color name arrives here with color null. Without required the result is null,
		// after the warning. With required the name is looked up again and the result ends as
		// gray.
		if (color == null) {
			if (required) {
				FDSArray arr = rec.getArray(propForRGB, true);
				
				if (arr != null) {
					color = interpColor(parsingInfo, rec, (Double)arr.get(0), (Double)arr.get(1), (Double)arr.get(2));
				} else {
					String colorName = (String)rec.get(propForName, true);
					
					if (colorName != null) {
						color = FDS6Colors.getColor(colorName);
					}
				}
			} else {
				return null;
			}
		}
		
		int alpha = 255;
		
		if (propForAlpha != null && rec.contains(propForAlpha)) {
			// Alpha is a fraction scaled and truncated to 0-255, so 0.5 gives 127. It applies to
			// every color returned below, but not to INVISIBLE_COLOR, which returns earlier.
			alpha = (int)(((Double)rec.get(propForAlpha)) * 255D);
		}
		
		if (color == null) {
			// fds seems to treat missing color as gray
			return new Color(128,128,128, alpha);
		} else {
			// don't create a dependant color like else where (is this fine?)
			return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
		}
	}
	
	/**
	 * If any component lies strictly between 0 and 1, all three are read as fractions, so (0.5, 1,
	 * 0) becomes about (128, 255, 0). Otherwise each component is truncated to an int, so (1, 0,
	 * 0) stays (1, 0, 0). In either path the java.awt.Color constructor throws
	 * IllegalArgumentException for an out-of-range component, such as (0.5, 200, 0).
	 */
	private static Color interpColor(FDSParsingInfo parsingInfo, FDSParseRecord rec, double r, double g, double b) {
		/*
		 * NOTE: This logic accounts for the "old""(<=FDS5) behaviour where colors where
		 * specified as proportions (as opposed to 0-255 integer values.) Later versions
		 * of FDS specify values the same we do. It might be better to replace this logic 
		 * with something that interprets R-G-B together so that the output color
		 * is always the same as what FDS would recognize it.
		 */
		if ((0.0 < r && r < 1.0) || (0.0 < g && g < 1.0) || (0.0 < b && b < 1.0)) {
			parsingInfo.addWarning(rec, Intl.intl("Old-style RGB value detected."), Intl.intl("Converted to new range [0...255]."));

			return new Color((float)r,(float)g,(float)b);
		} else {
			return new Color((int)r, (int)g, (int)b);
		}
	}
	
	/**
	 * Applies a mult from the current parse info, if no mult is found, the original src is returned
	 */
	protected <T extends IPyroGeomSrc> Pair<String, List<T>> applyMult(FDSParseRecord rec, String multId, T src) {
		String multIdVal = rec.getString(multId, false);
		
		// A MULT ID that matches no multiplier only warns. The object is then returned alone, as
		// when no MULT is given.
		if (multIdVal != null) {
			Multiplier mult = getParsingInfo().getMultiplier(multIdVal);
			
			if (mult != null) {
				return mult.applyTo(src);
			} else {
				String warning = String.format(Intl.intl("Could not find MULT record, \"%s\""), multIdVal);
				String deets = String.format(Intl.intl("Ignoring MULT and adding %s as defined."), rec.getType());
				addWarning(rec, warning, deets);
			}
		}
		
		// The name is empty for objects that are not INamed. Arrays.asList gives a fixed-size
		// list, so elements cannot be added to it.
		String name = "";
		if(src instanceof INamed) {
			name = ((INamed)src).getName();
		}
		return new Pair<String, List<T>>(name, Arrays.asList(src));
	}
	
	//
	// Static Info Getters
	//
	
	/**
	 * Creates a new AABoxGeom w/ the coordinates listed in the supplied record's XB prop.
	 * 
	 * @param rec record to parse from
	 * @param recName name of the desired record
	 * @param prop prop to use as XB
	 * @param required if true, then an FDSRecordFormatException will be thrown if no
	 * XB could be found. if false, then null is returned.
	 */
	protected static AABoxGeom parseXBGeom(FDSParseRecord rec, String recName, String prop, boolean required)
		throws FDSRecordFormatException
	{
		UnitPoint3D[] coords = parseXB(rec, recName, prop, required);
		
		if (coords == null)
		{
			return null; // NOTE: this will only be exectued if required=false
		}		
		else
		{
			return new AABoxGeom(coords[0].getPoint3dValue(Geometry.LU), coords[1].getPoint3dValue(Geometry.LU), 0);
		}
	}
	
	/**
	 * Returns the lower and upper corners (in that order) listed in the supplied
	 * record's XB prop (null if none found).
	 * 
	 * @param rec record to parse from
	 * @param recName name of the desired record
	 * @param prop prop to use as XB
	 * @param required if true, then an FDSRecordFormatException will be
	 * thrown if no XB could be found. If false, then null is returned.
	 */
	protected static UnitPoint3D[] parseXB(FDSParseRecord rec, String recName, String prop, boolean required)
		throws FDSRecordFormatException
	{
		FDSArray boxInfo = null;
		if(rec.contains(prop)) {
			boxInfo = rec.getArray(prop, true);
		}
		
		if (boxInfo == null)
		{
			if (required)
			{
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must specify geometry."), recName));
			}
			else
			{
				return null;
			}
		}
		
		// XB is read as x1, x2, y1, y2, z1, z2: even indices form the first corner and odd indices
		// the second. Values are not sorted, so the first corner is the lower one only if the
		// record lists it that way.
		UnitPoint3D min = new UnitPoint3D(
		     (UnitDouble)boxInfo.get(0),
			 (UnitDouble)boxInfo.get(2),
			 (UnitDouble)boxInfo.get(4));
		
		UnitPoint3D max = new UnitPoint3D(
		     (UnitDouble)boxInfo.get(1),
		     (UnitDouble)boxInfo.get(3),
		     (UnitDouble)boxInfo.get(5));
		
		return new UnitPoint3D[] {min, max};
	}
	
	/**
	 * Creates a new AABox w/ the coordinates listed in the supplied record's "XB"
	 * prop.
	 * 
	 * @param rec record to parse from
	 * @param recName name of the desired record
	 * @param prop prop to use as XB
	 * @param required if true, then an FDSRecordFormatException will be
	 * thrown if no XB could be found. If false, then null is returned.
	 */
	protected static UnitAABox parseAABox(FDSParseRecord rec, String recName, String prop, boolean required)
		throws FDSRecordFormatException
	{
		UnitPoint3D[] pts = parseXB(rec, recName, prop, required);
		
		if (pts == null) {
			return null; // only executed if required = false
		} else {
			return new UnitAABox(pts[0], pts[1]);
		}
	}
	
	protected static UnitLineSeg3D parseLineSeg3D(FDSParseRecord rec, String recName, String prop, boolean required) 
			throws FDSRecordFormatException {
		UnitPoint3D[] pts = parseXB(rec, recName, prop, required);
		
		if(pts == null) {
			return null; // only executted if required = false
		} else {
			return new UnitLineSeg3D(pts[0], pts[1]);
		}
	}

	/**
	 * Parses a location given the supplied prop name.
	 * 
	 * @param rec record to parse from
	 * @param recName name of the desired record
	 * @param prop prop to use as the location
	 * @param required if true, then an FDSRecordFormatException will be thrown if no
	 * Loc could be found. if false, then null is returned.
	 */
	protected static UnitPoint3D parseLoc(FDSParseRecord rec, String recName, String prop, boolean required)
		throws FDSRecordFormatException
	{
		// The array itself is always required here; required only governs the case where the
		// location is missing.
		return parseLoc(rec, recName, prop, true, required);
	}
	
	/**
	 * Parses a location from the desired prop name.
	 * 
	 * @param rec record to parse from
	 * @param recName name of the desired record
	 * @param prop prop to use as the location
	 * @param arrayRequired if true, then an FDSRecordFormatException will be thrown if
	 * the prop isn't specified
	 * @param locRequired if true, then an FDSRecordFormatException will be thrown if 
	 * Loc could not be found. If false, then null is returned.
	 */
	protected static UnitPoint3D parseLoc(FDSParseRecord rec, String recName, String prop, boolean arrayRequired, boolean locRequired)
		throws FDSRecordFormatException
	{
		// arrayRequired is passed through to getArray. A present array with any null coordinate
		// still counts as missing and is governed by locRequired.
		FDSArray locInfo = rec.getArray(prop, arrayRequired);
		
		if (locInfo == null ||
			locInfo.get(0) == null ||
			locInfo.get(1) == null ||
			locInfo.get(2) == null)
		{
			if (locRequired)
			{
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s is missing a location."), recName));
			}
			else
			{
				return null;
			}
		}
		
		return new UnitPoint3D( 
		   (UnitDouble)locInfo.get(0), 
		   (UnitDouble)locInfo.get(1),
		   (UnitDouble)locInfo.get(2));
	}
	
	protected static TexOrigin parseTexLoc(FDSParseRecord rec, Point3d localOrigin, String recName, String prop)
		throws FDSRecordFormatException 
	{
		// An absent location, or one equal to TexOrigin.DEF_LOC, gives the default world origin. A
		// point equal to localOrigin, compared in Geometry.LU, gives the default local origin.
		UnitPoint3D uPt = parseLoc(rec, recName, prop, false);
		
		if (uPt != null && !uPt.equals(TexOrigin.DEF_LOC)) {
			if (uPt.getPoint3dValue(Geometry.LU).equals(localOrigin)) {
				return TexOrigin.defaultLocal();
			} else {
				return new TexOrigin(uPt, false);
			}
		} else {
			return TexOrigin.defaultWorld();
		}
	}
	
	/**
	 * Returns the number of dimensions in which both the specified coordinates are equal.
	 */
	protected static int countDimensions(UnitPoint3D min, UnitPoint3D max) {
		// This counts the axes on which both corners match exactly, not extents. A box flat in z
		// gives 1, a single point gives 3, and a box with volume gives 0.
		int dim = 0;

		if (min.xu().equals(max.xu())) {
			++dim;
		}
		
		if (min.yu().equals(max.yu())) {
			++dim;
		}

		if (min.zu().equals(max.zu())) {
			++dim;
		}
		
		return dim;
	}
	
	//
	// Search methods.
	//

	/**
	 * Attempts to retrieve an object w/ the given type and name. Returns null if
	 * not found.
	 * @return requested object, null if it could not be found.
	 */
	protected <T extends IPyroObject> T findObject(Class<T> qualifier, String name) {
		// With mustExist false the inner call cannot throw, so the catch is unreachable and a null
		// record is acceptable.
		try {
			return findObject(null, qualifier, name, false);
		} catch (FDSRecordFormatException e) {
			assert (false); // should never happen as default output is null
			return null;
		}
	}
	
	/**
	 * Attempts to retrieve an object w/ the given type and name. If not found, 
	 * and mustExist is false then null is returned. If mustExist is true then 
	 * FDSRecordFormatException is thrown.
	 * @return requested object, null if it could not be found and mustExist is false.
	 * @throws FDSRecordFormatException thrown if qualifying object does not exist and mustExist is true.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends IPyroObject> T findObject(FDSParseRecord rec, Class<T> qualifier, String name, boolean mustExist) throws FDSRecordFormatException {
		IPyroObject obj = getParsingInfo().findObject(qualifier, name);
		
		if (obj == null && mustExist) {
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find %s."), name));
		}
		
		return (T) obj;
	}
	
	/**
	 * Just like the findObject() function, but finds replacement objects instead.
	 */
	protected <T extends IPyroObject> T findReplacementObject(Class<T> qualifier, String name) {
		return getParsingInfo().findReplacementObject(qualifier, name);
	}
	
	/**
	 * Checks whether or not the record has a valid name. If it does, then true
	 * is returned to the caller. If not, then the method adds a warning and
	 * returns false to the caller.
	 * 
	 * @param rec record to check
	 * @param name the record's name. This needs to be passed in since there isn't
	 * a clean way to extract it from a generic FDSParseRecord instance.
	 * @return true if name is valid
	 */
	protected boolean checkName(FDSParseRecord rec, String name)
	{
		if (name == null || name.trim().equals(""))
		{
			String warn = String.format(Intl.intl("%s has no ID."), rec.getType());
			String detail = String.format(Intl.intl("Adding %s to additional records section."), rec.getType());
			
			addWarning(rec, warn, detail);
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Finds out whether the specified object exists. Assumes that this object type is one
	 * that might be substituted by an equivalent object w/ the same identifier. Then
	 * determines whether there is another object w/ the same identifier existing in
	 * the model. If so, the differences between the two objects are noted and the
	 * corresponding status code is returned to the caller. 
	 * 
	 * @param rec record to use for warning messages
	 * @param namedObj object to check for pre-existing
	 * @param qualifier object identifier qualifier (i.e. class sub-type)
	 * @return status code describing the result
	 */
	protected <T extends INamed> int existsStatus(FDSParseRecord rec, T namedObj, Class<T> qualifier)
	{		
		// We only need to find *something* w/ the same name and then determine
		// whether it's equal or not to the object we're checking. If not, then
		// we generate an appropriate warning.
		
		if (!getNames(qualifier).isRegistered(namedObj.getName()))
		{
			return VALID;
		}
		
		if (findReplacementObject(qualifier, namedObj.getName()) == null)
		{
			// No user-specified replacements
			
			return VALID;
		}
		
		// Reached only when the name is registered and a replacement exists. An equal object means
		// the record repeats one already known. A different object sends the record to the
		// additional records with a warning.
		IPyroObject found = findObject(qualifier, namedObj.getName());
		
		if (found != null && found.equals(namedObj))
		{
			// Equal to the one that was found -- replace return code w/ IGNORE.
			
			return IGNORE;
		}
		
		// Found objects weren't equal -- add warning and return code w/ ADDITIONAL.
		
		String warning = String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(), namedObj.getName());
		String detail = String.format(Intl.intl("Adding to additional records section."), rec.getType());
		
		addWarning(rec, warning, detail);
		
		return ADDITIONAL_RECORD;
	}
	
	/**
	 * Converts the supplied parse code to the boolean value that the calling
	 * parse method should return.
	 * 
	 * @param code code to convert to a boolean value.
	 * @return true for IGNORE, false otherwise.
	 */
	protected boolean convertToReturn(int code)
	{
		// Only IGNORE maps to true. VALID, ADDITIONAL_RECORD and unknown codes all give false,
		// which process() treats as a record for the additional records.
		switch (code)
		{
			case IGNORE:
				return true;
				
			case ADDITIONAL_RECORD:
				return false;
			
			default: // VALID, or whatever else
				return false;
		}
	}
	
	protected TimeFunction parseTimeFunction(FDSParseRecord rec, String tauProp, String rampProp) {
		UnitDouble tau = null;
		if(tauProp != null) {
			// TAU is read as required, while the ramp name is optional.
			tau = rec.getUnitDouble(tauProp, true);
		}
		
		String rampName = null;
		if(rampProp != null) {
			rampName = rec.getString(rampProp, false);
		}
		
		return parseTimeFunction(rec, tau, rampName);
	}
	
	protected TimeFunction parseTimeFunction(FDSParseRecord rec, UnitDouble tau, String timeRampName) {
		TimeFunction timeFunc = null;
		if(timeRampName != null) {
			// A ramp that cannot be resolved only warns, and the TAU curve below is used instead.
			Ramp ramp = getParsingInfo().getRamp(timeRampName, RampInputs.TIME, 28, true);
			if(ramp == null) {
				String err = String.format(Intl.intl("Ramp %s could not be found."), timeRampName);
				String det = Intl.intl("Using the default ramp function.");
				
				addWarning(rec, err, det);
			} else {
				timeFunc = new TimeFunction.Custom(ramp);
			}
		}
		
		if(timeFunc == null) {
			// don't fail from invalid ramp; fallback to parsing TAU_XXXX properties
			timeFunc = parseTCurve(rec, tau);
		}
		
		assert (timeFunc != null);
		return timeFunc;
	}

	protected static TimeFunction parseTCurve(FDSParseRecord rec, String tauName) {
		return parseTCurve(rec, rec.getUnitDouble(tauName));
	}
	
	protected static TimeFunction parseTCurve(FDSParseRecord rec, UnitDouble tau) {
		if (tau != null) {
			// A negative TAU selects a t-squared curve with its magnitude, so TAU=-100 gives
			// TSquared(100). Zero or a positive TAU gives TanH.
			if (tau.getValueNoUnit() < 0) {
				return new TimeFunction.TSquared(tau.negate());
			} else {
				return new TimeFunction.TanH(tau);
			}
		}
		else {
			// assume the default func if nothing is specified
			return TimeFunction.newDefault();
		}
	}
	
	// gets ID from propName but uses fallbackName if it does not exist
	protected static String getInputID(FDSParseRecord rec, String propName, String fallbackName) {
		String id = rec.getString(propName);
		
		// Only a null ID falls back to fallbackName; an empty string is returned as it is.
		if(id != null) {
			return id;
		} else {
			return rec.getString(fallbackName);
		}
	}
	
	protected static void markSingleInputForRetrieval(FDSParseRecord rec, ISignalSink dst, PinConnParser pinConns, String propName, String fallbackName) {
		String id = getInputID(rec, propName, fallbackName);
		// When neither property yields an ID, nothing is marked.
		if(id != null) {
			pinConns.markInputForRetrieval(rec, dst.getInputPin(), Arrays.asList(id));
		}
	}
	
	protected VelocitySign parseVelocitySign(FDSParseRecord rec, Integer fdsValue) {
		// An absent value and 0 both give ALWAYS_POSITIVE. Values outside 0-3 warn and fall back
		// to the same sign.
		if(fdsValue == null) {
			return VelocitySign.ALWAYS_POSITIVE;
		}
		
		switch(fdsValue) {
		case 0: 
			return VelocitySign.ALWAYS_POSITIVE;
		case 1:
			return VelocitySign.MATCH_U;
		case 2:
			return VelocitySign.MATCH_V;
		case 3:
			return VelocitySign.MATCH_W;
			
		default:
			String err = String.format(Intl.intl("Unknown Velocity Index: %d"), fdsValue);
			String det = Intl.intl("Ignoring Velocity Index");
			
			addWarning(new FDSParseWarning(rec, err, det));
			
			return VelocitySign.ALWAYS_POSITIVE;
		}
	}
	

	//
	// Parsing of unsupported props
	//
	
	protected boolean parseCustomFDSProps(ICustomFDSPropsContainer obj, FDSParseRecord rec) {
		// The record is handled only when obj declares its type. Its props are merged with those
		// already stored for that type, so repeated records accumulate. The record is listed as
		// extracted, and true tells the caller it was consumed.
		if(obj.getCustomFDSTypes().contains(rec.getType())) {
			obj.setCustomFDSProps(
					rec.getType(), 
					CustomFDSProps.union(obj.getCustomFDSProps(rec.getType()), getCustomVals(rec)));
			
			getParsingInfo().getParseResult().extractedUnsupportedRecs.add(rec);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Pulls together the unsupported and unknown FDS values of rec.
	 */
	protected CustomFDSProps getCustomVals(FDSParseRecord rec) {
		Map<String, String> props = new LinkedHashMap<String, String>();
		
		FDSRenderProps renderProps = EltaBex.getApp().getFDSRenderProps();
		
		Map<String, String> unsupported = new HashMap<String, String>();
		getUnsupportedFields(rec.getType(), unsupported);
		
		for(Map.Entry<String, String> e : unsupported.entrySet()) {
			// Only fields marked UNSUPPORTED are kept. Fields absent from the record or from its
			// spec are skipped.
			if(!e.getValue().equals("UNSUPPORTED")) {
				continue;
			}
			
			Object val = rec.get(e.getKey());
			if(val == null) {
				continue;
			}
		
			FDSRecordSpec.Field f = rec.getSpec().fields.get(e.getKey());
			
			if(f == null) {
				continue;
			}
			
			collectCustomVal(props, f.render(renderProps, val));
		}
		
		// Unknown props are added last, so they overwrite a rendered field with the same key.
		for(FDSRecord.UnknownProp unknownProp : rec.getUnknownProps()) {
			props.put(unknownProp.key, unknownProp.renderVal());
		}

		return CustomFDSProps.get(props);
	}
	
	/**
	 * Parses the string as a FDS property (format- KEY=Value) and puts it into props.
	 * Does nothing if the string is unparseable
	 */
	protected void collectCustomVal(Map<String, String> props, String val) {
		// The string is split at the first '=', so "A=B=C" gives key "A" and value "B=C". Strings
		// with no '=', or with one at either end, are skipped, and neither part is trimmed.
		int eqIdx = val.indexOf('=');
		if(eqIdx == -1 || eqIdx == 0 || eqIdx == (val.length() - 1)) {
			return; // unparseable
		}
		
		String k = val.substring(0, eqIdx);
		String v = val.substring(eqIdx + 1);
		
		assert(!k.isEmpty() && !v.isEmpty());
		
		props.put(k, v);
	}
}
