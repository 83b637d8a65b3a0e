/*
 * Loads triangles from an STL file that may be either text or binary. Construction picks the
 * format by trying the ASCII parser first and falling back to the binary one. read() then pulls
 * triangles one by one, drops degenerate ones and closes the file. Both parsers route each vertex
 * through a shared step that applies an optional transform and welds nearby vertices into one
 * instance. getGeometry() then splits the triangles into groups connected through shared vertex
 * coordinates and turns each group into an indexed Mesh. Calls must come in this order: construct,
 * then read(), then getGeometry() or getName().
 */
package eltabex.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.Intl;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.io.IOUtil;
import thunderheadeng.util.LinkedIdentityHashSet;

//---------------------------------------------------------------------------
public class STLReader
{
  //-------------------------------------------------------------------------

  public enum Type { ASCII, BINARY }

  //-------------------------------------------------------------------------

  /** Upper bound on the initial capacity of the triangle list. */
  private static final int MAX_TRI_ALLOC = 2000000;

  //-------------------------------------------------------------------------

  public static class Options
  {
    /** Transform applied to each vertex, if not <code>null</code>. */
    public final Matrix4d lwXform;
    /**
     * Welding distance. A value above zero makes vertices that Util3D.round maps to the same key,
     * using this tolerance, share a single Point3d instance. Zero or less turns welding off.
     */
    public final double weldTol;

    public Options(Matrix4d lwXform, double weldTol)
    {
      this.lwXform = lwXform;
      this.weldTol = weldTol;
    }
  }

  //-------------------------------------------------------------------------

  private final Options d_options;
  /**
   * Chosen once in the constructor; getType() answers from its concrete class.
   */
  private final ITriReader d_reader;
  /**
   * Stays an empty immutable list until read() runs, so getGeometry() called first returns an
   * empty list.
   */
  private List<Triangle> d_tris = Collections.emptyList();

  //-------------------------------------------------------------------------

  public STLReader(File file, Options opts) throws IOException
  {
    // Must be set before getReader runs, because both reader constructors receive d_options.
    d_options = opts;
    d_reader = getReader(file);
  }

  //-------------------------------------------------------------------------
  /** Try and figure out if the file blob is binary or ASCII format. */
  private ITriReader getReader(File file) throws IOException
  {
    ITriReader reader = null;
    try {
      // ASCII is tried first because its check is strict: the first token must be "solid", and the
      // title must end at "facet" or "endsolid". The binary check only needs 80 header bytes, so a
      // binary file whose header happens to start with "solid" fails the ASCII check and falls
      // through to here.
      reader = new AsciiTriReader(file, d_options);
      return reader;
    }
    catch (InvalidSTLReaderException e) {
      // ignore
    }
    try {
      reader = new BinaryTriReader(file, d_options);
      return reader;
    }
    catch (InvalidSTLReaderException e) {
      // ignore
    }
    // Reached only when the ASCII check rejects the file and the binary reader's first read
    // returns fewer than 80 bytes. Plain IOExceptions from either reader are not caught and
    // propagate directly.
    String msg =
        String.format(Intl.intl("Could not determine if STL file was binary or ASCII format."));
    throw new IOException(msg);
  }

  //-------------------------------------------------------------------------

  public Type getType()
  { return (d_reader instanceof AsciiTriReader) ? Type.ASCII : Type.BINARY; }

  //-------------------------------------------------------------------------

  public void read() throws IOException
  {
    // Binary files report the count from their header, while ASCII reports -1. The cap stops a
    // huge header value from preallocating a giant list. For example, 3,000,000 gives an initial
    // capacity of 2,000,000, and the list still grows as needed.
    int sizeHint = d_reader.getSizeHint();
    if (sizeHint > MAX_TRI_ALLOC)
      sizeHint = MAX_TRI_ALLOC;
    d_tris = sizeHint > 0 ? new ArrayList<Triangle>(sizeHint)
                          : new ArrayList<Triangle>();
    // Each call consumes one triangle, even a rejected one. The loop ends only when the reader
    // returns null.
    while (readNextTri())
    {}
    d_reader.close();
  }

