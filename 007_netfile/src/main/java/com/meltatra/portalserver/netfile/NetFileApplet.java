/*
 * Serves the HTML page that launches the NetFile applet, or a page that closes the window when the
 * query string contains "exit". doGet takes the title, colors and messages from a resource bundle
 * for the default locale. It uses the User-Agent header to pick the Mac or non-Mac applet archive,
 * and stops early with a message for Mac MSIE 5.0. The applet gets fixed servlet URLs, the escaped
 * agent string and the user's HTML charset from the session profile as parameters.
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetFileApplet extends HttpServlet {
    private static final String sccsID = "@(#)NetFileApplet.java 1.65 99/11/05 Sun Microsystems, Inc.";
    
    /**
     * This object is used to retrieve UI strings from the
     * properties file(s)
     */
    static ResourceBundle userResources;
    static Locale userLocale = Locale.getDefault();
    
    /**
     * Get users browser version and return appropriate file transfer
     * html snippets
     */
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // The bundle is reloaded into a static field shared by all instances on every request;
        // doGet is synchronized, so two requests cannot interleave on it.
        userResources = ResourceBundle.getBundle("iwtNetFileServlet", userLocale);
        PrintWriter out = res.getWriter();
        res.setContentType("text/html");
        String bgcolor = userResources.getString("bgcolorS");
        String text = userResources.getString("textcolorS");

        out.println("<html><head><title>"+userResources.getString("nftitle")+"</title></head>");
        out.print("<body text='");
        out.print(text);
        out.print("'");
        out.print(" bgcolor='");
        out.print(bgcolor);
        out.print("'>");
        out.println("<h2>"+userResources.getString("nftitle")+"</h2>");
        
        // Exit
        String qs = req.getQueryString();
        // "exit" anywhere in the query string matches, such as the exitP=exit that the applet's
        // exitURL sends back.
        if ( qs != null && qs.indexOf("exit") != -1) {
            out.println("<HEAD><SCRIPT LANGUAGE=\"Javascript\">"+"window.close();"+"</SCRIPT></HEAD>");
        // UI
        } else {
            String userAgent = req.getHeader("user-agent");
            // True when the agent contains either "Mac_PowerPC" or "Macintosh".
            boolean Macintosh = (
                userAgent.indexOf("Mac_PowerPC") == -1 && userAgent.indexOf("Macintosh") == -1 ? false : true);
            
            // CURRENTLY RETURNING WITHOUT INVOKING APPLET FOR IE 5.0 MAC
                
            out.println("<p><b>");
            // Mac MSIE 5.0 gets only the macie50 message, and the method returns before any applet
            // tag or the final html line is written.
            if (Macintosh && userAgent.indexOf("MSIE 5.0") != -1){
                out.println(userResources.getString("macie50")); 
                out.println("</p></b>"+"\n"+"</html>");
                out.close();
                return;
            } else {
                out.println(userResources.getString("nftext")+"</p></b>");
            }

            // Applet
            if (Macintosh) {
                // Mac clients get the mac jar plus the cookie name (with a default when the
                // property is unset) and the session ID; the other branch gets the standard jar
                // and a cab archive instead.
                out.println("<applet code=rp.class codebase=/netfile archive=ips_nfui.mac.jar height=2 width=1 MAYSCRIPT>");
                // Cookiename
                out.println("<param name=\"cookiename\" value=\""+ SystemProperties.get("ips.cookie.name", "iPlanetPortalServer")+ "\">");
                // sessionId
                SessionID sid = new SessionID(req);
                out.println("<param name=iPSsessionID value=\""+sid.toString()+"\">");

            } else {
                out.println("<applet code=rp.class codebase=/netfile archive=ips_nfui.jar height=2 width=1 MAYSCRIPT>");
                out.println("<param name=cabbase value=ips_nfui.cab>");
            }

            // The agent text comes from the client and sits inside a quoted value, so it is
            // escaped first; a "x" becomes a &quot;x&quot;.
            out.println("<param name=agent value=\"" + escapeAttribute(userAgent) + "\">");
            out.println("<param name=uploadURL value=/NetFileUploadServlet>");
            out.println("<param name=NetFileURL value=/NetFileServlet>");
            out.println("<param name=InitURL value=/NetFileLiteUIServlet>");
            out.println("<param name=exitURL value=/NetFileApplet?exitP=exit>");
            out.println("<param name=userCharset value=" + getUserHtmlCharset(req) + ">");
            
            out.println("</applet>");
        }
        out.println("</html>");
        out.close();
    }

    // Escapes text for use inside a quoted HTML attribute value
    private static String escapeAttribute(String value) {
        // Only these five characters are replaced by entities and all others pass through, so
        // Tom's <b> becomes Tom&#39;s &lt;b&gt;.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
     
    /**
     * Finds the session for the request's session ID and scans the profile attributes matching
     * iwtUser-*. For each name containing iwtUser-HTMLcharset it keeps the last value enumerated,
     * so the final value wins.
     */
    String getUserHtmlCharset(HttpServletRequest req) {
        SessionID sid = new SessionID(req);
        String pattern = "iwtUser-*";
        Enumeration keys = null;
        String attr = "";
        String htmlCharset = "";
        try {
            // Get the UserProfile object from the session id
            Session session = Session.getSession(sid);
            Profile profile = session.getUserProfile();
            
            // Loop through the matching attributes and find matching attribute
            keys = profile.getAttributes(pattern).keys();
            while (keys.hasMoreElements()) {
                attr = (String)keys.nextElement();
                if ((attr.indexOf("iwtUser-HTMLcharset", 0)>=0)) {                    
                    for(Enumeration enumx = profile.getAttribute(attr); enumx.hasMoreElements();) {
                        htmlCharset = (String)enumx.nextElement();
                    }
                }   
            }
            return htmlCharset;
        } catch (Exception e) {
        }
        // Any exception from the session or profile lookup is swallowed, and the charset found so
        // far is returned, or "" if none was found.
        return htmlCharset;    
    }     
    
    public synchronized void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);
    }
}
