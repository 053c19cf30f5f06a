package com.meltatra.portalserver.gateway.econnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ProxyCipherMsg: Creates a session message to be sent to the Proxy to
 * specifiy the remote host name and port.
 *  
 */
public class ProxyCipherMsg extends CipherMsg implements ProxyMsgConstants,
        SizeConstants {

    /**
     * Source port
     */
    protected int srcPort;

    /**
     * Destination port
     */
    protected int dstPort;

    /**
     * Host name length
     */
    protected int hostNameLen;

    /**
     * Maximum length for a host name.
     */
    protected final int MAX_HOSTNAME_LEN = 255;

    /**
     * Maximum length for a message.
     */
    protected final int MAX_PROXY_LEN = 263;

    /**
     * Host name
     */
    protected byte hostName[];

    /**
     * Netlet Proxy session message.
     */
    public ProxyCipherMsg() {
    }

    /**
     * Set the source port, destination port and host name.
     * 
     * @param srcPort
     *            source port value.
     * @param dstPort
     *            destination port value.
     * @param hostName
     *            host name for the connecting host.
     * @param hostNameLen
     *            host name length.
     * @param rc5c
     *            RC5 Cipher to use for encrypting/decrypting the proxy
     *            connection message.
     */
    public ProxyCipherMsg(int srcPort, int dstPort, byte hostName[],
            int hostNameLen, RC5Cipher rc5c) {

        // The body is srcPort (4 bytes), dstPort (4), hostNameLen (4), then the name, so msgLen is
        // 12 + n. An 11-byte name gives 23, padded to 24. A name over 255 bytes leaves every field
        // unset and msgLen 0.
        super((byte) VERSION, PROXY_MSG, rc5c);

        if (hostNameLen <= MAX_HOSTNAME_LEN) {
            this.srcPort = srcPort;
            this.dstPort = dstPort;
            this.hostNameLen = hostNameLen;

            this.hostName = new byte[hostNameLen];
            this.msgLen = 12 + hostNameLen;

            System.arraycopy(hostName, 0, this.hostName, 0, hostNameLen);
        }
    }

    /**
     * Netlet proxy session message.
     * 
     * @param rc5c
     *            RC5Cipher to use for encrypting/decrypting the proxy
     *            connection message.
     */
    public ProxyCipherMsg(RC5Cipher rc5c) {
        // Used for receiving; readMsg fills in the fields.
        super((byte) VERSION, PROXY_MSG, rc5c);
    }

    /**
     * Returns the destination port for the remote host.
     * 
     * @return The destination port of the connecting host.
     */
    public int getDstPort() {
        return dstPort;
    }

    /**
     * Returns the host name for the remote host.
     * 
     * @return The host name of the connecting host.
     */
    public String getHostName() {
        // hostName is null until it is set, read or parsed.
        String str = new String(hostName);

        return str;
    }

    /**
     * Return the source port for the remote host.
     * 
     * @return The source port of the connecting host.
     */
    public int getSrcPort() {
        return srcPort;
    }

    /**
     * Write the source port, destination port and host name to a data stream
     * 
     * @return The data alone, in a byte array
     */
    public byte[] getToDataStream() {
        // Produces the same plaintext body layout as writeMsg, without the header.
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream(
                MAX_PROXY_LEN);
        DataOutputStream out = new DataOutputStream(dataStream);

        try {
            out.writeInt(srcPort);
            out.writeInt(dstPort);
            out.writeInt(hostNameLen);

            // DataOutputStream does not buffer, so writing the name straight to dataStream keeps
            // it after the three ints.
            dataStream.write(hostName, 0, hostNameLen);
        } catch (IOException ioe) {
            System.out.println("ProxyMsg: IOE writing proxy info "
                    + "to data stream: " + ioe);
            return null;
        }

        return dataStream.toByteArray();
    }

    /**
     * Read a session/proxy message from the given stream.
     * 
     * @param in
     *            DataInputStream to read the session message from.
     */
    public int readMsg(DataInputStream in) {
        int result = 0;
        int actualLen;

        result = readHeader(in);
        if (result == 0) {
            // The bound applies to the encrypted length, padding included.
            if (msgLen > 0 && msgLen <= MAX_PROXY_LEN) {
                byte proxyInfo[] = new byte[msgLen];
                try {
                    // Read the rest of the message into the msg in addition
                    // to the host name.
                    in.readFully(proxyInfo, 0, msgLen);

                    // De-crypt message
                    actualLen = rc5c.decrypt(proxyInfo, msgLen);
                    if (actualLen >= 0) {
                        DataInputStream dIn = new DataInputStream(
                                new ByteArrayInputStream(proxyInfo));

                        srcPort = dIn.readInt();
                        dstPort = dIn.readInt();
                        hostNameLen = dIn.readInt();
                        // Accepts names up to MAXHOSTNAMELEN. If the decrypted body holds fewer
                        // name bytes, readFully throws EOFException, which is caught below and
                        // returns -1.
                        if (hostNameLen < 0 || hostNameLen > MAXHOSTNAMELEN)
                            result = -1;
                        else {
                            hostName = new byte[hostNameLen];
                            dIn.readFully(hostName, 0, hostNameLen);
                        }

                        // Set to the decrypted length even when the name length is rejected.
                        msgLen = actualLen;
                    } else {
                        msgLen = 0;
                        result = -1;
                    }
                } catch (IOException ioe) {
                    System.out.println("ProxyMsg: IOE reading "
                            + "proxy info: " + ioe);
                    result = -1;
                }
            } else
                result = -1;
        }

        return result;
    }

    /**
     * Set the destination port of the connecting host.
     * 
     * @param dstPort
     *            The destination port of the connecting host.
     */
    public void setDstPort(int dstPort) {
        this.dstPort = dstPort;
    }

    /**
     * Set the source port, destination port and host name from a data stream
     * 
     * @param msgData
     *            message stored in a data array
     * @param msgLen
     *            The length of the message.
     */
    public int setFromDataStream(byte msgData[], int msgLen) {
        // Parses a body that is already decrypted, with the same layout as readMsg. msgLen is
        // stored before parsing and is kept even if parsing fails.
        int result = 0;

        if (msgLen > 0 && msgLen <= MAX_PROXY_LEN) {
            try {
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(msgData));

                this.msgLen = msgLen;
                srcPort = in.readInt();
                dstPort = in.readInt();
                hostNameLen = in.readInt();
                if (hostNameLen < 0 || hostNameLen > MAXHOSTNAMELEN)
                    result = -1;
                else {
                    hostName = new byte[hostNameLen];
                    in.readFully(hostName, 0, hostNameLen);
                }
            } catch (IOException ioe) {
                System.out.println("ProxyMsg: IOE reading proxy info from "
                        + "data stream: " + ioe);
                result = -1;
            }
        }

        else
            result = -1;

        return result;
    }

    /**
     * Set the host name for the connecting host.
     * 
     * @param hostNameStr
     *            The host name of the connecting host.
     */
    public void setHostName(String hostNameStr) {
        // The length is counted in chars, and that many bytes are copied from the default-charset
        // encoding, so the name should use single-byte characters. msgLen is not changed here;
        // writeMsg relies on it equalling 12 + hostNameLen. A name over 255 chars leaves hostName
        // null and hostNameLen 0.
        byte bArray[];

        hostNameLen = 0;
        if (hostName != null)
            hostName = null;

        if (hostNameStr.length() <= MAX_HOSTNAME_LEN) {
            hostNameLen = hostNameStr.length();

            hostName = new byte[hostNameLen];
            bArray = hostNameStr.getBytes();
            System.arraycopy(bArray, 0, hostName, 0, hostNameLen);
        }
    }

    /**
     * Set the source port of the connecting host.
     * 
     * @param srcPort
     *            The source port of the connecting host.
     */
    public void setSrcPort(int srcPort) {
        this.srcPort = srcPort;
    }

    /**
     * Write a message to the given stream.
     * 
     * @param out
     *            the DataOutputStream to write the message to.
     */
    public int writeMsg(DataOutputStream out) {
        int result = 0;
        int actualLen;

        // Sends only names of 1 to 254 bytes.
        if (hostNameLen > 0 && hostNameLen < MAX_HOSTNAME_LEN) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(msgLen);
                DataOutputStream dOut = new DataOutputStream(bos);

                dOut.writeInt(srcPort);
                dOut.writeInt(dstPort);
                dOut.writeInt(hostNameLen);
                bos.write(hostName, 0, hostNameLen);

                // 8 spare bytes for padding. msgLen bytes are copied from bos, so msgLen must
                // equal 12 + hostNameLen.
                byte infoBytes[] = new byte[msgLen + 8];
                System.arraycopy(bos.toByteArray(), 0, infoBytes, 0, msgLen);

                // Now encrypt proxy info
                actualLen = rc5c.encrypt(infoBytes, msgLen);
                if (actualLen >= 0) {
                    ByteArrayOutputStream byteStrm = new ByteArrayOutputStream(
                            MAX_PROXY_LEN + HEADER_LEN);
                    int tempLen = msgLen;
                    // The header carries the padded length. msgLen is restored afterwards to the
                    // plaintext length.
                    msgLen = actualLen; // In case of padding
                    writeHeaderToByteArray(byteStrm);
                    byteStrm.write(infoBytes, 0, actualLen);

                    // Now write the whole thing out
                    byteStrm.writeTo(out);
                    out.flush();
                    msgLen = tempLen;
                } else
                    result = -1;

                infoBytes = null;
            } catch (IOException ioe) {
                System.out.println("ProxyMsg: IOE writing proxy info: " + ioe);
                result = -1;
            }
        } else
            result = -1;

        return result;
    }

}