  //-------------------------------------------------------------------------

  private boolean readNextTri() throws IOException
  {
    Triangle tri = d_reader.readNext();
    if (tri == null)
      return false;
    // A rejected triangle is reported on standard error but does not stop the read, which is why
    // true is still returned.
    if (isValid(tri))
      d_tris.add(tri);
    else {
      System.err.printf("Found invalid triangle: [%s, %s, %s]%n", tri.p1,
                        tri.p2, tri.p3);
    }
    return true;
  }

  //-------------------------------------------------------------------------

  private static boolean isValid(Triangle trio)
  {
    // Point3d equality compares exact coordinates. Because welding can replace nearby vertices
    // with one shared instance, a triangle whose corners snap to the same key is rejected here as
    // well.
    return !trio.p1.equals(trio.p2) && !trio.p1.equals(trio.p3)
           && !trio.p2.equals(trio.p3);
  }

  //-------------------------------------------------------------------------

  public String getName()
  { return d_reader.getName(); }

  //-------------------------------------------------------------------------

  public List<? extends IGeom> getGeometry()
  {
    // Each connected group becomes a separate Mesh, so one STL file can yield several geometries.
    List<List<Triangle>> groups = separateTris(d_tris);
    List<IGeom> geoms = new ArrayList<IGeom>(groups.size());
    for (List<Triangle> tris : groups)
      geoms.add(toMesh(tris));
    return geoms;
  }

  //-------------------------------------------------------------------------

  private static List<List<Triangle>> separateTris(List<Triangle> tris)
  {
    // Maps each vertex coordinate to every triangle that touches it. Lookups use Point3d value
    // equality, so triangles whose corners have equal coordinates become neighbours even when
    // welding is off.
    Map<Point3d, List<Triangle>> ptToTris = new HashMap<Point3d, List<Triangle>>();
    for (Triangle tri : tris)
      for (int i = 0; i < 3; ++i) {
        Point3d pt = tri.getPoint(0, i);
        List<Triangle> facetsAtPt = ptToTris.get(pt);
        if (facetsAtPt == null) {
          facetsAtPt = new ArrayList<Triangle>(2);
          ptToTris.put(pt, facetsAtPt);
        }
        facetsAtPt.add(tri);
      }

    List<List<Triangle>> result = new ArrayList<List<Triangle>>();
    // Holds the triangles not yet placed in a group. Each pass seeds from the first remaining
    // triangle, and getConnectedTris removes that seed's whole component, so the loop ends once
    // every triangle is in exactly one group.
    Set<Triangle> workSetTris = new LinkedIdentityHashSet<Triangle>(tris);
    while (!workSetTris.isEmpty()) {
      Triangle seed = workSetTris.iterator().next();
      List<Triangle> bodyTris = getConnectedTris(seed, ptToTris, workSetTris);
      assert !bodyTris.isEmpty();
      result.add(bodyTris);
    }
    return result;
  }

  //-------------------------------------------------------------------------

  private static List<Triangle> getConnectedTris(
      Triangle seed, Map<Point3d, List<Triangle>> ptToTris,
      Set<Triangle> allTris)
  {
    // Depth-first flood fill that uses the deque as a stack. Triangles join through a single
    // shared corner, not only through a shared edge, so two triangles touching at one point end up
    // in the same group.
    List<Triangle> result = new ArrayList<Triangle>();
    Deque<Triangle> deque = new ArrayDeque<Triangle>();
    deque.push(seed);
    // Removing a triangle from allTris at the moment it is pushed, rather than when it is popped,
    // guarantees that it is pushed at most once.
    allTris.remove(seed);
    while (!deque.isEmpty()) {
      Triangle tri = deque.pop();
      result.add(tri);
      for (int pt = 0; pt < 3; ++pt) {
        // Never null here, because every corner of every triangle in the list was indexed in
        // separateTris.
        List<Triangle> tmp = ptToTris.get(tri.getPoint(0, pt));
        // Queue each not yet visited triangle sharing this point.
        for (Triangle connTri : tmp) {
          if (connTri != tri && allTris.remove(connTri)) {
            deque.push(connTri);
          }
        }
      }
    }
    return result;
  }

