/*
 * JUnit round-trip test for FDS files: each test parses a bundled resource into a PyroMod, renders
 * that model to a temporary FDS file, parses it again and compares the two Serialized lock
 * objects. The comparison walks the public Composite fields of Serialized, flattens each composite
 * and compares elements pairwise. DeepEquals does that by reflection: it calls a class's own
 * equals where the class declares one, and otherwise compares every declared field up the
 * superclass chain. A shared stack cuts off cycles.
 */
package eltabex.test;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;

import junit.framework.TestCase;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseException;

import thunderheadeng.io.FilenameManager;

public class TestRoundTrip extends TestCase {
	
	static {
		// Runs once at class load, before any test method. compareRoundTripImportFds later reads
		// the render properties from EltaBex.getApp().
		new EltaBex(false);
	}
	
	public TestRoundTrip(String name) {
		super(name);
	}
		
	protected void tearDown() {
	}
	
	public void test_blockFds() throws Throwable {
		URL resURL = this.getClass().getResource("testfiles/block.fds");
		compareRoundTripImportFds(resURL);
	}
	public void test_burnerFds() throws Throwable {
		URL resURL = this.getClass().getResource("testfiles/burner.fds");
		compareRoundTripImportFds(resURL);
	}
	public void test_jetFanFds() throws Throwable {
		URL resURL = this.getClass().getResource("testfiles/JetFan.fds");
		compareRoundTripImportFds(resURL);
	}
	public void test_smokeFds() throws Throwable {
		URL resURL = this.getClass().getResource("testfiles/smoke.fds");
		compareRoundTripImportFds(resURL);
	}
	public void test_switchgearFds() throws Throwable {
		URL resURL = this.getClass().getResource("testfiles/switchgear.fds");
		compareRoundTripImportFds(resURL);
	}
	/**
	 * The test passes only if re-parsing the rendered output yields the same Serialized content as
	 * the first parse. A missing resource gives a null URL and fails with an exception before any
	 * comparison.
	 */
	private void compareRoundTripImportFds(URL resURL) throws Throwable {
		File resFile = new File(resURL.toURI());
		String fdsFile = resFile.getAbsolutePath();
		PyroMod pyroMod = this.readFDS5File(fdsFile);
		Serialized oldSer = (Serialized) pyroMod.getLockObj();
		// The source file's base name becomes the temp-file prefix and the null suffix gives
		// ".tmp". File.createTempFile throws IllegalArgumentException for prefixes shorter than
		// three characters.
		File tempFile = File.createTempFile(FilenameManager.splitFilename(resFile.getName())[0], null);
		tempFile.deleteOnExit();
		FDS.newRenderer(pyroMod, EltaBex.getApp().getFDSRenderProps()).renderFile(tempFile);
		pyroMod = this.readFDS5File(tempFile.getAbsolutePath());
		Serialized newSer = (Serialized) pyroMod.getLockObj();
		assertTrue(isSerialziedEqual(newSer,oldSer));
	}
	
	public PyroMod readFDS5File(String filePath) throws IOException, FDSParseException {
	    PyroMod mod = new PyroMod(true);
	    FDS.newParser(6).parseFile(filePath, mod).warningReport.showWarnings(true);
	    return mod;
	}
	
	/**
	 * Only public fields that hold a Composite are compared. Every field is checked before
	 * returning, so each mismatching field gets its own report.
	 */
	public boolean isSerialziedEqual(Serialized newSer, Serialized oldSer)
		throws IllegalArgumentException, IllegalAccessException {
	    
	    Field[] publicFields = Serialized.class.getFields();
	    int numUnequalFields = 0;
	    for (Field field : publicFields) {
	        
		Object value1 = field.get(newSer);
	        Object value2 = field.get(oldSer);
	        if (value1 instanceof Composite<?>) {
	            String className = value2.getClass().getName();
	            boolean equal = 
	            	isCompositeEqual((Composite<IPyroObject>)value2, (Composite<IPyroObject>)value1); 
	            System.out.printf("newSer.%s.equals(oldSer.%s): %s%n", field.getName(), field.getName(), equal);
	            if (!equal) {
	            	numUnequalFields++;
	            	// After a failed quiet check, the comparison is repeated with show set to true
	            	// so the differing elements are printed.
	            	isCompositeEqual((Composite<IPyroObject>)value2, (Composite<IPyroObject>)value1,true);
	            }
	        }
	    }
	    if (numUnequalFields > 0) { return false; }
	    return true;
	}
	
