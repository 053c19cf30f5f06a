/*
 * Stand-in for the portal's mail servlet that the mail applet NetMail (001_part) talks to at its
 * servletURL; that servlet is not in the repository. It answers the applet's requests (the wire
 * format of com.meltatra.portalserver.netmail.protocol.Request) and the attachment view
 * (viewAttachment=yes) by handing on to the mail host over IMAP and SMTP (JavaMail). The user is
 * the one of the portal session cookie; the mail login is <user>@<ips.mail.domain>.
 * Settings (platform properties): ips.mail.host, ips.mail.imap.port, ips.mail.smtp.port,
 * ips.mail.domain, ips.mail.password, ips.netmail.profiles (folder of the users' mail settings).
 */
package com.meltatra.portalserver.netmail.server;

import com.meltatra.portalserver.netmail.protocol.Account;
import com.meltatra.portalserver.netmail.protocol.Address;
import com.meltatra.portalserver.netmail.protocol.AddressBook;
import com.meltatra.portalserver.netmail.protocol.AddressList;
import com.meltatra.portalserver.netmail.protocol.FileMessagePart;
import com.meltatra.portalserver.netmail.protocol.Folder;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.MessagePart;
import com.meltatra.portalserver.netmail.protocol.NewMessage;
import com.meltatra.portalserver.netmail.protocol.OtherMessagePart;
import com.meltatra.portalserver.netmail.protocol.Preferences;
import com.meltatra.portalserver.netmail.protocol.Request;
import com.meltatra.portalserver.netmail.protocol.SearchCriteria;
import com.meltatra.portalserver.netmail.protocol.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;
import com.sun.mail.imap.IMAPFolder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SentDateTerm;
import javax.mail.search.SizeTerm;
import javax.mail.search.SubjectTerm;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MailServlet extends HttpServlet {

    /** A mail session of the applet (nsid): its user and IMAP store. */
    static class State {
        String nsid, user, login, password;
        javax.mail.Session mail;
        Store store;
        Preferences prefs;
        Hashtable pab;
        long inboxSeen = -1;    // highest INBOX uid the applet holds, -1 unknown
    }

    static Hashtable states = new Hashtable();
    static SecureRandom random = new SecureRandom();

    static String setting(String key, String def) {
        return SystemProperties.get(key, def);
    }

    /** The portal user of the request's session cookie, or null. */
    static String userOf(HttpServletRequest req) {
        try {
            com.meltatra.portalserver.session.Session s =
                com.meltatra.portalserver.session.Session.getSession(new SessionID(req));
            return s.getState(true) == 1 ? s.getClientID() : null;
        } catch (Exception e) {
            return null;
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String user = userOf(req);
        if (user == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        Vector ops;
        try {
            ops = (Vector) new ObjectInputStream(req.getInputStream()).readObject();
        } catch (ClassNotFoundException e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        State st = (State) states.get(String.valueOf(req.getParameter("nsid")));
        if (st != null && !st.user.equals(user))
            st = null;
        int first = code((Serializable[]) ops.elementAt(0));
        if (st == null && first != Request.INIT && first != Request.RECONNECT) {
            resp.sendError(HttpServletResponse.SC_GONE);
            return;
        }
        Vector results = new Vector(), async = new Vector();
        for (int i = 0; i < ops.size(); i++) {
            Serializable[] op = (Serializable[]) ops.elementAt(i);
            int code = code(op);
            if (code == Request.INIT || code == Request.RECONNECT) {
                if (st != null)
                    close(st);
                st = new State();
                st.user = user;
                results.addElement(new Serializable[] { login(st, code == Request.INIT) });
                continue;
            }
            synchronized (st) {
                try {
                    results.addElement(answer(st, code, op));
                } catch (Exception e) {
                    String m = e.getMessage();
                    results.addElement(new Serializable[] { m != null ? m : e.toString(), null });
                }
            }
        }
        if (st != null && st.inboxSeen >= 0 && states.get(st.nsid) == st) {
            synchronized (st) {
                newMail(st, async);
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(buf);
        out.writeObject(results);
        out.writeObject(async);
        out.close();
        resp.setContentType("application/x-java-serialized-object");
        resp.setContentLength(buf.size());
        buf.writeTo(resp.getOutputStream());
    }

    static int code(Serializable[] op) {
        return ((Integer) op[0]).intValue();
    }

    static File profileFile(String user) {
        return new File(setting("ips.netmail.profiles", "target/netmail"), user + ".profile");
    }

    /** Opens a new mail session for the user: profile, IMAP login, (full) the account. */
    static Session login(State st, boolean full) {
        Session s = new Session();
        st.nsid = new BigInteger(96, random).toString(36);
        s.sessionId = st.nsid;
        st.prefs = s.prefs;
        st.pab = s.pab.addressBook;
        File pf = profileFile(st.user);
        if (pf.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(pf));
                st.prefs = (Preferences) in.readObject();
                st.pab = (Hashtable) in.readObject();
                in.close();
            } catch (Exception e) {
                s.problemCode = 3;
            }
        }
        String host = setting("ips.mail.host", "127.0.0.1"), domain = setting("ips.mail.domain", "localhost");
        Preferences p = st.prefs;
        p.IMAPServerName = p.SMTPServerName = host;
        if (p.IMAPUserName.length() == 0)
            p.IMAPUserName = st.user + "@" + domain;
        if (p.fromAddress.length() == 0)
            p.fromAddress = p.IMAPUserName;
        if (p.defaultDomain.length() == 0)
            p.defaultDomain = domain;
        if (!p.isDisabled("IMAPServerName")) {
            p.disabled.addElement("IMAPServerName");
            p.disabled.addElement("SMTPMailServer");
        }
        st.login = p.IMAPUserName;
        st.password = p.IMAPPassword.length() > 0 ? p.IMAPPassword : setting("ips.mail.password", st.user);
        Properties mp = new Properties();
        mp.put("mail.smtp.host", host);
        mp.put("mail.smtp.port", setting("ips.mail.smtp.port", "3025"));
        mp.put("mail.imap.peek", "true");
        st.mail = javax.mail.Session.getInstance(mp);
        try {
            st.store = st.mail.getStore("imap");
            connect(st);
            if (full) {
                Account a = s.primaryAccount;
                a.folderSeparator = String.valueOf(st.store.getDefaultFolder().getSeparator());
                javax.mail.Folder[] l = st.store.getDefaultFolder().list("*");
                for (int i = 0; i < l.length; i++) {
                    Folder f = folderOf(l[i], l);
                    f.account = a;
                    a.folders.put(f.name, f);
                }
                Folder inbox = a.getFolder("INBOX");
                if (inbox != null) {
                    IMAPFolder f = open(st, "INBOX");
                    Serializable[] state = state(st, f, f.getMessageCount() - p.initialHeaders + 1,
                        f.getMessageCount(), null);
                    f.close(false);
                    inbox.UID = ((Long) state[0]).longValue();
                    inbox.exists = ((Integer) state[1]).intValue();
                    Vector h = (Vector) state[4];
                    for (int i = 0; i < h.size(); i++)
                        inbox.addMessage((Message) h.elementAt(i));
                }
                s.prefs = p;
                s.pab.addressBook = st.pab;
                AddressBook dir = new AddressBook();
                dir.name = setting("ips.netmail.addressbook", "Mail host");
                s.addressBooks = new AddressBook[] { s.pab, dir };
            }
            s.connected = true;
            states.put(st.nsid, st);
        } catch (Exception e) {
            s.problemCode = 1;
            s.connected = false;
        }
        return s;
    }

    static void connect(State st) throws MessagingException {
        if (!st.store.isConnected())
            st.store.connect(setting("ips.mail.host", "127.0.0.1"),
                Integer.parseInt(setting("ips.mail.imap.port", "3143")), st.login, st.password);
    }

    static void close(State st) {
        states.remove(st.nsid);
        try {
            if (st.store != null)
                st.store.close();
        } catch (MessagingException e) {
        }
    }

    static Folder folderOf(javax.mail.Folder f, javax.mail.Folder[] all) throws MessagingException {
        Folder r = new Folder(null, f.getFullName(), true);
        String prefix = f.getFullName() + f.getSeparator();
        for (int i = 0; i < all.length; i++)
            r.isParent |= all[i].getFullName().startsWith(prefix);
        return r;
    }

    static IMAPFolder open(State st, String name) throws MessagingException {
        connect(st);
        IMAPFolder f = (IMAPFolder) st.store.getFolder(name);
        try {
            f.open(javax.mail.Folder.READ_WRITE);
        } catch (javax.mail.ReadOnlyFolderException e) {
            f.open(javax.mail.Folder.READ_ONLY);
        }
        return f;
    }

    /** One operation of the applet; the answer starts with an error text or null. */
    static Serializable[] answer(State st, int code, Serializable[] op) throws Exception {
        if (code == Request.DISCONNECT) {
            close(st);
            return new Serializable[] { null };
        }
        if (code == Request.SAVEPROFILE) {
            File pf = profileFile(st.user);
            pf.getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(pf));
            out.writeObject(st.prefs = (Preferences) op[1]);
            out.writeObject(st.pab = (Hashtable) op[2]);
            out.close();
            return new Serializable[] { null };
        }
        if (code == Request.SEND)
            return new Serializable[] { send(st, op) };
        if (code == Request.ADDRESSES)
            return new Serializable[] { null, addresses(st, (String) op[2], ((Integer) op[3]).intValue(),
                ((Integer) op[4]).intValue()) };
        connect(st);
        if (code == Request.LIST) {
            String name = (String) op[1];
            javax.mail.Folder base = name.length() == 0 ? st.store.getDefaultFolder() : st.store.getFolder(name);
            boolean all = ((Boolean) op[2]).booleanValue();
            javax.mail.Folder[] l = base.list(all ? "*" : "%"), every = st.store.getDefaultFolder().list("*");
            Vector v = new Vector();
            for (int i = 0; i < l.length; i++)
                v.addElement(folderOf(l[i], every));
            return new Serializable[] { v };
        }
        if (code == Request.CREATE || code == Request.RENAME || code == Request.DELETE) {
            javax.mail.Folder f = st.store.getFolder((String) op[1]);
            boolean done = code == Request.CREATE ? !f.exists() && f.create(javax.mail.Folder.HOLDS_MESSAGES)
                : code == Request.RENAME ? f.renameTo(st.store.getFolder((String) op[2])) : f.delete(true);
            return new Serializable[] { done ? null : op[1] + "" };
        }
        if (code == Request.LOAD || code == Request.HEADER || code == Request.FLAG || code == Request.COPY) {
            Folder.Ref r = (Folder.Ref) op[1];
            IMAPFolder f = open(st, r.name);
            try {
                Part p = find(f, r);
                switch (code) {
                case Request.LOAD:
                    return content(p);
                case Request.HEADER:
                    StringBuffer b = new StringBuffer();
                    for (Enumeration e = ((MimePart) p).getAllHeaderLines(); e.hasMoreElements(); )
                        b.append(e.nextElement()).append('\n');
                    return new Serializable[] { null, b.append('\n').toString() };
                case Request.FLAG:
                    ((javax.mail.Message) p).setFlags(flags(((Integer) op[2]).intValue()),
                        ((Boolean) op[3]).booleanValue());
                    return new Serializable[] { null };
                default:
                    javax.mail.Folder t = st.store.getFolder((String) op[2]);
                    if (!t.exists())
                        return new Serializable[] { t.getFullName() };
                    f.copyMessages(new javax.mail.Message[] { (javax.mail.Message) p }, t);
                    return new Serializable[] { null };
                }
            } finally {
                f.close(false);
            }
        }
        // OPEN, FETCH, EXPUNGE, SEARCH
        IMAPFolder f = open(st, (String) op[1]);
        try {
            int n = f.getMessageCount();
            Serializable[] state;
            switch (code) {
            case Request.OPEN:
                state = state(st, f, n - ((Integer) op[2]).intValue() + 1, n, null);
                break;
            case Request.FETCH:
                state = state(st, f, ((Integer) op[2]).intValue(), ((Integer) op[3]).intValue(), null);
                break;
            case Request.EXPUNGE:
                f.expunge();
                state = state(st, f, 1, 0, null);
                break;
            default:
                SearchTerm t = term((SearchCriteria) op[2]);
                javax.mail.Message[] found = t == null ? f.getMessages() : f.search(t);
                long[] uids = new long[found.length];
                for (int i = 0; i < found.length; i++)
                    uids[i] = f.getUID(found[i]);
                state = state(st, f, 1, 0, uids);
            }
            return new Serializable[] { null, state };
        } finally {
            f.close(false);
        }
    }

    /**
     * The folder as Folder.merge reads it: {UID validity, exists, read only, uids by message
     * number, headers of first..last and of the found messages, found uids}.
     */
    static Serializable[] state(State st, IMAPFolder f, int first, int last, long[] found)
            throws MessagingException, IOException {
        javax.mail.Message[] all = f.getMessages();
        FetchProfile fp = new FetchProfile();
        fp.add(UIDFolder.FetchProfileItem.UID);
        f.fetch(all, fp);
        long[] uids = new long[all.length];
        for (int i = 0; i < all.length; i++)
            uids[i] = f.getUID(all[i]);
        first = Math.max(first, 1);
        last = Math.min(last, all.length);
        Vector want = new Vector();
        for (int i = first; i <= last; i++)
            want.addElement(all[i - 1]);
        for (int k = 0; found != null && k < found.length; k++) {
            javax.mail.Message m = f.getMessageByUID(found[k]);
            if (m.getMessageNumber() < first || m.getMessageNumber() > last)
                want.addElement(m);
        }
        javax.mail.Message[] w = new javax.mail.Message[want.size()];
        want.copyInto(w);
        fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.CONTENT_INFO);
        fp.add(FetchProfile.Item.SIZE);
        f.fetch(w, fp);
        Vector headers = new Vector();
        for (int i = 0; i < w.length; i++) {
            Message m = header(w[i], uids[w[i].getMessageNumber() - 1]);
            headers.addElement(m);
            if (f.getFullName().equals("INBOX"))
                st.inboxSeen = Math.max(st.inboxSeen, m.uid);
        }
        return new Serializable[] { Long.valueOf(f.getUIDValidity()), Integer.valueOf(all.length),
            Boolean.valueOf(f.getMode() == javax.mail.Folder.READ_ONLY), uids, headers, found };
    }

    static Message header(javax.mail.Message jm, long uid) throws MessagingException, IOException {
        Message m = new Message();
        m.uid = uid;
        m.msgnum = jm.getMessageNumber();
        envelope(m, (MimeMessage) jm);
        Flags fl = jm.getFlags();
        m.setFlags((fl.contains(Flags.Flag.FLAGGED) ? 1 : 0) | (fl.contains(Flags.Flag.ANSWERED) ? 2 : 0)
            | (fl.contains(Flags.Flag.DELETED) ? 4 : 0) | (fl.contains(Flags.Flag.SEEN) ? 8 : 0)
            | (fl.contains(Flags.Flag.RECENT) ? 16 : 0));
        m.intsize = jm.getSize();
        m.sizeLines = jm.getLineCount();
        m.messageParts = parts(m, jm, "");
        return m;
    }

    static Flags flags(int bits) {
        Flags f = new Flags();
        if ((bits & 1) != 0) f.add(Flags.Flag.FLAGGED);
        if ((bits & 2) != 0) f.add(Flags.Flag.ANSWERED);
        if ((bits & 4) != 0) f.add(Flags.Flag.DELETED);
        if ((bits & 8) != 0) f.add(Flags.Flag.SEEN);
        return f;
    }

    static void envelope(Message m, MimeMessage mm) throws MessagingException {
        m.from = list(mm.getFrom());
        m.to = list(mm.getRecipients(javax.mail.Message.RecipientType.TO));
        m.cc = list(mm.getRecipients(javax.mail.Message.RecipientType.CC));
        m.replyto = list(mm.getReplyTo());
        m.subj = mm.getSubject() != null ? mm.getSubject() : "";
        m.date = mm.getSentDate() != null ? mm.getSentDate() : mm.getReceivedDate();
    }

    static AddressList list(javax.mail.Address[] a) {
        AddressList l = new AddressList();
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) a[i];
                l.addresses.addElement(new Address(ia.getPersonal(), ia.getAddress()));
            }
        }
        return l;
    }

    /** The parts of p, multiparts flattened, numbered as IMAP sections. */
    static MessagePart[] parts(Message top, Part p, String prefix) throws MessagingException, IOException {
        Vector v = new Vector();
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart b = mp.getBodyPart(i);
                String s = prefix + (i + 1);
                if (b.isMimeType("multipart/*")) {
                    MessagePart[] sub = parts(top, b, s + ".");
                    for (int k = 0; k < sub.length; k++)
                        v.addElement(sub[k]);
                } else {
                    v.addElement(part(top, b, s));
                }
            }
        } else {
            v.addElement(part(top, p, prefix + "1"));
        }
        MessagePart[] a = new MessagePart[v.size()];
        v.copyInto(a);
        return a;
    }

    static MessagePart part(Message top, Part b, String section) throws MessagingException, IOException {
        if (b.isMimeType("message/rfc822") && !(b instanceof javax.mail.Message)) {
            Message n = new Message();
            MimeMessage inner = (MimeMessage) b.getContent();
            envelope(n, inner);
            n.owner = top;
            n.section = section;
            n.isAttachment = true;
            n.intsize = b.getSize();
            n.sizeLines = b.getLineCount();
            n.messageParts = parts(top, inner, section + ".");
            return n;
        }
        OtherMessagePart o = new OtherMessagePart();
        o.owner = top;
        o.section = section;
        o.MIMEType = new ContentType(b.getContentType()).getBaseType().toLowerCase();
        o.filename = b.getFileName();
        if (o.filename != null && !o.filename.matches("\\p{ASCII}*"))
            o.encfilename = URLEncoder.encode(o.filename, "UTF-8").getBytes("ISO-8859-1");
        o.desc = b.getDescription();
        o.encoding = b instanceof MimePart ? ((MimePart) b).getEncoding() : null;
        o.size = b.getSize();
        return o;
    }

    /** The part that r names in its (open) folder. */
    static Part find(IMAPFolder f, Folder.Ref r) throws MessagingException, IOException {
        javax.mail.Message m = f.getMessageByUID(r.uid);
        if (m == null)
            throw new MessagingException("message " + r.uid + " is gone from " + r.name);
        Part cur = m;
        for (StringTokenizer t = new StringTokenizer(r.part != null ? r.part : "", "."); t.hasMoreTokens(); ) {
            int k = Integer.parseInt(t.nextToken());
            if (cur != m && cur.isMimeType("message/rfc822"))
                cur = (Part) cur.getContent();
            if (cur.isMimeType("multipart/*"))
                cur = ((Multipart) cur.getContent()).getBodyPart(k - 1);
        }
        return cur;
    }

    /** {null, bytes, charset}: texts as UTF-8, other parts decoded. */
    static Serializable[] content(Part p) throws MessagingException, IOException {
        if (p.isMimeType("text/*")) {
            Object c = p.getContent();
            if (c instanceof String)
                return new Serializable[] { null, ((String) c).getBytes("UTF-8"), "UTF-8" };
        }
        return new Serializable[] { null, bytes(p.getInputStream()), null };
    }

    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            b.write(buf, 0, n);
        in.close();
        return b.toByteArray();
    }

    static SearchTerm term(SearchCriteria c) {
        Vector t = new Vector();
        if (c.text.length() > 0) {
            SearchTerm s = new SubjectTerm(c.text), b = new BodyTerm(c.text);
            t.addElement(c.searchIn == 0 ? s : c.searchIn == 1 ? b : new OrTerm(s, b));
        }
        if (c.to.length() > 0) t.addElement(new RecipientStringTerm(javax.mail.Message.RecipientType.TO, c.to));
        if (c.cc.length() > 0) t.addElement(new RecipientStringTerm(javax.mail.Message.RecipientType.CC, c.cc));
        if (c.bcc.length() > 0) t.addElement(new RecipientStringTerm(javax.mail.Message.RecipientType.BCC, c.bcc));
        if (c.from.length() > 0) t.addElement(new FromStringTerm(c.from));
        Flags seen = new Flags(Flags.Flag.SEEN), answered = new Flags(Flags.Flag.ANSWERED),
            deleted = new Flags(Flags.Flag.DELETED);
        switch (c.status) {
        case 1: t.addElement(new FlagTerm(seen, false)); break;
        case 2: t.addElement(new FlagTerm(seen, true)); break;
        case 3: t.addElement(new FlagTerm(answered, true)); break;
        case 4: t.addElement(new FlagTerm(deleted, true)); break;
        case 5: t.addElement(new FlagTerm(deleted, false)); break;
        }
        if (c.sizeRelation > 0)
            t.addElement(new SizeTerm(c.sizeRelation == 1 ? ComparisonTerm.GT : ComparisonTerm.LT, c.size));
        Vector d = new Vector();
        if (c.before != null) d.addElement(new SentDateTerm(ComparisonTerm.LT, c.before));
        if (c.after != null) d.addElement(new SentDateTerm(ComparisonTerm.GT, c.after));
        if (c.on != null) d.addElement(new SentDateTerm(ComparisonTerm.EQ, c.on));
        if (d.size() > 0) {
            SearchTerm[] a = new SearchTerm[d.size()];
            d.copyInto(a);
            t.addElement(c.dateRelation == 0 ? (SearchTerm) new AndTerm(a) : new OrTerm(a));
        }
        if (t.size() == 0)
            return null;
        SearchTerm[] a = new SearchTerm[t.size()];
        t.copyInto(a);
        return a.length == 1 ? a[0] : new AndTerm(a);
    }

    /** Sends a NewMessage by SMTP and logs it to the sent folder; the error text or null. */
    static String send(State st, Serializable[] op) {
        try {
            MimeMessage mm = new MimeMessage(st.mail);
            InternetAddress from = new InternetAddress(st.prefs.fromAddress);
            mm.setFrom(from);
            mm.setRecipients(javax.mail.Message.RecipientType.TO, addresses((AddressList) op[1]));
            mm.setRecipients(javax.mail.Message.RecipientType.CC, addresses((AddressList) op[2]));
            mm.setRecipients(javax.mail.Message.RecipientType.BCC, addresses((AddressList) op[3]));
            if (((AddressList) op[4]).size() > 0)
                mm.setReplyTo(addresses((AddressList) op[4]));
            mm.setSubject((String) op[5], "UTF-8");
            mm.setSentDate(op[10] != null ? (Date) op[10] : new Date());
            if (((Boolean) op[9]).booleanValue())
                mm.setHeader("Disposition-Notification-To", from.toString());
            Vector parts = (Vector) op[7];
            if (parts.size() == 0) {
                mm.setText((String) op[6], "UTF-8");
            } else {
                MimeMultipart mp = new MimeMultipart();
                MimeBodyPart text = new MimeBodyPart();
                text.setText((String) op[6], "UTF-8");
                mp.addBodyPart(text);
                for (int i = 0; i < parts.size(); i++)
                    mp.addBodyPart(attachment(st, parts.elementAt(i)));
                mm.setContent(mp);
            }
            mm.saveChanges();
            Transport.send(mm);
            if (((Boolean) op[8]).booleanValue()) {
                connect(st);
                javax.mail.Folder sent = st.store.getFolder(st.prefs.sentMessagesFolder);
                if (!sent.exists())
                    sent.create(javax.mail.Folder.HOLDS_MESSAGES);
                mm.setFlag(Flags.Flag.SEEN, true);
                sent.appendMessages(new javax.mail.Message[] { mm });
            }
            return null;
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    static InternetAddress[] addresses(AddressList l) throws MessagingException {
        InternetAddress[] a = new InternetAddress[l.size()];
        for (int i = 0; i < a.length; i++) {
            Address ad = (Address) l.addresses.elementAt(i);
            a[i] = new InternetAddress(ad.address, true);
            try {
                if (ad.name != null)
                    a[i].setPersonal(ad.name, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
            }
        }
        return a;
    }

    /** A local file, or a message or part of the mail host (Folder.Ref), as a body part. */
    static MimeBodyPart attachment(State st, Object a) throws MessagingException, IOException {
        MimeBodyPart b = new MimeBodyPart();
        if (a instanceof FileMessagePart) {
            FileMessagePart fp = (FileMessagePart) a;
            b.setDataHandler(new DataHandler(new ByteArrayDataSource(fp.content,
                fp.MIMEType != null ? fp.MIMEType : "application/octet-stream")));
            b.setFileName(fp.filename);
            return b;
        }
        Folder.Ref r = (Folder.Ref) a;
        IMAPFolder f = open(st, r.name);
        try {
            Part p = find(f, r);
            if (p instanceof MimeMessage) {
                b.setContent(new MimeMessage((MimeMessage) p), "message/rfc822");
            } else {
                b.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes(p.getInputStream()),
                    p.getContentType())));
                if (p.getFileName() != null)
                    b.setFileName(p.getFileName());
            }
            return b;
        } finally {
            f.close(false);
        }
    }

    /**
     * The address book of the mail host: the addresses in the headers of INBOX and the sent
     * folder. field: 0 name, 1 address, 2 user name, 3 domain, 4 any.
     */
    static AddressList addresses(State st, String text, int field, int max) throws MessagingException {
        AddressList l = new AddressList();
        Hashtable seen = new Hashtable();
        String[] names = { "INBOX", st.prefs.sentMessagesFolder };
        text = text.toLowerCase();
        connect(st);
        for (int n = 0; n < names.length; n++) {
            javax.mail.Folder f = st.store.getFolder(names[n]);
            if (!f.exists())
                continue;
            f.open(javax.mail.Folder.READ_ONLY);
            try {
                javax.mail.Message[] all = f.getMessages();
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.ENVELOPE);
                f.fetch(all, fp);
                for (int i = 0; i < all.length && l.size() < max; i++) {
                    Vector v = list(all[i].getFrom()).addresses;
                    v.addAll(list(all[i].getAllRecipients()).addresses);
                    for (int k = 0; k < v.size() && l.size() < max; k++) {
                        Address a = (Address) v.elementAt(k);
                        String addr = a.address.toLowerCase(), name = a.name == null ? "" : a.name.toLowerCase();
                        int at = addr.indexOf('@');
                        String[] fields = { name, addr, at < 0 ? addr : addr.substring(0, at),
                            at < 0 ? "" : addr.substring(at + 1), name + " " + addr };
                        if (seen.get(addr) == null && fields[field].indexOf(text) >= 0) {
                            seen.put(addr, a);
                            l.addresses.addElement(a);
                        }
                    }
                }
            } finally {
                f.close(false);
            }
        }
        return l;
    }

    /** New INBOX messages since the applet's last look, for asyncResponse(NEWMAIL). */
    static void newMail(State st, Vector async) {
        try {
            IMAPFolder f = open(st, "INBOX");
            try {
                javax.mail.Message[] m = f.getMessagesByUID(st.inboxSeen + 1, UIDFolder.LASTUID);
                Vector v = new Vector();
                for (int i = 0; i < m.length; i++) {
                    long uid = f.getUID(m[i]);
                    if (uid > st.inboxSeen)
                        v.addElement(header(m[i], uid));
                }
                for (int i = 0; i < v.size(); i++)
                    st.inboxSeen = Math.max(st.inboxSeen, ((Message) v.elementAt(i)).uid);
                if (v.size() > 0)
                    async.addElement(new Serializable[] { Integer.valueOf(Request.NEWMAIL),
                        new Folder.Ref("INBOX", 0, null), v });
            } finally {
                f.close(false);
            }
        } catch (Exception e) {
            System.out.println("MailServlet: new mail: " + e);
        }
    }

    /**
     * The attachment view the applet opens with showDocument:
     * <servletURL>/nsid=<id>&viewAttachment=yes&folder=..&uid=..&part=../<file name>
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String uri = req.getRequestURI();
        int k = uri.indexOf("/nsid=");
        if (k < 0) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String q = uri.substring(k + 1);
        if (q.indexOf('/') >= 0)
            q = q.substring(0, q.indexOf('/'));
        Hashtable args = new Hashtable();
        for (StringTokenizer t = new StringTokenizer(q, "&"); t.hasMoreTokens(); ) {
            String a = t.nextToken();
            int e = a.indexOf('=');
            if (e > 0)
                args.put(a.substring(0, e), URLDecoder.decode(a.substring(e + 1), "UTF-8"));
        }
        String user = userOf(req);
        State st = (State) states.get(String.valueOf(args.get("nsid")));
        if (user == null || st == null || !st.user.equals(user)) {
            resp.sendError(user == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_GONE);
            return;
        }
        if (!"yes".equals(args.get("viewAttachment")) || args.get("folder") == null || args.get("uid") == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Serializable[] c;
        String type;
        synchronized (st) {
            try {
                IMAPFolder f = open(st, (String) args.get("folder"));
                try {
                    Part p = find(f, new Folder.Ref((String) args.get("folder"),
                        Long.parseLong((String) args.get("uid")), (String) args.get("part")));
                    c = content(p);
                    type = new ContentType(p.getContentType()).getBaseType();
                } finally {
                    f.close(false);
                }
            } catch (MessagingException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                return;
            }
        }
        byte[] b = (byte[]) c[1];
        resp.setContentType(c[2] != null ? type + "; charset=" + c[2] : type);
        resp.setContentLength(b.length);
        resp.getOutputStream().write(b);
    }
}
