package thunderheadeng.scene3d.nativebuffered;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.util.FilteredCollection;
import thunderheadeng.util.Keyable;
import thunderheadeng.util.theUtil;

/**
 * Scene with render options, an optional transform, and batched native calls for adding and
 * removing objects and cull boxes.
 */
public class ModelScene extends Scene {
	private static final long serialVersionUID = 1481471511062920032L;
	/**
	 * Largest number of objects sent in a single native call.
	 */
	private static final int MAX_ARR_SIZE = 10000;
	
	private SceneRenderOptions d_drawProps = new SceneRenderOptions();
	private Matrix4d d_xform = null;
	
	public ModelScene() {
		// force it to be dirty, so a non-null transform will actually get written out
		markNativeDirty();
		
		nativeConstructed(ModelScene.class);
	}
	
	public void setTransform(Matrix4d xform) {
		// bail if no change
		if(theUtil.equal(d_xform, xform))
			return;
		
		d_xform = xform;
		markNativeDirty();
	}
	
	public Matrix4d getTransform() {
		return d_xform;
	}
	
	@Override
	public Class resolveNativeClass() {
		return ModelScene.class;
	}
	
	public void setDrawProps(SceneRenderOptions drawProps) {
		assert drawProps != null;
		
		d_drawProps = drawProps;
		markNativeDirty();
	}
	
	public SceneRenderOptions getDrawProps() {
		return d_drawProps;
	}
	
	@Override
	public void writeNativeData(INativeStream stream) {
		super.writeNativeData(stream);
		stream.write(d_drawProps);
		
		// A flag, then the transform and its inverse only when a transform is set.
		stream.writeBoolean(d_xform != null);
		
		if(d_xform != null) {
			// always write both the transform and its inverse
			Matrix4d invTransform = new Matrix4d(d_xform);
			// The inverse is taken on a copy, so d_xform is not modified. A singular transform
			// makes vecmath invert throw.
			invTransform.invert();
			
			write(stream, d_xform);
			write(stream, invTransform);
		}
	}
	
	private static void write(INativeStream stream, Matrix4d mat) {
		// The matrix is written row by row, m00 through m33.
		stream.writeDoubles(mat.m00, mat.m01, mat.m02, mat.m03, 
				mat.m10, mat.m11, mat.m12, mat.m13,
				mat.m20, mat.m21, mat.m22, mat.m23, 
				mat.m30, mat.m31, mat.m32, mat.m33);
	}
	
	//---------------------------------------------------------------------------------
	// <methods>
	
	//---------------------------------------------------------------
	// Local Method Defines, the ids of the native methods
	//---------------------------------------------------------------
	private static final int method_addRenderableObjects = 0;
	private static final int method_removeRenderableObjects = 1;
	
	private static final int method_addSceneObjects = 2;
	private static final int method_removeSceneObjects = 3;
	
	private static final int method_removeAllObjects = 4;
	
	private static final int method_forceImmediate = 5;
	
	private static final int method_addCullBox = 6;
	private static final int method_removeCullBox = 7;
	
	private static final int method_removeAllCullBoxes = 8;
	//---------------------------------------------------------------

	/**
	 * Enables immediate mode.  If immediate, all method calls will be executed
	 * as soon as they are called on the scene, rather then being buffered.
	 */
	public void forceImmediate(boolean imm) {
		Native.manager.execMethod(ModelScene.class, this, method_forceImmediate, imm);
		Native.manager.flush();
	}

	/**
	 * Adds the specified objects to this Scene.  The scene will inspect each object
	 * to determine what kind of backing resources are required, then automatically sort
	 * and register each object. 
	 */
	public void addObjects(IDisplayable... objs) {
		addObjects(Arrays.asList(objs));
	}
	
	/**
	 * Adds the objects in the specified collection to this Scene.  The scene will inspect each object
	 * to determine what kind of backing resources are required, then automatically sort
	 * and register each object. 
	 */
	@SuppressWarnings("unchecked")
	public void addObjects(Collection<? extends IDisplayable> c) {
		// Each object goes to every list whose type it implements, so an object implementing both
		// goes to both.
		addRenderableObjects(new FilteredCollection<IRenderable>(c, IRenderable.class));
		addSceneObjects(new FilteredCollection<ISceneObject>(c, ISceneObject.class));
	}
	
