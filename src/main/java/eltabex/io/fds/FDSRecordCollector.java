package eltabex.io.fds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import eltabex.domain.IPyroObject;

import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Keeps the records rendered, in order, and by the object each was rendered from.
 */
public class FDSRecordCollector implements IFDSRecordRenderer {
	private final FDSRenderProps d_props;
	private final List<FDSRenderRecord> d_records = new ArrayList<FDSRenderRecord>();
	/**
	 * Keyed by identity, so objects that are equal but distinct keep separate lists; objects keep
	 * the order of their first record.
	 */
	private final Map<IPyroObject, List<FDSRenderRecord>> d_byObject = new LinkedIdentityHashMap<IPyroObject, List<FDSRenderRecord>>();

	public FDSRecordCollector(FDSRenderProps props) {
		d_props = props;
	}

	@Override
	public void render(FDSRenderRecord rec, IPyroObject obj) {
		// Each record goes into the flat list as well as its object's list, so both keep the
		// render order.
		d_records.add(rec);
		List<FDSRenderRecord> recs = d_byObject.get(obj);
		if (recs == null) {
			recs = new ArrayList<FDSRenderRecord>();
			d_byObject.put(obj, recs);
		}
		recs.add(rec);
	}

	/** Records are kept, not laid out: there is no line to leave empty. */
	@Override
	public void renderEmptyLine() {
	}

	@Override
	public FDSRenderProps props() {
		return d_props;
	}

	/** The records, in the order rendered. */
	public List<FDSRenderRecord> getRecords() {
		// A read-only view over the live list: records rendered later show up in it.
		return Collections.unmodifiableList(d_records);
	}

	/** The records of each object (null for records of no object), objects in order. */
	public Map<IPyroObject, List<FDSRenderRecord>> getRecordMap() {
		return Collections.unmodifiableMap(d_byObject);
	}
}
