package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.Native;

/**
 * General render surface for dynamically-placed, repeatedly rendered native data
 */
public class ConcreteRenderSurface extends ARenderSurface
{
    private static final long serialVersionUID = 3589829272069401647L;
    
    /**
     * Ids 0 and 1 are this class's own native methods, numbered separately from the superclass.
     */
    private static final int method_render = 0, method_getZValue = 1;
    @Override
    public Class resolveNativeClass()
    {
        return ConcreteRenderSurface.class;
    }
    @Override
    protected void forceRender(Viewport viewport)
    {
        Native.manager.execMethod(ConcreteRenderSurface.class, this, method_render, viewport);
        Native.manager.flush(); // force immediate rendering
    }
    @Override
    public void repaint()
    {
        render();
    }
    /**
     * Blocks until the native side answers with one float; the buffer stays locked for the whole
     * round trip so the reply belongs to this request.
     */
    public float getZValue(int x, int y)
    {
        Native.manager.lockWriteBuffer(); // don't keep writing commands
        Native.manager.execMethod(ConcreteRenderSurface.class, this, method_getZValue, x, y);
        Native.manager.flush(); // force immediate rendering
        float value = Native.manager.readFloat(); // wait for reply
        Native.manager.unlockWriteBuffer();
        return value;
    }
}
