package com.meltatra.portalserver.util;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Control JavaScript help windows for applets.
 */
public class AppHelp {
	/**
	 * Prefix that debug() puts before each message; it is never null here, so the prefix is always
	 * written.
	 */
	private final String _IDENT = "AppHelp";

	private final boolean _debug = false;

	/**
	 * Locale folder name inserted into every help href that getHref builds, as
	 * "/docs/<locale>/online_help/".
	 */
	private String _locale = null;

	// the target window name for the help window
	private static String _TARGET = "wthelp";

	// Pixel width and height for a new help window.
	private final int _WIDTH = 600;

	/**
	 * Width and height feed getJSOnClick's feature string, for example "width=600,height=400".
	 */
	private final int _HEIGHT = 400;

	// identify types of applet hrefs
	private final int _IDENT_HREF = 1;

	private final int _IDENT_REL = 2;

	/**
	 * Help file path relative to the locale's online help folder
	 */
	public final int PATH_RELATIVE = _IDENT_HREF;

	/**
	 * Help file path used as the href as it is
	 */
	public final int PATH_ABSOLUTE = _IDENT_REL;

	/**
	 * Create an instance
	 * 
	 * @param locale
	 *            Help file locale (language)
	 */
	public AppHelp(String locale) {
		// A null locale is not rejected; getHref would then build "/docs/null/online_help/...".
		_locale = locale;
	}

	/**
	 * Open a help window from within an applet. <font size=1 face="MS Sans Serif"> <pre>
	 * if (applet help key starts with "http") then
	 *    // this is an absolute url, assume the html file exists
	 *    open this href 
	 * else
	 *    // this is a relative url
	 *       construct host and path name using applet codebase as template
	 *       open the constructed href in a window
	 * </pre>
	 * </font>
	 * 
	 * @param applet
	 *            Applet that is requesting help
	 * @param key
	 *            Help reference key. If the key references an external URL,
	 *            then the href is opened in a browser window. Otherwise, the
	 *            key is assumed to be a relative help path name. The resulting
	 *            href is constructed by prepending the protocol, host name and
	 *            port number of this applet's codebase and the online help
	 *            folder. The href is then opened in a browser window.
	 */
	public void appletOpenHelpWin(Applet applet, String key) {
		// This is an external href if it starts with protocol http
		if (key.startsWith("http")) {
			appletOpenHelpWin(applet, key, _IDENT_HREF);
		} else {
			// this isn't an external file, assume it's a local help file
			appletOpenHelpWin(applet, key, _IDENT_REL);
		}
	}

	/**
	 * Open a help window from within an applet. If ident is _IDENT_HREF, then
	 * the key is used as the href directly. Otherwise, the href is built from
	 * the relative key.
	 * 
	 * @param applet
	 *            Applet that is requesting help
	 * @param key
	 *            Help file href
	 * @param ident
	 *            Specifies whether 'key' is an HREF reference or a path name
	 */
	private void appletOpenHelpWin(Applet applet, String key, int ident) {
		// This is an external href, check differently then relative app href
		if (ident == _IDENT_REL) {
			// this isn't an external file, assume it's a local help file
			appletOpenHelpWinRel(applet, key);
		} else if (ident == _IDENT_HREF) {
			// Any ident other than the two known values opens nothing.
			appletOpenHelpWinHref(applet, key);
		}
	}

