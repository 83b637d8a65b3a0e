// Stand-in for the native 3D renderer bridge: the stream that carries peer
// creation, peer updates and method calls to the native renderer. No JNI
// library is loaded and nothing is drawn: what is written is accepted and
// dropped. The calls that answer get plain answers: a BoundsCalculator peer
// sums the points and boxes given to it, a surface is at most 4096 pixels
// wide and high, and every pixel lies at the far plane (depth 1).
package thunderheadeng.io.nativexfer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.ConcreteRenderSurface;
import thunderheadeng.scene3d.nativebuffered.VirtualRenderSurface;

public final class Native extends ABufferedNativeStream {
	/** The one stream to the native renderer. */
	public static final Native manager = new Native();

	// commands written to the stream
	private static final int CMD_CREATE = 1, CMD_DIRTY = 2, CMD_EXEC = 3;

	// the ids of the native methods that answer
	private static final int BOUNDS_GETMIN = 0, BOUNDS_GETMAX = 1, BOUNDS_RESET = 2,
			BOUNDS_ADDPOINT = 3, BOUNDS_ADDBOX = 4;
	private static final int VIRTUAL_GETMAXIMUMSIZE = 1;
	private static final int CONCRETE_GETZVALUE = 1;

	private static final int MAX_SURFACE_SIZE = 4096;
	private static final float FAR_DEPTH = 1f;

	private final Map<Class<?>, Integer> d_classIds = new ConcurrentHashMap<Class<?>, Integer>();
	/** The boxes summed by the BoundsCalculator peers, by key. */
	private final Map<Integer, AABox> d_bounds = new ConcurrentHashMap<Integer, AABox>();
	/** Answers waiting for the next flush, which puts them where they are read. */
	private ByteBuffer d_replies = ByteBuffer.allocate(256).order(ByteOrder.nativeOrder());

	private Native() {
	}

	/** Makes the native peer, of the class, for the object with the key. */
	public void createPeer(Class<?> nativeClass, int key) {
		lockWriteBuffer();
		try {
			writeInt(CMD_CREATE);
			writeInt(classId(nativeClass));
			writeInt(key);
		} finally {
			unlockWriteBuffer();
		}
	}

	/** Drops the native peer of the object (called when it is collected). */
	public void deletePeer(INativeObject obj) {
		d_bounds.remove(obj.getKey());
	}

	/** Notes that the state mirrored by the peer of the object changed. */
	public void markPeerDirty(INativelyMirrored obj) {
		lockWriteBuffer();
		try {
			writeInt(CMD_DIRTY);
			write(obj);
		} finally {
			unlockWriteBuffer();
		}
	}

	/**
	 * Calls a method of the native peer of the object.
	 *
	 * @param nativeClass the class that defines the method
	 * @param obj the object whose peer is called
	 * @param methodId the id of the method in that class
	 * @param args the arguments, written with {@link #writeObjects(Object...)}
	 */
	public void execMethod(Class<?> nativeClass, INativeObject obj, int methodId, Object... args) {
		lockWriteBuffer();
		try {
			writeInt(CMD_EXEC);
			writeInt(classId(nativeClass));
			write(obj);
			writeInt(methodId);
			writeObjects(args);
			answer(nativeClass, obj.getKey(), methodId, args);
		} finally {
			unlockWriteBuffer();
		}
	}

	private int classId(Class<?> nativeClass) {
		Integer id = d_classIds.get(nativeClass);
		if (id == null) {
			synchronized (d_classIds) {
				id = d_classIds.get(nativeClass);
				if (id == null) {
					id = d_classIds.size() + 1;
					d_classIds.put(nativeClass, id);
				}
			}
		}
		return id;
	}

	private void answer(Class<?> nativeClass, int key, int methodId, Object[] args) {
		if (nativeClass == BoundsCalculator.class) {
			AABox box = d_bounds.get(key);
			switch (methodId) {
			case BOUNDS_GETMIN:
				reply(box == null ? new Point3d() : box.getMin());
				break;
			case BOUNDS_GETMAX:
				reply(box == null ? new Point3d() : box.getMax());
				break;
			case BOUNDS_RESET:
				d_bounds.remove(key);
				break;
			case BOUNDS_ADDPOINT:
				addBounds(key, new AABox(point(args, 0), point(args, 0)));
				break;
			case BOUNDS_ADDBOX:
				addBounds(key, new AABox(point(args, 0), point(args, 3)));
				break;
			default:
				// the objects added have no native geometry here: they add nothing
				break;
			}
		} else if (nativeClass == VirtualRenderSurface.class && methodId == VIRTUAL_GETMAXIMUMSIZE) {
			room(8).putInt(MAX_SURFACE_SIZE).putInt(MAX_SURFACE_SIZE);
		} else if (nativeClass == ConcreteRenderSurface.class && methodId == CONCRETE_GETZVALUE) {
			room(4).putFloat(FAR_DEPTH);
		}
	}

	private static Point3d point(Object[] args, int first) {
		return new Point3d(((Number) args[first]).doubleValue(),
				((Number) args[first + 1]).doubleValue(),
				((Number) args[first + 2]).doubleValue());
	}

	private void addBounds(int key, AABox box) {
		AABox sum = d_bounds.get(key);
		if (sum == null)
			d_bounds.put(key, box);
		else
			sum.add(box);
	}

	private void reply(Point3d pt) {
		room(24).putDouble(pt.x).putDouble(pt.y).putDouble(pt.z);
	}

	private ByteBuffer room(int numBytes) {
		if (d_replies.remaining() < numBytes) {
			ByteBuffer bigger = ByteBuffer.allocate(2 * d_replies.capacity() + numBytes)
					.order(ByteOrder.nativeOrder());
			d_replies.flip();
			bigger.put(d_replies);
			d_replies = bigger;
		}
		return d_replies;
	}

	/**
	 * The written data is dropped; the answers of the calls since the last
	 * flush are put in the read buffer.
	 */
	@Override
	protected void dispatch(ByteBuffer data, ByteBuffer reusePipe) {
		markStrongRefsFinished();
		reusePipe.clear();
		d_replies.flip();
		reusePipe.put(d_replies);
		d_replies.clear();
	}
}
