/*
 * Session for one share on a remote machine that talks to a server endpoint through query strings
 * sent by CgiConnection. login sends an expandVMS request, parses the listing into directories and
 * RemoteFile entries, and for WIN machines records the user, share and password in the shared
 * properties. search, createDirectory and upload first check needsLogin and, when credentials are
 * missing, open a prompt on the frame instead of sending anything. Uploads split the local file
 * into fixed-size chunks, each posted as its own multipart request carrying a shared upload ID and
 * a chunk index.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

public class VmsSession implements RemoteRegistrar {
  String share;
  String username = "";
  String password;
  NetworkMachine connection;
  /**
   * Directories found by login are keyed by RemoteDirectory name; entries holds RemoteFile objects
   * keyed by fileName and is cleared at the start of each login.
   */
  Hashtable directories = new Hashtable();
  Hashtable entries = new Hashtable();

  public void acquireConnection(Object object){
    connection.forwardEvent(object);
  }
  String getShare(){
    return share;
  }

  VmsSession (NetworkMachine conn, String shareString, String pw, String user) {
    connection = conn;
    share = shareString;
    password = pw;
    username = user;
  }

  /**
   * No password, so needsLogin stays true until one is set.
   */
  VmsSession (NetworkMachine conn, String shareString, String user) {
    connection = conn;
    share = shareString;
    password = null;
    username = user;
  }

  rp applet() {
    return connection.getApplet();
  }

  NetworkMachine getConnection(){
    return connection;
  }

  String getDirectory() {
    return connection.currentDirectory;
  }

  String getPassword() {
    return password;
  }

  String getUsername() {
    return username;
  }
  
  /**
   * An empty password counts as given; only a null password, or a null or empty username, requires
   * login.
   */
  public boolean needsLogin () {
    return (username == null || username.equals("") || password == null);
  }

  /**
   * Non-WIN machines also push the credentials to the connection and cache them there, while for
   * WIN only this session keeps them. connect sends login at once, which may throw ShareException.
   */
  public void setCredentials(FileManagerFrame frame, String user, String pw, boolean connect) throws ShareException {
    String type = connection.getMachineType();
    username = user;
    password = pw;
    if (!type.equals("WIN")) {
      connection.setUsername(username);
      connection.setPassword(password);
      connection.cacheLogin(username, password);
    }
    if (connect) {
      login(true);
    }
  }

  /**
   * On WIN machines a null or empty password is replaced with the connection's password before the
   * optional login.
   */
  public void register(FileManagerFrame frame, String user, String domain, String pw, boolean connect) throws ShareException {
    String type = connection.getMachineType();
    password = pw;
    if (type.equals("WIN") && (password == null || password.equals(""))) {
      password = connection.getPassword();
    }
    if (connect) {
      login(true);
    }
  }

  /**
   * Returns true on an OK line or after the whole listing is read, returns false on an
   * IOException, and throws ShareException on an ERROR: line.
   */
  public synchronized boolean login(boolean loadFile) throws ShareException {
    entries.clear();
    // Paired with release() in the finally block, which runs on every exit from the try, including
    // the early OK return and thrown exceptions.
    connection.forwardEvent(this);
    String password2 = null;
    if (password != null) {
      password2 = NetFileUtil.encodeUrlUtf8(password);
    }
    try {
      String query = "func=expandVMS&usersession=" +
                  NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession) + 
                   "&username=" + NetFileUtil.encodeUrlUtf8(this.username) + 
                   "&pass=" + password2 + 
                   "&machine=" + NetFileUtil.encodeUrlUtf8(connection.machine) + 
                   "&domain=" + NetFileUtil.encodeUrlUtf8(connection.domain) + 
                   "&type=" + NetFileUtil.encodeUrlUtf8(connection.machineType) +
                   "&machineencoding=" + connection.machineEncoding +
                   "&j_encoding=UTF8" +
                   "&VMS=" + NetFileUtil.encodeUrlUtf8(share) + 
                   "&tmpdir=" + NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir);
      BufferedReader in =  
        new CgiConnection(applet(), query, NetFileUtil.netFileUrl).openReader();
      // Each non-blank trimmed line is one of: an error; an OK that ends the parse; a ?FTP, ?NFS
      // or ?NETWARE line that changes the machine type; or a tab-separated record.
      String line = in.readLine();
      while (line != null) {
        line = line.trim();
        if (line.length() != 0){
          if (line.startsWith("ERROR:")) {
            // A failed login forgets the session password; a password failure also clears the
            // connection's copy.
            password = null;
            String type = connection.getMachineType();
            if ((type.equals("WIN")) || (type.equals("NT"))) {
            }
            if (line.equals("ERROR:Login failed:password")) {
              connection.setPassword(null);
            }
            throw
              new ShareException(share, (String)NetFileUtil.messages.get("error11") + "  " + line);
          } else if (line.startsWith("OK")) {
            // OK returns before the WIN property update below is reached.
            return true;
          }
          if (line.startsWith("?FTP")){
            connection.setMachineType("FTP");
          } else if (line.startsWith("?NFS")) {
            connection.setMachineType("NFS");
          } else if (line.startsWith("?NETWARE")) {
            connection.setMachineType("NETWARE");
          } else {
          // Records start with a type token: D followed by a name adds a directory, and any other
          // type is followed by three tokens that build a RemoteFile. A record with too few tokens
          // makes nextToken throw NoSuchElementException.
          StringTokenizer tokenizer = new StringTokenizer(line, "\t");
          String s = tokenizer.nextToken();
          if (s.equalsIgnoreCase("D")) {
            addDirectory(tokenizer.nextToken());
          } else {
            RemoteFile file =
              new RemoteFile(this, tokenizer.nextToken(), tokenizer.nextToken(),
                             tokenizer.nextToken());
            entries.put(file.fileName, file);
            // Files are broadcast to the applet only when loadFile is set; they are stored in
            // entries either way.
            if (loadFile) {
              applet().broadcastMessage(file);
            }
          }
          }
        }
        line = in.readLine();
      }
      // Remember user and share password for this Windows machine in the shared properties
      if (connection.machineType.equals("WIN")) {
        // The properties for a machine are one string of key=value fields joined by bars; a
        // missing entry starts with name, type and machineencoding.
        String props = (String)NetFileUtil.properties.get(connection.machine);
        if (props == null) {
          props = "name=" + connection.machine + "|type=" + connection.machineType +
            "|machineencoding=" + connection.machineEncoding;
        }
        // Adds a username field and an empty password field when username= is missing or would sit
        // at index 0.
        if (props.indexOf("username=") <= 0) {
          props = props + "|" + "username=" + username + "|" + "password=";
          NetFileUtil.properties.put(connection.machine, props);
        }
        // Example: with props name=m|type=WIN|share=s|winpassword=x|k=v and share s, head is
        // name=m|type=WIN, tail is |k=v, and the result is name=m|type=WIN|share=s|winpassword=
        // followed by the new password, then |k=v.
        int shareIndex = props.indexOf("share=" + share);
        String updated;
        if (shareIndex > 0) {
          String head = props.substring(0, shareIndex - 1);
          String tail = "";
          int nextBar = props.indexOf("|", shareIndex);
          int pwIndex = props.indexOf("winpassword=", nextBar);
          // Only a winpassword field directly after the share field is dropped; otherwise the tail
          // keeps everything from the next bar.
          if (nextBar + 1 == pwIndex) {
            int afterPw = props.indexOf("|", pwIndex);
            if (afterPw > 0) {
              tail = props.substring(afterPw);
            }
          } else if (nextBar > 0) {
            tail = props.substring(nextBar);
          }
          updated = head + "|share=" + share + "|" + "winpassword=" + password + tail;
        } else {
          updated = props + "|" + "share=" + share + "|" + "winpassword=" + password;
        }
        NetFileUtil.properties.put(connection.machine, updated);
      }
      in.close();
      in = null;
      return true;
    } catch (IOException e) {
      System.out.println(e.getMessage());
      return false;
    } finally {
      connection.release();
    }
  }
  
  /**
   * Returns false only when a login prompt is opened instead of searching; a missing URL and an
   * IOException both return true.
   */
  public boolean search(FileManagerFrame frame, String pattern) throws CodedException {
    if (NetFileUtil.netFileUrl.equals("")) {
      System.out.println("file cannot be opened, no URL");
      return true;
    }
    if (needsLogin()) {
      try {
        // Credentials are asked for through the frame, which is passed this session and the
        // searchfunc message; nothing is sent to the server.
        frame.replaceTransferShort((String)NetFileUtil.messages.get("prompt2"), 
                             (String)NetFileUtil.messages.get("prompt3"), 
                             share, 
                             false, 
                             false, 
                             (String)NetFileUtil.messages.get("prompt5"),
                             true,
                             this,
                             null,
                             (String)NetFileUtil.messages.get("searchfunc"));
      } catch (Exception e) {
        System.out.println(e.getMessage());
      }
      return false;
    }
    try {
      NetworkMachine conn = getConnection();
      // The search runs in the connection's current directory and sends the maxSearchDir setting
      // along with the pattern.
      String query = "func=searchFile&usersession=" + 
        NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession) + 
        "&username=" + NetFileUtil.encodeUrlUtf8(this.username) + 
        "&pass=" + NetFileUtil.encodeUrlUtf8(this.password) + 
        "&machine=" + NetFileUtil.encodeUrlUtf8(conn.machine) + 
        "&domain=" + NetFileUtil.encodeUrlUtf8(conn.domain) + 
        "&type=" + NetFileUtil.encodeUrlUtf8(conn.machineType) + 
        "&dir=" + NetFileUtil.encodeUrlUtf8(getDirectory()) + 
        "&VMS=" + NetFileUtil.encodeUrlUtf8(share) + 
        "&pattern=" + NetFileUtil.encodeUrlUtf8(pattern) + 
        "&tmpdir=" + NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir) + 
        "&j_encoding=UTF8" + 
        "&machineencoding=" + conn.machineEncoding + 
        "&maxsearchdir=" + NetFileUtil.encodeUrlUtf8(NetFileUtil.maxSearchDir);

      BufferedReader in =  
        new CgiConnection(applet(), query, NetFileUtil.netFileUrl).openReader();
      String line = in.readLine();
      String allLines = "";
      while (line != null) {
        line = line.trim();
        // Blank lines are dropped, any ERROR: line aborts with a CodedException, and the remaining
        // lines are shown together in one message.
        if (!line.equals("")) {
          if (line.startsWith("ERROR:")) {
            throw
              new CodedException(share,(String)NetFileUtil.messages.get("error13") + line);
          }
          allLines += line + "\n";
        }
        line = in.readLine();
      }
      in.close();
      in = null;

      applet().showMessage(frame, allLines);
      return true;
    } catch (IOException e) {
      System.out.println(e.getMessage());
    }
    return(true);
  }
  
  RemoteDirectory addDirectory(String fileName) {
    RemoteDirectory service = new RemoteDirectory(this, fileName);
    directories.put(service.name, service);
    applet().broadcastChange(service, this);
    return service;
  }
  
  
  VmsSession getSelf() {
    return this;
  }

  /**
   * Same login check and return values as search.
   */
  public boolean createDirectory(FileManagerFrame frame, String newdirname) throws CodedException {
    if (NetFileUtil.netFileUrl.equals("")) {
      System.out.println("file cannot be opened, no URL");
      return true;
    }
    if (needsLogin()) {
      try {
        frame.replaceTransferShort((String)NetFileUtil.messages.get("prompt2"), 
                             (String)NetFileUtil.messages.get("prompt3"), 
                             share, 
                             false, 
                             false, 
                             (String)NetFileUtil.messages.get("prompt5"),
                             true,
                             this,
                             null,
                             (String)NetFileUtil.messages.get("createdirfunc"));
      } catch (Exception e) {
        System.out.println(e.getMessage());
      }
      return false;
    }
    try {
      NetworkMachine conn = getConnection();
      String query = "func=createDir&usersession=" + 
        NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession) + 
        "&username=" + NetFileUtil.encodeUrlUtf8(this.username) + 
        "&pass=" + NetFileUtil.encodeUrlUtf8(this.password) + 
        "&machine=" + NetFileUtil.encodeUrlUtf8(conn.machine) + 
        "&domain=" + NetFileUtil.encodeUrlUtf8(conn.domain) + 
        "&type=" + NetFileUtil.encodeUrlUtf8(conn.machineType) + 
        "&dir=" + NetFileUtil.encodeUrlUtf8(getDirectory()) + 
        "&VMS=" + NetFileUtil.encodeUrlUtf8(share) + 
        "&newdir=" + NetFileUtil.encodeUrlUtf8(newdirname) + 
        "&j_encoding=UTF8" +
        "&machineencoding=" + conn.machineEncoding +
        "&tmpdir=" + NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir);
      BufferedReader in =  
        new CgiConnection(applet(), query, NetFileUtil.netFileUrl).openReader();
      String line = in.readLine();
      String allLines = "";
      // Unlike search, blank lines are kept, and the server output is collected but the user sees
      // only the info3 message.
      while (line != null) {
        line = line.trim();
        if (line.startsWith("ERROR:")) {
          throw new CodedException(share,line);
        }
        allLines += line + "\n";
        line = in.readLine();
      }
      in.close();
      in = null;
      applet().showMessage(frame,
                           (String)NetFileUtil.messages.get("info3"));
      return true;
    } catch (IOException e) {
      System.out.println(e.getMessage());
    }
    return(true);
  }

  
  
  
  /**
   * Sets the password only when none is set; setPassword does the same unless force is true.
   */
  void initPassword(String pw) {
      if (password == null) {
          password = pw;
      }
  }
  
  String getDisplayName() {
    return connection.machine + ":" + this.share;
  }
  
  void setPassword(String pw, boolean force) {
    if ((password == null) || (force)) {
      password = pw;
    }
  }
  
  /**
   * Without force, only a null username is replaced; setUsernameIfEmpty also replaces an empty
   * one.
   */
  void setUsername(String user, boolean force) {
    if ((username == null) || (force)) {
      username = user;
    }
  }
  
  void setUsernameIfEmpty(String user) {
    if ((username == null) || 
                (username.equals(""))) {
          username = user;
    }
  }
  
  /**
   * Needs login like search and shows the info4 message on success. A null upload reader and
   * server ERROR: lines raise CodedException, while an IOException is only printed.
   */
  public void upload(FileManagerFrame frame, String localPath, String remotePath) throws CodedException {
    if (needsLogin()) {
      try {
        frame.replaceTransferShort((String)NetFileUtil.messages.get("prompt2"), 
                             (String)NetFileUtil.messages.get("prompt3"), 
                             share, 
                             false, 
                             false, 
                             (String)NetFileUtil.messages.get("prompt5"),
                             true,
                             this,
                             null,
                             (String)NetFileUtil.messages.get("uploadfunc"));
      } catch (Exception e) {
        System.out.println(e.getMessage());
      }
      return;
    }
    try {
      // Connection fields and credentials are copied into locals before the chunked upload starts.
      NetworkMachine conn = getConnection();
      String machineDomain = conn.domain;
      String machineMachine = conn.machine;
      String machineEncoding = conn.machineEncoding;
      String machineType = conn.machineType;
      String localUsername = username;
      String localRegion = share;
      String localPassword = password;
      BufferedReader in = openUploadStream(localPath,remotePath, 
                                           localUsername, 
                                           localPassword, 
                                           machineMachine, 
                                           localRegion, 
                                           getDirectory(), 
                                           machineType, 
                                           machineEncoding, 
                                           machineDomain, 
                                           applet(), 
                                           NetFileUtil.uploadUrl);
      // A null reader means openUploadStream was refused file access, could not find the file or
      // failed to read it.
      if (in == null) {
        throw new CodedException(share, "Upload failed: " + localPath);
      }
      
      String allLines = "";
      String line = in.readLine();
      while (line != null) {
        line = line.trim();
        if (line.startsWith("ERROR:")) {
          throw new CodedException(share, line);
        }
        allLines += line + "\n";
        line = in.readLine();
      }
      in.close();
      in = null;
      
      applet().showMessage(frame,
                           (String)NetFileUtil.messages.get("info4"));
    } catch (IOException e) {
      System.out.println(e.getMessage());
    }
  }
  
      
  /**
   * Returns the reader for the response to the last chunk only, or null when file access is
   * refused or reading fails.
   */
  public BufferedReader openUploadStream (String LocalPath,String RemotePath,String uploadLocalUsername,String uploadLocalPassword,String uploadMachineMachine,String uploadLocalRegion,String machineDirectory,String uploadMachineType,String encoding,String domain,rp applet,String NFileUtil_fileSeparator) {
    BufferedReader ret=null;

    // When getJavaVersion reports 1, file access is requested from both the Netscape and the
    // Microsoft security APIs. A ClassNotFoundException or NoClassDefFoundError, and for the
    // Netscape call a FileNotFoundException, is ignored so the upload goes on; any other failure
    // returns null.
    if (new BrowserType().getJavaVersion() == 1) {
      try {
        try {
          PrivilegeManager.enablePrivilege("UniversalFileAccess");
        } catch (Exception e){
          if (!(e instanceof ClassNotFoundException) &&
              !(e instanceof FileNotFoundException)){
            throw e;
          }
        } catch (NoClassDefFoundError e){
        }
        try {
          PolicyEngine.assertPermission(PermissionID.FILEIO);
        } catch (Exception e){
          if (!(e instanceof ClassNotFoundException)){
            throw e;
          }
        } catch (NoClassDefFoundError e){
        }

      } catch (SecurityException e) {
        System.out.println("VMS SecurityException: no access to file: "+ LocalPath);
        return (ret);
      } catch (ForbiddenTargetException e) {
        System.out.println("VMS ForbiddenTargetException: no access to file: "+ LocalPath);
        return (ret);
      } catch (Exception e) {
        System.out.println("VMS exception:"+ e + ":" + LocalPath);
        e.printStackTrace();
        return (ret);
      }
    }

    // The chunk size is 1 MiB, or 150 KiB when the java.vendor property starts with APPLE.
    int size = 1024 * 1024; //file size chunk to read in bytes
    //smaller chunks for Apple VMs
    String vendor=System.getProperty("java.vendor").toUpperCase();
    if(vendor.startsWith("APPLE")) {
      size = 1024 * 150;
    }

    File file = new File(LocalPath);

    BufferedInputStream in = null;
    int readCount=0;

    BufferedReader returnValueFromCGI=null;
    boolean last=false;
    int seed=0;

    Random randomNums = new Random();
    // One random number appended to the username forms an ID shared by every chunk of this file.
    int i = randomNums.nextInt();
    String only1FileNumber = (uploadLocalUsername + i);
    try {
      in = new BufferedInputStream(new FileInputStream(file));

      byte[] temp = new byte[size];

      do {
        String boundaryValue;
        // Each chunk gets a new random boundary, passed both to the request builder and into the
        // content type.
        Random random = new Random();
        int i2 = random.nextInt();
        boundaryValue = "--" + i2;
        String contentType = "multipart/form-data; boundary=" + boundaryValue;

        MultipartRequestBuilder formRequest2 = new MultipartRequestBuilder(LocalPath,RemotePath,uploadLocalUsername,uploadLocalPassword,uploadMachineMachine,uploadLocalRegion,getDirectory(),uploadMachineType,encoding,only1FileNumber,domain,boundaryValue);
        readCount = in.read(temp, 0, size);
        if (readCount < 0) readCount = 0;

        //EOF returns an amount less than size;  EOM returns size
        if (!(readCount == size)) {
          last=true; //if it makes it thru the loop it has to be the last one
        }

        // seed is the chunk index, starting at 0.
        ByteArrayOutputStream returnValue = formRequest2.buildRequestBody(temp,readCount,seed,last); //constructs the body

        CgiConnection cgi;
        cgi =
          new CgiConnection(applet(), returnValue,NetFileUtil.uploadUrl,contentType);
        // Each chunk's response replaces the previous reader, so only the last response is
        // returned.
        returnValueFromCGI = cgi.openReader();

        seed++;
        cgi = null;
        returnValue = null;
      } while ( readCount == size);

      in.close();
      temp = null;
    } catch (FileNotFoundException e) {
      System.out.println("File Not Found : " + LocalPath);
      returnValueFromCGI = null;
    } catch (IOException e) {
      System.out.println("IOException : " + LocalPath + " " + e.getMessage());
      returnValueFromCGI = null;
    }
    return returnValueFromCGI;
  }

}
