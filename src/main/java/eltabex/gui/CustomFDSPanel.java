package eltabex.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

import eltabex.Intl;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.BitOptions;

/**
 * Edits custom FDS name/value rows for one or more objects at once. A value that differs between
 * the objects shows as MULTIPLE, and saving leaves that name's value unchanged on each object.
 */
public class CustomFDSPanel extends guiPanel implements Modifiable {

	private static final long   serialVersionUID = 967771464268406086L;

	public static final int     FORCE_WRITE   = 0x01;
	public static final int     DISPLAY_TITLE = 0x02;
	public static final int     INSET_BORDER  = 0x04;

	/**
	 * Compared by reference (==), so only this instance marks a mixed value. Text the user types
	 * that reads the same is saved as an ordinary value.
	 */
	private final String        MULTIPLE      = Intl.intl( "<multiple>" );

	private final BitOptions    d_options;
	private guiTable            d_table;
	private guiCheckBox         d_forceWrite;
	private String              d_implicitRecordType;

	private Map<Integer, AAdvancedObjPanel> d_advancedProps;

	/** Empty or a single type means we have implicit records, otherwise we have
	 *  explicit records.
	 */
	private Set<String>         d_loadedTypes     = Collections.emptySet();

	/**
	 * Starts with no types: two columns and no implicit type, so save() ignores every row until
	 * load() or setTypes() supplies a type.
	 */
	public CustomFDSPanel( int options ) {
		d_advancedProps = new LinkedHashMap<>();
		d_options = new BitOptions( options );
		initGui( Collections.EMPTY_SET, d_options );
	}

	public void clear() {
		if( d_table != null ) {
			((guiDefaultTableModel)d_table.getModel()).setRowCount( 0 );
		}
		setModified( false );
	}

	/**
	 * Runs again on every load and setTypes, rebuilding the table from scratch. More than one type
	 * adds a leading "Record" column. Other code reads a column count of 3 as this explicit mode.
	 */
	protected void initGui( Set<String> types, BitOptions options ) {
		removeAll();

		// Use explicit recordTypes column?
		if( types.size() > 1 ) {
			d_table = guiTableUtil.fixedColumnTable( new String[] {
					Intl.intl( "Record" ), Intl.intl( "Name" ),
					Intl.intl( "Value" ) }, new Class[] {
					String.class, String.class, String.class } );
			d_table.setColumnOptions( 0, types );

			// Records are not implicit
			d_implicitRecordType = null;
		}

		// Don't use record types column
		else {
			d_implicitRecordType = !types.isEmpty() ? types.iterator().next() : null;
			d_table = guiTableUtil.fixedColumnTable( new String[] {
					Intl.intl( "Name" ), Intl.intl( "Value" ) },
					new Class[] { String.class, String.class } );
		}

		// Add a row editor
		guiTableEditor rowEditor = new guiTableEditor( d_table, 22 );
		d_table.getParent().setPreferredSize( new Dimension( 150, 1 ) );
		d_table.setPreferredScrollableViewportSize(
				new Dimension( 150, rowEditor.getPreferredSize().height ) );

		GridBagHelper helper = new GridBagHelper( this,
				options.get( INSET_BORDER ) );

		if( options.get( DISPLAY_TITLE ) ) {
			String typesStr = "";

			for( String type : types ) {
				if( !typesStr.isEmpty() ) typesStr += ",";
				typesStr += type;
			}

			typesStr = String.format( Intl.intl( "Additional Fields (%s)" ), typesStr );
			helper.addFilledRow( new TitleSeparator( typesStr ) );
			helper.indent();
		}

		// Checkbox
		d_advancedProps.clear();
		populateAdvancedObjPanels( options );
		if( options.get( FORCE_WRITE ) ) {
			helper.addRow( new Object[] { d_advancedProps.get( FORCE_WRITE ) } );
		}

		// Table and table editor
		helper.addRow( new Object[] { rowEditor, new double[] { 1., 1. },
				new int[] { 0, 0 } } );
		helper.finalizeRows();
	}

	/** @return empty or a single entry means we're fully managed implicit records,
	 *          otherwise we have explicit records.
	 */
	public Set<String> getLoadedTypes() { return d_loadedTypes; }

