/*
 * Runs the mail client applet. It reads its parameters and resource strings, creates the main
 * MailClient window and a Session, and drives an integer state machine through startup, waiting
 * for the server, connected, disconnected, cache-password prompts and exit. Server work goes
 * through Request objects: getRequest hands out one pending request, startRequest launches it and
 * records it in the requests vector, and the response callbacks remove it, update the progress
 * dialog and change state. Session, folder, message and search callbacks from the protocol layer
 * arrive here and are passed on to the main window's panels and frames. When a cache path is
 * given, the session can be saved to or restored from a local file. That file holds the user and
 * server names in plain form, followed by the serialized Session written through an encrypting
 * stream keyed by a password the user types.
 */
import com.meltatra.portalserver.netmail.protocol.Account;
import com.meltatra.portalserver.netmail.protocol.AddressBook;
import com.meltatra.portalserver.netmail.protocol.AddressList;
import com.meltatra.portalserver.netmail.protocol.Controller;
import com.meltatra.portalserver.netmail.protocol.FileMessagePart;
import com.meltatra.portalserver.netmail.protocol.Folder;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.MessagePart;
import com.meltatra.portalserver.netmail.protocol.NewMessage;
import com.meltatra.portalserver.netmail.protocol.OtherMessagePart;
import com.meltatra.portalserver.netmail.protocol.PersonalAddressBook;
import com.meltatra.portalserver.netmail.protocol.Request;
import com.meltatra.portalserver.netmail.protocol.Session;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

//
// This file defines the main application object.
//

public class NetMail extends Applet implements Controller, Runnable {

    /**
     * Set once by the static initializer from java.version; 2 means a version above 1.2 or one
     * that does not start with "1.".
     */
    static int javaLevel = 1;  // JDK level: 1 or 2

    /**
     * Filled by loadResources from keys c0 to c11. Index i names palette[i], which colorByName
     * relies on, so both arrays must keep the same length and order.
     */
    static volatile String[] colorNames = new String[12];  // color names from
    					       //   resources

    static volatile Color defaultTextColor = SystemColor.textText;
    static volatile Color backgroundColor = SystemColor.text;

    /**
     * Filled from keys s0 to s3 by loadResources.
     */
    static volatile String[] sizeNames = new String[4]; // size names from
    						       //   local resource

    static int[] indexTable ={0,1,2,3}; // table giving
    						       //   file index

    static volatile Color[] palette = {Color.white, Color.pink, Color.red,
				       Color.orange, Color.yellow, Color.green,
				       Color.cyan, Color.blue, Color.magenta,
				       Color.lightGray, Color.darkGray,
				       Color.black};

    /**
     * monoFont and dialogFont are replaced by updateFonts from the text style and size
     * preferences; labelFont is not changed there.
     */
    static volatile Font monoFont = new Font("Monospaced", Font.PLAIN, 12);

    static volatile Font dialogFont = new Font("Dialog", Font.PLAIN, 12);

    static volatile Font labelFont = new Font("Dialog", Font.PLAIN, 12);
 
    //
    // The string used to indicate a message has been cached temporarily.
    //
    static volatile String cachedFlag = "C";

    /**
     * Placeholders until loadResources replaces both with locale formats using the this-year and
     * other-year patterns from the resources.
     */
    static volatile DateFormat thisYearFormat = DateFormat.getInstance();
    static volatile DateFormat olderDateFormat = DateFormat.getInstance();

    Frame frame; // Frame for progress dialog.

    /**
     * Null until loadResources succeeds, and set back to null if reading fails; while null,
     * getString returns empty strings.
     */
    private static volatile ResourceBundle resourceBundle = null;
    /**
     * Used by formatPattern; replaced with the lang, country and variant resource strings.
     */
    static volatile Locale locale = Locale.US;

    /**
     * Request handed out by getRequest but not yet started; startRequest and terminateRequests
     * clear it.
     */
    Request pendingRequest;
    /**
     * Requests started but not yet finished; disconnect and exit ask for confirmation when it is
     * nonempty.
     */
    Vector requests = new Vector ();

    // Keeping track of progress during a long request:

    Request progressRequest;
    /**
     * Progress bookkeeping for progressRequest: the bytes counted since the last step, and the
     * bytes per step of the 20-step dialog.
     */
    int bytesRead, bytesPerStep;
    ProgressDialog progressDialog;
    /**
     * Shared by every instance. It is set under the class lock in init so that a second init
     * returns early, and exit clears it again.
     */
    private static volatile boolean initialized = false;

    /* Applet parameters retrieved from APPLET tag */

    String servletURL;   // URL of servlet.
    String exitURL;	// URL to jump to when exiting.
    String cachePath;  // pathname of the cache file, if any, as spec'd
			       //   by param.
    String authURL;	// If the servlet says we need authentication, this
			       //   is the URL to which to send the user.

    /* Applet state: */

    public static volatile String resourcePrefix="NetMail";

    /**
     * Replaced by reinitialize, by a cache retrieval, and when the server reports problem code 2.
     */
    Session session;  // The primary session object.
    MailClient mainWindow;

    /**
     * Every transition is made in this class's methods; the cache-password states wait for
     * onPasswordEntered or cancelPending.
     */
    int state;  // The state machine saves the state of the applet
		       //   at all times.
    static final int
    		STATE_STARTINGSESSION = 0,     // just started
		STATE_PENDINGINIT = 1,   // waiting for server to acknowledge
		               //   new session
		STATE_READY = 2,         // we have a proper session
		STATE_DISCONNECTED = 3,  // disconnect requested, waiting for
					       //   the server
		STATE_BADSESSION = 4,    // no usable connection to the server
		STATE_PENDINGCACHEAUTH = 5,  // waiting for user to type cache
					     //   password (startup)
		STATE_PENDINGCACHEAUTHR = 6, // cache password prompt cancelled
		STATE_PENDINGCACHEDECRYPT = 7, // waiting for user to type a cache
					       //   password to save the cache
		STATE_PENDINGEXIT = 8,  // waiting for a cache password before
						    //   exiting
		STATE_PENDINGDECONN = 9, // reconnecting
		STATE_EXITING = 10,     // confirmed exit, waiting for disconnect
		STATE_EXITED = 11;      // confirmed exit, done

