package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * A part of a message; its content is loaded from the server on demand.
 * owner is the message on the mail host that holds the part and section the
 * part's IMAP section number in it (null for the whole message).
 */
public abstract class MessagePart implements Serializable, Cloneable {
    public String MIMEType;
    public byte[] content;
    public String charset;
    public Message owner;
    public String section;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getMIMEType() {
        return MIMEType;
    }

    public boolean isCached() {
        return content != null;
    }

    public String getContentAsString() {
        if (content == null)
            return "";
        try {
            return new String(content, charset != null ? charset : "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(content);
        }
    }

    Folder.Ref ref() {
        return new Folder.Ref(owner.folder.getName(), owner.uid, section);
    }

    /**
     * Queues the loading of the content; without peek the message is marked
     * read as well; start sends the request at once.
     * @return the number of loads queued
     */
    public int load(Controller ctl, boolean peek, boolean start) {
        if (isCached())
            return 0;
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.LOAD), ref() });
        if (!peek && (owner.flags & 8) == 0 && !owner.isAttachment)
            owner.setFlag(ctl, (byte) 8, true);
        if (start)
            ctl.startRequest();
        return 1;
    }

    // answer: {error, content, charset}
    void answer(Controller ctl, Serializable[] res) {
        if (res != null && res[0] == null) {
            charset = (String) res[2];
            content = (byte[]) res[1];
            ctl.messagePartUpdated(this);
        }
    }
}
