package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

/**
 * The PyroComboBox shows a list of PyroObjects, of a single type,
 * which belong to a specified manager object.
 * @see eltabex.PyroMod
 */
public class PyroComboBox<T extends IPyroObject> extends guiComboBox<T> implements IEventObserver {
	
	private static final long serialVersionUID = -5876637113437920205L;
	
	//*************************************************************************
	// Data members
	//*************************************************************************
	/** The PyroObject type to be displayed in this CB */
	private final Class<T> d_objType;
	
	/** The manager object containing the objects to be shown */
	private final IPyroObject d_manager;
	
	/** The name to give to a null value.  Null values are
	 * shown if this is not null. */
	private final String d_nullName;
	
	/** A predicate that all elements in this CB must satisfy. */
	private Predicate<T> d_filter;
	
	/** If true, this will include implicit objects */
	private boolean d_includeImplicitObjs;
	
	//*************************************************************************
	// Constructors, basic manipulation, component-specific overrides
	//*************************************************************************
	public PyroComboBox(IPyroObject manager, Class<T> type) {
		// The (T) cast picks the selected-object overload over the String one, since a bare null
		// would be ambiguous. With no null entry, the first object is then selected.
		this(manager, (T)null, type);
		selectFirstInstance();
	}
	
	/**
	 * Creates a combo box which shows the specified manager's objects
	 * which are of type objType.  If there is some value that should be
	 * denoted by null within the list, then setting nullDenotation displays
	 * a special <none> like string.
	 */
	public PyroComboBox(IPyroObject manager, String nullDenotation, Class<T> objType) {
		this(manager, null, nullDenotation, objType);
		// The list starts with the null entry, so this moves the initial selection past it to the
		// first real object.
		selectFirstInstance();
	}
	
	public PyroComboBox(IPyroObject manager, T selected, Class<T> objType) {
		this(manager, selected, null, objType);
	}
	
	public PyroComboBox(IPyroObject manager, T selected, String nullDenotation, Class<T> objType) {
		d_manager = manager;
		d_objType = objType;
		d_nullName = nullDenotation;
		d_filter = Filters.acceptAll();
		
		// All fields are assigned above because getObjList uses the manager, type and filter, and
		// the renderer uses the null name.
		setRenderer(createRenderer());
		
		// Without a domain the observer is never registered, so the list is built only here and by
		// setFilter.
		Collection<?> objList = getObjList();
		ComboBoxModel newModel = createModel(objList.toArray(new Object[objList.size()]));
		setModel(newModel);
		setSelectedItem(selected);
		// Observe the domain's events so the list can be updated on changes
		if(d_manager.getDomain() != null)
			((PyroMod)d_manager.getDomain()).getEvents().addObserver(this);
		
		// Store our minimum size
		setMinimumSize(getPreferredSize());
	}
	
	/**
	 * Skips null and non-matching entries. If the list has no instance, the selection is left
	 * unchanged.
	 */
	protected void selectFirstInstance() {
		for(int i = 0; i < getModel().getSize(); ++i) {
			Object obj = getModel().getElementAt(i);
			if(d_objType.isInstance(obj)) {
				setSelectedIndex(i);
				break;
			}
		}
	}
	
	protected ComboBoxModel createModel(Object[] elems) {
		return new DefaultComboBoxModel(elems);
	}
	
	/**
	 * @return The manager object whose members this combo box shows.
	 */
	public IPyroObject getManager() {
		return d_manager;
	}
	
	/**
	 * Gets this PyroComboBox's filter.
	 */
	public Predicate<T> getFilter() {
		return d_filter;
	}

	/**
	 * Sets the Predicate used to determine which elements
	 * are in this combo box's list.  Caution: Passing null
	 * as the filter will cause an assertion error.
	 * @param acceptabilityFilter
	 */
	public void setFilter(Predicate<T> acceptabilityFilter) {
		assert acceptabilityFilter != null;
		d_filter = acceptabilityFilter;
		updateList();
	}
	
	/**
	 * Creates the renderer which will be used to uniquely
	 * identify objects in this list.
	 */
	protected ListCellRenderer createRenderer() {
		return new UniqueObjCBRenderer();
	}
	
	/**
	 * Gets the string which will be used in the combobox
	 * for the specified object.
	 */
	protected String getObjName(IPyroObject mgr, T object) {
		return Util.getName(object);
	}
	
