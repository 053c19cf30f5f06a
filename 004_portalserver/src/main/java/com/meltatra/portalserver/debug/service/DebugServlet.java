/*
 * Answers GET requests from the debug applet. It looks up the caller's session and runs the
 * super-administrator check before anything else. Only then does it build a DebugDataSet from the
 * URI.
 */
package com.meltatra.portalserver.debug.service;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;

/**
 * /DebugServlet/<request>: the data of the debug applet (see DebugDataSet),
 * as text/plain, for a logged-in super administrator only.
 */
public class DebugServlet extends HttpServlet {

    static Debug debug = Debug.getInstance("iwtDebug");

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
	Session session = null;
	try {
	    // A failed lookup is only logged, and the null session then gets 403.
	    session = Session.getSession(new SessionID(req));
	} catch (Exception e) {
	    debug.message("DebugServlet: no session", e);
	}
	// The check comes before the URI is parsed, so unknown request names from other callers get
	// 403, not 404.
	if (session == null || !new AdminCheck(debug).isSuperAdmin(session)) {
	    res.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied");
	    return;
	}
	String uri = req.getRequestURI();
	// The query is put back because DebugDataSet reads it from the URI.
	if (req.getQueryString() != null) {
	    uri += "?" + req.getQueryString();
	}
	try {
	    String msg = new DebugDataSet(uri).getMessage();
	    res.setContentType("text/plain; charset=ISO-8859-1");
	    PrintWriter out = res.getWriter();
	    out.print(msg);
	    out.close();
	} catch (MalformedURLException e) {
	    // An unknown request name gives 404 with DebugDataSet's message.
	    res.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
	}
    }
}
