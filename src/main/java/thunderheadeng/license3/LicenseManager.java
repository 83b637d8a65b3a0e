/*
 * Wraps the RLM license library for one product. startLM opens an RlmHandle and checks out the
 * product license. For a floating license, which has an empty host id, it also starts a daemon
 * timer that checks server health every minute. Other methods read the checked-out license to
 * report authorization, roaming, queue state and expiry, build a text description, and check out
 * option licenses the first time each one is asked for, caching them in d_options. d_rlm and
 * d_product are shared state set by startLM. closeLM cancels the timer, checks in every license
 * and closes the handle. startLM, closeLM, checkin and the timer's health check are synchronized
 * on the instance.
 */
package thunderheadeng.license3;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import eltabex.Intl;

import thunderheadeng.gui.Application;
import thunderheadeng.util.TeciProps;

public class LicenseManager
{
    private final String d_productName;
    /**
     * Passed to RlmHandle as its third argument.
     */
    private final String d_license;
    /**
     * The version requested for the product checkout and for every option checkout.
     */
    private final String d_lmVersion;

    /**
     * Null until startLM creates the handle, and null again after closeLM.
     */
    private RlmHandle d_rlm = null;

    /**
     * The main product checkout. It is set by startLM and by the health check's re-checkout, and
     * cleared by checkin.
     */
    private RlmLicense d_product = null;
    /**
     * Maps each option name to its checkout. If an entry's status check fails, the entry stays in
     * the map, so a later call for the same key skips the checkout and goes straight to goodOnce.
     */
    private Map<String, RlmLicense> d_options = new HashMap<String, RlmLicense>();

    /**
     * Passed to RlmHandle as its second argument and never changed here.
     */
    private String d_licLoc = ".";

    /**
     * Message from the last failed startLM step or failed re-checkout. getDescription returns it
     * while the handle or product is missing.
     */
    private String d_lastError = "";

    private java.util.Timer d_timer;
    /**
     * Counts consecutive unhealthy checks. Any healthy check resets it to 0, and three in a row
     * force a re-checkout.
     */
    private int d_strikes = 0;

    public class NoAvailableProductsException extends Exception
    {
        private static final long serialVersionUID = 1205309955521637375L;
    }

    public LicenseManager(String prod, String lic, String version)
    {
        d_productName = prod;
        d_lmVersion = version;
        d_license = lic;
    }

    /**
     * @param options names of extra options; each is checked out when
     *            {@link #isOptionAvailable(String)} first asks for it
     */
    public LicenseManager(String prod, String lic, String version, List<String> options)
    {
        this(prod, lic, version);
    }

    public RlmLicense getProductLicense()
    {
        return d_product;
    }

    public synchronized boolean startLM(String license)
    {
        // A null license string is handed to RlmHandle as an empty string.
        if (license == null)
            license = "";

        try
        {
            System.out.println("*** Using " + license);
            d_rlm = new RlmHandle(license, d_licLoc, d_license);
        }
        catch (RlmException e)
        {
            System.out.println("RLM Handle Exception...");
            System.out.println(e.getMessage());
            d_lastError = e.getMessage();
            return false;
        }
        catch ( UnsatisfiedLinkError ule )
        {
            System.out.println("RLM Handle Exception...");
            System.out.println(ule.getMessage());
            d_lastError = ule.getMessage();
            return false;
        }

        try
        {
            // If this checkout fails, startLM returns false before any version check, usage report
            // or timer setup.
            d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
        }
        catch (RlmException e)
        {
            System.out.println("RLM License Exception...");
            System.out.println(e.getMessage());
            d_lastError = e.getMessage();
            return false;
        }

        // Look up the available product so its license count can be checked below.
        RlmAvailableProduct ap;
        try
        {
            ap = getProduct();
        }
        catch (NoAvailableProductsException e)
        {
            // A missing available product is not fatal here; ap stays null and the count test
            // below is skipped.
            ap = null;
        }
        
        // Both version strings must parse as doubles, or NumberFormatException leaves startLM. For
        // example, a license version of "12" against a requested "6" differs by 6, which is more
        // than 5, so prevlic becomes true.
        double nMajorVerLicense = Double.parseDouble(d_product.getVersion());
        double nMajorVerRLM = Double.parseDouble(d_lmVersion);

        // Report a run with a suspicious floating license.
        boolean unlicensed = d_product.getHostID().equals("") && (d_product.getHostID().equalsIgnoreCase("ANY") || d_product.getShare() != 3 || (ap != null && ap.getCount() == 0));
        // Report a license whose version is more than 5 ahead of the requested version.
        boolean prevlic = nMajorVerLicense - nMajorVerRLM > 5.0;
        // Report licenses whose issuer contains "lz0".
        boolean roadshowlic = d_product.getIssuer().toLowerCase().contains("lz0");
        
        // Reports are sent only when an Application exists. The first report is tagged "firstrun"
        // and sets the runlog preference, so every later report is tagged "run".
        if ((unlicensed || prevlic || roadshowlic) && Application.getApp() != null)
        {
            TeciProps props = Application.getApp().getPrefs();
            if ( !props.getBoolean("runlog", false))
            {
                reportAbuse(d_productName, d_lmVersion, "firstrun");
                props.set("runlog", true);
            }
            else
                reportAbuse(d_productName, d_lmVersion, "run");
        }

        // An empty host id marks a floating license; getDescription uses the same test to choose
        // its "Floating" label.
        if (d_product.getHostID().equals(""))
        {
            // floating license: poll the license server every minute
            System.out.println("Starting timer");
            d_strikes = 0;
            // The timer is a daemon thread (true), so it does not keep the JVM alive. The first
            // check runs after 60000 ms and then every 60000 ms.
            d_timer = new java.util.Timer(true);
            d_timer.schedule(new java.util.TimerTask() {
                public void run() { checkServerStatus(); }
                }, 60000, 60000);
        }

        return true;
    }

