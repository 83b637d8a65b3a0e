package eltabex.io;

import java.io.Serializable;
import java.util.Collection;

import eltabex.domain.IPyroObject;

//---------------------------------------------------------------------------
/**
 * Container class for objects being read in from disk.
 */
public class PyroDataContainer implements Serializable
{
  //-------------------------------------------------------------------------
  // Properties

  private final Collection<? extends IPyroObject> d_objects;
  private final String d_unprocessed;
  private final int d_serialVersion;

  //-------------------------------------------------------------------------

  static final long serialVersionUID = 1L;

  //-------------------------------------------------------------------------
  /**
   * Simple constructor when all objects read were successfully converted.
   */
  public PyroDataContainer(Collection<? extends IPyroObject> objects)
  {
    // Same as passing an empty unprocessed string with the current version.
    this(objects, "");
  }

  //-------------------------------------------------------------------------
  /**
   * Full constructor.  Assumes data is the current version.
   * unprocessed:  Unsuccessfully processed objects.
   */
  public PyroDataContainer(Collection<? extends IPyroObject> objects,
                           String unprocessed)
  {
    // This version number must equal the one tested in isCurrentVersion, or containers built with
    // these constructors would report themselves as old.
    this(objects, unprocessed, 116);
  }

  //-------------------------------------------------------------------------
  /**
   * Full constructor for loading old versions.
   *
   * For the current version, use the simplified constructors that will
   * automatically assume that version is being used.
   */
  public PyroDataContainer(Collection<? extends IPyroObject> objects,
                           String unprocessed, int serialVersion)
  {
    d_objects = objects;
    d_unprocessed = unprocessed;
    // The version is serialized with the container, so one read from an old file keeps its old
    // number. The objects collection is stored as passed, without a copy here.
    d_serialVersion = serialVersion;
  }

  //-------------------------------------------------------------------------

  public Collection<? extends IPyroObject> getObjects()
  { return d_objects; }

  //-------------------------------------------------------------------------

  public String getUnprocessedRecords()
  { return d_unprocessed; }

  //-------------------------------------------------------------------------
  /**
   * Return true if this is the current version of the container class.
   * If not, then certain data may need to be initialized.
   * Caller should initialize data only if this returns false.
   */
  public boolean isCurrentVersion()
  { return d_serialVersion == 116; }

}
//---------------------------------------------------------------------------
