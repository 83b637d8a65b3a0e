/*
 * Tests copying model objects (grids, isosurfaces, particles, reactions and slices) from one
 * PyroMod and pasting them into another through Actions.pasteObjects, checking how name conflicts
 * are settled. Each kind is run three ways: through the system clipboard with only the Pyro
 * flavor, with only the FDS flavor, or by a serialization clone that bypasses the clipboard. Each
 * check method puts originals in d_src, gets copies from an ObjectCopyGenerator and pastes them
 * into d_sink twice, so the second round meets the names the first one left. checkRenamePaste
 * expects conflicts to be settled without prompts, while checkOverwritePaste answers each
 * overwrite prompt from a per-object map held by PerObjResponseGenerator.
 */
package eltabex.test;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import junit.framework.Assert;
import junit.framework.TestCase;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.Actions.APasteCallback;
import eltabex.gui.actions.Actions.PasteCommand;
import eltabex.gui.actions.Actions.PasteOverwrite;
import eltabex.treeview.TVEntryPoints;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.io.ObjectSelection;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Each public test_ method picks a copy route and hands it to the shared check method for one
 * object kind.
 */
public class TestCopyPaste extends TestCase {
    /**
     * Holds the originals; the clipboard route copies from this model.
     */
    private PyroMod d_src;

    /**
     * Passed along with every copy request and replaced by a new empty PyroMod before the second
     * round of each check.
     */
    private PyroMod d_tempSrc;

    /**
     * Paste destination; a clipboard copy also decodes its objects against this model.
     */
    private PyroMod d_sink;

    /**
     * The clipboard route later reads contents with EltaBex.getApp() as the requestor, which is
     * why the application object must exist before any test runs.
     */
    public TestCopyPaste(String a_name) {
        super(a_name);

        // Instantiate the application so the global application object exists.
        new EltaBex();
    }

    /**
     * Runs before every test method, so every test starts with an empty sink and empty source
     * models.
     */
    protected void setUp() throws Exception {
        super.setUp();
        d_sink = new PyroMod();
        d_src = new PyroMod();
        d_tempSrc = new PyroMod();
    }

    /**
     * Takes a dependency snapshot of every object, then returns the objects they depend on
     * together with the objects themselves. The set compares by reference, so two distinct but
     * equal copies both stay in it. For example, a particle that references a surface yields a set
     * holding both.
     */
    private static Set<IPyroObject> collectObjects(
            Collection<? extends IPyroObject> a_objs) {
        DepSnapshot ds = new DepSnapshot();
        for (IPyroObject ipo : a_objs)
            ds.takeSnapshot(ipo);

        Set<IPyroObject> ret = new IdentityHashSet<IPyroObject>(ds
                .getAllDependedOn());
        // The snapshot reports only objects depended on, so the inputs are added explicitly to be
        // checked as well.
        ret.addAll(a_objs);
        return ret;
    }

