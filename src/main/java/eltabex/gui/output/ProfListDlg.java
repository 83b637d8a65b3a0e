/*
 * Edits solid profile records in a six-column table: ID, X/Y/Z coordinates in a given length unit,
 * orientation and quantity. init fills rows from the flattened profile list. validateData rejects
 * IDs that repeat ignoring case. taskSaveTo rebuilds records from every row and returns a task
 * that replaces the list contents. Orientation is held in records as a signed axis code (±1, ±2,
 * ±3 for X, Y, Z) and shown as strings like "X+" through the two converter methods.
 */
package eltabex.gui.output;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Task;

public class ProfListDlg extends guiDialog
{
  // *** Data Members ***
  private static final long serialVersionUID = 9119082078203525066L;

  private guiTableEditor d_tableEd;
  /**
   * Coordinates are shown and read back in this unit, so display and save use the same scale.
   */
  private Unit d_uLen;

  // *** Constructors & Destructors ***

  public ProfListDlg(JFrame parent, Unit uLen)
  {
    super(parent, "Edit Solid Profiles", 9);

    d_uLen = uLen;
    String suffix = (" (" + uLen.toString() + ")");

    // Table - Model & View:
    String[] cols = {Intl.intl("ID"),
        Intl.intl("X") + suffix,
        Intl.intl("Y") + suffix,
        Intl.intl("Z") + suffix,
        Intl.intl("ORIENT"),
        Intl.intl("QUANTITY")};
    Class<?>[] colType = {String.class,
        Double.class,
        Double.class,
        Double.class,
        String.class,
        IQuantity.class};

    d_tableEd = new guiTableEditor(guiTableUtil.fixedColumnTable(cols, colType), 30);
    // Nulls are disallowed, and taskSaveTo's (double)(Double) unboxing would throw on an empty
    // numeric cell.
    d_tableEd.getTable().setNullValuesAllowed(false);

    guiTable t = d_tableEd.getTable();

    // The orientation column offers only the six valid strings, so str2ior normally finds a match.
    t.setColumnOptions(4, new String[]{
        ior2str(1), ior2str(-1),
        ior2str(2), ior2str(-2),
        ior2str(3), ior2str(-3)
    });
    
    QuantityUtil.TypeFilter filter = new QuantityUtil.TypeFilter(256);
    t.setColumnOptions(5, QuantityUtil.generateAllQuantities(EltaBex.getApp().getMediator(), filter, true));
    // A single Dimension with width 50 is applied to both the Double and the String default
    // renderers.
    Dimension prefSize = ((DefaultTableCellRenderer)t.getDefaultRenderer(Double.class)).getPreferredSize();
    prefSize.width = 50;
    ((DefaultTableCellRenderer)t.getDefaultRenderer(Double.class)).setPreferredSize(prefSize);
    ((DefaultTableCellRenderer)t.getDefaultRenderer(String.class)).setPreferredSize(prefSize);
    t.autoSizeColumns(50);
    // TODO fix table control to allow any cell preferred size to be set by gui, without having to do this lame hack of looking up DefaultTableCellRenderer
    
    // Dialog Pane:
    Container dlgPanel = this.getDialogPane();
    dlgPanel.setLayout(new BorderLayout());
    dlgPanel.add(d_tableEd, BorderLayout.CENTER);
  }

  // *** Other Public Methods ***
  public void init(ProfList profList)
  {
    int profCounter = 0;
    for (ProfRec rec : profList.flatten())
    {
      // Rows are filled in flatten order starting at row 0.
      this.setRow(profCounter, rec);
      profCounter++;
    }
  }

  /** Update the row in the data table to represent `rec'.
      @param row
      @param rec */
  private void setRow(int row, ProfRec rec)
  {
    TableModel model = d_tableEd.getTable().getModel();
    IQuantity currQuan = rec.getQuantity();
    // The point is converted to d_uLen so the numbers match the unit shown in the column headers.
    Point3d currPoint = rec.getPoint().getPoint3dValue(d_uLen);

    model.setValueAt(rec.getName(), row, 0);
    model.setValueAt(currPoint.x, row, 1);
    model.setValueAt(currPoint.y, row, 2);
    model.setValueAt(currPoint.z, row, 3);
    model.setValueAt(ior2str(rec.getIOR()), row, 4);
    model.setValueAt(currQuan, row, 5);
  }

  /** Return a task to save changes to the values entered in the GUI into `profList'.
  All list elements are deleted and new ones created. */
  public Task taskSaveTo(PyroMod mod, ProfList profList)
  {
    // Gather up data from the table:
    List<ProfRec> recList = new ArrayList<ProfRec>();
    guiTable t = d_tableEd.getTable();
    // Every table row becomes a record, so rows are read with no filtering.
    int rows = t.getModel().getRowCount();
    for (int row = 0; row < rows; row++)
    {
      String id = (String) t.getValueAt(row, 0);
      double x = (double) (Double) t.getValueAt(row, 1);
      double y = (double) (Double) t.getValueAt(row, 2);
      double z = (double) (Double) t.getValueAt(row, 3);
      // An unrecognised string becomes 0. For example, a record with code 5 shows as "?" and saves
      // back as 0.
      int ior = str2ior((String) t.getValueAt(row, 4));
      IQuantity quan = (IQuantity) t.getValueAt(row, 5);

      UnitPoint3D point = new UnitPoint3D(x, y, z, d_uLen);

      // New records are built rather than edited, and the returned task swaps the whole list.
      recList.add(new ProfRec(id, ior, quan, point));
    }

    // Return a task to replace the contents with this new data:
    return guiOutputUtil.taskReplaceObjs(profList, recList);
  }

  @Override
  public boolean validateData(boolean disp, boolean reqFocus)
  {
    if (!super.validateData(disp, reqFocus))
    {
      return false;
    }

    guiTable t = d_tableEd.getTable();
    List<String> nameList = new ArrayList<String>();
    int rows = t.getModel().getRowCount();
    for (int row = 0; row < rows; row++)
    {
      String name = (String) t.getValueAt(row, 0);
      // IDs are compared upper-cased, so "prof1" and "PROF1" count as duplicates. The message
      // shows the later row's name as typed.
      String upperName = name.toUpperCase();

      if (nameList.contains(upperName))
      {
        this.showMessageBox(Intl.intl("Error: Duplicate ID ") + "\"" + name + "\"\n" + Intl.intl("Please enter a unique ID for each profile."));
        // Returning false at the first duplicate keeps the dialog open.
        this.requestFocusHack();
        return false;
      }

      nameList.add(upperName);
    }

    return true;
  }

  // *** Private Methods ***
  private int str2ior(String str)
  {
    // Inverse of ior2str for the six valid codes. Any other string maps to 0.
    if (str.equals("X+"))
    {
      return 1;
    }
    else if (str.equals("X-"))
    {
      return -1;
    }
    else if (str.equals("Y+"))
    {
      return 2;
    }
    else if (str.equals("Y-"))
    {
      return -2;
    }
    else if (str.equals("Z+"))
    {
      return 3;
    }
    else if (str.equals("Z-"))
    {
      return -3;
    }
    else
    {
      return 0;
    }
  }

  private String ior2str(int iOr)
  {
    // Codes outside ±1..3 display as "?".
    switch (iOr)
    {
      case 1:
        return "X+";
      case -1:
        return "X-";
      case 2:
        return "Y+";
      case -2:
        return "Y-";
      case 3:
        return "Z+";
      case -3:
        return "Z-";
      default:
        return "?";
    }
  }
}
