package com.meltatra.portalserver.gateway.econnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;

/**
 * HeaderMsg -- Abstract base class for Netlet messages; handles the message
 * header, which is sent unencrypted.
 *  
 */
public abstract class HeaderMsg implements MessageConstants {

    /**
     * Message version.
     */
    protected byte version;

    /**
     * Message operation code
     */
    protected short opCode;

    /**
     * Message length (unencrypted)
     */
    protected int msgLen;

    /**
     * Message sequence number.
     */
    protected int seq = 0;

    /**
     * Length of the message header.
     */
    protected final int HEADER_LEN = 11;

    /**
     * Maximum message length
     */
    protected final int MAX_MSG_LEN = 100000;

    /**
     * Only to be used by derived classes.
     */
    public HeaderMsg() {
    }

    /**
     * Creates a header for a specific message type.
     * 
     * @param version
     *            Version number for this type of message
     * @param opCode
     *            operation code for this specific message
     */
    public HeaderMsg(byte version, short opCode) {
        this.version = version;
        this.opCode = opCode;
    }

    /**
     * Return the unencrypted message length for the message.
     * 
     * @return The unencrypted message length
     */
    public int getMsgLen() {
        return msgLen;
    }

    /**
     * Returns the operation code of the message.
     * 
     * @return The operation code of the message.
     */
    public short getOpCode() {
        return opCode;
    }

    /**
     * Return the version number of the message.
     * 
     * @return The version number of the message.
     */
    public byte getVersion() {
        return version;
    }

    /**
     * Reads the header of the message from the given stream.
     * 
     * @param in
     *            DataInputStream to get the message from.
     */
    public int readHeader(DataInputStream in) {
        int recvSeq;

        msgLen = 0;
        try {
            // get rid of any dummy nop msgs
            do {
                // Keep-alive headers are discarded along with their msgLen. No body bytes are
                // consumed for them, and their sequence number is neither checked nor counted.
                version = in.readByte();
                opCode = in.readShort();
                recvSeq = in.readInt();
                msgLen = in.readInt();
            } while (opCode == DUMMY_MSG);

            // seq is shared with writeHeaderToByteArray, so reads and writes on the same object
            // advance one counter.
            if (recvSeq != seq) {
                System.out
                        .println("Netlet HeaderMsg: Unexpected sequence number");
                return -1;
            }
            // Advanced only after a matching header.
            seq++;
        } catch (EOFException eof) {
            return -1;
        } catch (SocketException se) {
            return -1;
        } catch (IOException ioe) {
            System.out.println("HeaderMsg: readHeader IOException:" + ioe);
            return -1;
        }

        return 0;
    }

    /**
     * Read in the header as well as the rest of the message from the given
     * stream.
     * 
     * @param in
     *            the DataInputStream to read from.
     */
    public abstract int readMsg(DataInputStream in);

    /**
     * Set the unencrypted message length.
     * 
     * @param msgLen
     *            The message length of the message.
     */
    public void setMsgLen(int msgLen) {
        this.msgLen = msgLen;
    }

    /**
     * Sets the operation code of the message.
     * 
     * @param opCode
     *            Operation code of the message.
     */
    public void setOpCode(short opCode) {
        this.opCode = opCode;
    }

    /**
     * Sets the version of the message.
     * 
     * @param version
     *            The version number of the message.
     */
    public void setVersion(int version) {
        this.version = (byte) version;
    }

    /**
     * Write the message header directly into the given stream.
     * 
     * @param out
     *            the ByteArrayOutputStream to write the message out to.
     */
    public void writeHeaderToByteArray(ByteArrayOutputStream out) {
        // The header is 11 bytes, big-endian: 1 version, 2 opCode, 4 seq, 4 msgLen. This matches
        // HEADER_LEN.
        DataOutputStream dOut = new DataOutputStream(out);

        try {
            dOut.writeByte(version);
            dOut.writeShort(opCode);
            dOut.writeInt(seq);
            dOut.writeInt(msgLen);
            // seq advances here even though the caller writes the body afterwards.
            seq++;
        } catch (IOException ioe) {
        }
    }

    /**
     * Write a message to the given stream.
     * 
     * @param out
     *            the DataOutputStream to write the message to.
     */
    public abstract int writeMsg(DataOutputStream out);
}
