/*
 * Edits the base polygon and extrusion vector of one or more extruded-polygon geometries. load
 * pulls the common polygon and extrusion out of the objects through two PropertyUtil props. It
 * hands both values to NormalPanel and the polygon alone to PolygonEditor. save reads them back
 * and writes new ExtrudedPoly geometries through the same props. NormalPanel shows the extrusion
 * either as a signed distance along the polygon's unit normal or as a free vector, and converts
 * between that form and a raw Vector3d. Face counts and names follow the side count reported by
 * the polygon editor.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.PropertyUtil;

/**
 * Editing panel for a slab object.
 * A slab is an extruded polygon; its editing consists just of editing
 * its polygon and extrusion, which are controlled by our subcomponents.
 * We use a polygon editor plus a group of tools to manipulate a slab's
 * extrusion.
 * 
 */
public class ExtrudedPolyEditor extends guiPanel
implements IGeomEditor<ExtrudedPoly> {
	private static final long serialVersionUID = 8020246006014903489L;
	
	private final NormalPanel d_normalPnl;
	private final PolygonEditor d_polyEditor;
	
	/**
	 * Extrusion controls go on top, then a titled separator, then the polygon editor, which alone
	 * gets vertical weight so extra height goes to it.
	 */
	public ExtrudedPolyEditor() {
		super(new GridBagLayout());
		
		d_normalPnl = new NormalPanel();
		d_polyEditor = new PolygonEditor();

		TitleSeparator basePolySeparator =
			new TitleSeparator(Intl.intl("Base Polygon"));

		int row = 0;
		GridBagUtil.add(this, d_normalPnl, 0, row, 1, 1,
						0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(this, basePolySeparator, 0, row, 1, 1,
						6, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_polyEditor, 0, ++row, 1, 1,
						6, 12, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// IGeomEditor
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public guiPanel getPanel() { return this; }
	
	public String getGeomName() { return Intl.intl("Slab"); }
	
	public void load(Collection<? extends IPyroGeomSrc> objs) {
		Object o;
		
		o = PropertyUtil.getProperty(polyExtractorProp, objs);
		// A result that is not an IPolygon, as when the objects' polygons differ, becomes null;
		// NormalPanel then clears its choice and the polygon editor gets null.
		IPolygon poly = o instanceof IPolygon ? (IPolygon)o : null;
		
		o = PropertyUtil.getProperty(extrusionProp, objs);
		Vector3d extrusion = o instanceof Vector3d ? (Vector3d)o : null;
		
		d_normalPnl.load(poly, extrusion);
		d_polyEditor.load(poly);
	}
	
	public void save(Collection<? extends IPyroGeomSrc> objs) {
		IPolygon poly = d_polyEditor.save();
		
		if (poly == null) {
			// the objects have differing polygons, so no polygon can be saved.  instead we take
			// each object's own polygon and save the extrusion based on that.
			for (IPyroGeomSrc obj : objs) {
				ExtrudedPoly ed = (ExtrudedPoly)obj.getGeom().getLocalGeom();
				IPolygon pdPoly = ed.poly;
				// The extrusion is derived from each object's own polygon, so in normal mode each
				// object gets its own normal scaled by the same distance.
				Vector3d normal = d_normalPnl.save(pdPoly);
				
				// A null vector leaves that object's extrusion as it was.
				if (normal != null) {
					PropertyUtil.setProperty(extrusionProp, normal, Collections.singletonList(obj));
				}
			}
		}
		else {
			// a single polygon; we use the same polygon and set a potentially new
			// extrusion for all our objects.
			Vector3d normal = d_normalPnl.save(poly);
			
			// Polygon is written before extrusion; each set rebuilds the ExtrudedPoly from the
			// current geometry, so the later extrusion set keeps the polygon just written.
			if (poly != null) {
				PropertyUtil.setProperty(polyExtractorProp, poly, objs);
			}
			if (normal != null) {
				PropertyUtil.setProperty(extrusionProp, normal, objs);
			}
		}
	}
	
	public boolean validateData(Collection<? extends IPyroGeomSrc> objs, boolean confirm,
								boolean quiet) {
		// Validation is delegated to the polygon editor alone.
		if (!d_polyEditor.validateData(objs, confirm, quiet)) {
			return false;
		}
		
		return true;
	}
	
	public String[] getFaceNames() {
		// getNumFaces returns -1 when there are no sides, which yields an empty array here.
		int nFaces = getNumFaces();
		if (nFaces < 1) {
			return new String[0];
		}
		assert(nFaces >= 2);  // slab has a top, bottom, and all sides of a polygon
		
		String[] as = new String[getNumFaces()];
		as[0] = String.format(Intl.intl("Face %d"), 1);
		as[1] = String.format(Intl.intl("Face %d"), 2);
		// The two caps are Face 1 and Face 2, followed by one Side per polygon edge; a 4-sided
		// polygon gives Face 1, Face 2, Side 1 to Side 4.
		for (int i = 2; i < as.length; ++i) {
			as[i] = String.format(Intl.intl("Side %d"), i - 1);
		}
		return as;
	}
	
	public int getNumFaces() {
		int numSides = d_polyEditor.getNumSides();
		// Zero sides is reported as -1 rather than 2.
		if (numSides == 0) {
			return -1;
		}
		// Two caps plus one face per side, so 4 sides gives 6.
		return 2 + d_polyEditor.getNumSides();
	}
	
	public int[] getFaceOrder(IGeomNode node) {
		return null;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Internal
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private static class NormalPanel extends guiPanel {
		private static final long serialVersionUID = -3707401587607321934L;
		
		public NormalPanel() {
			super(new GridBagLayout());
			
			// d_dirRB already exists here because field initializers run before the constructor
			// body, so it can be grouped with d_normalRB.
			d_normalRB = new guiRadioButton(Intl.intl("Normal to Polygon"));
			new guiButtonGroup(new AbstractButton[]{d_normalRB, d_dirRB});
			
			// Distance field starts at 0.2 metres.
			d_distFld = ValueFields.udFld(0.2, SI.METER, UnitSystem.getSource(0));
			guiLabel lblOffsetDist = new guiLabel(Intl.intl("Distance"));
			
			d_dirPnl = new Point3DPanel(null, true);

			// Each radio button is linked to the inputs of its own mode.
			LinkStatus.link(d_normalRB, new Component[]{lblOffsetDist, d_distFld});
			LinkStatus.link(d_dirRB, new Component[]{d_dirPnl});
			
			TitleSeparator extrusionSeparator =
				new TitleSeparator(Intl.intl("Extrusion Path"));

			int x = 0;
			int y = 0;
			
			GridBagUtil.add(this, extrusionSeparator, x, y++, 10, 1,
							0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
			
			// normal
			GridBagUtil.add(this, d_normalRB, x, y, 1, 1, 6, 12, 0, 0,
					GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, lblOffsetDist, x + 1, y, 1, 1, 6, 6, 0, 0,
					GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_distFld, x + 2, y, 1, 1, 6, 6, 0, 0,
					GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			
			// direction
			GridBagUtil.add(this, d_dirRB, x, ++y, 1, 1, 6, 12, 0, 0,
					GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_dirPnl, x + 1, y, 5, 1, 6, 6, 0, 0,
					GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}
		
		public void load(IPolygon poly, Vector3d extrusion) {
			if (extrusion != null && poly != null) {
				// Unit normal of the polygon, compared with the normalized extrusion at a
				// per-component tolerance of 1e-6.
				Vector3d normal = poly.getNormal(true);
				
				Vector3d extrusionNormalized = Util3D.normalize(extrusion);
				// A parallel or antiparallel extrusion is shown as a signed distance; e.g. normal
				// (0,0,1) and extrusion (0,0,-0.5) normalize to (0,0,-1), whose negation matches,
				// so the field shows -0.5 converted from Geometry.LU to the app's length unit.
				if (extrusionNormalized.epsilonEquals(normal, 1e-6) ||
					Util3D.negate(extrusionNormalized).epsilonEquals(normal, 1e-6)) {
					// project normal
					d_normalRB.setSelected(true);
					double dist = extrusion.length();
					if (!extrusionNormalized.epsilonEquals(normal, 1e-6)) {
						dist = -dist;
					}
					d_distFld.setValue(UnitDouble.from(dist, Geometry.LU,
													   EltaBex.getApp().getUnitSystem().getLengthUnit()));
				}
				else {
					// Any other direction is shown as the raw extrusion vector in Geometry.LU.
					d_dirRB.setSelected(true);
					d_dirPnl.load(new UnitPoint3D(extrusion, Geometry.LU));
				}
			}
			else {
				// Both buttons are set unselected; if neither reads as selected, save returns null
				// and extrusions stay unchanged.
				d_normalRB.setSelected(false);
				d_dirRB.setSelected(false);
			}
		}
		
		public Vector3d save(IPolygon poly) {
			if (!d_normalRB.isSelected() && !d_dirRB.isSelected()) {
				return null;
			}
			
			// Custom direction takes precedence over normal mode and needs no polygon.
			if (d_dirRB.isSelected()) {
				UnitPoint3D up = d_dirPnl.save();
				return up.getVector3dValue(Geometry.LU);
			}
			else if (poly == null) {
				return null;
			}
			else {
				// A copy of the unit normal is scaled by the distance in Geometry.LU; e.g. normal
				// (0,0,1) with distance 0.2 gives (0,0,0.2), and a negative distance extrudes the
				// other way.
				Vector3d extrusionVec = new Vector3d(poly.getNormal(true));
				extrusionVec.scale(((UnitDouble)d_distFld.getValue()).getValue(Geometry.LU));
				return extrusionVec;
			}
		}
		
		private final guiRadioButton d_normalRB;
		private final ValueField<UnitDouble> d_distFld;
	
		private final guiRadioButton d_dirRB = new guiRadioButton(Intl.intl("Custom Direction") + ":");
		private final Point3DPanel d_dirPnl;
	}
	
	/**
	 * Reads a geometry's extrusion; set builds an ExtrudedPoly from the old polygon and the new
	 * extrusion, then stores the result of applyLocalGeom through setGeom.
	 */
	private final PropertyUtil.IProp<IPyroGeomSrc, Vector3d> extrusionProp =
		new PropertyUtil.AProp<IPyroGeomSrc, Vector3d>(IPyroGeomSrc.class) {
			public Object get(IPyroGeomSrc obj) {
				return ((ExtrudedPoly)obj.getGeom().getLocalGeom()).extrusion;
			}
			
			public void set(IPyroGeomSrc obj, Vector3d extrusion) {
				ExtrudedPoly exPoly = (ExtrudedPoly)obj.getGeom().getLocalGeom();
				obj.setGeom(obj.getGeom().applyLocalGeom(new ExtrudedPoly(exPoly.poly, extrusion)));
			}
		};
	
	/**
	 * Works like extrusionProp but for the polygon, and equality uses PolyUtil.polysEqual, so
	 * getProperty treats polygons that it accepts as one common value.
	 */
	private final PropertyUtil.IProp<IPyroGeomSrc, IPolygon> polyExtractorProp =
		new PropertyUtil.AProp<IPyroGeomSrc, IPolygon>(IPyroGeomSrc.class) {
			public Object get(IPyroGeomSrc obj) {
				return ((ExtrudedPoly)obj.getGeom().getLocalGeom()).poly;
			}
			
			public void set(IPyroGeomSrc obj, IPolygon poly) {
				ExtrudedPoly exPoly = (ExtrudedPoly)obj.getGeom().getLocalGeom();
				obj.setGeom(obj.getGeom().applyLocalGeom(new ExtrudedPoly(poly, exPoly.extrusion)));
			}
			
			public boolean equal(IPolygon oneValue, IPolygon otherValue) {
				return PolyUtil.polysEqual(oneValue, otherValue);
			}
		};
}
