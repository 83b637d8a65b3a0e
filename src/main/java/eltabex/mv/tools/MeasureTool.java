package eltabex.mv.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.gui.MenuBuilder;
import eltabex.mv.ModelView;
import eltabex.mv.tools.constraint.ConstantConstraintGen;
import eltabex.mv.tools.constraint.IConstraintGen;
import eltabex.mv.tools.popupmenu.SnapConstraintMenuBuilder;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;

/**
 * The model view's tool that picks points: each click picks the point under
 * the pointer, snapped to the grid of snap points, the origin and the
 * corners of the objects nearby, and kept to the constraint chosen in the
 * tool's popup menu (Space goes to the next one). The view shows the
 * points, the path through them and its length; Escape starts again.
 */
public class MeasureTool extends Tool implements IPyroTool {
	/** No constraint: the point hit on an object, or on the ground. */
	public static final IConstraintGen ANY_POINT = last -> null;
	/** On the ground, the plane z = 0. */
	public static final IConstraintGen ON_GROUND = new ConstantConstraintGen(new PlanarConstraint(new Plane3d(0, 0, 1, 0)));
	/** Level with the point picked before (none for the first point). */
	public static final IConstraintGen LEVEL = last -> last == null ? null
			: new PlanarConstraint(new Plane3d(0, 0, 1, -last.z));
	/** Straight above or below the point picked before (none for the first point). */
	public static final IConstraintGen VERTICAL = last -> last == null ? null
			: new LineConstraint(new Point3d(last), new Vector3d(0, 0, 1));

	private final ModelView d_mv;
	/**
	 * Pairs of menu text and constraint generator, in menu order.
	 */
	private final SnapConstraintMenuBuilder d_constraintMenu = new SnapConstraintMenuBuilder(
			Intl.intl("Any Point"), ANY_POINT,
			Intl.intl("On the Ground (Z = 0)"), ON_GROUND,
			Intl.intl("Level with the Last Point"), LEVEL,
			Intl.intl("Above or Below the Last Point"), VERTICAL);
	/**
	 * The tool starts with no constraint.
	 */
	private IConstraintGen d_gen = ANY_POINT;
	private final List<Point3d> d_picked = new ArrayList<Point3d>();
	/** The point a click would pick now, or null. */
	private Point3d d_current;

	public MeasureTool(ModelView mv) {
		d_mv = mv;
	}

	@Override
	public IConstraintGen getConstraintGen() {
		return d_gen;
	}

	@Override
	public void setConstraintGen(IConstraintGen gen) {
		d_gen = gen;
	}

	@Override
	public void repaintSurface() {
		d_mv.repaint();
	}

	/** The choice of constraints of the popup menu. */
	public SnapConstraintMenuBuilder getConstraintMenu() {
		return d_constraintMenu;
	}

	@Override
	public void activate() {
		// The snap points are shown only while this tool is active.
		d_mv.showSnappers(true);
	}

	@Override
	public void deactivate() {
		d_mv.showSnappers(false);
		clear();
	}

	@Override
	public void cancel() {
		// The points are dropped before the tool's own cancel runs.
		clear();
		super.cancel();
	}

	private void clear() {
		d_picked.clear();
		d_current = null;
		repaintSurface();
	}

	/** The point the pixel picks now (snapped and constrained), or null. */
	public Point3d pickAt(int x, int y) {
		// The constraint is made from the last point picked; before the first pick it is given
		// null.
		Point3d last = d_picked.isEmpty() ? null : d_picked.get(d_picked.size() - 1);
		// A null constraint from the generator means the pick is not constrained.
		return d_mv.getPicker().pickPoint(x, y, d_gen.generate(last));
	}

	/** Picks the point at the pixel; returns it, or null when the pixel picks none. */
	public Point3d pick(int x, int y) {
		Point3d pt = pickAt(x, y);
		if (pt != null)
			d_picked.add(pt);
		repaintSurface();
		return pt;
	}

	/** The points picked, in order. */
	public List<Point3d> getPickedPoints() {
		// A read-only view of the list: it shows later picks and cannot change them.
		return Collections.unmodifiableList(d_picked);
	}

	/** The point under the pointer, that a click would pick; null if none. */
	public Point3d getCurrentPoint() {
		return d_current;
	}

	/** The length of the path through the points picked (m). */
	public double getLength() {
		double len = 0;
		// This is the sum of the segments between consecutive points. For example, (0,0,0),
		// (3,4,0), (3,4,2) gives 5 + 2 = 7 m. With fewer than two points it is 0.
		for (int i = 0; i + 1 < d_picked.size(); i++)
			len += d_picked.get(i).distance(d_picked.get(i + 1));
		return len;
	}

	/** What the view tells of the points: the last one and the length of the path; null before any. */
	public String getStatusText() {
		// The point under the pointer takes precedence over the last point picked.
		Point3d pt = d_current != null ? d_current : d_picked.isEmpty() ? null : d_picked.get(d_picked.size() - 1);
		if (pt == null)
			return null;
		String text = String.format(Intl.intl("Point: %.3f, %.3f, %.3f m"), pt.x, pt.y, pt.z);
		// The length is given only once there are two points, so there is at least one segment.
		if (d_picked.size() > 1)
			text += String.format(Intl.intl("    Length: %.3f m"), getLength());
		return text;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Each move picks again, so the preview follows the pointer and the current constraint.
		d_current = pickAt(e.getX(), e.getY());
		repaintSurface();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// The popup trigger is tested on both press and release because platforms differ on which
		// of the two carries it.
		if (e.isPopupTrigger())
			showMenu(e);
		else if (SwingUtilities.isLeftMouseButton(e))
			pick(e.getX(), e.getY());
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger())
			showMenu(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Space moves to the next constraint of the menu; Escape drops the points but keeps the
		// constraint.
		if (e.getKeyCode() == KeyEvent.VK_SPACE)
			d_constraintMenu.toggleCurrentConstraint(this);
		else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			clear();
	}

	/** The popup menu of the tool: the choice of constraint. */
	public JPopupMenu buildMenu() {
		JPopupMenu menu = new JPopupMenu();
		// The menu is built anew for each popup, from the tool as it is now.
		d_constraintMenu.buildMenu(this, new MenuBuilder(menu));
		return menu;
	}

	private void showMenu(MouseEvent e) {
		buildMenu().show(e.getComponent(), e.getX(), e.getY());
	}
}
