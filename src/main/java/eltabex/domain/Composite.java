package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import eltabex.PyroMod;

/**
 * A named group of model objects of one type. Its members are objects of that
 * type and sub-groups holding more of them; each member's parent is its group.
 * The managers of the model (meshes, surfaces, devices, ...) are the root
 * groups; a root group's domain is the model.
 */
public class Composite<T> extends APyroObject implements INamed {
	private static final long serialVersionUID = 1L;

	/** What {@link #getProperty} returns when the objects' values differ. */
	public static final Object MIXED = new Object() {
		@Override
		public String toString() {
			return "MIXED";
		}
	};

	private String d_name;
	private Class<T> d_type;
	private List<IPyroObject> d_members = new ArrayList<IPyroObject>();
	/**
	 * Transient and not copied by clone: a deserialized or cloned root group belongs to no model
	 * until setDomain is called.
	 */
	private transient Object d_domain;

	public Composite(String name, Class<T> type) {
		d_name = name;
		d_type = type;
	}

	public String getName() {
		return d_name;
	}

	public void setName(String name) {
		// A null name throws NullPointerException.
		if (name.equals(d_name))
			return;
		d_name = name;
		changedEvt();
	}

	/** The type of the objects the group holds. */
	public Class<T> getType() {
		return d_type;
	}

	/** Sets the type of groups saved before it was stored. */
	protected void legacySetType(Class<T> type) {
		d_type = type;
	}

	@Override
	public Object getDomain() {
		// Only a root group uses its own domain; sub-groups take their root's.
		return getParent() == null ? d_domain : getParent().getDomain();
	}

	/** Makes this root group part of the model. */
	public void setDomain(Object domain) {
		d_domain = domain;
	}

	/** The direct members: objects and sub-groups. */
	public List<IPyroObject> getMembers() {
		return Collections.unmodifiableList(d_members);
	}

	/** The direct members (objects and sub-groups) that are of the type. */
	@SuppressWarnings("unchecked")
	public <S extends IPyroObject> S[] getMembers(Class<S> type) {
		List<S> ret = new ArrayList<S>();
		for (IPyroObject m : d_members)
			if (type.isInstance(m))
				ret.add(type.cast(m));
		// The array has the runtime type asked for; for example, getMembers(Composite.class) gives
		// a Composite[].
		return ret.toArray((S[]) java.lang.reflect.Array.newInstance(type, ret.size()));
	}

	/** The objects directly in this group (not in its sub-groups). */
	public List<T> getChildren() {
		List<T> ret = new ArrayList<T>();
		for (IPyroObject m : d_members)
			if (!(m instanceof Composite))
				ret.add(d_type.cast(m));
		return ret;
	}

	/** The objects in this group and all its sub-groups, in tree order. */
	public List<T> flatten() {
		List<T> ret = new ArrayList<T>();
		flatten(ret);
		return ret;
	}

	/** The objects in this group and its sub-groups that are of the type, in tree order. */
	public <S> List<S> flatten(Class<S> type) {
		List<S> ret = new ArrayList<S>();
		for (T obj : flatten())
			if (type.isInstance(obj))
				ret.add(type.cast(obj));
		return ret;
	}

	/** The objects in this group and its sub-groups that pass the filter, in tree order. */
	public List<T> flatten(Predicate<? super T> filter) {
		List<T> ret = new ArrayList<T>();
		for (T obj : flatten())
			if (filter.test(obj))
				ret.add(obj);
		return ret;
	}

	private void flatten(List<T> target) {
		for (IPyroObject m : d_members) {
			// Sub-groups are taken to hold this group's type. d_type.cast checks each object and
			// throws ClassCastException on one of another type.
			if (m instanceof Composite)
				((Composite<T>) m).flatten(target);
			else
				target.add(d_type.cast(m));
		}
	}

	/** The object of the given name in this group or its sub-groups, or null. */
	@SuppressWarnings("unchecked")
	public <S extends T> S get(String name) {
		// Searches the whole tree and returns the first object in tree order. Sub-groups
		// themselves are not matched.
		for (T obj : flatten())
			if (obj instanceof INamed && name.equals(((INamed) obj).getName()))
				return (S) obj;
		return null;
	}

