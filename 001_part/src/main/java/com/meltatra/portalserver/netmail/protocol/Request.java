package com.meltatra.portalserver.netmail.protocol;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * A batch of queued operations, carried to the mail servlet when the thread
 * runs, whose answers go back to the Controller.
 *
 * Wire format (shared with the servlet): the body of the POST is a
 * serialized Vector of Serializable[] {Integer op, args...}; the reply is a
 * serialized Vector with one Serializable[] answer per operation, then a
 * serialized Vector of Serializable[] {Integer tag, objs...} for asyncResponse.
 * HTTP 401 asks for authentication, 410 names an unknown session.
 * Without a URL (offline) every operation is answered from the cached Session.
 */
public class Request extends Thread {
    /**
     * Op codes travel as an Integer in op[0] and must match the servlet's numbering.
     */
    public static final int INIT = 1, RECONNECT = 2, DISCONNECT = 3, SAVEPROFILE = 4, LIST = 5,
        OPEN = 6, FETCH = 7, EXPUNGE = 8, CREATE = 9, RENAME = 10, DELETE = 11, SEARCH = 12,
        LOAD = 13, HEADER = 14, FLAG = 15, COPY = 16, SEND = 17, ADDRESSES = 18;
    /**
     * Tags are a separate space from op codes, so sharing 7 with FETCH does no harm.
     */
    public static final int NEWMAIL = 7;   // asyncResponse tag

    // Set by the page for an applet that runs on the client's own machine; the
    // transport is the same.
    public static boolean local;

    Controller ctl;
    URL url;
    /**
     * Parallel vectors: targets[i] receives the answer to ops[i].
     */
    Vector ops = new Vector(), targets = new Vector();
    /**
     * Volatile so run sees a terminate called from another thread.
     */
    volatile boolean terminated;
    HttpURLConnection conn;

    public Request(Controller ctl, URL url) {
        this.ctl = ctl;
        this.url = url;
    }

    public Request(Controller ctl) {
        this(ctl, null);
    }

    synchronized void add(Object target, Serializable[] op) {
        targets.addElement(target);
        ops.addElement(op);
    }

    public void terminate() {
        terminated = true;
        // Read once, because run clears conn when it ends. Disconnecting breaks a blocked read so
        // run returns promptly.
        HttpURLConnection c = conn;
        if (c != null)
            c.disconnect();
    }

    public void run() {
        int code = 0;
        Vector wire = new Vector(), results = null, async = null;
        // Personal address book operations stay off the wire, and offline every operation does.
        for (int i = 0; i < ops.size(); i++) {
            if (url != null && !(targets.elementAt(i) instanceof PersonalAddressBook))
                wire.addElement(ops.elementAt(i));
        }
        try {
            if (wire.size() > 0) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
                ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
                out.writeObject(wire);
                out.close();
                int status = conn.getResponseCode();
                // Any failure leaves results null, so the wired operations get no answer.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
                    code = 5;
                else if (status == HttpURLConnection.HTTP_GONE)
                    code = 6;
                else if (status != HttpURLConnection.HTTP_OK)
                    code = 3;
                else {
                    // The length is -1 when the server gives none.
                    ctl.responseStarted(this, conn.getContentLength());
                    // Counts bytes for progress as the object stream pulls them; end of stream is
                    // not counted.
                    ObjectInputStream in = new ObjectInputStream(new FilterInputStream(conn.getInputStream()) {
                        public int read() throws IOException {
                            int c = super.read();
                            if (c >= 0)
                                ctl.responseBytesRead(Request.this, 1);
                            return c;
                        }
                        public int read(byte[] b, int off, int len) throws IOException {
                            int n = super.read(b, off, len);
                            if (n > 0)
                                ctl.responseBytesRead(Request.this, n);
                            return n;
                        }
                    });
                    // Same order as the servlet writes them: answers first, then asynchronous
                    // messages.
                    results = (Vector) in.readObject();
                    async = (Vector) in.readObject();
                    in.close();
                }
            }
        } catch (Exception e) {
            // After terminate, the disconnect makes the stream fail, and that failure is not
            // logged.
            if (!terminated)
                System.out.println("Request: " + e);
            code = 3;
        }
        conn = null;
        // A terminated request answers nothing and reports code 1.
        if (terminated) {
            ctl.responseFinished(this, 1);
            return;
        }
        int r = 0;
        // r counts only wired operations, so answers line up. For ops FETCH, address-book search,
        // FLAG, results[0] answers FETCH and results[1] answers FLAG.
        for (int i = 0; i < ops.size(); i++) {
            Object t = targets.elementAt(i);
            Serializable[] op = (Serializable[]) ops.elementAt(i);
            Serializable[] res = null;
            if (url != null && !(t instanceof PersonalAddressBook)) {
                if (results == null)
                    continue;
                res = (Serializable[]) results.elementAt(r++);
            }
            answer(t, op, res);
        }
        for (int i = 0; async != null && i < async.size(); i++) {
            Serializable[] a = (Serializable[]) async.elementAt(i);
            // Drops the tag: {7, a, b} gives tag 7 and objs {a, b}.
            Serializable[] objs = new Serializable[a.length - 1];
            System.arraycopy(a, 1, objs, 0, objs.length);
            ctl.asyncResponse(((Integer) a[0]).intValue(), objs);
        }
        ctl.responseFinished(this, code);
    }

    // res is null offline.
    void answer(Object t, Serializable[] op, Serializable[] res) {
        int code = ((Integer) op[0]).intValue();
        if (t instanceof Session)
            ((Session) t).answer(ctl, code, res);
        else if (t instanceof Account)
            ((Account) t).answer(ctl, op, res);
        else if (t instanceof Folder)
            ((Folder) t).answer(ctl, code, op, res);
        else if (t instanceof Message && code != LOAD)
            ((Message) t).answer(ctl, code, op, res);
        else if (t instanceof MessagePart)
            ((MessagePart) t).answer(ctl, res);
        else if (t instanceof NewMessage) {
            if (res != null)    // offline the message stays in the outbox
                ctl.newMessageSent((NewMessage) t, (String) res[0]);
        }
        else if (t instanceof AddressBook)
            ((AddressBook) t).answer(ctl, op, res);
    }
}
