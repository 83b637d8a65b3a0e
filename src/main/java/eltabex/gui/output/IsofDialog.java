package eltabex.gui.output;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Task;

/**
 * Allows the user to choose which quantities are output
 * as isosurfaces, along with their contour values.
 */
public class IsofDialog extends guiDialog {
	private static final long serialVersionUID = -2175863594477471684L;

	/**
	 * d_isofList below reads d_pyroMod, and d_model's constructor uses both, so these initializers
	 * must stay in this order.
	 */
	private final PyroMod d_pyroMod = EltaBex.getApp().getMediator();
	private final UnitSystem d_unitSystem = EltaBex.getApp().getUnitSystem();
	private final IsosurfaceMgr d_isofList = d_pyroMod.getIsofList();
	
	private final guiTable d_table;
	private final IsofTableModel d_model = new IsofTableModel();
	private final guiComboBox<VelocitySign> d_velSignCB;
	
	public IsofDialog(JFrame owner) {
		super(owner, Intl.intl("Animated Isosurfaces"), 9);
		d_table = new guiTable(d_model, 0);
		
		// set up the column editor and renderer
		TableColumn contourCol = d_table.getColumnModel().getColumn(2);
		contourCol.setCellRenderer(new UnitDoubleListRenderer());
		contourCol.setCellEditor(new UnitDoubleListEditor());
		
		// place the table in a scroll pane
		JScrollPane ptPane = new JScrollPane(d_table);
		
		// limit the width of the "enabled" checkbox column
		TableColumn enableCol = d_table.getColumnModel().getColumn(0);
		enableCol.setMaxWidth(enableCol.getPreferredWidth());
		
		// have some extra room in the dialog for the contour value list
		contourCol.setPreferredWidth(200);
		d_table.autoSizeColumns(true, 200);
		
		// velocity index
		guiLabel velSignLbl = new guiLabel(Intl.intl("Velocity Sign:"));
		velSignLbl.setToolTipText("VELO_INDEX");
		// Must exist before d_model.loadValues runs, because loading selects the saved velocity
		// sign in this combo box.
		d_velSignCB = new guiComboBox<VelocitySign>(VelocitySign.values());
		
		// set up the layout
		guiPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		
		guiLabel helpLbl = new guiLabel(Intl.intl(
				"Multiple contour values must be separated by a semi-colon (;)."));
		
		int r = 0;
		GridBagUtil.add(pane, ptPane, 0, r++, 2, 1, 0, 18, 6, 12, 1, 1.0, 1.0, 17);
		GridBagUtil.add(pane, helpLbl, 0, r++, 2, 1, 0, 18, 12, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(pane, velSignLbl, 0, r, 1, 1, 0, 18, 6, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(pane, d_velSignCB, 1, r++, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);
		
		// load the current values
		d_model.loadValues();
		
		// allow the user to resize the dialog
		setResizable(true);
		setMinimumSizeEnabled(true);
		
		// load preferred size
		loadPreferredSize(PyroPrefs.LastIsofDlgSizeX.key.toString(),
				PyroPrefs.LastIsofDlgSizeY.key.toString());
		
		// update the _VELO_INDEX fields when the user changes the selection
		d_model.addTableModelListener(new TableModelListener() {
			// Registered after loadValues, so loading saved isosurfaces neither moves the
			// selection nor runs the consistency updates. The setValueAt on column 0 below fires a
			// second event, which re-enters this method with c == 0.
			public void tableChanged(TableModelEvent evt) {
				int r = evt.getFirstRow();
				int c = evt.getColumn();
				
				if (c == 0) {
					// the enabled state changed
					if ((Boolean)d_model.getValueAt(r, c))
						// start editing the contour values cell
						d_table.changeSelection(r, 2, false, false);
					
					// make sure the _VELO_INDEX fields are only enabled if velocity is
					// enabled
					updateVelIndexComps(velSignLbl, d_velSignCB);
				} else if (c == 2) {
					// an entry in the contour value list changed
					@SuppressWarnings("unchecked")
					List<UnitDouble> cValues = (List<UnitDouble>)d_model.getValueAt(r, c);
					// A null or empty list unchecks the row and a non-empty list checks it, so
					// clearing a contour cell disables that quantity.
					boolean emptyList = cValues == null || cValues.isEmpty();
					
					// update the "enabled" checkbox to be consistent with the state
					// of the list
					d_model.setValueAt(!emptyList, r, 0);
				}
			}
		});
		
		// Sets the initial enabled state from the values just loaded.
		updateVelIndexComps(velSignLbl, d_velSignCB);
	}
	
	/**
	 * Ensure the _VELO_INDEX fields are only enabled when velocity is
	 * enabled in the table, otherwise just disable them
	 * 
	 * @param comps the components to disable or enable based on the status
	 * of the velocity row in the table
	 */
	private void updateVelIndexComps(Component... comps) {
		// Requires VELOCITY to be one of the table's rows.
		int row = d_model.d_ixMap.get(Quantity.VELOCITY.create());
		boolean enable = d_model.d_enableStatus[row];
		
		for (Component comp : comps)
			comp.setEnabled(enable);
	}
	
	public int doModal() {
		// The size is saved however the dialog closes. The model is written only when doModal
		// returns 1.
		int toRet = super.doModal();
		
		// save preferred size
		savePreferredSize(PyroPrefs.LastIsofDlgSizeX.key.toString(),
				PyroPrefs.LastIsofDlgSizeY.key.toString());
		
		//push the new values in the model to the pyroModel
		if (toRet == 1)
			d_model.saveValues();
		
		return toRet;
	}
	
	/**
	 * Validates the data in the table
	 * 
	 * @return {@code true} if the data in the table has valid data
	 */
	public boolean validateData(boolean applying, boolean maybeNo) {
		// The superclass checks run first, and the table is checked only if they pass.
		if (!super.validateData(applying, maybeNo))
			return false;
		
		return d_model.validateData();
	}
	
	/**
	 * Renders a list of UnitDoubles in the unit of the row's quantity.
	 * 
	 * @param table source table
	 * @param row row to render
	 * @param col col to render
	 * @param udList list of UnitDouble's to render
	 * 
	 * @return the formatted values, separated by "; "
	 */
	private String renderUDList(JTable table, int row, int col, List<UnitDouble> udList) {
		// Values are shown in the current unit system's unit for the row's quantity, joined with
		// "; ". An empty list renders as an empty string.
		IQuantity lassenQuant = d_model.d_availQuant[row];
		Unit unit = d_unitSystem.getUnit(lassenQuant.get().unitType);

		StringBuffer sb = new StringBuffer();
		
		// generate a new delimited string
		if (!udList.isEmpty()) {
			for (int i = 0; i < udList.size(); ++i) {
				if (i != 0)
					sb.append("; ");
					
				sb.append(Global.format(udList.get(i).getValue(unit)));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Takes a String and parses it into a list of UnitDoubles whose units
	 * match the units for {@code lassenQuant}.
	 * 
	 * @param lassenQuant quantity currently being edited.  Provides units
	 * @param str String to parse, presumably a semicolon delimited list of
	 * doubles
	 * 
	 * @return a list of UnitDoubles whose units match the units of the given
	 * quantity, or {@code null} if there was an error converting the String
	 */
	private List<UnitDouble> parseUDList(IQuantity lassenQuant, String str) {
		Unit unit = d_unitSystem.getUnit(lassenQuant.get().unitType);
		List<UnitDouble> retList = new ArrayList<UnitDouble>();
		// Both spaces and semicolons split tokens, so "1; 2 3" gives three values, and ";;"
		// produces no empty tokens. An empty string gives an empty list, not null.
		StringTokenizer st = new StringTokenizer(str, " ;");
		
		while (st.hasMoreTokens()) {
			String strVal = st.nextToken().trim();
			try {
				// One unparseable token rejects the whole list.
				double val = Global.parseDouble(strVal);
				
				//assume that the original value was in the current unit, otherwise
				//we can't parse the list (e.g. temperature vs. temperaturecelsius)
				retList.add(new UnitDouble(val, unit));
			} catch (ParseException ex) {
				// bad list
				return null;
			}
		}
		
		return retList;
	}
	
	/**
	 * Manages UnitDoubleList editing for a cell.
	 */
	private class UnitDoubleListEditor extends DefaultCellEditor {
		private static final long serialVersionUID = -1074854858125563035L;
		private IQuantity d_editingQuant;
		private List<UnitDouble> d_list;
		
		public UnitDoubleListEditor() {
			super(new JTextField());
			((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
		}
		
		public Component getTableCellEditorComponent(JTable table,
		    Object value, boolean isSelected, int row, int column) {
			// get our component (JTextField)
			JTextField comp = (JTextField)getComponent();
			
			// get a reference to the quantity being edited
			d_editingQuant = d_model.d_availQuant[row];
			// save a reference to the current list
			d_list = (List<UnitDouble>) value;
			// render the original list and store as the text in the component
			comp.setText(renderUDList(table, row, column, d_list));
			
			return comp;
		}
		
		public boolean stopCellEditing() {
			// attempt to parse the text as a UnitDoubleList
			JTextField comp = (JTextField)getComponent();
			// Returning false leaves the editor open with the user's text, so a bad list is never
			// committed.
			List<UnitDouble> list = parseUDList(d_editingQuant, comp.getText());
			
			if (list == null)
				// bad list
				return false;
			
			// change our internal list to this new list
			d_list = list;
			// d_list must be replaced first, because stopping the edit makes the table read
			// getCellEditorValue and pass it to setValueAt.
			super.stopCellEditing();
			return true;
		}
		
		public Object getCellEditorValue() {
			return d_list;
		}
	}
	
	/**
	 * Renders a list of UnitDoubles in the unit of the row's quantity.
	 */
	private class UnitDoubleListRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 7427803260924126284L;

		public UnitDoubleListRenderer() {
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component comp = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			
			@SuppressWarnings("unchecked")
			List<UnitDouble> list = (List<UnitDouble>)value;
			
			// Replaces the text set by super, which would otherwise be the list's toString.
			setText(renderUDList(table, row, column, list));
			
			return comp;
		}
	}
	
	/**
	 * d_availQuant, d_enableStatus and d_contours are parallel arrays of the same length, indexed
	 * by table row. d_ixMap maps a quantity to that row.
	 */
	@SuppressWarnings("unchecked")
	private class IsofTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 4722072538908121092L;

		// maps quantities to indiceis into the data arrays
		private final Map<IQuantity, Integer> d_ixMap;
		
		// table data
		private final IQuantity[] d_availQuant;
		private final boolean[] d_enableStatus;
		private final List<UnitDouble>[] d_contours;
		
		public IsofTableModel() {
			QuantityUtil.TypeFilter filter = new QuantityUtil.TypeFilter(32);
			
			// get all allowable quantities
			List<IQuantity> allQuans = new ArrayList<>();
			
			// add the quantities in pyro model flag to the table if
			// they are of a type isosurfaces are meaningful to
			allQuans.addAll(QuantityUtil.generateAllObjectQuanties(d_pyroMod,
					filter, true));
			
			// add all the others (velocity, etc.)
			allQuans.addAll(QuantityUtil.generateStaticQuantities(filter, true));
			
			// convert to an array
			d_availQuant = allQuans.toArray(new IQuantity[allQuans.size()]);
			
			// generate indices for fast lookup
			d_ixMap = new HashMap<IQuantity, Integer>();
			int patrIx = 0;
			for (IQuantity quant : d_availQuant)
				d_ixMap.put(quant, patrIx++);
			
			d_enableStatus = new boolean[d_availQuant.length];
			Arrays.fill(d_enableStatus, false);
			
			// Java cannot create a generic array, so a raw List array is used; this is why
			// unchecked warnings are suppressed for the class.
			d_contours = new List[d_availQuant.length];
			
			for (int i = 0; i < d_availQuant.length; ++i)
				d_contours[i] = new ArrayList<UnitDouble>();
		}
		
		/**
		 * Determines if the data in the table is valid.
		 * 
		 * @return {@code true} if the data in the table is correct
		 */
		public boolean validateData() {
			// An enabled row with an empty contour list is rejected and a message is shown.
			for (int r = 0; r < getRowCount(); ++r) {
				// empty lists can't be the "enabled" option
				if ((Boolean)getValueAt(r, 0) &&
						((List)getValueAt(r, 2)).isEmpty()) {
					showMessageBox(Intl.intl("Each enabled quantity must have a" +
							" list of contour values."));
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Loads the current values from the Isosurface Manager so they are ready
		 * for editing
		 */
		public void loadValues() {
			for (Isosurface isof : d_isofList.flatten()) {
				IQuantity q = isof.getQuantity();
				// Each saved isosurface's quantity must be a row in the table.
				int r = d_ixMap.get(q);
				
				// Goes through setValueAt, so the saved contours are copied and matched to the
				// row's unit rather than shared.
				setValueAt(true, r, 0);
				setValueAt(isof.getContours(), r, 2);
				
				if (isof.getQuantity().get().equals(Quantity.VELOCITY))
					d_velSignCB.setSelectedItem(isof.getVelocitySign());
			}
		}

		
		/**
		 * Pushes values to the model after the user hits "OK" on the dialog
		 */
		public void saveValues() {
			// Builds the complete new set of isosurfaces from the enabled rows and replaces the
			// old set in one task. Rows that are not enabled are dropped.
			List<Isosurface> isofList = new ArrayList<Isosurface>();
			
			for (int i = 0; i < getRowCount(); ++i)
				if (d_enableStatus[i]) {
					IQuantity q = d_availQuant[i];
					List<UnitDouble> contours = (List<UnitDouble>)getValueAt(i, 2);
					
					Isosurface isof = new Isosurface(q, contours);
					
					if (q.get().equals(Quantity.VELOCITY))
						isof.setVelocitySign((VelocitySign)d_velSignCB.getSelectedItem());
						
					isofList.add(isof);
				}
			
			Task task = guiOutputUtil.taskReplaceObjs(d_isofList, isofList);
			d_pyroMod.getTaskManager().exec(task, Intl.intl("Save Isosurfaces"));
		}
		
		// number of columns
		public int getColumnCount() {
			// Column 3, the unit, is display-only. See isCellEditable.
			return 4;
		}

		// size of the quantity array
		public int getRowCount() {
			return d_availQuant.length;
		}
		
		// column names
		public String getColumnName(int col) {
			switch (col) {
				case 0 :
					return Intl.intl("Output");
				case 1 :
					return Intl.intl("Quantity");
				case 2 :
					return Intl.intl("Contour Values");
				case 3 :
					return Intl.intl("Unit");
			}
			
			return null;
		}
		
		// column class types
		public Class getColumnClass(int col) {
			switch (col) {
				case 0 :
					return Boolean.class;
				case 1 :
					return String.class;
				case 2 :
					return List.class;
				case 3 :
					return Unit.class;
			}
			
			assert false;
			return null;
		}
		
		// data values, corresponding to the column class types above
		public Object getValueAt(int row, int col) {
			switch (col) {
				case 0 :
					return d_enableStatus[row];
				case 1 :
					return d_availQuant[row].getDescription();
				case 2 :
					return d_contours[row];
				case 3 :
					return d_unitSystem.getUnit(d_availQuant[row].get().unitType);
			}
			
			assert false;
			
			return null;
		}
		
		// only the "enabled" and contour value columns are editable
		public boolean isCellEditable(int row, int col) {
			return col == 0 || col == 2;
		}
		
		// set the value of a quantity when the user selects it
		public void setValueAt(Object aValue, int row, int col) {
			boolean fireEvent = true;
			switch (col) {
				case 0 :
					// A null value leaves the enabled flag unchanged.
					if (aValue != null)
						d_enableStatus[row] = (Boolean)aValue;
					break;
				case 2 :
					// The list is always copied, so the table never shares a caller's list. Null
					// becomes an empty list.
					List<UnitDouble> udList = aValue == null ? new ArrayList<UnitDouble>(0) :
						(List<UnitDouble>)new ArrayList<UnitDouble>((List<UnitDouble>)aValue);
						
					IQuantity lassenQ = d_availQuant[row];
					Unit unit = d_unitSystem.getUnit(lassenQ.get().unitType);
					
					// convert the unit of the list if necessary;
					for (int i = 0; i < udList.size(); ++i) {
						UnitDouble ud = udList.get(i);
						// Incompatible values keep their number and take the row's unit without
						// conversion; for example, 5 in another unit type becomes 5 in the row's
						// unit. Compatible values keep their own unit.
						if (!UnitDouble.areCompatible(ud.getUnit(), unit))
							udList.set(i, new UnitDouble(ud.getValueNoUnit(), unit));
					}
					
					d_contours[row] = udList;
					
					break;
				default :
					// Only columns 0 and 2 are editable, so no other column should reach here, and
					// no event is fired for one.
					assert false;
					fireEvent = false;
			}
			
			if (fireEvent)
				fireTableCellUpdated(row, col);
		}

	}
}