    /**
     * Runs on the timer thread.
     */
    private synchronized void checkServerStatus()
    {
        // Check Server
        int status = -1;
        // If d_product is null, or getAttrHealth throws, status stays -1 and counts as a strike.
        if (d_product != null)
        {
            try
            {
                status = d_product.getAttrHealth();
            }
            catch (RlmException e)
            {
                System.out.println("RLM License Exception...");
                System.out.println(e.getMessage());
            }
        }
        // 0 is healthy, -25 is treated as healthy as well
        if ( status == 0
          || status == -25 )
        {
            System.out.println("License Server OK");
            d_strikes = 0;
        }
        else
        {
            System.out.println("License Server Down -- status: " + status);
            d_strikes++;
        }
        // For example, three unhealthy checks in a row bring d_strikes to 3. All licenses are then
        // checked in and the product is checked out again. d_strikes is not reset here, so each
        // further unhealthy tick repeats this until a healthy check sets it back to 0. Options are
        // dropped and are checked out again by isOptionAvailable on request.
        if (d_strikes >= 3)
        {
            checkin();
            try
            {
                d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
            }
            catch (RlmException e)
            {
                System.out.println("RLM License Exception...");
                System.out.println(e.getMessage());
                d_lastError = e.getMessage();
                // If the re-checkout fails, the user is told and the program ends, through
                // Application.quit when an application exists and System.exit(0) otherwise.
                JOptionPane.showMessageDialog(null, 
                        Intl.intl("Lost floating license -- closing program."),
                        String.format(Intl.intl("%s (Unlicensed)"), d_productName), 
                        JOptionPane.ERROR_MESSAGE);
                System.out.println("Licensing failure. Shutting down.");
                if (Application.getApp() != null)
                    Application.getApp().quit(false);
                else
                    System.exit(0);
            }
        }
    }

