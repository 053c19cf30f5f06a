/*
 * Sends one HTTP request whose body is either a string or a byte buffer, and returns the reply as
 * a UTF-8 reader. The constructors only fill fields. openReader does all the work in one call: it
 * builds the URL, adjusts the URL and cookie on Apple VMs, sets the content type, writes the body
 * and then opens the reply stream. The host object supplies the cookie parameters and is told when
 * the reply has no type or is text/html.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class CgiConnection
{
    String body;
    /**
     * True only when the byte-buffer constructor is used; openReader then writes binaryBody and
     * ignores body.
     */
    boolean binary;
    ByteArrayOutputStream binaryBody;
    /**
     * When empty, openReader sends application/x-www-form-urlencoded. Any other value is sent
     * unchanged and may carry a multipart boundary.
     */
    String contentType;
    String url;
    rp host;

    CgiConnection(final rp host, final String body) {
        this.url = "";
        this.body = "";
        this.binary = false;
        this.contentType = "";
        this.host = host;
        this.body = body;
    }

    /**
     * Takes the body first, then the URL. host is not assigned here, so it stays null. openReader
     * reads host parameters on Apple VMs and calls host when the reply type is missing or is
     * text/html.
     */
    CgiConnection(final String s, final String s2) {
        this.url = "";
        this.body = "";
        this.binary = false;
        this.contentType = "";
        this.body = s;
        this.url = s2;
    }

    CgiConnection(final rp host, final ByteArrayOutputStream binaryBody, final String url, final String contentType) {
        this.url = "";
        this.body = "";
        this.binary = false;
        this.contentType = "";
        this.host = host;
        this.binaryBody = binaryBody;
        this.url = url;
        this.contentType = contentType;
        this.binary = true;
    }

    public BufferedReader openReader() throws IOException {
        final CgiConnection cgiConnection = this;
        try {
            String s = cgiConnection.url;
            final String s2 = cgiConnection.body;
            // On Apple VMs the multipart boundary goes into the query string and the session cookie is set by hand
            if (!this.contentType.equals("")) {
                final int index = this.contentType.indexOf("boundary=");
                if (index != -1 && System.getProperty("java.vendor").toUpperCase().startsWith("APPLE")) {
                    s = String.valueOf(s) + "?" + this.contentType.substring(index + 9);
                }
            }
            final URL url = new URL(s);
            final URLConnection openConnection = url.openConnection();
            if (System.getProperty("java.vendor").toUpperCase().startsWith("APPLE")) {
                // The header has the form name=value, and both parts come from host parameters.
                openConnection.setRequestProperty("Cookie", String.valueOf(this.host.getParameter("cookiename")) + "=" + this.host.getParameter("iPSsessionID"));
            }
            openConnection.setUseCaches(false);
            // Output must be enabled before getOutputStream is called, and for HTTP this turns the
            // request into a POST.
            openConnection.setDoOutput(true);
            openConnection.setDoInput(true);
            openConnection.setAllowUserInteraction(false);
            if (!this.contentType.equals("")) {
                openConnection.setRequestProperty("Content-Type", this.contentType);
            }
            else {
                openConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            final DataOutputStream dataOutputStream = new DataOutputStream(openConnection.getOutputStream());
            if (cgiConnection.binary) {
                cgiConnection.binaryBody.writeTo(dataOutputStream);
            }
            else {
                // writeBytes sends only the low byte of each char, so characters above 255 lose
                // their high byte.
                dataOutputStream.writeBytes(s2);
            }
            dataOutputStream.close();
            dataOutputStream.flush();
            InputStream s3 = null;
            // Asking for the input stream is what completes the request and fetches the reply.
            s3 = openConnection.getInputStream();
            if (NetFileUtil.locale.equalsIgnoreCase("ja_JA")) {
                s3 = new DelegatingInputStream(s3);
            }
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(s3, "UTF8"));
            final String contentType = openConnection.getContentType();
            final Integer value = new Integer(openConnection.getContentLength());
            // The match ignores case but is otherwise exact, so a type with parameters such as
            // text/html; charset=UTF-8 does not call reportWarning.
            if (contentType == null || contentType.equalsIgnoreCase("text/html")) {
                cgiConnection.host.reportWarning();
            }
            return bufferedReader;
        }
        catch (IOException ex) {
            System.out.println("CGIConn: io exception:" + ex.toString());
            ex.printStackTrace();
            throw ex;
        }
        catch (Exception ex2) {
            System.out.println("CGIConn: exception:" + ex2.toString());
            throw new IOException(ex2.getMessage());
        }
    }

    CgiConnection(final rp host, final String body, final String url) {
        this.url = "";
        this.body = "";
        this.binary = false;
        this.contentType = "";
        this.host = host;
        this.body = body;
        this.url = url;
    }

    CgiConnection(final rp host, final String body, final String url, final String contentType) {
        this.url = "";
        this.body = "";
        this.binary = false;
        this.contentType = "";
        this.host = host;
        this.body = body;
        this.url = url;
        this.contentType = contentType;
    }
}
