package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;

/**
 * The application side of the mail protocol: it hands out the request that
 * operations are queued on, and is called back with the results.
 */
public interface Controller {
    Request getRequest();
    /**
     * AddressBook.search and load with start call this to send the queued operations.
     */
    Request startRequest();
    Request beginProgress(String msg);

    void newMessageSent(NewMessage m, String errText);
    // reason: 1 failed, 2 created, 3 opened or expunged (data = messages), 4 renamed, 5 deleted
    void folderUpdated(Folder f, int reason, int data);
    void accountUpdated(Account a);
    void foundAddresses(AddressBook b, AddressList l, String msg);
    void foundMessages(Message[] msgs);
    // tag 7: {Folder.Ref, Vector of new Message}
    void asyncResponse(int tag, Serializable[] objs);
    void sessionUpdated(Session s);
    void messagePartUpdated(MessagePart p);
    /**
     * Also called for messages just expunged; isExpunged is then true.
     */
    void messageUpdated(Message m);
    // code 1: the copy failed, 2: the target folder is unknown
    void copyFailed(Message m, Message copy, int code);
    void profileSaved(boolean success);

    // code 0 done, 1 terminated, 3 transport error, 5 authentication needed, 6 session unknown
    void responseStarted(Request r, int length);
    void responseBytesRead(Request r, int n);
    void responseFinished(Request r, int code);
}