    /**
     * @param <T>
     *            the runtime type of all of the objects in <code>a_clonedObjs</code>.
     * @param a_mod
     *            the destination mod into which we'll attempt to paste.
     * @param a_clonedObjs
     *            the objects (all of runtime type T) being pasted.
     * @param a_shouldPasteSucceed
     *            if <code>true</code>, the specified paste into a_mod should
     *            succeed.
     * @param a_respMap
     *            maps objects to prompt-for-overwrite responses. Objects mapped
     *            to KEEP_EXISTING are expected not to be replaced by the pasted
     *            object; all others are expected to be replaced. Can be
     *            <code>null</code> if no overwrite requests are expected.
     */
    private <T extends IPyroObject> void checkOverwritePaste(PyroMod a_mod,
            PyroMod a_src, Collection<? extends IPyroObject> a_clonedObjs,
            boolean a_shouldPasteSucceed,
            Map<IPyroObject, PasteOverwrite> a_respMap) {
        // With a null map, getReplaceModelObject fails its first assertion if the paste ever
        // prompts, so null means no prompt is expected.
        PerObjResponseGenerator pospg = new PerObjResponseGenerator(a_respMap);
        // Collected before pasting, so the check below covers every pasted object and every
        // dependency the paste brings with it.
        Set<IPyroObject> pasteLeafs = collectObjects(a_clonedObjs);
        try {
            // A CancellationException means the paste was abandoned; that is acceptable only when
            // the caller expected failure, and then nothing else is checked.
            Actions.pasteObjects(a_mod, a_clonedObjs, "", pospg);
        } catch (CancellationException ce) {
            assertFalse(a_shouldPasteSucceed);
            return;
        }
        assertTrue(a_shouldPasteSucceed);
        // For each pasted object, getConflict finds what the sink now holds in that object's
        // place; a replaced slot must hold the pasted instance itself.
        for (IPyroObject ipo : pasteLeafs) {
            // Objects with no entry in the map, or any map when it is null, default to being
            // replaced.
            boolean shouldReplace = true;
            if (a_respMap != null) {
                PasteOverwrite po = a_respMap.get(ipo);
                if (po != null)
                    shouldReplace = po != PasteOverwrite.KEEP_EXISTING;
            }
            if (shouldReplace)
                assertSame(getConflict(a_mod, ipo), ipo);
            else
                assertNotSame(getConflict(a_mod, ipo), ipo);
        }
        // The number of prompts must match the number of map entries: a map with two entries
        // requires exactly two calls to getReplaceModelObject.
        if (a_respMap != null)
            assertEquals(pospg.getNumOverwriteRequestResponses(), a_respMap
                    .size());
    }

    /**
     * Asks the tree-view entry point of a_src for its category root in a_mod, then asks the root's
     * entry point which object in a_mod conflicts with a_src. The result is cast unchecked to T.
     */
    private static <T extends IPyroObject> T getConflict(PyroMod a_mod, T a_src) {
        Object categoryRoot = TVEntryPoints.ep(a_src).getCategoryRoot(a_mod, a_src);
        // This assert only runs when Java assertions are enabled; otherwise a null root reaches
        // TVEntryPoints.ep unchecked.
        assert categoryRoot != null;
        return (T) TVEntryPoints.ep(categoryRoot).getConflict(a_mod, categoryRoot, a_src);
    }

    /**
     * @param <T>
     *            the runtime type of all of the objects in <code>a_clonedObjs</code>.
     */
    private <T extends IPyroObject> void checkRenamePaste(PyroMod a_mod,
            PyroMod a_src, Collection<? extends IPyroObject> a_clonedObjs,
            boolean a_shouldPasteSucceed) {
        // An empty but non-null map: any overwrite prompt reaches assertNotNull(ret) with a null
        // value and fails, so a rename paste must never prompt.
        PerObjResponseGenerator pospg = new PerObjResponseGenerator(Collections.EMPTY_MAP);
        Set<IPyroObject> pasteLeafs = collectObjects(a_clonedObjs);
        try {
            Actions.pasteObjects(a_mod, a_clonedObjs, "", pospg);
        } catch (CancellationException ce) {
            assertFalse(a_shouldPasteSucceed);
            return;
        }
        assertTrue(a_shouldPasteSucceed);
        // After renaming, each pasted object or dependency must be what the sink holds in its
        // place, compared with equals rather than by reference.
        for (IPyroObject ipo : pasteLeafs)
            assertEquals(getConflict(a_mod, ipo), ipo);
    }

    public void test_GridPyroFlavor() {
        // Clipboard route restricted to the Pyro data flavor.
        checkGrid(new SerializeCopyGenerator<Grid>(d_src, d_sink, true, false));
    }

    public void test_GridFDSFlavor() {
        // Clipboard route restricted to the FDS data flavor.
        checkGrid(new SerializeCopyGenerator<Grid>(d_src, d_sink, false, true));
    }

    public void test_GridClone() {
        // Clone route: copies are made by serialization without touching the clipboard.
        checkGrid(new CloneCopyGenerator<Grid>(d_src));
    }

