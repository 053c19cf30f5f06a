/*
 * Works out which Java runtime hosts the code and turns that into a browser name, all once in the
 * constructor. A runtime counted as version 2 is named "Java 2" outright. Otherwise the
 * java.vendor prefix picks Apple, Microsoft or Netscape, and an unknown or missing vendor falls
 * back to requestPrivileges, which guesses from how the call to Netscape's PrivilegeManager fails.
 * The getters only return the stored results.
 */
import netscape.security.PrivilegeManager;

/**
 * Identify browser type
 */
public class BrowserType {
    private boolean isMicrosoft, isNetscape, isApple;
    private String browserName;
    private int javaVersion;
    private boolean privilegeDenied;

    public String getBrowserName() {
        return browserName;
    }

    public BrowserType() {
        isNetscape = false;
        isMicrosoft = false;
        isApple = false;

        // Starts at 1, so only "1.0" through "1.2" keep it; for example "1.2.2" has '2' at index
        // 2, which is not greater than '2'.
        javaVersion = 1;
        // The first check covers versions not of the form "1.x" (9, 17.0.2); the second treats
        // "1.3" and later as Java 2 by looking at the minor digit.
        if (!System.getProperty("java.version").startsWith("1."))
            javaVersion = 2;
        else if (System.getProperty("java.version").charAt(2) > '2')
            javaVersion = 2;

        if (javaVersion == 1)
            if (System.getProperty("java.vendor") != null) {
                String vendorString = System.getProperty("java.vendor").toUpperCase();
                if (vendorString.startsWith("APPLE")) {
                    isApple = true;
                } else if (vendorString.startsWith("MICROSOFT"))
                    isMicrosoft = true;
                else if (vendorString.startsWith("NETSCAPE"))
                    isNetscape = true;
                else
                    requestPrivileges();
            } else
                requestPrivileges();
        // The checks run in this order, so a version-2 runtime is named "Java 2" whatever flags
        // are set.
        if (javaVersion == 2)
            browserName = "Java 2";
        else if (isApple)
            browserName = "MRJ";
        else if (isNetscape)
            browserName = "Netscape";
        else if (isMicrosoft)
            browserName = "IE";
        else
            browserName = "Unknown";

    }

    public int getJavaVersion() {
        return javaVersion;
    }

    /**
     * Only reached on a version-1 runtime. The kind of failure picks the flag, and any Error other
     * than the two caught here passes out of the constructor.
     */
    private void requestPrivileges() {
        try {
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            isNetscape = true;
        } catch (NoClassDefFoundError e) { // IE user
            isMicrosoft = true;
        } catch (ClassFormatError e) // Netscape user
        {
            isNetscape = true;
            privilegeDenied = true;
        }
        catch (Exception e) {
            if (e instanceof ClassNotFoundException) // MS Java
                isMicrosoft = true;
            else {
                System.err.println("BrowserType exception no privileges:" + e);
                e.printStackTrace();
                privilegeDenied = true;
            }
        } // some other error
    }
}