	public void removeObjects(IDisplayable... objs) {
		removeObjects(Arrays.asList(objs));
	}
	
	@SuppressWarnings("unchecked")
	public void removeObjects(Collection<? extends IDisplayable> c) {
		removeRenderableObjects(new FilteredCollection<IRenderable>(c, IRenderable.class));
		removeSceneObjects(new FilteredCollection<ISceneObject>(c, ISceneObject.class));
	}
	
	public void addRenderableObjects(IRenderable... objs) {
		addRenderableObjects(Arrays.asList(objs));
	}
	
	public void addRenderableObjects(Collection<? extends IRenderable> objs) {
		execArrayMethod(method_addRenderableObjects, objs);
	}
	
	public void removeRenderableObjects(IRenderable... objs) {
		removeRenderableObjects(Arrays.asList(objs));
	}
	
	public void removeRenderableObjects(Collection<? extends IRenderable> objs) {
		execArrayMethod(method_removeRenderableObjects, objs);
	}
	
	public void addSceneObjects(ISceneObject... objs) {
		addSceneObjects(Arrays.asList(objs));
	}
	
	public void addSceneObjects(Collection<? extends ISceneObject> objs) {
		execArrayMethod(method_addSceneObjects, objs);
	}
	
	public void removeSceneObjects(ISceneObject... objs) {
		removeSceneObjects(Arrays.asList(objs));
	}
	
	public void removeSceneObjects(Collection<? extends ISceneObject> objs) {
		execArrayMethod(method_removeSceneObjects, objs);
	}
	
	public void removeAllObjects() {
		Native.manager.execMethod(ModelScene.class, this, method_removeAllObjects);
	}
	
	// sends the collection to the native method in chunks of at most MAX_ARR_SIZE
	private final void execArrayMethod(int id, Collection<? extends Keyable> c) {
		// calculate max number of arrays needed
		int num = c.size() / MAX_ARR_SIZE;
		if(c.size() % MAX_ARR_SIZE != 0)
			num++;
		
		Iterator<? extends Keyable> it = c.iterator();
		
		int remain = c.size();
		Object[] args = new Object[Math.min(MAX_ARR_SIZE, remain)];
		for(int i = 0; i < num; i++) {
			int size = Math.min(remain, MAX_ARR_SIZE);
			
			// Full chunks refill the same array. A later final chunk gets its own array sized to
			// what remains.
			if(i == num - 1 && i > 0) {
				// make a new array, unless this is the first volley!
				args = new Object[size];
			}
			
			for(int off = 0; off < size; off++) {
				args[off] = it.next();
			}
			
			remain -= size;
			
			Native.manager.execMethod(ModelScene.class, this, id, size, args);
		}
	}
	
	private final Object[] getKeyableArray(Collection<?> c) {
		Collection<Keyable> filCol = new FilteredCollection<Keyable>(c, Keyable.class);
		return filCol.toArray(new Keyable[filCol.size()]);
	}
	
	//----------------------------------------
	// CullBox support
	//----------------------------------------
	private static Object[] extractCHParams(ConvexHull ch) {
		// encoding format will be the number of planes, followed by plane data.
		// each plane is encoded as a x,y,z,w
		Object[] ret = new Object[1 + ch.getPlanes().length * 4];
		
		ret[0] = ch.getPlanes().length;
		
		for(int i = 0; i < ch.getPlanes().length; i++) {
			Plane3d p = ch.getPlanes()[i];
			int idx = 1 + (i << 2);
			
			ret[idx+0] = p.x;
			ret[idx+1] = p.y;
			ret[idx+2] = p.z;
			ret[idx+3] = p.w;
		}
		
		return ret;
	}
	
	public void addCullBox(ConvexHull ch) {
		Object[] args = extractCHParams(ch);
		
		Native.manager.execMethod(ModelScene.class, this, method_addCullBox, args);
	}
	
	public void removeCullBox(ConvexHull ch) {
		// Uses the same encoding as addCullBox.
		Object[] args = extractCHParams(ch);
		
		Native.manager.execMethod(ModelScene.class, this, method_removeCullBox, args);
	}
	
	public void removeAllCullBoxes() {
		Native.manager.execMethod(ModelScene.class, this, method_removeAllCullBoxes);
	}
	
	// </methods>
	//---------------------------------------------------------------------------------
}
