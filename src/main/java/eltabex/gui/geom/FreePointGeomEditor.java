package eltabex.gui.geom;

import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.geom.FreePointLoc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Edits where devices placed at a free point of the model are (heat
 * detectors, sprinklers, ...): the X, Y and Z of the point (an FDS DEVC's
 * XYZ). The direction the devices face is kept as it is.
 */
public class FreePointGeomEditor extends guiPanel implements IGeomEditor<FreePointGeom> {
	private static final long serialVersionUID = 1L;

	private final ValueField<UnitDouble> d_x;
	private final ValueField<UnitDouble> d_y;
	private final ValueField<UnitDouble> d_z;

	public FreePointGeomEditor() {
		d_x = ValueFields.udFld(UnitSystem.getSource(0));
		d_y = ValueFields.udFld(UnitSystem.getSource(0));
		d_z = ValueFields.udFld(UnitSystem.getSource(0));
		GridBagHelper helper = new GridBagHelper(this);
		helper.addRow(new guiLabel(Intl.intl("Location") + ":"));
		helper.addIdentRow(new guiLabel(Intl.intl("X:")), d_x, new guiLabel(Intl.intl("Y:")), d_y,
				new guiLabel(Intl.intl("Z:")), d_z);
		helper.finalizeRows();
		// Starts at the origin so the fields hold values before anything is loaded.
		setPoint(new Point3d());
	}

	@Override
	public guiPanel getPanel() {
		return this;
	}

	@Override
	public String getGeomName() {
		return Intl.intl("Point");
	}

	/** Shows the point of the (first) object. */
	@Override
	public void load(Collection<? extends IPyroGeomSrc> objs) {
		if (objs.isEmpty())
			return;
		IGeom geom = objs.iterator().next().getGeom().flatten().getLocalGeom();
		if (geom instanceof FreePointGeom)
			geom = ((FreePointGeom) geom).loc.d_geom;
		if (geom instanceof Point) {
			setPoint(((Point) geom).loc);
		} else {
			// a device spread over a line or box: its center
			setPoint(geom.getBoundingBox(new AABox()).getCenter());
		}
		setModified(false);
	}

	/** Places the objects at the point entered, each keeping its direction. */
	@Override
	public void save(Collection<? extends IPyroGeomSrc> objs) {
		Point point = new Point(getPoint());
		for (IPyroGeomSrc obj : objs) {
			IGeom geom = obj.getGeom().flatten().getLocalGeom();
			// The existing location is kept, so the direction the device faces survives. An object
			// not yet at a free point gets a new location.
			FreePointLoc loc = geom instanceof FreePointGeom ? ((FreePointGeom) geom).loc : new FreePointLoc();
			obj.setGeom(GeomNodeUtil.newNode(new FreePointGeom(loc.setGeom(point))));
		}
	}

	/** The coordinates must be lengths. */
	@Override
	public boolean validateData(Collection<? extends IPyroGeomSrc> objs, boolean confirm, boolean quiet) {
		// The checks stop at the first field that fails, so at most one message is shown.
		return d_x.validateData(!quiet, true) && d_y.validateData(!quiet, true) && d_z.validateData(!quiet, true);
	}

	private void setPoint(Point3d p) {
		d_x.setValue(new UnitDouble(p.x, Geometry.LU));
		d_y.setValue(new UnitDouble(p.y, Geometry.LU));
		d_z.setValue(new UnitDouble(p.z, Geometry.LU));
	}

	private Point3d getPoint() {
		// Expects all three fields to hold values.
		return new Point3d(d_x.getValue().getValue(Geometry.LU), d_y.getValue().getValue(Geometry.LU),
				d_z.getValue().getValue(Geometry.LU));
	}
}
