/*
 * Shows the warnings of a WarningReport in a dialog: a warning icon and message on top, a
 * read-only table with one row per warning and one column per info type, and buttons to save the
 * report to a text file or copy it to the clipboard. init copies the report's warnings into
 * d_warnings, builds the table, and loadValues fills each cell through getObjectAt.
 * Double-clicking a cell finds the warning whose values match that table row and pops up all of
 * its info. Before saving or copying, prepareForReport sorts the report by the table's current
 * sort column and order, so the text comes out in the same order as the table.
 */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import eltabex.Intl;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.WarningReport;

import thunderheadeng.gui.Application;

public class WarningDlg<T extends IWarning> extends guiDialog {
	private static final long serialVersionUID = 4781445495340909253L;
	
	/**
	 * Reacts only to double clicks on a real cell inside the report's row and column counts. The
	 * warning is looked up by the row's shown values rather than by indexing d_warnings with the
	 * row.
	 */
	private class MouseMessageListener extends MouseAdapter {
		public void mouseClicked(MouseEvent evt) {
			if(evt.getClickCount() < 2) return;
			
			int r = d_table.rowAtPoint(evt.getPoint());
			int c = d_table.columnAtPoint(evt.getPoint());
			if(r < 0 || c < 0) return;
			if(r >= d_report.getWarnings().size()) return;
			if(c >= d_report.getInfoTypes().length) return;
			
			// grab the warning
			T warning = findWarningForRow(r);
			// grab the message for the warning (pop-up the message)
			String msg = getMessageForWarning(warning);
			// The message holds one "description:  value" line per info type.
			JOptionPane.showMessageDialog(
				WarningDlg.this, msg,
				"Warning", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Suggests warning_log.txt as the file name. Cancelling the chooser returns before anything is
	 * sorted or written, and a write failure is shown in a message box instead of being thrown.
	 */
	private class SaveToFileAction extends AbstractAction {
		private static final long serialVersionUID = 4656191590391288940L;
		
		public void actionPerformed(ActionEvent e) {
			guiFileChooser fileChooser = new guiFileChooser("txt","Text Files");
			fileChooser.setAcceptAllFileFilterUsed(true);
			fileChooser.setSelectedFile(new File("warning_log.txt"));
			
			int result = fileChooser.showSaveDialog(WarningDlg.this);
			if (result != JFileChooser.APPROVE_OPTION) {
				return;
			}
			
			// Sorts before writing so the file lists warnings in the table's order.
			prepareForReport();
			
			File outFile = fileChooser.getSelectedFile();
			try {
				d_report.writeReport(outFile.getAbsolutePath());
			}
			catch (IOException e1) {
				showMessageBox(e1.getMessage());
			}
		}
	}
	
	private class CopyToClipboardAction extends AbstractAction {
		private static final long serialVersionUID = -7897925698417705455L;

		public void actionPerformed(ActionEvent e) {
			// sort the report the same way as the table
			prepareForReport();
			
			// prepareReport builds the whole report as text, which is put on the system clipboard
			// as a plain string selection.
			String txtReport = d_report.prepareReport();
			StringSelection ss = new StringSelection(txtReport);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
		}
	}
	
	/**
	 * A do-nothing editor: isCellEditable always returns false, so no cell editing starts.
	 * shouldSelectCell returning true still lets clicks select rows.
	 */
	private class CellEditor implements TableCellEditor {
		public Component getTableCellEditorComponent(JTable table, 
			Object value, boolean isSelected, int row, int column) 
		{
			return null;
		}
		
		public Object getCellEditorValue() {
			return null;
		}
		
		public boolean isCellEditable(EventObject anEvent) {
			return false;
		}
		
		public boolean shouldSelectCell(EventObject anEvent) {
			return true;
		}
		
		public boolean stopCellEditing() {
			return true;
		}
		
		public void cancelCellEditing() {}
		
		public void addCellEditorListener(CellEditorListener l) {}
		
		public void removeCellEditorListener(CellEditorListener l) {}
	}

	private class CellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -661138943373637331L;

		public Component getTableCellRendererComponent(
			JTable aTable, Object aValue, boolean isSelected,
			boolean hasFocus, int row, int column) 
		{
			// The "<html>" prefix makes the label render the value as HTML, so long text can wrap.
			// A null value becomes "<html>null" through string concatenation.
			String str = "<html>" + aValue;
			Component component =
				super.getTableCellRendererComponent(aTable, str, isSelected, hasFocus, row, column);
			// The tooltip shows the raw value without the prefix, and is set only for non-null
			// values.
			if (component instanceof JComponent && aValue != null) {
				JComponent jc = (JComponent) component;
				jc.setToolTipText(aValue.toString());
			}
			return component;
		}	
	}


	//**************************** Static Methods ******************************
	public static <T extends IWarning> WarningDlg create(Component parentComp, 
		String title, String message, WarningReport<T> warnings)
	{
		 // Owns the dialog by the nearest enclosing JDialog or JFrame of parentComp. If there is
		 // neither, it falls back to the application's active frame.
		 Component parentWin = Utils.findParentWindow(parentComp);
		 if(parentWin instanceof JDialog) {
			 return new WarningDlg<T>((JDialog)parentWin, title, message, warnings);
		 }
		 else if(parentWin instanceof JFrame) {
			 return new WarningDlg<T>((JFrame)parentWin, title, message, warnings);
		 }
		 else {
			 return new WarningDlg<T>(Application.getApp().getActiveFrame(), title, message, warnings);
		 }
	}
	
	
	//**************************** Data Members ********************************
	private WarningReport<T> d_report;
	/**
	 * Snapshot of the report's warnings, taken in report order when the dialog is built. Array
	 * indices serve as the model row numbers in loadValues.
	 */
	private T[] d_warnings;
	private guiTableEditor d_editor;
	private guiTable d_table;
	private JButton d_saveReportToFileButton;
	private JButton d_copyReportToClipBoardButton;


	//****************************** Methods ***********************************
	public WarningDlg(JDialog parent, String title, String message, WarningReport<T> report) {
		super(parent, title, 1);
		init(message, report);
	}
	
	public WarningDlg(JFrame parent, String title, String message, WarningReport<T> report) {
		super(parent, title, 1);
		init(message, report);
	}
	
	@SuppressWarnings("unchecked")
	private void init(String message, WarningReport<T> report) {
		d_report = report;
		
		// Array.newInstance with the report's element class gives an array whose runtime type
		// really is T[]. Because its size equals the list size, toArray fills this array in place.
		d_warnings = (T[]) Array.newInstance(d_report.getType(), d_report.getWarnings().size());
		d_report.getWarnings().toArray(d_warnings);
		
		Class<?>[] types = new Class<?>[d_report.getInfoTypes().length];
		// Every column is declared as String, whatever the info type holds.
		Arrays.fill(types, String.class);
		
		d_table = guiTableUtil.fixedColumnTable(d_report.getInfoDescriptions(),
												types, 7);
		d_table.setSortOrder(0);
		d_editor = new guiTableEditor(d_table, 0);
		d_table.setCellSelectionEnabled(false);
		d_table.setRowSelectionAllowed(true);
		
		// set the cellrenderer
		TableCellRenderer cellRenderer = new CellRenderer();
		TableCellEditor cellEditor = new CellEditor();
		// Applies the shared renderer and the non-editing editor to each info column.
		for (int k = 0; k < d_report.getInfoTypes().length; k++) {
			TableColumn column = d_table.getColumnModel().getColumn(k);
			column.setCellRenderer(cellRenderer);
			column.setCellEditor(cellEditor);
		}
		
		// add message listeners
		d_table.addMouseListener(new MouseMessageListener());
		
		JScrollPane scroller = new JScrollPane(d_editor);
		
		d_saveReportToFileButton = new JButton(Intl.intl("Save to File"));
		d_saveReportToFileButton.addActionListener(new SaveToFileAction());
		d_copyReportToClipBoardButton = new JButton(Intl.intl("Copy to Clipboard"));
		d_copyReportToClipBoardButton.addActionListener(new CopyToClipboardAction());
		
		// layout
		guiPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		
		Icon icon = UIManager.getIcon("OptionPane.warningIcon");
		JLabel warnLbl = new JLabel(icon);
		MultiLineLabel lbl = new MultiLineLabel(message);
		
		int row = 0;
		GridBagUtil.add(pane, warnLbl, 0, row, 1, 1, 0, 0, 12, 6, 2, 0.0, 0.0, 10);
		GridBagUtil.add(pane, lbl, 1, row, 1, 1, 0, 0, 12, 0, 2, 1.0, 0.0, 10);
		++row;
		GridBagUtil.add(pane, scroller, 0, row, 2, 1, 0, 0, 12, 0, 1, 1.0, 1.0, 10);
		
		guiPanel bPane = new guiPanel(new FlowLayout(FlowLayout.CENTER,6,0));
		bPane.add(d_saveReportToFileButton);
		bPane.add(d_copyReportToClipBoardButton);
		++row;
		GridBagUtil.add(pane, bPane, 0, row, 2, 1, 0, 0, 0, 0, 2, 1.0, 0.0, 10);
		
		// add values to the table
		loadValues();
		d_table.autoSizeColumns(true);
		setResizable(true);
		setMinimumSizeEnabled(true);
		setPreferredSize(new Dimension(500, 300));
	}
	
	/**
	 * Returns the message for the warning
	 * @param warning - the warning to generate the message for
	 */
	private String getMessageForWarning(T warning) {
		// Builds the text by walking info types and descriptions in parallel, so both arrays must
		// have the same length and order.
		String msg = "";
		
		// create the rows
		int[] types = d_report.getInfoTypes();
		String[] infoDescs = d_report.getInfoDescriptions();
		for (int k = 0; k < types.length; k++) {
			int type = types[k];
			Comparable value = warning.getWarningInfo(type);
			msg += infoDescs[k] + ":  " + value.toString() + "\n";
		}
		
		return msg;
	}
	
	/**
	 * Fills the model so that row j, column k holds info type getInfoTypes()[k] of d_warnings[j].
	 */
	private void loadValues() {
		int[] types = d_report.getInfoTypes();
		
		// create the rows
		for (int j = 0; j < d_warnings.length; j++) {
			for (int k = 0; k < types.length; k++) {
				d_table.getModel().setValueAt(getObjectAt(j,k), j, k);
			}
		}
	}
	
	//****************************** Methods ***********************************
    public Comparable getObjectAt(int rowIndex, int columnIndex) {
    	// Maps a column to its info type code, then asks that warning for the value. For example,
    	// column 1 reads type getInfoTypes()[1].
    	int type = d_report.getInfoTypes()[columnIndex];
    	Comparable value = d_warnings[rowIndex].getWarningInfo(type);
    	return value;
    }

	/**
	 * Scans the warnings linearly and returns the first one whose values equal, column by column,
	 * what the table shows in that row. Two nulls count as equal. Warnings with identical values
	 * cannot be told apart, so the first one is returned. If nothing matches, it falls back to the
	 * warning at the same index as the row.
	 */
	private T findWarningForRow(int row) {
		int[] types = d_report.getInfoTypes();
		for (int j = 0; j < d_warnings.length; j++) {
			boolean match = true;
			for (int k = 0; k < types.length && match; k++) {
				// Reads through the table, so this is the value displayed in that row after any
				// sorting.
				Object shown = d_table.getValueAt(row, k);
				Comparable value = getObjectAt(j, k);
				match = (value == null) ? shown == null : value.equals(shown);
			}
			if (match) return d_warnings[j];
		}
		return d_warnings[row];
	}

	/**
	 * Turns the table's sort column into an info type and passes the sort order through unchanged.
	 * Orders 0, 1 and 2 map to themselves, and any other value becomes 0; the assert trips there
	 * only when assertions are enabled.
	 */
	private void prepareForReport() {
		// sort accordingly...
		int c = d_table.getSortColumn();
		int type = d_report.getInfoTypes()[c];
		int order;
		switch (d_table.getSortOrder()) {
		case 0:
			order = 0;
			break;
		case 1:
			order = 1;
			break;
		case 2:
			order = 2;
			break;
		default:
			assert(false);
			order = 0;
			break;
		}
		
		// Reorders the report's own warning list, which both writeReport and prepareReport then
		// follow.
		d_report.sortWarnings(type, order);
	}
}