    /**
     * The caller does not wait for the request. It runs on its own thread, reading the response
     * code makes the connection send the request, and any exception is printed rather than
     * rethrown.
     */
    private static void reportAbuse(final String prod, final String vers, final String event)
    {
        (new Thread(new Runnable() {
            public void run()
            {
                try
                {
                    String urlName = "http://www.vendor.example/runlog.php?prod=" +
                        prod + "&vers=" + vers + "&event=" + event;
                    URL url = new URL(urlName);
                    ((HttpURLConnection)url.openConnection()).getResponseCode();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    /**
     * Needs the handle, so it only works after startLM has created d_rlm.
     */
    public String getHostID()
    {
        // Numeric host id
        return d_rlm.getHostID(1).trim();
    }

    public String getHostIDs()
    {
        if (d_rlm == null)
            return Intl.intl("unavailable");

        // Gather the ethernet addresses into one space-separated string.
        String[] addrs = d_rlm.getAllHostIDs(3);
        String sAddrs = "";
        for (int i = 0; i < addrs.length; i++)
        {
            if (i > 0)
                sAddrs += " ";
            sAddrs += addrs[i].trim();
        }

        return "hostid=" + d_rlm.getHostID(1).trim() + "\nether=" +
            sAddrs+ "\n" + d_rlm.getHostID(6).trim();
    }

    public String getEth0(String def)
    {
        // Returns the first address untrimmed, or def when the list is null or empty. Like
        // getHostID, it needs d_rlm to be set.
        String[] addrs = d_rlm.getAllHostIDs(3);
        String ret;
        if (addrs != null && 0 < addrs.length)
            ret = addrs[0];
        else
            ret = def;
        return ret;
    }

    public String getLicenseLocation()
    {
        return d_product == null ? "" : d_product.getLFPath();
    }

    public boolean isAuthorized()
    {
        return d_product != null && d_product.goodOnce();
    }

    public boolean isRoaming()
    {
        return d_product != null && d_product.isRoaming();
    }
    
    public boolean inQueue()
    {
        if (d_product != null)
        {
            try
            {
                // -25: waiting in the license queue
                if (d_product.status() == -25)
                    return true;
            }
            catch (RlmException e)
            {
                System.out.println("RLM License Exception...");
                System.out.println(e.getMessage());
            }
        }

        return false;
    }

    public int getDaysRemaining()
    {
        // 0 is returned both when there is no license and when the license does not expire;
        // getDescription shows 0 as "Unlimited".
        return d_product == null ? 0 : d_product.daysToExpiration();
    }

    private RlmAvailableProduct getProduct() throws NoAvailableProductsException
    {
        // Only the first available product is used. A null vector raises
        // NoAvailableProductsException, while an empty one makes get(0) throw
        // IndexOutOfBoundsException.
        @SuppressWarnings("unchecked") Vector<RlmAvailableProduct> ap = d_rlm.getAvailableProducts(d_productName, d_lmVersion);
        if (ap == null)
            throw new NoAvailableProductsException();
        return ap.get(0);
    }

    public String getDescription()
    {
        String desc = Intl.intl("unknown error");
        // Until startLM has both a handle and a product, the description is the last recorded
        // error, which may be empty.
        if (d_rlm == null || d_product == null)
            return d_lastError;

        // If the product is neither authorized nor queued, the "unknown error" text is returned.
        if (isAuthorized() || inQueue())
        {
            try
            {
                RlmAvailableProduct ap = getProduct();

                desc = "";
                int usageSpecifier = ap.getCount();

                System.out.println("Host ID: " + d_product.getHostID());
                
                String sLicType = d_product.getHostID().equals("") ? Intl.intl("Floating") : Intl.intl("Node-Locked");
                String sMaxAllowed = "";
                // Roaming is checked first, then a count of 0 means unlimited. Otherwise, 2 seats
                // in use out of a count of 5 gives "Usage: Floating, 2 of 5".
                if (d_product.isRoaming())
                    sMaxAllowed = Intl.intl("Roaming");
                else if (usageSpecifier == 0)
                    sMaxAllowed = Intl.intl("Unlimited");
                else
                    sMaxAllowed = String.format(Intl.intl("%1$d of %2$d"), ap.getCurrentInUse(), usageSpecifier);
                
                desc += String.format(Intl.intl("Usage: %1$s, %2$s\n"), sLicType, sMaxAllowed);

                int days = d_product.daysToExpiration();
                String sDays = (days == 0) ? Intl.intl("Unlimited") : Integer.toString(days);

                desc += String.format(Intl.intl("Days Remaining: %s\n"), sDays);
                desc += getAdditionalDesc();
                System.out.println("ROAM: " + d_product.isRoaming());               
            }
            catch (NoAvailableProductsException e)
            {
                desc = Intl.intl("Unable to communicate with license server.");
            }
        }

        return desc;
    }

    /**
     * Subclasses override this to add lines to getDescription; here it adds nothing.
     */
    protected String getAdditionalDesc()
    {
        return "";
    }

    public String getLastError() 
    { 
        return d_lastError; 
    }

    /**
     * Checks in the product and every option, then leaves d_product null and the map empty; a
     * second call finds nothing to check in.
     */
    private synchronized void checkin()
    {
        if (d_product != null)
        {
            d_product.checkin();
            d_product = null;
        }
        for (RlmLicense option : d_options.values())
        {
            option.checkin();
        }
        d_options.clear();
    }

    public synchronized void closeLM()
    {
        // The timer is cancelled before checkin, so no later health check can check the product
        // out again.
        if (d_timer != null)
            d_timer.cancel();
        checkin();
        if (d_rlm != null)
        {
            d_rlm.close();
            d_rlm = null;
        }
    }

    /**
     * Returns whether an extra option is authorized or not.
     * @param key Key for the extra option.
     * @return Authorization status.
     */
    public boolean isOptionAvailable(String key)
    {
        // Options are only checked out while the main product is authorized.
        if (d_rlm == null || !isAuthorized())
            return false;

        if (d_options.get(key) == null)
        {
            try
            {
                // The option key is used as the RLM product name, with the main product's version
                // and a count of 1.
                d_options.put(key, new RlmLicense(d_rlm, key, d_lmVersion, 1));
                if (d_options.get(key).status() != 0)
                    return false;
            }
            catch (RlmException e)
            {
                System.out.println("RLM License Exception...");
                System.out.println(e.getMessage());
                return false;
            }
        }

        return d_options.get(key).goodOnce();
    }
}