	public boolean isCompositeEqual(
		Composite<IPyroObject> newComposite, Composite<IPyroObject> oldComposite) {
		return isCompositeEqual(newComposite,oldComposite,false);
	}
	/**
	 * The comparison depends on order: elements are paired by iteration position after flatten.
	 * Equal contents in a different order therefore count as unequal, and so does any size
	 * difference.
	 */
	public boolean isCompositeEqual(
		Composite<IPyroObject> newComposite, Composite<IPyroObject> oldComposite, boolean show) {
		int successCount = 0;
		Collection<IPyroObject> newObjects = newComposite.flatten();
		Collection<IPyroObject> oldObjects = oldComposite.flatten();
		boolean success = false;
		if (newObjects.size() != oldObjects.size()) { 
			if (show) {
				System.err.printf("     %s: Composite objects do not have the same number of elements.%n",
						newComposite.getType().getSimpleName());
			}
			return false; 
		}
		Iterator<IPyroObject> newiter = newObjects.iterator();
		Iterator<IPyroObject> oldIter = oldObjects.iterator();
		while (newiter.hasNext()) {
			IPyroObject newObj = newiter.next();
			IPyroObject oldObj = oldIter.next();
			boolean deepEqual = false;
			if (DeepEquals.deepEquals(newObj, oldObj, show)) { successCount++; deepEqual = true;}
			if (show) {
				String className = newObj.getClass().getSimpleName();
				String name;
				if (newObj instanceof NamedPyroObject) {
					name = ((NamedPyroObject) newObj).getName();
				} else {
					name = newObj.toString();
				}
				// Keeps only the last run of word characters. For example "ns.Burner" splits into
				// ["ns","Burner"], giving "Burner".
				String[] parts = name.split("[\\W]");
				name = parts[parts.length-1];
				if (!deepEqual) {
					System.out.printf("     %s.equals(%s): %s%n", className, className, deepEqual);
					System.out.println("          Name: " + name);
				}
			}
		}
		if (successCount == newObjects.size()) { success = true;}
		return success;
	}
	
	public static class DeepEquals {
		/**
		 * Holds the objects currently being compared along the recursion path. It is static and
		 * replaced on every deepEquals call, so nested or concurrent top-level comparisons share
		 * and reset it.
		 */
		private static ArrayDeque d_checked;
	    public static boolean deepEquals(Object obj1, Object obj2, boolean show) {
	        if (obj1 == obj2) { return true; }
	        if (obj1 == null || obj2 == null) { return false; }   
	        if (obj1.getClass() != obj2.getClass()) { return false; }
	        d_checked = new ArrayDeque();
	        // Classes that declare their own equals are compared with it. All other classes are
	        // compared field by field.
	        if (checkDeclaredEquals(obj1.getClass())) {
	        	return obj1.equals(obj2);
	        }
	    	return checkFields(obj1,obj2,show);
	    }
	    private static boolean containsSame(Object obj) {
	    	for (Object o : d_checked) {
	    		// Uses identity rather than equals, so only the exact same instance counts as
	    		// already on the path.
	    		if (o == obj) {return true;}
	    	}
	    	return false;
	    }
	    private static void showNullMessage(String result, String className, Object value) {
	    	System.err.printf("     Null Object: %s     Class: %s     Comparing Value: %s%n", result, className, value);
	    }
	    private static boolean checkFields(Object obj1, Object obj2, boolean show) {
	    	if (obj1 == obj2) {return true;}
	        if (obj1 == null) { if (show) {showNullMessage(obj2.toString(),obj2.getClass().getSimpleName(),obj2);} return false;}
	        if (obj2 == null) { if (show) {showNullMessage(obj1.toString(),obj1.getClass().getSimpleName(),obj1);} return false;}
	    	Class cls = obj1.getClass();
	    	int numClasses = 0, correctFieldsCount = 0;
	    	boolean fieldEquals = false;
	    	// An object already being compared is treated as equal, which stops infinite recursion
	    	// on cyclic references.
	    	if (containsSame(obj1)) {return true;}
	    	d_checked.push(obj1);
	    	// Walks from the runtime class up to Object. The objects are equal only if, at every
	    	// level, all declared fields match. Object has no declared fields, so its level always
	    	// counts as matching.
	    	while(cls != null) {
	    		int numFields = cls.getDeclaredFields().length;
	    		int correctFieldCounts = 0;
	    		Field[] fields = cls.getDeclaredFields();
	    		for(Field field : fields){
	    			if(checkSingleField(cls, field, obj1, obj2, show)) {correctFieldCounts++;}
	    		}
	    		if (correctFieldCounts == numFields) {correctFieldsCount++;}
	    		cls = cls.getSuperclass();
	    		numClasses++;
	    	}
	    	// Popped after all levels are checked, so a sibling field can still compare the same
	    	// instance again.
	    	d_checked.pop();
	    	if (correctFieldsCount == numClasses) {fieldEquals = true;}
	    	return (fieldEquals) ? true : false;
	    }
	    
