package eltabex.gui.output;

import java.awt.event.ActionEvent;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.gui.PyroGuiUtil;
import eltabex.PyroPrefs;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.VolumeSlice;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;

/**
 * The items of the main frame's Output menu: the dialogs that edit the
 * outputs of the open model (slices, boundary quantities, isosurfaces,
 * Plot3D, statistics, solid profiles). Each dialog stores its edits into the
 * model when closed with OK.
 */
public final class OutputActions
{
	/**
	 * Each action is built on first request and then reused, so every menu or toolbar that holds
	 * it shares the one instance.
	 */
	private static guiAction s_slices, s_slices3d, s_boundaries, s_isosurfaces, s_plot3d, s_statistics, s_profiles;

	private OutputActions()
	{
	}

	/** Output > Slices: the animated planar slices (SLCF PBX/PBY/PBZ), those selected selected. */
	public static guiAction getEditSlicesAction()
	{
		if (s_slices == null)
		{
			s_slices = new guiAction(Intl.intl("&Slices...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					// Without an editable model the item does nothing.
					if (mod == null)
						return;
					SlcfDialog dlg = new SlcfDialog(app.getMainFrame());
					// The dialog opens with the planar slices selected in the model already
					// chosen.
					dlg.setInitialSel(mod.getSelectionModel().flatten(PlanarSlice.class));
					dlg.doModal();
				}
			};
			s_slices.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the animated planar slices"));
		}
		return s_slices;
	}

	/** Output > 3D Slices: the animated 3D slices (SLCF XB), those selected selected. */
	public static guiAction getEdit3DSlicesAction()
	{
		if (s_slices3d == null)
		{
			s_slices3d = new guiAction(Intl.intl("&3D Slices...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					if (mod == null)
						return;
					Slcf3dDialog dlg = new Slcf3dDialog(app.getMainFrame());
					// The same applies here, with the volume slices selected in the model.
					dlg.setInitialSel(mod.getSelectionModel().flatten(VolumeSlice.class));
					dlg.doModal();
				}
			};
			s_slices3d.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the animated 3D slices"));
		}
		return s_slices3d;
	}

	/** Output > Boundary Quantities: the quantities of the boundary files (BNDF). */
	public static guiAction getEditBoundariesAction()
	{
		if (s_boundaries == null)
		{
			s_boundaries = new guiAction(Intl.intl("&Boundary Quantities...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					if (mod == null)
						return;
					new BoundariesDlg(app.getMainFrame(), mod).doModal();
				}
			};
			s_boundaries.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Choose the animated boundary quantities"));
		}
		return s_boundaries;
	}

	/** Output > Isosurfaces: the quantities drawn as isosurfaces (ISOF) and their values. */
	public static guiAction getEditIsosurfacesAction()
	{
		if (s_isosurfaces == null)
		{
			s_isosurfaces = new guiAction(Intl.intl("&Isosurfaces...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					EltaBex app = EltaBex.getApp();
					// Only the presence of an editable model is checked; this dialog is not handed
					// the model.
					if (PyroGuiUtil.editableModel() == null)
						return;
					new IsofDialog(app.getMainFrame()).doModal();
				}
			};
			s_isosurfaces.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the animated isosurfaces"));
		}
		return s_isosurfaces;
	}

	/** Output > Plot3D: the quantities of the Plot3D files (DUMP PLOT3D_QUANTITY) and how often they are written. */
	public static guiAction getEditPlot3dAction()
	{
		if (s_plot3d == null)
		{
			s_plot3d = new guiAction(Intl.intl("&Plot3D...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					if (mod == null)
						return;
					// The dialog gets the model's Plot3D output, the most quantities it may hold,
					// and the preferences that keep its size.
					new Plot3dDlg(app.getMainFrame(), Intl.intl("Plot3D Data"), mod.getPlot3d(), Plot3d.MAX_QUANTITIES,
							PyroPrefs.LastPl3dDlgSizeX, PyroPrefs.LastPl3dDlgSizeY).doModal();
				}
			};
			s_plot3d.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Choose the Plot3D quantities"));
		}
		return s_plot3d;
	}

	/** Output > Statistics: the statistics of the model (DEVC STATISTICS), the selected one selected. */
	public static guiAction getEditStatisticsAction()
	{
		if (s_statistics == null)
		{
			s_statistics = new guiAction(Intl.intl("S&tatistics...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					if (mod == null)
						return;
					StatisticsDlg dlg = new StatisticsDlg(app.getMainFrame());
					List<IMeasurementStat> sel = mod.getSelectionModel().flatten(IMeasurementStat.class);
					// Only a single selected statistic is passed; with none or several selected,
					// null is passed.
					dlg.init(mod.getMsrStatMgr(), sel.size() == 1 ? sel.get(0) : null);
					dlg.pack();
					dlg.setLocationRelativeTo(app.getMainFrame());
					dlg.doModal();
				}
			};
			s_statistics.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the statistics of the model"));
		}
		return s_statistics;
	}

	/** Output > Profiles: the solid profiles (PROF). */
	public static guiAction getEditProfilesAction()
	{
		if (s_profiles == null)
		{
			s_profiles = new guiAction(Intl.intl("Pr&ofiles...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					if (mod == null)
						return;
					// The profiles are shown in the length unit of the user's unit system.
					ProfListDlg dlg = new ProfListDlg(app.getMainFrame(), app.getUnitSystem().getLengthUnit());
					dlg.init(mod.getProfList());
					// The profiles are saved only on OK, as one task run by the model's task
					// manager.
					if (dlg.doModal() == guiDialog.OK)
						mod.getTaskManager().exec(dlg.taskSaveTo(mod, mod.getProfList()), Intl.intl("Save Solid Profiles"));
				}
			};
			s_profiles.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the solid profiles"));
		}
		return s_profiles;
	}
}
