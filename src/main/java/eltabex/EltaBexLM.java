/*
 * Provides one shared license manager for the application. It is created on first request with the
 * product name, a built-in license string and Version.LM_VERSION.
 */
package eltabex;

import java.util.Collections;

import thunderheadeng.license3.LicenseManager;

public class EltaBexLM extends LicenseManager {

    private static EltaBexLM d_instance = null;

    public static String MPI_CLUSTER = "eltabex-mpi-cluster";

    private EltaBexLM() {
        super("EltaBex",
             "<LICENSE theng rlm_roam 1.0 permanent uncounted hostid=ANY sig=\"LICENSE_SIGNATURE_PLACEHOLDER\">",
             Version.LM_VERSION, Collections.EMPTY_LIST);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized EltaBexLM getInstance()  {
        if ( d_instance == null )  {
            d_instance = new EltaBexLM();
        }

        return d_instance;
    }

    public String getLicenseVersion() {
        return super.getProductLicense().getVersion();
    }
}
