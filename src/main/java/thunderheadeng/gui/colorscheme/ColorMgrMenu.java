package thunderheadeng.gui.colorscheme;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import thunderheadeng.gui.guiMenu;

public class ColorMgrMenu extends guiMenu {
    private static final long serialVersionUID = -5078765853598085476L;
    private ColorMgr d_mgr;

    /**
     * Builds a menu to select between the color schemes known to the specified
     * color manager.
     * 
     * @param label
     * @param mgr
     */
    public ColorMgrMenu(String label, ColorMgr mgr) {
        super(label);
        d_mgr = mgr;
        update();
    }

    protected void fireMenuSelected() {
        // Rebuilds before the menu opens so schemes added or switched elsewhere show up.
        update();
        super.fireMenuSelected();
    }

    /**
     * Put the names of the color schemes in the menu and place checks before
     * the active scheme
     */
    private void update() {
        removeAll();

        // The current name is read before sorting; if no scheme matches it, no item is checked.
        String[] names = d_mgr.getAvailableSchemes();
        String curr = d_mgr.getCurrentColorScheme().getName();
        Arrays.sort(names);
        JRadioButtonMenuItem[] items = new JRadioButtonMenuItem[names.length];

        // The group keeps at most one item selected.
        ButtonGroup bg = new ButtonGroup();

        for (int i = 0; i < names.length; ++i) {
            items[i] = new JRadioButtonMenuItem(names[i]);
            items[i].addActionListener(new ItemListener(names[i]));
            bg.add(items[i]);
            add(items[i]);
            if (names[i].equals(curr)) {
                items[i].setSelected(true);
            }
        }
    }

    private class ItemListener implements ActionListener {
        /**
         * Each listener keeps the name from when the menu was built.
         */
        private String d_name;

        public ItemListener(String name) {
            d_name = name;
        }

        public void actionPerformed(ActionEvent e) {
            d_mgr.setCurrentColorScheme(d_name);
        }

    }

}
