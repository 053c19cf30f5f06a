/*
 * Answers func=initOptions with plain name=value lines: the session ID, the client ID, the mail
 * host, then the iwtNetFile-* and iwtUser-* profile attributes. A failure, another func included,
 * adds an ERROR: line after whatever was already printed, and a blank line ends the reply.
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Starts the file applet: func=initOptions answers the user, the session, the mail server and
 * the user's iwtNetFile settings (hosts and window saved by putSessionInfo among them).
 */
public class NetFileLiteUIServlet extends HttpServlet {

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        res.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = res.getWriter();
        try {
            if (!"initOptions".equals(req.getParameter("func"))) {
                // Another or missing func goes out through the catch as ERROR: plus that value.
                throw new IOException(req.getParameter("func"));
            }
            Session session = NetFileServlet.getSession(req);
            Profile profile = session.getUserProfile();
            out.println("usersession=" + new SessionID(req));
            out.println("userid=" + session.getClientID());
            out.println("mailserver=" + SystemProperties.get("ips.mail.host", "127.0.0.1"));
            Hashtable attrs = profile.getAttributes("iwtNetFile-*");
            // A name found in both tables appears once; only the keys are used, as each value is
            // read again below.
            attrs.putAll(profile.getAttributes("iwtUser-*"));
            for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                // An attribute without values prints as name=; with several values, the last one
                // wins.
                String value = "";
                for (Enumeration v = profile.getAttribute(name); v.hasMoreElements();) {
                    value = (String) v.nextElement();
                }
                out.println(name + "=" + value);
            }
        } catch (Exception e) {
            out.println("ERROR:" + e.getMessage());
        }
        out.println();
        out.close();
    }
}
