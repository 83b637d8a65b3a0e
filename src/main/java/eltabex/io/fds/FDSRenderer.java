/*
 * Gathers the model objects to export for a simulation input file, prepares them, and offers
 * static helpers that write the main input file and its side files: geometry, GE1, views, floors
 * and texture images. renderFile runs collectPyroObjects, then prepareObjs, then the subclass's
 * renderFileForVersion. renderObjects follows the same path but never splits obstructions.
 * prepareObjs can change the renderer's own copy of the props, and it can edit the object list and
 * the control wiring before it takes a dependency snapshot of the final list.
 */
package eltabex.io.fds;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.view.ViewList;
import eltabex.gui.actions.ExportPyroFloorsAction;
import eltabex.gui.actions.ExportPyroViewsAction;
import eltabex.io.GE1File;
import eltabex.io.PyroGeomFile;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Holds the model and a private copy of the render props; subclasses turn the prepared objects
 * into output for a particular file version.
 */
public abstract class FDSRenderer{
	private final PyroMod d_model;
	private final FDSRenderProps d_props;
	
	protected FDSRenderer(PyroMod model, FDSRenderProps props){
		d_model=model;
		// The props are cloned because prepareObjs calls setLinkPyroGeom on them, and that change
		// must not reach the caller's props object.
		d_props=props.clone();
	}
	
	public FDSRenderProps getProps(){return d_props;}
	protected PyroMod getModel(){return d_model;}
	
	/**
	 * Pairs the object list that will be written with a dependency snapshot taken over exactly
	 * that list.
	 */
	public static class Prep{
		public final Collection<? extends IPyroObject> objs;
		public final DepSnapshot deps;
		public Prep(Collection<? extends IPyroObject> objs, DepSnapshot deps){
			this.objs=objs;
			this.deps=deps;
		}
	}
	
	/**
	 * Derives every side-file name from the input file's CHID, so all outputs share one stem in
	 * the input file's directory.
	 */
	public static class Filenames
	{
		public final File dir;
		public final String chid, fds;
		public final String ge1, geom, ini, views, floors;
		
		public Filenames(File fdsFile)
		{
			String name=fdsFile.getName();
			fds=name;
			dir=fdsFile.getParentFile();
			// Example: "My model.v2.fds" loses ".fds", the remaining period and the space become
			// underscores, and the result is "My_model_v2", capped at 30 characters; ge1 is then
			// "My_model_v2.ge1".
			chid=getProperCHID(name,30);
			
			ge1=chid+".ge1";
			geom=chid+".pyrogeom";
			ini=chid+".ini";
			views=chid+'.'+"views";
			floors=chid+'.'+"pyrofloors";
		}
	}
	
	// ========================================================================
	public Collection<IPyroObject> collectPyroObjects(){
		// The objects are added in a fixed order, so groups reach the filter and the writers in
		// the order listed below.
		Collection<IPyroObject> objs=new LinkedIdentityHashSet<>();
		objs.add(d_model.getSimParams());
		objs.addAll(d_model.getObstructions().flatten());
		objs.addAll(d_model.getGridManager().flatten());
		objs.addAll(d_model.getBridges().flatten());
		objs.addAll(Util.sort(d_model.getZoneMgr()));
		objs.addAll(Util.sort(d_model.getExSpecList().getInitialFractions()));
		Reaction reaction=d_model.getReactions().getActiveReaction();
		// A force-write reaction is skipped here because collectForceToWriteObjs adds it later.
		if (reaction!=null&&!reaction.isForceWrite()) objs.add(reaction);
		// Only leak entries from the HVAC list are taken here; other HVAC objects enter only
		// through the force-write pass.
		objs.addAll(d_model.getHvacList().flatten(HvacLeak.class));
		objs.addAll(d_model.getDevices().flatten());
		objs.add(d_model.getBoundaryOutput());
		objs.add(d_model.getPlot3d());

		objs.addAll(d_model.getIsofList().flatten());
		objs.addAll(d_model.getProfList().flatten());
		objs.addAll(d_model.getSlcfList().flatten());
		objs.addAll(d_model.getSlcf3dList().flatten());
		objs.addAll(d_model.getMsrStatMgr().flatten());
		objs.addAll(d_model.getViews().flatten());
		
		// The evacuation lists are included only when evacuation is enabled on the model.
		if (d_model.getFdsEvacEnabled()){
			objs.addAll(d_model.getPersList().flatten());
			objs.addAll(d_model.getExitList().flatten());
			objs.addAll(d_model.getEvacList().flatten());
			objs.addAll(d_model.getEntrList().flatten());
			objs.addAll(d_model.getEvhoList().flatten());
			objs.addAll(d_model.getDoorList().flatten());
			objs.addAll(d_model.getCorrList().flatten());
			objs.addAll(d_model.getEvssList().flatten());
		}

		objs.addAll(collectForceToWriteObjs());
		// FDSEnabledFilter makes the final selection from everything collected above.
		return theUtil.filter(objs,new FDSEnabledFilter());
	}
	
