/*
 * Answers one HTTP request from the WebServer's cache of ContentPart objects. handleRequest first
 * calls readHeaders, which scans the request lines for a GET or POST token and records the method
 * and the path after it. A GET whose path is a cache key gets a header built from the part's
 * length and type, followed by the part's own body. Any other request gets a small HTML not-found
 * page. Output goes through an ISO-8859-1 writer that is closed at the end, which ends the
 * response.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class HttpRequestHandler {
    public HttpRequestHandler (DataInputStream is, DataOutputStream os,
				 WebServer w)
    {
	input = is;
	output = os;
	store = w;
    }


    public void handleRequest() throws Exception
    {
	PrintWriter out = new PrintWriter (new OutputStreamWriter (output, "ISO-8859-1"));
	readHeaders();

	try {
	    boolean sent = false;
	    Hashtable cache = store.getCache();
	    // Only GET is served from the cache; a POST, a null cache or an unknown path all fall
	    // through to the not-found page.
	    if (method.equalsIgnoreCase ("GET") && cache != null) {
		if (cache.containsKey (path)) {
		    ContentPart part = (ContentPart) cache.get (path);
		    String head = buildResponseHeader (200,
						       part.getContentLength(),
						       part.getContentType());
		    out.print (head);
		    part.writeTo (out);
		    sent = true;
		}
	    }
	    if (!sent) {
	        String NotFoundTXT = "<HTML><BODY>" +
	                             NetMail.getString("wsth.a") + "</BODY></HTML>\n";
	        // The length is a character count, and the ISO-8859-1 writer writes one byte per
	        // character.
	        String head = buildResponseHeader (404, NotFoundTXT.length(),
						   "text/html");
		out.print (head);
		out.print (NotFoundTXT);
	    }
	    out.close();
	} catch (Exception e)  {
	    System.out.println ("Error (3) add/view: " + e);
	}
    }



    void readHeaders ()
    {
	BufferedReader ins = new BufferedReader
	    (new InputStreamReader(input));
	String s = "";
	int loops = 0;
	try {
	    while (true) {
		StringTokenizer st;
		try {
		    s = ins.readLine();
		    // end of stream or blank line ends the header
		    if (s == null || s.length() == 0)
			return;
		    st = new StringTokenizer (s);
		} catch (Exception e) {
		    // loops counts both failed reads and processed lines; once it passes 30 the exception
		    // reaches the outer catch, and method and path keep whatever was found so far.
		    if (loops++ > 30)
			throw e;
		    continue;
		}
		while (st.hasMoreElements()) {
		    s = st.nextToken();
		    if (s.equalsIgnoreCase ("GET") ||
			s.equalsIgnoreCase ("POST")) {
			method = s;
			s = st.nextToken();
			path = s;
		    }
		}
		if (loops++ > 30)
		    throw new Exception ("caught in loop");
	    }
	} catch (Exception e) {
	    System.out.println ("WebServer Header Error: " + e);
	}
    }


    String buildResponseHeader (int code, int length, String ct)
    {
	String s0 = "HTTP/1.0 " + code + " OK\n";
	String s1 = "Server: NetMail Java Web Server/1.0\n";
	String s2 = "MIME-version: 1.0\n";
	String s3 = "";
	String s4 = "";
	if (ct != null)
	    s3 = "Content-type: " + ct + "\n";
	// A length of -1 is the ContentPart default for unknown, so the Content-length line is left
	// out.
	if (length != -1)
	    s4 = "Content-length: " + length + "\n";
	// The extra newline is the blank line that ends the header block.
	return (s0 + s1 + s2 + s3 + s4 + "\n");
    }


    String method = "";
    String path = "";
    WebServer store;
    DataOutputStream output;
    DataInputStream input;
}
