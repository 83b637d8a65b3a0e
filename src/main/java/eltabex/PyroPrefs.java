package eltabex;

import java.io.File;
import java.text.ParseException;
import java.util.Map;
import java.util.regex.Pattern;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * EltaBex's preferences, each with its default, kept in the application's
 * preferences file.
 */
public final class PyroPrefs {
	/** A preference: its key in the preferences file and its default value. */
	public static final class Pref<T> extends TypedProp<T> {
		/**
		 * The constructor is private, so every preference is one of the constants declared in this
		 * class.
		 */
		private Pref(String key, T defaultValue) {
			super(key, defaultValue);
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

	/** Hardware accelerated cursor: the model view redraws the colour buffer alone when the cursor moves. */
	public static final Pref<Boolean> PREF_DRAWCOLORBUFFER = new Pref<Boolean>("display.drawcolorbuffer", true);
	/** Hardware accelerated 3D editing: the model view keeps the depth buffer between redraws. */
	public static final Pref<Boolean> PREF_DRAWDEPTHBUFFER = new Pref<Boolean>("display.drawdepthbuffer", false);
	/** The model view keeps its geometry in vertex buffers on the graphics card. */
	public static final Pref<Boolean> PREF_USEVERTEXBUFFERS = new Pref<Boolean>("display.vertexbuffers", true);
	/** The model view draws the scene geometry with hardware shaders (else with the compatibility renderer). */
	public static final Pref<Boolean> PREF_SCENESHADERS = new Pref<Boolean>("display.sceneshaders", true);
	/**
	 * Open a run's results in the Results viewer through the socket EltaBex
	 * listens on (the viewer connects and is told the file), rather than
	 * naming the file on the viewer's command line.
	 */
	public static final Pref<Boolean> RESULTS_OPEN_THROUGH_SOCKET = new Pref<Boolean>("results.opensocket", false);
	/** Open the results when an FDS run ends well. */
	public static final Pref<Boolean> PREF_RUNSV = new Pref<Boolean>("fds.runresults", true);
	/** Save the model before running FDS. */
	public static final Pref<Boolean> AUTOSAVE_ON_RUN_FDS = new Pref<Boolean>("fds.autosaveonrun", false);
	/** Write the numbers of FDS records for easy reading (as many digits as needed) rather than in scientific notation. */
	public static final Pref<Boolean> FDSFormatGeneral = new Pref<Boolean>("fds.format.general", false);
	/** The most significant digits of the numbers of FDS records written for easy reading. */
	public static final Pref<Integer> FDSFormatGenPrecision = new Pref<Integer>("fds.format.precision", 6);
	/** Save the model at intervals. */
	public static final Pref<Boolean> PREF_USEAUTOSAVE = new Pref<Boolean>("autosave.enable", false);
	/** The time between saves of the model. */
	public static final Pref<UnitDouble> PREF_AUTOSAVE_INTERVAL = new Pref<UnitDouble>("autosave.interval",
			new UnitDouble(10, NonSI.MINUTE));
	/** Copy a model file before opening it. */
	public static final Pref<Boolean> PREF_CREATE_BACKUP_ON_OPEN = new Pref<Boolean>("open.backup", false);
	/** Show the FDS records of what is edited in the dialogs that edit it. */
	public static final Pref<Boolean> PREF_RECORD_PREVIEW = new Pref<Boolean>("recordpreview", true);

	// The sizes the output dialogs were last left at (0: the dialog's own size).
	/** The width of the slices dialogs. */
	public static final Pref<Integer> LastSlcfDlgSizeX = new Pref<Integer>("dlg.slcf.width", 0);
	/** The height of the slices dialogs. */
	public static final Pref<Integer> LastSlcfDlgSizeY = new Pref<Integer>("dlg.slcf.height", 0);
	/** The width of the isosurfaces dialog. */
	public static final Pref<Integer> LastIsofDlgSizeX = new Pref<Integer>("dlg.isof.width", 0);
	/** The height of the isosurfaces dialog. */
	public static final Pref<Integer> LastIsofDlgSizeY = new Pref<Integer>("dlg.isof.height", 0);
	/** The width of the boundary quantities dialog. */
	public static final Pref<Integer> LastBndfDlgSizeX = new Pref<Integer>("dlg.bndf.width", 0);
	/** The height of the boundary quantities dialog. */
	public static final Pref<Integer> LastBndfDlgSizeY = new Pref<Integer>("dlg.bndf.height", 0);
	/** The width of the Plot3D dialog. */
	public static final Pref<Integer> LastPl3dDlgSizeX = new Pref<Integer>("dlg.pl3d.width", 0);
	/** The height of the Plot3D dialog. */
	public static final Pref<Integer> LastPl3dDlgSizeY = new Pref<Integer>("dlg.pl3d.height", 0);
	/** The width of the ramp (function values) dialog. */
	public static final Pref<Integer> LastRampDlgSizeX = new Pref<Integer>("dlg.ramp.width", 0);
	/** The height of the ramp (function values) dialog. */
	public static final Pref<Integer> LastRampDlgSizeY = new Pref<Integer>("dlg.ramp.height", 0);

	/** The programs found on the PATH when the user has chosen none, by location key. */
	private static final Map<String, String> s_programs = Map.of("location", "fds", "sv.location", "smokeview",
			"results.location", "results", "runfds.location", "runfds", "mpiexec.location", "mpiexec");

	/**
	 * Never instantiated; everything is reached through the static members.
	 */
	private PyroPrefs() {
	}

	private static String raw(Pref<?> pref) {
		return raw(pref.key);
	}

	/**
	 * With no application running, every preference reads as unset, so the getters return the
	 * defaults and the setters do nothing.
	 */
	private static String raw(String key) {
		Application app = Application.getApp();
		return app == null ? null : app.getPrefs().get(key);
	}

	public static boolean getBoolean(Pref<Boolean> pref) {
		String v = raw(pref);
		// Boolean.parseBoolean gives true only for "true" in any case. Any other stored text reads
		// as false, not as the default.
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
			// Unparsable text falls back to the default, but "NaN" and "Infinity" parse, and those
			// values are returned as they are.
			return v == null ? pref.defaultValue : Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return pref.defaultValue;
		}
	}

