package thunderheadeng.io.nativexfer;

import java.io.IOException;
import java.io.ObjectInputStream;

import thunderheadeng.util.KeyableObject;

/**
 * Class whose job it is to make sure that any object that needs a native peer
 * gets a native peer and remains dirty if it ever gets modified in an
 * important way.
 */
public class NativeObjectHelper extends KeyableObject
{
	// +---------------------------------------------------------------------------+
	// |                           CONSTRUCTION DATA                               |
	// +---------------------------------------------------------------------------+
    private static final long serialVersionUID = -2072751119891279627L;
    
    /** Whether or not the object has been changed in a way not seen by its mirror. */
    private boolean         d_nativeDirty = false;
    
    /** The object this helper class is working on behalf of. */
    private INativeObject   d_baseObject;
	
    
    // +---------------------------------------------------------------------------+
    // |                       NATIVEOBJECTHELPER METHODS                          |
    // +---------------------------------------------------------------------------+
    /**
     * Creates a new helper for the specified base object (which will need a
     * native peer).
     * 
     * @param baseObject  the base object we're needing a native peer for
     */
    public NativeObjectHelper(INativeObject baseObject) { d_baseObject = baseObject; }
   
    /**
     * Marks the native peer dirty once the base object's native class has
     * been constructed.
     */
    public void nativeConstructed(Class<?> thisClass)
    {
        // Only a call whose class equals the base object's resolved native class marks the peer
        // dirty. A call with any other class does nothing.
        if (thisClass.equals(d_baseObject.resolveNativeClass()))
        {
            markNativeDirty();
        }
    }
    
    /**
     * Tells the native manager to create a peer that corresponds to our base
     * object.
     */
    public void createPeer() { Native.manager.createPeer(d_baseObject.resolveNativeClass(), getKey()); }
    
    
    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     * 
     * Native peers must be destroyed when this object is destroyed in Java
     */
    @Override
    protected void finalize() throws Throwable
    {
    	// The peer is deleted before super.finalize(), while d_baseObject is still set. It is
    	// looked up by the base object here, but createPeer() passes the class and key.
    	Native.manager.deletePeer(d_baseObject);
    	
    	super.finalize();
    }
    
    
    /** @return  the object we're helping */
    protected INativeObject getBaseObject() { return d_baseObject; }
    
    
    // +---------------------------------------------------------------------------+
    // |                         SERIALIZATION OVERRIDES                           |
    // +---------------------------------------------------------------------------+
    /**
     * Creates a new native peer when this object is read back in from
     * serialization.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
    	// The default fields must be restored first, because createPeer() reads d_baseObject and
    	// the key. The dirty flag keeps whatever value was written to the stream.
    	in.defaultReadObject();
    	createPeer();
    }

    
    // +---------------------------------------------------------------------------+
    // |                                 CLONING                                   |
    // +---------------------------------------------------------------------------+
    /**
     * Clones this object and ensures that the helper is referring back to the
     * passed <code>obj</code> rather than this object.
     */
    public Object clone(INativeObject obj)
    {
        // clone this object and update the base object reference
        NativeObjectHelper clonedHelper = (NativeObjectHelper) super.clone();
        // super.clone() copies field by field, so the copy would still point at the original's
        // base object. It must be repointed before createPeer() resolves the native class from it.
        clonedHelper.d_baseObject = obj;
        
        // the clone needs its own native peer, which is constructed right
        // now and marked dirty
        clonedHelper.createPeer();
        // This runs after the new peer exists, so an override that notifies the manager about the
        // base object has a peer to refer to.
        clonedHelper.markNativeDirty();
        return clonedHelper;
    }
    

    // +---------------------------------------------------------------------------+
    // |                        SAVVY STATE KNOWLEDGE                              |
    // +---------------------------------------------------------------------------+
    public void markNativeDirty() { d_nativeDirty = true; }
    /**
     * Clearing the flag re-arms overrides of markNativeDirty() that only act on a clean-to-dirty
     * change.
     */
    public void markNativeClean() { d_nativeDirty = false; }
    /**
     * This is final so overrides of markNativeDirty() can rely on it to test the current state.
     */
    public final boolean isNativeDirty() { return d_nativeDirty; }
}
