/*
 * Gateway entry point. The static block runs before main and sets up debugging, NSS, a login
 * session, profile properties, logging, locale and the thread pool, and it exits the JVM if NSS
 * setup fails. main then picks HTTP or reverse-proxy handling from the EProxyProtocol property,
 * registers a listener that restarts the gateway when the application session changes, and may
 * start a memory monitor thread. It finally hands control to EProxyConnection, whose constructor
 * runs the accept loop. The order matters because every later call reads the session and profile
 * that the static block created.
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.server.HTTPConnectionManager;
import com.meltatra.portalserver.gateway.server.ReverseProxy;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.GWNSSInit;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.Login2;
import com.meltatra.portalserver.gwutils.PropertiesFile;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.gwutils.SystemMonitorThread;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

public class EProxy implements EProxyConfigConstants,
	PlatformConfigConstants
{
    /**
     * Each '^' in the ips.gwstartcmd property becomes a space, so "x^start" yields "x start"; the
     * restart paths in EProxyConnection and GatewayListener launch this command.
     */
    public static String GWStartCMD = System.getProperty(
	"ips.gwstartcmd", "/etc/init.d/ipsgateway start").replace('^', ' ').trim();

    static {
	GWDebug.createDefault(RESOURCENAME);
	SessionID sess = null;

	String gwHostName = SystemProperties.get("ips.gateway.host");
	String pserverHostName = SystemProperties.get("ips.profile.host");
	String pserverPort = SystemProperties.get("ips.profile.port");
        String protocol = SystemProperties.get("ips.server.protocol");
	String name = (
	    new PropertiesFile("file:/etc/opt/SUNWips/.application")
        ).getString("name", "");

	// Exits with status 1 before any login is tried, so no session exists without NSS.
	if (GWNSSInit.initialize() == false) {
	    System.exit(1);
	}

	sess = Login2.login(
	    gwHostName, pserverHostName, pserverPort, protocol, name);

	// The login session feeds both the profile and the log manager; main and EProxyConnection
	// later reach it through PropertiesProfile.sess.
	PropertiesProfile.createDefault(RESOURCENAME, sess);

	if (GWLogManager.loggingEnabled) {
	    GWLogManager.createDefault(sess, RESOURCENAME);
	}

	GWLocale.createDefault();
	GWThreadPool.init();
    }

    public static void exit(int status) {
	System.exit(status);
    }

    public static void main(String args[]) {
	GWLogManager.write(
	    "EProxy", GWLocale.getPFString("StartEProxy"));

	String protoName = PropertiesProfile.getAppString("EProxyProtocol", "https");
	HTTPConnectionManager httpConnectionManager = null;

        // Any other value, including the default "https", leaves httpConnectionManager null, so
        // the later plain-HTTP fallback goes through RWGroupClear.
        if (protoName.equals("http")) {
	    httpConnectionManager = new HTTPConnectionManager();
	} else {
	    new ReverseProxy();
	    GWLogManager.write("RProxy" , GWLocale.getPFString("StartRProxy"));
	} 
        /* Restart the gateway when the application session changes */
        try {
            // Failures while registering the listener are swallowed, and the gateway then runs
            // without session-change restarts.
            PropertiesProfile.sess.addSessionListener(
                        new GatewayListener());
        } catch (Exception e) {
        }

        int serverPort = PropertiesProfile.getAppInt("EProxyPort",
	    EProxyConfigConstants.DEFAULT_PORT);

        String memOption = SystemProperties.get("ips.gateway.mem_management_option");

        if(memOption != null && memOption.trim().equalsIgnoreCase("true")) {
            /* Start the thread only if this server is a gateway using the HTTP proxy */
            boolean isGw = 
                 (PropertiesProfile.getAppBoolean("UseHTTPProxy", false))
                 && (PropertiesProfile.isGateway()) ? true:false;

            if ( isGw ) {
                long interval = 0;
                short threshold = 0;

                try {
                    String check_interval = 
                      SystemProperties.get("ips.gateway.mem_management_interval");
                    /**
                     *   Interval is specified in seconds,
                     *   so multiply by 1000
                     */
                    String check_percent = 
                      SystemProperties.get("ips.gateway.mem_threshold");    
                                         

                    // Converts seconds to milliseconds, so 30 becomes 30000; a missing or
                    // unparsable property is logged and its value stays 0.
                    interval = Long.parseLong(check_interval)*1000;
                    threshold = Short.parseShort(check_percent);
                   
                } catch(Exception e ) {
                    GWDebug.debug.error("EProxy.main()",e);
                }
                // If either value is zero, including after a parse failure, the monitor is built
                // with its no-argument constructor.
                if(interval != 0 && threshold != 0) {
                    SystemMonitorThread sysThread = 
                         new SystemMonitorThread(interval,threshold);
                    sysThread.start();
                } else {
                    SystemMonitorThread sysThread = 
                         new SystemMonitorThread();
                    sysThread.start();
                }
            }
        }
	// The constructor blocks in the accept loop, so main returns only after that loop ends.
	new EProxyConnection(serverPort, httpConnectionManager);
    }     
}