	/**
	 * Sorted by getObjName, so overriding that also changes the order. Only members of d_objType
	 * that pass d_filter are included.
	 */
	protected Collection<?> getDefaultList() {
		// The manager's members of the displayed type, sorted by name
		return theUtil.sort(new ANameSorter<T>() {
			@Override
			protected String getName(T obj) {
				return getObjName(d_manager, obj);
			}
		}, Hierarchy.flatten(d_manager.getMembers(), d_objType, d_filter));
	}
	
	/**
	 * Returns the list of values to display.  If d_nullName
	 * is set, then null is added at the front of the list.
	 */
	protected Collection<?> getObjList() {
		Collection<?> list = getDefaultList();
		
		// Add a value for null if it is allowed
		if(d_nullName != null) {
			// The null entry always sits at index 0, ahead of the sorted objects; the capacity is
			// one more than the list for it.
			ArrayList<Object> fullList = new ArrayList<Object>
				(list.size()+1);
			fullList.add(null);
			fullList.addAll(list);
			return fullList;
		}
		
		return list;
	}
	
	/**
	 * Returns the first instance of d_objType in the specified list, or
	 * null if the list doesn't contain a valid instance.
	 */
	private T findFirstInstance(Collection<?> objList) {
		for(Object o : objList)
			if(d_objType.isInstance(o))
				return d_objType.cast(o);
		
		return null;
	}
	
	/**
	 * Compares by identity, so an equal but distinct object counts as absent and triggers
	 * reselection.
	 */
	private boolean isInList(Collection<?> objList, T obj) {
		for(Object p : objList)
			if(obj == p)
				return true;
		
		return false;
	}
	
	protected void updateList() {
		// A null selection is kept as null, with no fallback. A vanished selection falls back to
		// the first instance, or to null if none remains.
		T sel = (T)getSelectedItem();
		T newSel = null;
		
		Collection<?> newValues = getObjList();
		
		// Change the selection if it is no longer in the list
		if(sel != null && !isInList(newValues, sel)) {
			// If an object is selected, we default to the first valid one
			newSel = findFirstInstance(newValues);
		} else // Keep the existing selection 
			newSel = sel;
		
		ComboBoxModel newModel = createModel(newValues.toArray(new Object[newValues.size()]));
		setModel(newModel);
		
		// Only a real change is announced to listeners. Restoring the same object after replacing
		// the model must not look like a user edit.
		if(newSel != sel) {
			setSelectedItem(newSel);
		} else {
			// Restore the selection without notifying the listeners
			ActionListener oldActionListeners[] = getActionListeners();
			// The listener arrays are copied before removal so exactly the same listeners can be
			// added back afterwards.
			ItemListener oldItemListeners[] = getItemListeners();
			
			for(ActionListener actionListener : oldActionListeners)
				removeActionListener(actionListener);
			
			for(ItemListener itemListener : oldItemListeners)
				removeItemListener(itemListener);
			
			setSelectedItem(newSel);
			
			for(ActionListener actionListener : oldActionListeners)
				addActionListener(actionListener);
			
			for(ItemListener itemListener : oldItemListeners)
				addItemListener(itemListener);
			
			// The selection was only restored, so it is not a modification
			setModified(false);
		}
	}
	
	//*************************************************************************
	// IEventObserver implementation
	//*************************************************************************
	@Override
	public void update(Events events) {
		// Refresh when objects of the shown type or the manager change
		if(!events.getAffectedChannels(d_objType).isEmpty() ||
		   !events.getAffectedChannels(d_manager.getClass()).isEmpty())
			updateList();
	}
	
	protected class UniqueObjCBRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -4890010126789220647L;
		
		@Override
		public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {
			// Component values are drawn as themselves, without the name lookup.
			if(value instanceof Component)
				return (Component)value;
			
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			String name = null;
			
			// With no null name a null cell returns without setText, leaving the empty text that
			// the superclass call set for null.
			if(value == null) {
				if(d_nullName != null)
					name = d_nullName;
				else
					return this;
			} else if(d_objType.isInstance(value)) {
				name = PyroComboBox.this.getObjName(d_manager, d_objType.cast(value));
			} else {
				name = value.toString();
			}
			
			setText(name);
			
			return this;
		}
	}
}
