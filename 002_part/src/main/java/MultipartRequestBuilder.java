/*
 * Builds one chunk of a multipart/form-data upload in memory. The chunk holds a file part with the
 * first numBytesRead bytes of the given buffer, then plain text fields built from the values
 * passed to the constructor, plus the packet number and last-packet flag. The constructor stores
 * the naming and connection values once, and each buildRequestBody call reuses them for a new
 * chunk. formField lays out every text part with the same delimiter and header format.
 */
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MultipartRequestBuilder {

   String fileName, destFileName;
   String userName, password, machine, vms, dir, type, machineEncoding, tmpFileName, domain;
   String boundary;

   /**
    * Returns the finished body. On an IOException the stack trace is printed and whatever already
    * reached memStream is returned, so the caller gets a stream either way.
    */
   public ByteArrayOutputStream buildRequestBody(byte fileBuffer[], int numBytesRead, int packetNumber, boolean isLastPacket) {

      ByteArrayOutputStream memStream = new ByteArrayOutputStream();

      try {
         // Each part header appends the quoted field name directly after this prefix.
         String contentDispositionStr = "Content-Disposition: form-data; name=";
         // A local copy holds the two-hyphen delimiter form, so the field keeps the declared
         // boundary for later calls.
         String boundary = new StringBuffer("--").append(this.boundary).toString();

         StringBuffer process1 = new StringBuffer();

         process1.append(boundary);

         //output first boundary and the file part header
         process1.append(new StringBuffer("\r\n").append(contentDispositionStr).append
                  ("\"field1\"; filename=\"").toString());
         // String.valueOf turns a null file name into the text null. The blank line after the
         // Content-Type header ends the part headers, so the raw file bytes follow at once.
         process1.append(new StringBuffer(String.valueOf(fileName)).append("\"").append("\r").
                  append("\n").append("Content-Type: application/octet-stream\r\n").append("\r").append("\n").toString());

         BufferedOutputStream buffStream1 = new BufferedOutputStream(memStream);

         // Header text is encoded as UTF-8 before it is mixed with the binary file content in the
         // same stream.
         byte bytes[] = process1.toString().getBytes("UTF8");
         buffStream1.write(bytes, 0, bytes.length); //write the byte array
         // Only numBytesRead bytes are copied, so a buffer that is only partly filled by a final
         // read adds no stale bytes.
         buffStream1.write(fileBuffer, 0, numBytesRead); //write the file contents

         StringBuffer process3 = new StringBuffer();
         // The leading CRLF ends the file data before the next delimiter. Each field after it ends
         // in its own CRLF, so every delimiter starts on a fresh line.
         process3.append("\r\n").append(formField(boundary, contentDispositionStr,
                  "Directory", "tmp/"));
         process3.append(formField(boundary, contentDispositionStr,
                  "SuccessPage", ""));
         process3.append(formField(boundary, contentDispositionStr,
                  "OverWrite", "false"));
         process3.append(formField(boundary, contentDispositionStr,
                  "OverWritePage", ""));
         process3.append(formField(boundary, contentDispositionStr,
                  "DestFilename", destFileName));
         process3.append(formField(boundary, contentDispositionStr,
                  "submit", "Store File"));

         process3.append(formField(boundary, contentDispositionStr,
                  "usersession", NetFileUtil.userSession));

         process3.append(formField(boundary, contentDispositionStr,
                  "username", userName));
         process3.append(formField(boundary, contentDispositionStr,
                  "pass", password));
         process3.append(formField(boundary, contentDispositionStr,
                  "machine", machine));
         process3.append(formField(boundary, contentDispositionStr,
                  "domain", domain));
         process3.append(formField(boundary, contentDispositionStr,
                  "VMS", vms));
         process3.append(formField(boundary, contentDispositionStr,
                  "dir", dir));
         process3.append(formField(boundary, contentDispositionStr,
                  "type", type));
         process3.append(formField(boundary, contentDispositionStr,
                  "machineencoding", machineEncoding));
         process3.append(formField(boundary, contentDispositionStr,
                  "tmpfilename", tmpFileName));

         process3.append(formField(boundary, contentDispositionStr,
                  "HTMLcharsetname", "UTF8"));

         process3.append(formField(boundary, contentDispositionStr,
                  "tmpdir", NetFileUtil.tempDir));

         // The packet number is sent as decimal text and the flag as true or false.
         process3.append(formField(boundary, contentDispositionStr,
                  "packetNumber",String.valueOf(packetNumber)));

         process3.append(formField(boundary, contentDispositionStr,
                  "isLastPacket",String.valueOf(isLastPacket)));
         // The closing delimiter is the opening one with two more hyphens, and it marks the end of
         // the whole body.
         process3.append(boundary).append("--\r\n");


         byte bytes3[] = process3.toString().getBytes("UTF8");
         buffStream1.write(bytes3, 0, bytes3.length); //write the byte array

         // Closing flushes the buffered bytes into memStream. Closing a ByteArrayOutputStream has
         // no effect, so the returned stream can still be read.
         buffStream1.close();
      }
      catch (IOException e) {
         e.printStackTrace();
      }
      return memStream;
   }

   /**
    * The boundary is stored without leading hyphens, because buildRequestBody adds them for each
    * delimiter.
    */
   MultipartRequestBuilder(String fileNamePAram, String destFileNamePAram, String userNameParam, String passwordParam,
                           String machineParam, String vmsParam, String vmsDirParam, String typeParam,
                           String machineEncodingParam, String tmpFileNameParam, String domainParam,String boundaryParam) {

      fileName = fileNamePAram;
      destFileName = destFileNamePAram;
      userName = userNameParam;
      password = passwordParam;
      machine = machineParam;
      vms = vmsParam;
      dir = vmsDirParam;
      type = typeParam;
      machineEncoding = machineEncodingParam;
      tmpFileName = tmpFileNameParam;
      domain = domainParam;
      boundary = boundaryParam;
   }

   /**
    * Renders one text part: the delimiter, CRLF, the disposition prefix with the quoted name, a
    * blank line, then the value and CRLF. A null value becomes the text null. For example,
    * boundary --B, name dir and value x give --B CRLF Content-Disposition: form-data; name="dir"
    * CRLF CRLF x CRLF.
    */
   public String formField(String boundary, String contentDisposition,
                           String param, String value) {
      StringBuffer process = new StringBuffer();
      process.append(new StringBuffer(String.valueOf(boundary)).append("\r\n").append(contentDisposition).
               append("\"").append(param).append("\"").
               append("\r\n\r\n").toString());
      process.append(new StringBuffer(String.valueOf(value)).append("\r\n").toString());
      return process.toString();
   }
}
