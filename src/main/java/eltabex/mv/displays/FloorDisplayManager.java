package eltabex.mv.displays;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.ModelImage;
import eltabex.geom.Geometry;
import eltabex.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Filters;

/**
 * The displays of the floors' background images (plans to trace over), laid
 * flat at their floor's elevation, as opaque as the image says. In the 2D
 * view they are drawn in the background scene, behind the model.
 */
public class FloorDisplayManager extends ADisplayMgr<Floor> {
	public FloorDisplayManager(PyroMod domain, ModelScene scene, ModelView mv, DisplayFilter filter) {
		// Accepts every floor; a floor with no image simply gets no parts.
		super(domain, mv, filter, new ObjFilter<Floor>(Floor.class, Filters.acceptAll()), newSceneMap(scene));
	}

	@Override
	protected Collection<?> getSources() {
		return d_domain.getFloorManager().flatten();
	}

	/**
	 * The corners of the floor's background image in the model (its bottom
	 * left, bottom right, top right and top left), at the floor's elevation;
	 * null when the floor has no image.
	 */
	public static Point3d[] getImageCorners(Floor floor) {
		ModelImage image = floor.getBgImage();
		if (image == null)
			return null;
		// Maps image pixels to model coordinates, so the corners start in pixel units (w × h).
		Matrix4d toModel = image.getLWTransform().toMatrix(false);
		double w = image.getImage().getWidth(), h = image.getImage().getHeight();
		double z = floor.getElevation().get(Geometry.LU);
		Point3d[] corners = { new Point3d(0, 0, 0), new Point3d(w, 0, 0), new Point3d(w, h, 0), new Point3d(0, h, 0) };
		for (Point3d c : corners) {
			toModel.transform(c);
			// The z is overwritten, so the image lies flat at the elevation whatever z the
			// transform gives.
			c.z = z;
		}
		return corners;
	}

	@Override
	protected void makeParts(Floor floor, RenderTarget target, List<IDisplayable> out) {
		Point3d[] corners = getImageCorners(floor);
		// Only the NORMAL target gets the quad; a floor without an image gets none.
		if (target != RenderTarget.NORMAL || corners == null)
			return;
		GenericActor quad = new GenericActor();
		quad.addQuad(corners[0], corners[1], corners[2], corners[3], Color.WHITE);
		// Not null here, since getImageCorners returned corners.
		quad.setOpacity(floor.getBgImage().getOpacity());
		quad.finalizeData();
		out.add(quad);
	}
}