    /**
     * Header fields of the cache file: loadProfileNames fills them from the preferences before a
     * save, and readCacheHeader reads them back.
     */
    String imapUserName = "";    // The user name stored in the cache header.
    String imapServerName;
    /**
     * Cache password. Null means the user has not supplied one, which makes exit and
     * requestCachePassword prompt before writing.
     */
    String cacheKey;

    //
    // The following are used for cache functions in the agent.
    //
    final static int CACHE_READRESOURCES = 0,
		     CACHE_WRITETOCACHE = 1,
		     CACHE_CLEARCACHE = 2,
		     CACHE_RETREIVE = 3,
		     CACHE_EXISTS = 4;

    /**
     * Runs run(); startInactivityThread stops any earlier one first, so at most one is alive.
     */
    Thread inactivityThread;

    static {
        // Example: "1.1.8" has '1' at index 2 and stays at level 1, "1.3.1" has '3' and becomes 2,
        // and "9" does not start with "1." so it is 2 as well.
        if (!System.getProperty("java.version").startsWith("1."))
            javaLevel = 2;
        else if (System.getProperty("java.version").charAt(2) > '2')
            javaLevel = 2;

    }
    /**********************************************************************
    	the initializer, which causes the applet to initialize
     **********************************************************************/

    public NetMail () {
	imapServerName = "";
	state = STATE_STARTINGSESSION;
    }

    /**********************************************************************
    	utility to set an applet's containing frame
     **********************************************************************/

    void setFrame(Frame f) {
	frame = f;
    }

    /***********************************************************************
    	To clear the cache and bring about a new session
     ***********************************************************************/
    void reinitialize () {
	// Only the ready, bad-session and cache-auth states restart; in any other state the call does
	// nothing.
	switch (state) {
	case STATE_READY:
	case STATE_BADSESSION:
	    state = STATE_PENDINGINIT;
	    // Forgetting the key and deleting the file means the old cached session can no longer be
	    // restored.
	    cacheKey = null;
	    cacheOperation(CACHE_CLEARCACHE);
	    // In the ready and bad-session states, both the window and the session are rebuilt before
	    // the new session is requested.
	    mainWindow.closeWindow();
	    session = new Session ();
	    mainWindow = new MailClient (this);
	    session.init(this);
	    // Sends the request that session.init prepared; sessionUpdated later moves the state out
	    // of PENDINGINIT.
	    startRequest();
	    break;
	// At the startup password prompt the window built by init is kept, and only the session is
	// initialised.
	case STATE_PENDINGCACHEAUTH:
	    state = STATE_PENDINGINIT;
	    cacheKey = null;
	    cacheOperation(CACHE_CLEARCACHE);
	    session.init(this);
	    startRequest();
	    mainWindow.repaint();
	    break;
	}
    }

    /**********************************************************************
     	Cache operation. It must first read or write the cache information
     **********************************************************************/

    boolean cacheOperation(int function) {
	// With no cache path every function, including CACHE_EXISTS, returns false.
	if (!hasCachePath())
	    return false;
	boolean result = false;
	DataInputStream cache = null;
	DataOutputStream cache_data = null;
	ObjectOutputStream cache_obj = null;
	File f = null;
	try {
	    try {
		try {
		    // Asks the browser for file access. A LinkageError or ClassNotFoundException means
		    // this privilege API is absent, and the code continues without it.
		    PrivilegeManager.enablePrivilege("UniversalFileAccess");
		} catch (LinkageError e) {
		    ;	// and proceed
		} catch (Exception e) {
		    if ((e instanceof ClassNotFoundException) ||
			(e instanceof java.io.FileNotFoundException))
			;	// and proceed
		    else
			throw e;
		}
		try {
		    // Same approach for the other browser permission model; only a refused permission
		    // stops the operation.
		    PolicyEngine.assertPermission (PermissionID.FILEIO);
		} catch (LinkageError e) {
		    ;	// and proceed
		} catch (Exception e) {
		    if (e instanceof ClassNotFoundException)
			;	// and proceed
		    else
			throw e;
		}
	    } catch (SecurityException e) {
		// A refused privilege reports an error and gives up before the file is touched.
		mainWindow.showError (getString ("nm.k"));
		return false;
	    }
	      catch (ForbiddenTargetException e) {
		mainWindow.showError (getString ("nm.k"));
		return false;
	    }
	      catch (Exception e) {
		System.out.println ("NetMail.cacheFunction: "+e);
		return false;
	    }

	    // The File object is used for checks and deletion; the streams below are opened from
	    // cachePath directly.
	    f = new File(cachePath);

	    switch (function) {
	    case CACHE_WRITETOCACHE:
		// Copies the panel's preferences into the session first, so the serialized session carries
		// them.
		mainWindow.folderPanel.savePreferences(session.prefs);
		FileOutputStream fstream = new FileOutputStream(cachePath);

		mainWindow.appendStatus(formatMessage("nm.m",  cachePath));

		cache_data = new DataOutputStream(fstream);
		// Copies the user and server names from the preferences, so the plain header matches the
		// session being saved.
		loadProfileNames();
		cache_data.writeUTF(imapUserName);
		cache_data.writeUTF(imapServerName);
		// The header is flushed unencrypted before the encrypting stream wraps the same output, so
		// it can be read without the password.
		cache_data.flush();
		// Only the serialized Session passes through EncryptingOutputStream with cacheKey; closing
		// the object stream closes the whole chain.
		cache_obj = new ObjectOutputStream(new EncryptingOutputStream(cache_data, cacheKey));
		cache_obj.writeObject(session);
		cache_obj.close();

		mainWindow.appendStatus(formatMessage("nm.n", cachePath));
		break;
	    case CACHE_RETREIVE:
		mainWindow.appendStatus(formatMessage("nm.o", cachePath));
		cache = new DataInputStream(new FileInputStream(cachePath));
		// Nudge past the username and server fields.
		readCacheHeader(cache);

		// Any failure while decrypting or deserializing is caught below, and the method then
		// returns false.
		session = (Session) new ObjectInputStream(new DecryptingInputStream (cache, cacheKey)).readObject();
		// Points the outbox window at the restored session's outbox so that unsent messages
		// reappear.
		mainWindow.outboxWindow.outbox =  session.outbox;
		mainWindow.outboxWindow.refreshList();
		mainWindow.appendStatus(getString("nm.p"));
		break;
	    case CACHE_CLEARCACHE:
		// The result of delete is ignored; the method still returns true.
		f.delete();
		break;
	    case CACHE_READRESOURCES:
		// Stores the absolute path so that later operations and messages use it.
		cachePath = f.getAbsolutePath();
		// The file must be readable and nonempty. The header is then read to fill imapUserName and
		// imapServerName, and a file that cannot be written is reported and treated as no cache.
		result = (f.canRead() && f.length() > 0);
		if (!result)
		    return false;
		DataInputStream data = new DataInputStream(new FileInputStream(cachePath));
		readCacheHeader(data);
		data.close();
		if (!f.canWrite()) {
		    mainWindow.appendStatus(formatMessage("nm.l", cachePath));
		    return false;
		}
		return true;
	    case CACHE_EXISTS:
		// True only when a file exists but cannot be both read and written, that is, a cache that
		// is present but unusable.
		return (f.exists() && (!f.canRead() || !f.canWrite()));
	    default:
		break;
	    }
	    return true;
	} catch (Exception e) {
	    mainWindow.showError (formatMessage("nm.q", cachePath));
	    System.out.println ("Cache file error: op " + function + ", cache file " + cachePath + ": " + e);
	    return false;
	}
    }

