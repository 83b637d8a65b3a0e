package thunderheadeng.io.nativexfer;

/**
 * This helper is for INativelyMirrored objects. It also tells the native manager when the peer
 * goes from clean to dirty.
 */
public final class NativelyMirroredHelper extends NativeObjectHelper
{
    // +---------------------------------------------------------------------------+
    // |                          CONSTRUCTION DATA                                |
    // +---------------------------------------------------------------------------+
	private static final long serialVersionUID = -5169892897181154893L;
	

    // +---------------------------------------------------------------------------+
    // |                       NATIVEOBJECTHELPER METHODS                          |
    // +---------------------------------------------------------------------------+
    /**
     * Creates a new helper for the specified base object (which will need a
     * native peer).
     * 
     * @param baseObject  the base object we're needing a native peer for
     */
    public NativelyMirroredHelper(INativelyMirrored baseObject) { super(baseObject); }
    
    /** @return the object we're helping */
    @Override
    protected final INativelyMirrored getBaseObject() { return (INativelyMirrored) super.getBaseObject(); }
    
    
    // +---------------------------------------------------------------------------+
    // |                        SAVVY STATE KNOWLEDGE                              |
    // +---------------------------------------------------------------------------+
    /**
     * In addition to the standard markNativeDirty(), notifies the native
     * manager that the peer of the base object is dirty.
     */
    @Override
    public void markNativeDirty()
    {
    	// only throw the dirty notification out if this is the first time
    	// this object is seeing it
        if (!isNativeDirty())
        {
            // The flag is set before notifying, so a nested call made during markPeerDirty()
            // already sees dirty and sends nothing more.
            super.markNativeDirty();
            // This is sent once per clean-to-dirty change. Calls made while already dirty are
            // dropped until markNativeClean().
            Native.manager.markPeerDirty(getBaseObject());
        }
    }
}
