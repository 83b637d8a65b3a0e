package eltabex.io.fds.v6.parsers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.IFDSRecordParser;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.util.IdentityHashSet;

/**
 * Reads an FDS 6 input file into a model.
 * <p>
 * The file's records are read ({@link FDS6RecordReader}); those of the types of
 * {@link FDS6Const} into {@link FDSParseRecord}s, type-checked. The RAMP and MULT records are
 * handed to the {@link FDS6ParsingInfo}, where parsers find them by ID. Then each record parser
 * of {@link #createParsers}, in its order, processes the records of the types it takes, in file
 * order; then each finishes ({@link IFDSRecordParser#postProcess()}).
 * <p>
 * The records that become no model object are added, as written, to the model's additional
 * records: those of types FDS6Const doesn't know or no parser takes, those the parsers leave
 * ({@link FDSParseResult#unparsedRecords}), and the RAMP and MULT records no parser used (or
 * that records kept as text, or custom parameters, refer to). The TAIL record is dropped.
 */
public class FDS6Parser extends FDSParser {
	/**
	 * Matches a '...' or "..." string. Group 1 or group 2 holds its text without the quotes.
	 */
	private static final Pattern QUOTED = Pattern.compile("'([^']*)'|\"([^\"]*)\"");

	/**
	 * The record parsers, in the order they process records and finish: a parser finds the
	 * objects made by the parsers before it (species, materials and surfaces before the objects
	 * that use them, PROP records before DEVC records, ...).
	 */
	static List<IFDSRecordParser> createParsers(FDS6ParsingInfo info) {
		// These parsers are made first because other parsers take them in their constructors.
		PinConnParser pinConns = new PinConnParser(info);
		PropParser propParser = new PropParser(info);
		VentParser ventParser = new VentParser(info, pinConns);
		SimParamsParser simParams = new SimParamsParser(info);

		List<IFDSRecordParser> parsers = new ArrayList<IFDSRecordParser>();
		// connects the signal inputs marked by the other parsers: it finishes first
		parsers.add(pinConns);
		parsers.add(new ExSpecParser(info));
		parsers.add(new ReactionParser(info));
		parsers.add(new MaterialParser(info));
		parsers.add(new ParticleParser(info));
		parsers.add(new SurfaceParser(info));
		parsers.add(simParams);
		parsers.add(new GridParser(info));
		parsers.add(new ZoneParser(info));
		parsers.add(ventParser);
		parsers.add(new HvacParser(info, pinConns, ventParser));
		parsers.add(new ObstructionParser(info, pinConns, simParams));
		parsers.add(new HoleParser(info, pinConns));
		parsers.add(new InitParser(info));
		parsers.add(propParser);
		parsers.add(new DeviceParser(info, pinConns, propParser));
		parsers.add(new Plot3dParser(info));
		parsers.add(new BoundariesParser(info));
		parsers.add(new IsofParser(info));
		parsers.add(new ProfParser(info));
		parsers.add(new StatisticsParser(info));
		parsers.add(new SliceParser(info));
		return parsers;
	}

	@Override
	public FDSParseResult parseFile(String filename, PyroMod model, PyroMod source) throws IOException, FDSParseException {
		String content = decode(Files.readAllBytes(Paths.get(filename)));
		return parse(content, filename, model, source);
	}

