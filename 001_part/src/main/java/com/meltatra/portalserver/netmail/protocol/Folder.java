/*
 * Models one mail folder, the headers loaded so far sorted by message number, and its place in the
 * account. The operation methods only queue requests through queue. The reply comes back to
 * answer: open, fetch, expunge and search hand the folder state to merge, while create, rename and
 * delete update the account table. Each outcome is then reported to the controller with a reason
 * code. A null reply makes expunge and search work on the held messages alone, with matches doing
 * the offline search.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A mail folder and the headers of its messages that have been loaded.
 * UID is the folder's UID validity (-1 until the folder is opened).
 */
public class Folder implements Serializable {

    /** Names a folder, a message in it (uid) and a part of that (part). */
    public static class Ref implements Serializable {
        public String name;
        public long uid;
        public String part;

        public Ref(String name, long uid, String part) {
            this.name = name;
            this.uid = uid;
            this.part = part;
        }

        /** The query arguments that name the part for the servlet. */
        public String toArgString() {
            // The single-argument URLEncoder.encode uses the platform default charset; part is
            // appended unencoded.
            return "folder=" + URLEncoder.encode(name) + "&uid=" + uid
                + (part != null ? "&part=" + part : "");
        }
    }

    public String name, originalName;
    /**
     * Stays -1 until merge stores the host's value; a later different value makes merge drop every
     * held message.
     */
    public long UID = -1;
    public Account account;
    public int exists;
    public boolean isDeleted, isParent, isReadOnly, created;
    public Vector msgs = new Vector();

