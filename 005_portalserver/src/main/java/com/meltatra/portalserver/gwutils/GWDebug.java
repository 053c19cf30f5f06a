/*
 * Holds the gateway's shared Debug channel; debug stays null until createDefault runs.
 */
package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.util.Debug;

/**
 * GWDebug -- the gateway's debug channel.
 */
public class GWDebug {

    public static Debug debug = null;

    public static void createDefault(String name) {
	debug = Debug.getInstance(name);
    }
}
