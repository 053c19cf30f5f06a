package com.meltatra.portalserver.gateway.econnection;

/**
 * BrowserType -- Derives the type of browser (Netscape, Internet Explorer) with
 * version
 *  
 */

public class BrowserType 
{
	private boolean netscapeBrowser = false;
	private boolean appleBrowser = false; // MRJ
	private boolean msieBrowser = false;
	private boolean privDenied;
	private int version = 1; // JVM version
    	private String	browserName;
    


	/**
	 * Classifies the running JVM from system properties. The results are read through the getters.
	 */
	public BrowserType() 
	{
		// First check the version of the JVM
		if (!System.getProperty("java.version").startsWith("1.")) 
		{
			version = 2;
		}
		else if (System.getProperty("java.version").charAt(2) > '2') 
		{
			version = 2;
		}

		// If JVM >= v2, then we're done--no further tests need to be run.
		if (version == 1) { 
			// If java.vendor property exists, check its upper-case
		       	// prefix against the known vendors.
	
			if (System.getProperty("java.vendor") != null) {
				String vendor = (System.getProperty("java.vendor"))
						.toUpperCase();

				if (vendor.startsWith("APPLE")) {
					appleBrowser = true;
				} else if (vendor.startsWith("MICROSOFT")) {
					msieBrowser = true;
				} else if (vendor.startsWith("NETSCAPE")) {
					netscapeBrowser = true;
				} else {
					// Unknown vendor. Use
					// exception-based detection.
					
					deriveThroughClasses();

				}

			} else { 
				// No vendor property: attempt to enable a Netscape
				// privilege. If it succeeds, we are running in Netscape.
				// If we get ClassFormatError, then we are in Netscape, but
				// can't enable priv

				deriveThroughClasses();
			   
			}
		}

		// Version 2 takes precedence over the vendor flags when choosing the name.
		if (version == 2) {
			browserName = new String("Java 2");
		} else if (appleBrowser) {
			browserName = new String("MRJ");
		} else if (netscapeBrowser) {
			browserName = new String("Netscape");
		} else if (msieBrowser) {
			browserName = new String("IE");
		} else {
			browserName = new String("Unknown");
		}
		
	}

	/**
	 * Sets flags according to which error the privilege call throws. NoClassDefFoundError or
	 * ClassNotFoundException means the class is absent.
	 */
	private void deriveThroughClasses() 
	{
		try {
			netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
			netscapeBrowser = true;	
		} catch (NoClassDefFoundError ncdfe) { 
			msieBrowser = true;
		} catch (ClassFormatError cfe) { 
			// Netscape is running, but we can't use
			// privileges
			netscapeBrowser = true;
			privDenied = true;
		} catch (Exception e) {
			// Any other exception leaves all vendor flags false, so the name becomes "Unknown".
			if (e instanceof ClassNotFoundException) {
				msieBrowser = true;
			} else {
				System.err.println("BrowserType exception no privileges:" + e);
				e.printStackTrace();
				// We are running something, so we can't use priv
				privDenied = true;
			}

		}
	}

	public boolean getAppleBrowser() 
	{
	    return appleBrowser;
	}

	public String getBrowserName() 
	{
	    return browserName;
	}

	public int getJvmVersion() 
	{
	    return version;
	}

	public boolean getMSIEBrowser() 
	{
	    return msieBrowser;
	}

	public boolean getNetscapeBrowser() 
	{
	    return netscapeBrowser;
	}

	public boolean getPrivEnabled() 
	{
	    return privDenied;
	}
}
