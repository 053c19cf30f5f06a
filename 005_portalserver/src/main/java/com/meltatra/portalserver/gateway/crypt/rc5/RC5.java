/*
 * Implements a 64-bit block cipher on pairs of 32-bit little-endian words, chained in CBC mode
 * with byte-count padding. Call RC5_Init first to set the round count and allocate the tables,
 * then RC5_Key to fill the expanded key, then RC5_InitIV to set the chain block. RC5_Encrypt and
 * RC5_Decrypt work in place. Each call carries chainBlock forward, so consecutive calls continue
 * one chained stream.
 */
package com.meltatra.portalserver.gateway.crypt.rc5;

public final class RC5 
{

 private int xk[]; //Expanded key table
 private byte chainBlock[]; //CBC chaining block
 private int nr; //Number of rounds

 public RC5()
 {
 }

 /**
  * Returns the unpadded length, or -1 when the length is not positive, not a multiple of 8, or the
  * padding is malformed.
  */
 public final int RC5_Decrypt(byte indata[], int inlen)
 {
        if(inlen <= 0)
            return -1;
        int nblocks = inlen / 8;
        int pos = 0;
        int save2_4[] = new int[2];
        for(int i = 0; i < nblocks; i++)
        {
            int A = 0;
            for(int j = 0; j < 4; j++)
                A |= toUnsignedInt(indata[j + pos]) << j * 8;

            int B = 0;
            for(int j = 0; j < 4; j++)
                B |= toUnsignedInt(indata[j + pos + 4]) << j * 8;

            // Keeps this block's ciphertext, which becomes the chain block for the next block once
            // indata is overwritten.
            save2_4[0] = A;
            save2_4[1] = B;
            // Runs the rounds in reverse order from nr down to 1, mirroring RC5_Encrypt.
            for(int j = nr; j >= 1; j--)
            {
                B = RotR32(B - xk[2 * j + 1], A) ^ A;
                A = RotR32(A - xk[2 * j], B) ^ B;
            }

            A -= xk[0];
            B -= xk[1];
            for(int j = 0; j < 4; j++)
                indata[j + pos] = (byte)(A >>> j * 8 & 255);

            for(int j = 0; j < 4; j++)
                indata[j + pos + 4] = (byte)(B >>> j * 8 & 255);

            // XORs in the previous ciphertext block, or the IV for the first block.
            for(int j = 0; j < 8; j++)
                indata[j + pos] ^= chainBlock[j];

            for(int j = 0; j < 4; j++)
                chainBlock[j] = (byte)(save2_4[0] >>> j * 8 & 255);

            for(int j = 0; j < 4; j++)
                chainBlock[j + 4] = (byte)(save2_4[1] >>> j * 8 & 255);

            pos += 8;
        }

        if(inlen % 8 != 0)
            return -1;
        // The last byte n must lie in 1..8, and the last n bytes must all equal n; for inlen 16
        // ending in three 3s, the result is 13.
        int padlen = toUnsignedInt(indata[inlen - 1]);
        if(padlen < 1 || padlen > 8)
            return -1;
        for(int i = inlen - padlen; i < inlen; i++)
            if(toUnsignedInt(indata[i]) != padlen)
                return -1;

        return inlen - padlen;
 }

 public final void RC5_Destroy()
 {
        for(int i = 0; i < nr * 2 + 2; i++)
            xk[i] = 0;

        xk = null;
 }

 /**
  * Always pads, so indata needs up to 8 spare bytes past inlen; for inlen 13, padlen is 3 and 16
  * is returned, and for inlen 16 a full block of 8s is added.
  */
 public final int RC5_Encrypt(byte indata[], int inlen)
 {
        int lfeed = inlen % 8;
        int padlen = 8 - lfeed;
        for(int i = 0; i < padlen; i++)
            indata[inlen + i] = (byte)padlen;

        inlen += padlen;
        int nblocks = inlen / 8;
        int pos = 0;
        for(int i = 0; i < nblocks; i++)
        {
            for(int j = 0; j < 8; j++)
                indata[j + pos] ^= chainBlock[j];

            int A = 0;
            for(int j = 0; j < 4; j++)
                A |= toUnsignedInt(indata[j + pos]) << j * 8;

            int B = 0;
            for(int j = 0; j < 4; j++)
                B |= toUnsignedInt(indata[j + pos + 4]) << j * 8;

            A += xk[0];
            B += xk[1];
            for(int j = 1; j <= nr; j++)
            {
                A = RotL32(A ^ B, B) + xk[2 * j];
                B = RotL32(B ^ A, A) + xk[2 * j + 1];
            }

            // The ciphertext is also stored as the chain block for the next block.
            for(int j = 0; j < 4; j++)
                indata[j + pos] = chainBlock[j] = (byte)(A >>> j * 8 & 255);

            for(int j = 0; j < 4; j++)
                indata[j + pos + 4] = chainBlock[j + 4] = (byte)(B >>> j * 8 & 255);

            pos += 8;
        }

        return inlen;
 }

 /**
  * Must precede RC5_Key, which writes xk entries 0 to 2*nr+1.
  */
 public final void RC5_Init(int numrounds)
 {
        nr = numrounds;
        xk = new int[4 * (nr * 2 + 2)];
        chainBlock = new byte[8];
 }

 public final void RC5_InitIV(byte IV[])
 {
        System.arraycopy(IV, 0, chainBlock, 0, 8);
 }

 /**
  * Packs the key bytes little-endian into words, so a 5-byte key gives 2 words. The mixing loop
  * then runs 3 times the larger of that count and 2*nr+2.
  */
 public final void RC5_Key(byte usrkey[], int usrkeylen)
 {
        int intkeylen = (usrkeylen + 3) / 4;
        int intkey[] = new int[intkeylen];
        for(int i = 0; i < intkeylen; i++)
            intkey[i] = 0;

        for(int i = 0; i < usrkeylen; i++)
            intkey[i / 4] |= toUnsignedInt(usrkey[i]) << 8 * (i % 4);

        int nround2 = nr * 2 + 2;
        xk[0] = 0xb7e15163;
        for(int i = 1; i < nround2; i++)
            xk[i] = xk[i - 1] + 0x9e3779b9;

        int A = 0;
        int B = 0;
        int len;
        if(intkeylen > nround2)
            len = 3 * intkeylen;
        else
            len = 3 * nround2;
        for(int i = 0; i < len; i++)
        {
            A = xk[i % nround2] = RotL32(xk[i % nround2] + A + B, 3);
            B = intkey[i % intkeylen] = RotL32(intkey[i % intkeylen] + A + B, A + B);
        }

        // Clears the temporary key words after mixing.
        for(int i = 0; i < intkeylen; i++)
            intkey[i] = 0;

        intkey = null;
 }

 private final int RotL32(int x, int y)
 {
        // Java uses only the low 5 bits of a shift count, so y rotates by y mod 32.
        return x << y | x >>> 32 - y;
 }

 private final int RotR32(int x, int y)
 {
        return x >>> y | x << 32 - y;
 }

 private final int toUnsignedInt(byte b)
 {
        // Maps -1..-128 to 255..128.
        int i = b;
        if(b < 0)
            i += 256;
        return i;
 }

 private final int toUnsignedInt(short s)
 {
        int i = s;
        if(s < 0)
            i += 0x10000;
        return i;
 }

}
