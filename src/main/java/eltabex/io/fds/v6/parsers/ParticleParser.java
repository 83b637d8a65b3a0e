package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.util.Pair;

/**
 * Reads the PART records into the model's particles ({@link Particle}, in
 * {@link eltabex.PyroMod#getPartList()}), and the INIT records that insert particles (PART_ID)
 * into particle clouds ({@link PartCloud}, in the model's geometry).
 * <p>
 * A particle is a massless tracer (MASSLESS, or neither SPEC_ID nor SURF_ID given), a droplet
 * of a liquid species (SPEC_ID) or a solid particle made as a surface (SURF_ID). Surfaces are
 * read after particles (they inject them): the surface of a solid particle is found once all
 * records are read. The other parameters (STATIC, DRAG_LAW, QUANTITIES, ...) are kept as custom
 * parameters.
 * <p>
 * A cloud is a box (XB) of a number of particles (N_PARTICLES, or N_PARTICLES_PER_CELL), of a
 * MASS_PER_VOLUME, put once or at intervals (DT_INSERT); MULT_ID makes copies of it. The INIT
 * records of other shapes, or that don't give the number of particles, are kept as text; the
 * INIT records without particles are the initial regions' (another parser reads them): the
 * records made into clouds are taken back from the additional records once all parsers have
 * run.
 */
public class ParticleParser extends AFDS6Parser {
	/**
	 * The parameters turned into fields of the particle; all others are collected as custom
	 * parameters.
	 */
	private static final List<String> READ = Arrays.asList("ID", "MASSLESS", "DIAMETER", "MONODISPERSE",
			"DISTRIBUTION", "GAMMA_D", "SIGMA_D", "SAMPLING_FACTOR", "AGE", "INITIAL_TEMPERATURE", "COLOR", "RGB");

	/** The FDS names of the size distributions (DISTRIBUTION). */
	private static final Map<String, Particle.Distribution> s_distributions = new LinkedHashMap<String, Particle.Distribution>();

	static {
		s_distributions.put("ROSIN-RAMMLER-LOGNORMAL", Particle.Distribution.ROSIN_RAMMLER_LOGNORMAL);
		s_distributions.put("ROSIN-RAMMLER", Particle.Distribution.ROSIN_RAMMLER);
		s_distributions.put("LOGNORMAL", Particle.Distribution.LOGNORMAL);
	}

	/** The parameters of a cloud's record that are read. */
	private static final List<String> CLOUD_READ = Arrays.asList("ID", "XB", "SHAPE", "PART_ID", "N_PARTICLES",
			"N_PARTICLES_PER_CELL", "MASS_PER_VOLUME", "DT_INSERT", "MULT_ID");

	/** The INIT records inserting particles: the clouds are made once all particles are read. */
	private final List<FDSParseRecord> d_cloudRecs = new ArrayList<FDSParseRecord>();
	/** The number of the last cloud named after its type. */
	private int d_cloudNum;
	/** The INIT records made into clouds. */
	private final List<FDSParseRecord> d_cloudsParsed = new ArrayList<FDSParseRecord>();

	/** The solid particles read, with the ID of their surface: found at the end. */
	private final Map<Particle, FDSParseRecord> d_solids = new LinkedHashMap<Particle, FDSParseRecord>();
	/**
	 * The particles this parser made, whose referenced objects are kept written at the end.
	 */
	private final List<Particle> d_read = new ArrayList<Particle>();

