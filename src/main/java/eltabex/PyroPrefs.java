package eltabex;

import thunderheadeng.gui.Application;
import thunderheadeng.util.TeciProps;

/**
 * EltaBex's preferences, each with its default, kept in the application's
 * preferences file.
 */
public final class PyroPrefs {
	/** A preference: its key in the preferences file and its default value. */
	public static final class Pref<T> {
		public final String key;
		public final T defaultValue;

		private Pref(String key, T defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}
	}

	/** Write the Smokeview geometry file (.ge1) beside the FDS file. */
	public static final Pref<Boolean> RESULTS_WRITEGE1 = new Pref<Boolean>("results.writege1", false);
	/** Show the .ge1 geometry in Smokeview. */
	public static final Pref<Boolean> RESULTS_DISPLAYGE1 = new Pref<Boolean>("results.displayge1", false);
	/** Write the saved views file beside the FDS file. */
	public static final Pref<Boolean> RESULTS_WRITEVIEWS = new Pref<Boolean>("results.writeviews", false);
	/** Write the floors file beside the FDS file. */
	public static final Pref<Boolean> RESULTS_WRITEFLOORS = new Pref<Boolean>("results.writefloors", false);
	/** Write the Smokeview INI file beside the FDS file. */
	public static final Pref<Boolean> RESULTS_WRITESMVINI = new Pref<Boolean>("results.writesmvini", false);
	/** Write the model geometry file for the results viewer (and cut obstructions by holes). */
	public static final Pref<Boolean> RESULTS_WRITEPYROGEOM = new Pref<Boolean>("results.writepyrogeom", false);
	/** Write the boundaries of the meshes in the geometry files for the results viewers (GE1, PyroGeom). */
	public static final Pref<Boolean> RESULTS_MESHBOUNDS = new Pref<Boolean>("results.meshbounds", true);
	/** How far the segments of a curve may be off it in displayed and exported geometry (m). */
	public static final Pref<Double> DISPLAY_EDGE_ERROR = new Pref<Double>("display.edgeerror", 0.01);
	/** How far the triangles of a curved face may be off it in displayed and exported geometry (m). */
	public static final Pref<Double> DISPLAY_FACE_ERROR = new Pref<Double>("display.faceerror", 0.1);
	/** The font size of the record view. */
	public static final Pref<Float> RECORD_VIEW_FONTSIZE = new Pref<Float>("recordview.fontsize", 12f);
	/** Colour the records in the record view. */
	public static final Pref<Boolean> SYNTAX_HIGHLIGHT_ENABLE = new Pref<Boolean>("recordview.highlight", true);
	/** Above this many OBST and HOLE records the record view is not coloured. */
	public static final Pref<Integer> SYNTAX_HIGHLIGHT_OBSTHOLELIMIT = new Pref<Integer>("recordview.highlightlimit", 10000);

	private PyroPrefs() {
	}

	private static String raw(Pref<?> pref) {
		Application app = Application.getApp();
		return app == null ? null : app.getPrefs().get(pref.key);
	}

	public static boolean getBoolean(Pref<Boolean> pref) {
		String v = raw(pref);
		return v == null ? pref.defaultValue : Boolean.parseBoolean(v);
	}

	public static int getInt(Pref<Integer> pref) {
		String v = raw(pref);
		try {
			return v == null ? pref.defaultValue : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return pref.defaultValue;
		}
	}

	public static float getFloat(Pref<Float> pref) {
		String v = raw(pref);
		try {
			return v == null ? pref.defaultValue : Float.parseFloat(v);
		} catch (NumberFormatException e) {
			return pref.defaultValue;
		}
	}

	public static double getDouble(Pref<Double> pref) {
		String v = raw(pref);
		try {
			return v == null ? pref.defaultValue : Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return pref.defaultValue;
		}
	}

	/**
	 * Sets a preference.
	 *
	 * @param notify whether the open model's observers are told the
	 *            preferences changed
	 */
	public static <T> void set(Pref<T> pref, T value, boolean notify) {
		Application app = Application.getApp();
		if (app == null)
			return;
		TeciProps props = app.getPrefs();
		props.set(pref.key, String.valueOf(value));
		if (notify && app instanceof EltaBex) {
			PyroMod mod = ((EltaBex) app).getMediator();
			mod.getEvents().changed(mod, new Object[] { PyroMod.EVT_PREFS_CHANGED });
		}
	}
}