	/**
	 * Pulls objects out of the library-style managers only when they are AWriteablePyroObject
	 * instances flagged isForceWrite, so a flagged entry is written even if nothing else in the
	 * model refers to it.
	 */
	private Collection<IPyroObject> collectForceToWriteObjs(){
		Collection<IPyroObject> objs=new ArrayList<>();
		Predicate<IPyroObject> pred=(obj)->obj instanceof AWriteablePyroObject && ((AWriteablePyroObject)obj).isForceWrite();
		objs.addAll(d_model.getExSpecList().flatten(pred));
		objs.addAll(d_model.getReactions().flatten(pred));
		objs.addAll(d_model.getSurfaceMgr().flatten(pred));
		objs.addAll(d_model.getMaterialMgr().flatten(pred));
		objs.addAll(d_model.getPartList().flatten(pred));
		objs.addAll(d_model.getHeatLinkModels().flatten(pred));
		objs.addAll(d_model.getSmokeLinkModels().flatten(pred));
		objs.addAll(d_model.getSprinklerLinkModels().flatten(pred));
		objs.addAll(d_model.getSprayModels().flatten(pred));
		objs.addAll(d_model.getHvacList().flatten(pred));
		return objs;
	}
	
	// ========================================================================
	public void renderFile(File file) throws IOException{
		renderFile(file,collectPyroObjects());
	}

	protected abstract void renderFileForVersion(File file, Collection<? extends IPyroObject> objs, DepSnapshot deps) throws IOException;
	
