import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltatra.portalserver.netmail.protocol.OtherMessagePart;
import com.meltatra.portalserver.netmail.protocol.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

class WebServerTest {

    @Test
    void answersARegisteredAttachmentByteForByte() throws Exception {
        NetMail mail = new NetMail();
        mail.session = new Session();
        MailClient client = new MailClient(mail);
        OtherMessagePart part = new OtherMessagePart();
        part.MIMEType = "application/octet-stream";
        part.filename = "data file.bin";
        part.content = new byte[300];
        // Values 0 to 299 cast to byte wrap past 127, so all 256 byte values appear and any change
        // to a byte on the way would show.
        for (int i = 0; i < part.content.length; i++) part.content[i] = (byte) i;
        AttachmentPart attachment = new AttachmentPart(client, part);
        // The port is whatever countMessages returns here; the request path is the attachment's
        // getLocation.
        int port = client.countMessages();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + attachment.getLocation()).openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("application/octet-stream", c.getContentType());
            // 300 is the part's whole content.
            assertEquals(300, c.getContentLength());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = c.getInputStream();
            for (int b; (b = in.read()) != -1; ) body.write(b);
            assertArrayEquals(part.content, body.toByteArray());

            // A path under which no attachment was registered.
            HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/1/none").openConnection();
            assertEquals(404, missing.getResponseCode());
        } finally {
            client.msgCache.stopServer();
        }
    }
}