	/** The text of the file: UTF-8, or else ISO-8859-1. */
	private static String decode(byte[] bytes) {
		try {
			// The decoder reports bad bytes instead of replacing them. Any file that is not valid
			// UTF-8 is read as ISO-8859-1, which maps every byte, so decoding never fails.
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	private FDSParseResult parse(String content, String filename, PyroMod model, PyroMod source)
			throws FDSParseException {
		FDS6ParsingInfo info = new FDS6ParsingInfo(filename, model, source);
		FDSParseResult result = info.getParseResult();
		Map<String, FDSRecordSpec> specs = FDS6Const.getRecordSpecs();

		List<FDS6RecordReader.RawRecord> raws = FDS6RecordReader.read(content, filename);
		for (FDS6RecordReader.RawRecord raw : raws) {
			FDSRecordSpec spec = specs.get(raw.type);
			// A record of an unknown type keeps rec null and so is kept as text. TAIL is skipped
			// here and dropped below.
			if (spec == null || raw.type.equals("TAIL")) {
				continue;
			}
			try {
				raw.rec = FDS6RecordReader.parse(raw, spec, filename);
			} catch (FDSRecordFormatException e) {
				// Without fail-on-error, the record's rec stays null and its text is kept in the
				// additional records.
				if (info.getDebugLevel() == FDSParsingInfo.DBL_FAIL_ON_ERROR) {
					throw e;
				}
				info.addWarning(new FDSParseWarning(null, e.getMessage(),
						Intl.intl("Adding the record to the additional records section.")));
				continue;
			}
			// Registered before any parser runs, so a record may refer to a RAMP or MULT written
			// after it.
			if (raw.type.equals("RAMP")) {
				info.addRampRecord(raw.rec);
			} else if (raw.type.equals("MULT")) {
				info.addMultRecord(raw.rec);
			}
		}

		// hand the records to the parsers
		List<IFDSRecordParser> parsers = createParsers(info);
		// Compared by identity, so two records with equal content stay distinct.
		Set<FDSParseRecord> claimed = new IdentityHashSet<FDSParseRecord>();
		for (IFDSRecordParser parser : parsers) {
			Set<String> types = new HashSet<String>();
			parser.getRecordTypes(types);
			List<FDSParseRecord> recs = new ArrayList<FDSParseRecord>();
			for (FDS6RecordReader.RawRecord raw : raws) {
				if (raw.rec != null && types.contains(raw.type)) {
					recs.add(raw.rec);
				}
			}
			// A record counts as claimed even when its parser puts it in unparsedRecords. That
			// case is checked first below.
			claimed.addAll(recs);
			parser.process(recs, result.unparsedRecords);
		}
		// Every parser finishes only after all of them have processed their records, in the same
		// order.
		for (IFDSRecordParser parser : parsers) {
			parser.postProcess();
		}

		// keep the rest as text
		List<FDS6RecordReader.RawRecord> kept = new ArrayList<FDS6RecordReader.RawRecord>();
		List<FDS6RecordReader.RawRecord> refMaybe = new ArrayList<FDS6RecordReader.RawRecord>();
		for (FDS6RecordReader.RawRecord raw : raws) {
			if (raw.type.equals("TAIL")) {
				continue;
			}
			if (raw.rec == null || result.unparsedRecords.contains(raw.rec)) {
				kept.add(raw);
			} else if (!claimed.contains(raw.rec)) {
				if (raw.type.equals("RAMP") || raw.type.equals("MULT")) {
					refMaybe.add(raw);
				} else {
					kept.add(raw);
				}
			}
		}
		Set<String> refs = new HashSet<String>();
		for (FDS6RecordReader.RawRecord raw : kept) {
			collectIds(raw, refs);
		}
		for (FDSParseRecord rec : result.extractedUnsupportedRecs) {
			collectIds(rec, refs);
		}
		Set<FDS6RecordReader.RawRecord> keep = new IdentityHashSet<FDS6RecordReader.RawRecord>(kept);
		for (FDS6RecordReader.RawRecord raw : refMaybe) {
			// The ID may be null, since such records are not registered. Such a record is then
			// unused and always kept.
			String id = raw.rec.getString("ID");
			boolean used = raw.type.equals("RAMP") ? info.isRampUsed(id) : info.isMultUsed(id);
			// A used RAMP or MULT is kept only when a record kept as text or a custom parameter
			// names its ID. Otherwise the model object made from it is written instead.
			if (!used || refs.contains(id)) {
				keep.add(raw);
			}
		}

		if (!keep.isEmpty()) {
			String nl = System.lineSeparator();
			StringBuilder text = new StringBuilder();
			// Going through raws keeps the records in file order.
			for (FDS6RecordReader.RawRecord raw : raws) {
				if (keep.contains(raw)) {
					text.append(raw.fullText()).append(nl);
				}
			}
			String old = model.getUnprocessedRecords();
			if (old != null && !old.trim().isEmpty()) {
				// New records go after the existing additional records, with a line break in
				// between when the old text has none at its end.
				text.insert(0, old.endsWith("\n") ? old : old + nl);
			}
			model.setUnprocessedRecords(text.toString());
		}
		return result;
	}

	/** Adds the strings a record kept as text gives (the IDs it may refer to). */
	private static void collectIds(FDS6RecordReader.RawRecord raw, Set<String> ids) {
		// A record that was read gives its typed string values. Otherwise the quoted strings of
		// its raw text are used.
		if (raw.rec != null) {
			collectIds(raw.rec, ids);
			return;
		}
		Matcher m = QUOTED.matcher(raw.text);
		while (m.find()) {
			ids.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
	}

	private static void collectIds(FDSParseRecord rec, Set<String> ids) {
		for (Object v : rec.getProperties().values()) {
			// Every string value is taken, not only IDs. An extra string can only keep more RAMP
			// and MULT records.
			if (v instanceof String) {
				ids.add((String) v);
			} else if (v instanceof FDSArray) {
				for (Object o : (Collection<?>) v) {
					if (o instanceof String) {
						ids.add((String) o);
					}
				}
			}
		}
		for (FDSRecord.UnknownProp prop : rec.getUnknownProps()) {
			// Unknown parameters are held as written, quotes included, so their strings are taken
			// out with QUOTED.
			for (String v : prop.values) {
				Matcher m = QUOTED.matcher(v);
				while (m.find()) {
					ids.add(m.group(1) != null ? m.group(1) : m.group(2));
				}
			}
		}
	}
}
