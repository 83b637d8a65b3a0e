package eltabex.gui.actions;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.comboboxes.GridComboBox;
import eltabex.gui.grid.RefineMeshDlg;
import eltabex.gui.grid.SplitMeshDlg;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A <code>static</code> class of actions for manipulating grid meshes.
 *
 */
public class ActionsMesh {
	private static final UnitDouble UD_ZERO = new UnitDouble(0, SI.METER);

	/**
	 * Sums up the lengths of divisions.
	 */
	private static UnitDouble getExtent(UnitDouble[] uds) {
		// The first division replaces the zero outright rather than being added to it, so the sum
		// keeps the divisions' own unit. An empty array yields zero metres.
		UnitDouble sum = UD_ZERO;
		for (UnitDouble ud : uds) {
			// This is an identity check against the shared constant, not a value comparison.
			if (sum == UD_ZERO) {
				sum = ud;
			} else {
				sum = sum.add(ud);
			}
		}
		return sum;
	}

	/**
	 * Returns an list of all meshes in the selection. Meshes in {@link GridList}s
	 * are flattened and included.
	 *
	 * @param selectionModel the selection model to query
	 * @return a list of selected meshes
	 */
	private static List<Grid> getSelectedMeshes(EltaBexSelectionModel selectionModel) {
		List<IPyroObject> selected = new ArrayList<IPyroObject>(
				selectionModel.getSelected(IPyroObject.class, Grid.class, GridList.class));
		List<Grid> meshes = new ArrayList<Grid>();
		for (IPyroObject obj : selected) {
			if (obj instanceof Grid) {
				meshes.add((Grid) obj);
			} else if (obj instanceof GridList) {
				GridList gridList = (GridList) obj;
				meshes.addAll(gridList.flatten());
			}
		}
		return meshes;
	}

	/**
	 * Queries a {@link DepSnapshot} representing the dependencies of a {@link Grid},
	 * and returns only {@link IMeasurementStat} with a {@link StatGeom.GridGeom}.
	 *
	 * @param grid  a grid
	 * @param snapshot a snapshot of all dependencies in the app
	 * @return all {@link IMeasurementStat} with a {@link StatGeom.GridGeom} that depend on
	 *   the submitted {@link Grid}.
	 */
	private static List<IMeasurementStat> getDependingStats(Grid grid, DepSnapshot snapshot) {
		List<IMeasurementStat> stats = new ArrayList<IMeasurementStat>();
		// The snapshot is taken for this grid before its dependents are read.
		snapshot.takeSnapshot(grid);
		for (Dependency d : snapshot.getDependents(grid)) {
			if (!(d.source instanceof IMeasurementStat)) continue;
			IMeasurementStat stat = (IMeasurementStat) d.source;
			if (!(stat.getMsrGeom() instanceof StatGeom.GridGeom)) continue;
			stats.add(stat);
		}
		return stats;
	}

	/**
	 * A dialog where you choose which mesh to use for the cell size in an operation.
	 */
	private static class MeshChooserDlg extends guiDialog {
		private static final long serialVersionUID = 7314096068036393842L;

		private GridComboBox d_cbMeshes;

		/**
		 * Constructs the dialog.
		 *
		 * @param parent     owner for the dialog
		 * @param title      title
		 * @param meshes     the list of meshes from which to choose
		 * @param chooseFrom the list of meshes to choose
		 */
		public MeshChooserDlg(Window parent, String title,  GridList meshes, final Collection<Grid> chooseFrom) {
			super(parent, title, 9);
			d_cbMeshes = new GridComboBox(meshes);
			// The combo lists every mesh in the given list, but the filter offers only those in
			// chooseFrom.
			d_cbMeshes.setFilter(new Predicate<Grid>() {
				@Override public boolean test(Grid grid) {
					return chooseFrom.contains(grid);
				}
			});
			GridBagHelper helper = new GridBagHelper(getDialogPane());
			helper.addFilledRow(new guiLabel(Intl.intl("The selected meshes have different cell sizes.")));
			helper.addRow(new Object[]{new guiLabel(Intl.intl("Use Cell Size from Mesh: ")), d_cbMeshes});
		}

		/**
		 * Gets the selected mesh from which the cell size will be taken.
		 *
		 * @return the selected mesh
		 */
		public Grid getSelectedMesh() {
			return (Grid) d_cbMeshes.getSelectedItem();
		}
	}

