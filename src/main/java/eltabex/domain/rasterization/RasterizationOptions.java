package eltabex.domain.rasterization;

import java.io.Serializable;

/**
 * How the model's objects are turned into blocks on the meshes.
 */
public class RasterizationOptions implements Serializable {
	private static final long serialVersionUID = 1L;
}
