/*
 * Keeps the orientation of orientation-sensitive children in line with the toolbar. Each `add`
 * overload orients the component before inserting it, and `setOrientation` re-orients every
 * existing child before switching the toolbar itself. Nested toolbars take the same orientation,
 * progress bars and sliders follow it, and separators take the crossing one.
 */
package thunderheadeng.gui;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * A JToolbar subclass that handles orienting components
 * 
 *
 */
public class guiToolBar extends JToolBar {
    private static final long serialVersionUID = -4175449102002980944L;

    /* Orientation to use for each component type, per toolbar orientation */
    private static final Map<Class, guiOrient> s_swingOrientations =
        new HashMap<Class, guiOrient>();

    static {
        // Each entry gives the component orientation for a horizontal toolbar, then for a vertical
        // one, as `SwingConstants` values (HORIZONTAL is 0, VERTICAL is 1). A progress bar
        // therefore matches the toolbar.
        s_swingOrientations.put(JProgressBar.class, new guiOrient(0, 1));
        // The separator is flipped: on a horizontal toolbar it becomes vertical, so it stands
        // between the buttons.
        s_swingOrientations.put(JSeparator.class, new guiOrient(1, 0));
        s_swingOrientations.put(JSlider.class, new guiOrient(0, 1));
    }

    public guiToolBar() {
        super();
    }

    public guiToolBar(int orientation) {
        super(orientation);
    }

    public guiToolBar(String name) {
        super(name);
    }

    public guiToolBar(String name, int orientation) {
        super(name, orientation);
    }
    
    @Override
    public Component add(Component component) {
        orientComponent(component);
        return super.add(component);
    }

    @Override
    public Component add(Component component, int index) {
        orientComponent(component);
        return super.add(component, index);
    }

    @Override
    public void add(Component component, Object constraints, int index) {
        orientComponent(component);
        super.add(component, constraints, index);
    }

    @Override
    public void add(Component component, Object constraints) {
        orientComponent(component);
        super.add(component, constraints);
    }

    @Override
    public void setOrientation(int orientation) {
        // The children are re-oriented before `super.setOrientation`, while `getOrientation()`
        // still returns the old value. That is why the two-argument `orientComponent` is passed
        // the new value explicitly.
        Component[] componentList = getComponents();
        for (Component component : componentList) {
            orientComponent(component, orientation);
        }

        super.setOrientation(orientation);
    }
    
    private void orientComponent(Component component) {
        orientComponent(component, getOrientation());
    }

    /**
     * A type missing from both this chain and the table is left untouched. The table lookup runs
     * only for the three classes listed in the static block.
     */
    private void orientComponent(Component component, int orientation) {
        if (component instanceof javax.swing.JToolBar) {
            ((JToolBar)component).setOrientation(orientation);
        } else if (component instanceof javax.swing.JProgressBar) {
            ((JProgressBar)component).setOrientation(
                getOrient(JProgressBar.class, orientation));
        } else if (component instanceof javax.swing.JSeparator) {
            ((JSeparator)component).setOrientation(
                getOrient(JSeparator.class, orientation));
        } else if (component instanceof javax.swing.JSlider) {
            ((JSlider)component).setOrientation(getOrient(JSlider.class, orientation));
        }
    }

    private int getOrient(Class type, int orientation) {
        // The type must be a key in the table, or the lookup yields null. Any orientation other
        // than HORIZONTAL is treated as vertical.
        guiOrient currentOrient = s_swingOrientations.get(type);
        return (orientation == SwingConstants.HORIZONTAL) 
                ? currentOrient.HORIZONTAL : currentOrient.VERTICAL;
    }

    /**
     * A data store for some of the swing components that have
     * different orientations.
     * 
     */
    private static class guiOrient {

        private final int HORIZONTAL;
        private final int VERTICAL;

        public guiOrient(int h, int v) {
            HORIZONTAL = h;
            VERTICAL = v;
        }
    }
}
