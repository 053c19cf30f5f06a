package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/** A message being written; send hands it to the server for SMTP. */
public class NewMessage implements Serializable {
    public AddressList to = new AddressList(), cc = new AddressList(), bcc = new AddressList(),
        replyto = new AddressList();
    public String subj = "", body = "";
    public Vector attachments = new Vector();   // of MessagePart
    public boolean log, returnReceipt;
    public Date sentat;

    /**
     * Queues the sending: local files go with the message, parts and
     * messages of the mail host by their Folder.Ref. The answer is an error
     * text or null.
     */
    public void send(Controller ctl) {
        Vector parts = new Vector();
        for (int i = 0; i < attachments.size(); i++) {
            MessagePart p = (MessagePart) attachments.elementAt(i);
            // Local files travel with their content. Other parts go as a Folder.Ref and need an
            // owner with a folder.
            parts.addElement(p instanceof FileMessagePart ? (Serializable) p : p.ref());
        }
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.SEND), to, cc, bcc, replyto,
            subj, body, parts, new Boolean(log), new Boolean(returnReceipt), sentat });
    }
}