	public void load( ICustomFDSPropsContainer... domainObjects ) { load( Arrays.asList( domainObjects ) ); }

	public void load( Collection<? extends ICustomFDSPropsContainer> domainObjects ) {
		load( domainObjects, new AdvPropWrapper[0] );
	}

	/**
	 * Loads the custom props of the domain objects and any advanced properties.
	 */
	public void load( Collection<? extends ICustomFDSPropsContainer> domainObjects,
			AdvPropWrapper...advancedProps ) {
		// initGui must run before the rows are loaded because it replaces the table. The wrappers'
		// option bits are ORed in so each wrapper has a panel to load into.
		Map<String,Map<String,String>> data = mergeProps( domainObjects );
		d_loadedTypes = new HashSet<>( data.keySet() );
		initGui( d_loadedTypes,
				new BitOptions( d_options.getRaw() | getAdvOptions( advancedProps ) ) );
		data.entrySet().stream().forEachOrdered( e -> load( e.getKey(), e.getValue() ) );
		loadAdvancedObjPanels( advancedProps );
	}

	/** Change the custom types (record types) being displayed by this panel.
	 *
	 *  @param types Types to be displayed
	 *  @return      true if the panel held any data before the types were changed.
	 */
	public boolean setTypes( Collection<String> types ) {
		Set<String> newTypes = new HashSet<>( types );
		// Same set of types: nothing is rebuilt, and the method reports false even if data is
		// present.
		if( newTypes.equals( d_loadedTypes ) ) return false;
		Map<String,Map<String,String>> savedData = save();

		// True only if some type has at least one named row. Rows of types not in the new set are
		// discarded next.
		boolean result = savedData.values().stream().anyMatch( vals->!vals.isEmpty() );
		savedData.keySet().retainAll( newTypes );

		boolean wasModified = isModified();
		// Read before initGui, which recreates the checkbox panel, and restored into the new one
		// afterwards.
		Object forceWrite = getAdvancedObjValue( FORCE_WRITE );
		int advOptions = forceWrite != null ? FORCE_WRITE : 0;
		initGui( newTypes, new BitOptions( d_options.getRaw() | advOptions ) );
		if( forceWrite != null ) d_advancedProps.get( FORCE_WRITE ).load( forceWrite );
		savedData.entrySet().stream().forEachOrdered( e -> load( e.getKey(), e.getValue() ) );
		d_loadedTypes = newTypes;

		// Each load(type, ...) clears the modified flag, so an earlier edit state is put back
		// here.
		if( wasModified ) {
			setModified( true ); // because of the reload
		}

		return result;
	}

	/**
	 * First pass: per type, the union of all names, each valued "". Second pass: the first object
	 * holding a name supplies its value. A later object with a different value, or without the
	 * name, turns it into MULTIPLE. For example, A has x=1 and B has x=2, so x becomes MULTIPLE.
	 */
	private Map<String,Map<String,String>> mergeProps(
			Collection<? extends ICustomFDSPropsContainer> domainObjects ) {
		Map<String,Map<String,String>> merged = new LinkedHashMap<>();
		Function<String,Map<String,String>> newMap =
				key->new LinkedHashMap<>( 1 );

		// The merged map gets initialized with the names of all domain objects'
		// custom fds props, each with an empty value
		for( ICustomFDSPropsContainer container : domainObjects ) {
			for( String recordType : container.getCustomFDSTypes() ) {
				Map<String,String> propMap =
						merged.computeIfAbsent( recordType, newMap );
				for( Entry<String,String> nameValue :
					container.getCustomFDSProps( recordType ).getProps().entrySet() ) {
					propMap.put( nameValue.getKey(), "" );
				}
			}
		}

		// Container: [DOMAIN OBJECT]. Merged: the set of keys, each containing
		// the map of names to values for a single domainObject type key.
		Set<String> notMatchedTypes = new HashSet<>( merged.keySet() );

		for( ICustomFDSPropsContainer container : domainObjects ) {

			// Skip types that the container doesn't have
			Collection<String> containerTypes = container.getCustomFDSTypes();
			for( Iterator<String> iter = notMatchedTypes.iterator(); iter.hasNext(); ) {
				String type = iter.next();
				if( !containerTypes.contains( type ) ) continue;

				int numMultiples = 0;
				Map<String,String> mergedProps = merged.get( type );
				Map<String,String> containerProps =
						container.getCustomFDSProps( type ).getProps();
				for( Entry<String,String> pair : mergedProps.entrySet() ) {
					String mergedValue = pair.getValue();
					if( mergedValue == MULTIPLE ) {
						++numMultiples;
					}
					else {
						String compareValue = containerProps.get( pair.getKey() );
						// This "" is the literal put in the first pass, so it is matched by
						// reference and means no value has been taken yet.
						if( compareValue != null && mergedValue == "" ) {
							pair.setValue( compareValue );
						}
						else if( compareValue == null || !compareValue.equals( mergedValue ) ) {
							pair.setValue( MULTIPLE );
							++numMultiples;
						}
					}
				}

				// IF NOTHING MATCHES, REMOVE IT FROM CONSIDERATION:
				if( numMultiples == mergedProps.size() ) iter.remove();
			}

			// If we've removed everything
			if( notMatchedTypes.isEmpty() ) return merged;
		}

		return merged;
	}

