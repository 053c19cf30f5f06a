/*
 * Serves one connection that was recognized as a session message. It reads an encrypted session
 * request, authenticates it, builds an RC5 cipher from the session's _sessionKey property, and
 * then binds the socket to a reader/writer group. With the netlet proxy enabled, traffic is
 * forwarded to the session's server host; otherwise a ProxyCipherMsg chooses between a configured
 * redirect, an FTP data connection, or a direct host and port. Each group is registered with
 * NetletGroupManager under the session ID, and isDone reports on whichever group exists.
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.KeyConstants;
import com.meltatra.portalserver.gateway.econnection.ProxyCipherMsg;
import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.SessionKey;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

class ESession implements KeyConstants, Runnable {
    /**
     * Holds the decoded session request; it is created on first use in readSessionId.
     */
    protected SessionRequest sessId = null;
    protected SessionKey sKey;
    protected RC5Cipher rc5c;
    protected ProxyCipherMsg pMsg;
    /**
     * At most one of these three groups is set per run, and isDone checks them in field order.
     */
    protected RWGroupCrypt rwg = null;
    protected RWGroupForward rwgf = null;
    protected RWGroupFtp rwgcf = null;
    protected Socket fromSock;
    protected DataInputStream fromClient;
    protected Integer logId;
    protected SessionAuthenticator sessionAuth;
    
    protected static boolean useNetletProxy = false;
    protected String netletProxyHost = null;
    protected static int netletProxyPort;
    protected static final int DEFAULT_NETLET_PROXY_PORT = 10555;

    static {
	// Read once per class load; forwarding needs both UseNetletProxy and a gateway host.
	useNetletProxy = PropertiesProfile.getAppBoolean(
	    "UseNetletProxy", false) && PropertiesProfile.isGateway();
	netletProxyPort = PropertiesProfile.getAppInt(
	    "netletproxy-port", DEFAULT_NETLET_PROXY_PORT);
    }

    /**
     * If the input stream cannot be opened, the constructor returns early and leaves fromSock,
     * logId and sessionAuth unset.
     */
    public ESession(Socket fromSock, Integer logId) {
	try {
	    fromClient = new DataInputStream(fromSock.getInputStream());
	} catch (IOException ioe) {
	    GWDebug.debug.message("ESession cannot create DataInputStream", ioe);
	    return;
	}
	this.logId = logId;
	this.fromSock = fromSock;
	sessionAuth = new SessionAuthenticator();
    }

    /**
     * Can be called more than once: it closes and nulls fromSock, so isDone later reports true
     * when no group was made.
     */
    private void cleanUp() {
	if (fromSock != null) {
	    try {
		fromSock.close();
	    } catch (IOException ioe5) {
	    } finally {
		fromSock = null;
	    }
	}
    }
    
    public String getSessionID() {
	return sessId.getSessionID();
    }
    
    /**
     * Copies the first 16 bytes so callers cannot change the key held in sKey; this is valid only
     * after run has built sKey.
     */
    public byte[] getSessionKey() {
	byte[] sesKey = new byte[16];
	System.arraycopy(sKey.getSessionKey(), 0, sesKey, 0, 16);
	return sesKey;
    }
    
    /**
     * With no group yet, the session counts as done only once cleanUp has dropped the socket.
     */
    public boolean isDone() {
	if (rwg != null) {
	    return rwg.isDone();
	}
	
	if (rwgf != null) {
	    return rwgf.isDone();
	}
	
	if (rwgcf != null) {
	    return rwgcf.isDone();
	}
	
	if (fromSock == null) {
	    return true;
	} else {
	    return false;
	}
    }
    
    private int readSessionId() {
	// The request is read with a cipher built from a literal key, which is separate from the rc5c
	// field that run builds later from the session; sessId is reused on repeat calls.
	if (sessId == null) {
	    RC5Cipher rc5c = new RC5Cipher(
		"RC5", new SessionKey("SN1.0SN1.0SN1.0S".getBytes()));
	    sessId = new SessionRequest(rc5c);
	}
	
	// Returns 0 on success and -1 on any read failure, and run closes the socket on -1.
	if (sessId.readMsg(fromClient) == 0) {
	    if (GWDebug.debug.debugEnabled()) {
		GWDebug.debug.message(
		    "ESession: sessId = " + sessId.getSessionID());
	    }
	    return 0;
	} else {
	    GWDebug.debug.message("ESession: negotiateSessionId IOException");
	    return -1;
	}
    }
    
    public void run() {

        if (readSessionId() != 0) {
	    cleanUp();
	    return;
	}

	// A nonzero result from authenticate means the ID is rejected.
	if (sessionAuth.authenticate(sessId) != 0) {
	    GWDebug.debug.message("ESession: invalid session id");
	    cleanUp();
	    return;
	}

       try {

            SessionID nSid = new SessionID(sessId.getSessionID());
            Session net_sess = Session.getSession(nSid);
     
            // This session property becomes the per-session key for all later traffic.
            Object dynSessionKey = ((Object)net_sess.getProperty("_sessionKey"));
            String skey = ((String)dynSessionKey.toString());
            /* Set the session Key to the one set in RC5c */
            sKey = new  SessionKey(skey);
            rc5c = new RC5Cipher( "RC5", sKey);
        } catch (SessionException se) {
           GWDebug.debug.message(
                "Unable to create RC5 Cipher with dynamic Key", se);
           cleanUp();
           return;
        }
      
	if (useNetletProxy) {
	    String session = sessId.getSessionID();
	    // The forward target is the server that issued the session, taken from the session ID.
	    netletProxyHost = (new SessionID(session)).getSessionServer();

	    if (GWDebug.debug.debugEnabled()) {
		GWDebug.debug.message(
		    "ESession: netlet proxy host is " + netletProxyHost);
	    }
	    rwgf = new RWGroupForward(
		fromSock, rc5c, netletProxyHost, netletProxyPort, session);
	    try {
		// Register user request reader/writer 
		// with netlet group manager
		NetletGroupManager ngm = 
		   NetletGroupManager.getNetletGroupManager();
		// On SessionException the session is unregistered instead, and a failure there is only
		// logged when debugging is on.
		ngm.registerReaderWriter(rwgf,session);
            } catch (SessionException se) {
		try{
		   NetletGroupManager ngm = 
		     NetletGroupManager.getNetletGroupManager();
		   ngm.unregister(session);  
		} catch (Exception ex) {
		   if (GWDebug.debug.debugEnabled()) {
                     GWDebug.debug.message(
                          "Unable to register/unregister with " +
			  "NetletGroupManager");
		   }
		}
		
            }
	    
	    GWLogManager.write(
		"netlet",
		GWLocale.getPFString(
		    "es1", new Object[] {logId,
		    netletProxyHost, new Integer(netletProxyPort)}));
	} else {

	    pMsg = new ProxyCipherMsg(rc5c);

	    // A nonzero result means the proxy configuration message could not be read, and the socket
	    // is closed.
	    if (pMsg.readMsg(fromClient) == 0) {
		String s = null;
		GWDebug.debug.message(
		    "ESession: srcPort = " + pMsg.getSrcPort());
		// A redirect rule for the source port takes priority over the destination the client asked
		// for.
		Redirect redirect = new Redirect(pMsg.getSrcPort(), sessId);
		if (redirect.doRedirect()) {
		    if (GWDebug.debug.debugEnabled()) {
			GWDebug.debug.message(
			    "ESession: redirect to " + redirect.getDstPort() +
			    " " + redirect.getDstHost());
		    }
		    s = GWLocale.getPFString(
			"es2",
			new Object[] {logId,
			redirect.getDstHost(),
			new Integer(redirect.getDstPort())});

		    // The destination comes from the redirect rule, not from pMsg.
		    rwg = new RWGroupCrypt(
			fromSock, rc5c, pMsg.getSrcPort(),
			redirect.getDstPort(), redirect.getDstHost(), sessionAuth,
			sessId);
		    try {
			// Register user request reader/writer 
			// with netlet group manager
			NetletGroupManager ngm = 
			NetletGroupManager.getNetletGroupManager();
			ngm.registerReaderWriter(rwg,sessId.getSessionID());
                    } catch (SessionException se) {
			try {
			    NetletGroupManager ngm = 
			    NetletGroupManager.getNetletGroupManager();
			    ngm.unregister(sessId.getSessionID());  
			} catch (Exception ex) {
			   if (GWDebug.debug.debugEnabled()) {
                               GWDebug.debug.message(
                                 "Unable to register/unregister with " +
				 "NetletGroupManager");
			   }
			}
                    }

		} else if (pMsg.getDstPort() == -1) {
	            // destination port -1 marks an FTP data connection
	            if (GWDebug.debug.debugEnabled()) {
			GWDebug.debug.message(
			    "ESession: FTP data connection to " + redirect.getDstHost());
		    }
		    s = GWLocale.getPFString(
			"es4",
			new Object[] {logId,
			redirect.getDstHost()});
		    // The FTP group gets no host or ports from this method.
		    rwgcf = new RWGroupFtp(					
			fromSock, rc5c, sessionAuth,
			sessId);
	            try {
			// Register user request reader/writer 
			// with netlet group manager
			NetletGroupManager ngm = 
			NetletGroupManager.getNetletGroupManager();
			ngm.registerReaderWriter(rwgcf,sessId.getSessionID());
                    } catch (SessionException se) {
			try {
			  NetletGroupManager ngm = 
			  NetletGroupManager.getNetletGroupManager();
			  ngm.unregister(sessId.getSessionID());  
			} catch (Exception ex) {
			   if (GWDebug.debug.debugEnabled()) {
                              GWDebug.debug.message(
                                "Unable to register/unregister with " +
				"NetletGroupManager");
			   }
			}
                    }
		} else {
		    GWDebug.debug.message("ESession:  netlet config");
		    s = GWLocale.getPFString(
			"es3",
			new Object[] {logId, pMsg.getHostName(),
			new Integer(pMsg.getDstPort())});
		    // The destination is taken straight from the client's message.
		    rwg = new RWGroupCrypt(
			fromSock, rc5c, pMsg.getSrcPort(),
			pMsg.getDstPort(), pMsg.getHostName(), sessionAuth,
			sessId);
		    try {
			// Register user request reader/writer 
			// with netlet group manager
			NetletGroupManager ngm = 
			NetletGroupManager.getNetletGroupManager();
			ngm.registerReaderWriter(rwg,sessId.getSessionID());
                    } catch (SessionException se) {
			try{
			   NetletGroupManager ngm = 
			     NetletGroupManager.getNetletGroupManager();
			   ngm.unregister(sessId.getSessionID());  
			} catch (Exception ex) {
			   if (GWDebug.debug.debugEnabled()) {
                               GWDebug.debug.message(
                                "Unable to register/unregister with " +
				"NetletGroupManager");
			   }
			}
                    }
		}

		// Each of the three branches sets s, so exactly one log line is written per connection.
		GWLogManager.write("netlet", s);


	    } else {
		GWDebug.debug.message("ESession: unable to get proxy config!");
		cleanUp();
	    }
	    // The message is dropped after use; the group keeps the socket, so run does not close it
	    // on success.
	    pMsg = null;
	}		
		
    }

    /**
     * Closes the socket but leaves any group built by run alone.
     */
    public void stop() {
	cleanUp();
    }    

}
