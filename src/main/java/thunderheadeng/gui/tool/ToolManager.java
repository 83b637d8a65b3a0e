package thunderheadeng.gui.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import eltabex.Intl;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.IdentityHashSet;

/**
 * Manages related tools and provides a common interface to activate/select them.
 *
 *		\warning This class assumes that the tools have been assigned to this
 *			manager ONLY.  i.e. if setTool() make THIS the current tool,
 *			excluding others.
 *
 */
public class ToolManager implements IToolListener
{
	/** The component which we notify of changed tools through repaint(). */
	private final Component   d_target;
	/**
	 * When not null, this is the tool of the mode on top of d_toolStack.
	 */
	private Tool              d_currentTool;
	private final ToolPropsAction d_propsAction;

	private final ButtonGroup d_toolbarGroup, d_menuGroup;
	/**
	 * Identity keys: two tools that are equal() but distinct objects stay separate entries.
	 */
	private final Map<Tool, ToolProps> d_tools;
	private final ToolActivatedListener d_toolListener;
	// handles event dispatching from target
	private final EventDispatcher d_eventDispatcher;

	/**
	 * The bottom of the stack is the last persistent tool. Modal tools are pushed above it and
	 * popped back to it when they end.
	 */
	private final Stack<ToolMode>    d_toolStack;

	private final Set<ToolChangeListener> d_toolChangeListeners;
    private final static ImageIcon s_stickyIcon =
        guiUtil.loadTeciIcon("pin.png");

	/**
	 * The \b target is the component to which any tool listeners should be
	 * 	attached.  This provides a convenient area to respond to drawing by the
	 * 	associated tools.
	 */
	public ToolManager(Component target)
	{
		d_target = target;

		d_tools = new IdentityHashMap<Tool, ToolProps>();
		d_propsAction = new ToolPropsAction();

		d_toolbarGroup = new ButtonGroup();
		d_menuGroup    = new ButtonGroup();
		d_toolListener = new ToolActivatedListener();
		d_eventDispatcher = new EventDispatcher();

		d_toolChangeListeners = new IdentityHashSet<ToolChangeListener>();

		d_toolStack = new Stack<ToolMode>();
	}

	public void addToolChangeListener(ToolChangeListener l)
	{ d_toolChangeListeners.add(l); }
	public void removeToolChangeListener(ToolChangeListener l)
	{ d_toolChangeListeners.remove(l); }

	public void addTool(Tool tool, String action, String desc, Icon icon)
    {
		addTool(tool, action, desc, icon, false, null);
	}

	/**
	 * \param[in] tool      The tool
	 * \param[in] action    Tool name
	 * \param[in] desc      Tooltip for this tool
	 * \param[in] icon      Associated icon
	 * \param[in] modal     Determines whether tool requires user input and
	 * 	should be used "modally" (as opposed to "persistently").
	 * \param[in] meta      Meta data which which identifies this tool to the
	 * 	external program (that owns it)
	 */
	public void addTool(Tool tool, String action, String desc, Icon icon,
        boolean modal, Object meta)
    {
		// One action backs both the toolbar button and the menu item; when it becomes selected,
		// d_toolListener makes the tool current.
		ToolAction a = new ToolAction(tool, action, desc, icon);
		a.addPropertyChangeListener(d_toolListener);

		JToggleButton btn = createToolbarBtn(tool, a);
		JRadioButtonMenuItem mi  = createRadioItem(tool, a);

		ToolProps props = new ToolProps(a, btn, mi, modal, meta);
		d_tools.put(tool, props);
	}

	/** Removes metadata associated with this tool */
	public void removeTool(Tool tool)
	{
		// Clearing the current tool first discards stacked modes and detaches the dispatcher and
		// this listener from the tool being removed.
		if (tool != null && tool == d_currentTool)
			setCurrentTool(null, false, false, true);
		ToolProps props = d_tools.remove(tool);
		if (props != null)
		{
			if (props.menuItem != null)
				d_menuGroup.remove(props.menuItem);
			if (props.toolbarBtn != null)
				d_toolbarGroup.remove(props.toolbarBtn);
		}
	}

