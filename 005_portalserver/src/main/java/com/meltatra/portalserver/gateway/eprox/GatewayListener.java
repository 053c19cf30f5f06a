/*
 * Session listener that restarts the gateway on any change to the application session: it tears
 * down the native part through GW, launches EProxy.GWStartCMD, and exits the JVM with status 1
 * even when the launch fails.
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionListener;

class GatewayListener implements SessionListener {

    public GatewayListener() {
    }

    public void sessionChanged(SessionEvent e) {

        String startGW = EProxy.GWStartCMD;

        try {
            GWDebug.debug.message("Restarting gateway!");
            GW gw = new GW();
            gw.unrun_GW();
            Runtime.getRuntime().exec(startGW);
        } catch(Exception ex) {
            GWDebug.debug.message("Unable to restart gateway!");
            ex.printStackTrace();
        }
        System.exit(1);

    }

}
