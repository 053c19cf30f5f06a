/*
 * Builds HTML help links for one locale by putting user_help/ in front of a page path and handing
 * it to an AppHelp made for that locale, so "nf.html" becomes user_help/nf.html.
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.util.AppHelp;

class NetFileHelp {
    private static final String sccsID = "@(#)NetFileHelp.java\t1.2 00/02/02 Sun Microsystems, Inc.";

    AppHelp appHelp = null;
    String locale = "";

    NetFileHelp(String localeStr) {
        locale = localeStr;
        appHelp = new AppHelp(locale);
    }

    String getHelpLink(String URLpath, String visibleText ) {
        return appHelp.getHTMLHelpLink("user_help/"+URLpath,visibleText);
    }
}