	private JToggleButton createToolbarBtn(Tool tool, ToolAction a)
	{
		JToggleButton btn = new JToggleButton(a);
		if (a.getIcon() != null)
			btn.setText(""); //< show only the icon if we know the icon

		// Separate groups keep at most one tool button and at most one tool menu item selected.
		d_toolbarGroup.add(btn);
		btn.addPropertyChangeListener(a);
		return btn;
	}

	private JRadioButtonMenuItem createRadioItem(Tool tool, ToolAction a)
	{
		JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(a);
		d_menuGroup.add(menuItem);
		menuItem.addPropertyChangeListener(a);
		return menuItem;
	}

	/** Returns null if the tool is not known */
	public ToolAction getToolAction(Tool tool)
	{
		ToolProps props = d_tools.get(tool);
		return (props != null) ? props.action : null;
	}

	/** Returns null if no button is assigned for this tool */
	public AbstractButton getToolbarButton(Tool tool)
	{
		ToolProps props = d_tools.get(tool);
		return (props != null) ? props.toolbarBtn : null;
	}

	/** Returns null if no item is assigned for this tool */
	public JMenuItem getMenuItem(Tool tool)
	{
		ToolProps props = d_tools.get(tool);
		return (props != null) ? props.menuItem : null;
	}

	/**
	 * Makes this tool the current one by notifying it as being selected and
	 * 	all others as being deselected.
	 *
	 * @param tool The tool to assign as the current tool.
	 */
	public void setCurrentTool(Tool tool) { setCurrentTool(tool, false); }
	/**
	 * Here sticky only controls the stack: true keeps earlier modes because replace becomes false.
	 * The new mode's own sticky request is always false.
	 */
	public void setCurrentTool(Tool tool, boolean sticky)
	{ setCurrentTool(tool, true, false, !sticky); }

	public void repaintTarget()
    {
		d_target.repaint();
	}

	public Tool getCurrentTool()
    { return d_currentTool; }
	public Action getToolPropsAction()
    { return d_propsAction; }


	/** Special implementation of setCurrentTool() with side-effect flags */
	protected void setCurrentTool(Tool tool, boolean group, boolean sticky,
        boolean replace)
    {
		// Re-selecting the current tool does nothing, so the mode is not restarted and listeners
		// are not added twice.
		if (tool == d_currentTool) return;

		// A non-null tool must have been added first; its props decide whether it is modal.
		Tool prev = d_currentTool;
		d_currentTool = tool;

		/* When processing tool modes, keep them on the stack to provide for
		 *	modal tools.  A modal tool is one which must be empty when no user
		 *	interaction is taking place, such as editing dimensions.  The
		 *	opposite of a modal tool is a persistent tool, which will
		 *	automatically revert to a null state after completing an operation.
		 *	An example of a persistent tool is selection: only the selection
		 *	tool will be intercepting events while in select mode, but all
		 *	operations are instantaneous.
		 */
        boolean modal = (d_currentTool != null)
            ? getProps(d_currentTool).modal : false;

		if (replace) // discard any previous modal tools
		{
			// With a modal new tool the depth is 1, keeping the bottom persistent mode to return
			// to; a persistent tool empties the stack. Example: [select, dimension] plus a modal
			// tool gives [select, new].
			for (int depth = modal ? 1 : 0; d_toolStack.size() > depth;)
			{
				// cancel without triggering toolEnded() on this manager
				ToolMode pm = d_toolStack.pop();
				// The listener is detached around cancel so that a toolEnded call caused by the
				// cancel cannot pop the stack during this loop.
				pm.tool.removeToolListener(this);
				pm.tool.cancel();
				pm.tool.addToolListener(this);

				// end it
				pm.end();
			}
		}

		// create new mode and initialize it
		if (d_currentTool != null)
		{
			/* Non-modal tools are always sticky; modal tools are sticky only
			 *	when requested, and only modal tools let the user toggle
			 *	their stickiness.
			 */
			boolean stickyModifiable = modal;
			boolean stickyDefault = (sticky || !modal);

			ToolMode mode = new ToolMode(d_currentTool, stickyDefault,
				stickyModifiable);
			d_toolStack.push(mode);

			// start it
			mode.begin();
		}

		// notify any callers
		for (ToolChangeListener l : d_toolChangeListeners)
			l.toolWillChanged(prev, d_currentTool);

		// remove properties from previous tool
		if (prev != null)
		{
			prev.removeToolListener(this);

			if (d_target != null)
			{
				// The dispatcher is registered on the target exactly while a tool is current, so
				// it is removed here before being added again below.
				d_target.removeMouseMotionListener(d_eventDispatcher);
				d_target.removeMouseListener(d_eventDispatcher);
				d_target.removeKeyListener(d_eventDispatcher);
				d_target.removeMouseWheelListener(d_eventDispatcher);
				d_eventDispatcher.setTool(null);
			}
			prev.deactivate();

			// Deselecting fires SELECTED_KEY with false, which d_toolListener ignores.
			getToolAction(prev).setSelected(false);
		}


		d_propsAction.setEnabled(d_currentTool instanceof PropertyEditor);

		// initialize new tool and its listeners
		if (d_currentTool != null)
		{
			d_currentTool.activate();
			if (group)
				getToolAction(d_currentTool).setSelected(true);

			if (d_target != null)
			{
				d_eventDispatcher.setTool(d_currentTool);
				d_target.addMouseMotionListener(d_eventDispatcher);
				d_target.addMouseListener(d_eventDispatcher);
				d_target.addKeyListener(d_eventDispatcher);
				d_target.addMouseWheelListener(d_eventDispatcher);
			}

			// The manager listens to the tool only after it is active, so toolEnded cannot fire
			// during activation.
			d_currentTool.addToolListener(this);
			d_currentTool.repaintSurface();
		}
	}

