package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.quantity.VelocitySign;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSParseWarning;
import eltabex.legacy_2012_1.io.fds.FDSParsingInfo;
import eltabex.legacy_2012_1.io.fds.FDSRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.FDSRecordSpec;
import eltabex.legacy_2012_1.io.fds.FDSRenderProps;
import eltabex.legacy_2012_1.io.fds.IFDSRecordParser;
import eltabex.legacy_2012_1.io.fds.v5.FDS5Colors;
import eltabex.legacy_2012_1.io.fds.v5.QuantityMap;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.GeomUtil;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitLineSeg3D;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * Superclass for FDS record parsers.
 *
 */
public abstract class AFDS5Parser implements IFDSRecordParser {
   /** Processing code to indicate that the record was processed as valid. */
   protected static final int VALID = 0;
   
   /** Processing code to indicate that the record is an exact copy of an existing object and should be ignored. */
   protected static final int IGNORE = 1;
   
   /** Processing code to indicate that the record was not processed and should be added to the additional records section. */
   protected static final int ADDITIONAL_RECORD = 2;
   
   /** Color constant to indicate that something should be made invisible */
   protected static final Color INVISIBLE_COLOR = new InvsColor();
   
   /** Parsing information */
   private FDS5ParsingInfo d_parsingInfo;
   
   /**
    * Constructor.
    * @param info Parsing information
    */
   public AFDS5Parser(FDS5ParsingInfo info) {
      d_parsingInfo = info;
   }

