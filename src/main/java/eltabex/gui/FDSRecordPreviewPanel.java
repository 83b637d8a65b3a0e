/*
 * Shows the FDS text rendered for one or more domain objects in a read-only styled text pane, and
 * can highlight fields that changed since the previous call. setRecord builds a new document, has
 * the renderer fill a record collector, filters the records and groups them by type. For each type
 * that has exactly one record both now and in the last call, it diffs the two records and attaches
 * a FieldRenderer, which records where each changed field lands in the document. DocWriter appends
 * the rendered text to the document. After the new document is installed, the recorded ranges get
 * a background style, and the records are kept in d_prevRecs as the base for the next comparison.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.domain.IPyroObject;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.IFDSFieldRenderer;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

public class FDSRecordPreviewPanel extends guiPanel {
	private static final long serialVersionUID = -5113367942772205385L;

	private FDSRenderer			d_render;
	private FDSRenderProps		d_renderProps;
	private String				d_oldText;
	
	private JTextPane			d_textPane;
	private boolean 			d_invalid;

	/**
	 * Records from the previous non-null setRecord call, grouped by record type; null until then,
	 * so the first call never highlights anything.
	 */
	private Map<String, List<FDSRenderRecord>> d_prevRecs = null;

	/**
	 * When true, setRecord keeps every collected record, not only those keyed by the given objects
	 * or by null.
	 */
	public boolean d_renderDeps;
	private Predicate<FDSRenderRecord> d_recordFilter;
	
	public FDSRecordPreviewPanel(FDSRenderer render) {
		this(render, Filters.acceptAll());
	}
	
	public FDSRecordPreviewPanel(FDSRenderer render, Predicate<FDSRenderRecord> filter) {
		super(new BorderLayout());
		d_recordFilter = filter;
		d_render = render;
		d_renderProps = d_render.getProps();
		d_textPane = new JTextPane();
		d_textPane.setEditable(false);
		d_textPane.setFont(d_textPane.getFont().deriveFont(10.5f));
		JScrollPane scrollPane = new JScrollPane(d_textPane);
		d_invalid = false;
		d_oldText = "";
		d_renderDeps = false;
		scrollPane.setBorder(BorderFactory.createEtchedBorder());
		scrollPane.setPreferredSize(new Dimension(10, 70));
		add(scrollPane, BorderLayout.CENTER);
	}
	
	public void setRecordFilter(Predicate<FDSRenderRecord> f) {
		d_recordFilter = f;
	}
	
	public void setRenderDeps(boolean enabled) {
		d_renderDeps = enabled;
	}
	
	/**
	 * A null object becomes an empty list, so it still renders (nothing) and replaces d_prevRecs
	 * with an empty map.
	 */
	public void setRecord(IPyroObject o, boolean showDifferences) {
		setRecord((o == null) ? Collections.emptyList() : Arrays.asList(o), showDifferences);
	}
	
	public void setRecord(Collection<? extends IPyroObject> os, boolean showDifferences) {
		// A fresh document is built on each call and is only installed if its text differs from
		// what is shown.
		StyledDocument doc = (StyledDocument)(d_textPane.getEditorKit().createDefaultDocument());
		Style style = doc.addStyle("diff_style", null);
		StyleConstants.setBackground(style, new Color(240, 216, 168));
		
		if(os != null) {
			PrintWriter out = new PrintWriter(new DocWriter(doc));
			FDSRecordCollector collector = new FDSRecordCollector(d_renderProps);
			d_render.renderObjects(collector, os, Collections.emptyMap());
			
			List<FDSRenderRecord> records;
			if(d_renderDeps) {
				records = collector.getRecords().stream().filter(d_recordFilter).collect(Collectors.toList());
			}
			else {
				// Keeps records whose collector key is one of the given objects (matched with
				// contains) or is null, then flattens them in map iteration order.
				records = collector.getRecordMap().entrySet().stream()
					.filter(kv -> os.contains(kv.getKey()) || kv.getKey() == null)
					.map(Map.Entry::getValue).flatMap(rs -> rs.stream())
					.filter(d_recordFilter).collect(Collectors.toList());
			}
		
			Map<String, List<FDSRenderRecord>> recs = new HashMap<>();
			for(FDSRenderRecord r : records) recs.computeIfAbsent(r.getType(), t -> new ArrayList<>()).add(r);
			
			Map<FDSRenderRecord, IFDSFieldRenderer> renderers = new LinkedIdentityHashMap<>();
			// Types with more than one record are skipped on either side because their records
			// cannot be paired one to one.
			if(showDifferences && d_prevRecs != null) {
				for(Map.Entry<String, List<FDSRenderRecord>> kv : recs.entrySet()) {
					// only compare types that have exactly one record
					if(kv.getValue().size() != 1) continue;
					
					List<FDSRenderRecord> prevs = d_prevRecs.get(kv.getKey());
					if(prevs == null || prevs.size() != 1) continue;
					
					FDSRenderRecord curRec = kv.getValue().get(0);
					FDSRecord.DiffResult diff = prevs.get(0).diff(curRec);
					// Changed keys are the fields added plus the fields whose values differ;
					// fields present only in the old record are not rendered now, so there is
					// nothing to highlight for them.
					Set<String> changes = new HashSet<>(diff.additional);
					changes.addAll(diff.different);
					FieldRenderer fieldRenderer = new FieldRenderer(doc, changes);
					renderers.put(curRec, fieldRenderer);
				}
			}
			// Replaced whether or not differences are shown, so the next call always compares
			// against this one.
			d_prevRecs = recs;
			
			for(FDSRenderRecord r : records) {
				// Push and pop around each record so that forcing single-line output does not leak
				// into the props shared with the renderer.
				d_renderProps.pushProps();
				d_renderProps.setRenderMultiLine(false);
				// Records without a diff entry use the default field renderer. The identity map
				// means only the exact record instance gets highlighting.
				r.renderRecord(out, d_renderProps, renderers.getOrDefault(r, DefaultFieldRenderer.INSTANCE));
				d_renderProps.popProps();
			}
	
			try {
				String s = doc.getText(0, doc.getLength());
				// Identical text returns before the new document is installed, so the current
				// document and its caret stay as they are.
				if(s.equals(d_oldText)) return;
				d_oldText = s;
			}
			catch(BadLocationException e) {}
		
			// Styling is applied after setDocument because the caret and selection calls act on
			// the pane's current document, and the recorded offsets refer to that document.
			d_textPane.setDocument(doc);
			
			// apply changes styling
			for(FieldRenderer r : theUtil.filter(renderers.values(), FieldRenderer.class)) {
				for(int[] ix : r.d_changeIxes.values()) {
					// Null means a changed key was never rendered through this renderer.
					if(ix == null) continue;
					
					// Selects the range start to end and replaces its character attributes with
					// the diff style; for example, a field appended at offsets 40 to 45 gets the
					// highlight background.
					d_textPane.setCaretPosition(ix[0]);
					d_textPane.moveCaretPosition(ix[1]);
					d_textPane.setCharacterAttributes(style, true);
				}
			}
			
			// reset caret at top
			d_textPane.setCaretPosition(0);
			return;
		}
		
		// A null collection shows an empty document and leaves d_oldText and d_prevRecs unchanged.
		d_textPane.setDocument(doc);
	}
	
	/**
	 * A Writer that appends each chunk at the end of the document with no attributes; errors from
	 * insertString are dropped.
	 */
	private static class DocWriter extends Writer {
		private final Document d_doc;
		
		public DocWriter(Document doc) {
			d_doc = doc;
		}

		public int size() { return d_doc.getLength(); }
		
		@Override
		public void close() throws IOException {}

		@Override
		public void flush() throws IOException {}

		@Override
		public void write(char[] chars, int start, int count) throws IOException {
			try {
				d_doc.insertString(d_doc.getLength(), new String(chars, start, count), null);
			}
			catch(BadLocationException e) { }
		}
	};	
	
	private static class FieldRenderer implements IFDSFieldRenderer {
		private final Document d_doc;
		private Map<String, int[]> d_changeIxes;
		
		public FieldRenderer(Document doc, Set<String> changes) {
			d_doc = doc;
			d_changeIxes = new HashMap<>(changes.size());
			for(String k : changes) d_changeIxes.put(k, null);
		}
		
		@Override
		public void render(PrintWriter out, String key, String value) {
			// PrintWriter over DocWriter adds no buffering, so the document length read just after
			// append already includes the value.
			int start = d_doc.getLength();
			out.append(value);
			int end = d_doc.getLength();
			
			// Only keys pre-seeded from the change set are recorded; a key rendered twice keeps
			// its last range.
			if(d_changeIxes.containsKey(key)) d_changeIxes.put(key, new int[] { start, end });
		}
	}
}
