/*
 * Named container of volume slices whose isUnique test rejects duplicates by equivalence rather
 * than identity.
 */
package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

import thunderheadeng.util.theUtil;

public class Slice3dList extends Composite<VolumeSlice> {
    private static final long serialVersionUID = 1L;

    public Slice3dList() {
        this(Intl.intl("3D Slices"));
    }

    public Slice3dList(String name) {
        super(name, VolumeSlice.class);
    }
    /**
     * Flattens all nested contents first, so a match anywhere in the tree counts.
     */
    public boolean isUnique(VolumeSlice slc) {
        VolumeSlice[] slices = theUtil.toArray(flatten(), VolumeSlice.class);
        return !theUtil.containsEquiv(slc, slices);
    }
}
