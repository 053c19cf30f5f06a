import java.io.PrintWriter;

/**
 * A part of mail message content that can be served over HTTP.
 */
 
abstract class ContentPart {
  /** MIME type of the content */
  abstract String getContentType();
  /** Length of the content, or -1 if unknown */
  int getContentLength() { return -1; }
  /** write out the body */
  abstract void writeTo (PrintWriter out);
  
  abstract String getLocation();
  
  /**
   * Set in milliseconds since the epoch when the part is constructed.
   */
  long created = System.currentTimeMillis();
}