    /**
     * Two rounds of rename pastes: the first into the empty sink keeps both names; the second must
     * add renamed grids, not replace the first ones.
     */
    private void checkGrid(ObjectCopyGenerator<Grid> a_cloner) {
        UnitSystem us = new SIUS();
        List<Grid> grids = Arrays.asList(new Grid[] {
                new Grid("Grid #1", new UnitPoint3D(0, 0, 0, us
                        .getLengthUnit()), new UnitPoint3D(1, 1, 1, us
                        .getLengthUnit()), 4, 5, 6),
                new Grid("Grid #2", new UnitPoint3D(1, 1, 1, us
                        .getLengthUnit()), new UnitPoint3D(2, 2, 2, us
                        .getLengthUnit()), 7, 8, 9) });
        // Registers the grids in d_src, which is the model the clipboard route copies from.
        d_src.getGridManager().addAll(grids);
        Collection<? extends IPyroObject> objsToPaste = a_cloner.getObjectCopies(
                grids, d_tempSrc);
        checkRenamePaste(d_sink, d_tempSrc, objsToPaste, true);
        assertTrue(d_sink.getGridManager().get("Grid #1") != null);
        assertTrue(d_sink.getGridManager().get("Grid #2") != null);

        // Copies of the same originals again, this time pasted over a sink that already holds both
        // names.
        d_tempSrc = new PyroMod(); // empty model -> all memory is forgotten
        objsToPaste = a_cloner.getObjectCopies(grids, d_tempSrc);
        checkRenamePaste(d_sink, d_tempSrc, objsToPaste, true);
        // Two grids per round times two rounds gives 4, showing the second paste added rather than
        // replaced.
        assertEquals(d_sink.getGridManager().flatten().size(), 4);
    }

    public void test_IsofRecordPyroFlavor() {
        checkIsofRecord(new SerializeCopyGenerator<Isosurface>(d_src, d_sink, true,
                false));
    }

    public void test_IsofRecordFDSFlavor() {
        checkIsofRecord(new SerializeCopyGenerator<Isosurface>(d_src, d_sink, false,
                true));
    }

    public void test_IsofRecordClone() {
        checkIsofRecord(new CloneCopyGenerator<Isosurface>(d_src));
    }

    /**
     * First round pastes into the empty sink with no prompts expected; the second round meets the
     * same two isosurfaces and answers one prompt with replace and one with keep.
     */
    private void checkIsofRecord(ObjectCopyGenerator<Isosurface> a_cloner) {
        Map<IPyroObject, PasteOverwrite> eroMap = new IdentityHashMap<IPyroObject, PasteOverwrite>();
        UnitSystem us = new SIUS();
        UnitDouble[] levels1 = {new UnitDouble(1, us.getTempUnit()),
                new UnitDouble(5, us.getTempUnit()), };
        UnitDouble[] levels2 = {new UnitDouble(2, us.getDensityUnit()),
                new UnitDouble(6, us.getDensityUnit()), };
        Isosurface[] isofs = new Isosurface[] {
                new Isosurface(Quantity.TEMPERATURE.create(), Arrays
                        .asList(levels1)),
                new Isosurface(Quantity.DENSITY.create(), Arrays.asList(levels2)), };
        List<Isosurface> isofList = Arrays.asList(isofs);
        d_src.getIsofList().addAll(isofList);

        // The null response map makes any overwrite prompt fail the test.
        Collection<? extends IPyroObject> objsToPaste = a_cloner
                .getObjectCopies(isofList, d_tempSrc);
        // note: paste should succeed
        checkOverwritePaste(d_sink, d_tempSrc, objsToPaste, true, null);

        d_tempSrc = new PyroMod(); // empty model: all old memory forgotten
        objsToPaste = a_cloner.getObjectCopies(isofList, d_tempSrc);
        // picky about names - will get name conflicts
        Set<IPyroObject> pastedObjs = collectObjects(objsToPaste);
        // Two pasted isosurfaces and no extra dependency objects, so the map below has an entry
        // for every object that can prompt.
        assertEquals(pastedObjs.size(), isofs.length);
        Iterator<IPyroObject> iter = pastedObjs.iterator();
        // Iteration order of the identity set is arbitrary, but that does not matter:
        // checkOverwritePaste reads the expected outcome for each object from this same map.
        eroMap.put(iter.next(), PasteOverwrite.REPLACE_EXISTING);
        eroMap.put(iter.next(), PasteOverwrite.KEEP_EXISTING);
        // Expects one object replaced, one kept and exactly two prompts.
        checkOverwritePaste(d_sink, d_tempSrc, objsToPaste, true, eroMap);
    }