	public ToolProps getProps(Tool tool)
    { return d_tools.get(tool); }

	public void enableTool(Tool tool, boolean yes)
	{
		getToolAction(tool).setEnabled(yes);

		if (!yes && getCurrentTool() == tool)
		{
			/* If the active tool was just disabled, then set the current tool
			 *	to that at the bottom of the stack -- this was the last
			 *	persistent tool assigned.  This code assumes that the active
			 *	tool is also at the top of the mode stack and will fail to
			 *	function correctly otherwise.
			 */
			assert !d_toolStack.isEmpty();

			// Falls back to the bottom mode, the last persistent tool. Because replace is true,
			// the modes above it are discarded and it is pushed anew.
			Tool prtool = d_toolStack.firstElement().tool;
			setCurrentTool(prtool, false);
		}
	}

	// interface IToolListener
	 @Override
	 public void toolEnded(Tool tool, boolean cancelled)
	 {
		/* Return to the previously running tool when more than one tool is
		 *	on the stack and either the tool was cancelled or the tool at the
		 *	top of the stack is not sticky.
		 */
		if (d_toolStack.size() > 1 && (cancelled || !d_toolStack.peek().isSticky()))
		{
			/* The Tool which just ended should always be at the top of the
			 *	stack.
			 */
			ToolMode mode = d_toolStack.pop();
			assert mode.tool == tool;
			mode.end();

			// pop to previous tool
			ToolMode prev = d_toolStack.pop();
			boolean stickyRequest = prev.isSticky();
			prev.end();

			// replace is false so the modes below remain; group reselects its button and menu
			// item.
			setCurrentTool(prev.tool, true, stickyRequest, false);
		}
	}