  //-------------------------------------------------------------------------

  private static Mesh toMesh(List<Triangle> tris)
  {
    // Index order is first-seen order. For triangles (A,B,C) and (B,D,C), the points come out as
    // [A,B,C,D] and the indices as [0,1,2,1,3,2].
    Map<Point3d, Integer> pointMap = new LinkedHashMap<Point3d, Integer>();
    int[] indices = new int[tris.size() * 3];
    int p = 0;
    for (int i = 0; i < tris.size(); ++i) {
      Triangle t = tris.get(i);
      indices[p++] = indexOf(t.p1, pointMap);
      indices[p++] = indexOf(t.p2, pointMap);
      indices[p++] = indexOf(t.p3, pointMap);
    }
    // Key-set order matches the index values, because each new point is numbered with the map size
    // at insertion, which is also its position in this linked map.
    Point3d[] pts = pointMap.keySet().toArray(new Point3d[pointMap.size()]);
    return new Mesh(pts, indices, (byte)2, 0);
  }

  //-------------------------------------------------------------------------

  private static int indexOf(Point3d pt, Map<Point3d, Integer> map)
  {
    Integer idx = map.get(pt);
    if (idx == null) {
      idx = map.size();
      map.put(pt, idx);
    }
    return idx;
  }

  //-------------------------------------------------------------------------

  private interface ITriReader
  {
    /** @return Size hint for number of triangles or -1 if unknown. */
    int getSizeHint();

    /** @return the next triangle or <code>null</code> if end-of-stream has
     * been reached. */
    Triangle readNext() throws IOException;

    String getName();

    /** Close the file stream. */
    void close() throws IOException;
  }

  //-------------------------------------------------------------------------

  private static abstract class ATriReader implements ITriReader
  {
    private final Options d_options;
    /**
     * Maps each rounded key to the first vertex seen for it. Null when welding is off.
     */
    private final Map<Point3d, Point3d> d_pointMap;

    public ATriReader(Options options)
    {
      d_options = options;
      d_pointMap = d_options.weldTol > 0 ? new HashMap<Point3d, Point3d>()
                                         : null;
    }

    /**
     * The transform is applied in place before welding, so weldTol is measured in transformed
     * coordinates. A later vertex with the same key is replaced by the stored instance even though
     * its own coordinates differ slightly.
     */
    protected Point3d finalize(Point3d smalPt)
    {
      if (d_options.lwXform != null)
        d_options.lwXform.transform(smalPt);
      if (d_pointMap != null) {
        Point3d key = Util3D.round(smalPt, d_options.weldTol);
        Point3d alias = d_pointMap.get(key);
        if (alias == null) {
          d_pointMap.put(key, smalPt);
        }
        else {
          smalPt = alias;
        }
      }
      return smalPt;
    }
  }

  //=========================================================================

  private static class BinaryTriReader extends ATriReader
  {
    /**
     * The 80-byte header is read and then ignored; the triangle count follows it.
     */
    private static final int HEADER_LEN = 80;

    private final byte[] d_header;
    private final DataInput d_is;
    private final int d_numTris;
    private int d_currTri;
    /** Scratch space for batch I/O. */
    private float[] d_buffer;

    public BinaryTriReader(File file, Options opts)
        throws IOException, InvalidSTLReaderException
    {
      super(opts);
      InputStream is =
          new BufferedInputStream(new FileInputStream(file));
      try {
        d_header = new byte[HEADER_LEN];
        // The header is taken from a single read call. A short result is treated as "not a binary
        // STL", and the stream is closed first.
        int n = is.read(d_header);
        if (n < HEADER_LEN) {
          // Close current file descriptor.
          is.close();
          throw new InvalidSTLReaderException();
        }
        // The triangle count and every field after it are read through this DataInput.
        d_is = IOUtil.constructNativeDataInput(is);
        d_numTris = d_is.readInt();
        d_currTri = 0;
        d_buffer = new float[3];
      }
      catch (IOException e) {
        is.close();
        throw e;
      }
    }

    //-----------------------------------------------------------------------

