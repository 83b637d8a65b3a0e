package eltabex.mv.displays;

/**
 * The kinds of scene the displays of the model view put their renderer
 * objects in.
 */
public enum RenderTarget {
	/** The model's objects as they are. */
	NORMAL,
	/** The caps that close solids where the clipping (a section box) cuts them. */
	CLIP_CAPS
}
