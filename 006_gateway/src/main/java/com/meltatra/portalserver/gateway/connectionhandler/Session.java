/*
 * Serves one client connection of a rewriting gateway. A subclass supplies parsed requests through
 * getRequest, and processNextRequest sends each one to a handler chosen by its gateway scheme
 * (notification, statistics, debug) or by what it lacks (object, host, protocol), and each handler
 * returns a Response. Ordinary protocol requests must either fall under the non-authenticated
 * paths or carry a valid user session that passes the URL privilege list; they are then fetched
 * through a Retriever, directly or through an HTTP proxy. Login redirects and certificate logins
 * are built against a live server picked by ServersList. Before anything is sent, the response
 * body may be translated and its Location headers rewritten, then headers and body are streamed to
 * the socket. Configuration is read once in the static initializer and shared by every instance,
 * as are the request and byte counters.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.debug.service.AdminCheck;
import com.meltatra.portalserver.debug.service.DebugDataSet;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.pll.client.PLLNotificationServlet;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.SystemProperties;
import com.netscape.jss.crypto.X509Certificate;
import com.netscape.jss.ssl.SSLSocket;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * A subclass supplies getRequest; callers run processNextRequest, which handles one request and
 * then clears the active flag that isStillActive reports, and they release the socket with close.
 */
public abstract class Session
{
	
    /**
     * Client-side connection that responses are written to; close sets it to null.
     */
    protected Socket            _theSocket;

    /**
     * Returned by isStillActive; processNextRequest sets it to false when it finishes, including
     * the early return after a notification.
     */
    protected boolean    	_moreElements = true;
    /**
     * Tags this connection in log messages and is passed to the retrievers.
     */
    protected Integer		_logId;

    /**
     * Platform protocol, read from the platform profile with an empty default.
     */
    protected static String     _platformProtocol;

    /**
     * Login path prefix; it is appended to nonAuthPathList and used as the base of every login
     * redirect and of the certificate login POST.
     */
    protected static String     _platformloginURL;

    /**
     * Logout path; it is only appended to nonAuthPathList here.
     */
    protected static String     _platformlogoutURL;

    /**
     * True only when DoIPValidation is set and this process runs as the gateway.
     */
    protected static boolean    _doIPValidation;

    /**
     * When true, processProtocolRequest points the request at the proxy host and port below
     * instead of the real target; it has the same gateway-only condition as _doIPValidation.
     */
    protected static boolean    _useHTTPProxy;

    /**
     * Port of the HTTP proxy hop, default 10443.
     */
    protected static String     _hpport;

    /**
     * Protocol of the HTTP proxy hop; it also selects the retriever used in that mode.
     */
    protected static String     _hpprot                        = "https";

    /**
     * Only the three-argument constructor sets this; otherwise it stays null.
     */
    protected String  		_clientIP;

    /**
     * Gateway host from ips.gateway.host, possibly null; it is the first entry of virtualHost and
     * the key looked up in the certificate-enabled set.
     */
    private static String rphost;

    /**
     * Gateway host names for which client-certificate login is switched on.
     */
    private static Set    iwtGateway_certificateEnabledList;

    /**
     * Accepted gateway host names that getFQDN matches against; it is filled once by
     * setVirtualHostname.
     */
    private static List          virtualHost            = new ArrayList();

    /**
     * Path prefixes that need no session when the target is a listed server; the login and logout
     * paths are always added.
     */
    private static List          nonAuthPathList;

    /**
     * External port of the gateway, default 443. Redirect URLs include it only when it is not the
     * default port of _gwprotocol.
     */
    private static String       _gwport;

    /**
     * External scheme of the gateway, default https; certificate login is only attempted when this
     * is https.
     */
    private static String       _gwprotocol;

    /**
     * Counters shared by every instance; a statistics request can report them, and a "reset"
     * request sets them to zero.
     */
    private static int 		_numRequests           = 0;
    public static int 		_numBytesRead           = 0;
    public static int 		_numBytesSent           = 0;

    /**
     * Status text given to ErrorResponse when a connection fails outside gateway mode.
     */
    private static final String UNKNOWN_HOST           = "Unknown Host";

    /**
     * Traffic dump channels; processNextRequest writes the request and response to them only when
     * their messages are enabled.
     */
    private static Debug 	server_traffic;
    private static Debug 	browser_traffic;

    /**
     * True only when ips.gateway.logging.access.enabled equals "true" in any letter case; when
     * set, each processed request is written to an AccessLog.
     */
    private static boolean   accessLogEnabled;
    
    /**
     * Runs once when the class loads. rphost must be read before setVirtualHostname, which adds it
     * to virtualHost, and the login and logout URLs must be read before they are appended to
     * nonAuthPathList.
     */
    static
    {
        // Load the debug file
        server_traffic = Debug.getInstance("Gateway_to_from_server");
        server_traffic.setDebug();

	browser_traffic = Debug.getInstance("Gateway_to_from_browser");
	browser_traffic.setDebug();

        // locate the hostname of the Rewriter Proxy
        rphost = SystemProperties.get("ips.gateway.host", null);
        // Relies on rphost having been set on the line above.
        setVirtualHostname();

        // The false argument is passed through to the profile lookup as given.
        iwtGateway_certificateEnabledList = PropertiesProfile.getAppHashSet(
                "certificateEnabledList", false);

        // Both proxy and IP-validation flags are forced to false unless this process is the
        // gateway.
        _doIPValidation = PropertiesProfile.getAppBoolean("DoIPValidation",
                false)
                && PropertiesProfile.isGateway();

        _useHTTPProxy = PropertiesProfile
                .getAppBoolean("UseHTTPProxy", false)
                && PropertiesProfile.isGateway();

        // Kept as a string because it is set straight onto the request as its port.
        _hpport = PropertiesProfile.getAppString("httpproxy-port", "10443");

        // load Platform protocols
        _platformProtocol = PropertiesProfile.getPFString("protocol", "");
        // Both default to an empty string; isNonAuthenticatedURL skips empty entries, so an unset
        // login or logout URL never matches every path.
        _platformloginURL = PropertiesProfile.getPFString("loginURL", "");
        _platformlogoutURL = PropertiesProfile.getPFString("logoutURL", "");

        // load non-autheitcate URL path list
        nonAuthPathList = PropertiesProfile.getAppList("NonAuthenticatedURLPaths");
	// getAppList may return null when the property is missing; an empty list takes its place so
	// the two adds below succeed.
	if (nonAuthPathList == null) {
  		nonAuthPathList = new ArrayList();
        } 
        // The login and logout pages must stay reachable without a session, otherwise the login
        // redirect would loop back to itself.
        nonAuthPathList.add(_platformloginURL);
        nonAuthPathList.add(_platformlogoutURL);

        // Both ports are compared as strings, so "443" and "0443" count as different ports.
        _gwport = PropertiesProfile.getAppString("EProxyPort", "443");
        _gwprotocol = PropertiesProfile.getAppString("EProxyProtocol",
                "https");


	// Verify the flag for access-logging
	accessLogEnabled = SystemProperties.get(
		"ips.gateway.logging.access.enabled","false")
                .equalsIgnoreCase("true") ? true : false;

    }

