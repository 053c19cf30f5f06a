package com.meltatra.portalserver.session;

/** A change of a session: its new state (1, 2, 3) or a property change. */
public class SessionEvent {

    /**
     * Values 1 to 3 match the InternalSession states that the session has just entered.
     */
    public static final int ACTIVATED = 1;
    public static final int TIMED_OUT = 2;
    public static final int DESTROYED = 3;
    /**
     * Not a state: it is sent when a property of the session is put.
     */
    public static final int PROPERTY_CHANGED = 4;

    private Session session;
    private int type;

    public SessionEvent(Session session, int type) {
	this.session = session;
	this.type = type;
    }

    public Session getSession() {
	return session;
    }

    public int getType() {
	return type;
    }
}