    boolean hasCachePath() {
	// The applet uses a cache file if one is specified in
	// its cache parameter and the path name is nonempty.
	if (cachePath == null || cachePath.length() == 0)
		return false;
	return true;
    }

    /**********************************************************************
     * Start a new asynchronous request.
     */

    public synchronized Request beginProgress  (String msg) {
        // When a progress dialog is already showing for another request, this one is started
        // without a dialog of its own.
        if (progressRequest != null) 
	    return startRequest();
	progressRequest = startRequest();
	// Until setFrame is called, the main window serves as the dialog's owner.
	if (frame == null) {
	    frame = mainWindow;
	}
	// Dialog with 20 steps; responseStarted sets bytesPerStep when this request's response begins.
	progressDialog =
	    new ProgressDialog(
		frame, this, msg, 20, true
		);
	return progressRequest;
    }

    void disconnect () {
	// Only a ready session can be disconnected.
	if (state != STATE_READY)
	    return;

	// Outstanding requests are terminated only after the user confirms.
	if (requests.size () > 0) {
	    ConfirmDialog dl = new ConfirmDialog (mainWindow, 
						  getString ("nm.x"));
	    dl.show ();
	    if (!dl.isConfirmed()) {
		return;
	    }
	}
	// Stops the inactivity thread so that it does not reopen folders on a session being closed.
	stopThread();
	terminateRequests ();
	mainWindow.folderPanel.savePreferences(session.prefs);
	// session.disconnect prepares the pending request that startRequest then sends; sessionUpdated
	// later sets READY or BADSESSION from the connection flag.
	session.disconnect (this);
	startRequest ();	    	//disconnect request
	state = STATE_DISCONNECTED;
	mainWindow.repaint();
	return;
    }

    /**********************************************************************
    	get a request object. the request isn't actually initiated until
       startRequest is called
     **********************************************************************/

    public synchronized Request getRequest () {
	// Every call returns the same pending request until startRequest launches it, so several calls
	// made before one startRequest share a single request.
	if (pendingRequest == null) {
	    switch (state) {
	    case STATE_PENDINGINIT:	    // initializing the session
	    case STATE_READY:	    // session initialized
	    case STATE_STARTINGSESSION:	    // before it's started
	    case STATE_PENDINGDECONN:	    // reconnecting
		try {
		    // Example: servletURL "/mail" and session id "s1" give "/mail?nsid=s1", resolved
		    // against the applet's code base.
		    String location = servletURL + "?nsid=" +
				      session.getSessionId ();
		    pendingRequest = new Request (
					    this, new URL (getCodeBase (), location)
					    );

		} catch (IOException e) {
		    System.out.println ("NetMail.createRequest: " + e);
		    mainWindow.showError (getString ("nm.b"));
		    // On a bad URL a Request without a URL is still returned, so callers never get null.
		    pendingRequest = new Request (this);
		}
		break;
	    case STATE_DISCONNECTED:
	    case STATE_BADSESSION:
	    case STATE_PENDINGCACHEAUTH:
	    case STATE_PENDINGCACHEAUTHR:
	    case STATE_PENDINGCACHEDECRYPT:
	    case STATE_PENDINGEXIT:
	    case STATE_EXITING:
	    case STATE_EXITED:
		// In states without a usable server session the request is built without a URL.
		pendingRequest = new Request (this);
		break;
	    }
	}
	return pendingRequest;
    }
    /**********************************************************************
    	ensure FolderPanel's folder is inbox
     ***********************************************************************/
    void ensureInboxOpen() {
	// folderUid -1 marks that the folder panel has no folder loaded.
	if (mainWindow.folderPanel.folderUid == -1) {
	    mainWindow.showFolder(session.primaryAccount.getFolder("INBOX"));
	}
    }

    /**********************************************************************
    	Start the current request.
     **********************************************************************/

    public synchronized Request startRequest () {
	// Returns null when nothing was prepared through getRequest.
	if (pendingRequest == null)
	    return null;    
	Request r = pendingRequest;
	pendingRequest = null;
	// Recorded before start, so the request is already in the list when its response callbacks
	// remove it.
	requests.addElement (r);
	r.start ();
	return r;
    }

    /**********************************************************************
    	To create and process a grid bag controlled layout.
     **********************************************************************/

    static void addToGrid (Container p, Component c,
			   Insets insets,
			    int x, int y,
			    int width, int height,
			    int fill, int anchor,
			    double weightx, double weighty) {
	// The container must use a GridBagLayout, since its layout is cast to one; null insets keep
	// the default.
	GridBagConstraints gbc = new GridBagConstraints ();
	gbc.gridx = x;
	gbc.gridy = y;
	gbc.gridwidth = width;
	gbc.gridheight = height;
	gbc.fill = fill;
	gbc.anchor = anchor;
	gbc.weightx = weightx;
	gbc.weighty = weighty;
	if (insets != null) {
	    gbc.insets = insets;
	}
	((GridBagLayout)p.getLayout ()).setConstraints (c, gbc);
	p.add (c);
    }