	/**
	 * Try a JavaScript popup window, and if that fails try
	 * AppletContext.showDocument.
	 * 
	 * @param key
	 *            HREF specifying help file to open.
	 */
	private void appletOpenHelpWin(Applet applet, String key,
			String useJavaScriptKey) {
		// The outer try only catches the MalformedURLException that showDocument can throw on the
		// fallback path.
		try {
			try {
				// A null result from the JavaScript eval is treated as a failed popup, so the
				// applet context is asked to show the page instead.
				if (null == jsOpenHelpWin(applet, useJavaScriptKey)) {
					// the popup window didn't line up correctly or just
					// couldn't load, try an applet.showDocument call.
					if (_debug) {
						debug("ERROR: showing document using " + key);
					}
					showDocument(applet, key);
				}
			} catch (JSException e) {
				// A JSException goes to the same fallback, so help still opens where the browser
				// rejects the script.
				e.printStackTrace();
				// the popup threw an error, try an applet.showDocument call.
				// some example errors:
				// Exception: java.lang.ClassNotFoundException:
				// netscape.javascript.JSException
				// Exception in thread "AWT-EventQueue-0"
				// java.lang.NoClassDefFoundError
				if (_debug) {
					debug("ERROR: showing document using " + key);
				}
				showDocument(applet, key);
			}
		} catch (MalformedURLException e) {
			// A malformed href is printed and dropped; no window opens and the caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * Open a help window for the specified href from within an applet. The
	 * href is used as it is. Exceptions are caught and printed.
	 * 
	 * @param applet
	 *            Applet that is requesting help
	 * @param key
	 *            Help file HREF
	 */
	public void appletOpenHelpWinHref(Applet applet, String key) {
		// The key is used as both the script target and the fallback URL, so it must be a full URL
		// for showDocument to accept it.
		try {
			String useJavaScriptKey = getJSOnClick(key);
			appletOpenHelpWin(applet, key, useJavaScriptKey);
		} catch (Exception e) {
			// unexpected exception occurred
			e.printStackTrace();
		}
	}

	/**
	 * Open a help window for this applet from within an applet, for a help
	 * path relative to the online help folder of the applet's server.
	 * Exceptions are caught and printed.
	 * 
	 * @param applet
	 *            Applet that is requesting help
	 */
	private void appletOpenHelpWinRel(Applet applet, String key) {
		// getHref resolves the key against the applet's codebase. Every exception, including a
		// codebase with no path slash, is printed and swallowed here.
		try {
			String href = getHref(applet, key);
			String useJavaScriptKey = getJSOnClick(href);
			appletOpenHelpWin(applet, href, useJavaScriptKey);
		} catch (Exception e) {
			// unexpected exception occurred
			e.printStackTrace();
		}
	}

	/**
	 * Show debug message to the System output
	 * 
	 * @param message
	 *            Debug message
	 */
	private void debug(String message) {
		// Because _debug is a final false constant, this whole body never runs.
		if (_debug) {
			String _END = ".() ** ";
			StringBuffer sb = new StringBuffer();
			if (null != _IDENT) {
				sb.append(_IDENT);
				sb.append(_END);
			}
			sb.append(message);
			String debugString = sb.toString();
			System.out.println(debugString);
		}
	}

	/**
	 * Construct an HTML anchor tag (<A HREF>) for the specified path and
	 * anchor text.
	 * 
	 * @param path
	 *            help file path or href
	 * @param pathType
	 *            PATH_RELATIVE or PATH_ABSOLUTE
	 * @param text
	 *            HREF anchor text
	 * @return HTML anchor text, or null on error
	 */
	public String getHTMLHelpLink(String path, int pathType, String text) {
		// Returns null rather than throwing, so callers must check for null before embedding the
		// result.
		try {
			// With no applet, getHref returns a server-relative path such as
			// "/docs/en/online_help/x.html", with no host part.
			Applet applet = null;
			String href;
			if (pathType == PATH_RELATIVE) {
				// This is a relative href
				href = getHref(applet, path);
			} else
				href = path;
			// The same window.open script used by applets becomes the anchor's onClick, so links
			// and applets open the same window.
			String jsOnClick = getJSOnClick(href);
			// The setting of 'falseStatement' will prevent the browser
			// from loading the 'href' into the base window, since the
			// window will be opened by the JavaScript onclick.
			String falseStatement = "return false;";
			// The href and key are inserted without escaping, so a quote in either ends the HTML
			// attribute or the JavaScript string early.
			String useJavaScriptKey = jsOnClick + falseStatement;
			StringBuffer htmlReference = new StringBuffer();
			htmlReference.append("<A HREF=\"");
			htmlReference.append(href);
			htmlReference.append("\" target=\"");
			htmlReference.append(_TARGET);
			htmlReference.append("\"");
			htmlReference.append(" onClick=\"");
			htmlReference.append(useJavaScriptKey);
			htmlReference.append("\">");
			htmlReference.append(text);
			htmlReference.append("</a>");
			return htmlReference.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Shorthand that treats the path as relative to the locale's online help folder.
	 */
	public String getHTMLHelpLink(String path, String text) {
		return getHTMLHelpLink(path, PATH_RELATIVE, text);
	}

	/**
	 * Build the href of a help file from the locale's online help folder and
	 * the specified key. If applet is not null, the protocol, host name and
	 * port number of the applet's codebase are prepended.
	 * 
	 * @param applet
	 *            The applet requesting the help file (used to retrieve protocol
	 *            name, host, and port), or null
	 * @param key
	 *            Path name of the help file relative to the online help folder
	 * @return href of help file
	 * @exception MalformedURLException
	 *                To comply with Java method requirements.
	 */
	public String getHref(Applet applet, String key)
			throws MalformedURLException {
		String protocolHostnameAndPort = "";
		// see if we don't want to include the applet's
		// protocol, host name, and port
		String relativePath = "/docs/" + _locale + "/online_help/" + key;
		// Null applet means there is no codebase to take a host from, so only the path is
		// returned.
		if (applet == null) {
			return relativePath;
		}

		/* Try to get the codebase */
		String codeBase = applet.getCodeBase().toString();
		if (_debug)
			debug("Applet getCodeBase().toString(): " + codeBase);

		/* Look for the last occurrence of "://" */
		int pos = 0;
		int temp = 0;
		while ((temp = codeBase.indexOf("://", pos + 1)) != -1) {
			if (temp != -1) {
				pos = temp;
			}
		}
		// This finds the first slash after the host and port. If there is none, posEnd is -1 and
		// substring throws StringIndexOutOfBoundsException.
		int posEnd = codeBase.indexOf("/", pos + "://".length());
		protocolHostnameAndPort = codeBase.substring(0, posEnd);
		if (_debug)
			debug("codebase protocolHostnameAndPort: " + protocolHostnameAndPort);

		if (_debug)
			debug("codebase relativePath: " + relativePath);

		// The codebase's own path is discarded; the help path always starts at the server root.
		key = protocolHostnameAndPort + relativePath;
		return key;
	}

	/**
	 * Get a JavaScript expression that opens the help file in the help
	 * window with window.open and focuses it.
	 * 
	 * @param key
	 *            Path name to help file
	 * @return JavaScript expression for window.open
	 */
	private String getJSOnClick(String key) {
		// The result is a javascript: expression that calls window.open(key, target, features) and
		// then focuses the window. The key is inserted inside single quotes without escaping.
		StringBuffer jsOnClick = new StringBuffer();
		jsOnClick.append("javascript: var helpWin = ");
		jsOnClick.append("window.open('");
		jsOnClick.append(key);
		jsOnClick.append("', '");
		jsOnClick.append(_TARGET);
		jsOnClick.append("', ");
		jsOnClick.append("'width=");
		jsOnClick.append(_WIDTH);
		jsOnClick.append(",");
		jsOnClick.append("height=");
		jsOnClick.append(_HEIGHT);
		jsOnClick.append(",");
		jsOnClick.append("hotkeys=no");
		jsOnClick.append(",");
		jsOnClick.append("status=no");
		jsOnClick.append(",");
		jsOnClick.append("resizable=yes");
		jsOnClick.append(",");
		jsOnClick.append("scrollbars=yes");
		jsOnClick.append(",");
		jsOnClick.append("toolbar=yes");
		jsOnClick.append("'");
		jsOnClick.append(");");
		// focus() brings an already open help window to the front when window.open reuses it by
		// name.
		jsOnClick.append(" helpWin.focus();");
		return jsOnClick.toString();
	}

	/**
	 * Try to open a help window with the specified JavaScript expression.
	 * 
	 * @param expression
	 *            expression denoting display of reference file
	 * @return The expression's return value
	 */
	private Object jsOpenHelpWin(Applet applet, String expression)
			throws JSException {
		Object result = null;
		if (_debug) {
			debug("Opening help window using expression: " + expression);
		}
		// JSObject.getWindow needs a browser with the Java-JavaScript bridge. Where the bridge is
		// absent, the JSException triggers the caller's fallback.
		JSObject window = JSObject.getWindow(applet);
		return window.eval(expression);
	}

	/**
	 * Show the document in the help target window through the applet
	 * context. Used when the JavaScript open fails.
	 */
	private void showDocument(Applet applet, String key)
			throws MalformedURLException {
		// new URL needs an absolute URL; a relative key throws MalformedURLException here.
		URL address = new URL(key);
		if (_debug) {
			debug("HREF for new window: " + key);
		}
		// The same target name as the popup is passed, so the browser reuses the help window if it
		// is open.
		applet.getAppletContext().showDocument(address, _TARGET);
	}
}
