/*
 * Holds release constants: the revision string, the license version passed to the license manager,
 * the FDS design version and the display names.
 */
package eltabex;

public class Version {
	public static final String REVISION = "2018.1.0329";
	public static final String LM_VERSION = "2018.03";
    public static final FDSVersion FDS_DESIGN = FDSVersion.V6_6_0;

    public static final String APP_NAME = "EltaBex";
    public static final String FULL_APP_NAME = APP_NAME + " - Version " + REVISION;
}