	public ParticleParser(FDS6ParsingInfo info) {
		super(info);
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("PART");
		recordTypes.add("INIT");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		if (rec.getType().equals("INIT")) {
			if (!rec.contains("PART_ID")) {
				return false; // an initial region: not a particle cloud
			}
			// Clouds are made in done(), since an INIT may come before the PART it names.
			d_cloudRecs.add(rec);
			return true;
		}
		if (!checkName(rec, rec.getString("ID"))) {
			return false;
		}
		Set<String> read = new HashSet<String>(READ);

		ExSpec species = null;
		Particle.Type type;
		// MASSLESS wins over SPEC_ID and SURF_ID.
		if (rec.getBoolean("MASSLESS", true)) {
			type = Particle.Type.TRACER;
		} else if (rec.contains("SPEC_ID")) {
			species = ModelRefs.findSpecies(this, rec.getString("SPEC_ID"));
			if (species == null) {
				addWarning(rec, String.format(Intl.intl("Could not find %s."), rec.getString("SPEC_ID")),
						Intl.intl("Adding PART to additional records section."));
				// The record is left unparsed when its species can't be found.
				return false;
			}
			type = Particle.Type.LIQUID;
			read.add("SPEC_ID");
		} else if (rec.contains("SURF_ID")) {
			type = Particle.Type.SOLID;
			read.add("SURF_ID");
		} else {
			type = Particle.Type.TRACER;
		}

		Integer sampling = rec.getInteger("SAMPLING_FACTOR", true);
		// SAMPLING_FACTOR must be given or have a default, and be at least 1; otherwise the record
		// is rejected.
		if (sampling == null || sampling < 1) {
			throw new FDSRecordFormatException(rec, Intl.intl("SAMPLING_FACTOR must be at least 1."));
		}
		Color color = parseColor(rec, "RGB", "COLOR", null, false);

		String name = parseName(rec, "ID", Particle.class);
		Particle part = new Particle(name, type, new Output(sampling, rec.getUnitDouble("AGE")), color);
		part.setSpecies(species);

		// The particle's default distribution stays when neither MONODISPERSE nor a known
		// DISTRIBUTION is given.
		Particle.Distribution dist = part.getDistribution();
		if (rec.getBoolean("MONODISPERSE", true)) {
			dist = Particle.Distribution.CONST;
		} else if (rec.contains("DISTRIBUTION")) {
			Particle.Distribution d = s_distributions.get(rec.getString("DISTRIBUTION").trim().toUpperCase());
			if (d != null) {
				dist = d;
			} else {
				addWarning(rec, String.format(Intl.intl("Unknown DISTRIBUTION %s."), rec.getString("DISTRIBUTION")),
						Intl.intl("Keeping it as written."));
				// Taking DISTRIBUTION out of the read parameters keeps the unknown value as a
				// custom parameter, written as given.
				read.remove("DISTRIBUTION");
			}
		}
		// Without DIAMETER the particle keeps its current diameter.
		part.setDistribution(dist, rec.contains("DIAMETER") ? rec.getUnitDouble("DIAMETER") : part.getDiameter(),
				rec.getDouble("GAMMA_D", true), rec.getDouble("SIGMA_D", false));
		part.setInitialTemp(rec.getUnitDouble("INITIAL_TEMPERATURE"));

		CustomFDSProps custom = CustomParams.collect(rec, read);
		if (!custom.isEmpty()) {
			part.setCustomFDSProps("PART", custom);
			getResult().extractedUnsupportedRecs.add(rec);
		}
		if (type == Particle.Type.SOLID) {
			// Surfaces are read after particles, so a solid's SURF_ID is resolved in
			// postProcess().
			d_solids.put(part, rec);
		}

		getContainer().getPartList().add(part);
		flagObjectAdded(part);
		d_read.add(part);
		return true;
	}

	/**
	 * Makes the particle clouds, now that all particles are read, and adds them to the model:
	 * the clouds of the same name (the copies of a MULT_ID, the records of an ID) as one group.
	 */
	@Override
	protected void done() throws FDSRecordFormatException {
		// The map keeps the order in which each name first appears.
		Map<String, List<PartCloud>> clouds = new LinkedHashMap<String, List<PartCloud>>();
		for (FDSParseRecord rec : d_cloudRecs) {
			String problem = parseCloud(rec, clouds);
			if (problem == null) {
				d_cloudsParsed.add(rec);
			} else {
				addWarning(rec, problem, Intl.intl("Adding INIT to additional records section."));
				// The record stays as text, with the warning saying why.
				getResult().unparsedRecords.add(rec);
			}
		}
		ModelComposite root = getContainer().getObstructions();
		for (Map.Entry<String, List<PartCloud>> e : clouds.entrySet()) {
			IPyroObject obj;
			// A single cloud is added as it is, not wrapped in a group.
			if (e.getValue().size() == 1) {
				obj = e.getValue().get(0);
			} else {
				ModelComposite group = new ModelComposite(e.getKey());
				group.addAll(e.getValue());
				obj = group;
			}
			root.add(obj);
			flagObjectAdded(obj);
		}
	}

