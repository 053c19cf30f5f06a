/*
 * Opens a help page from an applet: it first asks the browser, through the page's JavaScript
 * window object, to open the URL in a 600 by 400 window named by windowTarget and focus it. When
 * the script yields null or throws a JSException, the applet context's showDocument opens the URL
 * in that same target. Errors are printed, not passed to the caller.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class HelpLauncher {
    private final String appHelpName = "AppHelp";
    private String baseUrl = null;
    private final boolean reuseWindow = false;
    private static String windowTarget = "wthelp";
    private final int windowWidth = 600;
    private final int windowHeight = 400;
    private final int stateOne = 1;
    private final int stateTwo = 2;
    public final int kindOne = 1;
    public final int kindTwo = 2;


    public HelpLauncher(String root) {
        this.baseUrl = root;
    }

    /**
     * A MalformedURLException can arise only on the fallback path, where the URL is parsed before
     * going to the browser.
     */
    private void openHelp(Applet applet, String helpUrl,
			  String jsEvalString) {

	try {

	    try {

            	Object helpWin = evalScript( applet, jsEvalString );

        	if (helpWin == null) {
            	    showDocumentUrl(applet, helpUrl);
        	}

	    } catch(JSException e) {

            	e.printStackTrace();

                    //  Error opening window...

            	showDocumentUrl(applet, helpUrl);
	    }
	} catch(MalformedURLException e) {

            e.printStackTrace();

	}

    }

    /**
     * Opening into the named target reuses the window the script would have created.
     */
    private void showDocumentUrl(Applet applet, String url)
				throws MalformedURLException {
                        
	AppletContext context = applet.getAppletContext();
	URL urle = new URL( url ); 
	context.showDocument( urle, windowTarget );

    }


    public void showHelp( Applet applet, String helpUrl) {

        try {
            String jsEvalString = buildScript( helpUrl );

            openHelp(applet, helpUrl, jsEvalString);
        } catch (Exception e) {

            e.printStackTrace();

        }
    }


    /**
     * For "help.html" this yields a javascript: string calling window.open('help.html', 'wthelp',
     * 'width=600,height=400,...') and then helpWin.focus().
     */
    private String buildScript( String helpUrl ) {


        String jsEvalString = 
            "javascript: var helpWin = window.open('" +
            helpUrl + 
            "', '" + windowTarget + "', 'width=" + windowWidth;

        jsEvalString += ",height=" + windowHeight + ",";
        
        jsEvalString += 
		"hotkeys=no,status=no,resizable=yes," +
                "scrollbars=yes,toolbar=yes'); " +
		"helpWin.focus();";
       	return jsEvalString;

    }

    /**
     * Evaluates the string in the browser window hosting the applet; a null result makes openHelp
     * fall back.
     */
    private Object evalScript( Applet applet, String jsEvalString )
					throws JSException {

	Object result = null;
        JSObject win = JSObject.getWindow(applet);
        result = win.eval(jsEvalString);
        return result;
    }

}