    /**
     * Leaves _clientIP null.
     */
    public Session(Socket s, Integer n)
    {
        _theSocket = s;
	_logId = n;
    }

    /**
     * Same as the two-argument constructor, and also records the client address.
     */
    public Session(Socket s, Integer n, String clientIP)
    {
        _theSocket = s;
	_logId = n;
	_clientIP = clientIP;
    }

    /**
     * Flushes pending output, then closes the socket and clears the field in finally. A repeated
     * call is harmless: the flush on the null field throws and is swallowed, and the null check
     * skips the close.
     */
    public void close()
    {
        try { 
		_theSocket.getOutputStream().flush(); 
	} catch (Exception e) {};
        if (_theSocket != null)
        {
            try
            {
                _theSocket.close();
            }
            catch (Exception ex)
            {

            } finally {
		_theSocket = null;
	    }
        }
    }

    private Response doPDC(String host, Request req)
    {
        Response resp = null;
        GWDebug.debug.message("Session: now doingPDC");

        byte[] prefix = "gw=".getBytes();
        // The one-argument URLEncoder.encode uses the platform default character encoding.
        byte[] hostb = URLEncoder.encode(host).getBytes();
        byte[] prefix1 = "&client=".getBytes();
        // The client parameter always carries the loopback address, not the real peer address.
        String client = "127.0.0.1";
        byte[] clientb = client.getBytes();
        byte[] prefix2 = "&domain=".getBytes();
        // The domain parameter is the same gateway host as gw, port included when the caller added
        // one.
        String domain = host;
        byte[] domainb = URLEncoder.encode(domain).getBytes();
        byte[] prefix3 = "&cert123=".getBytes();
        byte[] prefix4 = "&testxyz=".getBytes();
        byte[] test = "justatest".getBytes();
        byte[] testb = URLEncoder.encode(new String(test)).getBytes();

        X509Certificate peerCert = null;
        
        GWDebug.debug.message("Session: ABOUT TO DO CERT LOGIN");

        Base64 b = new Base64();
        byte[] base64cert = null;
        String b64Cert = null;
        
        byte[] certb = null;

        // The cast requires an SSL socket; the caller only reaches here when _gwprotocol is https
        // and this gateway is certificate-enabled.
        SSLSocket s = (SSLSocket) _theSocket;
        try
        {
            GWDebug.debug.message("Session: prepare the cert to send over to the server.");
            // The certificate is the one the client presented during the handshake on this socket.
            peerCert = s.getStatus().getPeerCertificate();
            byte[] cert = peerCert.getEncoded();
            base64cert = Base64.encode(cert);
            // Base64 output can contain '+', '/' and '=', which URLEncoder escapes so they survive
            // form decoding.
            b64Cert = URLEncoder.encode(new String(base64cert));
            certb = b64Cert.getBytes();

            // we should form the request headers to send.
            // we will do a POST to loginURL
            try
            {
                /* write the cert to the harddrive to take a look */
                if (GWDebug.debug.debugEnabled())
                {
                // Only when debugging is on, the Base64 certificate is written to a new temporary
                // file and its path is logged; an IOException here is only logged and does not
                // stop the login.
                File certFile = File.createTempFile("base64cert", ".certbyte");
                FileOutputStream stream = new FileOutputStream(certFile);
                DataOutputStream out = new DataOutputStream(stream);
                for (int i = 0; i < base64cert.length; i++)
                {
                    out.writeByte(base64cert[i]);
                }
                out.close();
                GWDebug.debug.message("Session: see file " + certFile.getPath());
                }
            }
            catch (IOException e)
            { 
                GWDebug.debug.message("Session: see file /tmp/base64cert");
            }

            // Sized as the sum of the ten pieces so the copy loops below fill it exactly. For
            // example, with host gw.example.com (14 bytes, unchanged by encoding) and an encoded
            // certificate of n bytes, the size is 3+14+8+9+8+14+9+n+9+9 = 83+n.
            byte[] certParam = new byte[prefix.length + hostb.length
                    + prefix1.length + clientb.length + prefix2.length
                    + domainb.length + prefix3.length + certb.length + prefix4.length + testb.length];
            GWDebug.debug.message("Session: certparam.length=" + certParam.length);
            GWDebug.debug.message("Session: b64Cert.length=" + b64Cert.length());

            // The first loop writes at i directly because index is still 0, and index then jumps
            // by prefix.length; every later loop advances index one byte at a time.
            int index = 0;
            for (int i = 0; i < prefix.length; i++)
            {
                certParam[i] = prefix[i];
            }
            index += prefix.length;
            for (int i = 0; i < hostb.length; i++)
            {
                certParam[index] = hostb[i];
                index++;
            }

            for (int i = 0; i < prefix1.length; i++)
            {
                certParam[index] = prefix1[i];
                index++;
            }

            for (int i = 0; i < clientb.length; i++)
            {
                certParam[index] = clientb[i];
                index++;
            }

            for (int i = 0; i < prefix2.length; i++)
            {
                certParam[index] = prefix2[i];
                index++;
            }

            for (int i = 0; i < domainb.length; i++)
            {
                certParam[index] = domainb[i];
                index++;
            }

            for (int i = 0; i < prefix3.length; i++)
            {
                certParam[index] = prefix3[i];
                index++;
            }

            for (int i = 0; i < certb.length; i++)
            {
                certParam[index] = certb[i];
                index++;
            }

            for (int i = 0; i < prefix4.length; i++)
            {
                certParam[index] = prefix4[i];
                index++;
            }

            for (int i = 0; i < testb.length; i++)
            {
                certParam[index] = testb[i];
                index++;
            }

            // Only logs the certificate subject; it has no effect on the result.
            GWDebug.debug.message("Session: certificate version: getSubjectDN "
                     + peerCert.getSubjectDN());

            String port = null;
            String cmd;
            HTTPRequest nreq = null;
            HTTPRequest nreq2 = null;
            // When the client was already on the login page, the login is re-targeted at the
            // domain named in its own &domain= parameter, found case-insensitively. For example,
            // "...?gw=a&domain=/host/path&x=1" gives "host/path": 8 is skipped for "&domain=", the
            // value stops at the next '&', and one leading '/' is removed.
            if (req.getObject().startsWith(_platformloginURL))
            {
                String str = req.getURL().trim();
                int idx = str.toLowerCase().indexOf("&domain=");
                String domain2 = null;
                if (idx != -1)
                {
                    idx += 8;
                    int ampIdx = str.indexOf('&', idx);
                    if (ampIdx == -1)
                    {
                        ampIdx = str.length();
                    }
                    domain2 = str.substring(idx, ampIdx);
                    if (domain2.startsWith("/")) 
                    {
                        domain2 = domain2.substring(1);
                    }
                    nreq2 = new HTTPRequest(domain2);
                }
                else
                {
                    nreq2 = new HTTPRequest();
                }
                // The gateway host, host and port are copied from the original request because
                // loginURL builds the gw and domain values from getGatewayHost and getURI.
                nreq2.setHost(req.getHost());
                nreq2.setPort(req.getPort());
                nreq2.setGatewayHost(req.getGatewayHost());
                // loginURL returns null when no server is live; that case is handled just below.
                cmd = loginURL(nreq2, _platformloginURL + "/Cert", false);
            }
            else
            {
                cmd = loginURL(req, _platformloginURL + "/Cert", false);
            }
            if (cmd == null)
            {
                // A null argument makes getLoginRedirect return the 503 "unavailable" page.
                return getLoginRedirect(null);
            }
            

            // replace the data field of this request for form encoded
            // data to post to the server.
            nreq = new HTTPRequest();
            // The request line is "POST /" followed by the whole string from loginURL and the
            // client's HTTP version; the cast requires req to be an HTTPRequest.
            nreq.addHeaderLine("POST /" + cmd + " " + 
                               ((HTTPRequest)req).getHTTPVersion() + "\r\n");
            // The body is not in nreq; it is handed to getResponse2 separately, so this header
            // must match certParam.length exactly.
            String ctype = "Content-Length: "
                    + certParam.length + "\r\n";
            nreq.addHeaderLine(ctype);

            String secprotocol = nreq.getProtocol();
            // The retriever is picked by the protocol of the new request, and certParam is sent as
            // the POST body.
            resp = RetrievalFactory.getRetriever(secprotocol).getResponse2(nreq,
                    nreq.getHost(), _logId, certParam);
            // The login target is copied back onto the caller's request, so the body translation
            // and header rewriting later in processNextRequest work against the login server
            // rather than the original address.
            req.setHost(nreq.getHost());
            req.setPort(nreq.getPort());
            req.setProtocol(nreq.getProtocol());
            req.setObject(nreq.getObject());

        }
        catch (CertificateEncodingException e)
        {
            GWDebug.debug.message("Session: CertificateEncodingException");
            resp = new ErrorResponse("Session: CertificateEncodingException", null);
        }
        return resp;
    }

