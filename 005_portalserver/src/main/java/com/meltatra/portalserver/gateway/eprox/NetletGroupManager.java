package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.SessionListener;

import java.util.Hashtable;
import java.util.Vector;

/**
 * NetletGroupManager -- the netlet tunnels of each session. When a session
 * times out or is destroyed, its tunnels are closed.
 */
class NetletGroupManager {

    /**
     * One manager for the whole gateway.
     */
    private static NetletGroupManager ngm = new NetletGroupManager();

    /* session ID -> Vector of RWGroupCrypt */
    private Hashtable groups = new Hashtable();

    public static NetletGroupManager getNetletGroupManager() {
	return ngm;
    }

    public synchronized void registerReaderWriter(RWGroupCrypt rw,
	final String sid) throws SessionException {
	// The session listener is added only when a session's first tunnel registers. Later tunnels
	// reuse it.
	Vector v = (Vector) groups.get(sid);
	if (v == null) {
	    v = new Vector();
	    groups.put(sid, v);
	    Session.getSession(new SessionID(sid)).addSessionListener(
		new SessionListener() {
		    public void sessionChanged(SessionEvent e) {
			if (e.getType() == SessionEvent.TIMED_OUT ||
			    e.getType() == SessionEvent.DESTROYED) {
			    // Runs on the notifying thread. close holds the lock only while removing the
			    // entry.
			    close(sid);
			}
		    }
		});
	}
	// Finished tunnels are dropped on each registration. The loop walks backwards so removals
	// don't shift entries it has not visited yet.
	for (int i = v.size() - 1; i >= 0; i--) {
	    if (((RWGroupCrypt) v.elementAt(i)).isDone()) {
		v.removeElementAt(i);
	    }
	}
	v.addElement(rw);
    }

    /** Forgets the tunnels of the session (they go on). */
    public synchronized void unregister(String sid) {
	groups.remove(sid);
    }

    private void close(String sid) {
	Vector v;
	synchronized (this) {
	    // The tunnels are stopped outside the lock, so slow socket closes don't hold up
	    // registrations.
	    v = (Vector) groups.remove(sid);
	}
	for (int i = 0; v != null && i < v.size(); i++) {
	    ((RWGroupCrypt) v.elementAt(i)).stop();
	}
    }
}
