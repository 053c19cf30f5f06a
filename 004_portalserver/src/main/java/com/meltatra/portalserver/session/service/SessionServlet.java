package com.meltatra.portalserver.session.service;

import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The session server, mapped at /session/*, for Session in other JVMs.
 * GET /session/&lt;op&gt;?sid=..., op one of
 * get (&amp;reset=true|false), set (&amp;name=..&amp;value=..), destroy,
 * addListener (&amp;url=notification URL). The reply is text/plain in
 * properties format; an unknown session gives 404, a caller that is not one
 * of the trusted servers (setting ips.session.trustedservers, blank-separated
 * hosts) 403.
 */
public class SessionServlet extends HttpServlet {

    public void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
	if (!isTrusted(req.getRemoteAddr())) {
	    res.sendError(403, "Not a trusted server");
	    return;
	}
	InternalSession is = InternalSession.getSession(new SessionID(req.getParameter("sid")));
	String op = req.getPathInfo();
	if (is == null) {
	    res.sendError(404, "No such session");
	    return;
	}
	Properties p = new Properties();
	if ("/get".equals(op)) {
	    p = is.getInfo("true".equals(req.getParameter("reset")));
	} else if ("/set".equals(op)) {
	    is.putProperty(req.getParameter("name"), req.getParameter("value"));
	} else if ("/destroy".equals(op)) {
	    is.destroy();
	} else if ("/addListener".equals(op)) {
	    is.addNotificationURL(req.getParameter("url"));
	} else {
	    res.sendError(400, "Unknown operation " + op);
	    return;
	}
	res.setContentType("text/plain");
	ServletOutputStream out = res.getOutputStream();
	p.store(out, null);
	out.close();
    }

    static boolean isTrusted(String addr) {
	StringTokenizer st = new StringTokenizer(
	    SystemProperties.get("ips.session.trustedservers", "127.0.0.1"));
	while (st.hasMoreTokens()) {
	    try {
		if (InetAddress.getByName(st.nextToken()).getHostAddress().equals(addr)) {
		    return true;
		}
	    } catch (UnknownHostException e) {
	    }
	}
	return false;
    }
}
