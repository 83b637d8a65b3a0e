package eltabex.mv.displays;

/**
 * Clips the model view's display geometry.
 */
public class ClippingManager {
}
