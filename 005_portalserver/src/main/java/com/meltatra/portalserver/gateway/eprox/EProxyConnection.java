/*
 * Listens on the gateway port and, for each accepted socket, hands an ESessionThread to the thread
 * pool to sniff the first message. A valid session message becomes an ESession, while on a gateway
 * host an unrecognized message is rewound and served as HTTP. The accept loop runs inside the
 * constructor, calls GW.run_GW once before it starts, and rebuilds the server socket after I/O
 * failures. Between accepts it periodically refreshes the gateway's application session; after
 * repeated failures or an invalid session it stops the native part, launches GWStartCMD and exits.
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.ESessionMsg;
import com.meltatra.portalserver.gateway.server.HTTPConnectionManager;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.util.IPSServerSocket;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

public class EProxyConnection implements EProxyConfigConstants {
    private ServerSocket sconnection = null;
    private Socket inconnection;
    /**
     * Loop flag; it becomes false once no server socket can be made.
     */
    private volatile boolean go = true;
    private int srcPort;

    private byte emptyIP[] = new byte[4];
    private int logId = 0;

    private HTTPConnectionManager httpConnectionManager;
    /**
     * Static, so it is shared across instances; 0 means no check has run yet. counter, which is
     * per instance, counts consecutive refresh failures.
     */
    private static long lastAppSessionCheckDate = 0;
    private int counter = 0;

    static final int DEFAULT_TIMEOUT = 1000;
    static final String TIMEOUT = "RProxyPortTimeout";
    private int _timeout;

    public EProxyConnection(int srcPort,
	HTTPConnectionManager httpConnectionManager) {
	this.srcPort = srcPort;
	this.httpConnectionManager = httpConnectionManager;

	// Read timeout passed to ESessionMsg.readMsg when each connection is sniffed; the default is
	// 1000.
	_timeout = PropertiesProfile.getAppInt(TIMEOUT, DEFAULT_TIMEOUT);

	// start() blocks, so construction does not return until the loop stops.
	start();
    }

    /**
     * Called after each accepted connection rather than on a timer, so an idle gateway never runs
     * the check.
     */
    private void checkAppSession() {
	// Skipped on non-gateway hosts and whenever logging is enabled.
	if ((!PropertiesProfile.isGateway()) || GWLogManager.loggingEnabled) {
	    return;
	}

        // The first call only records the time; after that a refresh happens at most once every
        // 60000 ms.
        if (lastAppSessionCheckDate==0) {
	    lastAppSessionCheckDate = (new Date()).getTime();
	    return;
	}
        long now  = (new Date()).getTime();
        if (now - lastAppSessionCheckDate < 60000){
            return;
        }
	lastAppSessionCheckDate = now;
 
     	try {
	    PropertiesProfile.sess.refresh(true);
	    // A successful refresh clears the failure count.
	    counter = 0;
        
	} catch (SessionException e) {
	    /* Exception refreshing App session */
	    GWDebug.debug.error(
		"SessionExpection while refreshing Gateway Session", e);

	    try {

		// state 1: session is still valid
		if (PropertiesProfile.sess.getState(false) == 1) {
		    // While the session still reports state 1, five failed refreshes are tolerated and the
		    // sixth consecutive failure falls through to restart; any other state restarts at
		    // once.
		    if (counter < 5) {
			counter++;
        		return;
		    }
	        } else {
		    GWDebug.debug.error(
			"Invalid gateway session. Restarting gateway");
	        }
	    } catch (Exception ex) {
		GWDebug.debug.error(
		    " Exception in getting the state of Gateway session:", ex);
		if (counter < 5) {
		    counter++;
		    return;
	        }
	    } 

	    // Restart sequence: native teardown, then launch the start command, then exit(1) whether
	    // or not the launch worked.
	    GW gw = new GW();
    	    gw.unrun_GW();

     	    String startGW = EProxy.GWStartCMD;

	    try {
		Runtime.getRuntime().exec(startGW);
	    } catch(Exception ex) {
		GWDebug.debug.message(
		    "EProxyConnection: Unable to restart gateway!" + ex);
		GWDebug.debug.message(
		    "EProxyConnection: Exiting.");
	    }
	    System.exit(1);
	}
    }

    /**
     * Returns null instead of throwing, and start() treats null as fatal. The backlog comes from
     * EproxyConnQueue (default 50); the socket binds to ips.gateway.bindipaddress when that is
     * set, otherwise to all addresses.
     */
    private ServerSocket makeServerSocket() {
	ServerSocket s = null;
	int connQueue = PropertiesProfile.getAppInt("EproxyConnQueue", 50);
	String bindIpAddress = SystemProperties.get(
	    "ips.gateway.bindipaddress");

	try {
	if(bindIpAddress == null){
	    s = new IPSServerSocket(srcPort, connQueue);
	} else {
	    s = new IPSServerSocket(srcPort, connQueue, 
				   InetAddress.getByName(bindIpAddress));
	}
	} catch (IOException ioe) {
	    GWDebug.debug.error(
		"EProxyConnection cannot create server socket on " + srcPort, 
		ioe);
	}
	return s;
    }

    public void start() {

	Thread.currentThread().setName("EProxy");

	sconnection = makeServerSocket();

	if (sconnection == null) {
	    go = false;
	} else {
	    go = true;
	}
	
	// This local shadows the logId field and stays 0 for every connection while logging is
	// disabled.
	Integer logId = new Integer(0);

        // init gateway
        GW gw = new GW();
        // Native setup runs once, before any connection is accepted.
        gw.run_GW();

	while (go) {

	    try {

	    //accept and service connections until the server socket is lost
	    try {
		inconnection = sconnection.accept();
	    } catch (SocketException se) {
		GWDebug.debug.error(
		    "EProxyConnection cannot accept new connection on "
		    + sconnection, se);
		continue;
	    } catch (IOException e) {
		GWDebug.debug.error(
		    "EProxyConnection cannot accept new connection on "
		    + sconnection, e);
		// Any other I/O failure discards the socket, waits 5 ms and rebuilds it; if the rebuild
		// fails the loop ends.
		if (sconnection != null) {
		    try {
			sconnection.close();
		    } catch (Exception e2) {
			GWDebug.debug.message(
			"EProxyConnection cannot close server socket", e);
		    } finally {
			sconnection = null;
		    }
		}
		
		//wait a while before recreating the server socket
		try {
		    Thread.sleep(5L);
		} catch (InterruptedException ie) {
		}
		
		sconnection = makeServerSocket();
		if (sconnection == null) {
		    go = false;
		}
		continue;
	    }


	    // The session check may exit the JVM here, before the new connection is served.
	    checkAppSession();
	    
	    if (GWLogManager.loggingEnabled) {
		logId = new Integer(GWLogManager.getLogId());
		// hostLookup selects InetAddress.toString, which includes the host name form, over the
		// bare numeric address.
		if (GWLogManager.hostLookup) {
		    GWLogManager.write(
			"EProxy", 
			GWLocale.getPFString(
			    "epc1", new Object[] {logId,
			    inconnection.getInetAddress().toString(),
			    new Integer(inconnection.getPort())}));
		} else {
		    GWLogManager.write(
			"EProxy", 
			GWLocale.getPFString(
			    "epc1", new Object[] {logId,
			    inconnection.getInetAddress().getHostAddress().
			    toString(),
			    new Integer(inconnection.getPort())}));
		}
	    }

	    try {
		inconnection.setTcpNoDelay(true);
	    } catch (SocketException e) {
		GWDebug.debug.error(
		    "EProxyConnection cannot set TcpNoDelay on "
		    + inconnection, e);
		if (inconnection != null) {
		    try {
			inconnection.close();
		    } catch (IOException ioe3) {
		    } finally {
		    inconnection = null;
		    }
		}
		continue;
	    }
	    // Each connection gets its own ESessionThread holding the socket, because the inconnection
	    // field is overwritten by the next accept.
	    ESessionThread est = new ESessionThread(inconnection, logId);
	    try {
		GWThreadPool.run(est);
	    } catch (InterruptedException ie) {
		GWDebug.debug.error("Cannot run new ESession", ie);
		if (inconnection != null) {
		    try {
			inconnection.close();
		    } catch (IOException ioe3) {
		    } finally {
			inconnection = null;
		    }
		}
		continue;
	    }
	    } catch (Throwable t) {
		// This catch-all keeps the loop alive after any unexpected error, so only losing the
		// server socket ends it.
		GWDebug.debug.error("EProxy: Uncaught exception:", t);
	    }
	}
	// stop only logs; the server socket is not closed here.
	stop();
    }

    public void stop() {
	GWDebug.debug.error("FATAL ERROR: EProxy exited");
    }

    /**
     * Runs on the pool, reads the first message and decides how the socket is served.
     */
    private class ESessionThread implements Runnable {
	private Socket inconnection;
	private Integer logId;

	ESessionThread(Socket inconnection, Integer logId) {
	    this.inconnection = inconnection;
	    this.logId = logId;
	}

	public void run() {

	    if (inconnection == null) {
		return;
	    }

	    DataInputStream fromClient = null;

	    try {
		fromClient = new DataInputStream(inconnection.getInputStream());
	    } catch (IOException ioe) {
		GWDebug.debug.error(
		    "EProxyConnection cannot open input stream on "
		    + inconnection, ioe);
		if (inconnection != null) {
		    try {
			inconnection.close();
		    } catch (Exception ioe3) {
		    } finally {
			inconnection = null;
		    }
		}
		return;
	    }

	    ESessionMsg msg = new ESessionMsg();
	    try {
		// Marks 512 bytes so that, if the first message is not a session message, reset can replay
		// them for HTTP; if the stream cannot be marked, the connection is closed.
		inconnection.getInputStream().mark(512);
	    } catch (Exception exx) {
		GWDebug.debug.error("Cannot mark " + inconnection, exx);
		if (inconnection != null) {
		    try {
			inconnection.close();
		    } catch (Exception ioe3) {
		    } finally {
			inconnection = null;
		    }
		}
		return;
	    }
	    // rc 0 means a session message, -1 is treated as possible HTTP, and any other value leads
	    // to a close.
	    int rc = msg.readMsg(fromClient, inconnection, _timeout);

	    if (rc == 0) {
		ESession es = new ESession(inconnection, logId);
		try {
		    GWThreadPool.run(es);
		} catch (InterruptedException ie) {
		    GWDebug.debug.error("Cannot run ESession", ie);
		    if (inconnection != null) {
			try {
			    inconnection.close();
			} catch (Exception ioe3) {
			} finally {
			    inconnection = null;
			}
		    }
		    return;
		}
	    // check rc for -1, the socket may still be valid
	    // for HTTP traffic
	    } else if ((rc == -1) && (PropertiesProfile.isGateway())) {
		try {
		    // Rewinds to the mark so the HTTP code sees the bytes readMsg consumed; this works
		    // only if readMsg read no more than 512 bytes.
		    inconnection.getInputStream().reset();
		} catch (Exception exx) {
		    GWDebug.debug.error(
			"Cannot reset incoming socket", exx);
		    if (inconnection != null) {
			try {
			    inconnection.close();
			} catch (Exception ioe3) {
			} finally {
			    inconnection = null;
			}
		    }
		    return;
		}
		if (httpConnectionManager != null) {
		    httpConnectionManager.acceptConnection(inconnection, 
							   logId, null);
		} else {
		   // otherwise serve HTTP over the raw connection
		   new RWGroupClear(inconnection, logId);
		}
	    } else {
		// Reached for any other rc and for -1 on non-gateway hosts.
		if (inconnection != null) {
		    try {
			inconnection.close();
		    } catch (Exception ioe3) {
		    } finally {
			inconnection = null;
		    }
		}
	    } 
	}

	public String toString() {
	    if (inconnection != null) {
		return "ESessionThread-" + inconnection.toString();
	    } else {
		return "Inactive ESessionThread";
	    }
	}
    }

}
