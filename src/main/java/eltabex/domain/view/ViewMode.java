package eltabex.domain.view;

/**
 * How the model view looks at the model: flat (orthographic) or in
 * perspective.
 */
public enum ViewMode {
	/**
	 * MV_2D is the flat (orthographic) view; MV_3D is the perspective one.
	 */
	MV_2D, MV_3D
}
