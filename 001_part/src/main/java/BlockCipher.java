/**
 * Keyed transform of 8-byte blocks with chaining. initialize sizes the round-key table and the
 * 8-byte chain register, setKey expands a byte key into the table, and setIv seeds the register.
 * encryptBlock and decryptBlock work in place: each XORs the block with the register and leaves
 * the latest ciphertext block in it. Blocks must therefore be handled in stream order from the
 * same starting value, and initialize must run first because it creates both arrays.
 */
public final class BlockCipher {
    private byte[] iv;
    private int[] S;
    private int ROUNDS;
    
    final void initialize(int rounds) {
	this.ROUNDS= rounds;
	this.S= new int[4*(ROUNDS*2+2)];
	this.iv= new byte[8];
    }
  
    final void clear() {
	int i,len;

	len= ROUNDS*2+2;
        for (i=0; i<len; i++) {
	    this.S[i]= 0;
	}
	this.S= null;
    }

    final void setIv(final byte[] newIv) {
	System.arraycopy(newIv, 0, this.iv, 0, 8);
    }

    final void setKey(final byte[] K) {
	int i,k,a,b,v,len,slen,len2,K_len;
	int[] thekey;

	K_len = K.length;
	// The key is rounded up to whole 32-bit words and packed low byte first, so key bytes 01 02 03
	// 04 05 give 0x04030201 and 0x05.
	len2 = (K_len + 3) / 4;
	thekey = new int[len2];

        for (i=0; i<len2; i++) thekey[i]= 0;
        for (i=0; i<K_len; i++) thekey[i/4] |= toUnsigned(K[i]) << (8*(i % 4));

	slen= ROUNDS*2+2;

	S[0]= 0xb7e15163;
	for (i=1; i<slen; i++) S[i]= (S[i-1] + 0x9e3779b9);

	// Mixing makes three passes over the longer of the two tables; 16 rounds and a 16-byte key
	// give slen 34, len2 4 and 102 steps.
	if (len2 > slen) {
	    len= 3*len2;
	} else {
	    len= 3*slen;
	}

	a=0;
	b=0;
	for (k=0; k<len; k++) {
	    v= S[k % slen] + a + b;
	    // Java masks shift counts to five bits, so each shift pair rotates by the count mod 32,
	    // and a count of 0 leaves the word unchanged.
	    S[k % slen]= a= v << 3 | v >>> 29;

	    // rotate by the sum of the new a and the previous b
	    v= thekey[k % len2] + a + b;
	    thekey[k % len2]= b= v << (a+b) | v >>> 32-(a+b);
	}

        for (i=0; i<len2; i++) thekey[i]= 0;
	thekey= null;
    }

    final void encryptBlock(final byte[] ctxt) {
	int i,A,B,T,U;

	for (i=0; i<8; i++) ctxt[i]^= iv[i];

	A = ctxt[0] & 0xFF;
	A |= (ctxt[1] << 8) & 0xFF00;
	A |= (ctxt[2] << 16) & 0xFF0000;
	A |= ctxt[3] << 24;

	B = ctxt[4] & 0xFF;
	B |= (ctxt[5] << 8) & 0xFF00;
	B |= (ctxt[6] << 16) & 0xFF0000;
	B |= ctxt[7] << 24;
	
	T= A+S[0];
	U= B+S[1];

	for (i=1; i<=ROUNDS; i++) {
	    T= T ^ U;
	    T= (T << U | T >>> 32-U) + S[2*i];

	    U= U ^ T;
	    U= (U << T | U >>> 32-T) + S[2*i+1];
	}

	iv[0]= ctxt[0]= (byte)(T >>> 0 & 0xff);
	iv[1]= ctxt[1]= (byte)(T >>> 8 & 0xff);
	iv[2]= ctxt[2]= (byte)(T >>> 16 & 0xff);
	iv[3]= ctxt[3]= (byte)(T >>> 24 & 0xff);
	
	iv[4]= ctxt[4]= (byte)(U >>> 0 & 0xff);
	iv[5]= ctxt[5]= (byte)(U >>> 8 & 0xff);
	iv[6]= ctxt[6]= (byte)(U >>> 16 & 0xff);
	iv[7]= ctxt[7]= (byte)(U >>> 24 & 0xff);
    }

    private final int toUnsigned(byte n) {
	int ret = n;
	if (n < 0) {
	    ret += 256;
	}
	return ret;
    }

    final void decryptBlock(final byte[] ctxt) {
	int i,A,B,T,U,A2,B2;
	
	// The incoming ciphertext is kept so that it can become the chain value once the block has
	// been decrypted in place.
	A2 = 0;
	for (int j = 0; j < 4; j++) {
	    A2 |= (toUnsigned(ctxt[j]) << (j*8));
	}

	B2 = 0;
	for (int j = 0; j < 4; j++) {
	    B2 |= (toUnsigned(ctxt[4+j]) << (j*8));
	}

	A=A2;
	B=B2;
	for (i=ROUNDS; i>=1; i--) {
	    T= B-S[2*i+1];
	    B= (T >>> A | T << 32-A) ^ A;

	    U= A-S[2*i];
	    A= (U >>> B | U << 32-B) ^ B;
	}

	T= A-S[0];
	U= B-S[1];

	for (int j = 0; j < 4; j++) {
	    ctxt[j] = (byte)((T >>> (j*8)) & 0xff);
	}
	
	for (int j = 0; j < 4; j++) {
	    ctxt[4+j] = (byte)((U >>> (j*8)) & 0xff);
	}
	
	for (i=0; i<8; i++) ctxt[i]^= iv[i];
	for (int j = 0; j < 4; j++) {
	    iv[j] = (byte)((A2 >>> (j*8)) & 0xff);
	}
	for (int j = 0; j < 4; j++) {
	    iv[4+j] = (byte)((B2 >>> (j*8)) & 0xff);
	}
    }
}
