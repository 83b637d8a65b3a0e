/*
 * Extends ObjectOutputStream so that each stream it opens starts, right after the standard
 * serialization header written by the superclass constructor, with a format code, an int chunk
 * code and a version string. It also carries an in-memory property set, and its four property
 * methods simply delegate to it.
 */
package eltabex.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

//---------------------------------------------------------------------------
/**
 * Specialization of ObjectOutputStream that writes file format codes.
 */
public class EltaBexObjectOutputStream
    extends ObjectOutputStream implements IPropertySet
{

  /**
   * Properties exist only in memory for the life of the stream; nothing in this class writes them
   * to the output.
   */
  private final PropertySet d_props = new PropertySet();

  //-------------------------------------------------------------------------

  public EltaBexObjectOutputStream(OutputStream out) throws IOException
  {
    super(out);
    int chunkCode;

    // Format code;
    write(EltaBexObjectInputStream.FORMAT_CODE);

    // Write the version code.
    chunkCode = 16;
    // The int chunk code comes before the version string object, so a reader has to consume the
    // format code, this int and then the string, in that order, before any caller data.
    writeInt(chunkCode);
    writeObject("2018.1.0329");
  }

  //-------------------------------------------------------------------------

  public <T> boolean isDefined(Prop<T> key)
  { return d_props.isDefined(key); }

  //-------------------------------------------------------------------------

  @Override
  public <T> void set(Prop<T> key, T value)
  { d_props.set(key, value); }

  //-------------------------------------------------------------------------

  @Override
  public <T> void remove(Prop<T> key)
  { d_props.remove(key); }

  //-------------------------------------------------------------------------

  @Override
  public <T> T get(Prop<T> key)
  { return d_props.get(key); }

}
//---------------------------------------------------------------------------
