package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Date;

/**
 * A message of a folder (or one attached to another message): its header,
 * flags and parts. flags: 1 flagged, 2 answered, 4 deleted, 8 read, 16 recent.
 * uid is the IMAP UID, msgnum the message number in the folder.
 */
public class Message extends MessagePart implements Cloneable {
    public AddressList from = new AddressList(), to = new AddressList(), cc = new AddressList(),
        replyto = new AddressList();
    public String subj = "";
    public Date date;
    public String griddate;
    public int intsize, sizeLines, flags, statusweight, displayIndex;
    public boolean found;
    public String fullheader;
    public Folder folder;
    public boolean isAttachment;
    public MessagePart[] messageParts = new MessagePart[0];
    public long uid = -1;
    public int msgnum;
    public boolean expunged;

    public Message() {
        MIMEType = "message/rfc822";
        owner = this;
    }

    /** A copy with copies of the parts, owned by the copy where this owns them. */
    public Object clone() throws CloneNotSupportedException {
        Message c = (Message) super.clone();
        c.owner = owner == this ? c : owner;
        c.messageParts = new MessagePart[messageParts.length];
        for (int i = 0; i < messageParts.length; i++) {
            c.messageParts[i] = (MessagePart) messageParts[i].clone();
            c.messageParts[i].owner = c.owner;
        }
        return c;
    }

    public int IMAPnumber() {
        return msgnum;
    }

    /** 0 deleted, 1 answered, 2 flagged, 3 read, 4 unread. */
    public int statusWeight() {
        if ((flags & 4) != 0) return 0;
        if ((flags & 2) != 0) return 1;
        if ((flags & 1) != 0) return 2;
        if ((flags & 8) != 0) return 3;
        return 4;
    }

    public void setFlags(int f) {
        flags = f;
        statusweight = statusWeight();
    }

    public boolean hasAttachments() {
        return messageParts.length > 1
            || messageParts.length == 1 && !"text/plain".equalsIgnoreCase(messageParts[0].getMIMEType());
    }

    public boolean isDeleted() {
        return (flags & 4) != 0;
    }

    public boolean isExpunged() {
        return expunged;
    }

    public boolean isReadOnly() {
        return isAttachment || folder == null || folder.isReadOnly;
    }

    public boolean isAttachment() {
        return isAttachment;
    }

    /** Cached when every part is. */
    public boolean isCached() {
        for (int i = 0; i < messageParts.length; i++)
            if (!messageParts[i].isCached())
                return false;
        return true;
    }

    String bodyText() {
        for (int i = 0; i < messageParts.length; i++)
            if ("text/plain".equalsIgnoreCase(messageParts[i].getMIMEType()))
                return messageParts[i].getContentAsString();
        return "";
    }

    /**
     * Queues the loading of every part not cached yet; read marks the
     * message read, start sends the request.
     */
    public int load(Controller ctl, boolean read, boolean start) {
        int n = 0;
        for (int i = 0; i < messageParts.length; i++)
            n += messageParts[i].load(ctl, true, false);
        if (read && (flags & 8) == 0 && !isAttachment)
            setFlag(ctl, (byte) 8, true);
        if (start)
            ctl.startRequest();
        return n;
    }

    public void loadFullHeader(Controller ctl) {
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.HEADER), ref() });
    }

    /** Sets or clears a flag here at once and on the mail host. */
    public void setFlag(Controller ctl, byte flag, boolean on) {
        setFlags(on ? flags | flag : flags & ~flag);
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.FLAG), ref(),
            new Integer(flag), new Boolean(on) });
    }

    public void copyTo(Controller ctl, Folder t) {
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.COPY), ref(), t.getName() });
    }

    // answers: {error, ...}
    void answer(Controller ctl, int op, Serializable[] args, Serializable[] res) {
        String error = res == null ? null : (String) res[0];
        switch (op) {
        case Request.HEADER:
            if (res != null && error == null) {
                fullheader = (String) res[1];
                ctl.messageUpdated(this);
            }
            break;
        case Request.FLAG:
            if (error == null)
                ctl.messageUpdated(this);
            break;
        case Request.COPY:
            Folder t = folder == null || folder.account == null ? null
                : folder.account.getFolder((String) args[2]);
            Message c;
            try {
                c = (Message) clone();
            } catch (CloneNotSupportedException e) {
                return;
            }
            c.folder = t;
            c.found = false;
            if (t == null) {
                ctl.copyFailed(this, c, 2);
            } else if (res == null) {
                // offline the copy is kept in the cached folder
                c.uid = -1;
                c.msgnum = t.exists + 1;
                t.addMessage(c);
            } else if (error != null) {
                ctl.copyFailed(this, c, 1);
            }
            break;
        }
    }
}
