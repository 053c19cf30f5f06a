/*
 * Thin wrapper that loads the MakeMe native library when the class is first used; run_GW and
 * unrun_GW call its two native methods.
 */
package com.meltatra.portalserver.gateway.eprox;

public class GW
{
    private static final String sccsID = "@(#)GW.java\t1.1 00/10/18 Example Vendor";

    static {
        // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found, so the
        // first use of GW fails.
        System.loadLibrary("MakeMe");
    }

    public native void MakeMe();
    public native void MeMake();

    public void run_GW() {
    	MakeMe();
    }

    public void unrun_GW() {
        MeMake();
    }


}
