/*
 * Writes the start of the NetFile HTML page: the HTML and HEAD tags and a banner table of four
 * rows spanning five columns. The background colors and image paths for the table are read by key
 * from the attribs table.
 */
package com.meltatra.portalserver.netfile;

import java.io.PrintWriter;
import java.util.Hashtable;

class NetFileLiteUIHeader {
    private static final String sccsID = "@(#)NetFileLiteUIHeader.java\t1.1 00/04/11 Sun Microsystems, Inc.";

    void doHeader(Hashtable attribs, PrintWriter out) {
        // Each image path is "/images" followed directly by the attribute value, so "/logo.gif"
        // gives /images/logo.gif. A key missing from attribs is written into the output as the
        // text null.
        out.print("<HTML>" +
            "<HEAD>"+
            "<TITLE>NetFile</TITLE>"+
            "<TABLE WIDTH='100%' BORDER='0' CELLPADDING='0' CELLSPACING='0'>"+
            "<TR>"+
            "<TD COLSPAN=5 BGCOLOR='"+(String)attribs.get("productnamebgcolor")+"'>"+"&nbsp;"+"</TD>"+
            "</TR>"+
                
            "<TR>"+
            "<TD COLSPAN=3 BGCOLOR='"+(String)attribs.get("productnamebgcolor")+"'>"+"<IMG ALIGN=left SRC='/images"+(String)attribs.get("productnamegif")+"'>"+"</TD>"+
            "<TD COLSPAN=1 BGCOLOR='"+(String)attribs.get("ipslogobgcolor")+"'>"+"<IMG ALIGN=right SRC='/images" +(String)attribs.get("ipslogogif")+"'>"+"</TD>"+
            "<TD COLSPAN=1 BGCOLOR='"+(String)attribs.get("ipslogobgcolor")+"'>"+"&nbsp;"+"</TD>"+
            "</TR>"+

            "<TR>"+
            "<TD COLSPAN=5 BGCOLOR='"+(String)attribs.get("ipslogobgcolor")+"'>"+"&nbsp;"+"</TD>"+
            "</TR>"+

            "<TR>"+
            "<TD COLSPAN=4 BGCOLOR='"+(String)attribs.get("snawhitebgcolor")+"'>"+"<IMG ALIGN=right SRC='/images"+(String)attribs.get("snawhitegif") +"'>"+"</TD>"+
            "<TD COLSPAN=1 BGCOLOR='"+(String)attribs.get("snawhitebgcolor")+"'>"+"&nbsp;"+"</TD>"+
            "</TR>"+

            "</TABLE>"+
            "</head>");
    }
}