    public void test_PartRecordPyroFlavor() {
        checkPartRecord(new SerializeCopyGenerator<Particle>(d_src, d_sink, true,
                false));
    }

    public void test_PartRecordFDSFlavor() {
        checkPartRecord(new SerializeCopyGenerator<Particle>(d_src, d_sink, false,
                true));
    }

    public void test_PartRecordClone() {
        checkPartRecord(new CloneCopyGenerator<Particle>(d_src));
    }

    /**
     * lpr1 depends on a species and lpr2 on a surface, so collectObjects includes those
     * dependencies and the rename check covers them too.
     */
    private void checkPartRecord(ObjectCopyGenerator<Particle> a_cloner) {
        Particle lpr1 = new Particle("PartRecord #1",
                Particle.Type.LIQUID, new Output(10), null);
        Particle lpr2 = new Particle("PartRecord #2",
                Particle.Type.SOLID, new Output(10), null);
        Surface sr = new Surface("SurfRecord");
        sr.setSurfDesc(new BurnerSurfDesc());
        ExSpec exSpec = new ExSpec(ExSpecList.PREDEFINED.get("PROPANE"));
        lpr1.setSpecies(exSpec);
        lpr2.setSurface(sr);
        List<Particle> lprList = Arrays.asList(new Particle[] { lpr1, lpr2 });
        d_src.getPartList().addAll(lprList);
        // The surface and species are registered in d_src alongside the particles they are
        // referenced by.
        d_src.getSurfaceMgr().add(sr);
        d_src.getExSpecList().add(exSpec);
        Collection<? extends IPyroObject> objsToPaste = a_cloner
                .getObjectCopies(lprList, d_tempSrc);
        checkRenamePaste(d_sink, d_tempSrc, objsToPaste, true);
        assertTrue(d_sink.getPartList().get("PartRecord #1") != null);
        assertTrue(d_sink.getPartList().get("PartRecord #2") != null);

        d_tempSrc = new PyroMod(); // empty model -> all memory is forgotten
        objsToPaste = a_cloner.getObjectCopies(lprList, d_tempSrc);
        checkRenamePaste(d_sink, d_tempSrc, objsToPaste, true);
        // Two particles per round across two rounds gives 4 entries.
        assertEquals(4, d_sink.getPartList().flatten().size());
    }

    public void test_ReactionPyroFlavor() {
        checkReaction(new SerializeCopyGenerator<Reaction>(d_src, d_sink, true, false));
    }

    public void test_ReactionFDSFlavor() {
        checkReaction(new SerializeCopyGenerator<Reaction>(d_src, d_sink, false, true));
    }

    public void test_ReactionClone() {
        checkReaction(new CloneCopyGenerator<Reaction>(d_src));
    }

    /**
     * Sets a few fields on each reaction before copying so the copies are more than bare named
     * objects.
     */
    private void checkReaction(ObjectCopyGenerator<Reaction> a_cloner) {
        Reaction[] reactions = new Reaction[] { new Reaction("Reaction #1", false),
                new Reaction("Reaction #2", false) };
        reactions[0].setYields(0.1, 0.2);
        reactions[0].setSootHFraction(0.4);
        reactions[1].setSuppression(false);
        reactions[1].setFuelComp(1, 2, 3, 4);
        List<Reaction> reactionList = Arrays.asList(reactions);
        d_src.getReactions().addAll(reactionList);
        Collection<? extends IPyroObject> objsToPaste = a_cloner
                .getObjectCopies(reactionList, d_tempSrc);
        checkRenamePaste(d_sink, d_tempSrc, objsToPaste, true);
        assertTrue(d_sink.getReactions().get("Reaction #1") != null);
        assertTrue(d_sink.getReactions().get("Reaction #2") != null);
        d_tempSrc = new PyroMod(); // empty model -> all memory is forgotten
        objsToPaste = a_cloner.getObjectCopies(reactionList, d_tempSrc);
        checkRenamePaste(d_sink, d_tempSrc, objsToPaste, true);
        // Two reactions per round across two rounds gives 4.
        assertEquals(4, d_sink.getReactions().flatten().size());
    }

