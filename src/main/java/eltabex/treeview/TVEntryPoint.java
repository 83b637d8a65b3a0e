package eltabex.treeview;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The navigation tree's handling of one kind of model object.
 * <p>
 * The entries of objects that refer to other objects show things of them
 * (e.g. a surface's colour in an obstruction's icon): a change to an object
 * of a registered referenced type updates the entries of the objects that
 * refer to it.
 */
public abstract class TVEntryPoint {
	/** The types whose changes update the entries of the objects referring to them. */
	private static final Set<Class<?>> s_referencedUpdateTypes = new CopyOnWriteArraySet<Class<?>>();

	/**
	 * Registers types whose changes update the tree entries of the objects
	 * that refer to them.
	 */
	public static void registerReferencedUpdateTypes(Class<?>... types) {
		for (Class<?> type : types)
			s_referencedUpdateTypes.add(type);
	}

	/**
	 * Whether a change to an object of the type updates the tree entries of
	 * the objects that refer to it: whether it is (a subtype of) a registered
	 * type.
	 */
	public static boolean isReferencedUpdateType(Class<?> type) {
		for (Class<?> t : s_referencedUpdateTypes)
			if (t.isAssignableFrom(type))
				return true;
		return false;
	}
}
