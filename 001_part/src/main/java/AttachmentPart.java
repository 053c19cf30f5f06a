/*
 * Exposes one non-text message part as a viewable attachment: the constructor builds a path and
 * registers it with the mail client, and type, length and body come straight from the wrapped
 * part.
 */
import com.meltatra.portalserver.netmail.protocol.OtherMessagePart;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class AttachmentPart extends ContentPart {

    String partPath;
    OtherMessagePart part;

    public int getContentLength() {
	return part.getContentLength();
    }

    public String getContentType() {
	return part.MIMEType;
    }

    AttachmentPart( MailClient client, OtherMessagePart part ) {
	this.part = part;
	String filePart;
	// Raw encoded name bytes win, decoded as ISO-8859-1; otherwise the plain name is URL-encoded,
	// so "my file.pdf" becomes "my+file.pdf"; with neither, the path ends in an empty segment
	// after the hash code.
	if( part.encfilename != null ) {
	    try {
		filePart = new String(part.encfilename, "iso-8859-1");
	    } catch( UnsupportedEncodingException e) {
		filePart = "";
	    }
	} else if( part.filename != null ) {
	    filePart = URLEncoder.encode( part.filename );
	} else {
	    filePart = "";
	}
	partPath = "/"+hashCode()+
	    "/"+
	    filePart;
	client.registerView( partPath, this );
    }

    public void writeTo( PrintWriter out ) {
		
	out.print( part.getContentAsString() );
	    
    }

    String getLocation() {
	return partPath;
    }



}