	/**
	 * Replaces a grid reference on an {@link IMeasurementStat} with a box covering the
	 * bounds of the {@link Grid} passed in. Undoing restores the reference to that {@link Grid}.
	 */
	private static class ReplaceGridReferenceTask extends AUndoableTask {
		private final IMeasurementStat d_stat;
		private final Grid d_grid;

		/** Constructs the task. */
		public ReplaceGridReferenceTask(IMeasurementStat stat, Grid mesh) {
			d_stat = stat;
			d_grid = mesh;
		}

		@Override public void undo() {
			d_stat.setGeom(GeomNodeUtil.newNode(new StatGeom.GridGeom(d_grid)));
		}

		@Override public void run() {
			// Bounds are read when the task runs, from the original grid object, even if that grid
			// has been removed from the model by then.
			d_stat.setGeom(GeomNodeUtil.newNode(new AABoxGeom(d_grid.getBounds())));
		}
	}

	/**
	 * Merges existing meshes into a single {@link Grid}.
	 *
	 */
	public static class MergeMeshAction extends guiAction {
		private static final long serialVersionUID = -4791693111614498239L;

		private static final ImageIcon ICON = null;

		/** Constructor */
		public MergeMeshAction() {
			super(Intl.intl("Merge Meshes"), ICON);
		}

		/** Is merge option available? */
		public static boolean isMergeOptionAvailable(EltaBexSelectionModel selectionModel) {
			// Requires a selection made up only of grids and grid lists that flattens to at least
			// two meshes.
			return selectionModel.getSelected(
					IPyroObject.class, Grid.class, GridList.class).isExclusive() &&
					1 < getSelectedMeshes(selectionModel).size();
		}

