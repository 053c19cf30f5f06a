package com.meltatra.portalserver.gwutils;

/**
 * SystemMonitorThread -- the gateway's memory watchdog. Every interval
 * (ms) it compares the used heap with the threshold (percent of the
 * maximum heap); above it, it logs and collects garbage.
 */
public class SystemMonitorThread extends Thread {

    private long interval = 60000;
    private short threshold = 90;

    public SystemMonitorThread() {
	super("SystemMonitorThread");
	// As a daemon thread it does not keep the JVM alive.
	setDaemon(true);
    }

    public SystemMonitorThread(long interval, short threshold) {
	this();
	this.interval = interval;
	this.threshold = threshold;
    }

    public void run() {
	Runtime rt = Runtime.getRuntime();
	while (true) {
	    try {
		sleep(interval);
	    } catch (InterruptedException e) {
		// An interrupt ends the watchdog.
		return;
	    }
	    // Multiplying before dividing keeps integer precision. Example: total 512 MB, free 112 MB,
	    // max 1000 MB gives 400*100/1000 = 40.
	    long percent = (rt.totalMemory() - rt.freeMemory()) * 100 /
		rt.maxMemory();
	    if (percent >= threshold) {
		GWDebug.debug.warning("SystemMonitorThread: memory use " +
		    percent + "% reached " + threshold + "%, collecting garbage");
		System.gc();
	    }
	}
    }
}