	public static UnitDouble getUnitDouble(Pref<UnitDouble> pref) {
		String v = raw(pref);
		try {
			// The default's unit is handed to the parser. A null result or a ParseException both
			// give the default.
			UnitDouble value = v == null ? null : Global.parseUnitDouble(v, pref.defaultValue.getUnit());
			return value == null ? pref.defaultValue : value;
		} catch (ParseException e) {
			return pref.defaultValue;
		}
	}

	/**
	 * The location of a program that EltaBex runs (kept apart for 64-bit
	 * Java), e.g. FDS's ("location") or Smokeview's ("sv.location").
	 *
	 * @param withDefault when the user has chosen none, whether the program
	 *            found on the PATH is given
	 * @return the path of the program, or null when there is none
	 */
	public static String getFDSLoc(String key, boolean withDefault) {
		// The key gets the prefix of fdsLocKey, so 64-bit and 32-bit Java keep separate locations.
		// An empty stored value counts as none chosen.
		String location = raw(fdsLocKey(key));
		// Only the keys in s_programs have a PATH fallback. For other keys, or when withDefault is
		// false, the stored value is returned as it is, even when it is empty.
		if ((location == null || location.isEmpty()) && withDefault && s_programs.containsKey(key))
			location = findOnPath(s_programs.get(key));
		return location;
	}

	/**
	 * Sets the location of a program that EltaBex runs (see
	 * {@link #getFDSLoc(String, boolean)}); empty or null: none chosen.
	 */
	public static void setFDSLoc(String key, String location) {
		Application app = Application.getApp();
		if (app != null)
			app.getPrefs().set(fdsLocKey(key), location == null || location.isEmpty() ? null : location);
	}

	/** FDS's program (see {@link #getFDSLoc(String, boolean)}). */
	public static String getFDSLocation() {
		return getFDSLoc("location", true);
	}

	/** Smokeview's program. */
	public static String getSmokeviewLocation() {
		return getFDSLoc("sv.location", true);
	}

	/** The program of the Results viewer that shows a run's results. */
	public static String getResultsLocation() {
		return getFDSLoc("results.location", true);
	}

	/**
	 * runfds, the launcher FDS runs are started through; its bare name when
	 * it is found nowhere (a file that doesn't exist, which the run reports).
	 */
	public static String getRunFDSLocation() {
		String location = getFDSLoc("runfds.location", true);
		// A null here means the program was neither chosen nor found on the PATH. The bare name
		// "runfds" is returned instead.
		return location == null ? s_programs.get("runfds.location") : location;
	}

	/**
	 * mpiexec, which starts the processes of a parallel FDS run; its bare
	 * name when it is found nowhere.
	 */
	public static String getMPIExecLocation() {
		String location = getFDSLoc("mpiexec.location", true);
		return location == null ? s_programs.get("mpiexec.location") : location;
	}

	private static String fdsLocKey(String key) {
		// For example, "sv.location" becomes "fds.x64.sv.location" under 64-bit Java and
		// "fds.sv.location" otherwise.
		return (EltaBex.is64Bit() ? "fds.x64." : "fds.") + key;
	}

	/** The path of the program in a folder of the PATH, or null. */
	private static String findOnPath(String program) {
		String path = System.getenv("PATH");
		if (path == null)
			return null;
		// On Windows the program is looked for with ".exe" appended; elsewhere under its bare
		// name.
		boolean windows = System.getProperty("os.name", "").startsWith("Windows");
		// String.split takes a regular expression, so the path separator (";" or ":") is quoted.
		for (String dir : path.split(Pattern.quote(File.pathSeparator))) {
			// Empty PATH entries, as from "::" or a trailing separator, are skipped rather than
			// taken as the current folder.
			if (dir.isEmpty())
				continue;
			File file = new File(dir, windows ? program + ".exe" : program);
			// The first folder in PATH order that holds an executable file wins. Folders and
			// non-executable files of that name are passed over.
			if (file.isFile() && file.canExecute())
				return file.getAbsolutePath();
		}
		return null;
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
		// A null value is stored as the text "null". getInt, getFloat and getDouble read that as
		// their defaults, and getBoolean reads it as false.
		props.set(pref.key, String.valueOf(value));
		// Observers are told only after the value is stored, so they read the new value, and only
		// when the application is EltaBex.
		if (notify && app instanceof EltaBex) {
			PyroMod mod = ((EltaBex) app).getMediator();
			mod.getEvents().changed(mod, new Object[] { PyroMod.EVT_PREFS_CHANGED });
		}
	}
}
