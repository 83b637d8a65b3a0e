/*
 * Display properties for this program's views, adding a predicate over holes, the rasterizer in
 * use and the clipping manager.
 */
package eltabex.geom;

import java.util.function.Predicate;

import eltabex.domain.geom.IHole;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.scene3d.geom.IDisplayProps;

public interface IPyroDisplayProps extends IDisplayProps
    {
    Predicate<IHole> getHoleFilter();
    FDSRasterization getRasterizer();
    ClippingManager getClippingManager();
    }
