package com.meltatra.portalserver.gateway.econnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * ESessionMsg: Creates a message to be sent across a new Gateway socket to
 * identify itself to the Netlet Proxy, and obtain a valid session.
 *  
 */
public class ESessionMsg implements ProxyMsgConstants {

    /**
     * Proxy session ID.
     */
    protected byte id[];

    /**
     * Creates an empty session message.
     */
    public ESessionMsg() {
        // The buffer is fixed at EPROX_ID_SIZE bytes; readMsg fills it.
        this.id = new byte[EPROX_ID_SIZE];
    }

    /**
     * Creates a session message containing the given session id.
     * 
     * @param id
     *            Session if for this session message.
     */
    public ESessionMsg(byte id[]) {
        this.id = new byte[EPROX_ID_SIZE];

        // Set the values with the values given
        System.arraycopy(id, 0, this.id, 0, id.length);
    }

    /**
     * Returns the session id from the session message.
     * 
     * @return the E*Proxy Session ID from the message.
     */
    public byte[] getESessionId() {
        if (id != null) {
            byte ret[] = new byte[id.length];
            System.arraycopy(id, 0, ret, 0, id.length);
            return ret;
        } else
            return null;
    }

    /**
     * Read in the session message from the given stream.
     * 
     * @param in
     *            the DataInputStream to read the session message from.
     * @param proxySock
     *            the Socket the message arrived on.
     * @param timeout
     *            the time, in milliseconds to wait for the header.
     */
    public int readMsg(DataInputStream in, Socket proxySock, int timeout) {
        // Returns 0 when the id matches, -1 for a different id, and -2 on an I/O error or timeout.
        int result = 0;
        String idStr;

        try {
            int oldTimeout = proxySock.getSoTimeout();
            // The timeout applies only to the id read; the previous value is put back once the
            // read completes.
            proxySock.setSoTimeout(timeout);
            in.readFully(id, 0, EPROX_ID_SIZE);
            proxySock.setSoTimeout(oldTimeout);
            idStr = new String(id);
            if (!idStr.equals(EPROX_ID))
                result = -1;
        } catch (IOException ioe) {
            result = -2;
        }

        return result;
    }

    /**
     * Sends a session message into the given stream.
     * 
     * @param out
     *            the DataOutputStream to write this message out to.
     */
    public int writeMsg(DataOutputStream out) {
        int result = 0;

        try {
            // Always sends exactly EPROX_ID_SIZE bytes.
            out.write(id, 0, EPROX_ID_SIZE);
            out.flush();
        } catch (IOException ioe) {
            result = -1;
        }

        return result;
    }
}
