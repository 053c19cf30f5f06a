/*
 * An applet that starts a remote file manager session and runs its windows. init turns the servlet
 * URL parameters into absolute URLs in the static NetFileUtil fields, then startSession reads
 * options from the init servlet, loads localized messages and opens a FileManagerFrame. Every open
 * frame is kept in the windows vector, and the broadcast methods pass one update to each frame in
 * turn. Closing the last frame posts session state back to the server and then closes the applet
 * and its browser window. Most shared state passes through NetFileUtil, which later steps read
 * after earlier steps have filled it.
 */
import java.applet.Applet;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

public class rp extends Applet {

	boolean ready;
	String helpUrl;
	String charset;
	Vector pendingItems;
	/**
	 * Parameter names read in init; getParameterInfo describes the same names.
	 */
	private final String uploadUrlParam = "uploadURL";
	private String uploadUrl = "";
	boolean busy;
	boolean optionsRead;
	String message;
	private final String netFileUrlParam = "NetFileURL";
	private String netFileUrl = "";
	boolean dirty;
	/**
	 * Set once init has run, so a second call to init does nothing.
	 */
	private boolean initialized = false;
	String currentPath;
	String locale;
	boolean enabled;
	LocationManager session;
	String lastError;
	private final String initUrlParam = "InitURL";
	private String initUrl = "";
	/**
	 * Holds every open FileManagerFrame in insertion order; when removeWindow empties it, the
	 * session is saved and the applet closes.
	 */
	private Vector windows = new Vector();
	/**
	 * Assigned only in closeApplet, to run script in the page holding the applet.
	 */
	JSObject window;
	private final String userCharsetParam = "userCharset";
	boolean allowActions;
	boolean active;
	boolean menusEnabled = true, noRemoteConsole, noTelnet, noXwin, noNtapps, usePca;

//-------------------------------------------------------------------------

	void saveSession() {

		try {
			// Each value is URL-encoded as UTF-8, so an '&' or '=' inside host data cannot split
			// the form pairs; j_encoding names that charset for the server.
			String post = "func=putSessionInfo&usersession=" + 
				NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession) + "&hostlist=" +
				NetFileUtil.encodeUrlUtf8(NetFileUtil.joinFolders()) + "&hostdata=" +
				NetFileUtil.encodeUrlUtf8(NetFileUtil.serializeProperties()) + "&winloc=" +
				NetFileUtil.encodeUrlUtf8(NetFileUtil.windowLocation) + 
				"&j_encoding=UTF8" + "&winsize=" +
				NetFileUtil.encodeUrlUtf8(NetFileUtil.windowSize);

			// Posts to the NetFile servlet URL that init set from the NetFileURL parameter.
			BufferedReader br = (new CgiConnection(this, post, NetFileUtil.netFileUrl)).openReader();
			String line = "";
			String stripped = "";

			// Reads until the first blank line or end of stream; a line starting with "ERROR:"
			// ends the method with no further action.
			while ((line = br.readLine()) != null) {
				stripped = line.trim();
				if (stripped.length() == 0) 
					break;

				if (stripped.startsWith("ERROR:")) {
					return;
				}
			}
			br.close();
			br = null;
			br = null;
		} catch (Exception e) {
			// Every failure is only printed, so removeWindow goes on to close the applet even if
			// the save failed.
			System.out.println("Unable to save host list for this session.");
		}
	}

//-------------------------------------------------------------------------

	void closeWindows() {
		// Dialogs are closed before each frame is hidden and disposed; the frames stay in the
		// vector.
		for (Enumeration e = windows.elements(); e.hasMoreElements();) {
			FileManagerFrame window = (FileManagerFrame)e.nextElement();
			window.disposeAllDialogs();
			window.setVisible(false);
			window.dispose();
		}
	}

//-------------------------------------------------------------------------

	void refreshWindows() {
		for (Enumeration e = windows.elements(); e.hasMoreElements();) {
			FileManagerFrame window = (FileManagerFrame)e.nextElement();
			window.refreshTree();
		}
	}