	/**
	 * Makes the cloud (or its copies) of the INIT record.
	 *
	 * @param clouds where the clouds go, by name
	 * @return why the record is no cloud, or null when it is one
	 */
	private String parseCloud(FDSParseRecord rec, Map<String, List<PartCloud>> clouds)
			throws FDSRecordFormatException {
		String partId = rec.getString("PART_ID");
		Particle part = findObject(Particle.class, partId);
		if (part == null) {
			return String.format(Intl.intl("Could not find %s."), partId);
		}
		// Only a box is made into a cloud: XB must be given, no XYZ, and SHAPE (default included)
		// must be BLOCK.
		if (!rec.contains("XB") || rec.contains("XYZ") || !"BLOCK".equals(rec.getString("SHAPE", true))) {
			return Intl.intl("INIT region is not a block (XB).");
		}
		// N_PARTICLES wins when both counts are given.
		boolean perCell = !rec.contains("N_PARTICLES") && rec.contains("N_PARTICLES_PER_CELL");
		Integer count = rec.getInteger(perCell ? "N_PARTICLES_PER_CELL" : "N_PARTICLES", false);
		if (count == null || count < 1) {
			return Intl.intl("INIT gives no number of particles.");
		}
		Set<String> read = new HashSet<String>(CLOUD_READ);
		// When N_PARTICLES is used, an N_PARTICLES_PER_CELL also given is not read, so it is kept
		// as a custom parameter.
		if (!perCell) {
			read.remove("N_PARTICLES_PER_CELL");
		}

		AABoxGeom box = parseXBGeom(rec, "INIT", "XB", true);
		String name = rec.getString("ID");
		// The name falls back from the ID to the comment, then to a numbered default. The counter
		// only grows when such a default is used.
		if (name == null || name.isEmpty()) {
			name = rec.getComment();
		}
		if (name == null || name.trim().isEmpty()) {
			name = String.format(Intl.intl("%1$s #%2$d"), Intl.intl("Particle Cloud"), ++d_cloudNum);
		}
		PartCloud cloud = new PartCloud(name, new AABoxGeom(box.getBoundingBox(new AABox())), part, count, perCell,
				rec.getUnitDouble("MASS_PER_VOLUME"), rec.getUnitDouble("DT_INSERT"));
		CustomFDSProps custom = CustomParams.collect(rec, read);
		cloud.setCustomFDSProps("INIT", custom);
		if (!custom.isEmpty()) {
			getResult().extractedUnsupportedRecs.add(rec);
		}

		Pair<String, List<PartCloud>> copies = applyMult(rec, "MULT_ID", cloud);
		// Records of the same name, and the copies of a MULT_ID, end up in one list and so in one
		// group.
		clouds.computeIfAbsent(name, k -> new ArrayList<PartCloud>()).addAll(copies.v2);
		return null;
	}

	/**
	 * Finds the surfaces of the solid particles, now that surfaces are read; a surface that is
	 * not found is kept as written (SURF_ID as a custom parameter). Takes the records made into
	 * clouds back from the additional records, where the parser of initial regions put them.
	 */
	@Override
	public void postProcess() {
		// The parser of initial regions left the INIT records it didn't read among the unparsed
		// ones; those made into clouds are taken out here.
		getResult().unparsedRecords.removeAll(d_cloudsParsed);
		for (Map.Entry<Particle, FDSParseRecord> e : d_solids.entrySet()) {
			Particle part = e.getKey();
			FDSParseRecord rec = e.getValue();
			String id = rec.getString("SURF_ID");
			Surface surf = findObject(Surface.class, id);
			if (surf != null) {
				part.setSurface(surf);
			} else {
				addWarning(rec, String.format(Intl.intl("Could not find %s."), id),
						Intl.intl("Keeping SURF_ID as written."));
				// Only the value is kept, the text after the first '=' of the rendered parameter.
				String text = rec.getSpec().fields.get("SURF_ID").render(EltaBex.getApp().getFDSRenderProps(), id);
				part.setCustomFDSProps("PART", CustomFDSProps.union(part.getCustomFDSProps("PART"),
						CustomFDSProps.get(Collections.singletonMap("SURF_ID", text.substring(text.indexOf('=') + 1)))));
			}
		}
		// Objects that the records kept as text name are written even when no particle uses them.
		ModelRefs.keepReferenced(this, d_read);
	}
}