	/**
	 * Appends rows after the existing ones. Loading is not an edit, so the modified flag is
	 * cleared.
	 */
	protected void load( String type, Map<String,String> propList ) {
		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		int row = model.getRowCount();
		for( Entry<String, String> prop : propList.entrySet() ) {
			int col = 0;
			if( d_table.getColumnCount() == 3 ) {
				model.setValueAt( type, row, col++ );
			}
			model.setValueAt( prop.getKey(), row, col++ );
			model.setValueAt( prop.getValue(), row, col++ );
			++row;
		}
		setModified( false );
	}

	public void save( ICustomFDSPropsContainer... domainObjects ) { save( Arrays.asList( domainObjects ) ); }

	public void save( Collection<? extends ICustomFDSPropsContainer> domainObjects ) {
		// Without an edit the objects are left untouched, including the advanced props.
		if( !isModified() ) return;

		Map<String,Map<String,String>> data = save();

		// Go through each domain object and update. Use previous custom props to
		// prevent changing multiples if they have not been changed.
		Set<String> allSame = new HashSet<>();
		data.forEach( (k,v)->{
			if( v.values().stream().allMatch( val->val != MULTIPLE ) ) allSame.add( k );
		} );

		for( ICustomFDSPropsContainer container : domainObjects ) {
			for( String type : container.getCustomFDSTypes() ) {
				Map<String,String> values = data.get( type );
				Map<String,String> mergeMap;
				// A type with no MULTIPLE value is written as shown. A type no longer in the table
				// gets empty props. Otherwise the object's own props are kept for MULTIPLE names,
				// the shown values are laid over them, and names deleted from the table are
				// removed. For example, {a=1,b=2} with shown a=MULTIPLE, c=5 becomes {a=1,c=5}.
				if( allSame.contains( type ) ) {
					mergeMap = values;
				}
				else if( values == null ) {
					mergeMap = Collections.EMPTY_MAP;
				}
				else {
					mergeMap = new LinkedHashMap<>( container.getCustomFDSProps( type ).getProps() );
					for( Entry<String,String> e : values.entrySet() ) {
						if( e.getValue() == MULTIPLE ) continue;
						mergeMap.put( e.getKey(), e.getValue() );
					}
					mergeMap.keySet().retainAll( values.keySet() );
				}
				container.setCustomFDSProps( type, CustomFDSProps.get( mergeMap ) );
			}
		}

		// Advanced Props
		saveAdvanced( domainObjects );
	}

	/**
	 * All custom advanced objects that require special attention will be dealt with
	 * in this method. The incoming list is the list of domainObjects
	 */
	protected void saveAdvanced( Collection<? extends ICustomFDSPropsContainer> domainObjects ) {
		if( d_advancedProps.containsKey( CustomFDSPanel.FORCE_WRITE ) ) {
			for( ICustomFDSPropsContainer container : domainObjects ) {
				// Only AWriteablePyroObject containers carry the force-write flag. Other
				// containers are skipped.
				if( container instanceof AWriteablePyroObject )
					((AWriteablePyroObject)container).setForceWrite( (Boolean)getAdvancedObjValue( CustomFDSPanel.FORCE_WRITE ) );
			}
		}
	}