//-------------------------------------------------------------------------

	public String resolveUrl(String location) {
		String base = "";
		URL url = null;
		try {
			base = getCodeBase().toString();
			int netfile = base.indexOf("/netfile/");
			String relativeUrl = base.substring(0, netfile) + location;
			url = new URL(relativeUrl);
			base = relativeUrl;
		} catch (MalformedURLException e) {
			try {
				// Fallback uses the document base's protocol, host and port with location as the
				// path.
				url = new URL(
					getDocumentBase().getProtocol(), 
					getDocumentBase().getHost(),
					getDocumentBase().getPort(),
					location);
					base = url.toString();
			} catch (MalformedURLException e2) {
				// When both attempts fail the caller gets an empty string.
				base = "";
				System.out.println("Can't get url " + e.toString());
			}
		}
		return base;
	}

//-------------------------------------------------------------------------

	public void stop() {
	}

//-------------------------------------------------------------------------

	void reportWarning() {
		// The two message strings are shown together in their own frame before all windows and the
		// applet close.
		new HiddenParentFrame((String) NetFileUtil.messages.get("warning52") +
			(String) NetFileUtil.messages.get("warning53"));
		closeWindows();
		closeApplet();
	}

//-------------------------------------------------------------------------

	void setAllEnabled(boolean bool) {
		for (Enumeration e = windows.elements(); e.hasMoreElements();) {
			FileManagerFrame window = (FileManagerFrame)e.nextElement();
			window.setTreeActive(bool);
		}
	}

//-------------------------------------------------------------------------

	void closeApplet() {
		
		// All frames are hidden first, so none stay on screen while the disposal loop runs.
		for (Enumeration e = windows.elements(); e.hasMoreElements();) {
			FileManagerFrame window = (FileManagerFrame)e.nextElement();
			window.setVisible(false);
		}

		for (Enumeration e = windows.elements(); e.hasMoreElements();) {
			FileManagerFrame window = (FileManagerFrame)e.nextElement();
			window.dispose();
			windows.removeElement(window);
		}

		//
		// close browser window
		//
		try {
			// Closes the browser window around the page through the JavaScript bridge; an
			// Exception from this is ignored.
			window = JSObject.getWindow(this);
			window.eval("parent.window.close();");
		} catch (Exception e) {
		} catch (NoClassDefFoundError e1) {
			// No JavaScript bridge: go to the exit URL instead
			try {
			// The exitURL parameter is resolved against the document base and opened in the
			// browser.
			URL url = new URL(getDocumentBase(), this.getParameter("exitURL"));
				getAppletContext().showDocument(url);
				return;
			} catch (MalformedURLException e2) {
			}
		}
   	}

//-------------------------------------------------------------------------

	void broadcastEvent(VmsSession n, Object o) {
		// Like the other broadcast methods, passes its arguments to each open frame in list order.
		for (Enumeration e = windows.elements(); e.hasMoreElements();) {
			FileManagerFrame window = (FileManagerFrame)e.nextElement();
			window.notifyNode(n, o);
		}
	}

//-------------------------------------------------------------------------

	void broadcastMessage(RemoteFile y) {
		for (Enumeration e = windows.elements(); e.hasMoreElements();) {
			FileManagerFrame window = (FileManagerFrame)e.nextElement();
			window.addListEntry(y);
		}
	}

//-------------------------------------------------------------------------

	/**
	 * Get Applet information.
	 *
	 * @return applet description.
	 */
	public String getAppletInfo() {
		return "Name: rptest\r\n" +
		       "Author: Jordan Reed\r\n" +
		       "Created with Microsoft Visual J++ Version 1.1";
	}

//-------------------------------------------------------------------------

	void broadcastObject(Object o) {
		for (Enumeration e = windows.elements(); e.hasMoreElements();) {
			FileManagerFrame window = (FileManagerFrame)e.nextElement();
			window.selectTreeNode(o);
		}
	}