	/**
	 * The first member of the given name that is of the type (an object or a
	 * sub-group), in tree order, or null.
	 *
	 * @param deep whether to look in the sub-groups too, not only among the
	 *        direct members
	 */
	public <S extends IPyroObject> S find(String name, Class<S> type, boolean deep) {
		for (IPyroObject m : d_members) {
			// A matching member is tested before its contents are searched, so a group of that
			// name can be found before anything inside it.
			if (type.isInstance(m) && m instanceof INamed && name.equals(((INamed) m).getName()))
				return type.cast(m);
			if (deep && m instanceof Composite) {
				S found = ((Composite<?>) m).find(name, type, true);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Whether an object equal to the given one is in this group or its sub-groups. */
	public boolean contains(Object obj) {
		// Compares with equals; containsDeep compares identity.
		return flatten().contains(obj);
	}

	/**
	 * Adds an object of the group's type, or a sub-group, at the end.
	 */
	public void add(IPyroObject obj) {
		// Sub-groups are accepted whatever type they hold.
		if (!(obj instanceof Composite) && !d_type.isInstance(obj))
			throw new IllegalArgumentException(obj + " is not a " + d_type.getSimpleName());
		// An object already in a group is moved. Its old model is told it was removed. Adding a
		// direct member again moves it to the end.
		if (obj.getParent() instanceof Composite)
			((Composite<?>) obj.getParent()).remove(obj);
		((APyroObject) obj).setParent(this);
		d_members.add(obj);
		// The model hears of the addition only after the object is in the list and its parent is
		// set.
		Object domain = getDomain();
		if (domain instanceof PyroMod)
			((PyroMod) domain).objectAdded(obj);
	}

	public void addAll(Collection<? extends IPyroObject> objs) {
		for (IPyroObject obj : objs)
			add(obj);
	}

	/** Adds one of the model's default objects, unless one of its name is there. */
	protected void addDefault(T obj) {
		// The name is looked up in the whole tree. Unnamed objects are always added.
		if (!(obj instanceof INamed) || get(((INamed) obj).getName()) == null)
			add((IPyroObject) obj);
	}

	/**
	 * Removes a direct member.
	 *
	 * @return whether it was a member
	 */
	public boolean remove(IPyroObject obj) {
		for (Iterator<IPyroObject> it = d_members.iterator(); it.hasNext();) {
			// Matches by identity, not equals.
			if (it.next() == obj) {
				Object domain = getDomain();
				it.remove();
				((APyroObject) obj).setParent(null);
				if (domain instanceof PyroMod)
					((PyroMod) domain).objectRemoved(obj);
				return true;
			}
		}
		return false;
	}

	/** Removes the objects from this group or the sub-group that holds them. */
	public void removeAll(Collection<? extends IPyroObject> objs) {
		for (IPyroObject obj : objs)
			if (containsDeep(obj))
				((Composite<?>) obj.getParent()).remove(obj);
	}

	/** Whether the object itself (not an equal one) is in this group or its sub-groups. */
	public boolean containsDeep(Object obj) {
		for (IPyroObject m : d_members)
			if (m == obj || (m instanceof Composite && ((Composite<?>) m).containsDeep(obj)))
				return true;
		return false;
	}

	/** Puts the direct members in the given order (the list holds them all). */
	public void reorder(List<? extends IPyroObject> members) {
		// The list must hold the same number of members and contain every current member. Parents
		// are unchanged, since they are already this group.
		if (members.size() != d_members.size() || !members.containsAll(d_members))
			throw new IllegalArgumentException("Not the members of " + d_name);
		d_members = new ArrayList<IPyroObject>(members);
		Object domain = getDomain();
		if (domain instanceof PyroMod)
			((PyroMod) domain).fireChanged(this);
	}

	/** A new empty group of the same type of objects, not yet added anywhere. */
	public Composite<T> newGroup(String name) {
		return new Composite<T>(name, d_type);
	}

	/** Removes, deep first, the empty sub-groups that pass the filter. */
	public void prune(Predicate<? super Composite<?>> filter) {
		// Iterates over a copy because remove changes d_members. Children are pruned first, so a
		// group left empty by pruning its sub-groups can then be pruned itself.
		for (IPyroObject m : new ArrayList<IPyroObject>(d_members)) {
			if (m instanceof Composite) {
				Composite<?> group = (Composite<?>) m;
				group.prune(filter);
				if (group.d_members.isEmpty() && filter.test(group))
					remove(group);
			}
		}
	}

	/**
	 * A copy with copies of the members.
	 */
	@Override
	public Object clone() {
		// The copy has no domain while its members are added, so the model hears of none of the
		// copies.
		Composite<T> copy = (Composite<T>) super.clone();
		copy.d_domain = null;
		copy.d_members = new ArrayList<IPyroObject>();
		for (IPyroObject m : d_members)
			copy.add((IPyroObject) m.clone());
		return copy;
	}

	@Override
	public String toString() {
		return d_name;
	}

	/**
	 * The value the objects share, {@link #MIXED} when they differ, or null
	 * when there are none.
	 */
	public static <V> Object getProperty(Iterator<V> values, BiPredicate<? super V, ? super V> equal) {
		// No values gives null, the same as values that are all null. For example, 2, 2, 3 gives
		// MIXED and 2, 2 gives 2.
		if (!values.hasNext())
			return null;
		V first = values.next();
		while (values.hasNext())
			if (!equal.test(first, values.next()))
				return MIXED;
		return first;
	}

	/** What {@link #getProperty(IObjectProp, Collection)} returns when the objects' values differ (the same as {@link #MIXED}). */
	public static final Object NON_UNIFORM = MIXED;

	/**
	 * The value of the property that the objects having it share (equal
	 * values), {@link #NON_UNIFORM} when their values differ, or null when
	 * none has it.
	 */
	public static <T, V> Object getProperty(IObjectProp<T, V> prop, Collection<? extends T> objs) {
		List<Object> values = new ArrayList<Object>();
		for (T obj : objs)
			if (appliesTo(prop, obj))
				values.add(prop.get(obj));
		// Null-safe equality: two nulls count as equal.
		return getProperty(values.iterator(), (a, b) -> a == b || (a != null && a.equals(b)));
	}

	/** Gives the value to each of the objects that has the property. */
	public static <T, V> void setProperty(IObjectProp<T, V> prop, V value, Collection<? extends T> objs) {
		for (T obj : objs)
			if (appliesTo(prop, obj))
				prop.set(obj, value);
	}

	private static boolean appliesTo(IObjectProp<?, ?> prop, Object obj) {
		// A plain IObjectProp applies to every object; an AObjectProp only to instances of its
		// type.
		return !(prop instanceof AObjectProp) || ((AObjectProp<?, ?>) prop).d_objType.isInstance(obj);
	}

	/**
	 * A property of objects of one type, read and written for many objects at
	 * once by the editing dialogs.
	 */
	public interface IObjectProp<T, V> {
		void set(T object, V value);

		Object get(T object);
	}

	public static abstract class AObjectProp<T, V> implements IObjectProp<T, V> {
		private final Class<T> d_objType;

		public AObjectProp(Class<T> objType) {
			d_objType = objType;
		}
	}
}