    /***********************************************************************
	Any new window's callbacks.
     ***********************************************************************/

    public void newMessageSent (NewMessage m, String composehelpurl) {
	// A null help URL means the send succeeded. Otherwise the message is still removed from the
	// outbox and reopened in a compose frame, shown with the help URL.
	if (composehelpurl == null) {
	    mainWindow.appendStatus (formatMessage("nm.s", m.subj));
	    mainWindow.outboxWindow.removeMessage (m);
	} else {
	    mainWindow.outboxWindow.removeMessage (m);
	    InfoDialog.open (new ComposeFrame (mainWindow, m), 
		    composehelpurl, null);
	}
    }

    /***********************************************************************
     	handle the password collected
     ***********************************************************************/

    void onPasswordEntered (String pass) {
	// The key is stored before branching so that cacheOperation uses it.
	cacheKey = pass;
        switch (state) {
        case STATE_PENDINGCACHEAUTH:  // got a cache back, see if it takes
            // A successful retrieval leaves the applet working from the cache in BADSESSION with
            // the inbox shown. A failure prompts again while the state stays PENDINGCACHEAUTH.
            if (cacheOperation(CACHE_RETREIVE)) {
		state = STATE_BADSESSION;
		mainWindow.applyPrefs();
		mainWindow.showFolder(session.primaryAccount.getFolder("INBOX"));
            } else {
		mainWindow.openSearch(1,
		    getString ("nm.g"));
            }
	    mainWindow.repaint();
            break;
        case STATE_PENDINGCACHEDECRYPT:  // write cache
	    state = STATE_BADSESSION;
	    cacheOperation(CACHE_WRITETOCACHE);
	    mainWindow.repaint();
            break;
        // Exit proceeds only if the cache was written; otherwise the applet stays in BADSESSION.
        case STATE_PENDINGEXIT:  // write cache, and then continue exiting
	    if (cacheOperation(CACHE_WRITETOCACHE))
		exit (true);
            else
                state = STATE_BADSESSION;
            break;
        }
    }

    /***********************************************************************
	Exit the applet, disconnecting and saving the cache as needed.
     ***********************************************************************/

    void exit (boolean confirmed) {
	// Exit can take two passes. From READY it sends a disconnect and waits in EXITING;
	// sessionUpdated then calls exit(false) from BADSESSION, which handles the cache and the final
	// shutdown.
	switch (state) {
	case STATE_READY:	    // currently connected
	    if (requests.size () > 0) {
		ConfirmDialog dl = new ConfirmDialog (mainWindow, 
					    getString ("nm.y"));
		dl.show ();
		if (!dl.isConfirmed()) {
		    return;
		} else {
		    terminateRequests ();
		}
	    }
	    mainWindow.folderPanel.savePreferences(session.prefs);
	    session.disconnect (this);
	    startRequest ();		//disconnect request
	    state = STATE_EXITING;
	    mainWindow.repaint();
	    return;
	case STATE_BADSESSION:
	    // offer to write cache
	    if (cachePath != null) {
		// With autosave set, the question is skipped; otherwise the user decides.
		boolean cacheOK = session.prefs.autosave;

		if (!cacheOK) {
		    ConfirmDialog d = new ConfirmDialog (mainWindow, 
							     getString ("nm.L"));
		    d.show ();
		    cacheOK = d.isConfirmed ();
		}

		if (cacheOK) {

		    // Without a password the method returns and waits in PENDINGEXIT; onPasswordEntered
		    // then writes the cache and calls exit(true).
		    if (cacheKey == null) {
		    	state = STATE_PENDINGEXIT;
			loadProfileNames();
		    	mainWindow.openSearch(3, 
			    	getString ("nm.j"));
		    	mainWindow.repaint();
		    	return;
		    }
		    cacheOperation(CACHE_WRITETOCACHE);
		    // Marks the exit as confirmed, so the unsent outbox, held in the saved session, does
		    // not trigger the question below; open compose windows still do.
		    confirmed = true;
		}
	    }
	}
	// States other than READY and BADSESSION come straight to this check.
	if ((session.outbox.msgs.size () > 0 && !confirmed) ||
	    mainWindow.composeWindows.size () > 0) {
	    // if there is mail or any sending windows open, and no cache, confirm
	    ConfirmDialog dl = new ConfirmDialog (mainWindow, getString ("nm.z"));
	    dl.show ();
	    // Declining keeps the applet running in BADSESSION.
	    if (!dl.isConfirmed())
		{state = STATE_BADSESSION; mainWindow.repaint(); return;}
	}
	state = STATE_EXITED;
	mainWindow.closeWindow();

	stopThread();
	// Clearing the shared flag lets a later init run again.
	initialized=false;

	if (exitURL != null) {
	    URL exit;
	    try {
		// exitURL is resolved against the document base; a malformed one is only logged.
		exit = new URL (getDocumentBase(), exitURL);
		getAppletContext ().showDocument (exit);
	    } catch (MalformedURLException e) {
		System.out.println (exitURL + ":" + e);
	    }
	}
    }

    /***********************************************************************
	To give an indication of the type of message part.
     ***********************************************************************/

