package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;

/**
 * Moves the geometry of objects (and of the objects in the groups given) by a
 * transform, or leaves them and adds copies: the first copy transformed once,
 * the second twice, and so on. Each copy goes into the group of its original,
 * under a name not in use. Undoing gives the objects back their geometry, or
 * removes the copies.
 */
public class TransformTask extends AUndoableTask {
	private final PyroMod d_mod;
	private final List<IPyroObject> d_objs;
	private final int d_numCopies;
	private final TransformInfo d_step;

	/** The geometry each moved object had before the task ran. */
	private final Map<IPyroGeomSrc, IGeomNode> d_oldGeoms = new IdentityHashMap<IPyroGeomSrc, IGeomNode>();
	/** The copies made (the first time the task ran) and the group each goes into, in order. */
	private List<IPyroObject> d_copies;
	private List<Composite<?>> d_copyGroups;

	/**
	 * @param numCopies 0 to move the objects, else the number of copies made
	 * @param step the transform applied once
	 */
	public TransformTask(PyroMod mod, Collection<? extends IPyroObject> objs, int numCopies, ITransform step) {
		d_mod = mod;
		d_objs = new ArrayList<IPyroObject>(objs);
		d_numCopies = numCopies;
		d_step = step.getInfo();
	}

	/**
	 * The transform of the copy (from 1) or of the move (1): the step applied
	 * that many times; 0 gives the identity.
	 */
	public ITransform getXFormForIteration(int iteration) {
		// Each pass multiplies by the step on the left, giving step^n. Example: a step moving by
		// (1, 0, 0) at iteration 3 moves by (3, 0, 0).
		Matrix4d step = d_step.getMatrix();
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		for (int i = 0; i < iteration; i++)
			m.mul(step, m);
		return new TransformInfo(m);
	}

	/** The transform that does what the matrix does, about the point instead of the origin. */
	protected static Matrix4d about(Point3d base, Matrix4d m) {
		// The result is to * m * from. Example: base (1, 0, 0) with scale 2 takes (2, 0, 0) to (1,
		// 0, 0), then (2, 0, 0), then back to (3, 0, 0), while the base stays put.
		Matrix4d to = new Matrix4d(), from = new Matrix4d();
		to.setIdentity();
		to.setTranslation(new Vector3d(base));
		from.setIdentity();
		from.setTranslation(new Vector3d(-base.x, -base.y, -base.z));
		Matrix4d ret = new Matrix4d(to);
		ret.mul(m);
		ret.mul(from);
		return ret;
	}

	public void run() {
		d_mod.pauseUpdates();
		try {
			// Zero copies means move the objects themselves; any other count makes copies.
			if (d_numCopies == 0)
				move();
			else
				addCopies();
		} finally {
			d_mod.resumeUpdates();
		}
	}

	public void undo() {
		d_mod.pauseUpdates();
		try {
			for (Map.Entry<IPyroGeomSrc, IGeomNode> e : d_oldGeoms.entrySet())
				e.getKey().setGeom(e.getValue());
			// Clearing the map lets a later run record the old geometries again. Without it, move
			// would skip every object on redo.
			d_oldGeoms.clear();
			// The copies are kept after undo, so a redo puts the same copies, with the same names,
			// back in.
			if (d_copies != null)
				for (int i = d_copies.size() - 1; i >= 0; i--)
					d_copyGroups.get(i).remove(d_copies.get(i));
		} finally {
			d_mod.resumeUpdates();
		}
	}

	private void move() {
		TransformInfo xform = getXFormForIteration(1).getInfo();
		for (IPyroGeomSrc obj : Hierarchy.flatten(d_objs, IPyroGeomSrc.class)) {
			// An object met a second time, for example given both alone and within a group, is not
			// moved again, and the geometry first recorded for it is kept.
			if (d_oldGeoms.containsKey(obj))
				continue;
			IGeomNode old = obj.getGeom();
			d_oldGeoms.put(obj, old);
			obj.setGeom(old.quickTransform(xform));
		}
	}

	private void addCopies() {
		// Copies are made only on the first run. Later runs add the same objects again.
		if (d_copies == null)
			makeCopies();
		for (int i = 0; i < d_copies.size(); i++)
			d_copyGroups.get(i).add(d_copies.get(i));
	}

	/**
	 * Copies the objects given that no other one given holds (the members
	 * of a root group given, which can't be copied itself), names them and
	 * transforms them.
	 */
	private void makeCopies() {
		d_copies = new ArrayList<IPyroObject>();
		d_copyGroups = new ArrayList<Composite<?>>();
		Map<NameGenerator, NameGenerator> names = new IdentityHashMap<NameGenerator, NameGenerator>();
		List<IPyroObject> originals = new ArrayList<IPyroObject>();
		// Only top-level objects are taken, so an object and the group holding it are not both
		// copied.
		for (IPyroObject obj : topLevel(d_objs)) {
			// An object that is neither in a Composite nor a Composite itself is not copied.
			if (obj.getParent() instanceof Composite)
				originals.add(obj);
			else if (obj instanceof Composite)
				originals.addAll(obj.getMembers());
		}
		// Copy i uses the step applied i times.
		for (int i = 1; i <= d_numCopies; i++) {
			TransformInfo xform = getXFormForIteration(i).getInfo();
			for (IPyroObject obj : originals) {
				// Objects that hold no geometry are not copied.
				if (Hierarchy.flatten(List.of(obj), IPyroGeomSrc.class).isEmpty())
					continue;
				IPyroObject copy = (IPyroObject) obj.clone();
				for (IPyroGeomSrc src : Hierarchy.flatten(List.of(copy), IPyroGeomSrc.class))
					src.setGeom(src.getGeom().quickTransform(xform));
				for (INamed named : Hierarchy.flatten(List.of(copy), INamed.class)) {
					// Groups keep their names; only the objects that are not groups get new ones.
					if (named instanceof Composite)
						continue;
					// There is one generator per name set, shared by all the copies. Each name is
					// registered so that later copies, which are not in the model yet, get
					// different names.
					NameGenerator gen = names.computeIfAbsent(d_mod.getNames(named), NameGenerator::new);
					String name = gen.generateValidName(named.getName());
					gen.registerName(name);
					named.setName(name);
				}
				d_copies.add(copy);
				// A copy goes into its original's group. For members of a root group, that group
				// is the root group.
				d_copyGroups.add((Composite<?>) obj.getParent());
			}
		}
	}

	/** The objects that are in no group among the objects. */
	private static List<IPyroObject> topLevel(List<IPyroObject> objs) {
		// Membership is tested by identity.
		Set<IPyroObject> all = new IdentityHashSet<IPyroObject>(objs);
		// This keeps the input order and drops duplicates.
		Set<IPyroObject> ret = new LinkedIdentityHashSet<IPyroObject>();
		for (IPyroObject obj : objs) {
			boolean inner = false;
			// All ancestors are checked, not just the parent, so a member of a nested group given
			// is left out.
			for (IPyroObject p = obj.getParent(); p != null && !inner; p = p.getParent())
				inner = all.contains(p);
			if (!inner)
				ret.add(obj);
		}
		return new ArrayList<IPyroObject>(ret);
	}
}