    public void test_SlcfRecordPyroFlavor() {
        checkSlcfRecord(new SerializeCopyGenerator<Slice>(d_src, d_sink, true, false));
    }

    public void test_SlcfRecordFDSFlavor() {
        checkSlcfRecord(new SerializeCopyGenerator<Slice>(d_src, d_sink, false, true));
    }

    public void test_SlcfRecordClone() {
        checkSlcfRecord(new CloneCopyGenerator<Slice>(d_src));
    }

    /**
     * Same two-round pattern as checkIsofRecord, applied to two planar slices.
     */
    private void checkSlcfRecord(ObjectCopyGenerator<Slice> a_cloner) {
        Map<IPyroObject, PasteOverwrite> eroMap = new IdentityHashMap<IPyroObject, PasteOverwrite>();
        UnitSystem us = new SIUS();
        Slice[] slcfs = new Slice[] {
                new PlanarSlice(0, new UnitDouble(3.4, us.getLengthUnit()),
                        Quantity.ABSORPTION_COEFFICIENT.create(), true, true),
                new PlanarSlice(1, new UnitDouble(3.6, us.getLengthUnit()),
                        Quantity.CONDUCTIVITY.create(), true, true), };
        List<Slice> slcfList = Arrays.asList(slcfs);
        d_src.getSlcfList().addAll(slcfList);

        Collection<? extends IPyroObject> objsToPaste = a_cloner
                .getObjectCopies(slcfList, d_tempSrc);
        // note: paste should succeed
        checkOverwritePaste(d_sink, d_tempSrc, objsToPaste, true, null);

        d_tempSrc = new PyroMod(); // empty model: all old memory forgotten
        objsToPaste = a_cloner.getObjectCopies(slcfList, d_tempSrc);
        // picky about names - will get name conflicts
        Set<IPyroObject> leafs = collectObjects(objsToPaste);
        // Exactly two pasted objects, so the two map entries below cover every slice that can
        // prompt.
        assertEquals(leafs.size(), slcfs.length);
        Iterator<IPyroObject> iter = leafs.iterator();
        eroMap.put(iter.next(), PasteOverwrite.REPLACE_EXISTING);
        eroMap.put(iter.next(), PasteOverwrite.KEEP_EXISTING);
        // Expects one slice replaced, one kept and exactly two prompts.
        checkOverwritePaste(d_sink, d_tempSrc, objsToPaste, true, eroMap);
    }

    /**
     * Supplies the actual instances handed to pasteObjects, produced by one of the copy routes.
     */
    private static interface ObjectCopyGenerator<T extends IPyroObject> {
        /**
         * @param a_originals
         *            the set of objects whose paste resolution is being tested.
         * @param a_origSrc
         *            the model from which a_originals are copied.
         * @return the literal objects to paste.
         */
        Collection<? extends IPyroObject> getObjectCopies(Collection<T> a_originals,
                PyroMod a_origSrc);
    }

    /**
     * Copies the originals with theUtil.serialCopy, bypassing the clipboard and its data flavors.
     */
    private static class CloneCopyGenerator<T extends IPyroObject> implements
            ObjectCopyGenerator<T> {
        final PyroMod d_src;

        public CloneCopyGenerator(PyroMod a_src) {
            d_src = a_src;
        }

        public Collection<? extends IPyroObject> getObjectCopies(
                Collection<T> a_origObjs, PyroMod a_originalSrc) {
            // An identity set, so the same instance passed twice is copied only once.
            Set<IPyroObject> toClone = new IdentityHashSet<IPyroObject>(a_origObjs);
            try {
                return (Collection<? extends IPyroObject>) theUtil
                        .serialCopy(toClone);
            } catch (IOException e) {
                // On IOException the copy is empty, so the paste that follows receives no objects.
                return Collections.<IPyroObject> emptyList();
            }
        }
    }