	public void renderFile(File file, Collection<? extends IPyroObject> objs) throws IOException{
		// The pyrogeom preference decides whether obstructions are split by holes, and the model's
		// unprocessed records are checked for extra geometry.
		Prep prep=prepareObjs(objs,PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM),d_model.getUnprocessedRecords());
		renderFileForVersion(file,prep.objs,prep.deps);
	}
	
	public void renderAllObjects(IFDSRecordRenderer subst, Map<IImage,String> imagePaths){
		renderObjects(subst,collectPyroObjects(),imagePaths);
	}
	
	public void renderObjects(IFDSRecordRenderer subst, Collection<? extends IPyroObject> objs, Map<IImage,String> imagePaths){
		// No splitting and no extra records, so the list is only copied and snapshotted.
		Prep prep=prepareObjs(objs,false,"");
		renderObjects(subst,prep.objs,prep.deps,imagePaths);
	}
	
	public abstract void renderObjects(IFDSRecordRenderer subst, Collection<? extends IPyroObject> objs, DepSnapshot deps,
			Map<IImage,String> imagePaths);
	
	// ========================================================================
	private static boolean getAdditionalRecordsHasGeom(String additionalRecords){
		if (additionalRecords.isEmpty()) return false;
		try{
			Set<String> typeName=Sets.fromArrayHS("OBST","HOLE","VENT");
			// The group name is the alphanumeric run after '&' and optional whitespace, and the
			// record counts only if a '/' follows before any further '&'.
			Pattern pattern=Pattern.compile("&\\s*([a-zA-Z0-9]+)[^/&]*/");
			Matcher m=pattern.matcher(additionalRecords);
			while (m.find()){
				String type=m.group(1);
				if (typeName.contains(type.toUpperCase())) return true;
			}
			return false;
		}catch (Throwable e){
			assert(false);
			e.printStackTrace();
		}
		return false;
	}
	
	public Prep prepareObjs(Collection<? extends IPyroObject> objs, boolean splitObsts, String additionalRecords){
		List<IPyroObject> lst=new ArrayList<>(objs);
		
		if (splitObsts){
			// When the extra records hold geometry, linkPyroGeom is switched off, which changes
			// the hole predicate used in splitObstructions.
			d_props.setLinkPyroGeom(!getAdditionalRecordsHasGeom(additionalRecords));
			splitObstructions(d_props,lst);
		}
		
		// The snapshot is taken after splitting, so it sees the rewired inputs and the reordered
		// list.
		DepSnapshot deps=new DepSnapshot();
		for (IPyroObject obj : lst) deps.takeSnapshot(obj);
		
		return new Prep(lst,deps);
	}
	
	// ========================================================================
	protected static boolean writeGE1(File dir, String filenameGE1, PyroMod model, Map<IImage,String> imagePaths) throws IOException{
		File ge1File=new File(dir,filenameGE1);
		return GE1File.writeFile(ge1File.getAbsolutePath(),model,imagePaths);
	}
	
	// ========================================================================
	private static Predicate<IHole> getPrecutHoleFilter(boolean connectedOnly){
		// With connectedOnly false the predicate rejects every hole. With it true, the predicate
		// accepts only holes whose input pin has a connection.
		if (!connectedOnly) return Filters.<IHole>alwaysFalse();
		return (hole)->!hole.getInputPin().getConnections().isEmpty();
	}
	
	// ========================================================================
	protected static boolean writeGeom(
				File dir, String filenameGeom, PyroMod model,
				Collection<? extends IPyroObject> objs, boolean optForCut,
				Map<IObstruction,List<Integer>> obstIds, Map<Vent,Integer> ventIds,
				boolean includeUnconnectedMouths
			) throws IOException{
		// writeGeom passes the negation of the splitObstructions predicate, so for a given flag
		// the holes matched here are exactly those the splitter's predicate rejects.
		return PyroGeomFile.write(
			dir,filenameGeom,model,objs,
			optForCut,obstIds,ventIds,
			includeUnconnectedMouths,getPrecutHoleFilter(optForCut).negate()
		);
	}
	
	// ========================================================================
	private static void splitObstructions(
				FDSRenderProps props, List<IPyroObject> objs
			){
		//!!! has side effects: can create controls and bridges and rewires obstruction inputs
		Collection<IHole> holes=theUtil.filter(objs,IHole.class,getPrecutHoleFilter(props.getLinkPyroGeom()));
		// With no selected holes, the list and the wiring stay unchanged.
		if (holes.isEmpty()) return;
		
		// The R-tree over hole bounds lets each obstruction test only the holes whose boxes
		// overlap its own box, within the 1e-6 tolerance used below.
		final RTree holesTree=new RTree();
		for (IHole h : holes) holesTree.insert(h.getBounds(),h);
		
		// The list starts with the holes themselves, so the removeAll below drops both the
		// selected holes and every obstruction that was cut. Both lists are synchronized because
		// the pool threads append to them concurrently.
		final List<IPyroObject> intersectingObsts=Collections.synchronizedList(new ArrayList<>(holes));
		final List<Pair<IObstruction,IHole>> splitSrcs=Collections.synchronizedList(new ArrayList<>());
		// The pool has one thread per available processor, and each obstruction gets its own task.
		ExecutorService poolMgr=Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		for (int i=0;i<objs.size();++i){
			final IPyroObject obj=objs.get(i);
			if (!(obj instanceof IObstruction)) continue;
			
			final IObstruction obst=(IObstruction)obj;
			poolMgr.submit(()->{
				List<Pair<IObstruction,IHole>> aHoles=obst.intersectHoles(()->{
					List<IHole> sink=new ArrayList<>();
					holesTree.find((ITest)new AABoxTest(obst.getBounds(),1e-6),(p, containment)->{
						sink.add((IHole)p);
					});
					return sink;
				});
				// An obstruction with no intersection results stays in the list in its original
				// place.
				if (aHoles.isEmpty()) return;
				intersectingObsts.add(obj);
				splitSrcs.addAll(aHoles);
			});
		}
		
		// wait for computation to finish
		poolMgr.shutdown();
		// All tasks must finish before the shared lists are read.
		try{poolMgr.awaitTermination(Long.MAX_VALUE,TimeUnit.SECONDS);}
		catch (InterruptedException e){e.printStackTrace();}
		// The parts from splitSrcs are appended again by the loop below, so they move to the end
		// of the list.
		objs.removeAll(intersectingObsts);
		
		// bridge that are connected at each side
		Function<ISignalSink,ControlBridge> getBridge=(sig)->{
			if (sig.getInputPin().getConnections().isEmpty()) return null;
			ControlBridge bridge=(ControlBridge)sig.getInputPin().getConnectedSources().iterator().next();
			if (bridge.getInputPin().getConnections().isEmpty()) return null;
			return bridge;
		};
		
		// create intersecting obstruction parts from splitSrcs
		Map<Pair<ControlBridge,ControlBridge>,ControlBridge> splitBridges=new HashMap<>();
		for (Pair<IObstruction,IHole> srcs : splitSrcs){
			IObstruction obst=srcs.v1;
			IHole hole=srcs.v2;
			// A pair with a null hole, or a hole with no bridge, is re-added with its existing
			// wiring.
			if (hole!=null){
				ControlBridge holeBridge=getBridge.apply(hole);
				if (holeBridge!=null){
					ControlBridge obstBridge=getBridge.apply(obst);
					
					// The result is NOT(hole signal), ANDed with the obstruction's signal when
					// there is one. Example: a hole bridge "DoorOpen" gives "DoorOpen_invert", and
					// with an obstruction bridge "WallOn" the name becomes
					// "WallOn_and_DoorOpen_invert".
					ControlBridge splitObstBridge=splitBridges.computeIfAbsent(new Pair<>(obstBridge,holeBridge),(bridges)->{
						String newName=String.format("%s_invert",holeBridge.getName());
						IControl newNode=new NotOp();
						// The NOT takes the source that feeds the hole bridge, not the bridge
						// itself.
						newNode.getInputPin().connect((IOutPin)holeBridge.getInputPin().getConnections().iterator().next());
						
						if (obstBridge!=null){
							newName=String.format("%s_and_%s",obstBridge.getName(),newName);
							AndOp andNode=new AndOp();
							andNode.getInputPin().connect((IOutPin)newNode.getOutputPins().get(0));
							andNode.getInputPin().connect((IOutPin)obstBridge.getInputPin().getConnections().iterator().next());
							newNode=andNode;
						}
						
						ControlBridge newObstBridge=new ControlBridge(newName);
						newObstBridge.getInputPin().connect((IOutPin)newNode.getOutputPins().get(0));
						return newObstBridge;
					});
					// Existing inputs are removed first, so the new bridge is the part's only
					// driver.
					obst.getInputPin().disconnectAll();
					obst.getInputPin().connect((IOutPin)splitObstBridge.getOutputPins().get(0));
				}
			}
			objs.add(obst);
		}
	}
	
	// ========================================================================
	protected static void write(File dir, String filenameFDS, boolean optimizeForCut, Collection<? extends IPyroObject> objs) throws IOException{
		final File fdsFile=new File(dir,filenameFDS);
		try (final OutputStream fileOutStream=new BufferedOutputStream(new FileOutputStream(fdsFile))){
			AABox allBnds=new AABox();
			// The union of all grid bounds gives INIWriter the overall domain extent.
			for (Grid grid : Hierarchy.flatten(objs,Grid.class)) allBnds.add(grid.getBounds());

			// The last flag is the inverse of the write-views preference.
			new INIWriter(allBnds).write(
				fileOutStream,optimizeForCut,
				PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1),
				!PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS),objs
			);
		}
	}
	
	// ========================================================================
	protected static void writeViews(File dir, String filenameViews, ViewList views){
		File f = new File(dir,filenameViews);
		// A failure is printed and not thrown, so the rest of the export still runs.
		try{ExportPyroViewsAction.writeViewsFile(f,views);}
		catch (IOException e){System.out.println(String.format("Could not write file: %s",filenameViews));}
	}
	
	protected static void writeFloors(File dir, String filenameFloors, FloorManager floors){
		File f = new File(dir,filenameFloors);
		try{ExportPyroFloorsAction.writeFloorsFile(f,floors);}
		catch (IOException e){System.out.println(String.format("Could not write file: %s",filenameFloors));}
	}

	// ========================================================================
	private static boolean getWriteAlternateImage(IImage textureImg, File texFile){
		String texFilename=texFile.getPath();
		IStreamSrc fileIn=FileSystem.INSTANCE.getStreamSrc(texFilename,3);
		try{
			Image fileImg=Image.load(texFilename,fileIn);
			boolean imagesEqual=textureImg.makeHashable().equals(fileImg);
			
			if (!imagesEqual) return true;
			System.out.printf("Image \"%s\" already exists and is equal. Write skipped.%n",
					texFile.getName());
			return false;
		}catch (IOException e){
			e.printStackTrace();
			return true;
		}
	}
	
	
	/**
	 * Keys are the diffuse texture images of the surfaces in objs. The first loop inserts null
	 * placeholders so each image appears once; the second loop writes each image and stores the
	 * filename it was saved under, relative to dir.
	 */
	protected static Map<IImage,String> copyImages(MaterialDB mats, File dir, Collection<? extends IPyroObject> objs){
		Map<IImage,String> imagePaths=new LinkedIdentityHashMap<>();
		// collect texture filenames
		for (Surface surface : theUtil.filter(objs,Surface.class)){
			Material material=surface.getAppearance();
			if (material==null) continue;
			Texture texture=material.getAttributes().getTexture(MatChannel.DIFFUSE);
			if (texture==null) continue;
			
			imagePaths.put(texture.image,null);
		}
		
		for (Map.Entry<IImage,String> entry : imagePaths.entrySet()){
			IImage img=entry.getKey();
			entry.setValue(writeImage(dir,img.getFilename(),img));
		}
		
		return imagePaths;
	}
	
	// ========================================================================
	protected static String writeImage(File dir, String filenameGE1, IImage img){
		// Only the base name is kept, so every image is saved directly in dir.
		String imgFilename=new File(img.getFilename()).getName();
		
		File destImg=new File(dir,imgFilename);
		int imgFormat=1;
		if (!destImg.exists()){
			System.out.printf("Saving image %s...",imgFilename);
			img.save(destImg.getAbsolutePath(),imgFormat);
			System.out.println("Done");
		}else{ // texture filename already exists
			boolean writeAlternate=getWriteAlternateImage(img,destImg);
			
			if (writeAlternate){ // textures are different
				// Example: a 640×480 image is saved as "<hash of filenameGE1>-640x480.png".
				String imgFilename2=String.format("%d-%dx%d.png",filenameGE1.hashCode(),img.getWidth(),img.getHeight());// new filename
				File destImg2=new File(dir,imgFilename2);
				
				System.out.printf("A file called \"%s\" already exists! Using alternate name \"%s\"%n",imgFilename,imgFilename2);
				img.save(destImg2.getPath(),imgFormat);
				imgFilename=imgFilename2;
			}
		}
		
		return imgFilename;
	}
	
	// ========================================================================
	public static String getProperCHID(String chid, int maxLen){
		// Null returns null. Only the last extension is removed, so "a.b.c" becomes "a.b" and then
		// "a_b", before being cut to maxLen.
		if (chid==null) return null;
		chid=chid.trim();
		
		// get just the file name
		chid=new File(chid).getName();
		
		// remove extension
		int inx=chid.lastIndexOf('.');
		if (inx>=0) chid=chid.substring(0,inx);
		
		// replace periods and spaces with underscores
		chid=chid.replace('.','_');
		chid=chid.replace(' ','_');
		
		if (chid.length()>maxLen) chid=chid.substring(0,maxLen);
		
		return chid;
	}
	
	/**
	 * Trims and truncates to maxLen without replacing any characters; null returns null.
	 */
	public static String getProperTitle(String title, int maxLen){
		if (title==null) return null;
		title=title.trim();
		
		if (title.length()>maxLen) title=title.substring(0,maxLen);
		
		return title;
	}
}