	/**
	 * Rows whose type is null, as in implicit mode with no type, are ignored. A type is registered
	 * before its name is checked, so a type with only blank-name rows maps to an empty map. A
	 * blank value becomes MULTIPLE, which keeps each object's own value on save.
	 */
	protected Map<String,Map<String,String>> save() {
		Map<String,Map<String,String>> result = new LinkedHashMap<>();
		Function<String,Map<String,String>> newMap = type->new LinkedHashMap<>();

		int n = d_table.getRowCount();
		String type;

		for( int i = 0; i < n; ++i ) {
			int c = 0;
			type = d_implicitRecordType;

			// For explicit types, first column is the recordType:
			if( d_table.getColumnCount() == 3 ) {
				type = (String)d_table.getValueAt( i, c++ );
			}

			// Is defined:
			if( type != null ) {
				Map<String,String> values = result.computeIfAbsent( type, newMap );
				String name = (String)d_table.getValueAt( i, c++ );
				if( name == null || name.trim().isEmpty() ) continue;

				String value = (String)d_table.getValueAt( i, c++ );
				if( value == null || value.trim().isEmpty() ) value = MULTIPLE;

				values.put( name, value );
			}
		}
		return result;
	}

	/**
	 * Returns null when no panel exists for that option.
	 */
	public Object getAdvancedObjValue( int option ) {
		if( d_advancedProps.get( option ) != null ) return d_advancedProps.get( option ).getValue();
		return null;
	}

	private void populateAdvancedObjPanels(BitOptions options) {
		if( options.get( FORCE_WRITE ) ) {
			AdvancedCheckBoxPanel panel = new AdvancedCheckBoxPanel( Intl.intl( "Always Write FDS Record" ) );
			d_advancedProps.put( FORCE_WRITE, panel );
		}
	}

	/**
	 * Populates the data in the advanced panels from wrappers passed in
	 */
	private void loadAdvancedObjPanels(AdvPropWrapper... advancedProps) {
		for( AdvPropWrapper advPropWrapper : advancedProps ) {
			// Only FORCE_WRITE creates a panel, so a wrapper with any other option finds no panel
			// here.
			d_advancedProps.get( advPropWrapper.getOption() ).load( advPropWrapper.getObj() );
		}
	}

	private int getAdvOptions( AdvPropWrapper...advancedProps ) {
		int result = 0;
		for( AdvPropWrapper advPropWrapper : advancedProps ) {
			result |= advPropWrapper.getOption();
		}
		return result;
	}

	/**
	 * Wraps an object providing a way to funnel the information during the
	 * load call
	 */
	public static class AdvPropWrapper<T> {
		private int option;
		private T   obj;

		public AdvPropWrapper(T obj, int option) {
			this.obj = obj;
			this.option = option;
		}

		public int getOption() { return option; }
		public T getObj() { return obj; }
	}

	/**
	 * An abstract parent for the advanced option panels so that a list can be
	 * maintained and actions easily performed on all of them
	 */
	private abstract class AAdvancedObjPanel<T> extends guiPanel {
		private static final long serialVersionUID = -6764100768120926352L;

		public abstract void load(T value);
		public abstract T getValue();
	}

	/**
	 * A wrapper panel class for holding a single checkbox
	 */
	private class AdvancedCheckBoxPanel extends AAdvancedObjPanel<Boolean> {

		private static final long   serialVersionUID = -201726824989459104L;
		private guiCheckBox         d_optCB;

		public AdvancedCheckBoxPanel(String label) {
			super();
			setLayout( new GridBagLayout() );
			GridBagHelper helper = new GridBagHelper( this );
			d_optCB = new guiCheckBox( label );
			helper.addRow( new Object[] { d_optCB } );
			helper.finalizeRows();
		}

		@Override
		public void load(Boolean value) {
			// Unboxes the value, so a null value cannot be loaded.
			d_optCB.setSelected( value );
			setModified( false );
		}

		@Override
		public Boolean getValue(){
			return d_optCB.isSelected();
		}
	}
}