    public Folder(Account account, String name, boolean created) {
        this.account = account;
        // originalName keeps the first name, while a rename answer changes only name.
        this.name = this.originalName = name;
        this.created = created;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getOriginalName() {
        return originalName == null ? getName() : originalName;
    }

    public int size() {
        return msgs.size();
    }

    public Enumeration getMessages() {
        return msgs.elements();
    }

    Message find(long uid) {
        for (int i = 0; i < msgs.size(); i++) {
            Message m = (Message) msgs.elementAt(i);
            if (m.uid == uid)
                return m;
        }
        return null;
    }

    /** Adds a message in the order of message numbers, unless it is here already. */
    public synchronized void addMessage(Message m) {
        // A uid below 0, as on offline copies, is never checked for duplicates.
        if (m.uid >= 0 && find(m.uid) != null)
            return;
        m.folder = this;
        int i = msgs.size();
        // Walks back past higher numbers, so adding in rising order takes one step; with 1, 3 and
        // 5 held, adding 4 goes before 5.
        while (i > 0 && ((Message) msgs.elementAt(i - 1)).msgnum > m.msgnum)
            i--;
        msgs.insertElementAt(m, i);
        if (m.msgnum > exists)
            exists = m.msgnum;
    }

    public boolean isCreated() {
        return created;
    }

    public boolean isSentMessagesFolder(Preferences p) {
        return getName().equalsIgnoreCase(p.sentMessagesFolder);
    }

    /** The highest message number whose header is not loaded, 0 if none. */
    public int lastMissingMsg() {
        // Sized exists+1 so message numbers index it directly; numbers outside 1..exists are
        // skipped. With exists 5 and 2, 4 and 5 loaded the result is 3.
        boolean[] have = new boolean[exists + 1];
        for (int i = 0; i < msgs.size(); i++) {
            int n = ((Message) msgs.elementAt(i)).msgnum;
            if (n > 0 && n <= exists)
                have[n] = true;
        }
        for (int n = exists; n > 0; n--)
            if (!have[n])
                return n;
        return 0;
    }

    /** The highest loaded message number below n, 0 if none. */
    public int firstMsgBefore(int n) {
        // With 2, 4 and 7 loaded, firstMsgBefore(7) is 4 and firstMsgBefore(2) is 0.
        int best = 0;
        for (int i = 0; i < msgs.size(); i++) {
            int k = ((Message) msgs.elementAt(i)).msgnum;
            if (k < n && k > best)
                best = k;
        }
        return best;
    }

    void queue(Controller ctl, int op, Serializable a, Serializable b) {
        // Each operation is queued as {op, folder name, a, b}; answer later reads a as args[2].
        ctl.getRequest().add(this, new Serializable[] { new Integer(op), getName(), a, b });
    }

    /** Opens the folder and loads the headers of its last nHeaders messages. */
    public void open(Controller ctl, int nHeaders) {
        queue(ctl, Request.OPEN, new Integer(nHeaders), null);
    }

    public void fetchHeaders(Controller ctl, int first, int last) {
        queue(ctl, Request.FETCH, new Integer(first), new Integer(last));
    }

    public void create(Controller ctl) {
        queue(ctl, Request.CREATE, null, null);
    }

    public void delete(Controller ctl) {
        queue(ctl, Request.DELETE, null, null);
    }

    public void rename(Controller ctl, String newName) {
        queue(ctl, Request.RENAME, newName, null);
    }

    public void expunge(Controller ctl) {
        queue(ctl, Request.EXPUNGE, null, null);
    }

    public void search(Controller ctl, SearchCriteria c) {
        queue(ctl, Request.SEARCH, c, null);
    }

    /**
     * Takes the folder state from the server's answer
     * {UID validity, exists, read only, uids by message number, headers, found uids};
     * messages whose uid is gone have been expunged.
     */
    synchronized void merge(Controller ctl, Serializable[] res) {
        long v = ((Long) res[0]).longValue();
        // A changed UID validity makes the held uids meaningless, so all held headers go.
        if (v != UID)
            msgs.removeAllElements();
        UID = v;
        exists = ((Integer) res[1]).intValue();
        isReadOnly = ((Boolean) res[2]).booleanValue();
        long[] uids = (long[]) res[3];
        // A uid's position plus one is its message number: uids 10, 12 and 15 map to 1, 2 and 3.
        Hashtable num = new Hashtable();
        for (int i = 0; i < uids.length; i++)
            num.put(new Long(uids[i]), new Integer(i + 1));
        // Walks backwards so removals do not shift entries still to be visited.
        for (int i = msgs.size() - 1; i >= 0; i--) {
            Message m = (Message) msgs.elementAt(i);
            if (num.get(new Long(m.uid)) == null) {
                msgs.removeElementAt(i);
                m.expunged = true;
                ctl.messageUpdated(m);
            }
        }
        // Re-adds through addMessage so the held messages take their new numbers and order, and
        // exists grows with them.
        Vector renumbered = msgs;
        msgs = new Vector();
        for (int i = 0; i < renumbered.size(); i++) {
            Message m = (Message) renumbered.elementAt(i);
            m.msgnum = ((Integer) num.get(new Long(m.uid))).intValue();
            addMessage(m);
        }
        Vector headers = (Vector) res[4];
        // Known uids only take the new flags, which also refreshes their status weight; unknown
        // ones are added.
        for (int i = 0; i < headers.size(); i++) {
            Message h = (Message) headers.elementAt(i);
            Message old = find(h.uid);
            if (old != null)
                old.setFlags(h.flags);
            else
                addMessage(h);
        }
    }

    void answer(Controller ctl, int op, Serializable[] args, Serializable[] res) {
        // res[0] is an error text, null on success; a null res is handled as offline work on the
        // held messages.
        String error = res == null ? null : (String) res[0];
        switch (op) {
        case Request.OPEN:
        case Request.FETCH:
        case Request.EXPUNGE:
            if (res != null && error == null) {
                merge(ctl, (Serializable[]) res[1]);
            } else if (res == null && op == Request.EXPUNGE) {
                for (int i = msgs.size() - 1; i >= 0; i--) {
                    Message m = (Message) msgs.elementAt(i);
                    if (m.isDeleted()) {
                        msgs.removeElementAt(i);
                        m.expunged = true;
                        ctl.messageUpdated(m);
                    }
                }
            } else if (error != null) {
                ctl.folderUpdated(this, 1, 0);
                return;
            }
            // Reason 3 carries exists, the message count after the merge or removal.
            ctl.folderUpdated(this, 3, exists);
            return;
        case Request.SEARCH:
            Vector found = new Vector();
            long[] uids = null;
            if (res != null && error == null) {
                Serializable[] state = (Serializable[]) res[1];
                merge(ctl, state);
                uids = (long[]) state[5];
            }
            for (int i = 0; i < msgs.size(); i++) {
                Message m = (Message) msgs.elementAt(i);
                m.found = false;
                // found is reset and set only from the uids in state[5]; after an error reply
                // every message ends unmarked and an empty array is reported.
                for (int k = 0; uids != null && k < uids.length; k++)
                    m.found |= uids[k] == m.uid;
                // With no reply, matches decides using args[2], the criteria passed to search.
                if (res == null)
                    m.found = matches(m, (SearchCriteria) args[2]);
                if (m.found)
                    found.addElement(m);
            }
            Message[] a = new Message[found.size()];
            found.copyInto(a);
            ctl.foundMessages(a);
            return;
        }
        if (error != null) {
            if (op == Request.CREATE) {
                // A failed create still reports reason 2, but with account null and isDeleted set.
                account = null;     // the folder is gone
                isDeleted = true;
                ctl.folderUpdated(this, 2, 0);
            } else {
                ctl.folderUpdated(this, 1, 0);
            }
            return;
        }
        Account a = account;
        switch (op) {
        case Request.CREATE:
            // created is set only when the host answered, so an offline create keeps created false
            // and a full listing in Account will not prune it.
            created = res != null;
            a.folders.put(name, this);
            ctl.folderUpdated(this, 2, 0);
            break;
        case Request.RENAME:
            // Removed under the old name before it changes, then put under the new name from
            // args[2].
            a.folders.remove(name);
            name = (String) args[2];
            a.folders.put(name, this);
            ctl.folderUpdated(this, 4, 0);
            break;
        case Request.DELETE:
            a.folders.remove(name);
            account = null;
            isDeleted = true;
            ctl.folderUpdated(this, 5, 0);
            break;
        }
    }

    // The offline search, over the headers and texts held here.
    static boolean matches(Message m, SearchCriteria c) {
        String text = c.text.toLowerCase();
        if (text.length() > 0) {
            // searchIn 0 looks at the subject, 1 at the plain text body, any other value at both;
            // the match is a case-insensitive substring.
            String in = c.searchIn == 1 ? m.bodyText() : c.searchIn == 0 ? m.subj : m.subj + " " + m.bodyText();
            if (in == null || in.toLowerCase().indexOf(text) < 0)
                return false;
        }
        if (!contains(m.to, c.to) || !contains(m.cc, c.cc) || !contains(m.from, c.from))
            return false;
        // Status 1 needs unread, 2 read, 3 answered, 4 deleted, 5 not deleted; other values do not
        // filter.
        int f = m.flags;
        switch (c.status) {
        case 1: if ((f & 8) != 0) return false; break;
        case 2: if ((f & 8) == 0) return false; break;
        case 3: if ((f & 2) == 0) return false; break;
        case 4: if ((f & 4) == 0) return false; break;
        case 5: if ((f & 4) != 0) return false; break;
        }
        // sizeRelation 1 needs a size above c.size and 2 one below, so equal sizes fail both.
        if (c.sizeRelation == 1 && m.intsize <= c.size || c.sizeRelation == 2 && m.intsize >= c.size)
            return false;
        Date d = m.date;
        // dateRelation 0 needs every given date test to hold and any other value at least one; a
        // message without a date fails each test, and with no dates given the check passes.
        int given = 0, held = 0;
        if (c.before != null) { given++; if (d != null && d.before(c.before)) held++; }
        if (c.after != null) { given++; if (d != null && d.after(c.after)) held++; }
        if (c.on != null) { given++; if (d != null && sameDay(d, c.on)) held++; }
        return given == 0 || (c.dateRelation == 0 ? held == given : held > 0);
    }

    static boolean contains(AddressList l, String s) {
        // An empty text always passes; otherwise the text is sought, ignoring case, in the "name
        // <addr>" form, and a null list fails.
        return s == null || s.length() == 0
            || l != null && l.formattedList(true, true).toLowerCase().indexOf(s.toLowerCase()) >= 0;
    }

    static boolean sameDay(Date a, Date b) {
        // Compares year and day of year in the default time zone.
        Calendar x = Calendar.getInstance(), y = Calendar.getInstance();
        x.setTime(a);
        y.setTime(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR)
            && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }
}
