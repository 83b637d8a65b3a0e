package eltabex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;

/**
 * Helpers for the model's collections.
 */
public final class Util {
	private Util() {
	}

	/**
	 * Keeps in the collection only the nulls and the elements of the given
	 * type.
	 */
	public static <T> void keepIfNullOr(Collection<T> c, Class<?> type) {
		// Nulls are always kept; only non-null elements are tested.
		c.removeIf(e -> e != null && !type.isInstance(e));
	}

	/**
	 * Keeps in the collection only the nulls and the elements that pass the
	 * test.
	 */
	public static <T> void keepIfNullOr(Collection<T> c, Predicate<? super T> test) {
		c.removeIf(e -> e != null && !test.test(e));
	}

	/** Keeps in the collection only the nulls. */
	public static <T> void keepOnlyNull(Collection<T> c) {
		c.removeIf(Objects::nonNull);
	}

	/** The position of the item (an equal element) in the collection's order; -1 when it isn't there. */
	public static int indexOf(Collection<?> c, Object item) {
		int i = 0;
		for (Object e : c) {
			// Objects.equals, so a null item finds the first null element.
			if (Objects.equals(e, item))
				return i;
			i++;
		}
		return -1;
	}

	/** Whether the collection holds any of the items. */
	public static boolean containsAny(Collection<?> c, Object[] items) {
		for (Object item : items)
			if (c.contains(item))
				return true;
		return false;
	}

	/**
	 * The objects, sorted: comparable ones by their own order, the others by
	 * name.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> List<T> sort(Collection<?> objs) {
		// Sorts a copy; the argument's order is untouched.
		List<T> ret = new ArrayList<T>((Collection<T>) objs);
		ret.sort((a, b) -> {
			// compareTo is used only between objects of the same class, so comparables of
			// different classes are ordered by name instead of throwing ClassCastException.
			if (a instanceof Comparable && b instanceof Comparable && a.getClass() == b.getClass())
				return ((Comparable) a).compareTo(b);
			return String.CASE_INSENSITIVE_ORDER.compare(getName(a), getName(b));
		});
		return ret;
	}

	/** The objects in the group and its sub-groups, sorted (see {@link #sort(Collection)}). */
	public static <T> List<T> sort(Composite<T> group) {
		return sort(group.flatten());
	}

	/** The name of a named object, else its text. */
	public static String getName(Object obj) {
		// Objects that aren't named, null included, are named by String.valueOf, so null sorts as
		// "null".
		return obj instanceof INamed ? ((INamed) obj).getName() : String.valueOf(obj);
	}

	/**
	 * Whether the user may delete the object from the model: an object of one
	 * of its groups, but a predefined surface.
	 */
	public static boolean canDelete(PyroMod mod, Object obj) {
		if (!(obj instanceof IPyroObject) || !(((IPyroObject) obj).getParent() instanceof Composite))
			return false;
		return !(obj instanceof Surface && ((Surface) obj).isPredefined());
	}

	/**
	 * The name the object may be given: the name trimmed, when it is not
	 * empty, holds no quote (FDS writes names between quotes) and no other
	 * object of the model's name space of the object goes by it.
	 *
	 * @throws IllegalArgumentException saying, for the user, why the name
	 *         can't be given
	 */
	public static String validateName(PyroMod mod, INamed obj, String name) {
		// A null name counts as empty.
		String valid = name == null ? "" : name.trim();
		if (valid.isEmpty())
			throw new IllegalArgumentException(Intl.intl("The name must not be empty."));
		if (valid.indexOf('\'') >= 0 || valid.indexOf('"') >= 0)
			throw new IllegalArgumentException(Intl.intl("The name must not hold quotes."));
		// The object's own current name passes even though it is registered; without a model no
		// uniqueness check is made.
		if (!valid.equals(obj.getName()) && mod != null && mod.getNames(obj).isRegistered(valid))
			throw new IllegalArgumentException(
					String.format(Intl.intl("The name \"%s\" is already in use. Each name must be unique."), valid));
		return valid;
	}

	/** The kind of the object, in words (e.g. "Planar Slice"). */
	public static String getCatName(Object obj) {
		// A space goes before each capital that follows a lower-case letter or digit:
		// "PlanarSlice" gives "Planar Slice", while a run of capitals stays joined.
		return obj.getClass().getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1 $2");
	}
}
