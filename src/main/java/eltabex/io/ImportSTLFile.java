package eltabex.io;

import java.awt.Component;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.NameGenerator;

/**
 * Reads an STL file (ASCII or binary, see {@link STLReader}) into the
 * model's geometry: each body of connected triangles becomes an obstruction
 * with the model's default surface. One body is added to the model's root
 * group; several go into a new group named after the file.
 */
public final class ImportSTLFile {
	private ImportSTLFile() {
	}

	/**
	 * Reads the bodies of the STL file as obstructions (not yet in the model),
	 * named after the solid (or the file when the solid has no name), the names
	 * unique in the model.
	 *
	 * @throws IOException when the file can't be read or is not a valid STL
	 *             file (the message says what is wrong)
	 */
	public static List<Obstruction> readSTL(PyroMod mod, File file, STLReader.Options opts) throws IOException {
		STLReader reader = new STLReader(file, opts);
		try {
			// A truncated file ends in EOFException. It becomes an IOException with a readable
			// message, and the original is kept as the cause.
			reader.read();
		} catch (EOFException e) {
			throw new IOException(Intl.intl("The file ended before all its triangles were read."), e);
		}
		List<? extends IGeom> bodies = reader.getGeometry();
		// An empty result is an error, so callers always get at least one obstruction;
		// importSTLFile's choice between one body and a group relies on this.
		if (bodies.isEmpty())
			throw new IOException(Intl.intl("The file holds no triangles."));

		// A blank solid name falls back to the file name without its extension.
		String base = reader.getName().trim();
		if (base.isEmpty())
			base = baseName(file);
		// The generator is seeded with the model's obstruction names and told each new name, so
		// the bodies of one file don't share a name either.
		NameGenerator names = new NameGenerator(mod.getNames(Obstruction.class));
		// Every obstruction gets the default surface as its only surface.
		Surface surf = mod.getSimParams().getMisc().getSurfDefault();
		List<Obstruction> obsts = new ArrayList<Obstruction>(bodies.size());
		for (IGeom body : bodies) {
			String name = names.generateValidName(base);
			names.registerName(name);
			obsts.add(new Obstruction(name, GeomNodeUtil.newNode(body), new Surface[] { surf }));
		}
		return obsts;
	}

	/**
	 * File > Import > STL: reads the STL file into the model through its task
	 * manager (one undoable step) and selects what was read; errors are
	 * shown to the user (or printed).
	 *
	 * @param parent the window of the messages (may be null)
	 * @param interactive whether errors are shown in dialogs (else printed)
	 * @return whether the file was read
	 */
	public static boolean importSTLFile(Component parent, PyroMod mod, File file, STLReader.Options opts,
			boolean interactive) {
		List<Obstruction> obsts;
		try {
			obsts = readSTL(mod, file, opts);
		} catch (IOException e) {
			String msg = String.format(Intl.intl("Could not import %1$s:%n%2$s"), file.getPath(), e.getMessage());
			if (interactive)
				JOptionPane.showMessageDialog(parent, msg, Intl.intl("STL Import"), JOptionPane.ERROR_MESSAGE);
			else
				System.err.println(msg);
			return false;
		}

		ModelComposite root = mod.getObstructions();
		SelectTask task;
		// All subtasks join one SelectTask, so the import is a single undo step. One body goes
		// straight into the root group and is selected. Several get a group named after the file,
		// which is added to the root before the bodies are added to it, and the group is selected.
		if (obsts.size() == 1) {
			task = new SelectTask(mod, obsts);
			task.addTask(new AddTask<IPyroObject>(asGroup(root), obsts.get(0)));
		} else {
			Composite<?> group = root.newGroup(baseName(file));
			task = new SelectTask(mod, group);
			task.addTask(new AddTask<IPyroObject>(asGroup(root), group));
			task.addTask(new AddTask<IPyroObject>(asGroup(group), obsts));
		}
		mod.getTaskManager().exec(task, Intl.intl("Import STL"));
		return true;
	}

	/**
	 * Unchecked cast: AddTask needs a Composite<IPyroObject>, and the group's element type is not
	 * known here.
	 */
	@SuppressWarnings("unchecked")
	private static Composite<IPyroObject> asGroup(Composite<?> group) {
		return (Composite<IPyroObject>) group;
	}

	/** The file's name without its extension. */
	private static String baseName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot whole: ".stl" stays ".stl", while
		// "part.v2.stl" gives "part.v2".
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