    static String describePart (MessagePart part) {
        // A message shows the sender's display name, its size and its subject. The size is intsize
        // when positive; otherwise sizeLines is used through a separate pattern.
        if (part instanceof Message) {
	    Message m = (Message) part;
	    String from = m.from.formattedList (true, false);
	    int k1 = from.indexOf ('('),
		k2 = from.indexOf (')');
	    // Example: "jo@host (Jo)" becomes "Jo"; without both parentheses the full list is kept.
	    if (k1 != -1 && k2 != -1)
		from = from.substring (k1 + 1, k2);
	    if (m.intsize > 0) {
		return formatPattern ("nm.c0",
		    new Object[] {
			from.trim (),
			new Integer (m.intsize),
			m.subj
		    });
	    } else {
		return formatPattern ("nm.c1",
		    new Object[] {
			from.trim (),
			new Integer (m.sizeLines),
			m.subj
		    }); 
	    }
	}
	if (part instanceof OtherMessagePart) {
	    OtherMessagePart msg = (OtherMessagePart) part;
	    // The lengths of filename and description are passed next to them, 0 when null, for the
	    // pattern to use.
	    return formatPattern ("nm.d",
		new Object[] {
		    part.getMIMEType ().toLowerCase (),
		    new Integer (msg.size),
		    msg.encoding,
		    new Integer (msg.filename != null
			? msg.filename.length () : 0),
		    msg.filename,
		    new Integer (msg.desc != null
			? msg.desc.length () : 0),
		    msg.desc
		}); 
	}
	if (part instanceof FileMessagePart) {
	    FileMessagePart msg = (FileMessagePart) part;
	    String type = msg.getMIMEType ();
		// A missing MIME type is replaced by a resource string.
		if (type == null)
		    type = getString ("nm.t");
		else
		    type = type.toLowerCase ();
	    return formatPattern ("nm.u",
		new Object[] {
		    type,
		    new Long (msg.content.length),
		    msg.filename
		}); 
	}
	// Any other part type gives an empty string.
	return "";
    }

    /***********************************************************************
	Any folder's callbacks.
     ***********************************************************************/

    public void folderUpdated (Folder f, int reason, int data) {
        // reason selects a status message; for reason 3, data is the number placed in that
        // message.
        switch (reason) {
        case 1:
	    mainWindow.appendStatus(getString("nm.J"));
	    break;
	case 2:
	    // A folder with no account stops here after the error.
	    if (f.account == null) {
		mainWindow.showError (formatMessage("nm.M", f.getName ()));
		return;
	    }
	    mainWindow.appendStatus(formatMessage("nm.O", 
						  f.getName()));
	    break;
	case 3:
	    mainWindow.appendStatus(formatMessage("nm.N", 
						  new Integer(data)));
	    break;
	case 4:
	    mainWindow.appendStatus(formatMessage("nm.P", 
						  f.getName()));
	    break;
	case 5:
	    mainWindow.appendStatus(formatMessage("nm.Q", 
						  f.getName()));
	    break;
	}
        // A folder that lost its account without being deleted is reported, and the panel is
        // cleared.
        if (f.account == null && !f.isDeleted){
	    mainWindow.showError(formatMessage("nm.D", f.getName()));
	    mainWindow.showFolder(null);	   
	    return;
        }
	// Only the folder on display is reloaded. A changed UID is reported when a previous UID was
	// known, and the new one is then recorded.
	if (f == mainWindow.folderPanel.folder) {
	    if (f.UID != mainWindow.folderPanel.folderUid) {
		if (mainWindow.folderPanel.folderUid != -1) {
		    mainWindow.showError(formatMessage("nm.E", f.getName()));
		}
		mainWindow.folderPanel.folderUid = f.UID;
	    }
	    mainWindow.folderPanel.reloadFromFolder ();
	}
    }

    void stopThread() {
        if (inactivityThread != null) {
            // Thread.stop ends run() wherever it is, including during its sleep, and the field is
            // cleared so a new thread can be started.
            inactivityThread.stop();
            inactivityThread = null;
        }
    }

    /***********************************************************************
	Any message part's callbacks.
     ***********************************************************************/

    void showPart (MessagePart part, Frame id) {
	AppletContext context = getAppletContext ();
	try {
	    // Messages open in a read window; attachments and local files open in a new browser
	    // window.
	    if (part instanceof Message) {
		mainWindow.openReadWindow ((Message)part);
	    } else if (part instanceof OtherMessagePart) {
		OtherMessagePart op = (OtherMessagePart)part;
		if (op.isCached()) {
		    AttachmentPart ap = new AttachmentPart (mainWindow, op);
		    // Cached attachments are served from localhost, with the port text taken from
		    // mainWindow.countMessages() and the path taken from the AttachmentPart.
		    String attachLoc = new String("http://localhost:"+mainWindow.countMessages()+ap.getLocation());

		    context.showDocument (new URL(attachLoc), "_blank");	
		} else {
		    // Uncached attachments need the server; when the session is offline, an info dialog is
		    // shown instead.
		    if (session.isConnected ()) {
			String encFileName = "";
			// The file name at the end of the URL comes from the raw encfilename bytes read as
			// ISO-8859-1. If those are null it comes from URL-encoding filename, and otherwise it
			// stays empty.
			if (op.encfilename != null) {
             		    try { 
			       		encFileName= new String(op.encfilename, "iso-8859-1");
                	    	   }    
             		    catch (UnsupportedEncodingException e)
			       {}
			}
			else if (op.filename != null)
                   	      encFileName= URLEncoder.encode(op.filename);

			String location = servletURL + "/" +
			    "nsid=" + session.getSessionId ()
			    + "&viewAttachment=yes" + "&"
			    + op.getRef ().toArgString () + "/" + encFileName;
			context.showDocument (
			    new URL(getCodeBase (), location), "_blank"
			);
		    } else {
			InfoDialog.open (
			    id, getString ("nm.v"), id
			);
		    }
		}
	    } else if (part instanceof FileMessagePart) {
		FileMessagePart fp = (FileMessagePart) part;
		// absPath is appended after "file:" without encoding.
		context.showDocument (
		    new URL ("file:" + fp.absPath), "_blank"
		);
	    }
	} catch (MalformedURLException e) {
	    System.out.println ("unable to show local URL:" + e);
	}
    }

    public synchronized void responseStarted (Request r, int i) {
	// Responses over 15000 bytes get a progress dialog if none is showing. Example: 40000 bytes
	// gives 2000 bytes per step over the 20 steps.
	if (i > 15000 && progressRequest == null) {
	    progressRequest = r;
	    if (frame == null) {
	        frame = mainWindow;
	    }
	    progressDialog =
		new ProgressDialog(
		    frame, this, 
		    formatMessage("nm.e", new Integer(i)),
		    20, true
		    );
	    bytesPerStep = i / 20;
	    bytesRead = 0;
	} else if (progressRequest == r) {
	    bytesPerStep = i / 20;
	    if (bytesPerStep == 0)
		bytesPerStep = 1;
	    bytesRead = 0;
	}
    }