//-------------------------------------------------------------------------

	public void init() {

		// Guard that makes repeated init calls do nothing.
		if (initialized) 
			return;

		// For each URL parameter that is present, the raw value is kept and its absolute form goes
		// into NetFileUtil for later CgiConnection calls; an absent parameter leaves the
		// NetFileUtil value unchanged.
		String valueStr = getParameter(uploadUrlParam);
    	if (valueStr != null) {
        	uploadUrl = valueStr;
			NetFileUtil.uploadUrl = toAbsoluteUrl(uploadUrl);
		} 

		String valueStr2 = getParameter(netFileUrlParam);
    	if (valueStr2 != null) {
        	netFileUrl = valueStr2;
			NetFileUtil.netFileUrl = toAbsoluteUrl(netFileUrl);
		} 

		String valueStr3 = getParameter(initUrlParam);
    	if (valueStr3 != null) {
        	initUrl = valueStr3;
			NetFileUtil.initUrl = toAbsoluteUrl(initUrl);
		} 
		
		String valueStr4 = getParameter(userCharsetParam);
		// Replaces the constructor's default of ISO-8859-1 when the parameter is given.
		if ( valueStr4 != null )
			charset = valueStr4;

		NetFileUtil.dialogFont = new Font("Monospaced", Font.PLAIN, 11);
		resize(100, 110);

		BrowserType browser = new BrowserType();

		// When the reported Java version is 1, asks the netscape.security privilege API for
		// property and connect rights; a missing class or a refusal is ignored.
		if (browser.getJavaVersion() == 1) {
			try {
				netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
				netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
				netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
			} catch (NoClassDefFoundError e) {
			} catch (Exception e) {
			} 
		} 
		// Set before startSession, so if init runs again the setup is not repeated.
		initialized = true;
		startSession();
	}

//-------------------------------------------------------------------------

	void removeWindow(FileManagerFrame window) {

		for (Enumeration e = windows.elements(); e.hasMoreElements();) {
			FileManagerFrame w = (FileManagerFrame)e.nextElement();
			// Matches by identity and removes only the first match.
			if (w == window) {
				w.setVisible(false);
				windows.removeElement(window);
				break;
			}
		}

		// On the last frame, state is saved to the server before the frame is disposed and
		// closeApplet closes the browser window.
		if (windows.size() == 0) {
			saveSession();
			window.dispose();
			closeApplet();
		}
	}

//-------------------------------------------------------------------------

	public void startSession() {


		// The LocationManager is created only once and reused across calls.
		if (session == null) 
			session = new LocationManager(this);

		String msg = readInitOptions();

		// A returned netfileExec line keeps the text after its first '=' as statusText, e.g.
		// "netfileExec=Busy" gives "Busy", and this is checked only after resources load.
		if (msg.startsWith("netfileExec")) {
			NetFileUtil.statusText = msg.substring(msg.indexOf("=", 0) + 1, msg.length());
			msg = "";
		}

		// Any other non-empty result, either an "ERROR:" line or the error16 text, is shown and
		// the applet closes.
		if (! msg.equals("")) {
			new HiddenParentFrame(msg);
			closeApplet();
			return;
		}

		loadResources();

		if (! NetFileUtil.statusText.equals("")) {
			new HiddenParentFrame(NetFileUtil.statusText);
			closeApplet();
			return;
		}

		// Without a userid from the init options no frame is opened.
		if (NetFileUtil.userId == null || NetFileUtil.userId.equals("")) {
			new HiddenParentFrame((String) NetFileUtil.messages.get("warning51") +
				(String) NetFileUtil.messages.get("warning53"));
			closeApplet();
			return;
		}

		NetFileUtil.saveSettings();
		// For locale en_US this resolves
		// "/docs/en_US/online_help/user_help/netfile/netfileTOC.html" through resolveUrl.
		NetFileUtil.helpUrl = resolveUrl("/docs/" +
			NetFileUtil.locale + helpUrl);
		String title = NetFileUtil.productName + " " + 
			NetFileUtil.appName + " (Java)";
		FileManagerFrame frame = new FileManagerFrame(this, title, NetFileUtil.userId);
		windows.addElement(frame);
	}

//-------------------------------------------------------------------------

	void broadcastChange(RemoteDirectory n, Object o) {
		for (Enumeration e = windows.elements(); e.hasMoreElements();) {
			FileManagerFrame window = (FileManagerFrame)e.nextElement();
			window.updateFileEntry(n, o);
		}
	}

//-------------------------------------------------------------------------

	void showMessage(FileManagerFrame f, String msg) {
		f.showAbout(msg);
	}

//-------------------------------------------------------------------------

	void broadcastRequest(NetworkMachine n) {
		for (Enumeration e = windows.elements(); e.hasMoreElements();) {
			FileManagerFrame window = (FileManagerFrame) e.nextElement();
			window.updateMachine(n);
		}
	}