   /**
    * Each record is offered to process(rec). Records for which it returns false are collected into
    * out. A thrown exception stops the loop, so the remaining records are skipped and done() never
    * runs for this batch.
    */
   public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> out) throws FDSRecordFormatException {
      for (FDSParseRecord rec : recs) {
         boolean added = true;
         try {
            added = process(rec);
         } catch (FDSRecordFormatException ex) {
            // Format exceptions are rethrown unchanged so their specific message survives. Any
            // other failure, such as a ClassCastException from a field of an unexpected type,
            // becomes a generic error tied to rec.
            throw ex;
         } catch (Exception ex) {
            ex.printStackTrace();
            throw new FDSRecordFormatException(rec);
         }
         if (!added)
            out.add(rec);
      }
      
      done();
   }
   
   /**
    * Returns true when the record was consumed or ignored, and false when it should be passed back
    * through out.
    */
   protected abstract boolean process(FDSParseRecord rec) throws FDSRecordFormatException;
   
   /**
    * Runs once after every record of a batch has been processed without an exception.
    */
   protected void done() throws FDSRecordFormatException {}
   
   public void postProcess() throws FDSRecordFormatException {}
   
   
   /** 
    * Gets the model that the parser is working with.
    * @return handle to the container
    */
   public PyroMod getContainer() {
      return d_parsingInfo.getContainer();
   }
   
   /** 
    * Gets the parsing info for the parser manager.
    * @return The parsing info for the parser manager.
    */
   public FDS5ParsingInfo getParsingInfo() {
      return d_parsingInfo;
   }
   
   /* ----------------- */
   /*  System Changes   */
   /* ----------------- */
   
   public void flagObjectAdded(IPyroObject obj) {
      d_parsingInfo.getParseResult().extractedObjs.add(obj);
   }
   
   public void flagObjectsAdded(Collection<? extends IPyroObject> objs) {
      for (IPyroObject obj : objs)
         flagObjectAdded(obj);
   }
   
   public void unflagObjectAdded(IPyroObject obj) {
      d_parsingInfo.getParseResult().extractedObjs.remove(obj);
   }
   
   public void flagEvac() {
      getContainer().setEvacEnabled(true);
   }
   
   /* ----------------- */
   /*     Warnings      */
   /* ----------------- */
   
   public void addWarning(FDSParseWarning warn) {
      d_parsingInfo.addWarning(warn);
   }
   
   public void addWarning(FDSParseRecord rec,  String summary, String msg) {
      d_parsingInfo.addWarning(new FDSParseWarning(rec, summary, msg));
   }
   
   
   /* ----------------- */
   /*    Quantities     */
   /* ----------------- */
   
   public QuantityMap getQuantityMap() {
      return d_parsingInfo.getQuantityMap();
   }
   
   /**
    * Tries to parse a quantity.
    * If the quantity cannot be fully recognized and postExHandler is set, the exception is rethrown.
    * If the quantity cannot be fully recognized and postExHandler is not set, a warning is added and null is returned.
    * @param rec Record containing quantity info
    * @param quantNameKey Field that identifies the quantity name
    * @param quantityKey Field that identifies the quantity type
    * @param tperKey Field that identifies the integration type
    * @param extraTypeKey Extra field used to further identify the quantity type
    * @param srcKey Field that identifies the quantity type's source
    * @param inpKey Field that identifies the quantity inputs
    * @param quantityOutput One of the field values defined by {@link QuantityUtil} that identifies which quantity restrictions to check.
    * @param ex Resolution message for the warning if the quantity is invalid (optional)
    * @param possiblyNull If parameters are dealt with, but a valid quantity cannot be found, return null or throw an exception
    * @param postExHandler Whether to rethrow the exception for an unrecognizable quantity instead of adding a warning
    * @return The quantity if found; otherwise null
    * @throws FDSRecordFormatException If postExHandler is set and a valid quantity cannot be found.
    */
   public IQuantity parseQuantity(FDSParseRecord rec, String quantNameKey, String quantityKey, String tperKey, String extraTypeKey, String srcKey, String inpKey, int quantityOutput, String ex, boolean possiblyNull, boolean postExHandler) throws FDSRecordFormatException {
      // Three outcomes are possible: the quantity, null with a warning, or a rethrown format
      // exception (only when postExHandler is set).
      try {
         // Parse the quantity
         IQuantity res = getQuantityMap().parseQuantity(getParsingInfo(), rec, quantNameKey, quantityKey, tperKey, extraTypeKey, srcKey, inpKey, possiblyNull);
         
         // If no quantity was found, return null
         if (res == null)
            return null;
         
         // Otherwise check the quantity against the desired restrictions
         if (!QuantityUtil.canOutputAll(res.get(), quantityOutput)) {
            String summary = String.format(Intl.intl("Quantity %s is invalid for output."), rec.getString(quantNameKey));
            addWarning(rec, summary, ex);
            
            // A parsed quantity that fails the output check always becomes a warning plus null,
            // even when postExHandler is set. Only format exceptions are rethrown.
            res = null;
         }
         
         // Done
         return res;
         
      } catch (FDSRecordFormatException fmtEx) {
         // When not rethrowing, the exception's specific error becomes the warning summary and ex
         // becomes the resolution text.
         if (postExHandler)
            throw fmtEx;
         else
            addWarning(rec, fmtEx.getError(), ex);
      }
      
      return null;
   }
   
   /**
    * Parses a color from an FDS record field.
    * @param rec Input record
    * @param rgbField Field containing the RGB value
    * @param nameField Field containing the color name
    * @param alphaField Field containing the alpha value (optional)
    * @param searchParents Whether to search parent records if the record itself specifies no valid color
    * @return Parsed color; null if no color was found and parents are not searched
    */
   protected Color parseColor(FDSParseRecord rec, String rgbField, String nameField, String alphaField, boolean searchParents) {
      return parseColor(getParsingInfo(), rec, rgbField, nameField, alphaField, searchParents);
   }
   
   /**
    * Parses a color from an FDS record field.
    * @param info Parsing information
    * @param rec Input record
    * @param rgbField Field containing the RGB value
    * @param nameField Field containing the color name
    * @param alphaField Field containing the alpha value (optional)
    * @param searchParents Whether to search parent records if the record itself specifies no valid color
    * @return Parsed color; null if no color was found and parents are not searched
    */
   protected static Color parseColor(FDSParsingInfo info, FDSParseRecord rec, String rgbField, String nameField, String alphaField, boolean searchParents) {
      // Retrieve the color
      Color col = null;
      // If the record itself has both fields, RGB wins over the name. The array needs Double
      // elements at indices 0 to 2; anything else throws, and process() reports that as a record
      // error.
      if (rgbField != null && rec.contains(rgbField)) {
         FDSArray rgb = rec.getArray(rgbField, false);
         col = interpColor(info, rec, (Double) rgb.get(0), (Double) rgb.get(1), (Double) rgb.get(2));
      }
      else if (nameField != null && rec.contains(nameField)) {
         String colName = (String) rec.get(nameField);
         // This returns at once, so the alpha field and parent search are skipped. Color.equals
         // compares only the packed ARGB value, so any other fully transparent black equals
         // INVISIBLE_COLOR; only == tells them apart.
         if (colName.equals("INVISIBLE"))
            return INVISIBLE_COLOR; 
         col = FDS5Colors.getColor(colName);
         // An unknown name leaves col null. The code then falls through to the parent search or,
         // when parents are not searched, returns null.
         if (col == null) {
            String warnMsg = String.format(Intl.intl("%s is not a valid FDS color name."), colName);
            String resMsg = String.format(Intl.intl("Using default color."));
            info.addWarning(rec, warnMsg, resMsg);
         }
      }
      
      if (col == null) {
         // Parent values follow the same order, RGB first and then name. An unknown inherited name
         // leaves col null without a warning and ends in the gray default.
         if (searchParents) {
            FDSArray rgb = rec.getArray(rgbField, true);
            if (rgb != null)
               col = interpColor(info, rec, (Double) rgb.get(0), (Double) rgb.get(1), (Double) rgb.get(2));
            else {
               String name = (String) rec.get(nameField, true);
               if (name != null)
                  col = FDS5Colors.getColor(name);
            }
         }
         else
            return null;
      }
      
      // Retrieve the alpha value
      int alpha = 255;
      // The alpha field is a fraction scaled and truncated to 0..255, e.g. 0.5 gives 127. A value
      // outside 0..1 gives an alpha that the Color constructor rejects with
      // IllegalArgumentException.
      if (alphaField != null && rec.contains(alphaField))
         alpha = (int)((Double) rec.get(alphaField) * 255.0);
      
      // Construct the color
      if (col == null)
         return new Color(128, 128, 128, alpha);
      return new Color(col.getRed(), col.getGreen(), col.getBlue(), alpha);
   }
   
   /**
    * Interpolates a FDS-style RGB value and constructs an appropriate color.
    * @param info The FDS parser manager instance
    * @param rec Current FDS record
    * @param r Red amount
    * @param g Green amount
    * @param b Blue amount
    * @return Constructed color
    */
   private static Color interpColor(FDSParsingInfo info, FDSParseRecord rec, double r, double g, double b) {
      // A component strictly between 0 and 1 marks the old fractional style, e.g. (0.5, 0, 1)
      // gives (128, 0, 255). Values of exactly 0 or 1 alone read as the 0..255 range, so (1, 0, 0)
      // stays (1, 0, 0).
      boolean interp = (0 < r && r < 1) || (0 < g && g < 1) || (0 < b && b < 1);
      if (interp) {
         info.addWarning(rec, Intl.intl("Old-style RGB value detected."), Intl.intl("Converted to new range [0...255]."));
         // In the float path every component must be within 0..1. A mixed value like (0.5, 200, 0)
         // throws IllegalArgumentException.
         return new Color((float)r, (float)g, (float)b);
      }
      // Fractional values above 1 are truncated, e.g. 100.7 gives 100.
      return new Color((int)r, (int)g, (int)b);
   }
   
   /**
    * Applies a multiplier to a geometry source object.
    * <b>Note:</b>  In the event that the multiplier was invalid, this method returns a singleton list
    * containing the base object.
    * @param rec FDS parsed record
    * @param multKey Key to reference the multiplier
    * @param base The base object
    * @return Name and the copies of the base object
    */
   protected <T extends IPyroGeomSrc> Pair<String,List<T>> applyMult(FDSParseRecord rec, String multKey, T base) {
      // With no MULT key, or an unknown MULT, the result is a one-element list holding base
      // itself. Only the unknown case warns.
      String multName = rec.getString(multKey, false);
      if (multName != null) {
         Multiplier mult = getParsingInfo().getMultiplier(multName);
         if (mult != null) 
            return mult.applyTo(base);
         else {
            String summary = String.format(Intl.intl("Could not find MULT record, \"%s\""), multName);
            String det = String.format(Intl.intl("Ignoring MULT and adding %s as defined."), rec.getType());
            addWarning(rec, summary, det);
         }
      }
      
      String baseName = base instanceof INamed ? ((INamed)base).getName() : "";
      // Arrays.asList gives a fixed-size list, so callers cannot add or remove elements. The name
      // is empty when base is not INamed.
      return new Pair<>(baseName, Arrays.asList(base));
   }
   
   /**
    * Parses a box geometry component.
    * @param rec Current FDS record
    * @param recName Name of the record that the debug string contains 
    * @param rectKey Field name for the component rectangle
    * @param required If the rect is unspecified, throws an exception if this is true, and returns null otherwise
    * @return handle to the box geometry, or null if unspecified
    * @throws FDSRecordFormatException If the rect is unspecified and an exception should be thrown.
    */
   protected static AABoxGeom parseXBGeom(FDSParseRecord rec, String recName, String rectKey, boolean required) throws FDSRecordFormatException {
      UnitPoint3D[] rect = parseXB(rec, recName, rectKey, required);
      if (rect == null)
         return null;
      return new AABoxGeom(rect[0].getPoint3dValue(Geometry.LU), rect[1].getPoint3dValue(Geometry.LU), 0);
   }
   
   /**
    * Parses a rectangle.
    * @param rec Current FDS record
    * @param recName Name of the record that the debug string contains 
    * @param rectKey Field name for the component rectangle
    * @param required If the rect is unspecified, throws an exception if this is true, and returns null otherwise
    * @return pair containing the two corners of the rectangle (null if unspecified)
    * @throws FDSRecordFormatException If the rect is unspecified and an exception should be thrown.
    */
   protected static UnitPoint3D[] parseXB(FDSParseRecord rec, String recName, String rectKey, boolean required) throws FDSRecordFormatException {
      FDSArray a = null;
      // When the key is absent, the record is not consulted further and a stays null.
      if (rec.contains(rectKey))
         a = rec.getArray(rectKey, true);
      if (a == null) {
         if (required)
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must specify geometry."), recName));
         else
            return null;
      }
      
      // Even indices form one corner and odd indices the other. For example, XB 1,3,0,2,5,6 gives
      // (1,0,5) and (3,2,6).
      UnitPoint3D a1 = new UnitPoint3D((UnitDouble)a.get(0), (UnitDouble)a.get(2), (UnitDouble)a.get(4));
      UnitPoint3D a2 = new UnitPoint3D((UnitDouble)a.get(1), (UnitDouble)a.get(3), (UnitDouble)a.get(5));
      return GeomUtil.rectify(a1, a2);
   }
   
   /**
    * Parses a box geometry component.
    * @param rec Current FDS record
    * @param recName Name of the record that the debug string contains 
    * @param rectKey Field name for the component rectangle
    * @param required If the rect is unspecified, throws an exception if this is true, and returns null otherwise
    * @return handle to the box, or null if unspecified
    * @throws FDSRecordFormatException If the rect is unspecified and an exception should be thrown.
    */
   protected static UnitAABox parseAABox(FDSParseRecord rec, String recName, String rectKey, boolean required) throws FDSRecordFormatException {
      UnitPoint3D[] rect = parseXB(rec, recName, rectKey, required);
      if (rect == null)
         return null;
      return new UnitAABox(rect[0], rect[1]);
   }
   
   /**
    * Parses a line segment geometry component.
    * @param rec Current FDS record
    * @param recName Name of the record that the debug string contains 
    * @param rectKey Field name for the component rectangle
    * @param required If the rect is unspecified, throws an exception if this is true, and returns null otherwise
    * @return handle to the line segment, or null if unspecified
    * @throws FDSRecordFormatException If the rect is unspecified and an exception should be thrown.
    */
   protected static UnitLineSeg3D parseLineSeg3D(FDSParseRecord rec, String recName, String rectKey, boolean required) throws FDSRecordFormatException {
      UnitPoint3D[] rect = parseXB(rec, recName, rectKey, required);
      if (rect == null)
         return null;
      return new UnitLineSeg3D(rect[0], rect[1]);
   }
   
   /**
    * Helper method:  Parses a location from a record.
    * @param rec Record containing the location data
    * @param debugStr Name of the record that the debug string contains 
    * @param loc Field containing the location data
    * @param throwOnErr Whether or not to throw an exception on error
    * @throws FDSRecordFormatException If the location is incomplete and the exception handling boolean is set.
    */
   protected static UnitPoint3D parseLoc(FDSParseRecord rec, String debugStr, String loc, boolean throwOnErr) throws FDSRecordFormatException {
      // Uses true as the second getArray argument.
      return parseLoc(rec, debugStr, loc, true, throwOnErr);
   }
   
   /**
    * Helper method:  Parses a location from a record.
    * @param rec Record containing the location data
    * @param debugStr Name of the record that the debug string contains 
    * @param loc Field containing the location data
    * @param possiblyNull Second argument passed to {@link FDSRecord#getArray(String, boolean)}
    * @param throwOnError Whether or not to throw an exception on error
    * @throws FDSRecordFormatException If the location is incomplete and the exception handling boolean is set. 
    */
   protected static UnitPoint3D parseLoc(FDSParseRecord rec, String debugStr, String loc, boolean possiblyNull, boolean throwOnError) throws FDSRecordFormatException {
      FDSArray xyz = rec.getArray(loc, possiblyNull);
      // Missing any of the three coordinates counts as incomplete. The first else pairs with the
      // inner if and the second with the outer, so add braces before editing.
      if (xyz == null || xyz.get(0) == null || xyz.get(1) == null || xyz.get(2) == null)
         if (throwOnError)
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s is missing a location."), debugStr));
         else
            return null;
      else
         return new UnitPoint3D(
            (UnitDouble)xyz.get(0),
            (UnitDouble)xyz.get(1),
            (UnitDouble)xyz.get(2));
   }
   
   /**
    * Helper method:  Parses a texture origin with a location property.
    * @param rec Record containing the location data
    * @param base Base mesh's bounding box minimum (check the case of a point)
    * @param recName Name of the record being processed
    * @param loc Field containing the location data
    * @throws FDSRecordFormatException If the location is incomplete and the exception handling boolean is set. 
    */
   protected static TexOrigin parseTexLoc(FDSParseRecord rec, Point3d base, String recName, String loc) throws FDSRecordFormatException {
      // A missing location never throws here; it yields the default world origin.
      UnitPoint3D texLoc = parseLoc(rec, recName, loc, false);
      if (texLoc == null || texLoc.equals(TexOrigin.DEF_LOC))
         return TexOrigin.defaultWorld();
      Point3d texOrg = texLoc.getPoint3dValue(Geometry.LU);
      // A texture origin equal to the base minimum corner collapses to the default local origin.
      if (texOrg.equals(base))
         return TexOrigin.defaultLocal();
      return new TexOrigin(texLoc, false);
   }
   
   /**
    * Counts the number of dimensions that the given vectors lie on the same plane for. 
    * @param a First vector
    * @param b Second vector
    * @return Number of coordinates in which the two vectors are equal
    */
   protected static int countDimensions(UnitPoint3D a, UnitPoint3D b) {
      // Returns 0 to 3. For example, (0,0,0) and (1,0,2) share only y, giving 1.
      int count = 0;
      if (a.xu().equals(b.xu()))
         ++count;
      if (a.yu().equals(b.yu()))
         ++count;
      if (a.zu().equals(b.zu()))
         ++count;
      return count;
   }
   
   
   /**
    * Finds an object that the FDS parse result has on file.
    * @param type Type of the object
    * @param name ID of the object
    * @return The object if it can be found; otherwise null
    */
   protected <T extends IPyroObject> T findObject(Class<T> type, String name) {
      try {
         return findObject(null, type, name, false);
      } catch (FDSRecordFormatException ex) {
         // required is false, so the called method cannot throw here.
         assert false;
         return null;
      }
   }
   
   /**
    * Finds an object that the parse result has on file.
    * @param rec Offending record
    * @param type Type of the object
    * @param name ID of the object
    * @param required Whether or not not finding the object should throw an exception
    * @return The object if it can be found; otherwise null
    * @throws FDSRecordFormatException If required is enabled and there is no object with the given name
    */
   protected <T extends IPyroObject> T findObject(FDSParseRecord rec, Class<T> type, String name, boolean required) throws FDSRecordFormatException {
      // Try to find the object
      T res = getParsingInfo().findObject(type, name);
      
      // If the object wasn't found, and it is required, throw an exception
      if (res == null && required)
         throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find %s."), name));
      
      // Otherwise, return the object
      return res;
   }
   
   /**
    * Finds a replacement candidate for a record that no longer exists.
    * @param type Type of the object
    * @param name ID of the object
    * @return the replacement object, or null if none could be found.
    */
   protected <T extends IPyroObject> T findReplacementObject(Class<T> type, String name) {
      return getParsingInfo().findReplacementObject(type, name);
   }
   
   /**
    * Handles a record based on its set name.
    * @param rec Current record
    * @param name Name of the record
    * @return Whether or not to keep going with the processing
    */
   protected boolean checkName(FDSParseRecord rec, String name) {
      // A whitespace-only ID counts as missing, and the record goes back to the additional
      // records.
      if (name == null || name.trim().equals("")) {
         String summary = String.format(Intl.intl("%s has no ID."), rec.getType());
         String res = String.format(Intl.intl("Adding %s to additional records section."), rec.getType());
         addWarning(rec, summary, res);
         return false;
      }
      return true;
   }
   
   /**
    * Resolves handling a record if a like-named record already exists.
    * @param rec Current record
    * @param cmp Object to compare against possibly existing record
    * @param clazz Type of the object
    * @return handling result
    */
   protected <T extends INamed> int existsStatus(FDSParseRecord rec, T cmp, Class<T> clazz) {
      // If there was no replacement object for the data found, everything is fine
      if (findReplacementObject(clazz, cmp.getName()) == null)
         return VALID;
      
      // If an exact copy was found, ignore the record
      IPyroObject found = findObject(clazz, cmp.getName());
      // The exact-name lookup is reached only after a replacement candidate exists. A candidate
      // without an equal object under the exact name ends as ADDITIONAL_RECORD.
      if (found != null && found.equals(cmp))
         return IGNORE;
      
      // In any other case, flag the record for moving into the additional records section
      String summary = String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(), cmp.getName());
      String res = String.format(Intl.intl("Adding to additional records section."), rec.getType());
      addWarning(rec, summary, res);
      return ADDITIONAL_RECORD;
   }
   
   /**
    * Converts the result of a handle record on existance query to a boolean to indicate record processed.
    * @param res Result to convert
    * @return Whether or not to keep going with the processing
    */
   protected boolean convertToReturn(int res) {
      // Only IGNORE yields true. VALID yields false, the same as ADDITIONAL_RECORD, and unknown
      // codes also yield false.
      switch(res) {
         case IGNORE:
            return true;
         case ADDITIONAL_RECORD:
            return false;
         case VALID:
            return false;
      }
      return false;
   }
   
   /**
    * Parses a time function (looking for a {@link Ramp custom ramp}).
    * @param rec Current record
    * @param tCurveKey Key for factor and inflection point if using the tanh functions
    * @param curveKey Key for a {@link Ramp}
    * @return Parsed ramp
    */
   protected TimeFunction parseTimeFunction(FDSParseRecord rec, String tCurveKey, String curveKey) {
      // The tanh value is read with true as the second argument and the ramp ID with false; a null
      // key skips its lookup.
      return parseTimeFunction(rec,
         tCurveKey != null ? rec.getUnitDouble(tCurveKey, true) : null,
         curveKey != null ? rec.getString(curveKey, false) : null);
   }
   
   /**
    * Parses a time function (looking for a {@link Ramp custom ramp}).
    * @param rec Current record
    * @param tCurve Factor and inflection point if using the tanh functions (used if no ramp is found)
    * @param ramp ID of a {@link Ramp}
    * @return Parsed ramp
    */
   protected TimeFunction parseTimeFunction(FDSParseRecord rec, UnitDouble tCurve, String ramp) {
      TimeFunction res = null;
      
      // If a ramp is supposed to be used, try to find it
      if (ramp != null) {
         // A missing ramp only warns. res stays null, and the tanh or default function below is
         // used instead.
         Ramp customRamp = getParsingInfo().getRamp(ramp, RampInputs.TIME, 28, true);
         if (customRamp == null) {
            String summary = String.format(Intl.intl("Ramp %s could not be found."), ramp);
            String res2 = Intl.intl("Using the default ramp function.");
            addWarning(rec, summary, res2);
         }
         else
            res = new TimeFunction.Custom(customRamp);
      }
      
      // If there was no other time function specified, try to parse a default time function
      if (res == null) 
         res = parseTCurve(rec, tCurve);
      
      // If a time function was found, return it
      assert res != null;
      // Never null here, since parseTCurve(rec, UnitDouble) returns a function on every path.
      return res;
   }
   
   /**
    * Parses a time function using the FDS T factor.
    * A negative factor produces a t-squared time function.
    * @param rec Current record
    * @param tCurveKey Key for factor and inflection point
    * @return Parsed time function
    */
   protected static TimeFunction parseTCurve( FDSParseRecord rec, String tCurveKey) {
      // In the UnitDouble overload, a null value gives the default function. A negative value
      // gives t-squared with the sign removed, e.g. -300 gives TSquared(300), and 0 gives TanH(0).
      return parseTCurve(rec, rec.getUnitDouble(tCurveKey));
   }
   
   /**
    * Parses a time function using the FDS T factor.
    * If the factor is negative, a t-squared time function is returned.
    * @param rec Current record
    * @param d Inflection point and factor for shape
    * @return Parsed time function
    */
   protected static TimeFunction parseTCurve(FDSParseRecord rec, UnitDouble d) {
      // If there was no time function specified, return the default
      if (d == null)
         return TimeFunction.newDefault();
      
      // If the value is negative, return a t-squared function
      if (d.getValueNoUnit() < 0)
         return new TimeFunction.TSquared(d.negate());
      
      // Otherwise, return the default tanh
      else
         return new TimeFunction.TanH(d);
   }
   
   /**
    * Gets the signaling ID for an input.
    * @param rec Input record
    * @param multi Key for multi-input signal
    * @param single Key for single input signal
    * @return Signal ID for the input
    */
   protected static String getInputID(FDSParseRecord rec, String multi, String single) {
      // The multi-input key takes precedence; the single key is read only when it yields null.
      String inp = rec.getString(multi);
      if (inp != null)
         return inp;
      return rec.getString(single);
   }

   /**
    * Retrieves a single input for something that takes a signaling ID on input.
    * <b>Note:</b>  This method adds the retrieval to the parser's pending
    * connections, and does <b>not</b> actually parse any inputs right now.
    * @param rec Input record
    * @param sink Signal sink whose input pin the connection is created to
    * @param parser Parser that collects the pending connections
    * @param inpSigID Field name for the input signaling ID
    * @param oldInput "NAME" input data from old FDS5 versions
    */
   protected static void markSingleInputForRetrieval(FDSParseRecord rec, ISignalSink sink, PinConnParser parser, String inpSigID, String oldInput) {
      String inpID = getInputID(rec, inpSigID, oldInput);
      // Nothing is resolved now. The ID is queued on parser as a one-element list, and an absent
      // ID queues nothing.
      if (inpID != null)
         parser.markInputForRetrieval(rec, sink.getInputPin(), Arrays.asList(inpID));
   }
   
   /**
    * Gets the velocity sign enum for a number.
    * @param rec Input record 
    * @param veloSign Number indicating the enum value
    * @return Velocity sign enum constant
    */
   protected VelocitySign parseVelocitySign(FDSParseRecord rec, Integer veloSign) {
      // null and 0 both mean always positive. Indices outside 0..3 warn and fall back to the same
      // value.
      if (veloSign == null)
         return VelocitySign.ALWAYS_POSITIVE;
      
      // Retrieve the sign setting
      switch (veloSign) {
         case 0:
            return VelocitySign.ALWAYS_POSITIVE;
         case 1:
            return VelocitySign.MATCH_U;
         case 2:
            return VelocitySign.MATCH_V;
         case 3:
            return VelocitySign.MATCH_W;
         default:
            String summary = String.format(Intl.intl("Unknown Velocity Index: %d"), veloSign);
            String res = Intl.intl("Ignoring Velocity Index");
            addWarning(new FDSParseWarning(rec, summary, res));
            return VelocitySign.ALWAYS_POSITIVE;
      }
   }
   
   
   /* ---------------------------- */
   /*  Unknown/Unsupported Props   */
   /* ---------------------------- */
   
   /**
    * Constructs custom properties from an FDS record.
    * @param rec Input record
    * @return Custom properties holding the unsupported and unknown values of the record
    */
   protected CustomFDSProps getCustomVals(FDSParseRecord rec) {
      // Render every prop that is specified and in the unsupported list
      Map<String, String> out = new LinkedHashMap<>();
      FDSRenderProps renderer = new FDSRenderProps();
      // A HashSet has no defined order, so unsupported props enter the LinkedHashMap in arbitrary
      // order.
      Set<String> props = new HashSet<>();
      getUnsupportedFields(rec.getType(), props);
      for (String key : props) {
         // Get the value from the record
         Object val = rec.get(key);
         if (val == null)
            continue;
         
         // Render the value with its field
         FDSRecordSpec.Field fld = rec.getSpec().fields.get(key);
         // Keys without a field in the record's spec are skipped silently.
         if (fld == null)
            continue;
         collectCustomVal(out, fld.render(renderer, val));
      }
      
      // Collect any unknown properties that were specified in the record
      for (FDSRecord.UnknownProp prop : rec.getUnknownProps())
         out.put(prop.key, prop.renderVal());
      
      
      // Construct a custom property holder
      return new CustomFDSProps(out);
   }
   
   /**
    * Collects a custom variable, and adds it to output if it is valid.
    * @param out Output map
    * @param rendered Next rendered property
    */
   private void collectCustomVal(Map<String,String> out, String rendered) {
      // See if there is something we can add
      int col = rendered.indexOf('=');
      // The render is dropped when it has no '=' or when its key or value is empty. Splitting
      // happens at the first '=', so "A=B=C" gives key A and value "B=C".
      if (col == -1 || col == 0 || col == rendered.length()-1)
         return;
      
      // Create the custom val
      String key = rendered.substring(0, col);
      String val = rendered.substring(col+1);
      assert !key.isEmpty() && !val.isEmpty();
      out.put(key, val);
   }
   
   
   
   
   /* --------------- */
   /*     InvsColor   */
   /* --------------- */
   
   /**
    * A special color class used to indicate an invisible setting.
    * It allows for upstream methods to compare a parsed color against one indicating invisibility.
    *
    */
   private static class InvsColor extends Color {
      private static final long serialVersionUID = 3863372250254443480L;
      
      /**
       * Constructor.
       */
      public InvsColor() {
         // Fully transparent black: all four components are 0.
         super(0, 0, 0, 0);
      }
   }
}
