package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.ModelComposite;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.util.Util;

/**
 * Base class for FDS object parsers.
 */
public abstract class AFDSObjParser extends AFDS6Parser
{
	// Composite map used to group obstructions into composites
	private Map<String, Object> d_compositesMap;
	
	// Used during name generation (we don't have a mechanism to tell if an obst
	// has a user-specified ID otherwise).
	private int d_nextObjNum;
	
	//
	// Constructors
	//
	
	public AFDSObjParser(FDS6ParsingInfo parsingInfo)
	{
		super(parsingInfo);
		
		d_nextObjNum = 1;
		// Insertion order is kept, so done() adds groups in the order their names were first seen.
		// Each value is either a single IPyroObject or a List of objects sharing one name.
		d_compositesMap = new LinkedHashMap<String, Object>();
	}
	
	//
	// Implementations
	//
	
	/**
	 * Generates some sort of text-friendly name from the given record. First, if
	 * an id is specified, it's what gets returned. If not, the comment attached to
	 * the record is examined. If that isn't there either, then the method generates
	 * a unique name using the given type name (format is <type name> + # + <num>)
	 */
	protected String generateName(FDSParseRecord rec, String propName, String typeName)
	{
		if (propName != null)
		{
			String id = rec.getString(propName);
			
			if (id != null && !id.isEmpty())
			{
				return id;
			}
		}
		
		String result = rec.getComment();
		
		if (result == null || result.equals(""))
		{
			// The counter is shared by every type this parser names and advances only when a name
			// is generated. An ID or comment does not use up a number, so generated names run
			// "#1", "#2" across types.
			int num = d_nextObjNum++;
			
			result = String.format(Intl.intl("%1$s #%2$d"), typeName, num);
		}
		
		return result;
	}

	/**
	 * Adds the given objects to the model. If more than one object is passed to the
	 * method, then they are grouped into a composite.
	 * 
	 * @param typeName single-word name for this type of object. If more than one object
	 * is added to the model, then this becomes the name of the corresponding composite.
	 * @param objs objects to add. If you're just adding one object to the model, then
	 * make sure the list contains just one object.
	 */
	protected void addObjects(String typeName, List<? extends IPyroObject> objs) {
		if(objs.isEmpty()) {
			return;
		}
		
		// Several objects are first wrapped in one composite named typeName; an empty list adds
		// nothing.
		if (objs.size() == 1) {
			addObject(objs.get(0));
		} else {
			ModelComposite composite = new ModelComposite(typeName);
			composite.addAll(objs);
			addObject(composite);
		}
	}
	
	protected void addObject(IPyroObject obj) {
		String name = Util.getName(obj);
		
		Object existingObjs = d_compositesMap.get(name);
		
		// A second object with the same name turns the single entry into a list, and later objects
		// are appended to it.
		if (existingObjs != null) {
			// We already have one.
			// Just add this new one to the list instead.
			
			if (existingObjs instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<IPyroObject> list = (List<IPyroObject>)existingObjs;
				list.add(obj);
			} else {
				List<IPyroObject> objs = new ArrayList<IPyroObject>();
				objs.add( (IPyroObject)existingObjs );
				objs.add(obj);
				d_compositesMap.put(name, objs);
			}
		} else {
			d_compositesMap.put(name, obj);
		}
	}
	
	@Override
	public void done() throws FDSRecordFormatException
	{
		// Dump composites to the model.
		
		ModelComposite obstructionsRoot = getContainer().getObstructions();
		
		// Objects reach the model only here, after all records are processed. A name used once
		// adds the object itself. A shared name adds a new composite holding the group, and only
		// that composite is flagged, not its members.
		for (Map.Entry<String, Object> entry : d_compositesMap.entrySet())
		{
			Object objs = entry.getValue();
			
			if (objs instanceof IPyroObject)
			{
				IPyroObject obj = (IPyroObject)objs;
				obstructionsRoot.add(obj);
				
				flagObjectAdded(obj);
			}
			else
			{
				assert(objs instanceof List<?>);
				
				@SuppressWarnings("unchecked")
				List<IPyroObject> fillObjs = (List<IPyroObject>)objs;
				
				ModelComposite newComposite = new ModelComposite(entry.getKey());
				newComposite.addAll(fillObjs);
				obstructionsRoot.add(newComposite);
				
				flagObjectAdded(newComposite);
			}
		}
	}
	
	//
	// Surf helpers
	//
	
	/**
	 * @return the default material
	 */
	protected Surface getDefaultMat() {
		return getContainer().getSimParams().getMisc().getSurfDefault();
	}
	
	/**
	 * Convenience method for extracting the surface retrieved by 
	 * findObject(Surface.class, *) and testing it using
	 * the given predicate. If the surface retrieved doesn't pass
	 * the predicate test, an exception is thrown.
	 * 
	 * @param rec record to parse
	 * @param surfName name of the surface
	 * @param pred predicate to test
	 * @return the surface, or the default surface if no name is given
	 * @throws FDSRecordFormatException if the surface does not exist or fails the predicate
	 */
	protected Surface getSurfaceSafe(FDSParseRecord rec, String surfName, Predicate<Surface> pred) 
			throws FDSRecordFormatException {
		// If no surface name provided, use the default surface.
		if (surfName == null) {
			// No name means the default surface, which is returned without the predicate test.
			return getDefaultMat();
		}
		
		Surface result = findObject(Surface.class, surfName);
		
		// We couldn't find the object w/ the given name -- assume that it's not
		// defined to the model.
		if (result == null) {
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("The SURF, %s, does not exist in the model."), surfName));
			
		}
		
		// The surface retrieved doesn't work
		if (!pred.test(result)) {
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("The SURF, %1$s, cannot be applied to the %2$s."), surfName, rec.getType()));
		}
		
		return result;
	}
	
	//
	// Object parsers
	//
	
	protected EvacProps parseEvac(FDSParseRecord rec, String propNameID, String propNameMeshID) 
			throws FDSRecordFormatException {
		// EVACUATION absent gives 0, false gives 1, true gives 2.
		int evacType = 0;
			
		Boolean po = rec.getBoolean("EVACUATION");
		if (po == null) {
			evacType = 0;
		}
		else {
			if (po) {
				evacType = 2;
			}
			else if (!po) {
				evacType = 1;
			}
		}

		Grid mesh = null;
		
		// A MESH_ID that names no mesh throws.
		if (rec.contains("MESH_ID")) {
			mesh = findObject(rec, Grid.class, rec.getString("MESH_ID"), true);
		}

		// With neither an evacuation flag nor a mesh, the shared DEFAULT instance is used.
		return (mesh == null && evacType == 0) ? EvacProps.DEFAULT : EvacProps.get(evacType, mesh);
	}
}