    public void accountUpdated (Account a) {
	// Refreshes the main window's dialog only while it is visible.
	if (mainWindow.dialog != null && mainWindow.dialog.isShowing ()) {
	    mainWindow.dialog.refresh ();
	}
	return;
    }

    void reconnectSession () {
	// Only a bad session is reconnected.
	if (state != STATE_BADSESSION)
	    return;
	// With no INBOX in the primary account, the profile is saved and the session is initialised
	// from scratch, as at startup; otherwise the session reconnects.
	if (session.primaryAccount.getFolder ("INBOX") == null) {
	    state = STATE_PENDINGINIT;
	    session.saveProfile (this);
	    session.init (this);
	    startRequest ();
	} else {
	    state = STATE_PENDINGDECONN;
	    session.reconnect (this);
	    // Reopens the displayed folder; beginProgress then starts the pending request with a
	    // progress dialog naming the IMAP server.
	    mainWindow.folderPanel.folder.open (
		this,
		session.prefs.initialHeaders
		);
	    beginProgress (formatPattern ("nm.h",
		    new Object[] { session.prefs.IMAPServerName }
		));
	}
	mainWindow.repaint();
    }

    public void foundAddresses (
    	AddressBook b, AddressList l, String tag) {
        // Search results go to every open compose window, with the tag passed on unchanged.
        for (Enumeration e = mainWindow.composeWindows.elements (); e.hasMoreElements (); ) {
	    ComposeFrame c = (ComposeFrame)e.nextElement ();
	    c.onSearchResults (b, l, tag);
	}
    }
    /**
     * Reads the two UTF strings at the start of the cache file, leaving the stream at the start of
     * the encrypted body.
     */
    void readCacheHeader(DataInputStream data) throws IOException{
	imapUserName = data.readUTF();
	imapServerName = data.readUTF();
    }
    /***********************************************************************
	Any asynchronous response's callbacks.
     ***********************************************************************/
    public void asyncResponse (int tag, Serializable[] objs) {
	// Only tag 7 is handled: objs[0] names a folder and objs[1] holds the messages to add to it.
	switch (tag) {
	    case 7: {
		Folder.Ref fref = (Folder.Ref) objs[0];
		Vector msgs = (Vector) objs[1];
		Folder closure = session.primaryAccount.getFolder (fref.name);
		// Messages for a folder not in the primary account are dropped.
		if (closure != null) {
		    for (int i = 0; i < msgs.size (); ++i)
			closure.addMessage ((Message)msgs.elementAt (i));
		    if (closure == mainWindow.folderPanel.folder)
			mainWindow.folderPanel.reloadFromFolder ();
		}
		break;
	    }
	}
    }

    /***********************************************************************
    	The applet's standard exported methods.
     ***********************************************************************/

    public void init () {
	// The class object serves as the lock because initialized is static and shared by every
	// instance.
	synchronized(this.getClass()) {
		if (initialized) {
			System.out.println(getString("nm.a")
						);
			return;
		}
		initialized = true;
	}
	// Browser privileges are requested up front only on a level-1 JVM whose OS name and vendor
	// strings match these prefixes; missing privilege classes are ignored.
	if (javaLevel == 1 && System.getProperty("os.name").toUpperCase().startsWith("MAC OS")
						&& System.getProperty("java.vendor").toUpperCase().startsWith("NETSCAPE")) {
		try {
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			} catch (LinkageError e) {
			} catch (SecurityException e) {
				System.out.println(getString("ws.b"));
			} catch (Exception e) {
		if ((e instanceof ClassNotFoundException) ||
		    (e instanceof java.io.FileNotFoundException))
		    ;
		else
			System.out.println(e.toString());
		}
	}

	// The mere presence of a local parameter sets the flag; its value is not read.
	if (getParameter ("local") != null) {
		Request.local = true;
	}

	servletURL = getParameter ("servletURL");
	exitURL = getParameter ("exitURL");
	authURL = getParameter ("authURL");
	if (getParameter ("context") != null)
		Session.setContext(getParameter("context"));

	cachePath = getParameter ("cachepath");
	// Resources are loaded before the session and window are built, so strings, formats and labels
	// are ready for them.
	loadResources ();

	session = new Session ();
	if (getParameter ("sessionId") != null) {
	  session.sessionId = getParameter ("sessionId");
	}
	// The window exists before the cache check because cacheOperation reports its errors through
	// it.
	mainWindow = new MailClient (this);
	// A usable cache makes the applet wait for the password; otherwise it asks the server for a
	// profile and a session id.
	if (cachePath != null && cacheOperation(CACHE_READRESOURCES)) { // If Cache Present
		state = STATE_PENDINGCACHEAUTH;
		mainWindow.openSearch(1, 
			getString ("nm.f"));
		return;
	} else {
		state = STATE_PENDINGINIT; // Request session from a null state
		session.init (this);  // Request a profile and session id
		startRequest ();
	}
    }

    synchronized void terminateRequests () {
	// Terminates every tracked request and drops the one not yet started.
	for (Enumeration e = requests.elements (); e.hasMoreElements (); ) {
	    ((Request)e.nextElement ()).terminate ();
	}
	pendingRequest = null;
    }

    /**
     * Single-argument form of formatPattern.
     */
    public static String formatMessage (String patternName, Object o) {
	return formatPattern (patternName, new Object[] {o});
    }

    //
    // The session is saying something to us.
    //

