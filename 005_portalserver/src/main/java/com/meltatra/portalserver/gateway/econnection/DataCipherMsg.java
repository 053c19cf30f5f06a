package com.meltatra.portalserver.gateway.econnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * DataCipherMsg -- Creates a data message to be sent across Netlet socket.
 *  
 */
public class DataCipherMsg extends CipherMsg implements MessageConstants,
        SizeConstants {

    /**
     * Maximum message length.
     */
    protected static final int MAX_DATA_LEN = 8192;

    /**
     * Message data.
     */
    protected byte data[] = null;

    /**
     * Creates an empty data message.
     */
    public DataCipherMsg() {
    }

    /**
     * Creates an empty data message for the specified cipher.
     * 
     * @param rc5c
     *            RC5 Cipher to encrypt/decrypt the data message.
     */
    public DataCipherMsg(RC5Cipher rc5c) {
        // The literal 1 matches VERSION.
        super((byte) 1, DATA_MSG, rc5c);
    }

    /**
     * Create a data message with the provided data and message length using the
     * provided cipher.
     * 
     * @param data
     *            data array containing the message data.
     * @param length
     *            length of the data to include in this message.
     * @param rc5c
     *            RC5 Cipher to encrypt the data message.
     */
    public DataCipherMsg(byte data[], int length, RC5Cipher rc5c) {
        super((byte) VERSION, DATA_MSG, rc5c);

        // The 8 spare bytes leave room for up to 8 bytes of block padding. For example, length 100
        // allocates 108 and pads to 104. An oversize length leaves data null and msgLen 0.
        if (length <= MAX_DATA_LEN) {
            this.data = new byte[length + 8];
            this.msgLen = length;
            System.arraycopy(data, 0, this.data, 0, length);
        } else
            this.msgLen = 0;
    }

    /**
     * Returns a copy of the data in the message -- memory needs to be
     * allocated.
     * 
     * @return a copy of the data in the message.
     */
    public byte[] getData() {
        byte ret[] = null;

        // Returns null when msgLen is outside 0..MAX_DATA_LEN.
        if (msgLen >= 0 && msgLen <= MAX_DATA_LEN) {

            ret = new byte[msgLen];
            System.arraycopy(data, 0, ret, 0, msgLen);
        }

        return ret;
    }

    /**
     * Return a pointer to the data in the messgae, to save copy and allocation
     * calls.
     * 
     * @return The pointer to the data array.
     */
    public byte[] getDataByRef() {
        // The array is shared, so the caller's changes alter this message.
        return data;
    }

    /**
     * Read a message from the given stream.
     * 
     * @param in
     *            the DataInputStream to read of from.
     */
    public int readMsg(DataInputStream in) {
        int result = 0;
        int actualLen;

        result = readHeader(in);
        // The buffer is reused across reads and grown only when msgLen exceeds it, so it may be
        // longer than msgLen.
        if (result == 0 && msgLen >= 0 && msgLen <= MAX_DATA_LEN) {
            try {
                if (data == null)
                    data = new byte[msgLen];
                else if (msgLen > data.length) { // allocate new array?
                    data = null;
                    data = new byte[msgLen];
                }
                in.readFully(data, 0, msgLen);

                // De-crypt message
                actualLen = rc5c.decrypt(data, msgLen);
                if (actualLen >= 0)
                    msgLen = actualLen;
                else {
                    msgLen = 0;
                    result = -1;
                }
            } catch (IOException ioe) {
                System.out.println("DataMsg: readMsg IOE:" + ioe);
                result = -1;
            }
        } else
            result = -1;

        return result;
    }

    /**
     * Set the data and datalength in the message.
     * 
     * @param data
     *            the data to include in the message.
     * @param length
     *            the length of the data.
     */
    public void setData(byte[] data, int length) {
        // A length of 0 or an oversize length clears the data.
        if (length > 0 && length <= MAX_DATA_LEN) {
            this.msgLen = length;
            this.data = new byte[length + 8];
            System.arraycopy(data, 0, this.data, 0, length);
        } else {
            this.data = null;
            this.msgLen = 0;
        }
    }

    /**
     * Set the data and data length. Set the data by reference, so no memory
     * allocation happens.
     * 
     * @param data
     *            the data to include in the message.
     * @param length
     *            the length of the data.
     */
    public void setDataByRef(byte data[], int length) {
        // No copy and no bounds check. Give the array spare room for padding, as setData does with
        // its 8 extra bytes.
        this.data = data;
        this.msgLen = length;
    }

    /**
     * Write a message to the given stream.
     * 
     * @param out
     *            the DataOutputStream to write the message to.
     */
    public int writeMsg(DataOutputStream out) {
        int result = 0;
        int actualLen = 0;

        if (msgLen >= 0 && msgLen < MAX_DATA_LEN) {
            try {
                // Now encrypt data array
                actualLen = rc5c.encrypt(data, msgLen);
                if (actualLen >= 0) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(
                            MAX_DATA_LEN + HEADER_LEN);
                    // The header carries the padded length. msgLen is restored afterwards so
                    // getMsgLen still reports the plaintext length.
                    int tempLen = msgLen;
                    msgLen = actualLen; // In case of padding
                    // Writing the header also advances seq.
                    writeHeaderToByteArray(bos);
                    bos.write(data, 0, actualLen);

                    // Now write the whole thing out
                    bos.writeTo(out);
                    out.flush();
                    msgLen = tempLen;
                } else
                    result = -1;
            } catch (IOException ioe) {
                System.out.println("DataMsg: writeMsg IOException");
                result = -1;
            }
        } else
            result = -1;

        return result;
    }
}
