package com.meltatra.portalserver.session;

/** Told when a session it listens to changes (see Session.addSessionListener). */
public interface SessionListener {

    /**
     * Called with type ACTIVATED, TIMED_OUT, DESTROYED or PROPERTY_CHANGED.
     */
    public void sessionChanged(SessionEvent e);
}