    /**
     * Copies through the real system clipboard using only the data flavors chosen at construction.
     */
    private static class SerializeCopyGenerator<T extends IPyroObject> implements
            ObjectCopyGenerator<T> {
        final PyroMod d_src;

        final PyroMod d_dest;

        final Set<DataFlavor> d_flavors;

        public SerializeCopyGenerator(PyroMod a_src, PyroMod a_dest, boolean a_pyro,
                boolean a_fds) {
            d_src = a_src;
            d_dest = a_dest;
            // Holds at most the two flavors, the Pyro flavor and the FDS flavor; passing both
            // flags as false leaves it empty.
            d_flavors = new IdentityHashSet<DataFlavor>(2);
            if (a_pyro)
                d_flavors.add(Actions.PYRO_DATA_FLAVOR);
            if (a_fds)
                d_flavors.add(Actions.FDS_DATA_FLAVOR);
        }

        public Collection<? extends IPyroObject> getObjectCopies(
                Collection<T> a_origObjs, PyroMod a_origSrc) {
            Set<T> toClone = new IdentityHashSet<T>(a_origObjs);
            try {
                // Builds the clipboard selection from objects in d_src, offering only the chosen
                // flavors.
                ObjectSelection ois = Actions.copyObjects(d_src, toClone, false,
                        theUtil.toArray(d_flavors, DataFlavor.class));
                // The selection is both the contents and the clipboard owner.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ois, ois);
            } catch (Throwable t) {
                // Any error while copying fails the test immediately.
                Assert.assertTrue(false);
            }
            // Reads the clipboard back with the application as requestor and rebuilds the objects
            // against d_dest, which the tests set to the sink.
            return Actions.getClipboardObjects(Toolkit.getDefaultToolkit()
                    .getSystemClipboard().getContents(EltaBex.getApp()), d_dest)
                    .getObjects();
        }
    }

    /**
     * Paste callback for the tests: answers overwrite prompts from a fixed per-object map and
     * counts how often it is asked.
     */
    private static class PerObjResponseGenerator extends APasteCallback {
        private final Map<IPyroObject, PasteOverwrite> d_responses;

        /**
         * Objects for which a prompt actually came; it is null when the map is null.
         */
        private final Set<IPyroObject> d_objsPromptedForOverwrite;

        /**
         * Number of overwrite prompts answered so far; checkOverwritePaste compares it with the
         * map size.
         */
        private int d_numOverwriteResponseRequests;

        public PerObjResponseGenerator(
                Map<IPyroObject, PasteOverwrite> a_responses) {
            d_responses = a_responses;
            // With no map no prompt is allowed, so there is no set of prompted objects to keep.
            d_objsPromptedForOverwrite = d_responses != null ? new IdentityHashSet<IPyroObject>(
                    a_responses.size())
                    : null;
            d_numOverwriteResponseRequests = 0;
        }

        @Override
        public PasteOverwrite getReplaceModelObject(IPyroObject a_existing,
                IPyroObject a_pasted) throws CancellationException {
            Assert.assertNotNull(d_responses);
            // Looked up by the pasted object, which the tests key by reference through
            // IdentityHashMap or leave empty.
            PasteOverwrite ret = d_responses.get(a_pasted);
            Assert.assertNotNull(ret); // no ret value means test is
            // erroneously designed
            d_objsPromptedForOverwrite.add(a_pasted);
            // Counted on every call, so a second prompt for the same object also raises the count.
            ++d_numOverwriteResponseRequests;
            return ret;
        }

        /**
         * @return a set containing all of the objects for which the user will
         *         be prompted should they be pasted into the sink. This method
         *         is only useful if requesting information through the
         *         getReplaceModelObject() method.
         */
        public Set<IPyroObject> getObjsPromptedForOverwrite() {
            // Returns null when the generator was built with a null map.
            return d_objsPromptedForOverwrite;
        }

        public int getNumOverwriteRequestResponses() {
            return d_numOverwriteResponseRequests;
        }

        /** Simply return the object being pasted. */
        public Reaction getActiveReaction(Collection<Reaction> a_specifyReactionInEither,
                Map<Reaction, PasteCommand> a_donorPCMap, Reaction a_pasted)
                throws CancellationException {
            // Always picks the pasted reaction, so reaction choices never stop a test.
            return a_pasted;
        }
    }
}
