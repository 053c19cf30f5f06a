package com.meltatra.portalserver.netmail.protocol;

/** A part of a message on the mail host: text, an attachment ... */
public class OtherMessagePart extends MessagePart {
    public String filename;
    public byte[] encfilename;   // the file name URL-encoded (UTF-8), if it is not ASCII
    public String desc;
    public String encoding;
    public int size;

    public int getContentLength() {
        // Before loading this is the size given by the host; afterwards it is the actual byte
        // count.
        return content != null ? content.length : size;
    }

    public Folder.Ref getRef() {
        return ref();
    }
}