    /**
     * Returns the first virtual host whose opening characters equal host, ignoring case, or null
     * when none does. For example, "GW" matches "gw.example.com" and gives back the full name; a
     * host longer than an entry never matches that entry.
     */
    private String getFQDN(String host)
    {
        int len = virtualHost.size();
        for (int i = 0; i < len; i++)
        {
            String vhost = (String) virtualHost.get(i);
            if (!vhost.regionMatches(true, 0, host, 0, host.length()))
            {
                continue;
            }

            return vhost;
        }
        return null;
    }

    /**
     * A non-null target becomes a redirect; null means loginURL found no live server, and a 503
     * page is returned instead.
     */
    private Response getLoginRedirect(String forward)
    {
        if (forward != null)
        {
            return new RedirectResponse(forward);
        }
        else
        {
            return new ErrorResponse(
                    "All portal instances are currently unavailable. "
                            + "Please try again later.", "Service Unavailable",
                    "503", null);
        }
    }

    /**
     * With a session, the host is the session server encoded in the session id; without one, it is
     * the request's own host. It is used as the proxy host when _useHTTPProxy is on.
     */
    private String getProxyHost(Request req)
    {
        String sstr = req.getSessionID();
        String phost = null;
        if (sstr == null)
        {
            phost = req.getHost();
        }
        else
        {
            SessionID sessionID = new SessionID(sstr);
            phost = sessionID.getSessionServer();
        }
        
        return phost;
    }

    /**
     * Supplies the next parsed request from the connection; a null result makes processNextRequest
     * skip straight to cleanup.
     */
    public abstract Request getRequest();

    /**
     * Looks the session up, binds it to this gateway host when its WT.gateway property still reads
     * "default", and accepts only state 1. Any failure, including a missing session or a null
     * WT.gateway value that throws on equals, gives null, which callers treat as not logged in.
     */
    private com.meltatra.portalserver.session.Session getUserSession(
            Request req, SessionID sessionID)
    {
        com.meltatra.portalserver.session.Session session = null;
        try
        {
            session = com.meltatra.portalserver.session.Session
                    .getSession(sessionID);

            String gwh = (String) session.getProperty("WT.gateway");
            if (gwh.equals("default"))
            {
                session.setProperty("WT.gateway", req.getGatewayHost());
            }
            int state = session.getState(true);
            if (state != 1)
            {
                GWDebug.debug.message("Session: state is not VALID");
                GWLogManager.write("RProxy", GWLocale.getPFString("session5",
                        new Object[] { _logId, sessionID.toString() }));
                return null;
            }
        }
        catch (Exception e)
        {
            GWDebug.debug.message("Failed to get session", e);
            return null;
        }
        return session;
    }

    /**
     * Checks the full request URL against the user's iwtUser-URLPrivList, ignoring case. A refusal
     * is logged with the URL and session id; an exception while reading the profile is only logged
     * and leaves the answer false, so such a request is denied.
     */
    private boolean isAccessControlAllowed(Request req,
            com.meltatra.portalserver.session.Session session)
    {
	boolean isAllowed = false;
        try
        {
            isAllowed = session.getUserProfile().isAllowedIgnoreCase("iwtUser-URLPrivList",
                    req.getURL(), 2);

            if (!isAllowed)
            {
                GWDebug.debug.message("Session: request is not allowed");

                GWLogManager.write("RProxy", GWLocale.getPFString("session8",
                        new Object[] { _logId, req.getURL(),
                                req.getSessionID() }));
            }
        }
        catch (Exception e)
        {
            GWDebug.debug.message("Session: failed to get URLPrivList", e);
        }
	return isAllowed;
    }