	/** Cancels the active tool's current session */
	public void cancelCurrentTool()
	{
		Tool tool = getCurrentTool();
		if (tool != null)
			tool.cancel();
	}


// nested classes
	/**
	 * Helper class to prevent repeated key or button events occuring
	 *		between multiple sources (e.g. both canvas and window frame).
	 */
	protected static class EventDispatcher
	implements KeyListener, MouseMotionListener, MouseListener, MouseWheelListener
	{
		/**
		 * Keys and buttons currently down as seen by this dispatcher. A second press of the same
		 * code from another source, or a key auto-repeat, is not forwarded, and a release is
		 * forwarded only after its press was.
		 */
		private final Set<Integer> d_pressedKeys, d_pressedBtns;
		private Tool d_tool;

		private EventDispatcher()
		{
			d_pressedKeys = new HashSet<Integer>();
			d_pressedBtns = new HashSet<Integer>();
		}

		public void setTool(Tool tool)
		{
			d_tool = tool;
			// Releases of presses made under the previous tool are not passed to the new one.
			d_pressedKeys.clear();
			d_pressedBtns.clear();
		}

		// interface Keylistener
		@Override
		public void keyPressed(KeyEvent e)
		{
			if (d_pressedKeys.add(e.getKeyCode()))
				d_tool.keyPressed(e);
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			if (d_pressedKeys.remove(e.getKeyCode()))
				d_tool.keyReleased(e);
		}
		@Override
		public void keyTyped(KeyEvent e)
        { d_tool.keyTyped(e); }

		// interface MouseListener
		@Override
		public void mousePressed(MouseEvent e)
        {
			if (d_pressedBtns.add(e.getButton()))
				d_tool.mousePressed(e);
		}
        // determine if bits are set
        private static boolean testBit(int val, int bit)
        { return ((val & bit) == bit); }

		@Override
		public void mouseDragged(MouseEvent e)
        {
            // ensure that a button which was pressed on one source (e.g.
            //  mouse listener assigned to window) does not cause a false
            //  drag event for button being dragged on another (e.g. target
            //  of drag and drop operations)
            int modifiersEx = e.getModifiersEx();
            boolean btn1 = testBit(modifiersEx, InputEvent.BUTTON1_DOWN_MASK);
            boolean btn2 = testBit(modifiersEx, InputEvent.BUTTON2_DOWN_MASK);
            boolean btn3 = testBit(modifiersEx, InputEvent.BUTTON3_DOWN_MASK);

            // A drag is forwarded only if a held button among 1 to 3 had its press seen here;
            // drags with only other buttons are dropped.
            if ((btn1 && d_pressedBtns.contains(MouseEvent.BUTTON1))
                || (btn2 && d_pressedBtns.contains(MouseEvent.BUTTON2))
                || (btn3 && d_pressedBtns.contains(MouseEvent.BUTTON3)))
            {
                d_tool.mouseDragged(e);
            }
		}

		@Override
		public void mouseReleased(MouseEvent e)
        {
			if (d_pressedBtns.remove(e.getButton()))
				d_tool.mouseReleased(e);
		}
		@Override
		public void mouseClicked(MouseEvent e)
        { d_tool.mouseClicked(e); }
		@Override
		public void mouseEntered(MouseEvent e)
        { d_tool.mouseEntered(e); }
		@Override
		public void mouseExited(MouseEvent e)
        { d_tool.mouseExited(e); }

		// interface MouseMotionListener
		@Override
		public void mouseMoved(MouseEvent e)
        { d_tool.mouseMoved(e); }

		// interface MouseWheelListener
		@Override
		public void mouseWheelMoved(MouseWheelEvent e)
        { d_tool.mouseWheelMoved(e); }
	}

	/**
	 * One entry on the tool stack: the tool, its stickiness, and the toolbar click handler that
	 * toggles it.
	 */
	private class ToolMode
	{
		public final Tool tool;
		private final boolean d_stickyModifiable;
		/**
		 * Some tools (particularly modal tools) support being "sticky".  A
		 *	tool is "sticky" if it remains selected after being used without
		 *	error.  The user may choose to alter the stickiness of such a tool
		 *	and this class allows for this by adding simple mouse handlers to
		 *	buttons.
		 */
		private final MouseAdapter d_stickyListener;
		private boolean d_sticky = false;

		public ToolMode(Tool tool, boolean sticky, boolean stickyModifiable)
		{
			this.tool = tool;
			d_stickyModifiable = stickyModifiable;
			// Only modal modes get the handler; a left press followed by a left release on the
			// toolbar button flips stickiness.
			if (d_stickyModifiable)
				d_stickyListener = new MouseAdapter()
				{
					private boolean d_pressed = false;
					@Override
                    public void mousePressed(MouseEvent e)
					{ if (e.getButton() == MouseEvent.BUTTON1)
                        d_pressed = true; }
					@Override
                    public void mouseReleased(MouseEvent e)
					{
						if (e.getButton() == MouseEvent.BUTTON1 && d_pressed)
						{ d_pressed = false;
							setSticky(!isSticky()); }
					}
				};
			else
				d_stickyListener = null;

			d_sticky = sticky;
		}