    @Override
    public void close() throws IOException
    {
      if (d_is instanceof Closeable)
        ((Closeable)d_is).close();
    }

    //-----------------------------------------------------------------------

    @Override
    public String getName()
    { return ""; }

    //-----------------------------------------------------------------------

    @Override
    public int getSizeHint()
    { return d_numTris; }

    //-----------------------------------------------------------------------
    /** @return the next triangle or <code>null</code> if end-of-stream has
     * been reached. */
    @Override
    public Triangle readNext() throws IOException
    {
      // Stops after the header's triangle count, so any trailing bytes are ignored. A file shorter
      // than the count makes the DataInput reads throw EOFException.
      if (d_currTri >= d_numTris)
        return null;
      ++d_currTri;

      // Read in face normal.
      readREAL32(d_buffer);
      Point3d p0 = readPoint();
      Point3d p1 = readPoint();
      Point3d p2 = readPoint();

      // Ignore the trailing padding.
      d_is.readShort();
      return new Triangle(p0, p1, p2);
    }

    //-----------------------------------------------------------------------

    private void readREAL32(float[] buffer) throws IOException
    {
      buffer[0] = d_is.readFloat();
      buffer[1] = d_is.readFloat();
      buffer[2] = d_is.readFloat();
    }

    //-----------------------------------------------------------------------

    private Point3d readPoint() throws IOException
    {
      readREAL32(d_buffer);
      // The floats are widened to double before the transform and welding are applied.
      return finalize(new Point3d(d_buffer[0], d_buffer[1], d_buffer[2]));
    }
  }

  //=========================================================================

  private static class AsciiTriReader extends ATriReader
  {
    private static final String SOLID = "solid";
    private static final String FACET = "facet";
    private static final String NORMAL = "normal";
    private static final String OUTER = "outer";
    private static final String LOOP = "loop";
    private static final String VERTEX = "vertex";
    private static final String ENDLOOP = "endloop";
    private static final String ENDFACET = "endfacet";
    private static final String ENDSOLID = "endsolid";

    private final String d_name;
    /**
     * One-token lookahead. After construction it holds the first token following the title, either
     * "facet" or "endsolid". Each readNext() leaves it on the token that follows "endfacet".
     */
    private String d_nextKeyword;
    private final StringBuilder d_tempStringBuilder = new StringBuilder();
    private final BufferedReader d_reader;
    private int d_lineCount;
    /** The line of the last token read (0 the first), told in errors. */
    private int d_tokenLine;

    public AsciiTriReader(File file, Options opts)
        throws IOException, InvalidSTLReaderException
    {
      super(opts);
      d_reader = new BufferedReader(new FileReader(file));
      d_lineCount = 0;
      try {
        // The check is case-sensitive and needs "solid" as the very first token.
        String keyword = readNextToken();
        if (!keyword.equals(SOLID))
          throw new InvalidSTLReaderException();
        d_name = readTitle();
        if (!d_nextKeyword.equals(FACET) && !d_nextKeyword.equals(ENDSOLID))
          throw new InvalidSTLReaderException();
      }
      catch (IOException e) {
        d_reader.close();
        throw e;
      }
      catch (InvalidSTLReaderException e) {
        d_reader.close();
        throw e;
      }
    }

    //-----------------------------------------------------------------------

    @Override
    public void close() throws IOException
    {
      if (d_reader != null)
        d_reader.close();
    }

    //-----------------------------------------------------------------------

    @Override
    public String getName()
    { return d_name; }

    //-----------------------------------------------------------------------

    @Override
    public int getSizeHint()
    { return -1; }

    //-----------------------------------------------------------------------
    /** @return the next triangle or <code>null</code> if end-of-stream has
     * been reached. */
    @Override
    public Triangle readNext() throws IOException
    {
      // Tokens after "endsolid" are never read. If the file ends without "endsolid", the lookahead
      // is the empty string and the checkKeyword call below fails with an error naming the line.
      if (d_nextKeyword.equals(ENDSOLID))
        return null;

      checkKeyword(d_nextKeyword, FACET);
      readNextKeyword(NORMAL);
      readNormal();
      readNextKeywords(OUTER, LOOP);
      Point3d p0 = readPoint();
      Point3d p1 = readPoint();
      Point3d p2 = readPoint();
      readNextKeyword(ENDLOOP);
      readNextKeyword(ENDFACET);

      // Get the next facet token.
      d_nextKeyword = readNextToken();

      return new Triangle(p0, p1, p2);
    }

