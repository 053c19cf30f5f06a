package com.meltatra.portalserver.gateway.econnection;

/**
 * CipherMsg -- Base class for messages that are encrypted using RC5 before they
 * are sent across the wire.
 *  
 */
public abstract class CipherMsg extends HeaderMsg {
    /**
     * RC5 encryption tool
     */
    protected RC5Cipher rc5c;

    /**
     * Only to be used by derived classes. When invoked, the user must set the
     * cipher using the setCipher() method.
     */
    public CipherMsg() {
    }

    /**
     * Constructor to create header and RC5 cipher
     * 
     * @param version
     *            message version number
     * @param opCode
     *            the specific operation code for the derived message type.
     * @param rc5c
     *            the RC5 cipher to use for encrypting the message
     */
    public CipherMsg(byte version, short opCode, RC5Cipher rc5c) {
        // The no-argument HeaderMsg constructor runs here, so version and opCode are assigned
        // directly.
        this.version = version;
        this.opCode = opCode;
        this.rc5c = rc5c;
    }

    /**
     * Constructor to create RC5 cipher
     * 
     * @param rc5c
     *            cipher to use for the message.
     */
    public CipherMsg(RC5Cipher rc5c) {
        // version and opCode stay at 0 until they are set.
        this.rc5c = rc5c;
    }

    /**
     * Set the cypher to be used to encrypt/decrypt each message
     * 
     * @param rc5c
     *            The encryption/decryption cipher to use
     */
    public void setCipher(RC5Cipher rc5c) {
        // Required after the no-argument constructor: readMsg and writeMsg in subclasses
        // dereference rc5c.
        this.rc5c = rc5c;
    }

}
