/*
 * Edits texture-mapping properties shared by a selection of surface objects. These are whether
 * imported texture coordinates stay in use, and a texture origin point with a relative-to-object
 * flag. load reads the combined property values into tri-state check boxes and the point panel.
 * save writes back only what the user has settled, and leaves a property alone while its box stays
 * in state 2.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.vecmath.Point2d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.TexOrigin;

import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;

public class TexMapperPnl
extends guiPanel
{
    private static final long serialVersionUID = -1965219916619717061L;

    private final guiMultiStateCheckBox d_customMapperCB;
    private final TitleSeparator d_texOriginLbl;
    private final guiMultiStateCheckBox d_objRelativeCB;
    private final Point3DPanel d_loc;

    public TexMapperPnl()
    {
        setLayout(new GridBagLayout());
        d_customMapperCB = new guiMultiStateCheckBox(Intl.intl("Use Imported Texture Coordinates"));
        d_texOriginLbl = new TitleSeparator(Intl.intl("Texture Origin"));
        d_loc = new Point3DPanel(null, true);
        d_objRelativeCB = new guiMultiStateCheckBox(Intl.intl("Relative to object"));
        LinkStatus.link(d_customMapperCB, true, new Component[]{d_texOriginLbl, d_loc, d_objRelativeCB});
        // Lays the controls out on this panel. Calling addToPanel with another container later
        // moves them there, since a Swing component has one parent.
        addToPanel(this, 0);
    }

    /**
     * Fills rows y through y+3 and returns the last row used. With y = 5, the controls take rows 5
     * to 8 and 8 is returned.
     */
    public int addToPanel(guiPanel panel, int y)
    {
        GridBagUtil.add(panel, d_customMapperCB, 0, y, 10, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);

        ++y;
        GridBagUtil.add(panel, d_texOriginLbl, 0, y, 10, 1,
                0, 0, 6, 0, 2, 1.0, 0.0, 17);

        ++y;
        GridBagUtil.add(panel, d_objRelativeCB, 0, y, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 17);

        ++y;
        GridBagUtil.add(panel, d_loc, 0, y, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);
        return y;
    }

    /**
     * Load the pyro objects into the texture mapper panel.
     */
    public void load(Collection<? extends ISurfObj> pyroObjs)
    {
        Object value = Composite.getProperty(ISurfObj.texMapperProp, pyroObjs);
        // Anything other than a Map puts the box in state 2, which isCustomMapper reports as empty
        // and save then skips.
        if (!(value instanceof Map))
            d_customMapperCB.setState(2);
        else
        {
            @SuppressWarnings("unchecked")
            Map<String, IElemSource<Point2d>> texMapperMap = (Map<String, IElemSource<Point2d>>)value;
            // Checked when at least one entry is not a default mapper. A map of only defaults, or
            // an empty map, leaves it unchecked.
            d_customMapperCB.setSelected(texMapperMap.values()
                    .stream()
                    .anyMatch((elem) -> !FDSUtil.isDefaultTexMapper(elem)));
        }

        // State 0 means every mapper is a default, so the option is hidden when there is nothing
        // imported to keep.
        d_customMapperCB.setVisible(d_customMapperCB.getState() != 0);

        value = Composite.getProperty(ISurfObj.texOriginProp, pyroObjs);
        TexOrigin texOrigin = (value instanceof TexOrigin ? (TexOrigin)value : null);
        if (texOrigin != null)
        {
            d_loc.load(texOrigin.getLocal());
            d_objRelativeCB.setSelected(texOrigin.isRelativeToObj());
        }
        else
        {
            d_loc.load(null);
            d_objRelativeCB.setState(2);
        }
    }

    public UnitPoint3D getTexOrigin()
    {
        return d_loc.save();
    }

    public Optional<Boolean> isRelativeToObj()
    {
        // Maps states 0, 1 and 2 to false, true and empty. On empty, save leaves the origin
        // property unchanged.
        switch (d_objRelativeCB.getState())
        {
        case 0:
            return Optional.of(false);
        case 1:
            return Optional.of(true);
        case 2:
            return Optional.empty();
        default:
            assert(false);
            return Optional.empty();
        }
    }

    public Optional<Boolean> isCustomMapper()
    {
        switch (d_customMapperCB.getState())
        {
        case 0:
            return Optional.of(false);
        case 1:
            return Optional.of(true);
        case 2:
            return Optional.empty();
        default:
            assert(false);
            return Optional.empty();
        }
    }

    public void save(PyroMod mediator, Collection<? extends ISurfObj> pyroObjs)
    {
        // Only an explicit off writes the default mapper sets. On or state 2 keeps the mappers the
        // objects already have.
        isCustomMapper().ifPresent((custom) ->
        {
            // Imported coordinates are dropped only when the user turns them off.
            if (!custom)
            {
                Map<String, IElemSource<Point2d>> texMapperMap = FDSUtil.getDefaultTexMapperSets();
                Composite.setProperty(ISurfObj.texMapperProp, texMapperMap, pyroObjs);
            }
        });

        UnitPoint3D texOrigin = getTexOrigin();
        // The origin is written only when the relative flag is decided and the point panel
        // returned a point.
        isRelativeToObj().ifPresent((relative) ->
        {
            if (texOrigin != null)
            {
                TexOrigin texOri = new TexOrigin(texOrigin, relative);
                Composite.setProperty(ISurfObj.texOriginProp, texOri, pyroObjs);
            }
        });
    }
}