    //-----------------------------------------------------------------------

    private void readNormal() throws IOException
    {
      // The three normal components are parsed, so malformed numbers still raise an error, but
      // their values are discarded.
      readDouble();
      readDouble();
      readDouble();
    }

    //-----------------------------------------------------------------------

    private Point3d readPoint() throws IOException
    {
      readNextKeyword(VERTEX);
      // Java evaluates arguments left to right, so the three parsed numbers become x, y and z in
      // file order.
      return finalize(new Point3d(readDouble(), readDouble(), readDouble()));
    }

    //-----------------------------------------------------------------------

    private double readDouble() throws IOException
    {
      String token = readNextToken();
      try {
        return Double.parseDouble(token);
      }
      catch (NumberFormatException e) {
        // Wraps the parse failure so that the message reports the line where the bad token
        // started.
        throw exc(e.getLocalizedMessage());
      }
    }

    //-----------------------------------------------------------------------

    private void readNextKeywords(String... keywords) throws IOException
    {
      for (String keyword : keywords)
        readNextKeyword(keyword);
    }

    //-----------------------------------------------------------------------

    private void readNextKeyword(String keyword) throws IOException
    {
      String token = readNextToken();
      checkKeyword(token, keyword);
    }

    //-----------------------------------------------------------------------

    private void checkKeyword(String token, String expected)
        throws IOException
    {
      if (!token.equals(expected))
        throw exc(String.format(Intl.intl("Unexpected keyword, \"%1$s\".  Expected \"%2$s\"."),
                                       token, expected));
    }

    //-----------------------------------------------------------------------

    private IOException exc(String msg)
    {
      return new IOException(
          String.format(Intl.intl("Error on line %d: %s"), d_tokenLine + 1, msg));
    }

    //-----------------------------------------------------------------------
    /** Reads next non-whitespace token from the input stream.  Performs no
     * error checking. Returns an empty string if the end of the input is
     * reached. */
    private String readNextToken() throws IOException
    {
      d_tempStringBuilder.setLength(0);
      int nextChar;
      while ((nextChar = d_reader.read()) != -1) {
        char ch = (char)nextChar;
        // Only these four characters separate tokens; any other character becomes part of a token.
        if (ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r') {
          // Newlines are counted even when they end a token, because that character is consumed
          // here and would otherwise be lost from the count.
          if (ch == '\n')
            ++d_lineCount;
          if (d_tempStringBuilder.length() > 0)
            break;
        }
        else {
          // Records the line of a token's first character, which is the line that error messages
          // report.
          if (d_tempStringBuilder.length() == 0)
            d_tokenLine = d_lineCount;
          d_tempStringBuilder.append(ch);
        }
      }
      // Return the value in the buffer, if there is one, or return the empty
      // string if no characters were added before EOF.
      return d_tempStringBuilder.toString();
    }

    //-----------------------------------------------------------------------

    private String readTitle() throws IOException
    {
      // Each title word is added with a space in front. For example, "solid part A" gives the name
      // " part A", with a leading space and runs of whitespace collapsed to one.
      String name = "";
      // Read after "solid" keyword, which may come with a name string.
      d_nextKeyword = readNextToken();
      // An empty token means end of input and stops the loop, after which the constructor rejects
      // the file. A title word that is exactly "facet" or "endsolid" also ends the title early.
      while (!d_nextKeyword.equals(FACET) && !d_nextKeyword.equals(ENDSOLID)
             && !d_nextKeyword.isEmpty())
      {
        name += " " + d_nextKeyword;
        d_nextKeyword = readNextToken();
      }
      return name;
    }

  }

  //=========================================================================

  private static class InvalidSTLReaderException extends Exception
  {
    private static final long serialVersionUID = 4242355089218497348L;
  }

  //-------------------------------------------------------------------------

}
//---------------------------------------------------------------------------