//-------------------------------------------------------------------------

	public String toAbsoluteUrl(String location) {
		String base = "";
		URL url = null;

		try {
			// A location that is already absolute is returned unchanged; a relative one such as
			// "/servlet/x" takes the document base's protocol, host and port.
			url = new URL(location);
			base = location;
		} catch (MalformedURLException e) {
			try {
				url = new URL(
					getDocumentBase().getProtocol(), 
					getDocumentBase().getHost(),
					getDocumentBase().getPort(), 
					location);
					base = url.toString();
			} catch (MalformedURLException e2) {
				// Gives an empty string when neither form builds a URL.
				base = "";
				System.out.println("Incorrect URL");
			}
		}

		return base;
	}

//-------------------------------------------------------------------------

	public void loadResources() {
		try {

			String msg = "";
			// Asks for the message bundle in NetFileUtil.locale, which readInitOptions may have
			// set from iwtUser-locale.
			String post = "func=getAppletResource&locale=" +
			NetFileUtil.locale + "&bundle=" + NetFileUtil.bundleName +
			"&j_encoding=UTF8" + "&aplres=yes&usersession=" +                                    NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession);
			BufferedReader br = (new CgiConnection(this, 
									post, 
									NetFileUtil.netFileUrl)).openReader();
			msg = "";
			String line = "";
			String s1 = "";
			String s2 = "";
			int i = 0;

			// Each line is split at its first '=', so a value may itself hold '='; e.g.
			// "error16=No link" stores key "error16" with value "No link", and an empty or ERROR
			// line stops reading.
			while ((line = br.readLine()) != null) {

				if (line.length() == 0 || line.startsWith("ERROR"))
					break;

				i = line.indexOf("=");
				s1 = line.substring(0, i);
				s2 = line.substring(i + 1, line.length());
				NetFileUtil.messages.put(s1, s2);
			}
			br.close();
			br = null;
			br = null;
		} catch (IOException ie) {
			// On an IOException the error is only printed, and any messages read before it stay in
			// the table.
			System.out.println("Error...");
		}
	}

//-------------------------------------------------------------------------

	public rp () {
		// Defaults set before init runs; init may replace charset.
		initialized = false;
		pendingItems = new Vector();
		optionsRead = false;
		busy = false;
		dirty = false;
		ready = false;
		currentPath = "";
		active = true;
		enabled = true;
		allowActions = true;
		helpUrl = "/online_help/user_help/netfile/netfileTOC.html";
		message = "";
		lastError = "";
		locale = "en_US";
		charset = "ISO-8859-1";
	}

//-------------------------------------------------------------------------

	void showWarning(FileManagerFrame window, String title) {
		window.showWarning(title);
	}

//-------------------------------------------------------------------------

	public void destroy() {
	}

//-------------------------------------------------------------------------

	public String getCurrentPath() {
		return currentPath;
	}

//-------------------------------------------------------------------------

	LocationManager getSession() {
		return session;
	}

//-------------------------------------------------------------------------

	public String[][] getParameterInfo() {
		// Describes the four parameters that init reads.
		String[][] info = {
       		{ "uploadURL", "String", "URL to call Upload servlet" },
			{ "NetFileURL", "String", "URL to call NetFile servlet" },
			{ "InitURL", "String", "URL to call NetFileLiteUI servlet" },
			{ "userCharset", "String", "User preferences character set" },
		};
	return info;
	}

//-------------------------------------------------------------------------

	public void start() {
	}

//-------------------------------------------------------------------------

	public NetworkMachine getCurrentItem() {
		// An empty path returns null without asking the session.
		if (currentPath.equals("")) 
			return null;

		return session.getLocation(currentPath);
	}

