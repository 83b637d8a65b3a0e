package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import eltabex.Intl;
import eltabex.io.TimeHistoryData;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/**
 * Shows a time history file of an FDS run (e.g. CHID_hrr.csv, CHID_devc.csv)
 * as a table: a column for each of its values, headed by its label and unit,
 * and a row for each time written. Refresh reads the file again, to follow
 * a run that is still writing it.
 */
public class TimeHistoryDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final File d_file;
	private final HistoryModel d_model;
	private final JTable d_table;
	private final guiLabel d_rowsLbl = new guiLabel("");

	/**
	 * @param data the history read from the file
	 */
	public TimeHistoryDlg(Window owner, File file, TimeHistoryData data) {
		super(owner, String.format(Intl.intl("Time History - %s"), file.getName()), CLOSE);
		d_file = file;
		d_model = new HistoryModel(data);
		setResizable(true);

		d_table = new JTable(d_model);
		JScrollPane scroll = new JScrollPane(d_table);
		scroll.setPreferredSize(new Dimension(640, 400));
		getDialogPane().add(scroll, BorderLayout.CENTER);

		JButton refresh = new JButton(Intl.intl("Refresh"));
		refresh.addActionListener(e -> refresh());
		JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
		south.add(refresh);
		south.add(d_rowsLbl);
		getDialogPane().add(south, BorderLayout.SOUTH);

		// Also sets the resize mode and the row count shown, which the model alone does not.
		setData(data);
	}

	/** Reads the file again and shows what it holds now. */
	public void refresh() {
		try {
			// When the file can't be read, the table keeps showing what it showed before.
			setData(d_model.d_data.refresh());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this,
					String.format(Intl.intl("Could not read %1$s:%n%2$s"), d_file, e.getMessage()),
					Intl.intl("Time History"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void setData(TimeHistoryData data) {
		d_model.d_data = data;
		// The structure, not only the rows: the columns may differ after a refresh, and the table
		// rebuilds its columns from the model. Up to 8 columns share the width; 9 or more keep
		// theirs and scroll sideways.
		d_model.fireTableStructureChanged();
		// many columns keep their width and scroll; a few share the width
		d_table.setAutoResizeMode(
				data.getLabels().size() > 8 ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_ALL_COLUMNS);
		d_rowsLbl.setText(String.format(Intl.intl("%d rows"), data.getNumValues()));
	}

	/** The columns of the file, one row for each time written. */
	private static class HistoryModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		private TimeHistoryData d_data;

		HistoryModel(TimeHistoryData data) {
			d_data = data;
		}

		@Override
		public int getRowCount() {
			return d_data.getNumValues();
		}

		@Override
		public int getColumnCount() {
			return d_data.getLabels().size();
		}

		@Override
		public String getColumnName(int column) {
			String unit = d_data.getUnits().get(column);
			String label = d_data.getLabels().get(column);
			// A label "HRR" with unit "kW" heads its column "HRR (kW)"; an empty unit shows the
			// label alone.
			return unit.isEmpty() ? label : label + " (" + unit + ")";
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Double, so the table shows the values with its number renderer; each must be a
			// Double or null.
			return Double.class;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// The labels, units and rows are taken to be of one length, as the file gives them.
			return d_data.getValues(row).get(column);
		}
	}
}