		@Override public void actionPerformed(ActionEvent event) {
			EltaBex app = (EltaBex) Application.getApp();
			PyroMod mediator = app.getMediator();
			double tol = 1.e-6;
			List<Grid> meshes = getSelectedMeshes(mediator.getSelectionModel());

			// determine unified bounds
			AABox bounds = null;
			for (Grid mesh : meshes) {
				if (bounds == null) {
					bounds = new AABox(mesh.getBounds());
				} else {
					bounds.add(mesh.getBounds());
				}
			}

			// also if the meshes elongate the bounding box in more than one axis, they cannot be merged.
			// check the X, Y, Z axes to see which axes the meshes change
			byte diffAxesBits = 0;
			for (Grid mesh : meshes) {
				AABox meshBounds = mesh.getBounds();
				if (!theUtil.eq0(meshBounds.getMinX()-bounds.getMinX(), tol) || !theUtil.eq0(meshBounds.getMaxX()-bounds.getMaxX(), tol)) {
					diffAxesBits |= 1;
				}
				if (!theUtil.eq0(meshBounds.getMinY()-bounds.getMinY(), tol) || !theUtil.eq0(meshBounds.getMaxY()-bounds.getMaxY(), tol)) {
					diffAxesBits |= 2;
				}
				if (!theUtil.eq0(meshBounds.getMinZ()-bounds.getMinZ(), tol) || !theUtil.eq0(meshBounds.getMaxZ()-bounds.getMaxZ(), tol)) {
					diffAxesBits |= 4;
				}
			}

			// x & (x-1) clears the lowest set bit, so it stays nonzero only when two or more axes
			// differ. For example, 3 (X and Y) & 2 = 2 and is rejected, while 4 (Z only) & 3 = 0
			// passes.
			if (0 != diffAxesBits && 0 != (diffAxesBits & (diffAxesBits-1))) { // if more than one axis changes its extent
				String msg = Intl.intl("Unable to merge meshes.\nMeshes differ in more than one axis.");
				JOptionPane.showMessageDialog(app.getMainFrame(), msg, Intl.intl("Error"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			// determine if all meshes have same cell size in all axes
			boolean[] sameCellSizeAll = {true, true, true};
			boolean[] sameCellSizeEach = {true, true, true};
			UnitPoint3D firstCellSize = null;
			for (Grid mesh : meshes) {
				if (null == firstCellSize) {
					firstCellSize = getCellSize(mesh, sameCellSizeEach);
					continue;
				}

				UnitPoint3D nextCellSize = getCellSize(mesh, sameCellSizeEach);
				sameCellSizeAll[0] &= sameCellSizeEach[0] &&
						tol >= firstCellSize.xu().diff(nextCellSize.xu()).getValue(SI.METER);
				sameCellSizeAll[1] &= sameCellSizeEach[1] &&
						tol >= firstCellSize.yu().diff(nextCellSize.yu()).getValue(SI.METER);
				sameCellSizeAll[2] &= sameCellSizeEach[2] &&
						tol >= firstCellSize.zu().diff(nextCellSize.zu()).getValue(SI.METER);
			}

			// The anonymous comparator below can capture only a final variable.
			final byte diffAxesBits2 = diffAxesBits;

			// sort by min point
			Collections.sort(meshes, new Comparator<Grid>() {
				// Orders meshes along the single differing axis. When no axis differs, all compare
				// equal, and the stable sort keeps selection order.
				@Override public int compare(Grid m1, Grid m2) {
					if (0 != (diffAxesBits2 & 1)) {
						return Double.compare(m1.getMinPoint().x(SI.METER), m2.getMinPoint().x(SI.METER));
					} else if (0 != (diffAxesBits2 & 2)) {
						return Double.compare(m1.getMinPoint().y(SI.METER), m2.getMinPoint().y(SI.METER));
					} else if (0 != (diffAxesBits2 & 4)) {
						return Double.compare(m1.getMinPoint().z(SI.METER), m2.getMinPoint().z(SI.METER));
					} else {
						return 0;
					}
				}
			});
			// else, they can now be merged
			// but are they adjacent? - check that they all connect
			byte adjacentBits = 0;
			// Records, per axis, any gap larger than tol between a mesh's max and the next mesh's
			// min. Only the bit of the differing axis is tested below, because on the other axes
			// max and min are not expected to meet.
			for (int idx=1; idx<meshes.size(); ++idx) {
				AABox m1bounds = meshes.get(idx-1).getBounds();
				AABox m2bounds = meshes.get(idx).getBounds();
				adjacentBits |= tol < Math.abs(m2bounds.getMinX() - m1bounds.getMaxX()) ? 1 : 0;
				adjacentBits |= tol < Math.abs(m2bounds.getMinY() - m1bounds.getMaxY()) ? 2 : 0;
				adjacentBits |= tol < Math.abs(m2bounds.getMinZ() - m1bounds.getMaxZ()) ? 4 : 0;
			}
			if (0 != (diffAxesBits & adjacentBits)) {
				String msg = Intl.intl("Unable to merge meshes.\nMeshes must be adjacent.");
				JOptionPane.showMessageDialog(app.getMainFrame(), msg, Intl.intl("Error"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			String meshName = String.format(Intl.intl("%s-merged"), meshes.get(0).getName());
			Grid merged = new Grid(meshName, (Grid.GridGeom) meshes.get(0).getGeom().getLocalGeom());
			// Merging proceeds pairwise in sorted order. Each pass rebuilds the result from the
			// accumulated mesh and the next neighbour, which the sort and adjacency check make
			// contiguous.
			for (int idx=1; idx<meshes.size(); ++idx) {
				Grid mesh1 = merged;
				Grid mesh2 = meshes.get(idx);

				// Only the one axis that differs is concatenated. The other axes keep the running
				// mesh's divisions, which is valid because those extents matched within tol.
				UnitDouble[] xDivs = 0 == (diffAxesBits & 1) ? mesh1.getXDivisions() : merge(mesh1.getXDivisions(), mesh2.getXDivisions());
				UnitDouble[] yDivs = 0 == (diffAxesBits & 2) ? mesh1.getYDivisions() : merge(mesh1.getYDivisions(), mesh2.getYDivisions());
				UnitDouble[] zDivs = 0 == (diffAxesBits & 4) ? mesh1.getZDivisions() : merge(mesh1.getZDivisions(), mesh2.getZDivisions());

				AABox nopData = getUnifiedBounds(Arrays.asList(mesh1, mesh2));
				UnitPoint3D minPoint = new UnitPoint3D(nopData.getMin(), SI.METER);
				UnitPoint3D maxPoint = new UnitPoint3D(nopData.getMax(), SI.METER);

				merged = new Grid(merged.getName(), minPoint, maxPoint, xDivs, yDivs, zDivs);
			}

			// get parent grid lists and check if you can kill them
			Set<GridList> parents = new LinkedHashSet<GridList>();
			for (Grid mesh : meshes) {
				parents.add((GridList) mesh.getParent());
			}
			GridList justParent = parents.iterator().next();
			GridList killGroup = null;
			// The shared group is removed only when every selected mesh has that one parent and
			// the group holds exactly these meshes.
			if (1 == parents.size() && justParent.flatten().size() == meshes.size()) {
				killGroup = justParent;
			}

			// allows you to replace grid measurement statistics
			DepSnapshot dependencies = mediator.getDependencies(meshes);
			List<IMeasurementStat> allDependents = new ArrayList<IMeasurementStat>();
			for (Grid mesh : meshes) {
				allDependents.addAll(getDependingStats(mesh, dependencies));
			}

			// Order of steps: delete the sources, delete the emptied group, add and select the
			// merged mesh, then turn each grid-bound stat into a box of its old mesh's bounds.
			CompositeTask task = new CompositeTask(mediator);
			task.addTask(Tasks.delete(meshes));
			// The grid manager itself is never deleted. The merged mesh takes the group's name
			// only when the grid manager reports nothing under that name.
			if (null != killGroup && killGroup != mediator.getGridManager()) {
				if (mediator.getGridManager().getAll(killGroup.getName()).isEmpty()) {
					merged.setName(killGroup.getName());
				}
				task.addTask(Tasks.delete(killGroup));
			}
			task.addTask(new AddTask<Grid>(mediator.getGridManager(), merged));
			task.addTask(new SelectTask(mediator, merged));
			for (final IMeasurementStat stat : allDependents) {
				// The cast holds because getDependingStats kept only stats whose geometry is a
				// GridGeom.
				task.addTask(new ReplaceGridReferenceTask(stat, ((StatGeom.GridGeom) stat.getMsrGeom()).grid));
			}
			mediator.getTaskManager().exec(task, Intl.intl("Merge Meshes"));
		}

		private UnitDouble[] merge(UnitDouble[] divs1, UnitDouble[] divs2) {
			UnitDouble[] ret = new UnitDouble[divs1.length + divs2.length];
			System.arraycopy(divs1, 0, ret, 0, divs1.length);
			System.arraycopy(divs2, 0, ret, divs1.length, divs2.length);
			return ret;
		}

		/**
		 * outIsUniform is an output: each axis's flag is cleared when that axis has unequal
		 * divisions.
		 */
		private UnitPoint3D getCellSize(Grid mesh, boolean[] outIsUniform) {
			UnitDouble xSize = getDivisionSize(mesh.getXDivisions(), outIsUniform, 0);
			UnitDouble ySize = getDivisionSize(mesh.getYDivisions(), outIsUniform, 1);
			UnitDouble zSize = getDivisionSize(mesh.getZDivisions(), outIsUniform, 2);
			return new UnitPoint3D(xSize, ySize, zSize);
		}

		private UnitDouble getDivisionSize(UnitDouble[] divs, boolean[] outSameArray, int index) {
			// The first division stands for the cell size. An empty array throws here.
			UnitDouble size = divs[0];
			for (UnitDouble div : divs) {
				// Any division differing from the first by more than 1e-6 m marks the axis as
				// non-uniform.
				if (1.e-6 < size.diff(div).getValue(SI.METER)) {
					outSameArray[index] = false;
					break;
				}
			}
			return size;
		}

		private AABox getUnifiedBounds(Collection<Grid> meshes) {
			AABox bounds = null;
			for (Grid mesh : meshes) {
				if (bounds == null) {
					bounds = mesh.getBounds();
				} else {
					bounds.add(mesh.getBounds());
				}
			}
			return bounds;
		}
	}

	/**
	 * Coarsens or refines the selected meshes.
	 *
	 */
	public static class RefineMeshAction extends guiAction {
		private static final long serialVersionUID = -2817785711358139596L;

		private static final ImageIcon ICON = null;

		/** Constructor */
		public RefineMeshAction() {
			super(Intl.intl("Refine Mesh..."), ICON);
		}

		@Override public void actionPerformed(ActionEvent event) {
			EltaBex app = (EltaBex) Application.getApp();
			PyroMod mediator = app.getMediator();
			List<Grid> selected = getSelectedMeshes(mediator.getSelectionModel());
			// All meshes minus the selected ones. The LinkedHashSet keeps model order while
			// removing the selected meshes.
			Collection<Grid> unselected = new LinkedHashSet<Grid>(mediator.getGridManager().flatten());
			unselected.removeAll(selected);

			RefineMeshDlg dlg = new RefineMeshDlg(app.getMainFrame(), selected, unselected);
			if (1 == dlg.doModal()) {
				if (dlg.isCoarsen()) {
					// if coarsening, give warning about trying to maintain non-uniform area
					boolean allAreUniform = true;
					for (Grid mesh : selected) {
						allAreUniform &= isUniform(mesh, 1e-6);
					}
					final String msg = Intl.intl("Unable to maintain non-uniform meshes after coarsen.\nMeshes will become uniform. Continue?");
					if (!allAreUniform && JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(
							EltaBex.getApp().getMainFrame(), msg, Intl.intl("Warning"), JOptionPane.OK_CANCEL_OPTION)) {
						return;
					}
				}

				CompositeTask task = new CompositeTask(mediator);
				double multiplier = dlg.getValue();
				for (Grid grid : selected) {
					task.addTask(grid.taskRefine(multiplier));
				}
				mediator.getTaskManager().exec(task, Intl.intl("Refine Mesh"));
			}
		}

		private boolean isUniform(Grid mesh, double epsilon) {
			return isUniform(mesh.getXDivisions(), epsilon) &&
				   isUniform(mesh.getYDivisions(), epsilon) &&
				   isUniform(mesh.getZDivisions(), epsilon);
		}

		private boolean isUniform(UnitDouble[] divs, double eps) {
			// Arrays with zero or one division count as uniform. Consecutive divisions are
			// compared, so a slow drift below eps per step still passes.
			for (int i=1; i<divs.length; ++i) {
				if (eps < divs[i-1].diff(divs[i]).getValue(SI.METER)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Splits selected meshes into multiple meshes.
	 * <p/>
	 * In the case that the mesh cannot be split in the desired spot because one side
	 * would have fewer than three cells, the mesh is not split at that plane.
	 */
	public static class SplitMeshAction extends guiAction {

		private static final long serialVersionUID = 4559122283493869453L;
		private static final ImageIcon ICON = null;

		/** Constructor */
		public SplitMeshAction() {
			super(Intl.intl("Split Mesh..."), ICON);
		}
		@Override public void actionPerformed(ActionEvent e) {
			EltaBex app = (EltaBex) Application.getApp();
			PyroMod mediator = app.getMediator();

			List<Grid> meshesSelected = getSelectedMeshes(mediator.getSelectionModel());
			AABox selectionBox = GeomUtil.getBounds(meshesSelected);
			SplitMeshDlg dlg = new SplitMeshDlg(app.getMainFrame(), app.getUnitSystem(), selectionBox);

			if (1 == dlg.doModal()) {
				Task task = taskSplitMeshes(meshesSelected, mediator.getDependencies(meshesSelected),
											Arrays.asList(new Pair<Geometry.Axis, UnitDouble>(dlg.getAxis(), dlg.getValue())));
				if (task != null) {
					mediator.getTaskManager().exec(task, Intl.intl("Split Mesh"));
				}
			}
		}

		/**
		 * Returns a task that splits all the meshes by the planes listed and updates the
		 * measurement statistics monitoring those meshes.
		 *
		 * @param meshes                meshes to split
		 * @param splits                planes at which to split the meshes
		 * @param dependenciesSnapshot snapshot of all dependencies in the app
		 * @return a task to split the meshes
		 */
		public static Task taskSplit(List<Grid> meshes, List<Plane3d> splits, DepSnapshot dependenciesSnapshot) {
			List<Pair<Geometry.Axis, UnitDouble>> axisSplits = new ArrayList<Pair<Geometry.Axis, UnitDouble>>(splits.size());
			for ( Plane3d plane : splits) {
				// The plane's normal picks the axis by index into Axis.values(), and -w is taken
				// as the coordinate along it, in Geometry.LU.
				Geometry.Axis axis = Geometry.Axis.values()[Util3D.getClosestAxis(plane.getNormal())];
				UnitDouble p = new UnitDouble(-plane.w, Geometry.LU);
				axisSplits.add(new Pair(axis, p));
			}

			return taskSplitMeshes(meshes, dependenciesSnapshot, axisSplits);
		}

		/**
		 * Returns a task that splits all the meshes at the axis positions listed and updates the
		 * measurement statistics monitoring those meshes.
		 *
		 * @param meshes       meshes to split
		 * @param axisSnapshot snapshot of the dependencies on the mesh
		 * @param splits       axes and positions at which to split the meshes
		 * @return a task to split the meshes
		 */
		public static Task taskSplitMeshes(List<Grid> meshes, DepSnapshot axisSnapshot, List<Pair<Geometry.Axis, UnitDouble>> splits) {

			boolean didSplit = false;
			List<IPyroObject> newMeshSelectables = new ArrayList<IPyroObject>();

			// split each dimension
			List<UnitDouble> xs = new ArrayList<UnitDouble>();
			List<UnitDouble> ys = new ArrayList<UnitDouble>();
			List<UnitDouble> zs = new ArrayList<UnitDouble>();
			for (Pair<Geometry.Axis, UnitDouble> axisSplit : splits) {
				switch (axisSplit.v1) {
				case X :
					xs.add(axisSplit.v2);
					break;
				case Y :
					ys.add(axisSplit.v2);
					break;
				case Z :
					zs.add(axisSplit.v2);
				}
			}
			// Sorting is needed because splitDivisions consumes the splits in order along each
			// axis.
			Collections.sort(xs);
			Collections.sort(ys);
			Collections.sort(zs);
			List<Grid> newMeshes;
			List<IMeasurementStat> stats = new ArrayList<IMeasurementStat>();
			for (Grid mesh : meshes) {

				// An axis without splits keeps the mesh's divisions as a single piece. Otherwise
				// line positions are passed in, and divisions come back.
				List<UnitDouble[]> xDivs = Arrays.asList(new UnitDouble[][]{mesh.getXDivisions()});
				if (!xs.isEmpty()) {
					xDivs = splitDivisions(mesh.getXLinePositions(), xs, 3);
				}
				List<UnitDouble[]> yDivs = Arrays.asList(new UnitDouble[][]{mesh.getYDivisions()});
				if (!ys.isEmpty()) {
					yDivs = splitDivisions(mesh.getYLinePositions(), ys, 3);
				}
				List<UnitDouble[]> zDivs = Arrays.asList(new UnitDouble[][]{mesh.getZDivisions()});
				if (!zs.isEmpty()) {
					zDivs = splitDivisions(mesh.getZLinePositions(), zs, 3);
				}

				newMeshes = createMeshes(mesh.getName(), mesh.getMinPoint(), mesh.getMaxPoint(), xDivs, yDivs, zDivs);
				assert !newMeshes.isEmpty();

				// A mesh that could not be split is kept as the same object rather than the
				// rebuilt copy, and its stats are left untouched.
				if (1 == newMeshes.size()) {
					newMeshSelectables.add(mesh);
				} else {
					GridList meshGroup = new GridList(mesh.getName());
					meshGroup.addAll(newMeshes);
					newMeshSelectables.add(meshGroup);

					if (!didSplit) {
						didSplit = true;
					}
					stats.addAll(getDependingStats(mesh, axisSnapshot));
				}

			}

			// A null result means no mesh split anywhere. The user has already been warned, and
			// callers must check for null.
			if (didSplit) {
				PyroMod mediator = EltaBex.getApp().getMediator();
				CompositeTask compTask = new CompositeTask(mediator);
				compTask.addTask(Tasks.replace(meshes, newMeshSelectables, true));
				compTask.addTask(new SelectTask(mediator, newMeshSelectables));

				for (final IMeasurementStat stat : stats) {
					compTask.addTask(new ReplaceGridReferenceTask(stat, ((StatGeom.GridGeom) stat.getMsrGeom()).grid));
				}
				return compTask;
			} else {
				String msg = Intl.intl("Unable to split mesh.\nEach side must have at least 3 cells.");
				JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), msg, Intl.intl("Warning"), JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}

		/**
		 * Gets the index at which to split the divisions.
		 *
		 * @param divs  the divisions to split into two
		 * @param value the value that the line between the two splits should have
		 * @return the first index of the second mesh
		 */
		public static int getSplitIndex(UnitDouble[] divs, UnitDouble value) {
			int res = Arrays.binarySearch(divs, value);
			if (res < 0) {
				// -(insertion point) - 1
				// so -res - 1 would give the second half of the list
				res = -(res + 1);
				// if it is not at either end, check the distance to the value
				if (0 < res && divs.length > res) {
					// choose whichever split has a line closest to the desired location
					if (divs[res-1].diff(value).compareTo(divs[res].diff(value)) < 0) {
						--res;
					}
				}
			}
			return res;
		}

		/**
		 * Splits the single list of divisions into several mesh divisions based
		 * on the split values.
		 */
		private static List<UnitDouble[]> splitDivisions(UnitDouble[] divisions, List<UnitDouble> splitsList, int minAllowedDivisions) {
			List<UnitDouble[]> divs = new ArrayList<UnitDouble[]>();
			UnitDouble[] newDivs = divisions;
			List<UnitDouble[]> splits;
			// The splits must be ascending: each accepted split cuts the lower piece off the
			// remaining upper part, and every later split searches only that remainder.
			for (int i=0; i<splitsList.size(); ++i) {
				splits = splitLines(newDivs, splitsList.get(i), minAllowedDivisions);
				if (splits.size() > 1) { // if there needs to a split - and it is done successfully
					divs.add(convertPositionsToDivs(splits.get(0)));
					newDivs = splits.get(1);
				}
			}
			// The remaining upper part is always appended, so the result has at least one piece.
			divs.add(convertPositionsToDivs(newDivs));
			return divs;
		}

		/**
		 * Converts mesh line positions to mesh divisions.
		 */
		private static UnitDouble[] convertPositionsToDivs(UnitDouble[] linePositions) {
			// Fewer than two positions bound no cell, so no divisions are returned.
			if (linePositions.length < 2) {
				return new UnitDouble[0];
			}

			UnitDouble[] divisions = new UnitDouble[linePositions.length-1];
			for (int i=0; i<linePositions.length-1; ++i) {
				divisions[i] = linePositions[i+1].sub(linePositions[i]);
			}
			return divisions;
		}

		/**
		 * Splits the divisions representing positions on a mesh axis. Splits at the
		 * point closets to the mesh position that will result in a mesh with at least
		 * the desired number of divisions on each side.
		 */
		private static List<UnitDouble[]> splitLines(UnitDouble[] line, UnitDouble splitValue, int minAllowedDivisions) {

			int splitIdx = getSplitIndex(line, splitValue);

			// With N line positions there are N-1 cells, and splitting at index i leaves i cells
			// below and N-1-i above. For example, 10 lines (9 cells) with a minimum of 3 accept
			// only i from 3 to 6; otherwise the line is returned whole and that plane is skipped.
			if ((splitIdx >= minAllowedDivisions)
						&& (splitIdx <= line.length - 1 - minAllowedDivisions)){
				// The line at splitIdx is copied into both halves, so the two pieces share their
				// boundary.
				UnitDouble[] firstDivisions = new UnitDouble[splitIdx+1];
				UnitDouble[] secondDivisions = new UnitDouble[line.length-splitIdx];
				System.arraycopy(line, 0, firstDivisions, 0, firstDivisions.length);
				System.arraycopy(line, splitIdx, secondDivisions, 0, secondDivisions.length);
				return Arrays.asList(firstDivisions, secondDivisions);
			} else {
				return Arrays.asList(new UnitDouble[][]{line});
			}
		}

		/**
		 * Creates a list of {@link Grid}es from the min/max corner points and list of divisions
		 * in all three dimensions.
		 */
		private static List<Grid> createMeshes(String meshesName, UnitPoint3D min, UnitPoint3D max, List<UnitDouble[]> xDivs, List<UnitDouble[]> yDivs, List<UnitDouble[]> zDivs) {
			List<Grid> meshes = new ArrayList<Grid>();
			UnitPoint3D minPoint = min;
			int idx = 0;
			for (UnitDouble[] xDiv : xDivs) {
				UnitDouble xExtent = getExtent(xDiv);

				for (UnitDouble[] yDiv : yDivs) {
					UnitDouble yExtent = getExtent(yDiv);

					for (UnitDouble[] zDiv : zDivs) {
						UnitDouble zExtent = getExtent(zDiv);

						UnitPoint3D maxPoint = minPoint.add(new UnitPoint3D(xExtent, yExtent, zExtent));
						String name = String.format("%s-%s", meshesName, (char) ('a'+(idx++)));
						meshes.add(new Grid(name, minPoint, maxPoint, xDiv, yDiv, zDiv));
						// Advance along z within the current column; the y and x steps below reset
						// the inner coordinates to min.
						minPoint = new UnitPoint3D(minPoint.xu(), minPoint.yu(), minPoint.zu().add(zExtent));
					}

					minPoint = new UnitPoint3D(minPoint.xu(), minPoint.yu().add(yExtent), min.zu());
				}

				minPoint = new UnitPoint3D(minPoint.xu().add(xExtent), min.yu(), min.zu());
			}


			return meshes;
		}
	}
}
