package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;

/**
 * The user's mail session: settings, the mail account with its folders and
 * messages, the outbox and the address books. The applet writes it to its
 * offline cache file.
 */
public class Session implements Serializable {
    /**
     * Sent with INIT and RECONNECT, and shared by every Session.
     */
    static String context;

    public String sessionId;
    // 1 the mail host refused the login, 2 the session was reset, 3 the profile could not be read
    public int problemCode;
    public Preferences prefs = new Preferences();
    public Account primaryAccount = new Account();
    public Outbox outbox = new Outbox();
    public PersonalAddressBook pab = new PersonalAddressBook();
    /**
     * Slot 0 holds pab; answer restores that after INIT replaces both.
     */
    public AddressBook[] addressBooks = { pab };
    public boolean connected;

    public static void setContext(String c) {
        context = c;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Asks the server for a new session, the profile and the INBOX. */
    public void init(Controller ctl) {
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.INIT), context });
    }

    /** Logs in again, keeping the folders and messages held here. */
    public void reconnect(Controller ctl) {
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.RECONNECT), context });
    }

    public void disconnect(Controller ctl) {
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.DISCONNECT) });
    }

    public void forceDisconnect() {
        connected = false;
    }

    public void saveProfile(Controller ctl) {
        // Only prefs and the personal entries are sent; the other address books are not.
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.SAVEPROFILE), prefs,
            pab.addressBook });
    }

    /**
     * res is null offline, which leaves the session disconnected.
     */
    void answer(Controller ctl, int op, Serializable[] res) {
        switch (op) {
        case Request.INIT:
        case Request.RECONNECT:
            if (res == null) {
                connected = false;
                break;
            }
            Session s = (Session) res[0];
            sessionId = s.sessionId;
            problemCode = s.problemCode;
            connected = s.connected;
            // Only a connected INIT replaces settings, account and address books; RECONNECT keeps
            // what is held here.
            if (op == Request.INIT && s.connected) {
                prefs = s.prefs;
                primaryAccount = s.primaryAccount;
                pab = s.pab;
                addressBooks = s.addressBooks;
                addressBooks[0] = pab;
            }
            break;
        case Request.DISCONNECT:
            connected = false;
            break;
        case Request.SAVEPROFILE:
            // Saved when the reply's first element is null. This returns without calling
            // sessionUpdated.
            ctl.profileSaved(res != null && res[0] == null);
            return;
        }
        ctl.sessionUpdated(this);
    }
}
