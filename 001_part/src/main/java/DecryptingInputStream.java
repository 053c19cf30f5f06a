/*
 * Decrypts a block-encrypted stream as it is read: the constructor reads an 8-byte initialisation
 * vector and keys the cipher from the password, then each read refills the inherited buffer with
 * decrypted 8-byte blocks and drops the final block's padding. Both read methods call fillBuffer
 * only once the buffer is drained, and after the final block no further refill happens; skip
 * always throws and mark is not offered.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

class DecryptingInputStream extends BufferedInputStream  {
  private BlockCipher cipher;

    private boolean atEnd = false;
    public synchronized int read()
	throws IOException {

	if( pos >= count ) {
	    fillBuffer();
	    if( pos >= count ) {
		return -1;
	    }
	}
	return buf[pos++] & 0xff;
    }

  DecryptingInputStream( InputStream in, String password )
      throws IOException  {
      this( in, password, 128 );
  }

    /**
     * Refills from position zero while at least 8 bytes of room remain, so the default 136-byte
     * buffer takes up to 17 blocks. A block is final when fewer than 8 bytes are still available
     * underneath; its last byte l is the padding, so l = 3 keeps 5 bytes and l = 8 keeps none.
     */
    private void fillBuffer()
	throws IOException {

	int read;
	byte[] buffer = new byte[8];
	if( atEnd)
	    return;

	pos = 0;
	count = 0;
        while( pos + count <= buf.length - 8  ) {
            if( atEnd )
		break;

            if( (read = in.read( buffer )) < 0 )
		throw new IOException( "Error read past logical end of file" );

            if( (read != 8) ) { 
		throw new IOException( "Error encrypted file must be multiple of "+
					   8+
				       " in length" );
            }
	    cipher.decryptBlock( buffer );
	    // the last byte of the final block holds the padding length
	    if( this.in.available() < 8 ) {
		byte l = buffer[7];
		if( l == 8 ) {
		    atEnd = true;
		    break;
		}
		System.arraycopy( buffer, 0, buf, pos+count, (8-l) );
		count += (8-l);
		atEnd = true;
	    } else {
		System.arraycopy( buffer, 0, buf, pos+count, 8);
		count += 8;
	    }
	}

    }




    /**
     * Copies only what is already buffered, refilling once when empty, so a call may return fewer
     * bytes than asked for.
     */
    public synchronized int read( byte[] bytes, int offset, int length )
	throws IOException {

	int b;

	b = count - pos;
	if( b <= 0 ) {
	    fillBuffer();
	    b = count - pos;
	    if( b <= 0 ) {
		return -1;
	    }
	} 
	if( b < length )
	    length = b;
	System.arraycopy( this.buf, pos, bytes, offset, length );
	pos += length;
	return length;
    }


    public synchronized long skip(long l) throws IOException {
	throw new IOException( "skip() not yet implemented" );
    }

    public boolean markSupported() {
	return false;
    }

    /**
     * The size is raised past the next multiple of 8, so 128 becomes 136 and 130 also becomes 136.
     */
    DecryptingInputStream( InputStream in, String password, int size )
	throws IOException  {
	super( in, size + (8-(size%8) ) );

	byte buffer[] = new byte[8];
	cipher = new BlockCipher();
	// At least 24 bytes must be available before the 8-byte vector ahead of the encrypted blocks
	// is read.
	if( this.in.available() < 24 ) {
	    throw new IOException( "Encrypted input file must contain "+
				       "at least "+
				       24+
				       " bytes" );
	}


	cipher.initialize( 16 );
	cipher.setKey( password.getBytes( "UTF8" ) );
	this.in.read( buffer );
	cipher.setIv( buffer );

	buffer = null;
    }

}
