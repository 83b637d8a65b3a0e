// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.RTree:
// an index of values by their bounding boxes (an R-tree), searched with a
// region test.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class RTree {
	/** The most entries a node holds before it is split. */
	private static final int MAX_ENTRIES = 8;

	/** A node: its box, and either values (a leaf) or child nodes. */
	private static class Node {
		final AABox box = new AABox();
		final List<AABox> boxes = new ArrayList<AABox>();
		final List<Object> items = new ArrayList<Object>();
		final boolean leaf;

		Node(boolean leaf) {
			this.leaf = leaf;
		}

		void add(AABox b, Object item) {
			boxes.add(b);
			items.add(item);
			box.add(b);
		}
	}

	private Node d_root = new Node(true);

	/** Adds the value, found by its box. */
	public void insert(AABox box, Object value) {
		AABox b = new AABox(box.getMin(), box.getMax());
		Node split = insert(d_root, b, value);
		if (split != null) {
			Node root = new Node(false);
			root.add(new AABox(d_root.box.getMin(), d_root.box.getMax()), d_root);
			root.add(new AABox(split.box.getMin(), split.box.getMax()), split);
			d_root = root;
		}
	}

	/** Inserts below the node; returns the node split off it, if it overflowed. */
	private static Node insert(Node node, AABox b, Object value) {
		node.box.add(b);
		if (node.leaf) {
			node.boxes.add(b);
			node.items.add(value);
		} else {
			int best = 0;
			double bestGrowth = Double.POSITIVE_INFINITY, bestVol = Double.POSITIVE_INFINITY;
			for (int i = 0; i < node.boxes.size(); i++) {
				AABox cb = node.boxes.get(i);
				double vol = volume(cb);
				AABox grown = new AABox(cb.getMin(), cb.getMax());
				grown.add(b);
				double growth = volume(grown) - vol;
				if (growth < bestGrowth || (growth == bestGrowth && vol < bestVol)) {
					best = i;
					bestGrowth = growth;
					bestVol = vol;
				}
			}
			Node child = (Node) node.items.get(best);
			Node split = insert(child, b, value);
			node.boxes.set(best, new AABox(child.box.getMin(), child.box.getMax()));
			if (split != null) {
				node.boxes.add(new AABox(split.box.getMin(), split.box.getMax()));
				node.items.add(split);
			}
		}
		return node.boxes.size() > MAX_ENTRIES ? split(node) : null;
	}

	/**
	 * Splits the node in two halves along the axis its entries' centres
	 * spread most: the node keeps the lower half, the returned node holds the
	 * upper one.
	 */
	private static Node split(Node node) {
		int n = node.boxes.size();
		double[] lo = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		double[] hi = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (AABox b : node.boxes) {
			double[] c = center(b);
			for (int a = 0; a < 3; a++) {
				lo[a] = Math.min(lo[a], c[a]);
				hi[a] = Math.max(hi[a], c[a]);
			}
		}
		int axis = 0;
		for (int a = 1; a < 3; a++) {
			if (hi[a] - lo[a] > hi[axis] - lo[axis])
				axis = a;
		}
		final int ax = axis;
		List<Integer> order = new ArrayList<Integer>(n);
		for (int i = 0; i < n; i++)
			order.add(i);
		order.sort(Comparator.comparingDouble(i -> center(node.boxes.get(i))[ax]));

		List<AABox> boxes = new ArrayList<AABox>(node.boxes);
		List<Object> items = new ArrayList<Object>(node.items);
		node.boxes.clear();
		node.items.clear();
		node.box.reset();
		Node other = new Node(node.leaf);
		for (int k = 0; k < n; k++) {
			int i = order.get(k);
			(k < n / 2 ? node : other).add(boxes.get(i), items.get(i));
		}
		return other;
	}

	private static double[] center(AABox b) {
		return new double[] { (b.getMinX() + b.getMaxX()) / 2, (b.getMinY() + b.getMaxY()) / 2,
				(b.getMinZ() + b.getMaxZ()) / 2 };
	}

	private static double volume(AABox b) {
		return Math.max(0, b.getMaxX() - b.getMinX()) * Math.max(0, b.getMaxY() - b.getMinY())
				* Math.max(0, b.getMaxZ() - b.getMinZ());
	}

	/**
	 * Gives each value whose box the test does not find outside its region,
	 * with where the box lies (INSIDE or INTERSECTS).
	 */
	public void find(ITest<AABox> test, BiConsumer<Object, Containment> found) {
		find(d_root, test, found);
	}

	private static void find(Node node, ITest<AABox> test, BiConsumer<Object, Containment> found) {
		for (int i = 0; i < node.boxes.size(); i++) {
			Containment c = test.test(node.boxes.get(i));
			if (c == Containment.OUTSIDE)
				continue;
			if (node.leaf)
				found.accept(node.items.get(i), c);
			else
				find((Node) node.items.get(i), test, found);
		}
	}
}
