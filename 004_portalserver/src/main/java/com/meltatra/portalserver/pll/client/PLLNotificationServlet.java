package com.meltatra.portalserver.pll.client;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Receives the session server's change notices (POST, form encoded:
 * sid=&lt;session id&gt;&amp;type=&lt;SessionEvent type&gt;), answers, then tells
 * this JVM's listeners of that session (a listener may end the JVM, e.g. the
 * gateway's restart). Only the URL that this JVM gave the session servers
 * (ending in Session.NOTICE_KEY) is served; any other gets 403.
 */
public class PLLNotificationServlet extends HttpServlet {

    public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
	if (!req.getRequestURI().endsWith("/" + Session.NOTICE_KEY)) {
	    res.sendError(403, "Not a notification URL of this server");
	    return;
	}
	Hashtable h = HttpUtils.parsePostData(req.getContentLength(), req.getInputStream());
	String sid = ((String[]) h.get("sid"))[0];
	int type = Integer.parseInt(((String[]) h.get("type"))[0]);
	res.setContentType("text/plain");
	PrintWriter out = res.getWriter();
	out.println("OK");
	out.close();
	Session.notifyListeners(new SessionID(sid), type);
    }
}