		public boolean isSticky()
        { return d_sticky; }
		public void setSticky(boolean yes)
		{
			// Fixed modes keep the stickiness given at construction and never touch the button
			// icon.
			if (!d_stickyModifiable)
				return;

			d_sticky = yes;

			//
			// update the button to reflect new sticky state
			//
			AbstractButton btn = getToolbarButton(tool);
			// Sticky shows the pin over the current icon, or the pin alone when the button has no
			// icon. Clearing strips the overlay or the lone pin.
			if (d_sticky)
				btn.setIcon((btn.getIcon()) != null
					? new DecoratedIcon(btn.getIcon(), s_stickyIcon, 3)
					: s_stickyIcon);
			else // shed decoration
			{
				Icon icon = btn.getIcon();
				if (icon instanceof DecoratedIcon)
					btn.setIcon(((DecoratedIcon)icon).getBase());
				else if (icon == s_stickyIcon)
					btn.setIcon(null);
			}
		}

		// initialize tool
		void begin()
		{
			// Applies the initial stickiness to the button icon.
			setSticky(d_sticky);
			if (d_stickyListener != null)
				getToolbarButton(tool).addMouseListener(d_stickyListener);
		}

		// release any listeners not required when this mode is not active
		void end()
		{
			if (d_stickyListener != null)
				getToolbarButton(tool).removeMouseListener(d_stickyListener);

			/* Ensures consistent button state (some button states are not managed
					 *	by pure state listeners).
			 */
			if (isSticky())
				setSticky(false);
		}
	}

// interfaces
	/** Notifies interested parties of when a tool is changing */
	public interface ToolChangeListener
	{
		public void toolWillChanged(Tool prev, Tool _new);
	}

// classes
	public static class ToolProps
	{
		public final ToolAction action;
		public final JToggleButton toolbarBtn;
		public final JMenuItem menuItem;
		public final boolean modal;
		public final Object meta;

		public ToolProps(ToolAction action, final JToggleButton toolbarBtn,
			final JMenuItem menuItem, boolean modal, Object meta)
		{
            this.action = action;
            this.toolbarBtn = toolbarBtn;
            this.menuItem = menuItem;
            this.modal = modal;
            this.meta = meta;
		}
	}
	private class ToolActivatedListener implements PropertyChangeListener
	{
		public ToolActivatedListener()
		{
		}
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			// SELECTED_KEY is the "SwingSelectedKey" property. Only a change to selected switches
			// tools; deselection is ignored.
			if (e.getPropertyName().equals("SwingSelectedKey"))
			{
				if (e.getNewValue().equals(Boolean.TRUE))
				{
					ToolAction a = (ToolAction)e.getSource();
					// replace is true, so choosing a tool from the toolbar or menu discards
					// stacked modal modes.
					setCurrentTool(a.getTool(), false, false, true);
				}
			}
		}
	}

	public class ToolPropsAction extends AbstractAction
	{
		private static final long serialVersionUID = 5952662384694298410L;

		public ToolPropsAction()
		{
			super(Intl.intl("Tool Properties"),
                guiUtil.loadTeciIcon("Preferences16.gif"));
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Tool Properties"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
        {
            if (d_currentTool instanceof PropertyEditor)
                ((PropertyEditor)d_currentTool).editProperties();
        }
	}

	/**
	 * An Action-like class which represents the selected state of a tool
	 */
	public class ToolAction extends BooleanAction
	{
		private static final long serialVersionUID = 1480934791260729913L;
		private Tool d_tool;
		private Icon d_icon;

		public ToolAction(Tool tool, String action, String desc, Icon icon)
		{
			super(action, false, icon);
			d_icon = icon;
			d_tool = tool;
			putValue(SHORT_DESCRIPTION, desc);
		}

		public Icon getIcon()
        { return d_icon; }
		@Override
		public boolean isSelected()
        { return (Boolean)getValue(SELECTED_KEY); }
		@Override
		public void setSelected(boolean tog)
        { putValue(SELECTED_KEY, tog); }
		public Tool getTool()
        { return d_tool; }
	}
}
