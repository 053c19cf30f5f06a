import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

// an output stream that encrypts any data sent to it, writing
// the encrypted data to the output stream it decorates.
class EncryptingOutputStream extends FilterOutputStream {
    private BlockCipher cipher;
    private byte[] buffer;
    private int bufferCount;
    private boolean closed;

    EncryptingOutputStream(OutputStream os, String key) 
	throws IOException {
	super(os);

	// Output starts with an all-zero block encrypted under a random iv, so equal plaintexts give
	// different streams.
	byte[] iv = new byte[8];
	cipher = new BlockCipher();
	cipher.initialize(16);
	// generate an iv
	SecureRandom r = new SecureRandom();
	for (int i = 0; i < 8; i++) {
	    // Only the low 8 bits of each random int are kept.
	    iv[i] = (byte)r.nextInt();
	}
	cipher.setIv(iv);

	// set key
	cipher.setKey(key.getBytes("UTF8"));
	
	// write an initial block of all zeros to the stream (encrypted)
	for (int i = 0; i < 8; i++) iv[i] = (byte)0;
	cipher.encryptBlock(iv);
	os.write(iv);

	buffer = new byte[8];
	bufferCount = 0;
	closed = false;
    }

    public void write(int b) 
	throws IOException {
	// Bytes reach the underlying stream only in whole 8-byte blocks. A partial block waits here
	// until close().
	buffer[bufferCount++] = (byte)b;
	if (bufferCount == 8) {
	    cipher.encryptBlock(buffer);
	    out.write(buffer);
	    bufferCount = 0;
	}
    }
    
    public void finalize() {
	try {
	    close();
	} catch (IOException e) { }
    }

    public void close() 
	throws IOException {
	if (closed) 
	    return;
	// This is set before padding, so a second close() or finalize() writes nothing more.
	closed = true;
	
	// fill up the last block with padding bytes, each holding
	// the number of padding bytes
	int padding = 8 - bufferCount;
	// At least one padding byte is always written. An empty buffer gets eight bytes of 8; five
	// buffered bytes get three bytes of 3.
	for (int i = bufferCount; i < 8; i++) {
	    write(padding);
	}
	cipher.clear();
	out.close();
    }

    /**
     * Flushing does nothing, so buffered bytes are not pushed out early.
     */
    public void flush() { }

    public void write(byte[] b)
	throws IOException {
	write(b, 0, b.length);
    }

    public void write(byte[] b, int offset, int length) 
	throws IOException {
	for (int i = 0; i < length; i++) {
	    write(b[offset + i]);
	}
    }
}
