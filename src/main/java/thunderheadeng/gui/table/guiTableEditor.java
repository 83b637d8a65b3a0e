/*
 * Wraps a guiTable in a scroll pane and lays out a column of controls beside it, chosen by a bit
 * mask passed to the constructor. The constructor stores the table and then builds the whole
 * layout once in initialize(). Each button, and the sort check box, is built from a command the
 * table supplies, so the table itself performs the edits. Controls stack top to bottom in a fixed
 * order, and the first control of each group that follows an earlier group gets an extra gap.
 */
package thunderheadeng.gui.table;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import thunderheadeng.gui.CmdButton;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;

/**
 * This panel envelopes a guiTable and presents the user with buttons allowing
 *		insertion and removal of rows in that table, as well as row reordering,
 *		cut/copy/paste and manipulation of the table's sorted mode.
 *
 */
public class guiTableEditor extends guiPanel
{
	private static final long serialVersionUID = 8078258993353607763L;

// constants
	/* Constants used to configure the layout of this editor. */
	public static final int	NONE=0, REMOVE_ROW=1<<1, INSERT_ROW=1<<2;
	public static final int	MOVE_ROW_UP_DOWN=1<<3, CUT_COPY_PASTE=1<<4;
	/**
	 * ALL (0x3e) is exactly the five option bits 2|4|8|16|32, and ALL_NO_SORT clears the sort bit,
	 * leaving 30.
	 */
	public static final int SORT_BOX=1<<5, ALL=0x3e, ALL_NO_SORT=ALL&~SORT_BOX;

// data members
	private guiTable	d_table;

    // tools
    private CmdButton d_removeRow, d_insertRow;
    private CmdButton d_rowUp, d_rowDown;
    private guiCheckBox d_sortBox;

    /**
     * The parameter shadows the field, hence this.; the table must be non-null because
     * initialize() asks it for its commands.
     */
    public guiTableEditor(guiTable d_table, int flags)
    {
        this.d_table = d_table;
        initialize(flags);
    }

    private void initialize(int flags)
    {
        setLayout(new GridBagLayout());

        // the table
        JScrollPane pane = new JScrollPane(d_table);
        // The table takes column 0 and spans 10 rows, more than the eight controls column 1 can
        // hold, and its weights of 1.0 give it all spare space.
        GridBagUtil.add(this, pane,
            0, 0, 1, 10, 0, 0, 0, 0,
            GridBagConstraints.BOTH,
            1.0D, 1.0D,
            GridBagConstraints.NORTHWEST);
        // Backing-store mode scrolls by copying an offscreen image of the view instead of
        // repainting it all.
        pane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);

        // tools
        boolean hasInsertRow = ((flags & INSERT_ROW) != 0);
        boolean hasRemoveRow = ((flags & REMOVE_ROW) != 0);
        boolean hasSortBox = ((flags & SORT_BOX) != 0);
        boolean hasMoveRowUpDown = ((flags & MOVE_ROW_UP_DOWN) != 0);
        boolean hasCutCopyPaste = ((flags & CUT_COPY_PASTE) != 0);

        boolean has_move = false;
        // first place buttons relative to top
        int y = 0;
        int PAD = 6, COL_SPACE = 5; // px between buttons
        int LEFT = 11; // px left of the button column

        // some buttons start new blocks, e.g. between insert/remove
        //and up/down moving
        boolean waiting_for_block = false;

        if (hasInsertRow) {
            d_insertRow = new CmdButton(d_table.getInsertRowCommand());
            // y++ gives each control the next row of column 1, so row order follows the order of
            // these blocks.
            GridBagUtil.add(this, d_insertRow,
                1, y++, 1, 1, 0, LEFT, 0, 0,
                GridBagConstraints.HORIZONTAL, 0.0D, 0.0D,
                GridBagConstraints.NORTH);
            has_move = true;
        }
        if (hasRemoveRow) {
            d_removeRow = new CmdButton(d_table.getRemoveRowCommand());
            GridBagUtil.add(this, d_removeRow,
                1, y++, 1, 1, COL_SPACE, LEFT, 0, 0,
                GridBagConstraints.HORIZONTAL, 0.0D, 0.0D,
                GridBagConstraints.NORTH);
            has_move = true;
        }

        // Once an earlier group is placed, the next group's first control adds PAD to its leading
        // spacing; for example INSERT_ROW|MOVE_ROW_UP_DOWN (12) puts insert at row 0 with 0, up at
        // row 1 with 5+6=11, and down at row 2 with 5.
        if (has_move) {
            waiting_for_block = true;
        }

        if (hasMoveRowUpDown) {
            d_rowUp = new CmdButton(d_table.getMoveRowUpCommand());
            d_rowDown = new CmdButton(d_table.getMoveRowDownCommand());
            GridBagUtil.add(this, d_rowUp,
                1, y++, 1, 1, COL_SPACE + (waiting_for_block ? PAD : 0), LEFT,
                0, 0,
                GridBagConstraints.HORIZONTAL, 0.0D, 0.0D,
                GridBagConstraints.NORTH);
            GridBagUtil.add(this, d_rowDown,
                1, y++, 1, 1, COL_SPACE, LEFT, 0, 0,
                GridBagConstraints.HORIZONTAL, 0.0D, 0.0D,
                GridBagConstraints.NORTH);

            waiting_for_block = true;
        }

        if (hasCutCopyPaste) {
            // These three buttons are not kept in fields, so nothing here can reach them after
            // layout.
            GridBagUtil.add(this, new CmdButton(d_table.getCopyCommand()),
                1, y++, 1, 1, COL_SPACE + (waiting_for_block ? PAD : 0), LEFT,
                0, 0,
                GridBagConstraints.HORIZONTAL, 0.0D, 0.0D,
                GridBagConstraints.NORTH);
            GridBagUtil.add(this, new CmdButton(d_table.getPasteCommand()),
                1, y++, 1, 1, (waiting_for_block ? PAD : 0), LEFT, 0, 0,
                GridBagConstraints.HORIZONTAL, 0.0D, 0.0D,
                GridBagConstraints.NORTH);
            GridBagUtil.add(this, new CmdButton(d_table.getCutCommand()),
                1, y++, 1, 1, (waiting_for_block ? PAD : 0), LEFT, 0, 0,
                GridBagConstraints.HORIZONTAL, 0.0D, 0.0D,
                GridBagConstraints.NORTH);

            waiting_for_block = true;
        }

        if (hasSortBox)
        {
            // A check box rather than a button, bound to the table's enable-sort command and
            // always placed last.
            d_sortBox = new guiCheckBox(d_table.getEnableSortCommand());
            GridBagUtil.add(this, d_sortBox,
                1, y++, 1, 1, COL_SPACE + (waiting_for_block ? PAD : 0), LEFT,
                0, 0,
                GridBagConstraints.HORIZONTAL, 0.0D, 0.0D,
                GridBagConstraints.NORTH);
        }
    }

    /**
     * Returns the table given to the constructor.
     */
    public guiTable getTable()
    {
        return d_table;
    }
}