    public void sessionUpdated (Session s) {

	// Problem codes 1 and 2 are shown only while initialising or reconnecting, using key "nm.A"
	// plus the code. Code 2 also discards the session and the cache key.
	if (s.problemCode == 1
				|| s.problemCode == 2) {
	    if (state == STATE_PENDINGINIT || state == STATE_PENDINGDECONN) {
		mainWindow.showError (getString ("nm.A" +
					    s.problemCode));
		if (s.problemCode == 2) {
			session = new Session ();
			mainWindow.showFolder(null);
			cacheKey = null;
			System.gc ();
		}
	    }
	}
	else if (s.problemCode == 3) {
	    mainWindow.showError (getString ("mf.N"));
	}

	    // Update the current state:
	switch (state) {
	// Initialisation ends either in READY, with preferences applied, the inbox shown and the
	// inactivity thread started, or in BADSESSION with no folder shown.
	case STATE_PENDINGINIT:
	    if (session.isConnected()) {
		mainWindow.applyPrefs();
		mainWindow.showFolder(session.primaryAccount.getFolder("INBOX"));
		state = STATE_READY;
		startInactivityThread();
	    } else {
		state = STATE_BADSESSION;
		mainWindow.showFolder (null);
	    }
	    ensureInboxOpen();
	    mainWindow.repaint();
	    break;
	// After a disconnect the connection flag decides the state.
	case STATE_DISCONNECTED:
	    state = session.isConnected()
			? STATE_READY
			: STATE_BADSESSION;
	    mainWindow.repaint();
	    break;
	// A reconnect also restarts the inactivity thread; run() returns at once if the session is not
	// connected.
	case STATE_PENDINGDECONN:
	    ensureInboxOpen ();
	    mainWindow.repaint();
	    state = session.isConnected()
			? STATE_READY
			: STATE_BADSESSION;
	    startInactivityThread();
	    break;
	// Second pass of exit, now made from BADSESSION.
	case STATE_EXITING:
	    state = STATE_BADSESSION;
	    exit(false);
	    break;
	}
    }

    void terminateCurrent () {
	// Terminates the request shown in the progress dialog.
	progressRequest.terminate ();
    }

    /*************************************************************************
    	Look up a string in the resource bundle.
     *************************************************************************/

    public static String getString (String id) {
	try {
	    // Without a bundle every lookup gives an empty string; a missing key is rethrown with the
	    // id appended to the message.
	    if (resourceBundle == null)
		return "";
	    return resourceBundle.getString (id);
	} catch (MissingResourceException ex) {
	    throw new MissingResourceException (
		ex.getMessage () + ": " + id, "NetMail", id);
	}
    }


    /***********************************************************************
      	Any search's callbacks.
     ***********************************************************************/

    public void foundMessages (Message[] msgs) {
	// Re-enables the options window's show button, reports the count, reloads the list and selects
	// the found message.
	mainWindow.optionsWindow.showButton.setEnabled (true);
	mainWindow.appendStatus (formatPattern ("fn.D",
				new Object[] { new Integer(msgs.length) }));
	mainWindow.folderPanel.reloadFromFolder ();
	mainWindow.folderPanel
		.selectMessage(mainWindow.folderPanel.findFoundMessage());
	mainWindow.repaint ();
    }

    /***********************************************************************
    	Any Request's generic callbacks.
     ***********************************************************************/

    public synchronized void responseFinished (Request r, int i) {
	// Closes the progress dialog when its request ends, freeing the slot for another request.
	if (r == progressRequest) {
	    progressDialog.setVisible (false);
	    progressDialog.dispose ();
	    progressDialog = null;
	    progressRequest = null;
	}
	requests.removeElement (r);
        // Codes 3 and 6 show one of two errors and force a disconnect. Code 5 also opens authURL
        // in a new window when a cache path and authURL are set. Any other code only removes the
        // request.
        switch (i) {
	case 3:
	case 6:
	    mainWindow.showError (getString 
	      ((i == 3) ? "nm.r" : "nm.G"));
	    state = STATE_BADSESSION;
	    session.forceDisconnect ();
	    mainWindow.repaint ();
	    break;
	case 5:
	    if (hasCachePath() && authURL != null) {
		try {
		    URL auth = new URL (
			getDocumentBase(), authURL
		    );
		    getAppletContext ().showDocument (auth, "_blank");
		} catch (IOException e) {
		    mainWindow.appendStatus (
			formatMessage ("nm.B", authURL)
		    );
		}
	    }
	    mainWindow.showError (
		getString ("nm.C")
	    );
	    state = STATE_BADSESSION;
	    session.forceDisconnect ();
	    mainWindow.repaint ();
	    break;
	}
    }

void loadProfileNames() {
	// Copies the names from the preferences into the cache header fields.
	imapUserName = session.prefs.IMAPUserName;
	imapServerName = session.prefs.IMAPServerName;
}
    /***********************************************************************
    	Any message part's callbacks.
     ***********************************************************************/
    public void messagePartUpdated (MessagePart m) {
	// Every read window is told, so it can show the newly loaded part.
	for (Enumeration e = mainWindow.readWindows.elements ();
			 e.hasMoreElements (); ) {
	    ((MessageViewFrame)e.nextElement ()).partLoaded (m);
	}
    }
    static Color colorByName (String name) {
        // Returns the palette color at the index of the matching resource name, or null if none
        // matches.
        for (int i = 0; i < colorNames.length; ++i) {
	    if (name.equals (colorNames[i]))
		return palette[i];
	}
	return null;
    }

    /***********************************************************************
      	Requesting or offering to provide the password
     ***********************************************************************/

    void requestCachePassword() {
	// Outside BADSESSION, or without a cache path, nothing happens.
	if (state == STATE_BADSESSION && cachePath != null) {
	    if(cacheKey == null) {
	    	loadProfileNames();
	    	mainWindow.openSearch (
			 2, 
			 getString ("nm.j")
	    	);
	    	mainWindow.repaint ();
	    	// The write waits in PENDINGCACHEDECRYPT for onPasswordEntered.
	    	state = STATE_PENDINGCACHEDECRYPT;
	    	return;
	    }
	    cacheOperation(CACHE_WRITETOCACHE);
	}
    }
    public static String formatPattern (String id, Object[] args) {
	// The locale is set before applyPattern so that formats inside the pattern use it. Without a
	// bundle the pattern is empty and so is the result.
	MessageFormat f = new MessageFormat ("");
	f.setLocale (locale);
	f.applyPattern (getString (id));
	StringBuffer result = new StringBuffer ();
	FieldPosition pos = null;
	result = f.format (args, result, pos);
	return result.toString ();
    }

    /***********************************************************************
     	Utility to update the fonts in the application
     ***********************************************************************/

    void updateFonts () {
	    int newTextStyle = session.prefs.textStyle;
	    // Non-positive preferences fall back to plain style and size 12; since Font.PLAIN is 0, a
	    // 0 style stays plain.
	    if (newTextStyle <= 0)
		newTextStyle = Font.PLAIN;
	    int newTextSize = session.prefs.textSize;
	    if (newTextSize <= 0)
		newTextSize = 12;

	    monoFont = new Font (
		    "Monospaced",
		    newTextStyle,
		    newTextSize
		    );
	    dialogFont = new Font (
		    "Dialog",
		    newTextStyle,
		    newTextSize
		    );
    }