	    private static boolean checkSingleField(Class cls, Field field1, Object obj1, Object obj2, boolean show) {
	    	// The original accessibility is saved so the finally block can restore it after
	    	// setAccessible(true).
	    	boolean accessible = field1.isAccessible();
	    	try {
	    		field1.setAccessible(true);
	    			if (Modifier.isStatic(field1.getModifiers()) 
	    					|| Modifier.isTransient(field1.getModifiers())) {return true;}
	    			// Covers fields that are null in both objects or refer to the same instance.
	    			// For primitives, get returns boxed values, so this holds only when both boxes
	    			// are the same instance.
	    			if (field1.get(obj1) == field1.get(obj2)) {return true;}
	    			if (field1.getType().isPrimitive()) {
	    				Class primClass = field1.getType();
	    				if (primClass == boolean.class) {
	    					// Each primitive branch boxes obj1's value and compares it with obj2's
	    					// boxed value through equals. For doubles, Double.equals treats two
	    					// NaNs as equal and 0.0 and -0.0 as different.
	    					return (Boolean.valueOf(field1.getBoolean(obj1)).equals(field1.get(obj2))) ? true : false;}
	    				else if (primClass == char.class) {
	    					return (Character.valueOf(field1.getChar(obj1)).equals(field1.get(obj2))) ? true : false;}
	    				else if (primClass == byte.class) {
	    					return (Byte.valueOf(field1.getByte(obj1)).equals(field1.get(obj2))) ? true : false ;}
	    				else if (primClass == short.class) {
	    					return (Short.valueOf(field1.getShort(obj1)).equals(field1.get(obj2))) ? true : false; }
	    				else if (primClass == int.class) {
	    					return  (Integer.valueOf(field1.getInt(obj1)).equals(field1.get(obj2))) ? true : false ;}
	    				else if (primClass == long.class) {
	    					return (Long.valueOf(field1.getLong(obj1)).equals(field1.get(obj2))) ? true : false ;}
	    				else if (primClass == float.class) {
	    					return (Float.valueOf(field1.getFloat(obj1)).equals(field1.get(obj2))) ? true : false ;}
	    				if (primClass == double.class) {
	    					return (Double.valueOf(field1.getDouble(obj1)).equals(field1.get(obj2))) ? true :false; }
	    			}
	    			else {
	    				// A null value in obj1's field makes equals throw NullPointerException.
	    				// The catch below turns that into a mismatch.
	    				if (checkDeclaredEquals(field1.getType())) {
	    					if (field1.get(obj1).equals(field1.get(obj2))) { return true;}
	    					if (show) {
	    						System.err.println("    The equals method didn't work for: " + field1.getType());
	    						System.err.printf("        object1: %s  object2: %s%n", field1.get(obj1), field1.get(obj2));
	    					}
	    					return false;
	    				}
	    				else if (checkFields(field1.get(obj1),field1.get(obj2), show)){return true;}
	    				else {return false;}
	    			}
	    			return false;
	    	} 
	    	catch(Throwable th) {
	    		System.err.printf("          Exception:  %s:%s%n", th.getClass().getName(), th.getMessage());
	    		System.err.printf("             Class: %s  Field: %s%n", cls.getName(), field1.getName());
	    		return false;
	    	} finally {
	    		field1.setAccessible(accessible);
	    	}
	    }
	    
	    /**
	     * Only methods declared directly on the class are searched, and any method named equals
	     * matches whatever its parameters. Inherited equals methods are not found.
	     */
	    private static boolean checkDeclaredEquals(Class cls) {
	    	if (cls.isInterface()) {return false;}
	    	// SimParams is always compared field by field, even if it declares an equals method.
	    	if (cls == SimParams.class) {return false;}
	    	Method[] methods = cls.getDeclaredMethods();
	    	for (Method m : methods) {
	    		if (m.getName().equals("equals")) {return true;}
	    	}
	    	return false;
	    }
	    
	    public static int hashCode(Object object1) {
	    	return object1.hashCode();
	    }
	}
	
}
