/*
 * Static geometry helpers layered on the library's GeomUtil. They compute bounds of geometry
 * sources, shrink per-primitive surface and color arrays to one entry when every entry matches,
 * and expand them back to a node's primitive count. They also turn display geometry into
 * crease-line outlines, build cap polygons where a convex clipping hull cuts through solids, and
 * build display geometry for a line segment with evenly spaced points. Every method is static, and
 * the only state is held inside ChangedTask.
 */
package eltabex.domain;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.output.StatGeom;
import eltabex.geom.Geometry;
import eltabex.geom.IGeomSource;
import eltabex.geom.IPyroDisplayProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.IProxyGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.ManifoldSolid;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeLeaf;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class GeomUtil extends thunderheadeng.geometry.objs.GeomUtil {
	/**
	 * An undoable task whose run and undo both fire changedEvt on the held object, so listeners
	 * are told of a change whichever way the history moves.
	 */
	private static class ChangedTask extends AUndoableTask {

		private final IPyroObject d_obj;

		public ChangedTask(final IPyroObject o) {
			d_obj=o;
		}

		@Override
		public void run() {
			d_obj.changedEvt();
		}

		@Override
		public void undo() {
			d_obj.changedEvt();
		}
	}

	/**
	 * Fills a fresh AABox through getBoundingBox and returns it, so the caller's box is never
	 * shared with the geometry.
	 */
	public static AABox getBounds(final IGeom i) {
		final AABox b=new AABox();
		i.getBoundingBox(b);
		return b;
	}

	public static AABox getBounds(final IGeomSource i) {
		return i.getBounds();
	}

	/**
	 * Unions the bounds of every source into one new box; an empty collection returns the box
	 * exactly as AABox's constructor leaves it.
	 */
	public static AABox getBounds(final Collection<? extends IGeomSource> b) {
		final AABox ret=new AABox();
		for(final IGeomSource i:b)
			ret.add(i.getBounds());
		return ret;
	}

	public static UnitAABox getUnitBounds(final IGeomSource g) {
		return new UnitAABox(getBounds(g),Geometry.LU);
	}

	public static UnitAABox getUnitBounds(final IGeom g) {
		return new UnitAABox(getBounds(g),Geometry.LU);
	}
	
	/**
	 * With id true, entries are compared by reference; with id false, they are compared by
	 * theUtil.equal. An empty array counts as not uniform, and a one-element array is always
	 * uniform.
	 */
	public static <T> boolean isUniform(final T[] in,final boolean id) {
		if(in.length==0)
			return false;
		
		final T c=in[0];
		if(id) {
			for(int i=1;i<in.length;i++)
				if(in[i]!=c)
					return false;
		} else {
			for(int i=1;i<in.length;i++)
				if(!theUtil.equal(c,in[i]))
					return false;
		}
		
		return true;
	}
	
	/**
	 * Collapses a uniform array to a new one-element array of the given type, e.g. [red, red, red]
	 * becomes [red]. Non-uniform, empty or single-element arrays are returned as the same array
	 * object, not a copy.
	 */
	public static <T> T[] optimizeArray(final T[] data,final Class<T> type,final boolean id) {
		if(isUniform(data,id)) {
			if(data.length>1) { //down to 1
				final T[] ret=(T[])Array.newInstance(type,1);
				ret[0]=data[0];
				return ret;
			}
		}
		
		return data;
	}
	
	public static boolean isUniform(final Surface[] s) {
		return isUniform(s,true);
	}
	
	public static Surface[] optimize(final Surface[] s) {
		return optimizeArray(s,Surface.class,true);
	}
	
	public static boolean isUniform(final Color[] c) {
		return isUniform(c,false);
	}
	
	public static Color[] optimize(final Color[] c) {
		return optimizeArray(c,Color.class,false);
	}
	
	/**
	 * When the first np props are uniform, only the first entry is read. Otherwise surfaces and
	 * colors are filled in iteration order and optimized separately, so one array may collapse to
	 * length 1 while the other keeps np entries. The props iterator must not yield more than np
	 * entries, or the fill overruns the arrays.
	 */
	public static Pair<Surface[],Color[]> getSurfsAndColors(final int np,final IPropsSrc props) {
		final Surface[] s;
		final Color[] c;
		
		if(props.getUniformCount(0,np)==np) {
			final IPrimProps p=props.iterator().next();
			s=new Surface[] { (Surface)p.getMaterial() };
			c=new Color[] { p.getColor() };
		} else {
			final Surface[] rs=new Surface[np];
			final Color[] rc=new Color[np];
			
			int i=0;
			for(final IPrimProps p:props) {
				rs[i]=(Surface)p.getMaterial();
				rc[i]=p.getColor();
				i++;
			}
			
			s=optimize(rs);
			c=optimize(rc);
		}
		
		return new Pair<Surface[],Color[]>(s,c);
	}
	
	/**
	 * Flattens the node, takes its type-7 primitives and emits one line segment per polygon edge
	 * whose crease flag is true. Each segment gets the props of the polygon it came from.
	 */
	public static DisplayGeom convertToOutline(final DisplayGeom dg) {
		final IGeomNode flat=dg.node.flatten();
		final IGeom gg=flat.getLocalGeom();
		
		final List<IPrimitive> polys=thunderheadeng.geometry.objs.GeomUtil.explodeToTypes(gg,7);
		final IElemSource edges=flat.getElements(Elements.CREASE);
		final IElemSource orients=flat.getElements(Elements.ORIENT);
		final List<Point3d> line=new ArrayList<Point3d>();
		
		final PropsBuilder pb=new PropsBuilder();
		
		// Only polygon batches produce edges; base is the batch's offset into the element and
		// props sources, so subsets line up with the polygons in polyList.
		Elements.processPolys(polys,(polyList,base,isPoly) -> {
			if(!isPoly)
				return;
			
			final int np=polyList.size();
			
			// Yields one Boolean per polygon edge, and the nested loops below must walk loops and
			// points in the same order to consume them correctly.
			final Iterator<Boolean> eI=edges.subset(base,np).generate(Boolean.class,polyList,orients.subset(base.intValue(),np),dg.props.subset(base.intValue(),np)).iterator();
			final Iterator<IPrimProps> prI=dg.props.subset(base,np).iterator();
			for(final IPrimitive obj:polyList) {
				final IPolygon poly=(IPolygon)obj;
				final IPrimProps props=prI.next();
				for(int li=0,nl=poly.getNumLoops();li<nl;li++) {
					for(int i=0,pc=poly.getNumPoints(li);i<pc;i++) {
						if(eI.next()) {
							line.add(poly.getPoint(li,i));
							// The modulo closes each loop: with pc=4, edge i=3 runs from point 3
							// back to point 0.
							line.add(poly.getPoint(li,(i+1)%pc));
							pb.add(props);
						}
					}
				}
			}
		});
		
		// Indices 0..n-1 in sequence, so each consecutive pair of points in line forms one
		// segment, matching one pb entry per segment.
		final Mesh ret=new Mesh(theUtil.toArray(line,Point3d.class),theUtil.sequentialList(0,line.size()),(byte)1);
		final IPropsSrc props=pb.finalizeProps();
		return new DisplayGeom(GeomNodeUtil.newNode(ret),props);
	}

	/**
	 * A node counts as cull geometry when its own local geometry or any descendant's does, checked
	 * depth-first.
	 */
	public static boolean isCullGeom(final IGeomNode node) {
		//Cullgeom if contains an AABoxGeom
		final IGeom geom=node.getLocalGeom();
		if(isCullGeom(geom)) {
			return true;
		}

		for(final IGeomNode child:node.getChildren())
			if(isCullGeom(child))
				return true;

		return false;
	}

	/**
	 * Proxies are unwrapped to their base, and a group qualifies only if every child does, so an
	 * empty group returns true. Any other geometry type returns false.
	 */
	public static boolean isCullGeom(final IGeom g) {
		if(g instanceof AABoxGeom) {
			return true;
		} else if(g instanceof IProxyGeom) {
			return isCullGeom(((IProxyGeom)g).getBase());
		} else if(g instanceof GeomGroup) {
			final GeomGroup group=(GeomGroup)g;

			for(final IGeom c:group.children)
				if(!isCullGeom(c))
					return false;

			return true;
		}

		return false;
	}

	public static List<IPolygon> toPolys(final IFace f,final double dist,final boolean keepPolys) {
		final ArrayList<IPolygon> ret=new ArrayList<IPolygon>();
		toPolys(f,dist,keepPolys,ret);
		return ret;
	}

	/**
	 * A polygon is passed through unchanged unless keepPolys is true and it has more than one
	 * loop; every other face is triangulated with dist as the tolerance.
	 */
	public static void toPolys(final IFace f,final double dist,final boolean keepPolys,final List<IPolygon> target) {
		if((f instanceof IPolygon) && (!keepPolys || ((IPolygon)f).getNumLoops() <= 1)) {
			target.add((IPolygon)f);
		} else {
			target.addAll(thunderheadeng.geometry.objs.GeomUtil.getTriangles(dist,f));
		}
	}
	
	public static <T> T[] matchPrimCount(final IGeomNode node,final int pType,final T[] src,final Class<T> dest) {
		return matchPrimCount(node,pType,src,dest,false);
	}

	public static <T> T[] matchPrimCount(final IGeomNode node,final int pType,final T[] src,final Class<T> dest,final boolean forceCopy) {
		return matchPrimCount(src,dest,forceCopy,node.getNumPrims(pType));
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] matchPrimCount(final T[] src,final Class<T> dest,final boolean forceCopy,final int np) {
		if(src.length==np)
			return forceCopy?src.clone():src;

		assert(src.length==1);
		final T[] ret=(T[])Array.newInstance(dest,np);
		for(int i=0;i<np;i++)
			ret[i]=src[0];

		return ret;
	}

	@SuppressWarnings("unchecked")
	public static Task taskChanged(final IPyroObject pro) {
		return new ChangedTask(pro);
	}
	
	public static IPolygon toPoly(final Face f) {
		return toPoly(f,groups -> {});
	}
	
	/**
	 * Each loop's vertices are the v1 locations of its edge uses, in loop order. The group array
	 * of every edge in a kept loop is passed to groupConsumer, and loops with fewer than three
	 * edges contribute neither points nor groups.
	 */
	public static IPolygon toPoly(final Face f,final Consumer<int[]> groupConsumer) {
		final List<Point3d[]> vLists=new ArrayList<Point3d[]>();
		for(int eli=0;eli<f.edgeLoops.size();eli++) {
			final FaceLoop eloop=f.edgeLoops.get(eli);
			if(eloop.edges.size() < 3)
				continue; // face allows any rep-degen eloops, just skip them here
			
			final Point3d[] verts=new Point3d[eloop.edges.size()];
			for(int i=0;i<eloop.edges.size();i++) {
				final EdgeUse e=eloop.edges.get(i);
				verts[i]=e.v1().loc;
				groupConsumer.accept(e.edge.groups);
			}
			vLists.add(verts);
		}
		
		return PolyUtil.newPoly(vLists.toArray(new Point3d[0][0]));
	}

	/**
	 * Builds caps where hull planes cut the clipped solids. Each cutting plane gets a large
	 * rectangle, tagged with its plane index as its group. Solid faces are merged into the same
	 * model under the group Integer.MAX_VALUE. The surviving pieces that lie inside the hull
	 * become polygons whose props are looked up by plane index in opSrc.
	 */
	public static DisplayGeom generateClipCaps(final IPyroDisplayProps props,final DisplayGeom clip,final ConvexHull hull,IPropsSrc opSrc,final boolean propsDiffer,final IElemSource<Point2d> srcCoords) {
		if(props==null)
			return DisplayGeom.EMPTY; //Disable option
		try {
			if(clip.node.getNumPrims(1)==0)
				return DisplayGeom.EMPTY; //No solids
			
			// Keeps only the flattened pieces whose isShell() is false.
			final Collection<Pair<TransformInfo,IGeom>> shells=theUtil.filter(clip.node.quickFlatten(1),(final Pair<TransformInfo,IGeom> p) -> !p.v2.isShell());
			if(shells.isEmpty())
				return DisplayGeom.EMPTY; //No solids within shell
			
			//find poly plane for each plane intersects set
			//Fill in caps for those faces with poly from AABox
			final AABox solidBox=clip.node.getBoundingBox(new AABox());
			if(hull.test(solidBox)!=Containment.INTERSECTS)
				return DisplayGeom.EMPTY; //No intersect
			
			Model m=null;
			Matrix4d localC=null,worldC=null;
			Point3d p1=null;
			AABox planeBox=null;
			final Plane3d[] planes=hull.getPlanes();
			for(int pi=0;pi<planes.length;pi++) {
				final Plane3d plane=planes[pi];
				// Only planes for which the plane/box test returns 0 get a cap rectangle; all
				// others are skipped.
				if(Inter3D.testPlaneAABox(plane,solidBox,1e-06)!=0)
					continue;
				
				//create disc polygon from bounding box
				//construct the model only once
				if(m==null) {
					// Scratch objects are created on the first cap plane only and reused, with
					// planeBox reset for each later plane.
					m=new Model();
					localC=new Matrix4d();
					worldC=new Matrix4d();
					p1=new Point3d();
					planeBox=new AABox();
				} else {
					planeBox.reset();
				}
				Util.getPlaneTransforms(plane,localC,worldC);
				
				// Projects all eight corners of the solid box into plane-local coordinates, then
				// scales the 2D extent by 1.5. The rectangle at z=0 therefore lies in the plane
				// and reaches past the solid's footprint before worldC maps it back.
				for(int ci=0;ci<8;ci++) {
					solidBox.getCorner(ci,p1);
					localC.transform(p1);
					planeBox.add(p1);
				}
				planeBox=planeBox.scale(1.5);
				
				final Point3d[] verts=new Point3d[] {
					new Point3d(planeBox.getMinX(),planeBox.getMinY(),0),
					new Point3d(planeBox.getMaxX(),planeBox.getMinY(),0),
					new Point3d(planeBox.getMaxX(),planeBox.getMaxY(),0),
					new Point3d(planeBox.getMinX(),planeBox.getMaxY(),0),
				};
				
				//xf back into world space
				for(final Point3d v:verts)
					worldC.transform(v);
				
				//add to model
				m.addPolygonFace(pi,plane,verts);
			}
			if(m==null || m.getFaces().isEmpty())
				return DisplayGeom.EMPTY; //No faces

			//gather all faces of all shells
			final List<IGeom> faceParts=new ArrayList<IGeom>(theUtil.map(shells,(final Pair<TransformInfo,IGeom> p) -> p.v2.transform(p.v1,0)));
			final List<IFace> parts=thunderheadeng.geometry.objs.GeomUtil.explode(faceParts,IFace.class);
			final List<Face> intCopy=new ArrayList<Face>();
			for(final IFace g:parts) {
				boolean poly=true;
				if(g instanceof IPolygon) {
					final IPolygon pg=(IPolygon)g;
					if(pg.getNumLoops()==1) {
						// Single-loop polygons enter the model directly; multi-loop faces and
						// non-polygons are triangulated with the display face error, and each
						// triangle is added as its own face.
						m.addPolygonFace(Integer.MAX_VALUE,pg.getPlane(true),PolyUtil.getAllVerts(pg,false));
						poly=false;
					}
				}
				
				if(poly) {
					final Mesh mesh=g.triangulate(props.getFaceError());
					for(int ti=0;ti<mesh.indices.length;) {
						final Point3d v1=mesh.vertices[mesh.indices[ti++]];
						final Point3d v2=mesh.vertices[mesh.indices[ti++]];
						final Point3d v3=mesh.vertices[mesh.indices[ti++]];
						
						m.addPolygonFace(Integer.MAX_VALUE,new Plane3d(true,new Point3d[] { v1,v2,v3 }),new Point3d[] { v1,v2,v3 });
					}
				}
				
				// After each solid face is merged, every MAX_VALUE face carrying only one group is
				// deleted. Only pieces that picked up another group as well stay in the model.
				intCopy.clear();
				intCopy.addAll(m.getFaces(Integer.MAX_VALUE));
				for(final Face fj:intCopy) {
					if(fj.groups.length>1)
						continue; //these are interior faces (must be)
					
					m.deleteFace(fj,true,true);
				}
			}
			
			// -1 means no alpha override. When opSrc is missing or propsDiffer is set, the scan
			// steps through runs of uniform props and stops at the first run that starts with a
			// face prop; e.g. 4 edge props then faces gives s=0, then s=4.
			int alpha=-1;
			if(opSrc==null || propsDiffer) {
				//find uniform surface of source...
				IPropsSrc src=null;
				
				for(int s=0,np=clip.node.getNumPrims(7);s<np;) {
					final int count=clip.props.getUniformCount(s,np-s);
					final IPrimProps p=clip.props.get(s);
					if(p instanceof IPrimProps.Face) {
						src=new UniformProps(p);
						break;
					}
					
					s+=count;
				}
				if(src==null)
					return DisplayGeom.EMPTY; //Couldn't determine surface
				
				//copy props to resulting shell, if opSrc is null
				//if opSrc is given, resulting faces will retain alpha
				//from this operation
				if(opSrc==null) {
					opSrc=src;
				} else {
					final IPrimProps p=src.get(0);
					if(p.getMaterial()==null) {
						// Without a material the color's alpha is used; otherwise alpha comes from
						// the material's diffuse and opacity.
						alpha=p.getColor().getAlpha();
					} else {
						alpha=p.getMaterial().getAttributes().getAlphaFromDiffuseAndOpacity();
					}
				}
			}
			
			//extract model into geom
			List<ManifoldSolid> solids=null;
			final List<IPolygon> ret=new ArrayList<IPolygon>();
			final PropsBuilder pb=new PropsBuilder();
			for(final Face f:m.getFaces()) {
				// A face is kept only if a point found inside it lies within the hull (tolerance
				// 1e-06). Faces with a single group must also have that point not classified
				// OUTSIDE at least one solid, and the solids are built once, on first need.
				final Point3d tp=m.findPointInFace(f);
				if(tp==null || !hull.contains(tp,1e-06))
					continue; //Face outside hull
				
				if(f.groups.length==1) {
					if(solids==null) {
						solids=new ArrayList<ManifoldSolid>();
						for(final IGeom g:faceParts)
							solids.add(new ManifoldSolid(g,false));
					}
					
					boolean inside=false;
					for(final ManifoldSolid msI:solids) {
						if(msI.classify(tp,1e-06)!=ManifoldSolid.PointClassify.OUTSIDE) {
							inside=true;
							break;
						}
					}
					if(!inside)
						continue; //exterior face not over any solid
				}
	
				ret.add(toPoly(f));
				// The first group other than Integer.MAX_VALUE is the hull plane index, which
				// selects the props entry in opSrc.
				int sg=-1;
				for(final int g:f.groups) {
					if(g!=Integer.MAX_VALUE) { 
						sg=g;
						break;
					}
				}
				assert(sg!=-1);

				IPrimProps prop=opSrc.get(sg);
				// Keeps the prop's RGB and replaces only its alpha when an override was found and
				// differs.
				if(alpha!=-1 && alpha!=prop.getColor().getAlpha()) {
					final Color precolor=prop.getColor();
					prop=prop.setColor(new Color(precolor.getRed(),precolor.getGreen(),precolor.getBlue(),alpha));
				}
				
				pb.add(prop);
			}
			
			if(ret.isEmpty())
				return DisplayGeom.EMPTY; //No faces survived
			
			final IPropertySet p=Elements.newElements("teciuv0x193fa",srcCoords);
			final IGeomNode node=GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(ret),p);
			
			return new DisplayGeom(node,pb.finalizeProps());
		} catch (final Throwable t) {
			t.printStackTrace();
			return DisplayGeom.EMPTY;
		}
	}
	
	public static List<Pair<TransformInfo,IGeom>> flatten(final IGeomNode in) {
		return in.quickFlatten(1);
	}

	/**
	 * Returns dispLA evenly spaced points including both ends, which are the given objects
	 * themselves. For example p1=(0,0,0), p2=(3,0,0) and dispLA=4 give x = 0, 1, 2, 3. With
	 * dispLA=1 the single slot ends up holding p2.
	 */
	private static Point3d[] calcPointArray(Point3d p1,Point3d p2,int dispLA) {
		final Point3d[] points=new Point3d[dispLA];
		
		double stepx=(p2.x-p1.x)/(dispLA-1);
		double stepy=(p2.y-p1.y)/(dispLA-1);
		double stepz=(p2.z-p1.z)/(dispLA-1);
		points[0]=p1;
		points[dispLA-1]=p2;
		for(int z=1; z<(dispLA-1); z++) //interior points between both ends
		{
			points[z]=new Point3d(p1.x+(stepx*z),p1.y+(stepy*z),p1.z+(stepz*z));
		}
		return points;
	}

	/**
	 * The segment comes first, with a 3.0-wide edge prop in metaProps1's color, followed by one
	 * Point per array position. Each point carries metaProps1, so pb's entries stay in the same
	 * order as the grouped primitives.
	 */
	public static DisplayGeom generateLinearArrayDisplayGeom(final StatGeom.LinearArrayGeom engGeom,
			final IPrimProps metaProps1) {
		assert(engGeom instanceof LineSeg);
		final List<IGeom> ret=new ArrayList<IGeom>();
		final PropsBuilder pb=new PropsBuilder();
		ret.add(engGeom);
		final IPrimProps lprop=new IPrimProps.Edge(metaProps1.getColor(),3.0,IPrimProps.DEF_STIPPLE,0);//const stipple
		pb.add(lprop);
		for(final Point3d point : calcPointArray(engGeom.p1,engGeom.p2,engGeom.d_numPoints)) {
			ret.add(new Point(point));
			pb.add(metaProps1);
		}
		
		final GeomNodeLeaf node=GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(ret));
		return new DisplayGeom(node,pb.finalizeProps());
	}

}