    /***********************************************************************
    	Inactivity rebuilder.
     ***********************************************************************/
    public void run () {
	// inactivityInterval is in minutes, and 0 ends the thread at once. Example: 5 means sleeping
	// 300000 ms between reopens.
	int inactivityInterval = session.prefs.inactivityInterval;
	if (inactivityInterval == 0)
	    return;

	try {
	    // The connection is checked after each sleep, so the loop ends on the first wake after a
	    // disconnect.
	    while (session.isConnected()) {
		Thread.sleep (inactivityInterval * 1000 * 60);
		Folder f = mainWindow.folderPanel.folder;
		// Reopening the displayed folder and starting the request refreshes it from the server.
		if (f != null && f.isCreated()) {
		    f.open (this, session.prefs.initialHeaders);
		    startRequest ();
		}
	    }
	}
	catch (InterruptedException ex) {
	    System.out.println ("inactivity thread interrupted");
	}
    }

    /***********************************************************************
    	Handle the byte count.
     ***********************************************************************/

    public synchronized void responseBytesRead (Request r, int i) {
	if (r == progressRequest) {
	    bytesRead += i;
	    // Advances one step for each full bytesPerStep above the count. Example: with bytesPerStep
	    // 2000, 4500 bytes read give two steps and leave 500. Exactly 4000 gives one step and
	    // leaves 2000, since the test is strict.
	    while (bytesRead > bytesPerStep) {
		progressDialog.advance (1);
		bytesRead -= bytesPerStep;
	    }
	}
    }

    void startInactivityThread () {
	// Stopping the old thread first keeps only one inactivity thread alive.
	stopThread ();
	inactivityThread = new Thread (this);
	inactivityThread.start ();
    }

    /***********************************************************************
    	Handle the profileSaved condition.
     ***********************************************************************/
    public void profileSaved (boolean success) {
	// Reports the outcome of a profile save in the status line or as an error.
	if (success) {
	    mainWindow.appendStatus (getString ("mf.M"));
	} else {
	    mainWindow.showError (getString ("mf.N"));
	}
    }
    /***********************************************************************
    	load resources
     ***********************************************************************/

    void loadResources () {
	// resourcesURL is resolved against the code base. An unreadable URL leaves the bundle null, so
	// every string becomes empty.
	String resURL = getParameter("resourcesURL");
    	try {
	    URL res = new URL (getCodeBase(), resURL);
	    resourceBundle = new PropertyResourceBundle (res.openStream ());
	    locale = new Locale (getString ("lang"),
				 getString ("country"),
				 getString ("variant"));

	    // The array lengths decide how many c and s keys are read.
	    for (int i = 0; i < colorNames.length; ++i) {
		colorNames[i] = getString ("c" + i);
	    }
	    for (int i = 0; i < sizeNames.length; ++i) {
		sizeNames[i] = getString ("s" + i);
	    }
            resourcePrefix = getString ("nm");

	    thisYearFormat = DateFormat.getDateTimeInstance (
		    DateFormat.MEDIUM, DateFormat.SHORT, locale
		);
	    // The patterns are applied only when the factory returns a SimpleDateFormat.
	    if (thisYearFormat instanceof SimpleDateFormat) {
		((SimpleDateFormat)thisYearFormat).applyPattern (
		    getString ("nm.thisYearPattern")
		);
	    }
	    olderDateFormat = DateFormat.getDateTimeInstance (
		    DateFormat.MEDIUM, DateFormat.SHORT, locale
		);
	    if (olderDateFormat instanceof SimpleDateFormat) {
		((SimpleDateFormat)olderDateFormat).applyPattern (
		    getString ("nm.notThisYearPattern")
		);
	    }
	    cachedFlag = getString ("cachedflag");
	    // Other classes load their labels now, once the bundle is in place.
	    MessageListPanel.loadLabels ();
	    ColumnModel.initStatusLabels ();
	    SearchDialog.loadLabels ();
	    ComposeFrame.loadLabels ();
	    PersonalAddressBook.setName (getString ("nm.F"));
	} catch (IOException e) {
	    resourceBundle = null;
	    System.out.println ("Cannot read resources URL: " + e);
	}
    }

    /***********************************************************************
        handle the onCancel() by the panel
     ***********************************************************************/

    void cancelPending () {
        // Cancelling the startup password prompt moves to PENDINGCACHEAUTHR, in which getRequest
        // gives requests without a URL. Cancelling a save or exit prompt returns to BADSESSION.
        switch (state) {
        case STATE_PENDINGCACHEAUTH:
	    state = STATE_PENDINGCACHEAUTHR;
	    break;
        case STATE_PENDINGCACHEDECRYPT:
        case STATE_PENDINGEXIT:
	    state = STATE_BADSESSION;
            break;
        }
	mainWindow.repaint ();
    }
    /***********************************************************************
    	handle a changed or expunged message
     ***********************************************************************/
    public void messageUpdated(Message m) {
	// An expunged message closes its windows and notifies compose windows by its IMAP number; any
	// other change goes to the read windows and reloads the list.
	if (m.isExpunged()) {
	    mainWindow.closeWindowsFor(m.IMAPnumber());
	    mainWindow.notifyComposeWindows(m.IMAPnumber());
	    return;
	}
	for (Enumeration e = mainWindow.readWindows.elements (); 
		e.hasMoreElements(); ) {
	    ((MessageViewFrame)e.nextElement()).messageChanged(m);
	}
	mainWindow.folderPanel.reloadFromFolder();
    }

    /***********************************************************************
    	handle copy failure
     ***********************************************************************/

    public void copyFailed (Message m, Message o, int errorCode) {
	// Code 1 names the original message's folder; codes other than 1 and 2 are ignored.
	switch (errorCode) {
	case 1:
	    mainWindow.showError(formatMessage("nm.H", o.folder.getName()));
	    return;
	case 2:
	    mainWindow.showError(getString("nm.I"));
	    return;
	}
    }
}