    private boolean isNonAuthenticatedURL(Request req)
    {
        String rurl = new StringBuffer().append(req.getProtocol()).append("://").append(
                req.getHost()).append(":").append(req.getPort()).toString();
        if (rurl == null)
        {
            return false;
        }

        // first check the server list
        if (!ServersList.contains(rurl))
        {
            return false;
        }

        // see if the url is this non authenticated access area.
        String path = null;
        path = req.getObject();
        // A request with no object is treated as the root path "/".
        if (path == null)
        {
            path = "/";
        }

        // Paths containing ".." or an encoded dot (%2e in any case) are never exempt, so dot
        // segments cannot lead from an exempt prefix to another path.
        if (path.indexOf("..") != -1 || path.toLowerCase().indexOf("%2e") != -1)
        {
            return false;
        }

        int len = nonAuthPathList.size();

        // compare the part of the path with the non-auth area URL.
        for (int i = 0; i < len; i++)
        {
            String naURL = (String) nonAuthPathList.get(i);
            // This is a plain prefix test, so "/login" also matches "/login/x".
            if (naURL != null && naURL.length() > 0 && path.startsWith(naURL))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports the flag that processNextRequest clears once it has handled its request.
     */
    public boolean isStillActive()
    {
        return _moreElements;
    }

    /**
     * Builds a login redirect target as server + loginpath + "?gw=<gateway host>&domain=<domain>",
     * or returns null when no server is live. The server named in the session id is preferred when
     * ServersList contains it and the session id's random part is not "LOGOUT"; otherwise any live
     * server is used.
     */
    private String loginURL(Request req, String loginpath,
            boolean useGetSessionDomain)
    {
        String servera = null;
        String sstr = req.getSessionID();
        SessionID sessionID = null;
        if (sstr == null)
        {
            servera = ServersList.getServeraLive();
        }
        else
        {
            sessionID = new SessionID(sstr);
            String url = new StringBuffer().append(
                    sessionID.getSessionServerProtocol()).append("://")
                    .append(sessionID.getSessionServer()).append(":").append(
                            sessionID.getSessionServerPort()).toString();
            // A session marked LOGOUT, or one whose server is not listed, falls back to any live
            // server.
            if ((url != null)
                    && (!sessionID.getRandomString().equals("LOGOUT"))
                    && (ServersList.contains(url)))
            {
                servera = ServersList.getServeraLive(url);
            }
            else
            {
                servera = ServersList.getServeraLive();
            }
        }

        if (servera == null)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        String rpHost = req.getGatewayHost();
        String uri = req.getURI();
        String domain = rpHost;

        // The URI is added to the domain only when it is more than "/", the request has no
        // protocol, and it does not end with the login path. For example, gateway gw.example.com
        // with URI /portal/x gives domain=gw.example.com/portal/x.
        if (uri.length() > 1 && req.getProtocol() == null
                && !uri.endsWith(_platformloginURL))
        {
            domain += uri;
        }
        // When asked, a proxied URI such as "/https:..." sends the user back to the domain stored
        // in the session instead of the gateway host.
        if (sessionID != null && useGetSessionDomain)
        {
            String ldomain = sessionID.getSessionDomain();
            if (ldomain != null && !ldomain.equals("")
                    && (uri.startsWith("/http:") || uri.startsWith("/https:")))
            {
                domain = ldomain;
            }
        }

        StringBuffer cmd = new StringBuffer();
        // The values are appended as they are, without URL encoding.
        cmd.append("?gw=").append(rpHost).append("&domain=").append(domain);

        sb.append(servera).append(loginpath).append(cmd.toString());

        return sb.toString();
    }

    /**
     * Chooses the server with the same rules as loginURL, but returns only server + loginpath,
     * without the gw and domain parameters.
     */
    private String loginURL2(Request req, String loginpath,
            boolean useGetSessionDomain)
    {
        String servera = null;
        String sstr = req.getSessionID();
        SessionID sessionID = null;
        if (sstr == null)
        {
            servera = ServersList.getServeraLive();
        }
        else
        {
            sessionID = new SessionID(sstr);
            String url = new StringBuffer().append(
                    sessionID.getSessionServerProtocol()).append("://")
                    .append(sessionID.getSessionServer()).append(":").append(
                            sessionID.getSessionServerPort()).toString();
            if ((url != null)
                    && (!sessionID.getRandomString().equals("LOGOUT"))
                    && (ServersList.contains(url)))
            {
                servera = ServersList.getServeraLive(url);
            }
            else
            {
                servera = ServersList.getServeraLive();
            }
        }

        if (servera == null)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        String rpHost = req.getGatewayHost();
        String uri = req.getURI();
        String domain = rpHost;

        if (uri.length() > 1 && req.getProtocol() == null
                && !uri.endsWith(_platformloginURL))
        {
            domain += uri;
        }
        if (sessionID != null && useGetSessionDomain)
        {
            String ldomain = sessionID.getSessionDomain();
            if (ldomain != null && !ldomain.equals("")
                    && (uri.startsWith("/http:") || uri.startsWith("/https:")))
            {
                domain = ldomain;
            }
        }

        StringBuffer cmd = new StringBuffer();
        cmd.append("?gw=").append(rpHost).append("&domain=").append(domain);
        sb.append(servera).append(loginpath);

        return sb.toString();
    }

    /**
     * Serves the debug scheme. It needs a valid session, otherwise it redirects to login, and a
     * super administrator, otherwise it returns Access Denied. It then builds a DebugDataSet from
     * the URI and returns its message; a malformed URI becomes an error page.
     */
    private Response processDebugRequest(Request req)
    {
	Response		resp = null;
	com.meltatra.portalserver.session.Session       session = null;

	boolean						isAuthorized = false;
	int							iLen = 0;
        String sstr = req.getSessionID();
	SessionID						sessionID = null;

        if (sstr == null) {
            // User submitted no session...redirect to login page
            return getLoginRedirect(loginURL(req, _platformloginURL, false));
        } else {
            sessionID = new SessionID(sstr);
	    session = getUserSession(req, sessionID);
	    if (session == null) {
                // invalid session... redirect to login page
                return getLoginRedirect(loginURL(req, _platformloginURL, false));
	    }
        }

	// Verify, if the user is super admin. If not, deny the access..
	if (! (new AdminCheck(GWDebug.debug)).isSuperAdmin(session)) {
 		return (new ErrorResponse("Access Denied", session));
	}

	// Ok, user is authenticated as well as authorized. Process the request
	try {
		DebugDataSet debug_data = new DebugDataSet(req.getURI());
		resp = new DebugResponse(debug_data.getMessage());
	} catch (MalformedURLException me)  {
		GWDebug.debug.error("Session.processDebugRequest(): " +
				me.getMessage());
		resp = new ErrorResponse(me.getMessage(), session);
	}
	return resp;
    }

    private Response processMissingObjectRequest(Request req)
    {
        if (GWDebug.debug.debugEnabled())
        {
            GWDebug.debug.message("Session: Redirecting-> " + req.getURL());
        }
        Response resp = null;
        String gwScheme = req.getGatewayScheme();
        StringBuffer newUrl = new StringBuffer(100);
        newUrl.append(_gwprotocol).append("://");

        // The port is left out when it is the default for the gateway scheme: 443 for https, 80
        // for http.
        if ((_gwport.equals("443") && _gwprotocol.equals("https"))
                || (_gwport.equals("80") && _gwprotocol.equals("http")))
        {
            newUrl.append(req.getGatewayHost()).append("/");
        }
        else
        {
            newUrl.append(req.getGatewayHost()).append(":").append(_gwport)
                    .append("/");
        }

        // A non-empty gateway scheme becomes its own path segment in front of the URL.
        if (gwScheme.length() > 0)
        {
            newUrl.append(gwScheme).append("/");
        }

        String url = req.getURL();
        newUrl.append(url).append("/");
        resp = new RedirectResponse(newUrl.toString(), false);
        return resp;
    }

    /**
     * Handles a request with no target protocol. The gateway host must be a known virtual host,
     * otherwise an error page is returned. A short name is first redirected to its full name;
     * after that, either certificate login runs or the user is redirected to login.
     */
    private Response processMissingProtocolRequest(Request req)
    {
        Response resp = null;
        String rpHost = req.getGatewayHost();
        String fqdn = getFQDN(rpHost); // if we need ot convert to FQDN
        // check..
        if (fqdn == null)
        {
            resp = new ErrorResponse(
                    rpHost + " is not a valid gateway host name.", null);
            return resp;
        }

        // The same URI is kept on the redirect, so the user lands on the same path under the full
        // host name.
        if (!(rpHost.equalsIgnoreCase(fqdn)))
        { // convert to FQDN
            if ((_gwport.equals("443") && _gwprotocol.equals("https"))
                    || ((_gwport.equals("80") && _gwprotocol.equals("http"))))
            {
                resp = new RedirectResponse(_gwprotocol + "://" + fqdn
                        + req.getURI(), false);
            }
            else
            {
                resp = new RedirectResponse(_gwprotocol + "://" + fqdn + ":"
                        + _gwport + req.getURI(), false);
            }
            return resp;
        }

        // certificate login is done only when this gateway is enabled for it over https
        String certificateEnabled = iwtGateway_certificateEnabledList
                .contains(rphost)
                && PropertiesProfile.isGateway() && _gwprotocol.equals("https") ? "true"
                : "false";
        if (certificateEnabled.equalsIgnoreCase("true"))
        {
            GWDebug.debug.message("Session: doing PDC");
            // doPDC receives the host with ":port" only when the port is not the default, matching
            // how redirect URLs are built elsewhere.
            if ((_gwport.equals("443") && _gwprotocol.equals("https"))
                    || (_gwport.equals("80") && _gwprotocol.equals("http")))
            {
                resp = doPDC(rpHost, req);
            }
            else
            {
                resp = doPDC(rpHost + ":" + _gwport, req);
            }
        }
        else
        {
            GWDebug.debug.message("Session: not doing PDC");
            resp = getLoginRedirect(loginURL(req, _platformloginURL, false));
        }
        return resp;
    }

    /**
     * Handles one request from getRequest: it dispatches it, fetches or builds the response,
     * translates it, and writes headers and body to the client socket. Afterwards it may
     * invalidate the SSL session, closes the response socket and marks this session inactive.
     */
    public final void processNextRequest()
    {
	AccessLog	acl = null;

	if (accessLogEnabled) {
		// A new access log writer is made for each call, bound to this client socket.
		acl = new AccessLog(_theSocket);
	}
	Request req = getRequest();
	Response resp = null;
	boolean isActive = true;
	int n_debug = 0;

	// Counted even when getRequest returns null.
	_numRequests++;

	// Evaluated once per call; it decides both the second certificate login below and the SSL
	// invalidation at the end.
	String certificateEnabled = iwtGateway_certificateEnabledList
                .contains(rphost)
                && PropertiesProfile.isGateway() && _gwprotocol.equals("https") ? "true"
                : "false";

	// The loop body normally runs once; only the translation retry further down runs it again.
	while (isActive) {
		if (req != null) {
                    String gw = req.getGatewayHost();
                    if (GWDebug.debug.debugEnabled()) {
                        GWDebug.debug
                                .message("Session: processNextRequest checking for "
                                        + req.getURI()
                                        + "\nobject: "
                                        + req.getObject());
                    }

		    GWLogManager.write("RProxy",GWLocale.
			    getPFString("session1",
				    new Object[] { _logId,req.getURI() }));

                    // The notification servlet writes its reply straight to the socket, so a null
                    // response means the reply is already sent; the method returns at once and
                    // skips the final cleanup and SSL check.
                    if (req.getGatewayScheme().equals("notification"))
                    {
                        resp = processNotificationRequest(req);
                        if (resp == null) {
                            setStillActive(false);
                            return;
                        }
                    }
                    else if (req.getGatewayScheme().equals("statistics"))
                    {
			resp = processStatisticsRequest(req);
		    }
		    else if (req.getGatewayScheme().equals("debug"))
		    {
			resp = processDebugRequest(req);
		    }
		    else if ((req.getObject().length() == 0)
				    && (req.getProtocol() != null)) {
			resp = processMissingObjectRequest(req);
		    }
		    else if (req.getHost() == null)
                    { // null host name ?
			resp = processNullHostRequest(req);
		    } else {
		        try {
				// With no protocol, the request goes through the missing-protocol handler, which
				// performs the login or host-name redirect.
				if (req.getProtocol() == null) {
					resp = processMissingProtocolRequest(req);
				} else 
				if (certificateEnabled.equalsIgnoreCase("true") && 
				    req.getObject().startsWith(_platformloginURL)) {
                                    /*
                                     * may be an attempt to do another cert
                                     * login
                                     */
                                    boolean samedomain = false;
                                    Vector servers = PropertiesProfile
                                            .getPFVector("servers");
                                    for (int i = 0; i < servers.size(); i++)
                                    {
                                        String server = ((String) servers
                                                .elementAt(i));
                                        // The server string must contain "://" and a port colon;
                                        // if it does not, substring throws, and the catch below
                                        // turns that into an error response.
                                        String serverDomain = server.substring(server.indexOf("://") + 3,
                                                server.lastIndexOf(':'));
                                        String requestURL = req.getURI();
                                        requestURL = requestURL.substring(
                                                requestURL.indexOf(':') + 3);
                                        if (requestURL.startsWith(serverDomain))
                                        {
                                            samedomain = true;
                                        }
                                    }
                                    if (samedomain == false)
                                    {
                                        resp = processProtocolRequest(req);
                                    }
                                    else
                                    {
                                        resp = processMissingProtocolRequest(req);
                                    }
				 } else {
				     resp = processProtocolRequest(req);
				 }
			} catch (Exception e) {
				GWDebug.debug.message(
					"Cannot process protocol request", e);
				resp = new ErrorResponse(e.toString(), null);
			}
			if (GWDebug.debug.debugEnabled())
			{
			    GWDebug.debug.message("Session: Request:\n" + req +
				    "Response\n" + resp);
			}
		    }
		    GWLogManager.write("RProxy",GWLocale.
			    getPFString("session2",
				new Object[] { _logId, new Integer(req.getSize()) } ));

		    if (server_traffic.messageEnabled()) {
			server_traffic.message(
				"Request    to Server:\n" + req);
			server_traffic.message(
				"Response from Server:\n" + resp);
		    }

		    // Every response is marked to close the connection and gets its client caching headers
		    // set before it is sent.
		    resp.setConnectionClose();
		    resp.setClientCaching();

			// pause before answering Calendar requests
			if (req.getURL().endsWith("/Calendar")) 
			{
				try {
					Thread.currentThread();
					Thread.sleep(1200);
				} catch (Exception e) {
                        }
			}
			boolean keepAlive = true;
			OutputStream toBrowser = null;
			BufferedInputStream fromServer = null;
			try {
				// initially null, but if new contents generated
				Translater trans = null;
				String status;

				status = resp.getStatusCode();
				// A translator is looked up only on the gateway and only for statuses that may
				// carry a body; 1xx, 204 and 304 responses pass through untouched.
				if (PropertiesProfile.isGateway() && status != null
						&& !status.startsWith("1")
						&& !status.startsWith("204")
						&& !status.startsWith("304"))
				{
					trans = TranslationFactory.
							getTranslater(resp.getContentType());
				}
				if (trans == null) {
					// Content of the respond can not be translated at this point
					// allowed to pass through straight to the user
					String contentLength = resp.getResponseHeader("Content-length");

					// ok, pass response's open input stream, return to client
					fromServer = resp.getContentStream();
					if (contentLength == null) {
						isActive = false;
					}

				} else {
					// some change on this response is needed
					fromServer = trans.translate(resp, req);
					// available() gives the full length only when the translated stream holds all
					// of its content already read.
					if (fromServer != null)
					{
						resp.setContentLength(fromServer.available() );
					} else if (n_debug < 3) {
						//we have a broken connection
						n_debug++;
						continue;  //try to responding to this request
					}
				}

				// Location and Content-Location are rewritten after the body so they point back
				// through the gateway.
				if(PropertiesProfile.isGateway()) {
					// Public statement:
					// The caller of this method can not rely on resp being the same
					// after this method, that is the content of resp can be mutable
					// in this method...
					translateHeader(resp, req);
				}

				if (browser_traffic.messageEnabled()) {
					browser_traffic.message(
					  "Request  from Browser:\n" + req);
					browser_traffic.message(
					  "Response to   Browser:\n" + resp);
				}

				if (accessLogEnabled) {
					// The cast requires the request to be an HTTPRequest.
					acl.logEntry((HTTPRequest)req, resp);
				}

				// At this point, all about header manipulation is finished
				toBrowser = _theSocket.getOutputStream();

				// Header bytes are counted and written before any body.
				byte[] responseMsg = resp.getHeaderBytes();
				_numBytesSent += responseMsg.length;
				
				toBrowser.write(responseMsg);
				toBrowser.flush();
				// Only statuses that may carry a body are streamed, in 2048-byte chunks with a
				// flush after each; the bytes are added to _numBytesSent once read returns zero or
				// less.
				if (status != null 
					&& !status.startsWith("1")
					&& !status.startsWith("204") 
					&& !status.startsWith("304"))
				{
					// transfer content to browser
					int bytesRead = 0;
					int numBytesRead = 0;
					byte[] buf = new byte[2048];
					while (true) {
						numBytesRead = fromServer.read(buf);
						if (numBytesRead <= 0) {
							_numBytesSent += bytesRead;
							break;
						} else {
							bytesRead += numBytesRead;
							toBrowser.write(buf, 0, numBytesRead);
							toBrowser.flush();
						}
					}
				}
				try {
					// finish the connection to the browser
					toBrowser.flush();
				} catch (Exception e) {
				}
			} catch (IOException e) {
				// On a write or read failure, the back-end socket is closed when the stream
				// exposes one, so the server connection is not left open, and the loop ends.
				try {
					toBrowser.flush();
					if (fromServer instanceof CSBufferedInputStream)
					{
						Socket socket=((CSBufferedInputStream)fromServer).getSocket();
						socket.close();
					}
				} catch (Exception ex) {}
				isActive = false;
				GWDebug.debug.message(
					"Session failed to respond to client", e);
			} catch (NullPointerException npe) {
                        	isActive = false;
                        	GWDebug.debug.message(	
					"Session failed to respond to client", npe);
			} finally { //attempt to make sure all goes as best as it can
				try {
					// finish the connection to the browser
					toBrowser.flush();
				} catch (Exception ex) {}
			}
                }
                // Ends the loop after one pass; only the retry's continue skips this line.
                isActive = false;

	} //end-of-while(isActive===true)
        // On a certificate-enabled gateway, a request without a valid user session invalidates the
        // SSL session, so a later connection cannot resume it and must go through a full handshake
        // again.
        if (certificateEnabled.equalsIgnoreCase("true") && req != null)
        {
            com.meltatra.portalserver.session.Session session = null; 
            String sstr = req.getSessionID();
            if (sstr != null) session = getUserSession(req, new SessionID(sstr));

            if (session == null) {
                GWDebug.debug.message("SESSION:  INVALIDATE SSL");
                ((SSLSocket) _theSocket).invalidateSession();
            }
        }

	if (resp != null)
        {
		// Lets the response close the socket it holds.
		resp.closeSocket();
	}
	resp = null;
	setStillActive(false);
    }

    /**
     * Runs the notification servlet with a response object that writes straight to the client
     * socket, and returns null on success. On failure it returns an error page for
     * processNextRequest to send; the cast requires the request to implement HttpServletRequest.
     */
    private Response processNotificationRequest(Request req)
    {
        Response resp = null;
        DataOutputStream os = null;
        try
        {
            os = new DataOutputStream(
                     _theSocket.getOutputStream());
            GatewayServletResponse response = new GatewayServletResponse(
                                                   os);

            (new PLLNotificationServlet()).doPost((HttpServletRequest) req,
                    response);

        }
        catch (Exception ex)
        {
            GWDebug.debug.message("Session: Unable to process notification", ex);
            String errMsg = "Session: Unable to process notification";
            resp = new ErrorResponse(errMsg, null);
        }
        return resp;
    }

    /**
     * Handles a request with no target host. Without a valid session it goes to the
     * missing-protocol handler when the protocol is absent, or to the login redirect otherwise.
     * With a valid session, a root URI, the session's own domain or the "default" scheme goes to
     * the missing-protocol handler; anything else is answered from the Referer header.
     */
    private Response processNullHostRequest(Request req)
    {
	Response rssp = null;
	String sstr = req.getSessionID();
	if (sstr == null) {
		// User submitted no session...redirect to login page
		if (req.getProtocol() == null) {
			rssp = processMissingProtocolRequest(req);
		} else {
			rssp = getLoginRedirect(loginURL(req, _platformloginURL,
						false));
		}
	} else {
		SessionID sessionID = new SessionID(sstr);
		com.meltatra.portalserver.session.Session session =
				getUserSession(req, sessionID);
		if (session == null) {
			if (req.getProtocol() == null) {
				rssp = processMissingProtocolRequest(req);
			} else {
				// invalid session... redirect to login page
				rssp = getLoginRedirect(loginURL(req, 
					_platformloginURL, false));
			}
		} else {
			String sessionDomain = sessionID.getSessionDomain();
			// sessionDomain is trimmed before the comparison, so surrounding spaces in the stored
			// domain do not matter.
			if (req.getURI().equalsIgnoreCase("/") || 
			    req.getGatewayScheme().equals(sessionDomain.trim()) || 
			    req.getGatewayScheme().equals("default")){
				rssp = processMissingProtocolRequest(req);
			} else {
				// get here because rewriter has been misconfigured
				// to  rewriter a URL when it shouldn't have.
				// sub optimal.  Prepare a nicer error page back to browser
				// document relative links, need to short circuit
				// and not do full rewriting.
				GWDebug.debug.message("Warning: Rewriter misconfigured for embedded URL " 
				+ req.getURI() + " from " +  req.getRequestHeader("Referer"));
				String refererString = req.getRequestHeader("Referer");
				StringBuffer tmpstr = new StringBuffer(100);
				if (refererString == null) {

					rssp = new ErrorResponse("Session: Rewriter Misconfiguration", "Not Found", "404", null);
				} else {
					// The first space-separated token is dropped and the second is used as the
					// URL, so the value is expected to hold a name followed by the URL.
					StringTokenizer stok1 = new StringTokenizer(refererString," ");
					//host should be, type should be, complete URL should be
					stok1.nextToken();
					String refererURL = stok1.nextToken();
					refererURL = refererURL.trim();
					if ((refererURL == null) || (refererURL.equals(""))){
						rssp = new ErrorResponse("Session: Rewriter Misconfiguration", "Not Found", "404", null);
					} else {
						//good, we have Referer, lets recalculate gw base.
						tmpstr.append(_gwprotocol).append("://");

						if ((_gwport.equals("443") && 
							_gwprotocol.equals("https"))
							|| (_gwport.equals("80") && 
							_gwprotocol.equals("http")))
						{
							tmpstr.append(req.getGatewayHost()).append("/");
						} else {
							tmpstr.append(req.getGatewayHost()).append(":")
							.append(_gwport).append("/");
						}
						if (refererURL.indexOf(tmpstr.toString()) == 0) {

							//get rid of gateway prefix
							refererURL = refererURL.substring(tmpstr.length());
						}
						//now have landee site's protocol and host header
						String proto = refererURL.substring(0,refererURL.indexOf("//")-1);
						refererURL = refererURL.substring(refererURL.indexOf("//") + 2);
						//should have right hand side of host header in refererURL
						int slash = refererURL.indexOf("/");
						String host = slash < 0 ? refererURL : refererURL.substring(0, slash);
						//should have host name
						String newURL = tmpstr.toString() + proto + "://" + host + req.getURI();
						GWDebug.debug.message("Warning: Found Referer, redirecting request to " + newURL);
						rssp = new RedirectResponse(newURL);
					}
				}
			}
		}
	}
	return (rssp);
    }


    /**
     * On the gateway, the request is first authorised: a non-authenticated URL passes, but one
     * ending in "default" or the login path is sent to login. Any other URL needs a valid session
     * and permission in the URL privilege list. The response is then fetched, through the HTTP
     * proxy when configured or straight from the target.
     */
    private Response processProtocolRequest(Request req)
    {

        String rpHost = null;
        com.meltatra.portalserver.session.Session session = null;

        if (PropertiesProfile.isGateway())
        {
            if (isNonAuthenticatedURL(req))
            {
                String path = null;
                path = req.getURL();
                if (path.endsWith("default")
                    || path.endsWith(_platformloginURL))
                {
                    return getLoginRedirect(loginURL(req, _platformloginURL,
                        false));
                }
            }
            else
            {
                String sstr = req.getSessionID();
                if (sstr == null)
                {
                    GWLogManager.write("RProxy", GWLocale.getPFString(
                            "session4", new Object[] { _logId }));

                    return getLoginRedirect(loginURL(req, _platformloginURL,
                            false));
                }
                else
                {
                    SessionID sessionID = new SessionID(sstr);
                    session = getUserSession(req, sessionID);
                    if (session == null)
                    {
                        // invalid session... redirect to login page
                        return getLoginRedirect(loginURL(req, _platformloginURL,
                                true));
                    }
                    GWLogManager.write("RProxy", GWLocale.getPFString(
                            "session3", new Object[] { _logId,
                                    session.getClientID() }));

                    if (! isAccessControlAllowed(req, session)) {
                         return (new ErrorResponse("Access Denied", session));
                    }
                }
            }
        }

        // save the host, port, protocol information.
        String saveHost = req.getHost();
        // These fields are saved because the proxy branch overwrites them; they are restored after
        // the fetch, so later translation and logging see the original target.
        String savePort = req.getPort();
        String saveProtocol = req.getProtocol();
        String saveObject = req.getObject();
        rpHost = saveHost;

        Retriever retriever = null;
        if (_useHTTPProxy)
        { // connectiong to another proxy
            // The proxy host follows the session server when there is a session, and otherwise the
            // request host.
            String tempHost = getProxyHost(req);

            req.setHost(tempHost);
            req.setPort(_hpport);
            req.setProtocol(_hpprot);

            // req.setObject(req.getURL()) will drop the URL escape
            // characters
            req.setObject(new StringBuffer("/").append(req.getURL()).toString());
            retriever = RetrievalFactory.getRetriever2(_hpprot);
        }
        else
        {// directly connection to service

            String host = null;
            
            if (req.getPort().equals("80")) 
            {
                host = new String(new StringBuffer().append(
                        req.getProtocol()).append("://").append(
                        req.getHost()).toString());
            } 
            else 
            {
                host = new String(new StringBuffer().append(
                        req.getProtocol()).append("://").append(
                        req.getHost()).append(":").append(
                        req.getPort()).toString());
            }
            
            // A host matching the secureURL list is fetched over https even when the request says
            // http.
            if (secureURL.hasMatch(host)) {
                retriever = RetrievalFactory.getRetriever("https");
                GWDebug.debug.message("Session: HTTP in HTTPS mode");
            } else {
                retriever = RetrievalFactory.getRetriever(req.getProtocol());
                GWDebug.debug.message("Session: HTTP not in HTTPS mode");
            }
        }

        // session is null for non-authenticated URLs and outside gateway mode; error pages then
        // get no session.
        Response ret = retrieveResponse(req, rpHost, retriever, session);

        // restore the host, port, protocol information
        if (_useHTTPProxy)
        {
            req.setHost(saveHost);
            req.setPort(savePort);
            req.setProtocol(saveProtocol);
            req.setObject(saveObject);
        }

        return ret;
    }

    /**
     * Builds a small HTML report of the shared counters. The options follow "/statistics/" (12
     * characters) and are joined by '&'; a bare or shorter URI shows all three. For example,
     * "/statistics/req&sent" lists requests and bytes sent; unknown options are ignored.
     */
    private Response processStatisticsRequest(Request req)
    {
        String tmpStr;
        StringBuffer sb = new StringBuffer(50);
        sb.append("<html>");

        String url = req.getURI();

        // url should begin with /statistics/ followed by options
        // joined with "&", where options can be:
        // "req", "read", "sent", or just "reset"

        if ((url.startsWith("/statistics/")) && (url.length() > 12))
        {
            tmpStr = url.substring(12);
        }
        else
        {
            tmpStr = "req&read&sent";
        }

        // Only the exact option "reset" clears the counters, including HTTPRetriever's read count,
        // and it produces no figures.
        if (tmpStr.equals("reset"))
        {
            _numRequests = 0;
            _numBytesRead = 0;
            HTTPRetriever.numBytesRead = 0;
            _numBytesSent = 0;

            sb.append("<p>Reset is ok.</p></html>");
            return new StatisticsResponse(sb.toString());
        }

        StringTokenizer tokenizer = new StringTokenizer(tmpStr, "&");
        String opt = null;
        while (tokenizer.hasMoreTokens())
        {
            opt = tokenizer.nextToken();
            if (opt.equals("req"))
            {
                sb.append("<p>Number of Requests: ").append(
                            _numRequests).append("</p>");
            }
            else if (opt.equals("read"))
            {
                // Bytes read adds this class's counter and HTTPRetriever's.
                sb.append("<p>Number of Bytes Read: ").append(
                            _numBytesRead + HTTPRetriever.numBytesRead).append(
                            "</p>");
            }
            else if (opt.equals("sent"))
            {
                sb.append("<p>Number of Bytes Sent: ").append(
                            _numBytesSent).append("</p>");
            }
        }
        sb.append("</html>");
        return new StatisticsResponse(sb.toString());
    }

    /**
     * Fetches the response and maps failures. A redirect-scheme request for a host that is not a
     * configured server, not a domain web-proxy host, and not covered by TranslateAll is sent to
     * the browser as a direct redirect and is never fetched.
     */
    Response retrieveResponse(Request req, String rpHost,
            Retriever retriever, com.meltatra.portalserver.session.Session session)
    {
        Response resp = null;

        if (req.getGatewayScheme().equals("redirect"))
        {
            Vector servers = PropertiesProfile.getPFVector("servers");

            boolean insideHosts = false;
            String url = req.getURL();
            String path = req.getURI();
            path = path.substring(path.indexOf(':') + 3).toLowerCase();

            /*
             * if the request URL is in the servers list, we will handle it;
             * else, we will pass it to Web Proxy.
             */

            int size = servers.size();
            for (int i = 0; i < size; i++)
            {
                String serverURL = (String) servers.elementAt(i);
                String sName = null;
                int idx = serverURL.indexOf("://");
                if (idx == -1)
                {
                    sName = serverURL.toLowerCase();
                }
                else
                {
                    sName = serverURL.substring(idx + 3).toLowerCase();
                }
                if (path.startsWith(sName))
                {
                    insideHosts = true;
                    break;
                }
            }

            // NOTES: Rewriter will delegate all request to Web Prxoy when
            // TranslateAll flag is disabled for domain access
            boolean transFlag = PropertiesProfile.getAppBoolean(
                    "TranslateAll", false);
            if (!insideHosts
                    && !DomainWebProxyConfig.containHost(req.getHost())
                    && !transFlag)
            {
                return new RedirectResponse(url, false);
            }
        }

        resp = retriever.getResponse(req, rpHost, _logId);

        // connection problem
        if (resp == null)
        {
            if (req.getGatewayScheme().equals("redirect"))
            {
                // For the redirect scheme, a failed proxy connection is reported with the proxy
                // address; a failed direct connection sends the browser to the URL itself.
                if (req.getUseProxy())
                {
                    String errMsg = "Session: Unable to connect to web prox host:"
                            + req.getProxyHost()
                            + ":" + req.getProxyPort() + ".";
                    resp = new ErrorResponse(errMsg, session);
                }
                else
                {
                    resp = new RedirectResponse(req.getURL(), false);
                }
            }
            else
            {
                String errMsg;
                if (GWDebug.debug.debugEnabled())
                {
                    GWDebug.debug.message("Session: Unable to connect to host:  "
                            + req.getHost());
                }
                // Outside gateway mode the error page also receives the "Unknown Host" status
                // text.
                if (!PropertiesProfile.isGateway())
                {
                    errMsg = "Session: Unable to connect to host:  "
                            + req.getHost() + ".";
                    resp = new ErrorResponse(errMsg, UNKNOWN_HOST,
                        session);
                }
                else
                {
                    errMsg = "Session: Unable to connect to host:  "
                            + req.getHost() + ".";
                    resp = new ErrorResponse(errMsg, session);
                }
            }
        }
        else
        {
            if (PropertiesProfile.isGateway())
            {
                String statusText = resp.getStatusText();
                // On the gateway, an "Unknown Host" status from the retriever becomes a direct
                // redirect for the redirect scheme, after its back-end socket is closed; otherwise
                // the status text is changed to "Bad Gateway".
                if (statusText != null
                        && statusText.equals("Unknown Host"))
                {
                    if (req.getGatewayScheme().equals("redirect"))
                    {
                        BufferedInputStream ins = null;
                        ins = resp.getContentStream();
                        try
                        {
                            if (ins instanceof CSBufferedInputStream)
                            {
                                Socket socket=((CSBufferedInputStream)ins).getSocket();
                                socket.close();
                            }
                        } catch (Exception ex) {}
                        resp = new RedirectResponse(req.getURL(), false);
                    }
                    else
                    {
                        resp.setStatusText("Bad Gateway");
                    }
                }
            }
        }

        return resp;
    }

    /**
     * Sets the flag that isStillActive reports.
     */
    public void setStillActive(boolean active)
    {
        _moreElements = active;
    }

    /**
     * Fills virtualHost: rphost first, unchanged, then each whitespace-separated name from
     * ips.virtualhost, trimmed and lowercased. For example, "GW1 gw2.example.com" adds "gw1" and
     * "gw2.example.com". It returns early when that property is unset.
     */
    private static void setVirtualHostname()
    {
        if (rphost != null)
        {
            virtualHost.add(rphost);
        }

        String host = SystemProperties.get("ips.virtualhost", null);
        if (host == null)
        {
            return;
        }

        StringTokenizer st = new StringTokenizer(host);
        while (st.hasMoreTokens())
        {
            String hostname = st.nextToken().trim().toLowerCase();
            virtualHost.add(hostname);
        }
    }

    /**
     * Rewrites Location and, for HTTP responses only, Content-Location so they point through the
     * gateway, using the "urltext" translator. The "external" scheme is passed on as the
     * insideNetlet flag, and a redirect that reports no need for translation is left as it is.
     */
    private void translateHeader(Response response, Request request)
    {
        boolean insideNetlet = false;

        if (request.getGatewayScheme().equals("external"))
        {
            insideNetlet = true;
        }
        if (response instanceof RedirectResponse)
        {
            if (!((RedirectResponse) response).needTranslation())
            {
                return;
            }
        }

        String location = response.getResponseHeader("Location:");
        if (location != null)
        {
            String tmp = null;
            URLTranslator ucv = (URLTranslator) TranslationFactory
                    .getTranslater("urltext");
            if (ucv == null)
            {
                GWDebug.debug.message("**** Couldn't find URLTranslator!!");
                return;
            }
            // The fourth argument tells the translator whether the value starts with the header
            // name; this test ignores case.
            tmp = ucv.translateURL(location, response, request, location
                    .toLowerCase().startsWith("location:"), insideNetlet);
            if (GWDebug.debug.debugEnabled())
            {
                GWDebug.debug.message(new StringBuffer("Translated from [")
                        .append(location).append("] to [").append(tmp).append(
                                "]").toString());
            }

            response.setLocation(tmp);
        }

        // not a HTTP reponse
        if (!(response instanceof HTTPResponse))
        {
            return;
        }

        String contentLocation = response
                .getResponseHeader("Content-Location:");

        if (contentLocation != null)
        {
            String tmp = null;
            URLTranslator ucv = (URLTranslator) TranslationFactory
                    .getTranslater("urltext");
            if (ucv == null)
            {
                GWDebug.debug.message("**** Couldn't find URLTranslator!!");
                return;
            }
            // Unlike the Location check, this prefix test is case-sensitive.
            tmp = ucv.translateURL(contentLocation, response, request,
                    contentLocation.startsWith("Content-Location:"),
                    insideNetlet);
            if (GWDebug.debug.debugEnabled())
            {
                GWDebug.debug.message(new StringBuffer("Translated from [")
                        .append(contentLocation).append("] to [").append(tmp)
                        .append("]").toString());
            }

            ((HTTPResponse) response).setContentLocation(tmp);
        }
    }

    protected static MatchHttps secureURL = new MatchHttps("secureURL");
}
