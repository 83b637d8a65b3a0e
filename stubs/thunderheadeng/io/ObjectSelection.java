// Stand-in for Thunderhead's shared library class thunderheadeng.io.ObjectSelection: a Transferable
// (for the clipboard) of serialized objects, one per data flavor; each request for the data reads
// a fresh copy, so what is pasted never shares objects with what was copied.
package thunderheadeng.io;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

public class ObjectSelection implements Transferable, ClipboardOwner {
	private final Map<DataFlavor, byte[]> d_data = new LinkedHashMap<DataFlavor, byte[]>();
	private final UnaryOperator<Object> d_replacer;

	/**
	 * @param replacer gives, for each object written, what the copies hold in
	 *        its place (itself, another object, or null to leave it out): it
	 *        cuts the copies off from what the objects are only part of
	 */
	public ObjectSelection(UnaryOperator<Object> replacer) {
		d_replacer = replacer;
	}

	/**
	 * Adds the data of a flavor, serialized now: later changes to the objects
	 * don't show in the copies.
	 *
	 * @throws IOException when something the data refers to can't be
	 *         serialized
	 */
	public void add(DataFlavor flavor, Serializable data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ReplacingOutputStream(bytes)) {
			out.writeObject(data);
		}
		d_data.put(flavor, bytes.toByteArray());
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return d_data.keySet().toArray(new DataFlavor[d_data.size()]);
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return d_data.containsKey(flavor);
	}

	/** A new copy of the data of the flavor. */
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		byte[] bytes = d_data.get(flavor);
		if (bytes == null)
			throw new UnsupportedFlavorException(flavor);
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// the copies are simply forgotten
	}

	private class ReplacingOutputStream extends ObjectOutputStream {
		ReplacingOutputStream(OutputStream out) throws IOException {
			super(out);
			enableReplaceObject(true);
		}

		@Override
		protected Object replaceObject(Object obj) {
			return d_replacer.apply(obj);
		}
	}
}
