/*
 * Round-trips 37 bytes through EncryptingOutputStream and DecryptingInputStream with the same
 * password and checks the written length: 37 rounds up to 40, five 8-byte blocks, behind the
 * 8-byte leading block, so 48 bytes in all.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

class CipherStreamTest {

    @Test
    void roundTripWithThePassword() throws Exception {
        byte[] plain = "the offline mail cache, 37 bytes long".getBytes("UTF8");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        EncryptingOutputStream out = new EncryptingOutputStream(file, "s3cret");
        out.write(plain);
        out.close();
        byte[] cipher = file.toByteArray();
        // one block for the encrypted zero block, then the data padded to whole blocks
        assertEquals(8 + 40, cipher.length);
        // The bytes after the first block must differ from the plain text; ISO-8859-1 maps each
        // byte to one char.
        assertNotEquals(new String(plain, "UTF8"), new String(cipher, 8, plain.length, "ISO-8859-1"));

        byte[] back = new byte[plain.length];
        DataInputStream in = new DataInputStream(new DecryptingInputStream(new ByteArrayInputStream(cipher), "s3cret"));
        in.readFully(back);
        // The reader yields exactly the 37 bytes and then end of stream, so the 3 padding bytes
        // never reach the caller.
        assertEquals(-1, in.read());
        assertEquals(new String(plain, "UTF8"), new String(back, "UTF8"));
    }
}
