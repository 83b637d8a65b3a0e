/*
 * Named container of planar slices, with an equivalence-based uniqueness check over its flattened
 * contents.
 */
package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.util.theUtil;

public class SliceList extends Composite<PlanarSlice> {
    static final long serialVersionUID = 1L;

    public SliceList() {
        this(Intl.intl("2D Slices"));
    }

    public SliceList(String name) {
        super(name, PlanarSlice.class);
    }

    public boolean isUnique(PlanarSlice slc) {
        PlanarSlice[] slices = theUtil.toArray(flatten(), PlanarSlice.class);
        return !theUtil.containsEquiv(slc, slices);
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        is.defaultReadObject();
        // Streams whose recorded version is below 100 get the element type reset to PlanarSlice
        // after the default fields are read.
        if(EltaBexObjectInputStream.getVersion(is) < 100) {
            legacySetType(PlanarSlice.class);
        }
    }
}