//-------------------------------------------------------------------------

	String readInitOptions() {
			
		// With no InitURL, resources are loaded so that the error16 text exists, and returning it
		// makes startSession show it and close.
		if (NetFileUtil.initUrl.equals("")) {
			System.out.println("no URL");
			loadResources();
			return (String) NetFileUtil.messages.get("error16");
		}

		try {
			// Reads lines of "key=value" from the init servlet until a blank line.
			BufferedReader br = new CgiConnection(this, "func=initOptions&appletonly=yes", NetFileUtil.initUrl).openReader();
			String line = "";
			String stripped = "";
			String key = "";
			String value = "";
	
			while ((line = br.readLine()) != null) {
				stripped = line.trim();
				if (stripped.length() == 0) 
					break;

				// Keeps everything after the first '=', so '=' inside host data survives; the line
				// then still goes to the tokenizer branch below.
				if (stripped.startsWith("iwtNetFile-hostdata")) 
					NetFileUtil.shareParams = stripped.substring(stripped.indexOf("=", 0) + 1, stripped.length());

				if (stripped.startsWith("ERROR:")) {
					return stripped;
				}
				else
				if (stripped.startsWith("netfileExec")) {

					// A netfileExec line with an empty value is skipped and reading continues; a
					// non-empty value is returned.
					NetFileUtil.statusText = stripped.substring(stripped.indexOf("=", 0) + 1, stripped.length());
					if (NetFileUtil.statusText.length() > 0) {
						return stripped;
					}

				}
				else {

				// The tokenizer keeps only the first two tokens, so "k=a=b" gives value "a", and
				// "k=" gives an empty value.
				StringTokenizer st = new StringTokenizer(stripped, "=");
				key = st.nextToken();
				value ="";

				if (st.hasMoreTokens()) 
					value = st.nextToken();

				if (key.equals("usersession")) 
					NetFileUtil.userSession = value;

				if (key.equals("userid")) 
					NetFileUtil.userId = value;

				if (key.equals("mailserver")) 
					NetFileUtil.mailServer = value;

				if (key.equals("iwtNetFile-hostlist")) 
					NetFileUtil.setCurrentPath(value);

				if (key.equals("iwtNetFile-prodname")) 
					NetFileUtil.productName = value;

				if (key.equals("iwtNetFile-appName")) 
					NetFileUtil.appName = value;

				if (key.equals("iwtNetFile-appRelease")) 
					NetFileUtil.appVersion = value;

				if (key.equals("iwtNetFile-appReleaseDate")) 
					NetFileUtil.buildYear = value;

				if (key.equals("iwtNetFile-companyName")) 
					NetFileUtil.companyName = value;

				if (key.equals("iwtNetFile-ntdomain")) 
					NetFileUtil.workgroup = value;

				if (key.equals("iwtNetFile-unixdomain")) 
					NetFileUtil.domain = value;

				if (key.equals("iwtNetFile-winsize")) 
					NetFileUtil.windowSize = value;

				if (key.equals("iwtNetFile-winloc")) 
					NetFileUtil.windowLocation = value;

				// Each of these flags is switched on only by the exact value "true" and is not
				// reset to false here.
				if (key.equals("iwtNetFile-allowdelete") && 
					value.equals("true")) 
					NetFileUtil.allowDelete = true;

				if (key.equals("iwtNetFile-allowchguserid") && 
					value.equals("true")) 
					NetFileUtil.allowChangeUserId = true;
	
				if (key.equals("iwtNetFile-allowchgdomain") && 
					value.equals("true")) 
					NetFileUtil.allowChangeDomain = true;

				if (key.equals("iwtUser-locale")) 
					NetFileUtil.locale = value;

				if (key.equals("iwtUser-HTMLcharset")) 
					NetFileUtil.defaultCharset = value;

				if (key.equals("iwtNetFile-tempdir")) 
					NetFileUtil.tempDir = value;

				if (key.equals("iwtNetFile-maxsearchdir")) 
					NetFileUtil.maxSearchDir = value;

				key.equals("resourcesURL");

				if (key.equals("iwtUser-replyToAddress")) 
					NetFileUtil.replyToAddress = value;

				if (key.equals("iwtUser-fromAddress")) 
					NetFileUtil.fromAddress = value;

				// Set after any line that reaches the key-value branch, whether or not its key is
				// known.
				optionsRead = true;
				}
			}

			br.close();
			br = null;
			br = null;
		} catch (IOException ie) {
			// On an I/O failure the message is printed and the error16 text is returned, after
			// loading resources so that text exists.
			String msgIe = ie.getMessage();
			System.out.println(msgIe);
			loadResources();
			return (String) NetFileUtil.messages.get("error16");
		}
		// An empty string tells startSession the options were read without error.
		return "";
	}
}
